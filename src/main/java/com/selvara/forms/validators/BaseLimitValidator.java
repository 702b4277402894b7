/*
 * Checks a value against a numeric bound. validate converts the input with the subclass's
 * cleanInput, tests the result against the stored limit with isValid, and throws a
 * ValidationException with the configured code when either step rejects it.
 */
package com.selvara.forms.validators;

import com.selvara.forms.forms.DefaultValidationExceptionCode;
import com.selvara.forms.forms.ValidationException;

import java.util.Locale;

public abstract class BaseLimitValidator implements Validator {

    private DefaultValidationExceptionCode code = null;
    private String errorMessageFormat = null;
    private Number limit = 0;

    public BaseLimitValidator(DefaultValidationExceptionCode code, String errorMessageFormat, Number limit) {
        this.code = code;
        this.errorMessageFormat = errorMessageFormat;
        this.limit = limit;
    }

    @Override
    public void validate(Object fieldValue) throws ValidationException {

        // Clean input as a Number
        Number number = this.cleanInput(fieldValue);

        // A null from cleanInput fails at once, so isValid never receives null, and the message
        // then reads e.g. wanted(5)/actual(null).
        if (number == null || !this.isValid(number, this.limit)) {
            // Throws a ValidationException
            String details = String.format(Locale.ENGLISH, errorMessageFormat, limit, number);
            throw new ValidationException(this.code.getCode(), details);
        }
    }

    protected abstract Number cleanInput(Object input);
    protected abstract boolean isValid(Number value, Number limit);
}
