// The library's example: an HTTP server that authenticates its callers with Negotiate (Kerberos/SPNEGO).
// Arguments: the port, and optionally the service principal (else any key in the keytab is accepted).
import com.e1c.chassis.auth.linux.gssapi.GssApiAuthenticationInitializationException;
import com.e1c.chassis.auth.linux.gssapi.GssApiAuthenticationServerException;
import com.e1c.chassis.auth.linux.gssapi.GssApiAuthenticatorFactory;
import com.e1c.chassis.auth.linux.gssapi.IGssApiAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class NegotiateServer {

	/**
	 * The trailing space is part of the prefix, so its length also skips the separator and the
	 * substring after it is the token alone.
	 */
	private static final String NEGOTIATE = "Negotiate ";

	public static void main(final String[] args) throws IOException {
		final GssApiAuthenticatorFactory factory = new GssApiAuthenticatorFactory();
		try {
			// The factory must be initialized before any authenticator is created; if
			// initialization fails, the process exits with status 1 and no port is opened.
			factory.initialize();
		} catch (final GssApiAuthenticationInitializationException e) {
			System.err.println(e.getMessage());
			System.exit(1);
		}
		// The first argument is the port; a backlog of 0 leaves the queue length to the system
		// default.
		final HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			final String header = exchange.getRequestHeaders().getFirst("Authorization");
			// The prefix test ignores case, so "negotiate abc=" passes, while a missing header or
			// "Basic ..." gets a 401 carrying a bare Negotiate challenge.
			if (header == null || !header.regionMatches(true, 0, NEGOTIATE, 0, NEGOTIATE.length())) {
				exchange.getResponseHeaders().set("WWW-Authenticate", "Negotiate");
				send(exchange, 401, "");
				return;
			}
			// Each request gets its own authenticator, released in the finally block below, so no
			// handshake state outlives one request.
			final IGssApiAuthenticator authenticator = args.length > 1
					? factory.createAuthenticator("Negotiate", args[1])
					: factory.createAuthenticator("Negotiate");
			try {
				authenticator.authenticate(Base64.getDecoder().decode(header.substring(NEGOTIATE.length()).trim()));
				// The server token, when present, is set before the outcome is chosen, so it goes
				// back with each of the four answers below and not only with success.
				authenticator.getServerToken().ifPresent(token -> exchange.getResponseHeaders()
						.set("WWW-Authenticate", NEGOTIATE + Base64.getEncoder().encodeToString(token)));
				// The flags are checked in this order; when none is set, the answer is a plain 401
				// with an empty body.
				if (authenticator.isAuthenticated()) {
					send(exchange, 200, "Hello " + authenticator.getClientFqn() + ", authenticated until "
							+ authenticator.getExpirationMoment());
				} else if (authenticator.isClientError()) {
					send(exchange, 400, authenticator.getErrorText());
				} else if (authenticator.isAuthenticationError()) {
					send(exchange, 403, authenticator.getErrorText());
				} else {
					send(exchange, 401, "");
				}
			} catch (final IllegalArgumentException e) {
				// The token is no Base64.
				send(exchange, 400, e.getMessage());
			} catch (final GssApiAuthenticationServerException e) {
				send(exchange, 500, e.getMessage());
			} finally {
				// Runs on every path, including the caught exceptions, so the native authenticator
				// is freed however the request ends.
				authenticator.release();
			}
		});
		server.start();
		System.out.println("Listening on port " + args[0]);
	}

	private static void send(final HttpExchange exchange, final int status, final String body) throws IOException {
		// The appended newline keeps the length at least 1, so an empty body is sent as one byte
		// with a fixed content length.
		final byte[] bytes = (body + "\n").getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
