package net.pelratra.android.starkairo_ja;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.research.EngineManager;
import app.research.GameForm;
import app.research.GameScreen;
import app.research.Task;
import game.core.GameState;
import ralrarex.android.ui.GameException;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainTest {
	/** Whether the game was started in this sandbox: a later start goes through a new Task, as after an error. */
	static boolean booted;

	/**
	 * Each call builds a new Main through NewGame.start and returns it with the game thread ended.
	 */
	static Main start() throws Exception {
		if (booted) {
			EngineManager.getInstance().add(new Task());
		}
		booted = true;
		return NewGame.start();
	}

	@Test
	public void aNewGameReachesTheTownScreen() throws Exception {
		start();
		GameState gs = GameState.getInstance();
		GameForm form = gs.gameForm;
		assertEquals(0, form.mode);
		assertEquals(3000L, gs.player.money);
		assertEquals(GameState.getDefaultName(), gs.player.playerName);
		assertNotNull(gs.loadedSaveData);
		assertTrue(gs.board.cells[0][0].getType() != null);
	}

	/** A GameException in a frame is passed over: the loop goes on, and a stop asked for later ends it. */
	@Test
	public void aGameExceptionInAFrameIsPassedOver() throws Exception {
		Main main = start();
		EngineManager mgr = EngineManager.getInstance();
		// With the queue cleared, only the test's screen runs.
		mgr.clearQueue();
		int[] frames = new int[1];
		mgr.add(new GameScreen(0) {
			@Override
			public boolean update() {
				// The first update throws and the second asks for the stop. A count above 2 would
				// mean the loop went on after the stop.
				if (frames[0]++ == 0) {
					throw new GameException("frame");
				}
				main.stopEngine();
				return true;
			}
		});
		// The loop runs on the test's own thread, since NewGame.start ended the game thread.
		Thread loop = new Thread(main::runGameLoop);
		// A daemon, so a loop that never ends cannot keep the JVM alive. waitFor fails after about
		// 6 s.
		loop.setDaemon(true);
		loop.start();
		NewGame.waitFor(() -> !loop.isAlive());
		assertEquals(2, frames[0]);
	}
}
