/*
 * Draws a Scene holding a visible Sprite and a hidden one into a 40 by 40 image. It checks where
 * the visible one lands and that only it gets an overlay call.
 */
package ralrarex.android.scene;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ralrarex.android.ui.Colors;
import ralrarex.android.ui.Image;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SceneTest {
	private static class Box extends Sprite {
		int overlays;

		public void draw(Colors g) {
			g.setColor(255, 0, 0);
			g.fillRect(0, 0, 10, 10);
		}

		public void drawOverlay(Colors g) {
			overlays++;
		}
	}

	@Test
	public void drawsVisibleControlsAtTheirPlaceAndScale() {
		Box box = new Box();
		box.setPosition(5, 5);
		// Scale 200 doubles the 10 by 10 box, so from position 5 it covers pixels 5 to 24; the
		// asserts below probe both ends and one pixel past each.
		box.setScale(200);
		Box hidden = new Box();
		hidden.visible = false;
		Scene scene = new Scene() {
			public void updateLayout() {
			}
		};
		scene.controls.add(box);
		scene.controls.add(hidden);
		Image img = Image.create(40, 40);
		Colors g = img.getGraphics();
		scene.draw(g);
		scene.drawOverlay(g);
		assertEquals(0xFF0000, img.getBitmap().getPixel(5, 5) & 0xFFFFFF);
		assertEquals(0xFF0000, img.getBitmap().getPixel(24, 24) & 0xFFFFFF);
		assertEquals(0, img.getBitmap().getPixel(25, 25) & 0xFFFFFF);
		assertEquals(0, img.getBitmap().getPixel(4, 4) & 0xFFFFFF);
		assertEquals(1, box.overlays);
		assertEquals(0, hidden.overlays);
		// the scene leaves the context as it found it
		g.fillRect(0, 0, 1, 1);
		// Only pixel 0,0 turns red, so neither the box's offset nor its scale is left on the
		// context.
		assertEquals(0xFF0000, img.getBitmap().getPixel(0, 0) & 0xFFFFFF);
		assertEquals(0, img.getBitmap().getPixel(1, 1) & 0xFFFFFF);
	}
}
