/*
 * Holds one duration, fixed at construction and read by getDuration.
 */
package ralrarex.android.scene;

/**
 * 継続時間 (ミリ秒)。
 */
public class Timer {
	private final long duration;

	public Timer(long duration) {
		this.duration = duration;
	}

	public long getDuration() {
		return duration;
	}
}
