package net.pelratra.android.starkairo_ja;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.function.BooleanSupplier;

import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.research.EngineManager;
import app.research.GameForm;
import game.core.GameState;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainTest {
	static void waitFor(BooleanSupplier c) throws Exception {
		for (int i = 0; i < 600 && !c.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(c.getAsBoolean());
	}

	@Test
	public void aNewGameReachesTheTownScreen() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		EngineManager mgr = EngineManager.getInstance();
		waitFor(() -> mgr.top() != null && mgr.top().toString().equals("Task:5"));
		main.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
		main.onKeyUp(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
		waitFor(() -> mgr.getCurrent() instanceof GameForm);
		GameState gs = GameState.getInstance();
		GameForm form = (GameForm) mgr.getCurrent();
		main.stopEngine();
		assertEquals(0, form.mode);
		assertEquals(3000L, gs.player.money);
		assertEquals(GameState.getDefaultName(), gs.player.playerName);
		assertNotNull(gs.loadedSaveData);
		assertTrue(gs.board.cells[0][0].getType() != null);
	}
}
