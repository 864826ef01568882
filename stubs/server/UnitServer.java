/*
 * Stand-in for the game's server, which cannot be had here: a small HTTP server on this machine
 * that answers the unit request of GameState.requestUnit (GET unit.php?uid=..&sid=..&pid=..
 * &ver=100&cm=ID&r=SPECIAL) with the unit id and the special it was asked for, one a line (a
 * line is empty when the request leaves it out); requestUnit adds its version line, 100, after
 * them. Other paths are answered 404.
 *
 * Start it with  java stubs/server/UnitServer.java [PORT]  (port 8049 by default, on the loopback
 * address); the game's setting gameServer (default http://localhost:8049/) points at it.
 */
package server;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

public final class UnitServer {
	private UnitServer() {
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(InetAddress.getLoopbackAddress(), args.length > 0 ? Integer.parseInt(args[0]) : 8049);
		System.out.println("unit server: http://localhost:" + server.getAddress().getPort() + "/unit.php");
	}

	/** Starts the server at the address and port (0: a free one); stop it with stop(0). */
	public static HttpServer start(InetAddress address, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(address, port), 0);
		server.createContext("/unit.php", exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			byte[] body = (value(query, "cm") + "\n" + value(query, "r")).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	/** The value of the query's field name, or "" when it has none. */
	private static String value(String query, String name) {
		if (query != null) {
			for (String field : query.split("&")) {
				if (field.startsWith(name + "=")) {
					return URLDecoder.decode(field.substring(name.length() + 1), StandardCharsets.UTF_8);
				}
			}
		}
		return "";
	}
}
