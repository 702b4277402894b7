/*
 * Single-method contract shared by all field checks: validate returns normally for an acceptable
 * value and throws otherwise.
 */
package com.selvara.forms.validators;

import com.selvara.forms.forms.ValidationException;

public interface Validator {
    /**
     *
     * @param fieldValue, the input value which has to be validated
     * @throws ValidationException, throws a ValidationException if the condition isn't valid
     */
    void validate(Object fieldValue) throws ValidationException;

}
