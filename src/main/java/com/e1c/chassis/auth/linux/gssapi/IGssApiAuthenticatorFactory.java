package com.e1c.chassis.auth.linux.gssapi;

import com.e1c.annotations.Nonnull;

import net.jcip.annotations.ThreadSafe;

/**
 * Provides instance of {@link IGssApiAuthenticator}.
 */
@ThreadSafe
public interface IGssApiAuthenticatorFactory {

	/**
	 * Returns instance of authenticator without a specified service principal.
	 *
	 * @param authScheme
	 *            Client authentication scheme.
	 * @return reference to {@link IGssApiAuthenticator}.
	 */
	@Nonnull
	IGssApiAuthenticator createAuthenticator(String authScheme);

	/**
	 * Returns instance of authenticator for the given service principal.
	 *
	 * @param authScheme
	 *            Client authentication scheme.
	 * @param servicePrincipal
	 *            Service principal.
	 * @return reference to {@link IGssApiAuthenticator}.
	 */
	@Nonnull
	IGssApiAuthenticator createAuthenticator(String authScheme, String servicePrincipal);

}
