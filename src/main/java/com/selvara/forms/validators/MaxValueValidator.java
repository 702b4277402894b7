/*
 * Rejects numbers above a maximum; input that is not a Number, null included, is treated as 0 and
 * compared like any other value.
 */
package com.selvara.forms.validators;

import com.selvara.forms.forms.DefaultValidationExceptionCode;
import com.selvara.forms.utils.NumberUtils;

public class MaxValueValidator extends BaseLimitValidator {

    public MaxValueValidator(Number maxValue) {
        super(DefaultValidationExceptionCode.VALUE_IS_TOO_BIG, "value is too big: wanted(%s)/actual(%s)", maxValue);
    }

    @Override
    protected Number cleanInput(Object input) {
        Number number = 0;

        // Value should be a Number
        if (input instanceof Number) {
            number = (Number) input;
        }

        // If not a Number, return 0
        return number;
    }

    @Override
    protected boolean isValid(Number fieldValueNumber, Number maxValue) {
        // Only a compare result of 1 fails, so a value equal to the maximum passes.
        return NumberUtils.compare(fieldValueNumber, maxValue) != 1;
    }
}
