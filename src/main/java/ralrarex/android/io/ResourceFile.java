/*
 * The constructor unzips the whole archive into a map from entry name to bytes, skipping folder
 * entries. getEntry and openStream then answer from memory, and close empties the map.
 */
package ralrarex.android.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * リソースのアーカイブ (ZIP)。エントリ名でデータを取り出す。
 */
public final class ResourceFile {
	private HashMap<String, byte[]> entries = new HashMap<String, byte[]>();

	public ResourceFile(byte[] data) {
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(data));
		try {
			ZipEntry e;
			while ((e = in.getNextEntry()) != null) {
				if (!e.isDirectory()) {
					// ZipInputStream ends each read at the end of the current entry, so only that
					// entry's bytes are stored.
					entries.put(e.getName(), DataStreams.readAll(in));
				}
			}
			in.close();
		} catch (IOException ex) {
			// Unreadable data becomes an unchecked exception, so callers handle no IOException.
			throw new IllegalArgumentException("not a resource archive", ex);
		}
	}

	/** Returns the entry's bytes, or null when the archive has no such entry. */
	public byte[] getEntry(String name) {
		return entries.get(name);
	}

	public InputStream openStream(String name) {
		byte[] b = entries.get(name);
		return b == null ? null : new ByteArrayInputStream(b);
	}

	public void close() {
		// After this, every lookup answers null.
		entries.clear();
	}
}
