/*
 * Rejects strings longer than a maximum by comparing the string's length to the limit; any
 * non-String input, null included, measures as 0 and is compared like any other length.
 */
package com.selvara.forms.validators;

import com.selvara.forms.forms.DefaultValidationExceptionCode;
import com.selvara.forms.utils.NumberUtils;

public class MaxLengthValidator extends BaseLimitValidator {

    public MaxLengthValidator(Number maxLength) {
        super(DefaultValidationExceptionCode.VALUE_IS_TOO_LONG, "value is too long: wanted(%s)/actual(%s)",  maxLength);
    }

    @Override
    protected Number cleanInput(Object input) {
        Integer number = 0;
        // Value should be a String
        if (input instanceof String) {
            String s = (String) input;
            number = s.length();
        }

        // If not a String, return 0
        return number;
    }

    @Override
    protected boolean isValid(Number lengthValue, Number maxLength) {
        // Only a compare result of 1 fails, so a length equal to the limit, e.g. 10 of 10, passes.
        return NumberUtils.compare(lengthValue, maxLength) != 1;
    }
}
