/*
 * Tests the Colors context over an Image under native graphics, reading pixels back with alpha
 * dropped. It covers rectangles, translation and clipping, region drawing, blending and text. It
 * also covers area copies and the static camera helpers, whose limits and origin persist between
 * calls.
 */
package ralrarex.android.ui;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ralrarex.android.geom.Point;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColorsTest {
	private static int px(Image img, int x, int y) {
		return img.getBitmap().getPixel(x, y) & 0xFFFFFF;
	}

	@Test
	public void fillsAndOutlinesRectangles() {
		Image img = Image.create(20, 20);
		Colors g = img.getGraphics();
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, 20, 20);
		g.setColor(255, 0, 0);
		g.fillRect(2, 2, 5, 5);
		assertEquals(0xFF0000, px(img, 2, 2));
		assertEquals(0xFF0000, px(img, 6, 6));
		assertEquals(0, px(img, 7, 7));
		g.setColor(Colors.rgb(0, 255, 0));
		// drawRect of size 4 outlines pixels 10 to 14, leaving 12 inside untouched, while fillRect
		// of 5 covers 2 to 6.
		g.drawRect(10, 10, 4, 4);
		assertEquals(0x00FF00, px(img, 10, 10));
		assertEquals(0x00FF00, px(img, 14, 14));
		assertEquals(0, px(img, 12, 12));
		assertEquals(0, px(img, 15, 15));
	}

	@Test
	public void translateIsAbsoluteAndClipFollowsIt() {
		Image img = Image.create(20, 20);
		Colors g = img.getGraphics();
		g.translate(5, 5);
		// translate sets the offset outright: after 5 and then 3 it is 3, not 8.
		g.translate(3, 0);
		assertEquals(3, g.getTranslateX());
		g.setClip(0, 0, 2, 2);
		g.setColor(0, 0, 255);
		g.fillRect(0, 0, 10, 10);
		assertEquals(0x0000FF, px(img, 3, 0));
		assertEquals(0x0000FF, px(img, 4, 1));
		// The 2 by 2 clip sits at the translated origin, on pixels 3 and 4, so the large fill
		// leaves x 5 black.
		assertEquals(0, px(img, 5, 0));
		g.resetClip();
		g.translate(0, 0);
		g.fillRect(10, 10, 1, 1);
		assertEquals(0x0000FF, px(img, 10, 10));
	}

	@Test
	public void drawsImageRegionsPlainScaledAndFlipped() {
		Image src = Image.create(4, 1);
		Colors s = src.getGraphics();
		s.setColor(255, 0, 0);
		s.fillRect(0, 0, 2, 1);
		s.setColor(0, 255, 0);
		s.fillRect(2, 0, 2, 1);
		Image img = Image.create(10, 10);
		Colors g = img.getGraphics();
		g.drawRegion(src, 1, 1, 1, 0, 2, 1);
		assertEquals(0xFF0000, px(img, 1, 1));
		assertEquals(0x00FF00, px(img, 2, 1));
		// Mode 1 mirrors the region, so green comes before red; mode 0 is set back so later draws
		// are not mirrored.
		g.setMode(1);
		g.drawRegion(src, 1, 2, 1, 0, 2, 1);
		g.setMode(0);
		assertEquals(0x00FF00, px(img, 1, 2));
		assertEquals(0xFF0000, px(img, 2, 2));
		// The 4 by 1 source stretches to 8 by 2, each source pixel two wide, so x 3 is red and x 4
		// is green.
		g.drawRegionScaled(src, 0, 5, 8, 2, 0, 0, 4, 1);
		assertEquals(0xFF0000, px(img, 3, 6));
		assertEquals(0x00FF00, px(img, 4, 5));
	}

	@Test
	public void blendsSourceAndDestinationByWeights() {
		Image img = Image.create(4, 1);
		Colors g = img.getGraphics();
		g.setColor(100, 100, 100);
		g.fillRect(0, 0, 4, 1);
		// Full weights on both sides add the colours: red 50 + 100 = 150, and green and blue stay
		// 100.
		g.setBlend(1, 255, 255);
		g.setColor(50, 0, 0);
		g.fillRect(0, 0, 1, 1);
		// Weights 128 and 127 take about half of each side: red 200 and 100 mix to about 150, and
		// green 100 drops to about 50.
		g.setBlend(1, 128, 127);
		g.setColor(200, 0, 0);
		g.fillRect(1, 0, 1, 1);
		// The destination is kept at 48/255, so red ends near 18 and blue near 18 + 100.
		g.setBlend(1, 255, 48);
		g.setColor(0, 0, 100);
		g.fillRect(2, 0, 1, 1);
		g.setBlend(0, 255, 0);
		int[] added = rgb(img.getBitmap().getPixel(0, 0));
		assertArrayEquals(new int[] { 150, 100, 100 }, added);
		int[] mixed = rgb(img.getBitmap().getPixel(1, 0));
		assertEquals(150, mixed[0], 2);
		assertEquals(50, mixed[1], 2);
		int[] weighted = rgb(img.getBitmap().getPixel(2, 0));
		assertEquals(100 * 48 / 255, weighted[0], 2);
		assertEquals(100 * 48 / 255 + 100, weighted[2], 2);
		g.setAlpha(1, 0);
		g.setColor(255, 255, 255);
		g.fillRect(3, 0, 1, 1);
		g.resetAlpha();
		assertArrayEquals(new int[] { 100, 100, 100 }, rgb(img.getBitmap().getPixel(3, 0)));
	}

	private static int[] rgb(int c) {
		return new int[] { Color.red(c), Color.green(c), Color.blue(c) };
	}

	@Test
	public void drawsAnchoredText() {
		Image img = Image.create(100, 20);
		Colors g = img.getGraphics();
		g.setColor(255, 255, 255);
		int w = g.getFont().stringWidth("ABC");
		assertTrue(w > 0);
		// Anchor 4 is expected to end the text at x 99, so every lit pixel lies within one text
		// width to its left.
		g.drawString("ABC", 99, 2, 4);
		Bitmap b = img.getBitmap();
		boolean left = false, right = false;
		for (int y = 0; y < 20; y++) {
			for (int x = 0; x < 100; x++) {
				if ((b.getPixel(x, y) & 0xFFFFFF) != 0) {
					if (x < 99 - w - 1) left = true;
					if (x >= 99 - w) right = true;
				}
			}
		}
		assertTrue(right);
		assertFalse(left);
	}

	@Test
	public void copiesAreasByAnOffset() {
		Image img = Image.create(10, 10);
		Colors g = img.getGraphics();
		g.setColor(255, 0, 0);
		g.fillRect(0, 0, 2, 2);
		g.copyArea(0, 0, 2, 2, 5, 3);
		assertEquals(0xFF0000, px(img, 5, 3));
		assertEquals(0xFF0000, px(img, 6, 4));
		assertEquals(0, px(img, 7, 5));
	}

	@Test
	public void cameraHelpers() {
		Colors.setLimits(0, 0, 400, 300);
		Point cam = new Point(-50 * 4096, 500 * 4096);
		// Coordinates are in units of 4096. Against limits 400 by 300 with a 240 by 200 view, x
		// -50 rises to 0 and y 500 drops to 300 - 200 = 100.
		Colors.clamp(cam, 240, 200);
		assertEquals(0, cam.x);
		assertEquals(100 * 4096, cam.y);
		Point out = new Point(0, 0);
		// The target 220,150 minus half the view is 100,50; the calls are expected to give half of
		// that with 200 and all of it with 100.
		Colors.fit(out, new Point(220 * 4096, 150 * 4096), 240, 200, 200);
		assertEquals(50 * 4096, out.x);
		assertEquals(25 * 4096, out.y);
		Colors.fit(out, new Point(220 * 4096, 150 * 4096), 240, 200, 100);
		assertEquals(100 * 4096, out.x);
		assertEquals(50 * 4096, out.y);
		Colors.setOrigin(out.x, out.y);
		assertEquals(100, Colors.offset.x);
		Image img = Image.create(4, 4);
		Colors g = img.getGraphics();
		Colors.applyOrigin(g);
		assertEquals(-100, g.getTranslateX());
		assertEquals(-50, g.getTranslateY());
		Colors.clearOrigin(g);
		assertEquals(0, g.getTranslateX());
		assertArrayEquals(new int[] { 10, 0 }, Colors.align(20, 10, 0, 0, 40, 40, 2));
		assertArrayEquals(new int[] { 20, 15 }, Colors.align(20, 10, 0, 0, 40, 40, 4 | 0x20));
		// The limits are static, so they are widened back to the full int range for later tests.
		Colors.setLimits(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
	}
}
