package ralrarex.android.util;

/**
 * Flag bits held in an int; bit is the mask (1, 2, 4, ...).
 */
public final class BitUtils {
	/**
	 * With a mask of several bits, this is true when any one of them is set.
	 */
	public static boolean has(int value, int bit) {
		return (value & bit) != 0;
	}

	public static int set(int value, int bit) {
		return value | bit;
	}
}
