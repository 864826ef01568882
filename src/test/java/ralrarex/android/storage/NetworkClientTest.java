/*
 * Before each test, a JDK HttpServer starts on a free loopback port; it stops after the test.
 * /echo replies with the X-Key and Cache-Control request headers joined by '|', and /gone replies
 * 404 with no body. The tests check the body NetworkClient.get returns, its null on failure and
 * the reason it keeps in getError.
 */
package ralrarex.android.storage;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Against a server of its own on the loopback address. */
public class NetworkClientTest {
	private HttpServer server;
	private String base;

	@Before
	public void serve() throws IOException {
		// Port 0 lets the system choose a free port; base reads the chosen port back once the
		// server is running.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", x -> {
			byte[] b = (x.getRequestHeaders().getFirst("X-Key") + "|"
					+ x.getRequestHeaders().getFirst("Cache-Control")).getBytes(UTF_8);
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		server.createContext("/gone", x -> {
			x.sendResponseHeaders(404, -1);
			x.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private static String get(String url, Map<String, String> properties, boolean noCache) {
		byte[] b = NetworkClient.get(url, properties, noCache);
		// A null from NetworkClient stays null instead of being decoded.
		return b == null ? null : new String(b, UTF_8);
	}

	@Test(timeout = 10000)
	public void getSendsTheFieldsAndReturnsTheBody() {
		// noCache true sends Cache-Control no-cache. With no properties and false, neither header
		// is sent, so both echo as null.
		assertEquals("v|no-cache", get(base + "/echo", Map.of("X-Key", "v"), true));
		assertNull(NetworkClient.getError());
		assertEquals("null|null", get(base + "/echo", null, false));
	}

	@Test(timeout = 10000)
	public void failuresGiveNullAndTheReason() throws IOException {
		assertNull(get(base + "/gone", null, false));
		assertTrue(NetworkClient.getError(), NetworkClient.getError().contains("404"));
		int closed;
		// A socket that is bound and closed at once leaves a port with no listener, so the request
		// below is refused.
		try (ServerSocket s = new ServerSocket(0, 1, server.getAddress().getAddress())) {
			closed = s.getLocalPort();
		}
		assertNull(get("http://127.0.0.1:" + closed + "/", null, false));
		assertTrue(NetworkClient.getError(), NetworkClient.getError().contains("ConnectException"));
		get(base + "/echo", null, false);
		assertNull("a success clears the reason", NetworkClient.getError());
	}
}
