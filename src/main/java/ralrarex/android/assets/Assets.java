package ralrarex.android.assets;

import ralrarex.android.geom.Rect2;

/**
 * The touch areas of the on-screen buttons: rectangles relative to the point where a button is
 * drawn, looked up by the key bit the button sends (16 left, 18 right).
 */
public final class Assets {
	private static Assets instance;

	/**
	 * Indexed by key bit, so only keys 0 to 31 fit and a larger key throws.
	 */
	private final Rect2[] areas = new Rect2[32];

	private Assets() {
		// The left and right arrows reach 70 pixels outward: the same 80x60 boxes that
		// GameState.drawSelectArrows gives them.
		areas[16] = new Rect2(-70, -30, 80, 60);
		// The right arrow's box runs from x -5 to 75.
		areas[18] = new Rect2(-5, -30, 80, 60);
	}

	public static Assets getInstance() {
		if (instance == null) {
			instance = new Assets();
		}
		return instance;
	}

	/** The area of the button that sends the key bit; a key without its own gets the default. */
	public Rect2 getArea(int key) {
		Rect2 area = areas[key];
		// The default is built anew on every call, so callers may change it freely.
		return area != null ? area : getDefaultArea(1);
	}

	/** An 80x60 box centred on the button's point, times scale. */
	public static Rect2 getDefaultArea(int scale) {
		return new Rect2(-40 * scale, -30 * scale, 80 * scale, 60 * scale);
	}
}
