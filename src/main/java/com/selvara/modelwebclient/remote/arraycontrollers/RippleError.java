/*
 * Carries either a message or a Throwable, and reports the message first.
 */
package com.selvara.modelwebclient.remote.arraycontrollers;

/**
 * Error handed to completion blocks: a readable message and the error behind it.
 */
public class RippleError {
	private String errorMessage = null;
	private Throwable error = null;

	public RippleError(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public RippleError(Exception error) {
		this.error = error;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public void setError(Throwable error) {
		this.error = error;
	}

	/**
	 * The message, else the error's own message.
	 */
	public String getReadableErrorMessage() {
		// An explicit message wins. new RippleError(ex) reports ex's localized message until
		// setErrorMessage is called.
		if (this.errorMessage == null && this.error != null) {
			return this.error.getLocalizedMessage();
		}
		return this.errorMessage;
	}

	@Override
	public String toString() {
		// Returns null when neither a message nor an error is set.
		return getReadableErrorMessage();
	}
}
