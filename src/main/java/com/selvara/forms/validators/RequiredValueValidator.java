/*
 * Rejects a missing value: only null fails, with the VALUE_IS_REQUIRED code, while any non-null
 * object passes, an empty string included, with no type check or conversion.
 */
package com.selvara.forms.validators;

import com.selvara.forms.forms.DefaultValidationExceptionCode;
import com.selvara.forms.forms.ValidationException;

public class RequiredValueValidator implements Validator {
    @Override
    public void validate(Object fieldValue) throws ValidationException {
        boolean isValid = true;

        // Throws a ValidationException
        if (fieldValue == null) {
            isValid = false;
        }

        if (!isValid) {
            throw new ValidationException(DefaultValidationExceptionCode.VALUE_IS_REQUIRED.getCode(), "value is required");
        }
    }
}
