package game.core;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import java.net.InetAddress;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import ralrarex.config.GameConfig;
import server.UnitServer;

/** requestUnit against the game server's stand-in, on this machine as the setting gameServer says. */
public class UnitRequestTest {
	/**
	 * Clears the setting and reloads the URLs, so a later test does not keep the stopped server's
	 * address.
	 */
	@After
	public void reset() {
		System.clearProperty("gameServer");
		GameConfig.initUrls();
	}

	@Test(timeout = 10000)
	public void theServerAnswersAndAnUnreachableOneGivesTheNetworkError() throws Exception {
		InetAddress host = InetAddress.getLoopbackAddress();
		// Port 0 takes any free port. The chosen port is read back and put in the setting before
		// initUrls reads it.
		HttpServer server = UnitServer.start(host, 0);
		int port = server.getAddress().getPort();
		System.setProperty("gameServer", "http://" + host.getHostAddress() + ":" + port + "/");
		GameConfig.initUrls();
		try {
			assertEquals("12\nx\n100", new String(GameState.requestUnit("12", "x"), UTF_8));
			// A null second argument comes back as an empty middle line.
			assertEquals("12\n\n100", new String(GameState.requestUnit("12", null), UTF_8));
		} finally {
			server.stop(0);
		}
		// the port is closed now: the answer, null, is read as it is
		try {
			GameState.requestUnit("12", null);
			fail();
		} catch (NullPointerException e) {
		}
		assertTrue(GameState.getNetworkError(), GameState.getNetworkError().contains("ConnectException"));
	}
}
