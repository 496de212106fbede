package com.e1c.chassis.auth.linux.gssapi.internal;

import com.e1c.annotations.Nonnull;
import com.e1c.chassis.auth.linux.gssapi.GssApiAuthenticationServerException;
import com.e1c.chassis.auth.linux.gssapi.IGssApiAuthenticator;

import java.nio.ByteBuffer;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Base64;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GSSAPI Native Authenticator.
 */
@NotThreadSafe
public class LinuxGssApiNativeAuthenticator implements IGssApiAuthenticator {

    private static final Logger LOGGER = LoggerFactory.getLogger(LinuxGssApiNativeAuthenticator.class.getName());

    private static final boolean DUMP_TOKEN_VALUES = true;

    /**
     * Constructors compare this case-insensitively, but getAuthScheme always returns this
     * spelling.
     */
    private static final String THE_ONLY_SUPPORTED_AUTH_SCHEME = "Negotiate";

    /**
     * GSS-API Context and credentials specified as native GSS types are passed around using
     * a single ByteBuffer. The structure is not visited or known to Java code.
     */
    private final AtomicReference<ByteBuffer> peerRef = new AtomicReference<>();

    /**
     * The service principal for the executing service, or <code>null</code> if
     * not specified.
     */
    private final String servicePrincipal;

    /**
     * Basic constructor. Creates a new authenticator without a service
     * principal.
     *
     * @param authScheme
     *            Client authentication scheme (by now only NEGOTIATE).
     */
    public LinuxGssApiNativeAuthenticator(final String authScheme) {
        // Checked first so the equalsIgnoreCase below never sees null.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(authScheme), "authScheme must not be null or empty");
        // Accepts "negotiate" in any letter case. Any other scheme is rejected.
        Preconditions.checkArgument(authScheme.equalsIgnoreCase(THE_ONLY_SUPPORTED_AUTH_SCHEME),
                String.format("Linux supports only \"%s\" scheme", THE_ONLY_SUPPORTED_AUTH_SCHEME));

        // Null is passed on to gssNew, which accepts it when no principal is given.
        this.servicePrincipal = null;

    }

