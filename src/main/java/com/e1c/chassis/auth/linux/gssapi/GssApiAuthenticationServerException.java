package com.e1c.chassis.auth.linux.gssapi;

/**
 * Exception.
 */
public class GssApiAuthenticationServerException extends RuntimeException {

	/**
	 * Constructor.
	 *
	 * @param message
	 *            Error message.
	 */
	public GssApiAuthenticationServerException(final String message) {
		super(message);
	}

	/**
	 * Constructor.
	 *
	 * @param message
	 *            Error message.
	 * @param cause
	 *            Cause.
	 */
	public GssApiAuthenticationServerException(final String message, final Throwable cause) {
		// Unchecked, so callers of authenticate need not catch it despite the throws clauses that
		// declare it.
		super(message, cause);
	}
}
