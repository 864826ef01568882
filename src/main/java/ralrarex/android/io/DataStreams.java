/*
 * Writes and reads a big-endian binary format over plain streams: 4-byte ints, floats as their int
 * bits, length-prefixed byte strings, and int or long arrays and matrices that start with a marker
 * byte (0 for present, 1 for null). Each write method has a read counterpart that must be called
 * in the same order as the writes. Fixed-size writes and reads go through static scratch arrays
 * that every call shares. Reads stop with EOFException when the stream ends early. Checked
 * exceptions leave through rethrow without being declared.
 */
package ralrarex.android.io;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public final class DataStreams {
	/**
	 * Largest single read and the first capacity of decoded arrays. A corrupt length prefix
	 * therefore allocates little before the data runs out.
	 */
	private static final int CHUNK_SIZE = 8192;
	/**
	 * Shared by every fixed-size read. The array that readFullyInto returns is this one, so its
	 * bytes change on the next read.
	 */
	private static byte[] scratch8 = new byte[8];
	private static byte[] scratch2 = new byte[2];
	private static byte[] scratch4 = new byte[4];
	private static byte[] scratchLong = new byte[8];
	
	public static void writeByte(OutputStream out, byte b) {
		try {
			out.write(b);
		} catch (Throwable th) {
			throw rethrow(th);
		}
	}

	public static void writeFloat(OutputStream out, float f) {
		writeInt(out, Float.floatToIntBits(f));
	}

	public static void writeInt(OutputStream out, int n) {
		try {
			byte[] buf = scratch4;
			// The most significant byte goes first. For example, 258 is written as 00 00 01 02.
			buf[0] = (byte) ((n >> 24) & 0xFF);
			buf[1] = (byte) ((n >> 16) & 0xFF);
			buf[2] = (byte) ((n >> 8) & 0xFF);
			buf[3] = (byte) ((n >> 0) & 0xFF);
			out.write(buf);
		} catch (Throwable th) {
			throw rethrow(th);
		}
	}

	public static void writeLong(OutputStream out, long n) throws IOException {
		out.write(LongBytes.toBytes(n, scratchLong));
	}

	public static void writeString(OutputStream out, String s) throws IOException {
		// The bytes come from the platform default charset. readString instead guesses the charset
		// through StringUtil.decode.
		writeBytes(out, s.getBytes(), true);
	}

	public static void writeBytes(OutputStream out, byte[] b) throws IOException {
		writeBytes(out, b, false);
	}

	public static void writeBytes(OutputStream out, byte[] b, boolean prefixLength) throws IOException {
		if (prefixLength) {
			writeInt(out, b.length);
		}
		// An empty array writes nothing after its optional 4-byte length, so a prefixed empty
		// string takes exactly four bytes.
		if (b.length > 0) {
			out.write(b);
		}
	}

	public static void writeIntArray(OutputStream out, int[] array) {
		try {
			if (array != null) {
				// Marker 0 is followed by the count and the elements. Marker 1 alone stands for
				// null, so null and an empty array stay distinct.
				out.write(0);
				writeInt(out, array.length);
				for (int i = 0; i < array.length; i++) {
					writeInt(out, array[i]);
				}
			} else {
				out.write(1);
			}
		} catch (Throwable th) {
			throw rethrow(th);
		}
	}

	public static void writeLongArray(OutputStream out, long[] array) throws IOException {
		if (array != null) {
			out.write(0);
			writeInt(out, array.length);
			for (int i = 0; i < array.length; i++) {
				writeLong(out, array[i]);
			}
		} else {
			out.write(1);
		}
	}

	public static void writeIntMatrix(OutputStream out, int[][] matrix) {
		try {
			if (matrix != null) {
				out.write(0);
				writeInt(out, matrix.length);
				for (int i = 0; i < matrix.length; i++) {
					// Each row carries its own marker, so null rows round-trip inside a non-null
					// matrix.
					writeIntArray(out, matrix[i]);
				}
			} else {
				out.write(1);
			}
		} catch (Throwable th) {
			throw rethrow(th);
		}
	}

	public static void writeLongMatrix(OutputStream out, long[][] matrix) throws IOException {
		if (matrix != null) {
			out.write(0);
			writeInt(out, matrix.length);
			for (int i = 0; i < matrix.length; i++) {
				writeLongArray(out, matrix[i]);
			}
		} else {
			out.write(1);
		}
	}

	/** The project's data are stored plain: the bytes are handed back as they are. */
	public static byte[] decode(byte[] data) {
		return data;
	}

	public static byte[] readBytes(InputStream in) {
		return readFully(in, readInt(in));
	}

	public static byte[] readFully(InputStream in, int needed) {
		try {
			if (needed < 0) {
				throw new IOException("invalid length[" + needed + "]");
			}
			ByteArrayOutputStream stk = new ByteArrayOutputStream();
			// A request of 0 makes an empty buffer, skips the loop and returns an empty array. A
			// request of 20000 reads in pieces of at most 8192, 8192 and 3616 bytes.
			byte[] buf = new byte[Math.min(needed, CHUNK_SIZE)];
			int sofar = 0;
			while (sofar < needed) {
				int rem = Math.min(needed - sofar, buf.length);
				int got = in.read(buf, 0, rem);
				// A negative count means end of stream. The shortfall check below then turns it
				// into EOFException.
				if (got < 0) {
					break;
				}
				sofar += got;
				if (got > 0) {
					stk.write(buf, 0, got);
				}
			}
			if (sofar < needed) {
				throw new EOFException("request[" + needed + "] read[" + sofar + "]");
			}
			return stk.toByteArray();
		} catch (Throwable th) {
			throw rethrow(th);
		}
	}

	/**
	 * Fills buf from offset 0 and returns that same array rather than a copy.
	 */
	private static byte[] readFullyInto(InputStream in, byte[] buf, int needed) {
		try {
			int sofar = 0;
			while (sofar < needed) {
				int rem = needed - sofar;
				int got = in.read(buf, sofar, rem);
				if (got < 0) {
					break;
				}
				sofar += got;
			}
			if (sofar < needed) {
				throw new EOFException("request[" + needed + "] read[" + sofar + "]");
			}
			return buf;
		} catch (Throwable th) {
			throw rethrow(th);
		}
	}

	public static byte[] readAll(InputStream in) {
		try {
			ByteArrayOutputStream stk = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int sofar;
			do {
				sofar = in.read(buf, 0, buf.length);
				if (sofar < 0) {
					break;
				}
				if (sofar > 0) {
					stk.write(buf, 0, sofar);
				}
			} while (true);
			return stk.toByteArray();
		} catch (Throwable th) {
			throw rethrow(th);
		}
	}

	public static byte readByte(InputStream in) {
		return readFullyInto(in, scratch8, 1)[0];
	}

	public static short readShort(InputStream in) {
		byte[] b = readFullyInto(in, scratch8, 2);
		// The two bytes are masked to 0..255 before they are combined. For example, FF FE gives
		// 0xFFFE, which is -2 as a short.
		return (short) (((b[0] & 0xFF) << 8) | (b[1] & 0xFF));
	}

	public static int readInt(InputStream in) {
		byte[] b = readFullyInto(in, scratch8, 4);
		return ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
	}

	public static long readLong(InputStream in) {
		return LongBytes.toLong(readFullyInto(in, scratch8, 8));
	}

	public static float readFloat(InputStream in) {
		return Float.intBitsToFloat(readInt(in));
	}

	public static String readString(InputStream in) {
		return StringUtil.decode(readBytes(in));
	}

	public static int[] readIntArray(InputStream in) {
		if (readByte(in) == 0) {
			int length = readLength(in);
			// Capacity starts at no more than CHUNK_SIZE and grows only as elements actually
			// arrive. For a length of 20000 it goes 8192, then 16384, then 20000.
			int[] array = new int[Math.min(length, CHUNK_SIZE)];
			for (int i = 0; i < length; i++) {
				if (i == array.length) {
					array = Arrays.copyOf(array, grownCapacity(array.length, length));
				}
				array[i] = readInt(in);
			}
			return array;
		}
		return null;
	}

	public static int[][] readIntMatrix(InputStream in) {
		if (readByte(in) == 0) {
			int length = readLength(in);
			int[][] twoD = new int[Math.min(length, CHUNK_SIZE)][];
			for (int i = 0; i < length; i++) {
				if (i == twoD.length) {
					twoD = Arrays.copyOf(twoD, grownCapacity(twoD.length, length));
				}
				twoD[i] = readIntArray(in);
			}
			return twoD;
		}
		return null;
	}

	public static long[] readLongArray(InputStream in) {
		if (readByte(in) == 0) {
			int length = readLength(in);
			long[] array = new long[Math.min(length, CHUNK_SIZE)];
			for (int i = 0; i < length; i++) {
				if (i == array.length) {
					array = Arrays.copyOf(array, grownCapacity(array.length, length));
				}
				array[i] = readLong(in);
			}
			return array;
		}
		return null;
	}

	public static long[][] readLongMatrix(InputStream in) {
		if (readByte(in) == 0) {
			int length = readLength(in);
			long[][] twoD = new long[Math.min(length, CHUNK_SIZE)][];
			for (int i = 0; i < length; i++) {
				if (i == twoD.length) {
					twoD = Arrays.copyOf(twoD, grownCapacity(twoD.length, length));
				}
				twoD[i] = readLongArray(in);
			}
			return twoD;
		}
		return null;
	}

	private static int readLength(InputStream in) {
		int length = readInt(in);
		// A negative count would otherwise become a negative loop bound and silently yield an
		// empty result.
		if (length < 0) {
			throw rethrow(new IOException("invalid length[" + length + "]"));
		}
		return length;
	}

	private static int grownCapacity(int current, int length) {
		// Doubling is done in long so it cannot overflow int, and it is capped at the final
		// length.
		return (int) Math.min((long) current * 2, (long) length);
	}

	// Rethrows any throwable, checked or not, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The declared RuntimeException return lets callers write "throw rethrow(th)", so the
		// compiler sees the branch end.
		throw (T) thrown;
	}

}
