/*
 * A mutable rectangle held as its top-left corner plus width and height; the constructor fills it
 * through set.
 */
package ralrarex.android.geom;

public final class Rect2 {
	public int x;
	public int y;
	public int width;
	public int height;

	public Rect2() {
	}

	public Rect2(int x, int y, int width, int height) {
		set(x, y, width, height);
	}

	public void set(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
