package ralrarex.android.input;

/**
 * A touch event as the game receives it. Actions: 0 down, 1 up, 5 tap, 8 move (dx, dy since the
 * last event), 12 pinch (scale is the change of the finger span in percent).
 */
public class InputEvent {
	/** The device an event comes from. */
	public static final class Info {
		/** Kind of device: 17 is the touch screen. */
		public final int source;

		public Info(int source) {
			this.source = source;
		}
	}

	/** The touch screen. */
	public static final Info TOUCH = new Info(17);

	public Info info;
	public int action;
	public int x;
	public int y;
	public float dx;
	public float dy;
	/**
	 * Only a pinch gives scale its meaning.
	 */
	public int scale;

	public InputEvent(Info info, int action, int x, int y, float dx, float dy, int scale) {
		this.info = info;
		this.action = action;
		this.x = x;
		this.y = y;
		this.dx = dx;
		this.dy = dy;
		this.scale = scale;
	}
}
