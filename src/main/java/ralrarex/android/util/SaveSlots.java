/*
 * Turns a tree of records into bytes and back with DataOutputStream and DataInputStream. Nested
 * records come first, each written whole and depth-first, then ints, longs, strings and blobs,
 * each group led by its count. read fills the record's own arrays in place, so load must be given
 * bytes written in the same field order. toBytes wraps the IOException that its in-memory stream
 * declares.
 */
package ralrarex.android.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;

/**
 * A save record: nested records, ints, longs, strings and blobs, to and from bytes.
 * The constructor's arrays are the defaults, copied; load() overwrites as many entries of each
 * array as the bytes hold and keeps the defaults after them.
 */
public final class SaveSlots {
	public SaveSlots[] slots;
	public int[] ints;
	public long[] longs;
	public String[] strings;
	public byte[][] blobs;

	public SaveSlots() {
		this(new SaveSlots[0], new int[0], new long[0], new String[0], new byte[0][]);
	}

	public SaveSlots(SaveSlots[] slots, int[] ints, long[] longs, String[] strings, byte[][] blobs) {
		this.slots = new SaveSlots[slots.length];
		for (int i = 0; i < slots.length; i++) {
			SaveSlots s = slots[i];
			// Nested records are rebuilt through this constructor, so the copy recurses down the
			// whole tree; blobs.clone copies only the outer array, and each byte[] stays shared.
			this.slots[i] = new SaveSlots(s.slots, s.ints, s.longs, s.strings, s.blobs);
		}
		this.ints = ints.clone();
		this.longs = longs.clone();
		this.strings = strings.clone();
		this.blobs = blobs.clone();
	}

	public void load(byte[] bytes) throws IOException {
		read(new DataInputStream(new ByteArrayInputStream(bytes)));
	}

	public byte[] toBytes() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			write(new DataOutputStream(bytes));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return bytes.toByteArray();
	}

	private void read(DataInputStream in) throws IOException {
		int n = in.readInt();
		// Arrays only grow. With 4 default ints and 2 stored, ints[2] and ints[3] keep their
		// defaults. New slot entries start empty, so the recursive read has a record to fill.
		if (n > slots.length) {
			int old = slots.length;
			slots = Arrays.copyOf(slots, n);
			for (int i = old; i < n; i++) {
				slots[i] = new SaveSlots();
			}
		}
		for (int i = 0; i < n; i++) {
			slots[i].read(in);
		}
		n = in.readInt();
		if (n > ints.length) {
			ints = Arrays.copyOf(ints, n);
		}
		for (int i = 0; i < n; i++) {
			ints[i] = in.readInt();
		}
		n = in.readInt();
		if (n > longs.length) {
			longs = Arrays.copyOf(longs, n);
		}
		for (int i = 0; i < n; i++) {
			longs[i] = in.readLong();
		}
		n = in.readInt();
		if (n > strings.length) {
			strings = Arrays.copyOf(strings, n);
		}
		for (int i = 0; i < n; i++) {
			// A null string is stored as the flag false alone.
			strings[i] = in.readBoolean() ? in.readUTF() : null;
		}
		n = in.readInt();
		if (n > blobs.length) {
			blobs = Arrays.copyOf(blobs, n);
		}
		for (int i = 0; i < n; i++) {
			// Each blob is a length followed by raw bytes; readFully throws EOFException if the
			// bytes end early.
			byte[] b = new byte[in.readInt()];
			in.readFully(b);
			blobs[i] = b;
		}
	}

	private void write(DataOutputStream out) throws IOException {
		// Must mirror read exactly: a count before each group, and strings with a presence flag.
		out.writeInt(slots.length);
		for (SaveSlots s : slots) {
			s.write(out);
		}
		out.writeInt(ints.length);
		for (int v : ints) {
			out.writeInt(v);
		}
		out.writeInt(longs.length);
		for (long v : longs) {
			out.writeLong(v);
		}
		out.writeInt(strings.length);
		for (String s : strings) {
			out.writeBoolean(s != null);
			if (s != null) {
				out.writeUTF(s);
			}
		}
		out.writeInt(blobs.length);
		for (byte[] b : blobs) {
			out.writeInt(b.length);
			out.write(b);
		}
	}
}
