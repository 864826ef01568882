package ralrarex.android.graphics.metrics;

import android.content.res.Resources;

/**
 * 画面の密度による寸法の換算。
 */
public final class Metrics {
	/** The length in pixels of v density-independent units. */
	public static float scale(float v) {
		// For example, density 2.0 turns 10 units into 20 pixels.
		return v * Resources.getSystem().getDisplayMetrics().density;
	}
}
