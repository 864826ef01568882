package ralrarex.android.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import ralrarex.android.asset.AssetLoader;
import ralrarex.android.io.DataStreams;
import ralrarex.android.ui.IApplication;

/**
 * Numbered stores of numbered records, one store open at a time.
 * Store 0 holds the save records, each a file named by its record number in the folder
 * "store0" under ResourceRoot's folder in the application's files folder.
 * Store 1 holds the resources named by setNames: record n is the asset file names[n]
 * (record 18 "xls" is the asset "xls").
 */
public final class ResourceLocator {
	/** The store whose records are the named resources. */
	private static final int RESOURCE_STORE = 1;

	/**
	 * Empty until setNames, so reading store 1 before then throws.
	 */
	private static String[] names = new String[0];

	private static ResourceLocator current;

	private final int store;

	private ResourceLocator(int store) {
		this.store = store;
	}

	/** Starts with no store open and no resource names. */
	public static void init() {
		// Clears any names set earlier, so setNames must follow.
		current = null;
		names = new String[0];
	}

	/** Names the records of the resource store, in record order. */
	public static void setNames(String[] resourceNames) {
		names = resourceNames;
	}

	/** Opens the store, or returns it when it is the one already open. */
	public static ResourceLocator open(int store) {
		// Only one store object lives at a time. Opening another store replaces it.
		if (current == null || current.store != store) {
			current = new ResourceLocator(store);
		}
		return current;
	}

	/** Reads a record of the store. */
	public static byte[] loadRecord(int store, int rec) {
		return open(store).read(rec);
	}

	/** Closes the open store. */
	public static void close() {
		current = null;
	}

	/** The folder holding this store's record files. */
	private File folder() {
		File root = new File(IApplication.getInstance().getFilesDir(), ResourceRoot.getRoot());
		// For example, root "data" puts record 7 of store 0 at files/data/store0/7.
		return new File(root, "store" + store);
	}

	/** The bytes of the record; an absent record throws. */
	public byte[] read(int rec) {
		if (store == RESOURCE_STORE) {
			// Store 1 never touches files, and its records cannot be written.
			return AssetLoader.resolve(names[rec]);
		}
		// A record file that does not exist throws UncheckedIOException.
		try (InputStream in = new FileInputStream(new File(folder(), String.valueOf(rec)))) {
			return DataStreams.readAll(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Writes the record, replacing what it held. */
	public void writeRecord(int rec, byte[] bytes) {
		File dir = folder();
		// The first write creates the folder. The result of mkdirs is not checked.
		dir.mkdirs();
		// FileOutputStream truncates the file, so the old content goes entirely.
		try (FileOutputStream out = new FileOutputStream(new File(dir, String.valueOf(rec)))) {
			out.write(bytes);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The number of records written to the store. */
	public int recordCount() {
		String[] files = folder().list();
		// A folder that is missing counts as zero records. Every file in it counts.
		return files == null ? 0 : files.length;
	}

	/** Deletes the record. */
	public void deleteRecord(int rec) {
		// The delete result is ignored, so deleting an absent record is silent.
		new File(folder(), String.valueOf(rec)).delete();
	}
}
