package ralrarex.android.storage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import ralrarex.android.io.DataStreams;

/**
 * HTTP GET requests. A failed request answers null and leaves its reason in getError().
 */
public final class NetworkClient {
	private static String error;

	/**
	 * The body of the answer to a GET of url, or null when the request fails.
	 * properties are request header fields to send (null for none); noCache asks every cache on
	 * the way for a fresh answer.
	 */
	public static byte[] get(String url, Map<String, String> properties, boolean noCache) {
		// Cleared first, so getError reports only the latest request.
		error = null;
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setRequestMethod("GET");
			if (properties != null) {
				for (Map.Entry<String, String> p : properties.entrySet()) {
					con.setRequestProperty(p.getKey(), p.getValue());
				}
			}
			if (noCache) {
				// Turns off local caching as well as sending the no-cache header.
				con.setUseCaches(false);
				con.setRequestProperty("Cache-Control", "no-cache");
			}
			int code = con.getResponseCode();
			// Any answer outside 2xx gives null, and its body is never read.
			if (code < 200 || code >= 300) {
				error = "HTTP " + code + " " + con.getResponseMessage();
				return null;
			}
			try (InputStream in = con.getInputStream()) {
				return DataStreams.readAll(in);
			}
		} catch (Exception e) {
			error = e.toString();
			return null;
		} finally {
			// The connection is released on every path, success or failure.
			if (con != null) {
				con.disconnect();
			}
		}
	}

	/** The reason the last request failed, or null when it succeeded. */
	public static String getError() {
		return error;
	}
}
