package ralrarex.android.scene;

import ralrarex.android.ui.Colors;

/**
 * シーンに置くコントロール。位置と大きさは画面のピクセル、scale は百分率。
 * Scene draws a control in its own coordinates: (0, 0) is its corner and one unit is scale/100
 * screen pixels.
 */
public abstract class Sprite {
	private int x;
	private int y;
	private int width;
	private int height;
	/**
	 * 100 draws the control unscaled.
	 */
	private int scale = 100;
	/**
	 * Scene skips hidden controls in both draw and drawOverlay.
	 */
	public boolean visible = true;

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getScale() {
		return scale;
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}

	public abstract void draw(Colors g);

	/** Drawn after the screen's own drawing, over it. */
	public abstract void drawOverlay(Colors g);
}
