package ralrarex.android.input;

/**
 * パネル背景の描き方: 不透明度 (0-255) と模様の大きさ (ピクセル、0 は画像のまま)。
 */
public final class Skins {
	/**
	 * Shared, and its fields are final, so handing it out is harmless.
	 */
	private static final Skins STANDARD = new Skins(255, 0);

	public final int alpha;
	public final int size;

	private Skins(int alpha, int size) {
		this.alpha = alpha;
		this.size = size;
	}

	public static Skins standard() {
		return STANDARD;
	}

	public static Skins sized(int size) {
		return new Skins(255, size);
	}

	/** This skin drawn at the given opacity. */
	public Skins alpha(int alpha) {
		// Returns a new skin and leaves this one as it was.
		return new Skins(alpha, size);
	}
}
