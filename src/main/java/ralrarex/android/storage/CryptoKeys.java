package ralrarex.android.storage;

/**
 * Keeps the keys it is given. The project's data are plain, so nothing is decoded with them.
 */
public final class CryptoKeys {
	private static long[] keys;

	public static void setKeys(long[] k) {
		// Keeps the caller's array itself, so later changes to it show through.
		keys = k;
	}
}
