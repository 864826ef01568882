package ralrarex.android.ui;

import java.util.ArrayList;

/**
 * スプライト: フレームの並び。各フレームは部位 (int[10]) の並び。
 * A part is {index in frame, image (or a marker: -99 action point, -9 icon slot, -1 empty), source
 * x, source y, width, height, offset x, offset y, flip x, flip y}. Parts whose image is negative
 * are not drawn. pushClip/popClip limit the drawing of every sprite to a rectangle. A frame number
 * past the last frame counts from the first again (callers step a frame before checking the count).
 */
public final class Sprite {
	/**
	 * Shared by every sprite, so a pushed clip limits all sprite drawing until it is popped.
	 */
	private static final ArrayList<int[]> clips = new ArrayList<int[]>();

	private final SpriteSet set;
	private final int[][][] frames;
	private int current;

	Sprite(SpriteSet set, int[][][] frames) {
		this.set = set;
		this.frames = frames;
	}

	public SpriteSet getSet() {
		return set;
	}

	public int getFrameCount() {
		return frames.length;
	}

	public int[] getPart(int frame, int part) {
		// A frame number wraps: frame 5 of a 4-frame sprite is frame 1. A negative frame gives a
		// negative index, so frame must be 0 or more.
		return frames[frame % frames.length][part];
	}

	public int[][] getParts(int frame) {
		return frames[frame % frames.length];
	}

	/** {left, top, right, bottom} of the drawn parts of all frames, relative to the draw point. */
	public int[] getBounds() {
		int[] b = null;
		for (int f = 0; f < frames.length; f++) {
			for (int p = 0; p < frames[f].length; p++) {
				int[] part = frames[f][p];
				// Markers and empty parts have a negative image and add nothing to the bounds.
				if (part[1] < 0) continue;
				if (b == null) {
					b = new int[] { part[6], part[7], part[6] + part[4], part[7] + part[5] };
				} else {
					b[0] = Math.min(b[0], part[6]);
					b[1] = Math.min(b[1], part[7]);
					b[2] = Math.max(b[2], part[6] + part[4]);
					b[3] = Math.max(b[3], part[7] + part[5]);
				}
			}
		}
		// With no drawn part in any frame, the bounds are all zero.
		return b != null ? b : new int[4];
	}

	/** Steps the sprite's own frame, which SpriteSet.drawSprite draws. */
	public void update() {
		current = (current + 1) % frames.length;
	}

	int getCurrentFrame() {
		return current;
	}

	public void draw(Colors g, int x, int y, Image[] images, int frame) {
		draw(g, x, y, images, frame, 0);
	}

	/** Draws a frame; flip 1 mirrors it horizontally about x, 2 vertically about y. */
	void draw(Colors g, int x, int y, Image[] images, int frame, int flip) {
		// Every pushed clip is begun here and ended after the parts, so begin and end calls stay
		// balanced.
		for (int i = 0; i < clips.size(); i++) {
			int[] c = clips.get(i);
			g.beginClip(c[0], c[1], c[2], c[3]);
		}
		int[][] parts = frames[frame % frames.length];
		for (int p = 0; p < parts.length; p++) {
			int[] part = parts[p];
			if (part[1] < 0) continue;
			// Mirroring puts the part's far edge where its near edge was: ox 4 and w 10 at x 100
			// draw from 86 instead of 104.
			int dx = (flip & 1) != 0 ? x - part[6] - part[4] : x + part[6];
			int dy = (flip & 2) != 0 ? y - part[7] - part[5] : y + part[7];
			// The part's own flips combine with the requested flip by XOR, so a mirrored part in a
			// mirrored frame draws unmirrored.
			int partFlip = (part[8] != 0 ? 1 : 0) | (part[9] != 0 ? 2 : 0);
			g.drawBitmap(images[part[1]].getBitmap(), dx, dy, part[4], part[5], part[2], part[3], part[4], part[5], partFlip ^ flip);
		}
		for (int i = 0; i < clips.size(); i++) {
			g.endClip();
		}
	}

	/** Limits sprite drawing to the rectangle (in drawing coordinates) until popClip. */
	public static void pushClip(int x, int y, int w, int h) {
		clips.add(new int[] { x, y, w, h });
	}

	public static void popClip() {
		// This removes the last clip pushed, so pops must come in reverse order of pushes. A pop
		// with no clip pushed throws.
		clips.remove(clips.size() - 1);
	}
}
