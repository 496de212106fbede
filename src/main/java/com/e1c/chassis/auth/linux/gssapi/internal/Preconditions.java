package com.e1c.chassis.auth.linux.gssapi.internal;

/**
 * Argument and state checks.
 */
public final class Preconditions {

    /**
     * Never instantiated; it only holds static methods.
     */
    private Preconditions() {
        super();
    }

    /**
     * Checks an argument.
     *
     * @param expression Condition that must hold.
     * @param message Error message.
     * @throws IllegalArgumentException If the condition does not hold.
     */
    public static void checkArgument(final boolean expression, final String message) {
        if (!expression) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Checks a state.
     *
     * @param expression Condition that must hold.
     * @param message Error message.
     * @throws IllegalStateException If the condition does not hold.
     */
    public static void checkState(final boolean expression, final String message) {
        if (!expression) {
            throw new IllegalStateException(message);
        }
    }
}
