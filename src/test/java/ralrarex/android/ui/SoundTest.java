/*
 * Checks that a Sound reports state 1 when stopped and 2 while playing, across play, stop and a
 * second play.
 */
package ralrarex.android.ui;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {
	@Test
	public void playsAndStops() {
		// Robolectric's MediaPlayer plays any source it is told the length of.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Sound bgm = new Sound(new byte[16], 0);
		assertEquals(1, bgm.getState());
		bgm.prepare();
		bgm.play(128);
		assertEquals(2, bgm.getState());
		bgm.setVolume(0);
		bgm.stop();
		assertEquals(1, bgm.getState());
		bgm.play(255);
		assertEquals(2, bgm.getState());
	}
}
