/*
 * Rejects strings shorter than a minimum by comparing the string's length to the limit; non-String
 * input, null included, yields null, which the base class always rejects.
 */
package com.selvara.forms.validators;

import com.selvara.forms.forms.DefaultValidationExceptionCode;
import com.selvara.forms.utils.NumberUtils;

public class MinLengthValidator extends BaseLimitValidator {

    public MinLengthValidator(Number minLength) {
        super(DefaultValidationExceptionCode.VALUE_IS_TOO_SHORT, "value is too short: wanted(%s)/actual(%s)", minLength);
    }

    @Override
    protected Number cleanInput(Object input) {
        Integer number = null;
        // Value should be a String
        if (input instanceof String) {
            String s = (String) input;
            number = s.length();
        }

        // If not a String, return null
        return number;
    }

    @Override
    protected boolean isValid(Number fieldValue, Number minLength) {
        // Only a compare result of -1 fails, so a length equal to the minimum, e.g. 3 of 3,
        // passes.
        return NumberUtils.compare(fieldValue, minLength) != -1;
    }
}
