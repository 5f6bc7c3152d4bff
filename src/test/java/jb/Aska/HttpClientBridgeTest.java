/*
 * Runs HIActivity's HTTP calls against a local JDK HttpServer that echoes each request back, so
 * one response body shows the method, user agent, cookie and body the client sent. The server
 * binds port 0 to get a free port, and it is stopped after each test.
 */
package jb.Aska;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvano.cb.game.triace.heaveninferno.LaunchedActivityTest;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpClientBridgeTest extends LaunchedActivityTest {
	private HttpServer server;
	private String base;

	@Before
	public void startServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::answer);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** Answers with the method, user agent, cookie and request body it got, and sets a cookie. */
	private void answer(HttpExchange exchange) throws IOException {
		String body = exchange.getRequestMethod() + "|" + exchange.getRequestHeaders().getFirst("User-Agent") + "|"
				+ exchange.getRequestHeaders().getFirst("Cookie") + "|"
				+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Set-Cookie", "session=s1; Path=/");
		// HttpRequest and GetStatusCode must both report this 201.
		exchange.sendResponseHeaders(201, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private String readBody() {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The 4-byte buffer forces several reads, so ReadHttpResponse must return partial counts
		// and return -1 only at the end.
		byte[] buffer = new byte[4];
		for (int n; (n = activity.ReadHttpResponse(buffer)) != -1;) {
			body.write(buffer, 0, n);
		}
		return body.toString(StandardCharsets.UTF_8);
	}

	@Test
	public void getThenPostKeepTheCookieAndUserAgent() {
		activity.SetHttpUserAgent("AskaTest/1.0");
		assertEquals(201, activity.HttpRequest(base + "/get", 0, null, false));
		assertEquals(201, activity.GetStatusCode());
		// The JDK server capitalizes only the first letter of a header name, hence Set-cookie. The
		// header text must hold CRLF-separated lines.
		assertTrue(activity.GetHttpHeader().contains("\r\nSet-cookie: session=s1; Path=/\r\n"));
		// The GET has no Cookie header yet and no body, hence null and an empty last field.
		assertEquals("GET|AskaTest/1.0|null|", readBody());

		assertEquals(201, activity.HttpRequest(base + "/post", 0, "a=1&b=2", true));
		// The POST carries the cookie from the previous response, so the client keeps cookies
		// between requests.
		assertEquals("POST|AskaTest/1.0|session=s1|a=1&b=2", readBody());
	}

	@Test
	public void refusedConnectionGivesZero() throws IOException {
		int port;
		// Opening and closing a socket on port 0 gives a free port, so nothing is listening there
		// when the request is made.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// A refused connection reports 0 from both HttpRequest and GetStatusCode, and the body
		// reads as already at its end.
		assertEquals(0, activity.HttpRequest("http://127.0.0.1:" + port + "/", port, null, false));
		assertEquals(0, activity.GetStatusCode());
		assertEquals(-1, activity.ReadHttpResponse(new byte[4]));
	}
}
