/*
 * Drives SpriteAnimation open and shut in every mode from 0 to 4, then checks ToggleTimer's flip
 * cadence and its flip count.
 */
package ralrarex.android.anim;

import static org.junit.Assert.*;

import org.junit.Test;

import ralrarex.android.geom.Point;
import ralrarex.android.geom.Rect2;

public class SpriteAnimationTest {
	@Test
	public void tileOpensToFullSizeThenCloses() {
		for (int mode = 0; mode <= 4; mode++) {
			SpriteAnimation anim = new SpriteAnimation(new Rect2(0, 0, 48, 40), new Point(4, 4), mode);
			anim.open();
			int frames = 0;
			// The 200-frame cap stops a mode that never reaches state 2 from hanging the test.
			while (anim.getState() != 2 && frames++ < 200) {
				anim.update();
			}
			assertEquals("open, mode " + mode, 2, anim.getState());
			int[] r = anim.getRect();
			assertEquals(48, r[4]);
			assertEquals(40, r[5]);
			anim.close();
			frames = 0;
			while (anim.getState() != 5 && frames++ < 200) {
				anim.update();
			}
			assertEquals("closed, mode " + mode, 5, anim.getState());
		}
	}

	@Test
	public void toggleTimerFlipsEveryPeriodPlusOneCalls() {
		ToggleTimer t = new ToggleTimer(3);
		boolean[] seen = new boolean[8];
		for (int i = 0; i < 8; i++) {
			seen[i] = t.toggle();
		}
		// With period 3, calls 1 to 3 give false and call 4 flips to true. Four calls later, call
		// 8 flips back, so two toggles are counted.
		assertArrayEquals(new boolean[] { false, false, false, true, true, true, true, false }, seen);
		assertEquals(2, t.getToggles());
	}
}
