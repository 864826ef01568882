package ralrarex.android.geom;

/**
 * Quadratic Bezier curve in 12-bit fixed point.
 */
public final class Bezier {
	/**
	 * Puts the point at t (0 to 4096) of the curve from (x0, y0) to (x2, y2) with control point
	 * (x1, y1) into out[0], out[1] and returns out. t 0 gives the start, 4096 the end.
	 */
	public static int[] interpolate(long x0, long y0, long x1, long y1, long x2, long y2, long t,
			int[] out) {
		long u = 4096L - t;
		long a = u * u;
		long b = 2L * u * t;
		long c = t * t;
		// The three weights always sum to 4096 * 4096. For example, t 2048 gives (x0 + 2*x1 + x2)
		// / 4.
		out[0] = (int) ((a * x0 + b * x1 + c * x2) / (4096L * 4096L));
		out[1] = (int) ((a * y0 + b * y1 + c * y2) / (4096L * 4096L));
		return out;
	}
}
