package ralrarex.android.asset;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import ralrarex.android.io.DataStreams;
import ralrarex.android.ui.IApplication;

/**
 * Reads the files packed in the application's assets folder.
 */
public final class AssetLoader {
	/**
	 * The whole content of the asset file of that name (a path inside the assets folder).
	 */
	public static byte[] resolve(String name) {
		// try-with-resources closes the stream even when reading fails.
		try (InputStream in = IApplication.getInstance().getAssets().open(name)) {
			return DataStreams.readAll(in);
		} catch (IOException e) {
			// A missing asset becomes an unchecked error carrying its name, so callers declare
			// nothing.
			throw new UncheckedIOException(name, e);
		}
	}
}
