package net.pelratra.android.starkairo_ja;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.function.BooleanSupplier;

import android.os.Looper;
import android.view.KeyEvent;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.research.EngineManager;
import app.research.GameForm;

/** The game tests' start: Main under Robolectric, はじめから on the title, then the game thread stopped, so that a test runs the frames itself. */
public final class NewGame {
	private NewGame() {
	}

	/**
	 * Polls up to 600 times, 10 ms apart, about 6 s. It idles the main looper between polls so
	 * posted work runs, then asserts once more so a timeout fails.
	 */
	public static void waitFor(BooleanSupplier c) throws Exception {
		for (int i = 0; i < 600 && !c.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(c.getAsBoolean());
	}

	/** Returns once the town screen is current and the game thread has ended. */
	public static Main start() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		EngineManager mgr = EngineManager.getInstance();
		// Select is pressed only once the top entry's string is "Task:5"; a press before that is
		// not what the test means.
		waitFor(() -> mgr.top() != null && mgr.top().toString().equals("Task:5"));
		main.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
		main.onKeyUp(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
		waitFor(() -> mgr.getCurrent() instanceof GameForm);
		main.stopEngine();
		// The stop is done only when no thread named "game" is left, so the caller never races the
		// old loop.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("game")));
		return main;
	}
}
