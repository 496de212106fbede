package com.e1c.chassis.auth.linux.gssapi;

/**
 * Exception.
 */
public class GssApiAuthenticationInitializationException extends RuntimeException {

    /**
     * Constructor.
     *
     * @param message Error message.
     */
    public GssApiAuthenticationInitializationException(final String message) {
        super(message);
    }

    /**
     * Constructor.
     *
     * @param message Error message.
     * @param cause Cause.
     */
    public GssApiAuthenticationInitializationException(final String message, final Throwable cause) {
        // Unchecked. The factory uses this form to wrap the UnsatisfiedLinkError from loading the
        // native library, keeping it as the cause.
        super(message, cause);
    }
}
