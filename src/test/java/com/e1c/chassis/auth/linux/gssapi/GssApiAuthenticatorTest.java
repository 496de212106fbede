/*
 * Checks the factory and native authenticator rules that hold without loading the native library.
 * An uninitialized factory refuses both overloads. Only the Negotiate scheme with a non-empty
 * principal is accepted. A fresh authenticator reports no outcome. Messages are formatted from
 * their patterns.
 */
package com.e1c.chassis.auth.linux.gssapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.chassis.auth.linux.gssapi.internal.LinuxGssApiNativeAuthenticator;

import org.junit.jupiter.api.Test;

/**
 * The rules that need no native library.
 */
class GssApiAuthenticatorTest {

	@Test
	void factoryRefusesAuthenticatorsBeforeInitialize() {
		final GssApiAuthenticatorFactory factory = new GssApiAuthenticatorFactory();
		assertEquals("Factory must be initialized",
				assertThrows(IllegalArgumentException.class, () -> factory.createAuthenticator("Negotiate")).getMessage());
		assertThrows(IllegalArgumentException.class, () -> factory.createAuthenticator("Negotiate", "HTTP/localhost"));
	}

	@Test
	void authenticatorAcceptsOnlyNegotiateAndAPrincipal() {
		// The scheme is matched without regard to case and is returned in its canonical spelling.
		assertEquals("Negotiate", new LinuxGssApiNativeAuthenticator("nEGOTIATE").getAuthScheme());
		assertThrows(IllegalArgumentException.class, () -> new LinuxGssApiNativeAuthenticator("Basic"));
		assertThrows(IllegalArgumentException.class, () -> new LinuxGssApiNativeAuthenticator("NTLM", "HTTP/localhost"));
		assertThrows(IllegalArgumentException.class, () -> new LinuxGssApiNativeAuthenticator("Negotiate", ""));
	}

	@Test
	void authenticatorHasNoStateBeforeAuthenticate() {
		final IGssApiAuthenticator authenticator = new LinuxGssApiNativeAuthenticator("Negotiate", "HTTP/localhost");
		assertFalse(authenticator.isAuthenticated());
		assertFalse(authenticator.isAuthenticationError());
		assertFalse(authenticator.isClientError());
		assertTrue(authenticator.getServerToken().isEmpty());
		// Asking for error text when there is no error state breaks a state rule; it does not
		// return an empty string.
		assertThrows(IllegalStateException.class, authenticator::getErrorText);
	}

	@Test
	void messagesAreFormatted() {
		// The library name fills the first placeholder and the error text the second.
		assertEquals("Cannot load native library jauth. Error: x",
				IMessagesList.Messages.cannotLoadNativeLibrary("jauth", "x"));
	}
}
