package app.combat;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.data.Facility;
import app.data.Stage;
import ralrarex.android.geom.Point;
import app.data.Town;
import app.research.EngineManager;
import app.research.GameForm;
import app.research.MenuScreen;
import app.research.Task;
import game.core.GameState;
import net.pelratra.android.starkairo_ja.NewGame;

/**
 * Colony life: a new game is started through Main's title; then the test drives the
 * town screen's frames itself (GameForm.update, one world tick each) and its menus (engine ticks
 * with key presses), so weeks pass in seconds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColonyLifeTest {
	static final int SELECT = 0x100000;
	static final int DOWN = 0x80000;

	GameState gs;
	Player p;
	TileBoard board;
	GameForm form;
	EngineManager mgr;

	/** Whether the game state was booted in this sandbox (it stays between the tests). */
	static boolean booted;

	/**
	 * A new game from the title; the game thread is stopped and the town screen left alone on
	 * the engine. After the first boot the start is run again as after an error (a new Task).
	 */
	@Before
	public void newGame() throws Exception {
		mgr = EngineManager.getInstance();
		if (booted) {
			mgr.add(new Task());
		}
		booted = true;
		NewGame.start();
		gs = GameState.getInstance();
		p = gs.player;
		board = gs.board;
		form = gs.gameForm;
		// The town screen goes on as entity 0; menu() and every taskCount() > 1 check treat
		// anything above it as an overlay.
		mgr.add(form);
	}

	@After
	public void leave() {
		// Empties the engine so the next test's boot does not find this test's screens and dialogs
		// still queued.
		mgr.clearQueue();
	}

	/** The tick of the game: periods of 250 ticks. */
	int now() {
		// Period 3 at tick 10 gives 3 * 250 + 10 = 760.
		return p.calendar[1] * 250 + p.calendar[0];
	}

	/**
	 * Runs the town screen's frames until the ticks have passed, noting the notices queued; the
	 * dialogs they open stay unanswered.
	 */
	void play(int ticks) throws Exception {
		int end = now() + ticks;
		// At most three frames per tick, so a clock that stops moving ends the loop and the
		// assertion below fails instead of the test hanging.
		for (int i = 0; i < ticks * 3 && now() < end; i++) {
			form.update();
			for (int j = 0; j < gs.pendingEvents.size(); j++) {
				// The identity set logs each notice object once, however many frames it stays
				// queued; two notices with equal text are both logged.
				if (seen.add(gs.pendingEvents.elementAt(j))) {
					log.append(text(gs.pendingEvents.elementAt(j))).append('\n');
				}
			}
		}
		assertEquals(end, now());
	}

	final java.util.Set<Object> seen = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
	final StringBuilder log = new StringBuilder();

	/** Builds the kind on free ground at (col, row) as the build menu does, finished at once. */
	Cell build(int col, int row, int kind) throws Exception {
		Cell ground = board.cells[row][col];
		Stage s = null;
		for (Stage st : gs.stages) {
			// Takes the stage of this kind with the lowest weather; the kind must have a stage, or
			// s stays null and the next line throws.
			if (st.kind == kind && (s == null || st.weather < s.weather)) {
				s = st;
			}
		}
		board.placeBuilding(ground, kind, s.weather, true, false);
		board.refreshLinks(false);
		// Construction gets up to 40 * 50 = 2000 ticks, checked every 50; progressMax 0 means
		// finished.
		for (int i = 0; i < 40 && ground.progressMax != 0; i++) {
			play(50);
		}
		assertEquals(0, ground.progressMax);
		return ground;
	}

	/** Opens the menu over the town screen, alone, and presses the keys one frame apart. */
	void menu(MenuScreen m, int... keys) throws Exception {
		// Index 0 is the town screen; every overlay above it goes, so the keys reach only this
		// menu.
		while (mgr.taskCount() > 1) {
			mgr.remove(mgr.getEntity(1));
		}
		form.openScreen(m);
		mgr.tick();
		for (int key : keys) {
			mgr.pushKey(key);
			// Twelve engine ticks after each key let the menu act on it before the next key is
			// pushed.
			for (int i = 0; i < 12; i++) {
				mgr.tick();
			}
		}
	}

	/** The text of the notices queued since the last call. */
	String notices() {
		String s = log.toString();
		// Emptied so the next call returns only notices logged after this one.
		log.setLength(0);
		return s;
	}

	static String text(Object menu) {
		try {
			// Reads MenuScreen's private pages field; renaming that field turns every text check
			// into an AssertionError.
			java.lang.reflect.Field f = MenuScreen.class.getDeclaredField("pages");
			f.setAccessible(true);
			return String.join("\n", (String[]) f.get(menu));
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	// ---------------------------------------------------------------- the colony at work

	/** The factory's carriers fill the housing, the farmer harvests, the lab finishes its research. */
	@Test
	public void buildingsWorkEachTick() throws Exception {
		Cell housing = board.cells[1][8];
		Cell field = board.cells[4][8];
		Cell lab = build(10, 1, 3);
		// Two SELECTs start a research: pendingY reads 0 while it runs and Integer.MIN_VALUE once
		// it is finished, as asserted below.
		menu(MenuScreen.createLab(lab), SELECT, SELECT);
		assertEquals(0, lab.pendingY);
		boolean carriers = false;
		// 2000 ticks in steps of 50, checking after each step whether any human of category 0 is
		// about.
		for (int i = 0; i < 40; i++) {
			play(50);
			for (int j = 0; j < gs.humans.size(); j++) {
				carriers |= ((Human) gs.humans.elementAt(j)).category == 0;
			}
		}
		assertTrue(carriers);
		assertEquals(housing.getWidth(), housing.occupied);
		assertTrue(field.goldTotal > 0);
		assertTrue(gs.units[gs.facilities[board.cells[4][8].workerIndex].capacity].getHp() > 0);
		assertEquals(Integer.MIN_VALUE, lab.pendingY);
		assertTrue(notices().contains("ワタアメ花の栽培の研究が完了しました"));
	}

	/** Three harvests of ハッカ草 in a field meet ワタアメ花's requirement: it is told, listed and planted. */
	@Test
	public void harvestsUnlockALockedCrop() throws Exception {
		Cell field = board.cells[4][8];
		Facility candy = gs.facilities[2];
		assertEquals(1, candy.active);
		menu(MenuScreen.createField(field), DOWN, SELECT);
		assertEquals(1, field.workerIndex);
		// Up to 80 * 50 = 4000 ticks, stopping as soon as the crop unlocks; the field then counts
		// three harvests at level index 1.
		for (int i = 0; i < 80 && candy.active != 0; i++) {
			play(50);
		}
		assertEquals(0, candy.active);
		assertEquals(3, field.levels[1]);
		assertTrue(notices().contains("ワタアメ花が植えられるようになりました。"));
		menu(MenuScreen.createField(field), DOWN, DOWN, SELECT);
		assertEquals(2, field.workerIndex);
	}

	/** Visitors come in at the dock, tour the ranch and the shop, pay, and the colony grows. */
	@Test
	public void visitorsTourPayAndTheColonyGrows() throws Exception {
		Cell ranch = build(10, 4, 8);
		Cell shop = build(14, 4, 10);
		gs.battlers[0].useCount = 1;
		menu(MenuScreen.createRanch(ranch), SELECT);
		assertEquals(1, ranch.unitSlots.size());
		Town home = gs.towns[p.targetIndex];
		int population = home.population;
		int stage = home.getStageNumber();
		play(2000);
		assertTrue(ranch.collected > 0);
		assertTrue(shop.collected > 0);
		assertTrue(p.tallies[2][2][0] > 0);
		assertTrue(ranch.incomeAcc + ranch.incomePending > 0);
		assertTrue(home.visits >= ranch.collected + shop.collected);
		// the visitors' experience grows the town once enough of them have paid: when, is by chance
		for (int i = 0; i < 10 && home.population == population && home.getStageNumber() == stage; i++) {
			play(500);
		}
		assertTrue(home.population > population || home.getStageNumber() > stage);
	}

	/** A town's stage follows its experience both ways: up a stage with its event, and back down to the first. */
	@Test
	public void aTownsStageFollowsItsExperience() throws Exception {
		Town milk = gs.towns[1];
		assertEquals(1, milk.getStageNumber());
		milk.addExperience(30, 0);
		assertEquals(2, milk.getStageNumber());
		milk.addExperience(-30, 0);
		assertEquals(1, milk.getStageNumber());
	}

	/** Weeks and a month pass: requests arrive, the upkeep is taken at the month's end, the tallies close. */
	@Test
	public void timePasses() throws Exception {
		assertEquals(4, p.calendar[3]);
		// Runs to the end of the current period: from tick 30 that is 220 ticks, and the week then
		// reads 2.
		play(250 - p.calendar[0]);
		assertEquals(2, p.calendar[2]);
		assertTrue(notices().contains("依頼書が届きました。"));
		// Three more periods less one tick stop just before the month turns, so money and tallies
		// can be read before the upkeep is taken.
		play(3 * 250 - 1);
		assertEquals(4, p.calendar[3]);
		long money = p.money;
		long earned = p.tallies[2][2][0];
		int upkeep = board.getUpkeep();
		play(1);
		assertEquals(5, p.calendar[3]);
		assertEquals(1, p.calendar[2]);
		// Income earned in that same tick is taken out, leaving only the upkeep in the change of
		// money.
		assertEquals(-upkeep, p.money - money - (p.tallies[2][2][0] - earned));
		assertEquals(-upkeep, p.tallies[1][4][1]);
		assertTrue(notices().contains("維持費が" + GameState.formatMoney(upkeep) + "引かれました。"));
	}

	/** 強化 raises a stat a level for its price; with too little money it says so. */
	@Test
	public void upgradesRaiseALevelForItsPrice() throws Exception {
		long money = p.money;
		int level = p.levelOf(1, 0);
		// The price of the next level is its levelCost less the stock already paid toward it.
		long cost = Player.levelCost(level + 1) - p.stockOf(1);
		menu(MenuScreen.create(MenuScreen.UPGRADES), DOWN, SELECT, SELECT);
		assertEquals(level + 1, p.levelOf(1, 0));
		assertEquals(money - cost, p.money);
		assertEquals(-cost, p.tallies[2][3][1]);
		// With no money the same keys must leave the level as it was and open the refusal dialog.
		p.money = 0;
		menu(MenuScreen.create(MenuScreen.UPGRADES), DOWN, SELECT, SELECT);
		assertEquals(level + 1, p.levelOf(1, 0));
		assertEquals("お金が足りません", text(mgr.top()));
	}

	// ---------------------------------------------------------------- the rules

	/** The crop grows by its warmth and the season: faster in its months (3-6 at home) than in the lean ones (11-1). */
	@Test
	public void cropsGrowBySeason() throws Exception {
		Cell field = board.cells[4][8];
		int spring = growth(field);
		// Jumps the clock to period 44; one tick lets the month follow, and it must read 12.
		p.calendar[1] = 44;
		play(1);
		assertEquals(12, p.calendar[3]);
		int winter = growth(field);
		// Integer division: a winter of 10 needs a spring of at least 16.
		assertTrue(spring + " " + winter, spring > winter * 3 / 2);
	}

	/** Gold the field's fresh plots gain in 60 ticks. */
	int growth(Cell field) throws Exception {
		// Offsets are {col, row}: the field's own cell, the one to its right and the one below
		// that.
		int[][] plots = { { 0, 0 }, { 1, 0 }, { 1, 1 } };
		for (int[] o : plots) {
			Cell c = board.cells[field.row + o[1]][field.col + o[0]];
			c.gold = 0;
			// Zeroed gold and frame make every measurement start from freshly sown plots, whatever
			// grew before.
			c.tileState.frame = 0;
		}
		play(60);
		int sum = 0;
		for (int[] o : plots) {
			sum += board.cells[field.row + o[1]][field.col + o[0]].gold;
		}
		return sum;
	}

	/** A visitor at the shop buys from a stocked shelf: the price goes from its purse to the money and the shop's takings. */
	@Test
	public void aVisitorPaysTheShopThePrice() throws Exception {
		Cell shop = build(14, 4, 10);
		gs.units[0].adjustHp(3);
		// Shelf 0 holds item 0 with 3 in stock; the other shelves get Integer.MIN_VALUE so shelf 0
		// is the only one the visitor can buy from.
		shop.targetSlots[0][0] = 0;
		shop.targetSlots[0][1] = 3;
		for (int i = 1; i < shop.targetSlots.length; i++) {
			shop.targetSlots[i][0] = Integer.MIN_VALUE;
		}
		Town home = gs.towns[p.targetIndex];
		Human v = new Human(home.pickTarget());
		v.resources = 150;
		v.playerIndex = p.targetIndex;
		v.targetKind = 10;
		v.targetCol = shop.col;
		v.targetRow = shop.row;
		v.setState(4);
		long money = p.money;
		int pending = shop.incomePending;
		v.think();
		// Steps the visitor until the shelf loses an item or the money arrives, at most 600
		// updates.
		for (int i = 0; i < 600 && (shop.targetSlots[0][1] == 3 || p.money == money); i++) {
			v.update();
		}
		int price = gs.units[0].price;
		assertEquals(2, shop.targetSlots[0][1]);
		assertEquals(150 - price, v.resources);
		assertEquals(money + price, p.money);
		assertEquals(pending + price, shop.incomePending);
	}

	/** A level's price is levelCost of the next level less the stock paid so far; the stock stops at level 255. */
	@Test
	public void upgradeCosts() throws Exception {
		// The second argument adds to the stock: 15 still reads level 1, 16 reaches level 2.
		assertEquals(1, p.levelOf(2, 15));
		assertEquals(2, p.levelOf(2, 16));
		p.addStock(2, 16);
		// With 16 paid, level 3 costs its levelCost of 48 less 16 = 32, and adding those 32
		// reaches level 3.
		assertEquals(48 - 16, Player.levelCost(p.levelOf(2, 0) + 1) - p.stockOf(2));
		p.addStock(2, 32);
		assertEquals(3, p.levelOf(2, 0));
		// Adding levelCost(256) would pass the cap: the stock stops at levelCost(255) and the
		// level at 255.
		p.addStock(2, Player.levelCost(256));
		assertEquals(Player.levelCost(255), p.stockOf(2));
		assertEquals(255, p.levelOf(2, 0));
	}

	/** Carriers go to the nearest house with room even when a full house is listed after it (the factory used to stop on it). */
	@Test
	public void carriersFindTheHouseWithRoom() throws Exception {
		Cell near = board.cells[1][8];
		Cell far = build(14, 1, 5);
		board.update();
		near.occupied = near.getWidth();
		far.occupied = 0;
		// The list is rebuilt with the full house first, so the search must skip it rather than
		// stop on it.
		board.productionCells.removeAllElements();
		board.productionCells.addElement(near);
		board.productionCells.addElement(far);
		Point at = board.takeNearestProducer(near.posX, near.posY, 1);
		assertEquals(far.col, at.x);
		assertEquals(far.row, at.y);
		far.occupied = far.getWidth();
		// With both houses full there is no producer to take.
		assertNull(board.takeNearestProducer(near.posX, near.posY, 1));
	}
}
