/*
 * Round-trips SaveSlots through toBytes and load. Every kind of entry, nested records included,
 * comes back into an empty record; a record with defaults keeps whatever the bytes don't reach;
 * truncated bytes fail.
 */
package ralrarex.android.util;

import static org.junit.Assert.*;

import java.io.EOFException;
import java.util.Arrays;

import org.junit.Test;

public class SaveSlotsTest {
	/**
	 * Builds a record with no nested slots; blobs come last as varargs, so leaving them out saves
	 * none.
	 */
	private static SaveSlots record(int[] ints, long[] longs, String[] strings, byte[]... blobs) {
		return new SaveSlots(new SaveSlots[0], ints, longs, strings, blobs);
	}

	@Test
	public void everyKindComesBackIntoAnEmptyRecord() throws Exception {
		SaveSlots inner = record(new int[] { 7 }, new long[0], new String[] { "内" });
		SaveSlots s = new SaveSlots(new SaveSlots[] { inner }, new int[] { 1, -2 }, new long[] { Long.MIN_VALUE },
				new String[] { "セーブ", null, "" }, new byte[][] { { 1, 2, 3 }, {} });
		SaveSlots back = new SaveSlots();
		back.load(s.toBytes());
		assertEquals(1, back.slots.length);
		assertArrayEquals(new int[] { 7 }, back.slots[0].ints);
		assertArrayEquals(new String[] { "内" }, back.slots[0].strings);
		assertArrayEquals(new int[] { 1, -2 }, back.ints);
		assertArrayEquals(new long[] { Long.MIN_VALUE }, back.longs);
		assertArrayEquals(new String[] { "セーブ", null, "" }, back.strings);
		assertArrayEquals(new byte[][] { { 1, 2, 3 }, {} }, back.blobs);
	}

	@Test
	public void defaultsStayPastWhatTheBytesHold() throws Exception {
		int[] ints = { 1, 2, 3 };
		SaveSlots s = record(ints, new long[] { 5, 6 }, new String[] { "a", "b" }, new byte[] { 9 });
		s.load(record(new int[] { 8 }, new long[0], new String[] { null }).toBytes());
		assertArrayEquals(new int[] { 8, 2, 3 }, s.ints);
		assertArrayEquals(new long[] { 5, 6 }, s.longs);
		// Saved entries overwrite from index 0 only: {8} over {1,2,3} gives {8,2,3}, and a saved
		// null replaces "a". No longs or blobs were saved, so those keep their defaults.
		assertArrayEquals(new String[] { null, "b" }, s.strings);
		assertArrayEquals(new byte[][] { { 9 } }, s.blobs);
		assertArrayEquals("the defaults given are copied", new int[] { 1, 2, 3 }, ints);
	}

	@Test(expected = EOFException.class)
	public void cutBytesAreAnError() throws Exception {
		byte[] b = record(new int[] { 1 }, new long[] { 2 }, new String[] { "x" }).toBytes();
		// Dropping the last byte makes load run out of input.
		new SaveSlots().load(Arrays.copyOf(b, b.length - 1));
	}
}
