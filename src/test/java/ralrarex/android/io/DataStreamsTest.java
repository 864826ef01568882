/*
 * Writes one value of each kind through DataStreams into a single buffer and reads them back in
 * the same order. It also pins the byte order of an int and the error raised when a stream ends
 * too early.
 */
package ralrarex.android.io;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;

import org.junit.Test;

public class DataStreamsTest {
	@Test
	public void valuesComeBackInTheOrderWritten() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataStreams.writeInt(out, -123456789);
		DataStreams.writeLong(out, 9999999999999L);
		DataStreams.writeFloat(out, 1.5f);
		DataStreams.writeByte(out, (byte) -2);
		DataStreams.writeString(out, "セーブ");
		DataStreams.writeIntArray(out, new int[] { 3, -1, 7 });
		DataStreams.writeIntMatrix(out, new int[][] { { 1, 2 }, { 3 } });
		DataStreams.writeLongArray(out, new long[] { Long.MIN_VALUE, 5L });

		ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
		assertEquals(-123456789, DataStreams.readInt(in));
		assertEquals(9999999999999L, DataStreams.readLong(in));
		assertEquals(1.5f, DataStreams.readFloat(in), 0f);
		assertEquals(-2, DataStreams.readByte(in));
		assertEquals("セーブ", DataStreams.readString(in));
		assertArrayEquals(new int[] { 3, -1, 7 }, DataStreams.readIntArray(in));
		// The rows hold 2 and 1 values, so each row's length has to come back separately.
		int[][] m = DataStreams.readIntMatrix(in);
		assertArrayEquals(new int[] { 1, 2 }, m[0]);
		assertArrayEquals(new int[] { 3 }, m[1]);
		assertArrayEquals(new long[] { Long.MIN_VALUE, 5L }, DataStreams.readLongArray(in));
		// -1 shows that the reads used up exactly the bytes written.
		assertEquals(-1, in.read());
	}

	@Test
	public void intIsBigEndian() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataStreams.writeInt(out, 0x01020304);
		// 0x01020304 is written most significant byte first: 1, 2, 3, 4.
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, out.toByteArray());
	}

	@Test(expected = EOFException.class)
	public void shortStreamIsAnError() {
		// Two bytes are only half an int, so the test expects the read to end in EOFException.
		DataStreams.readInt(new ByteArrayInputStream(new byte[] { 1, 2 }));
	}
}
