package com.selvara.forms.forms;

import java.util.List;

/**
 * @{link Field field exception} is an exception that occurs inside each forms field for values passed by a client.
 * This kind of exception is easy to replay to a user.
 *
 */
public class ValidationException extends Exception {

	/** default serial version UID */
	private static final long serialVersionUID = 1L;
	
	/** error code
	 * @see DefaultValidationExceptionCode */
	private String code = DefaultValidationExceptionCode.UNKNOWN.getCode();
	
	/** In some case, multiple exceptions can be thrown. */
	private List<ValidationException> childrenExceptions = null;
	
	/**
	 * Instantiates a new validation exception.
	 * @param code the code
	 * @param detailMessage the detail message
	 */
	public ValidationException(String code, String detailMessage) {
		// The code is the text of a DefaultValidationExceptionCode, or any other string the caller
		// passes.
		super(detailMessage);
		this.code = code;
	}
	
	/**
	 * Instantiates a new validation exception grouping several exceptions.
	 * @param childrenExceptions the cumulated exceptions
	 */
	public ValidationException(List<ValidationException> childrenExceptions) {
		// No detail message is set, so getLocalizedMessage returns null and readers must walk the
		// children, as Form does. The list is kept by reference.
		super();
		this.code = DefaultValidationExceptionCode.CUMULATED_EXCEPTIONS.getCode();
		this.childrenExceptions = childrenExceptions;
	}
	

	/**
	 * Gets the code.
	 * @return the code
	 */
	public String getCode() {
		return this.code;
	}
	
	/**
	 * Gets the children exceptions.
	 * @return the children exceptions
	 */
	public List<ValidationException> getChildrenExceptions() {
		// Null unless this exception was built from a list of exceptions.
		return this.childrenExceptions;
	}
}
