package ralrarex.android.util;

/**
 * Keeps the key it is given. The project's data are plain, so nothing is decoded with it.
 */
public final class KeyLoader {
	private static byte[] key;

	/**
	 * The array is kept as given, not copied.
	 */
	public static void setKey(byte[] k) {
		key = k;
	}
}
