package ralrarex.android.motion;

/**
 * A value moving from one number to another over a number of frames.
 */
public final class Easing {
	/**
	 * The value at frame t of a move from "from" to "to" lasting duration frames; t is held to
	 * 0..duration. Mode 0 is linear, 1 eases in (slow start), 2 eases out (slow end).
	 */
	public static int interpolate(int from, int to, int duration, int t, int mode) {
		if (t <= 0) {
			return from;
		}
		if (t >= duration) {
			return to;
		}
		long d = duration;
		long p;
		if (mode == 1) {
			// p is the progress in 1/4096. For 0 to 100 over 10 frames at t 5, mode 1 gives 25,
			// mode 2 gives 75 and linear gives 50.
			p = (long) t * t * 4096L / (d * d);
		} else if (mode == 2) {
			long r = d - t;
			p = 4096L - r * r * 4096L / (d * d);
		} else {
			p = (long) t * 4096L / d;
		}
		// The product is taken in long, so wide ranges do not overflow.
		return (int) (from + (to - from) * p / 4096L);
	}
}