    /**
     * Full constructor.
     *
     * @param authScheme
     *            Client authentication scheme (by now only NEGOTIATE).
     * @param servicePrincipal
     *            Service name.
     */
    public LinuxGssApiNativeAuthenticator(final String authScheme, final String servicePrincipal) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(authScheme), "authScheme must not be null or empty");
        Preconditions.checkArgument(authScheme.equalsIgnoreCase(THE_ONLY_SUPPORTED_AUTH_SCHEME),
                String.format("Linux supports only \"%s\" scheme", THE_ONLY_SUPPORTED_AUTH_SCHEME));
        // An empty principal is rejected here. Use the one-argument constructor to have none.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(servicePrincipal), "servicePrincipal must not be null or empty");

        this.servicePrincipal = servicePrincipal;
    }

    /**
     * Frees the native context only if authenticate created one, and clears the reference, so a
     * second release is harmless and the instance reads as not initialized afterwards.
     */
    @Override
    public void release() {
        final ByteBuffer peer = this.peerRef.getAndSet(null);
        if (peer != null) {
            NativeAuthentication.gssDelete(peer);
            LOGGER.debug("LinuxGssApiNativeAuthenticator@{} released", this.hashCode());
        }
    }

    /**
     * Performs server-side authentication with client-provided token.
     * <p>
     * If this method returns <code>false</code> then it may be called again.
     *
     * @param clientToken Buffer with authentication token from client
     * request header. It can't be <code>null</code>.
     * @return Authentication result. <code>true</code> if it's finished. In this
     * case <code>{@link #isAuthenticated()} == true</code> unless
     * something went wrong.
     * @throws GssApiAuthenticationServerException Server internal error.
     */
    @Override
    public boolean authenticate(final byte[] clientToken) throws GssApiAuthenticationServerException {
        Preconditions.checkArgument(clientToken != null, "clientToken must not be null");
        // Guarded so the Base64 encoding is only done when debug logging is on.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("authenticate(clientToken={})", Base64.getEncoder().encodeToString(clientToken));
        }

        // Creates the native context lazily on the first call. Later rounds of the handshake reuse
        // it.
        initialize();

        // A direct buffer, so the memory is addressable from native code. Its capacity equals the
        // token length, e.g. a 40-byte token gives capacity 40.
        final ByteBuffer buf = ByteBuffer.allocateDirect(clientToken.length);
        buf.put(clientToken);

        // False means another round is needed: send getServerToken to the client and call again
        // with its next token.
        final boolean ret = NativeAuthentication.gssAuthenticate(this.peerRef.get(), buf);
        if (ret) {
            LOGGER.debug("Authenticated {}", this);
        } else {
            LOGGER.debug("Not authenticated {}", this);
        }

        return ret;
    }

    /**
     * Returns authentication state.
     *
     * @return <code>true</code> if client authenticated.
     */
    @Override
    public boolean isAuthenticated() {
        final ByteBuffer peer = this.peerRef.get();
        // Before the first authenticate there is no context, so this and the other boolean queries
        // report false rather than throwing.
        return peer != null && NativeAuthentication.gssIsAuthenticated(peer);
    }

    /**
     * Returns authentication error state.
     *
     * @return <code>true</code> if authentication error occurred.
     */
    @Override
    public boolean isAuthenticationError() {

        final ByteBuffer peer = this.peerRef.get();
        return peer != null && NativeAuthentication.gssIsAuthenticationError(peer);
    }

    /**
     * Returns client error state.
     *
     * @return <code>true</code> if authentication issues.
     */
    @Override
    public boolean isClientError() {

        final ByteBuffer peer = this.peerRef.get();
        return peer != null && NativeAuthentication.gssIsClientError(peer);
    }

    /**
     * Returns server token which have to be returned to client side.
     *
     * @return Token.
     */
    @Override
    @Nonnull
    public Optional<byte[]> getServerToken() {
        final ByteBuffer peer = this.peerRef.get();
        if (peer != null) {
            // Null from native code means there is no token for the client this round.
            final ByteBuffer buf = NativeAuthentication.gssGetServerToken(peer);
            if (buf == null) {
                LOGGER.debug("getServerToken(serverToken=empty)");
                return Optional.empty();
            }
            // Copies from position to limit into a Java array, e.g. 120 remaining bytes give a
            // 120-byte token. Callers never hold the native-backed buffer.
            final byte[] serverToken = new byte[buf.remaining()];
            buf.get(serverToken);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("getServerToken(serverToken={})", Base64.getEncoder().encodeToString(serverToken));
            }
            return Optional.of(serverToken);
        }
        LOGGER.debug("getServerToken(serverToken=empty)");
        return Optional.empty();
    }

    /**
     * Returns client error text.
     *
     * @return Error text.
     */
    @Override
    @Nonnull
    public String getErrorText() {
        final ByteBuffer peer = this.peerRef.get();
        // Unlike the boolean queries, this throws if authenticate was never called.
        Preconditions.checkState(peer != null, "Not initialized");
        return NativeAuthentication.gssGetErrorText(peer);
    }

    /**
     * Returns client FQN for authenticated client.
     *
     * @return Client FQN.
     */
    @Override
    @Nonnull
    public String getClientFqn() {
        final ByteBuffer peer = this.peerRef.get();
        // Valid only after a completed, successful handshake.
        Preconditions.checkState(peer != null && NativeAuthentication.gssIsAuthenticated(peer), "Not authenticated");

        final String userName = NativeAuthentication.gssGetClientUserName(peer);
        final String domain = NativeAuthentication.gssGetClientDomain(peer);

        final StringBuilder ret = new StringBuilder();
        // Either part may be null. "user" and "REALM" give "user@REALM", a domain alone gives
        // "@REALM", and both null give "".
        if (userName != null) {
            ret.append(userName);
        }

        if (domain != null) {
            ret.append('@').append(domain);
        }

        return ret.toString();
    }

    /**
     * Gets time of authentication expiration.
     *
     * @return The time of authentication expiration in the Server local time zone.
     */
    @Override
    public LocalDateTime getExpirationMoment() {
        final ByteBuffer peer = this.peerRef.get();
        Preconditions.checkState(peer != null, "Authenticator must be initialized");

        final Instant instant = NativeAuthentication.getExpirationMoment(peer);
        // Null when the native side reports no expiry. Otherwise the instant is converted using
        // the JVM default zone.
        return instant != null ? LocalDateTime.ofInstant(instant, ZoneId.systemDefault()) : null;
    }

    /**
     * Returns client supported authentication scheme. The only supported scheme is
     * "Negotiate".
     *
     * @return Authentication scheme.
     */
    @Override
    @Nonnull
    public String getAuthScheme() {
        return THE_ONLY_SUPPORTED_AUTH_SCHEME;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("LinuxGssApiNativeAuthenticator@");
        sb.append(this.hashCode()).append("[");
        if (this.peerRef.get() == null) {
            sb.append("NOT initialized");
        } else {
            sb.append("initialized");
        }
        sb.append(']');
        return sb.toString();
    }

    /**
     * Single-threaded use is assumed (NotThreadSafe), because the get and set below are separate
     * steps.
     */
    private void initialize() throws GssApiAuthenticationServerException {
        final ByteBuffer peer = this.peerRef.get();
        if (peer == null) {
            this.peerRef.set(NativeAuthentication.gssNew(this.servicePrincipal));
            LOGGER.debug("LinuxGssApiNativeAuthenticator@{} created", this.hashCode());
        }
    }
}
