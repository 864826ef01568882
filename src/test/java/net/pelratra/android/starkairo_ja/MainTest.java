package net.pelratra.android.starkairo_ja;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.research.GameForm;
import game.core.GameState;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainTest {
	@Test
	public void aNewGameReachesTheTownScreen() throws Exception {
		NewGame.start();
		GameState gs = GameState.getInstance();
		GameForm form = gs.gameForm;
		assertEquals(0, form.mode);
		assertEquals(3000L, gs.player.money);
		assertEquals(GameState.getDefaultName(), gs.player.playerName);
		assertNotNull(gs.loadedSaveData);
		assertTrue(gs.board.cells[0][0].getType() != null);
	}
}
