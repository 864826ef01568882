package research;

/**
 * A stopwatch started when it is made (GameState.timer, made at boot); getDuration() is the
 * time since then in milliseconds.
 */
public class Timer {
	private final long startTime;

	public Timer() {
		// This is wall-clock time, so a change of the system clock shifts getDuration and can even
		// make it negative.
		startTime = System.currentTimeMillis();
	}

	public long getDuration() {
		return System.currentTimeMillis() - startTime;
	}
}
