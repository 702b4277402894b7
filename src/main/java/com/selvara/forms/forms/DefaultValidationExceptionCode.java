package com.selvara.forms.forms;

/**
 * Default validation exception code.
 *
 */
public enum DefaultValidationExceptionCode {
	
	/** unknown prob :) */
	UNKNOWN ("unknown validation error"),
	
	/** multiple forms exception... */
	CUMULATED_EXCEPTIONS("cumulated exceptions"),
	
	/** value required exception... */
	VALUE_IS_REQUIRED("value is required"),
	
	/** the value is too short */
	VALUE_IS_TOO_SHORT("value is too short"),
	
	/** the value is too long... */
	VALUE_IS_TOO_LONG("value is too long"),
	
	/** unable to convert type to another. */
	UNABLE_TO_CONVERT_TYPE("unable to convert type"),
	
	/** unable to parse number */
	UNABLE_TO_PARSE_NUMBER("unable to parse number"),
	
	/** unable to parse boolean */
	UNABLE_TO_PARSE_BOOLEAN("unable to parse boolean"),
	
	/** unable to parse date */
	UNABLE_TO_PARSE_DATE("unable to parse date"),
	
	/**  unable to parse datetime */
	UNABLE_TO_PARSE_DATE_TIME("unable to parse datetime"),
	
	/** the value is too big... */
	VALUE_IS_TOO_BIG("value is too big"),
	
	/** the value is too small. */
	VALUE_IS_TOO_SMALL("value is too small"),
	
	/** the value is not valid */
	VALUE_IS_INVALID("value is not valid");
	
	/** error code */
	private String code = null;
	
	/**
	 * Default constructor
	 * @param code the error code
	 */
	DefaultValidationExceptionCode(String code) {
		// The code is this human-readable text itself. ValidationException stores the string, and
		// Form compares codes with equals on it, so changing a text changes the code callers match
		// on.
		this.code = code;
	}

	/**
	 * Gets the code.
	 * @return the code
	 */
	public String getCode() {
		return this.code;
	}
	
}
