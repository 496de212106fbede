package com.e1c.chassis.auth.linux.gssapi;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;

import java.time.LocalDateTime;
import java.util.Optional;

import net.jcip.annotations.NotThreadSafe;

/**
 * GSSAPI Authenticator.
 */
@NotThreadSafe
public interface IGssApiAuthenticator {

    /**
     * Performs server-side authentication with client-provided token.
     *
     * @param clientToken Buffer with authentication token from client
     * request header. It can't be NULL.
     * @return Authentication result. <code>true</code> if it's finished. In this
     * case <code>{@link #isAuthenticated()} == true</code> unless
     * something went wrong.
     * @throws GssApiAuthenticationServerException Server internal error.
     */
    boolean authenticate(byte[] clientToken) throws GssApiAuthenticationServerException;

    /**
     * Returns authentication state.
     *
     * @return <code>true</code> if the client authenticated.
     */
    boolean isAuthenticated();

    /**
     * Returns authentication error state.
     *
     * @return <code>true</code> if authentication error occurred.
     */
    boolean isAuthenticationError();

    /**
     * Returns client error state.
     *
     * @return <code>true</code> if authentication issues.
     */
    boolean isClientError();

    /**
     * Returns server token which have to be returned to client side.
     *
     * @return Token.
     */
    @Nonnull
    Optional<byte[]> getServerToken();

    /**
     * Returns client error text.
     *
     * @return Error text.
     */
    @Nonnull
    String getErrorText();

    /**
     * Returns client FQN for authenticated client.
     *
     * @return Client FQN.
     */
    @Nonnull
    String getClientFqn();

    /**
     * Gets time of authentication expiration.
     *
     * @return the time of authentication expiration in the Server local time zone.
     */
    public @Nullable LocalDateTime getExpirationMoment();

    /**
     * Returns client supported authentication scheme. Currently only "Negotiate"
     * is supported.
     *
     * @return Authentication scheme.
     */
    @Nonnull
    String getAuthScheme();

    /**
     * Release authenticator. Closing operation.
     */
    void release();
}
