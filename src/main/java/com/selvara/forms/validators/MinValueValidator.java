/*
 * Rejects numbers below a minimum; input that is not a Number, null included, becomes null, which
 * the base class always rejects.
 */
package com.selvara.forms.validators;

import com.selvara.forms.forms.DefaultValidationExceptionCode;
import com.selvara.forms.utils.NumberUtils;

public class MinValueValidator extends BaseLimitValidator {

    public MinValueValidator(Number minValue) {
        super(DefaultValidationExceptionCode.VALUE_IS_TOO_SMALL, "value is too small: wanted(%s)/actual(%s)", minValue);
    }

    @Override
    protected Number cleanInput(Object input) {
        Number number = null;

        // Value should be a Number
        if (input instanceof Number) {
            number = (Number) input;
        }

        // If not a Number, return null
        return number;
    }
    @Override
    protected boolean isValid(Number fieldValue, Number minValue) {
        // Only a compare result of -1 fails, so a value equal to the minimum passes.
        return NumberUtils.compare(fieldValue, minValue) != -1;
    }
}
