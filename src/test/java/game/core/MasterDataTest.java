/*
 * Loads the shipped master data through GameState and checks the size of each table it fills
 * against a fixed count. Then checks that every kind the code switches on has data: each building
 * kind 0-10 appears in at least one stage, each skill k has behaviour k, and each request k has
 * kind k.
 */
package game.core;

import static org.junit.Assert.assertEquals;

import app.data.Town;
import app.combat.Combatant;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import ralrarex.android.ui.IdleApp;

/** The shipped master data pack (assets "xls") loads into every table with the rows written. */
@RunWith(RobolectricTestRunner.class)
public class MasterDataTest {
	@Test
	public void loadAllFillsEveryTable() {
		Robolectric.buildActivity(IdleApp.class).setup();
		GameState gs = GameState.getInstance();
		gs.loadAll();
		int[] rows = { gs.parties.length, gs.items.length, gs.board.cells.length, gs.board.cells[0].length,
				gs.towns.length, gs.grid.length, gs.grid[0].length, gs.animations.length, gs.stages.length,
				gs.battlers.length, gs.patterns.length, gs.units.length, gs.hintNames.length, gs.characters.length,
				gs.labels.length, gs.facilities.length, gs.eventGroups.length, gs.skills.length,
				gs.combatants.length, gs.counterNames.length, gs.scriptRunners.length, gs.eventNames.length,
				gs.events.length, gs.stageInfos.length, Town.kindNames.length, gs.names.length,
				gs.requests.length, gs.researches.length, gs.messageLines.length, Combatant.levelScales.length };
		// Each count pairs with rows by position: entries 2 and 3 are the board's 8 rows and 18
		// columns, so reordering one array without the other breaks the test.
		int[] written = { 2, 3, 8, 18, 6, 8, 8, 15, 14, 4, 2, 8, 3, 5, 3, 3, 2, 11, 3, 3, 27, 3, 6, 2, 3, 6, 4, 3,
				30, 10 };
		for (int i = 0; i < rows.length; i++) {
			assertEquals("table " + i, written[i], rows[i]);
		}
		// each kind the code branches on: building kinds 0-10, skill behaviours 0-10, request kinds 0-3
		for (int k = 0; k <= 10; k++) {
			int buildings = 0;
			for (int i = 0; i < gs.stages.length; i++) {
				// One stage of kind k is enough to pass.
				buildings += gs.stages[i].kind == k ? 1 : 0;
			}
			assertEquals(true, buildings > 0);
			// This indexes skills 0-10, so the 11 skills written above are exactly enough.
			assertEquals(k, gs.skills[k].behavior);
		}
		for (int k = 0; k < 4; k++) {
			assertEquals(k, gs.requests[k].kind);
		}
	}
}
