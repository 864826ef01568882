package app.data;

import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.combat.Player;
import app.combat.SaveData;
import app.research.EngineManager;
import app.research.GameForm;
import app.research.MenuScreen;
import app.research.Task;
import game.core.GameState;
import net.pelratra.android.starkairo_ja.NewGame;

/**
 * The world: a new game is started through Main's title; then the test drives the
 * town screen's frames itself (GameForm.update, one world tick each) and its menus (engine ticks
 * with key presses), so a journey takes seconds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WorldJobsTest {
	static final int SELECT = 0x100000;
	static final int DOWN = 0x80000;
	static final int SOFT1 = 0x200000;
	static final int SOFT2 = 0x400000;

	GameState gs;
	Player p;
	GameForm form;
	EngineManager mgr;

	/** Whether the game state was booted in this sandbox (it stays between the tests). */
	static boolean booted;

	/** A new game from the title; the game thread is stopped and the town screen left alone on the engine. */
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
		form = gs.gameForm;
		mgr.add(form);
		// One engine tick before the frames so the town screen is live when the opening script
		// runs.
		mgr.tick();
		// the opening script's dialogs come and go
		for (int i = 0, quiet = 0; quiet < 30 && i < 300; i++) {
			form.update();
			quiet = mgr.taskCount() > 1 ? 0 : quiet + 1;
			clearMenus();
		}
		// Mode 0 is the town view, whatever mode the script left on.
		form.setMode(0);
	}

	@After
	public void leave() {
		mgr.clearQueue();
	}

	final StringBuilder log = new StringBuilder();
	final java.util.Set<Object> seen = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

	/** Notes the text of the notices queued and the dialogs opened that were not seen yet. */
	void note() {
		for (int j = 0; j < gs.pendingEvents.size(); j++) {
			if (seen.add(gs.pendingEvents.elementAt(j))) {
				log.append(text(gs.pendingEvents.elementAt(j))).append('\n');
			}
		}
		// Entity 0 is the town screen, so open dialogs start at index 1.
		for (int j = 1; j < mgr.taskCount(); j++) {
			if (seen.add(mgr.getEntity(j))) {
				log.append(text(mgr.getEntity(j))).append('\n');
			}
		}
	}

	/** Runs the town screen's frames (answering no dialog) until done holds, at most n frames. */
	void frames(int n, BooleanSupplier done) throws Exception {
		for (int i = 0; i < n && !done.getAsBoolean(); i++) {
			form.update();
			note();
		}
		// The log of notices and dialogs is the failure message, so a wait that runs out shows
		// what happened meanwhile.
		assertTrue(log.toString(), done.getAsBoolean());
	}

	/** The menus over the town screen go, unanswered. */
	void clearMenus() {
		while (mgr.taskCount() > 1) {
			mgr.remove(mgr.getEntity(1));
		}
	}

	/** Opens the menu over the town screen, alone, and presses the keys one frame apart. */
	void menu(MenuScreen m, int... keys) throws Exception {
		clearMenus();
		form.openScreen(m);
		mgr.tick();
		press(keys);
	}

	void press(int... keys) throws Exception {
		for (int key : keys) {
			mgr.pushKey(key);
			for (int i = 0; i < 12; i++) {
				mgr.tick();
			}
		}
	}

	static String text(Object menu) {
		try {
			java.lang.reflect.Field f = MenuScreen.class.getDeclaredField("pages");
			f.setAccessible(true);
			java.lang.reflect.Field t = MenuScreen.class.getDeclaredField("title");
			t.setAccessible(true);
			// The title comes first, then a colon, so checks can match on who speaks, as with
			// "ワタアメ星:".
			return t.get(menu) + ":" + String.join("\n", (String[]) f.get(menu));
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void mood(Town t, int mood) throws ReflectiveOperationException {
		java.lang.reflect.Field f = Town.class.getDeclaredField("mood");
		f.setAccessible(true);
		// mood is a private byte field; values outside the byte range are truncated by the cast.
		f.setByte(t, (byte) mood);
	}

	/** Puts the map cursor on the town, as a tap there does. */
	void pointAt(Town t) {
		// Map units times 4096, the scale the ship's and camera's positions are divided by
		// elsewhere; posX 10 becomes 40960.
		form.centerOn((t.posX) * 4096, (t.posY + t.offsetY) * 4096);
	}

	// ---------------------------------------------------------------- the jobs

	/**
	 * 宇宙 opens the world map centred on the ship; 一覧 lists the towns, 戻る goes back to
	 * the town around the post; select on a town lists the towns with it under the cursor; choosing
	 * it starts the journey: the ship leaves, flies and lands there.
	 */
	@Test
	public void worldMapAndTravel() throws Exception {
		assertSame(gs.towns[0], p.getCurrentTown());
		menu(MenuScreen.create(MenuScreen.SPACE), SELECT);
		assertEquals(1, form.mode);
		// The ship's screen x is its map x less the camera's, both divided down by 4096; it must
		// lie inside the screen width.
		int viewX = p.counter.x / 4096 - form.cameraPos.x / 4096;
		assertTrue("ship in view at " + viewX, viewX > 0 && viewX < form.screenRect.width);
		press(SOFT1);
		assertTrue(mgr.top().toString(), mgr.top().toString().startsWith("MenuScreen:0,宇宙,0"));
		press(SOFT2, SOFT2);
		assertEquals(0, form.mode);
		viewX = p.seats.x / 4096 - form.cameraPos.x / 4096;
		assertTrue("post in view at " + viewX, viewX > 0 && viewX < form.screenRect.width);
		menu(MenuScreen.create(MenuScreen.SPACE), SELECT);
		Town milk = gs.towns[1];
		pointAt(milk);
		press(SELECT);
		assertTrue(mgr.top() instanceof MenuScreen);
		assertTrue(mgr.top().toString(), mgr.top().toString().startsWith("MenuScreen:0,宇宙,1"));
		press(SELECT, SELECT);
		assertEquals(1, p.missionState);
		int[] modes = new int[6];
		// Counts the frames spent in each mode; mode 2 must never show during the journey, and a
		// mode above 5 would overflow the array.
		frames(3000, () -> {
			modes[form.mode]++;
			return p.missionState == 0;
		});
		assertEquals(0, modes[2]);
		assertEquals(1, p.targetIndex);
		SaveData tile = gs.grid[milk.tileY][milk.tileX];
		// The ship lands at the tile's position offset by 20 and 9, shifted by 12 bits into the
		// same scale as 4096.
		assertEquals((tile.posX + 20) << 12, p.position.x);
		assertEquals((tile.posY + 9) << 12, p.position.y);
		assertTrue(log.toString(), log.toString().contains("ミルク星へ向けて出発します。"));
		assertTrue(log.toString(), log.toString().contains("ミルク星に到着しました"));
		assertSame(milk, p.getCurrentTown());
	}

	/**
	 * The requests arrive with the week; the post lists them and one is taken; at its
	 * place the 探査 finds the gift (its script), and the request pays its rewards.
	 */
	@Test
	public void requestTakenAndCompleted() throws Exception {
		// The last tick of period 13, so the next frame starts a new period and the week's
		// requests arrive.
		p.calendar[0] = 249;
		p.calendar[1] = 13;
		frames(20, () -> gs.requests[1].status == 0);
		assertTrue(log.toString(), log.toString().contains("依頼書が届きました。"));
		Request r = gs.requests[1];
		assertEquals("ハッカ星の探査", r.getTitle());
		menu(MenuScreen.createPost(), DOWN, SELECT, SELECT);
		assertEquals(0, r.ready);
		assertEquals(r.duration, r.timer);
		// Read before the mission so the rewards are checked as differences: 200 more in this
		// tally and one more stone.
		long other = p.tallies[2][3][0];
		int stones = gs.units[3].getHp();
		clearMenus();
		Town hakka = gs.towns[2];
		p.startMission(gs.grid[hakka.tileY][hakka.tileX], false);
		frames(4000, () -> r.rewarded == 0);
		assertEquals(0, r.runState);
		assertEquals(other + 200, p.tallies[2][3][0]);
		assertEquals(stones + 1, gs.units[3].getHp());
		String s = log.toString();
		assertTrue(s, s.contains("ハッカ星でふしぎなおくりものを見つけました!"));
		assertTrue(s, s.contains("依頼を達成しました!"));
		assertTrue(s, s.contains("ふしぎな石を1個もらった"));
	}

	/** A notice on the map plays out, gives a knowledge point and fires script 45's dialog. */
	@Test
	public void noticeFiresItsScript() throws Exception {
		int funds = p.funds;
		GameState.queueMessage(1, 40, 40);
		// Waits for the notice to leave the queue and for the script's dialog text to be logged.
		frames(200, () -> p.messageQueue.size() == 0 && log.indexOf("くれました") >= 0);
		assertEquals(funds + 1, p.funds);
		assertTrue(log.toString(), log.toString().contains("ミルク星の人が知識ﾎﾟｲﾝﾄをくれました。"));
	}

	// ---------------------------------------------------------------- the rules

	/** The ship flies to the town and lands only once the home has slid back; no message when told so. */
	@Test
	public void travelLandsWhenTheHomeHasSlidBack() throws Exception {
		Town milk = gs.towns[1];
		p.startMission(gs.grid[milk.tileY][milk.tileX], true);
		// Started with true, no departure message is given and lastTarget stays Integer.MIN_VALUE.
		assertEquals(Integer.MIN_VALUE, p.lastTarget);
		int[] landingFrames = new int[1];
		frames(3000, () -> {
			if (p.missionState == 2) {
				landingFrames[0]++;
				// Each landing frame must find the ship short of its destination, so landing takes
				// more than one frame.
				assertFalse(p.position.equals(p.destination));
			}
			return p.missionState == 0;
		});
		assertTrue(landingFrames[0] > 1);
		assertTrue(gs.board.isLanded());
		assertEquals(p.destination.x, p.position.x);
		assertEquals(p.destination.y, p.position.y);
		assertFalse(log.toString(), log.toString().contains("出発します"));
	}

	/** On the way a raid comes: with no カイロくん it takes half the knowledge points, else enemies attack. */
	@Test
	public void raidsOnTheWay() throws Exception {
		Town milk = gs.towns[1];
		p.startMission(gs.grid[milk.tileY][milk.tileX], false);
		// Waits until the ship, still flying, is over the tile of town 1, so the raid comes on the
		// way.
		frames(3000, () -> p.missionState == 1 && gs.townAt(p.position.x / 4096, p.position.y / 4096).townId == 1);
		app.combat.Cell housing = (app.combat.Cell) gs.board.cellsOfType(5).elementAt(0);
		// An empty house means no カイロくん: the raid takes half the knowledge points, 20 becoming 10.
		housing.occupied = 0;
		p.funds = 20;
		// A counter this high forces an encounter on the next frame.
		p.encounterCounter = 100000;
		form.update();
		note();
		assertEquals(10, p.funds);
		assertTrue(log.toString(), log.toString().contains("カイロくんがいないため"));
		// With two in the house the same encounter brings enemies instead, and the counter goes
		// back to 0.
		housing.occupied = 2;
		p.encounterCounter = 100000;
		form.update();
		note();
		assertEquals(0, p.encounterCounter);
		assertTrue(log.toString(), log.toString().contains("敵襲:コロニーに敵が現れました!"));
	}

	/** A request arrives only when its conditions hold, once, with its targets and its start script. */
	@Test
	public void requestConditions() throws Exception {
		Request survey = gs.requests[1];
		// two towns in mood 0 at least
		for (int i = 0; i < gs.towns.length; i++) {
			if (i != 0) {
				mood(gs.towns[i], 1);
			}
		}
		assertFalse(survey.start());
		assertEquals(1, survey.status);
		mood(gs.towns[1], 0);
		// The start script goes to the front of the queue; the count shows exactly one was added.
		int queued = p.runningScripts.size();
		assertTrue(survey.start());
		assertEquals(0, survey.status);
		assertEquals(2, survey.secondTarget);
		assertEquals(queued + 1, p.runningScripts.size());
		ScriptRunner start = (ScriptRunner) p.runningScripts.elementAt(0);
		assertEquals(101, gs.scriptRunners[start.scriptId].priorityLevel);
		// The start script's choice index carries the event code as -code - 1000: code 5 gives
		// -1005.
		assertEquals(-survey.eventCode - 1000, start.choiceIndex);
		// A request that has arrived cannot arrive again while its status is 0.
		assertFalse(survey.start());
		// an escort: two different towns, the first not where the colony is
		Request escort = gs.requests[2];
		assertTrue(escort.start());
		assertTrue(escort.firstTarget != escort.secondTarget);
		assertTrue(escort.firstTarget != p.targetIndex);
		assertEquals("<0>と<1>の護衛".replace("<0>", gs.towns[escort.firstTarget].name).replace("<1>", gs.towns[escort.secondTarget].name), escort.getTitle());
		// with one town left to choose from, an escort can't start
		escort.status = 1;
		mood(gs.towns[0], 1);
		assertFalse(escort.start());
		assertEquals(1, escort.status);
	}

	/** A taken request that is not done in time runs out: its timeout script, a cooldown, then again ready. */
	@Test
	public void requestTimesOut() throws Exception {
		Request r = gs.requests[0];
		assertTrue(r.start());
		// Marks the request taken with two ticks left.
		r.ready = 0;
		r.timer = 2;
		gs.units[r.actorIndex].reset();
		assertFalse(r.update());
		assertEquals(0, r.ready);
		int queued = p.runningScripts.size();
		// The second update runs the time out: ready reads 1 again, the cooldown is set to
		// duration and the timeout script, priority 104, goes to the front of the queue.
		assertFalse(r.update());
		assertEquals(1, r.ready);
		assertEquals(r.duration, r.countdown);
		assertEquals(104, gs.scriptRunners[((ScriptRunner) p.runningScripts.elementAt(0)).scriptId].priorityLevel);
		assertEquals(queued + 1, p.runningScripts.size());
		assertFalse(r.isReady());
		// The cooldown lasts exactly duration ticks: duration - 1 calls return false and the last
		// returns true.
		for (int i = 0; i < r.duration - 1; i++) {
			assertFalse(r.tick());
		}
		assertTrue(r.tick());
		assertTrue(r.isReady());
	}

	/** A delivery takes the goods at its town only, waits 40 ticks, then pays. */
	@Test
	public void deliveryAtItsTown() throws Exception {
		Request r = gs.requests[3];
		assertTrue(r.start());
		r.ready = 0;
		r.timer = r.duration;
		// Sets the goods to exactly 7, whatever the new game began with.
		gs.units[0].adjustHp(7 - gs.units[0].getHp());
		p.missionState = 0;
		// Any town but the delivery's: the update there must leave the goods alone.
		p.targetIndex = r.secondTarget == 0 ? 1 : 0;
		r.update();
		assertEquals(7, gs.units[0].getHp());
		p.targetIndex = r.secondTarget;
		int tick = 0;
		while (!r.update()) {
			tick++;
			assertTrue(tick < 100);
		}
		assertEquals(2, gs.units[0].getHp());
		// 39 updates return false and the 40th returns true: the 40 ticks of waiting once the
		// goods were taken, 7 becoming 2.
		assertEquals(39, tick);
		assertEquals(0, r.runState);
		long money = p.money;
		// Payment comes on the update after the wait: 400 more money and its notice.
		r.update();
		assertEquals(money + 400, p.money);
		assertTrue(text(gs.pendingEvents.lastElement()), text(gs.pendingEvents.lastElement()).contains("400万円もらった"));
	}

	/**
	 * A script's branch: it starts only in its month (and only on the checks that may start one);
	 * one that may not nest runs once; one that may is queued each time.
	 */
	@Test
	public void scriptBranchAndNesting() throws Exception {
		ScriptRunner contact = null;
		for (int i = 0; i < gs.scriptRunners.length; i++) {
			// Keeps the last runner of priority 110; if none has it, contact stays null and the
			// checks below throw.
			contact = gs.scriptRunners[i].priorityLevel == 110 ? gs.scriptRunners[i] : contact;
		}
		int queued = p.runningScripts.size();
		// Month 4 starts nothing; in month 5 only check(true) may start it, and only once, since
		// this script may not nest.
		p.calendar[3] = 4;
		assertFalse(contact.check(true));
		p.calendar[3] = 5;
		assertFalse(contact.check(false));
		assertTrue(contact.check(true));
		assertFalse(contact.check(true));
		assertEquals(queued + 1, p.runningScripts.size());
		// its commands: a line, the town found on the map, a new patrol destination
		ScriptRunner run = (ScriptRunner) p.runningScripts.elementAt(0);
		assertEquals("ワタアメ星との交信に成功しました!", text(ScriptRunner.next(run, true)).substring(1));
		assertEquals(1, gs.towns[3].getMood());
		assertTrue(text(ScriptRunner.next(run, true)).startsWith("ワタアメ星:"));
		assertEquals(0, gs.towns[3].getMood());
		assertNull(ScriptRunner.next(run, true));
		assertEquals(1, run.finished);
		assertEquals(0, gs.events[1].status);
		// a script that may nest is queued on each call
		assertTrue(GameState.runScriptText(101, "a"));
		assertTrue(GameState.runScriptText(101, "b"));
		assertEquals(queued + 3, p.runningScripts.size());
	}
}
