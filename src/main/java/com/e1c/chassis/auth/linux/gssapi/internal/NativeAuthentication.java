package com.e1c.chassis.auth.linux.gssapi.internal;

import com.e1c.annotations.Nullable;
import com.e1c.chassis.auth.linux.gssapi.GssApiAuthenticationInitializationException;

import java.nio.ByteBuffer;
import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Native methods for authentication.
 */
final class NativeAuthentication {

    /**
     * Logs under the authenticator's class name, so both classes share one logger category.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(LinuxGssApiNativeAuthenticator.class.getName());

    static {
        // Runs once, on the first use of this class. The native library must already be loaded by
        // the factory by then.
        try {
            initIDs();
        } catch (final Exception ex) {
            // Rethrown so class initialization fails. The first use gets
            // ExceptionInInitializerError and later uses get NoClassDefFoundError.
            LOGGER.error(ex.getMessage());
            throw ex;
        }
    }

    /**
     * Never instantiated; it only holds static native methods.
     */
    private NativeAuthentication() {
        super();
    }

    // =================== GSS Authentication ===================

    /**
     * Native initialization, called from static initializer of this class.
     *
     * @throws GssApiAuthenticationInitializationException An exception occurred.
     */
    static native void initIDs() throws GssApiAuthenticationInitializationException;

    /**
     * Create new GSS-API context and credentials.
     *
     * @param servicePrincipal The service principal to use for authentication (may
     * be <code>null</code>).
     * @return GSS-API context and credentials as ByteBuffer.
     */
    static native ByteBuffer gssNew(@Nullable String servicePrincipal);

    /**
     * Deletes/frees GSS-API context and credentials.
     * @param peer GSS-API context and credentials.
     */
    static native void gssDelete(ByteBuffer peer);

    /**
     * Performs server-side authentication with client-provided token.
     *
     * @param peer Authentication context.
     * @param token Buffer with authentication token from client request
     * header.
     * @return Authentication result: <code>true</code> if it's finished. In this
     * case <code>{@link #gssIsAuthenticated(ByteBuffer)} == true</code> unless
     * something went wrong.
     */
    static native boolean gssAuthenticate(ByteBuffer peer, ByteBuffer token);

    /**
     * @param peer instance to check.
     * @return Returns authentication state.
     */
    static native boolean gssIsAuthenticated(ByteBuffer peer);

    /**
     * @param peer to check.
     * @return Returns authentication failure state.
     */
    static native boolean gssIsAuthenticationError(ByteBuffer peer);

    /**
     * @param peer to check.
     * @return Returns authentication client error state.
     */
    static native boolean gssIsClientError(ByteBuffer peer);

    /**
     * @param peer to check.
     * @return the last error text.
     */
    static native String gssGetErrorText(ByteBuffer peer);

    /**
     * @param peer to check.
     * @return the authenticated user name (without domain).
     */
    static native @Nullable String gssGetClientUserName(ByteBuffer peer);

    /**
     * @param peer to check.
     * @return the authenticated domain name.
     */
    static native @Nullable String gssGetClientDomain(ByteBuffer peer);

    /**
     * @param peer authentication context.
     * @return the instant when authentication expires.
     */
    static native @Nullable Instant getExpirationMoment(ByteBuffer peer);

    /**
     * @param peer to authenticate.
     * @return the last response to client if exists.
     */
    static native @Nullable ByteBuffer gssGetServerToken(ByteBuffer peer);
}
