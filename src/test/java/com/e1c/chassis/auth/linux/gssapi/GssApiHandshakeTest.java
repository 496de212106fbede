/*
 * Runs real handshakes through the native acceptor against a Kerberos realm created in the same
 * process. startRealm creates the realm and exports keys into the service and client keytabs. It
 * also points the JDK client at the realm's krb5.conf and at a keytab login for alice, then
 * initializes one factory that every test shares. Each test creates its own authenticator, feeds
 * it a token made by a JGSS context from client(), checks the outcome flags and releases the
 * authenticator.
 */
package com.e1c.chassis.auth.linux.gssapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.List;

import javax.security.auth.login.Configuration;

import org.apache.kerby.kerberos.kerb.client.JaasKrbUtil;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.apache.kerby.util.NetworkUtil;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Handshakes through the native library against a realm made in-process, with the JDK's JGSS as
 * the client. Surefire points KRB5_KTNAME at the service keytab that this test writes.
 */
class GssApiHandshakeTest {

	private static final String REALM = "EXAMPLE.COM";

	private static SimpleKdcServer kdc;

	private static GssApiAuthenticatorFactory factory;

	@BeforeAll
	static void startRealm() throws Exception {
		// KRB5_KTNAME must be set; its directory also holds the client keytab, the KDC's work
		// files and krb5.conf.
		final File serviceKeytab = new File(System.getenv("KRB5_KTNAME"));
		final File dir = serviceKeytab.getParentFile();
		final File clientKeytab = new File(dir, "client.keytab");
		dir.mkdirs();
		// Keytabs left by an earlier run are removed before fresh keys are exported into them.
		serviceKeytab.delete();
		clientKeytab.delete();
		kdc = new SimpleKdcServer();
		kdc.setWorkDir(dir);
		kdc.setKdcRealm(REALM);
		kdc.setKdcHost("localhost");
		kdc.setAllowUdp(false);
		// The KDC uses TCP only, on a free port picked at run time.
		kdc.setKdcTcpPort(NetworkUtil.getServerPort());
		kdc.init();
		kdc.start();
		kdc.createAndExportPrincipals(serviceKeytab, "HTTP/localhost");
		// HTTP/nokey is in the realm but not in the service keytab.
		kdc.createAndExportPrincipals(clientKeytab, "alice", "HTTP/nokey");
		System.setProperty("java.security.krb5.conf", new File(dir, "krb5.conf").getPath());
		// Lets JGSS fetch alice's credentials itself through the JAAS keytab login set below,
		// instead of requiring them in a Subject.
		System.setProperty("javax.security.auth.useSubjectCredsOnly", "false");
		Configuration.setConfiguration(JaasKrbUtil.useKeytab("alice@" + REALM, clientKeytab));
		factory = new GssApiAuthenticatorFactory();
		factory.initialize();
	}

	@AfterAll
	static void stopRealm() throws Exception {
		kdc.stop();
	}

	private static GSSContext client(final String service) throws Exception {
		final GSSManager manager = GSSManager.getInstance();
		final GSSContext context = manager.createContext(
				manager.createName(service + "@" + REALM, new Oid("1.2.840.113554.1.2.2.1")),
				new Oid("1.3.6.1.5.5.2"), null, GSSContext.DEFAULT_LIFETIME);
		context.requestMutualAuth(true);
		return context;
	}

	@Test
	void handshakeAuthenticatesTheClient() throws Exception {
		// Covers both overloads: accepting any key in the service keytab, and accepting only the
		// named principal.
		for (final IGssApiAuthenticator authenticator : List.of(factory.createAuthenticator("Negotiate"),
				factory.createAuthenticator("Negotiate", "HTTP/localhost@" + REALM))) {
			final GSSContext client = client("HTTP/localhost");
			// A single client token completes the exchange on the server side.
			assertTrue(authenticator.authenticate(client.initSecContext(new byte[0], 0, 0)));
			assertTrue(authenticator.isAuthenticated());
			assertEquals("alice@EXAMPLE.COM", authenticator.getClientFqn());
			final byte[] serverToken = authenticator.getServerToken().orElseThrow();
			client.initSecContext(serverToken, 0, serverToken.length);
			assertTrue(client.isEstablished());
			// The realm's tickets live a day; MIT's acceptor adds its five minutes of clock skew.
			final LocalDateTime now = LocalDateTime.now();
			final LocalDateTime expiration = authenticator.getExpirationMoment();
			assertTrue(expiration.isAfter(now.plusDays(1)));
			// With now at 12:00:00, the expiry must fall after 12:00:00 the next day and no later
			// than 12:05:02.
			assertFalse(expiration.isAfter(now.plusDays(1).plusMinutes(5).plusSeconds(2)));
			authenticator.release();
		}
	}

	@Test
	void noGssTokenIsAClientError() {
		final IGssApiAuthenticator authenticator = factory.createAuthenticator("Negotiate");
		// authenticate returns true even for a rejected token, so the flags give the outcome, not
		// its result.
		assertTrue(authenticator.authenticate("garbage".getBytes(StandardCharsets.US_ASCII)));
		assertTrue(authenticator.isClientError());
		assertFalse(authenticator.isAuthenticationError());
		assertFalse(authenticator.isAuthenticated());
		assertFalse(authenticator.getErrorText().isEmpty());
		assertThrows(IllegalStateException.class, authenticator::getClientFqn);
		authenticator.release();
	}

	@Test
	void ticketForAServiceWithoutAKeyIsAnAuthenticationError() throws Exception {
		final IGssApiAuthenticator authenticator = factory.createAuthenticator("Negotiate");
		// The ticket is valid in the realm, but the acceptor has no key for HTTP/nokey, which
		// makes this an authentication error rather than a client error.
		assertTrue(authenticator.authenticate(client("HTTP/nokey").initSecContext(new byte[0], 0, 0)));
		assertTrue(authenticator.isAuthenticationError());
		assertFalse(authenticator.isClientError());
		assertFalse(authenticator.isAuthenticated());
		assertFalse(authenticator.getErrorText().isEmpty());
		authenticator.release();
	}

	@Test
	void principalMissingFromTheKeytabIsAServerError() {
		final IGssApiAuthenticator authenticator = factory.createAuthenticator("Negotiate", "HTTP/nokey@" + REALM);
		// Naming a principal that the keytab lacks makes authenticate throw instead of setting one
		// of the outcome flags.
		assertThrows(GssApiAuthenticationServerException.class, () -> authenticator.authenticate(new byte[] { 1 }));
	}

	@Test
	void releaseIsFinal() {
		final IGssApiAuthenticator authenticator = factory.createAuthenticator("Negotiate");
		authenticator.authenticate(new byte[] { 1 });
		authenticator.release();
		// A second release is allowed and does not throw.
		authenticator.release();
		assertTrue(authenticator.toString().endsWith("[NOT initialized]"));
		final GssApiAuthenticatorFactory released = new GssApiAuthenticatorFactory();
		released.initialize();
		released.release();
		// A released factory refuses authenticators just as a factory that was never initialized
		// does.
		assertThrows(IllegalArgumentException.class, () -> released.createAuthenticator("Negotiate"));
	}
}
