package com.e1c.chassis.auth.linux.gssapi.internal;

import com.e1c.annotations.Nullable;

/**
 * String helpers.
 */
final class Strings {

    /**
     * Never instantiated; it only holds static methods.
     */
    private Strings() {
        super();
    }

    /**
     * @param string String to check, may be <code>null</code>.
     * @return <code>true</code> if the string is <code>null</code> or empty.
     */
    static boolean isNullOrEmpty(@Nullable final String string) {
        return string == null || string.isEmpty();
    }
}
