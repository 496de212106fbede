package com.e1c.chassis.auth.linux.gssapi;

import com.e1c.annotations.Nonnull;
import com.e1c.chassis.auth.linux.gssapi.internal.LinuxGssApiNativeAuthenticator;
import com.e1c.chassis.auth.linux.gssapi.internal.Preconditions;

import java.security.AccessController;
import java.security.PrivilegedAction;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Authenticator factory.
 * <p>
 * Usage:
 * <li>First instance must be created: <code>instance = new
 * GssApiAuthenticatorFactory()</code>;</li>
 * <li>then used: <code>instance.initialize()</code> method for initialization
 * (loading necessary native methods);</li>
 */
@ThreadSafe
public final class GssApiAuthenticatorFactory implements IGssApiAuthenticatorFactory {

	private static final Logger LOGGER = LoggerFactory.getLogger(GssApiAuthenticatorFactory.class.getName());

	/**
	 * Package library.
	 */
	private static final String PACKAGE_LIBRARY = "jauth";

	/**
	 * Initialized flag.
	 */
	private volatile boolean initialized = false;

	/**
	 * Returns an authenticator instance without a specified service principal.
	 *
	 * @param authScheme
	 *            Client authentication scheme (by now only Negotiate).
	 * @return reference to {@link IGssApiAuthenticator}.
	 */
	@Override
	@Nonnull
	public IGssApiAuthenticator createAuthenticator(final String authScheme) {
		// Checked on every call, so authenticators are not built before the native library is
		// loaded, or after release.
		Preconditions.checkArgument(this.initialized, "Factory must be initialized");
		return new LinuxGssApiNativeAuthenticator(authScheme);
	}

	/**
	 * Returns an authenticator instance for the given service principal.
	 *
	 * @param authScheme
	 *            Client authentication scheme (by now only Negotiate).
	 * @param servicePrincipal
	 *            Service principal.
	 * @return reference to {@link IGssApiAuthenticator}.
	 */
	@Override
	@Nonnull
	public IGssApiAuthenticator createAuthenticator(final String authScheme, final String servicePrincipal) {
		Preconditions.checkArgument(this.initialized, "Factory must be initialized");
		return new LinuxGssApiNativeAuthenticator(authScheme, servicePrincipal);
	}

	/**
	 * Initialization (loading the jauth native library), synchronized.
	 *
	 * @throws GssApiAuthenticationInitializationException
	 *             Exception.
	 */
	public void initialize() throws GssApiAuthenticationInitializationException {
		try {
			// The lock and the volatile flag make the load run once even under concurrent calls.
			// Later calls skip it.
			synchronized (this) {
				if (!this.initialized) {
					loadBundleLibrary(PACKAGE_LIBRARY);
					this.initialized = true;
				}
			}
		} catch (final UnsatisfiedLinkError e) {
			// Only link errors are converted. The flag stays false, so a later call can try again.
			final String msg = IMessagesList.Messages.cannotLoadNativeLibrary(PACKAGE_LIBRARY, e.getMessage());
			throw new GssApiAuthenticationInitializationException(msg, e);
		}
	}

	/**
	 * Releasing.
	 */
	public void release() {
		synchronized (this) {
			// Only clears the flag. The loaded library stays in the process, and authenticators
			// already created do not check this flag.
			this.initialized = false;
		}
		LOGGER.debug("Release");
	}

	/**
	 * Loads the native library with the given name as a privileged action.
	 *
	 * @param libName
	 *            Library name.
	 * @throws UnsatisfiedLinkError
	 *             If the library cannot be loaded.
	 */
	private static void loadBundleLibrary(final String libName) throws UnsatisfiedLinkError {
		final PrivilegedAction<Object> action = () -> {
			System.loadLibrary(libName);
			return null;
		};

		LOGGER.debug("Loading library: {}", libName);
		// Runs the load with this code's own permissions rather than the caller's when a security
		// manager is active.
		AccessController.doPrivileged(action);
		LOGGER.debug("Library loaded: {}", libName);
	}
}
