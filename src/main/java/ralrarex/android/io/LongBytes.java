/*
 * toBytes puts the most significant byte in buf[0] and needs buf to hold at least eight bytes.
 */
package ralrarex.android.io;

/**
 * long と 8 バイト (ビッグエンディアン) の変換。
 */
public final class LongBytes {
	public static byte[] toBytes(long n, byte[] buf) {
		for (int i = 0; i < 8; i++) {
			buf[i] = (byte) (n >> (56 - i * 8));
		}
		return buf;
	}

	public static long toLong(byte[] buf) {
		long n = 0;
		for (int i = 0; i < 8; i++) {
			// Masking with 0xFF keeps a negative byte from sign-extending over the bits already
			// gathered.
			n = (n << 8) | (buf[i] & 0xFF);
		}
		return n;
	}
}
