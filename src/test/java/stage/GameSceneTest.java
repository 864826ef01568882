package stage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.function.BooleanSupplier;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.combat.Human;
import app.research.EngineManager;
import app.research.GameForm;
import game.core.GameState;
import net.pelratra.android.starkairo_ja.Main;
import ralrarex.android.input.InputEvent;
import ralrarex.android.ui.Display;
import ralrarex.android.ui.Image;

/** The panels on a tall phone screen (320 by 640), then turned to a short wide one. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h640dp")
public class GameSceneTest {
	static void waitFor(BooleanSupplier c) throws Exception {
		// Up to 600 polls of 10 ms, about 6 seconds, running the main looper between them.
		for (int i = 0; i < 600 && !c.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(c.getAsBoolean());
	}

	static void tap(View view, int x, int y) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void thePanelsFollowTheRoomAndTheSavedChoiceTheirKeysReachTheGameAndParticlesLastUntilAResize() throws Exception {
		// Robolectric plays the game's sounds only once given their length.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		View view = ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
		EngineManager mgr = EngineManager.getInstance();
		GameState gs = GameState.getInstance();
		SidePanel side = GameScene.sidePanel;
		InputPanel panel = GameScene.mainPanel;
		waitFor(() -> mgr.top() != null && mgr.top().toString().equals("Task:5"));
		// room for the full keypad: the saved choice (1, the row of keys, by default) applies
		assertEquals(1, gs.saveData.ints[19]);
		assertEquals(1, side.getViewType());
		gs.saveData.ints[19] = 0;
		// The choice shows only after a relayout, which the test waits for.
		Display.getInstance().relayout();
		waitFor(() -> side.getViewType() == 0);
		assertTrue(side.visible);
		// On the 640-high screen the side panel sits at the bottom, the main panel right above it.
		assertEquals(640, side.getY() + side.getHeight());
		assertEquals(side.getY(), panel.getY() + panel.getHeight());

		// the keypad's middle key is select: the title starts a new game
		tap(view, side.getX() + side.getWidth() / 2, side.getY() + side.getHeight() * 5 / 8);
		waitFor(() -> mgr.getCurrent() instanceof GameForm && gs.gameForm.zoom > 0);
		// Stop the game thread, allowing it 200 ms, so the test alone drives the form from here.
		main.stopEngine();
		Thread.sleep(200);
		GameForm form = gs.gameForm;
		mgr.add(form);

		// touching a visitor in the town draws it as a growing, fading particle
		Human visitor = new Human(0);
		// The visitor stands 100 past the camera on each axis, cameraPos being divided by 4096 to
		// match.
		visitor.posX = form.cameraPos.x / 4096 + 100;
		visitor.posY = form.cameraPos.y / 4096 + 100;
		gs.humans.addElement(visitor);
		int[] hit = gs.figureSprites.sprites[0].getPart(0, 0);
		// Hits the middle of the visitor's first part: 100 plus its offset and half its size,
		// scaled by the zoom in percent.
		InputEvent touch = new InputEvent(InputEvent.TOUCH, 0, (100 + hit[6] + hit[4] / 2) * form.zoom / 100,
				(100 + hit[7] + hit[5] / 2) * form.zoom / 100, 0, 0, 0);
		EffectManager effect = EffectManager.getInstance();
		form.acceptsEvent(touch);
		assertEquals(1, effect.active.size);
		// Hiding both panels leaves the game view alone to draw; they are shown again right after.
		panel.visible = false;
		side.visible = false;
		Image img = Image.create(320, 640);
		GameScene.instance.draw(img.getGraphics());
		panel.visible = true;
		side.visible = true;
		int drawn = 0;
		for (int y = 0; y < 640; y++) {
			for (int x = 0; x < 320; x++) {
				drawn += (img.getBitmap().getPixel(x, y) & 0xFFFFFF) != 0 ? 1 : 0;
			}
		}
		assertTrue(drawn > 0);

		// a shorter screen leaves room only for the row of keys, whatever the choice; the particles
		// of the resized game view go
		form.acceptsEvent(touch);
		assertTrue(effect.active.size > 0);
		resize(view, 320, 470);
		assertEquals(1, side.getViewType());
		assertEquals(0, effect.active.size);
		// a short wide one leaves none: the game view takes the screen
		resize(view, 480, 320);
		assertEquals(2, side.getViewType());
		assertFalse(side.visible);
		assertEquals(480, panel.getWidth());
		assertEquals(320, panel.getHeight());
	}

	/** The screen and the game's view get the new size, and the scene is laid out for it. */
	static void resize(View view, int w, int h) {
		// The game thread is stopped, so the scene is laid out here directly.
		RuntimeEnvironment.setQualifiers("w" + w + "dp-h" + h + "dp");
		view.layout(0, 0, w, h);
		GameScene.instance.updateLayout();
	}
}
