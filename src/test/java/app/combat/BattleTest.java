package app.combat;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.data.Battler;
import app.data.Event;
import app.data.Unit;
import app.research.EngineManager;
import app.research.MenuScreen;
import game.core.GameState;
import net.pelratra.android.starkairo_ja.NewGame;
import ralrarex.android.ui.Colors;
import ralrarex.android.ui.Image;

/** The battle: an encounter fought to its end, and the rules the sides run on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BattleTest {
	static final int POYON = 0, TOGE = 1;

	static GameState booted;

	/**
	 * A new game, then the engine stopped: the tests run the screens' frames themselves. The game
	 * boots once for the class (its singletons stay); each test starts its own battle.
	 */
	static GameState boot() throws Exception {
		// This is set on every call, before the boot check, so each test gives every media source
		// a 500 ms clip ready at once, which Sound.prepare needs under Robolectric.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		// Static, so the game boots once for all tests in the JVM. State left by one test is seen
		// by the next.
		if (booted != null) {
			return booted;
		}
		NewGame.start();
		booted = GameState.getInstance();
		// nine カイロくん living in the colony's housing
		booted.board.collectedTotal = 9;
		return booted;
	}

	/** A battle against the groups, entered over the town. */
	static Combat battle(int[][] groups) throws Exception {
		// The queue is cleared so screens left by earlier tests do not run alongside the new
		// battle.
		EngineManager.getInstance().clearQueue();
		Combat c = new Combat(groups);
		EngineManager.getInstance().add(c);
		// onEnter is called by hand because the engine loop is not running.
		c.onEnter();
		run(c);
		return c;
	}

	/**
	 * Frames until the battle waits for a command (with the sides' queues run out) or has ended;
	 * the dialogs it opens are closed.
	 */
	static void run(Combat c) throws Exception {
		// Capped at 3000 frames, so a battle that never settles fails instead of hanging.
		for (int i = 0; i < 3000; i++) {
			// Dialogs are dropped before every frame, so none of them waits for a key.
			GameState.removeMenuScreens();
			c.update();
			if (c.phase == 1) {
				c.own.runQueue();
				c.foe.runQueue();
			}
			// Idle requires both command queues empty and nothing left queued on either side.
			boolean idle = c.own.commandQueue.isEmpty() && c.foe.commandQueue.isEmpty() && c.own.totalQueued() + c.foe.totalQueued() == 0;
			if (c.phase == 5 || c.phase == 1 && idle) {
				return;
			}
		}
		fail("the battle did not come to a stop");
	}

	@Test
	public void anEncounterIsFoughtToVictoryAndPaysOut() throws Exception {
		GameState gs = boot();
		EngineManager mgr = EngineManager.getInstance();
		Player p = gs.player;
		// strong enough カイロくん that the fight is won
		p.addStock(2, Player.levelCost(40));
		long[] stock = new long[4];
		int[] kills = new int[gs.battlers.length];
		for (int k = 0; k < 4; k++) {
			stock[k] = p.stockOf(k);
		}
		for (int i = 0; i < kills.length; i++) {
			kills[i] = gs.battlers[i].killCount;
		}
		// a patrol: はらっぱ, not patrolled yet, is chosen from the patrol list over the town;
		// the encounter dialog's 戦う row opens the battle
		Event place = gs.events[5];
		assertEquals("未", patrolMark(place));
		mgr.clearQueue();
		mgr.add(gs.gameForm);
		gs.gameForm.openScreen(MenuScreen.createPatrol());
		// 0x100000 is the select key bit. Presses come every 12 ticks, starting at tick 0, so each
		// screen can open before the next press.
		for (int i = 0; i < 200 && !(mgr.top() instanceof Combat); i++) {
			mgr.tick();
			if (i % 12 == 0) {
				mgr.pushKey(0x100000);
			}
		}
		// The cast fails if no battle reached the top within 200 ticks.
		Combat c = (Combat) mgr.top();
		c.onEnter();
		// A 240 by 240 canvas, the game screen's size, so render runs as in play.
		Colors g = Image.create(240, 240).getGraphics();
		run(c);
		// At most 30 rounds of command(0, 0, 0), each run until the battle waits again or ends.
		for (int round = 0; round < 30 && c.phase == 1; round++) {
			c.render(g);
			c.command(0, 0, 0);
			run(c);
			c.render(g);
		}
		assertEquals(1, c.outcome);
		assertEquals(0, c.foe.countRemaining());
		assertTrue(c.result.startsWith("勝利!"));
		// the patrol is done
		assertEquals(1, place.progress);
		assertEquals("済", patrolMark(place));
		// the stats of the enemies defeated become experience
		for (int k = 0; k < 4; k++) {
			long gain = 0;
			for (int i = 0; i < kills.length; i++) {
				// The cast to long comes before the multiply, so a large kill count times a stat
				// cannot overflow int.
				gain += (gs.battlers[i].killCount - kills[i]) * (long) gs.battlers[i].baseStats[k];
			}
			assertEquals(stock[k] + gain, p.stockOf(k));
		}
		// Key bit 16 after the result ends the battle, after which update returns false.
		c.onKey(1 << 16, 0);
		assertFalse(c.update());
	}

	/** The mark of the destination in the patrol list: 未 or 済. */
	static String patrolMark(Event place) throws Exception {
		MenuScreen list = MenuScreen.createPatrol();
		// build and rows are private, so they are reached through reflection.
		java.lang.reflect.Method build = MenuScreen.class.getDeclaredMethod("build");
		java.lang.reflect.Field rows = MenuScreen.class.getDeclaredField("rows");
		build.setAccessible(true);
		rows.setAccessible(true);
		build.invoke(list);
		for (Object row : (java.util.Vector<?>) rows.get(list)) {
			if (((Object[]) row)[0].equals(place.name)) {
				return (String) ((Object[]) row)[1];
			}
		}
		// Null when the place is not in the patrol list.
		return null;
	}

	@Test
	public void damageSpreadsOverTheFiguresOfALane() throws Exception {
		GameState gs = boot();
		Combat c = battle(new int[][] { { POYON, 3 } });
		// カイロくん: three figures of 10 hp in lane 0 (hp kept x100); 15 damage fells the front
		// one and takes half of the next
		int cap = c.own.slotCapacity[0];
		assertEquals(3, c.own.countInRow(0));
		c.own.addDamage(0, 15, 0);
		run(c);
		assertEquals(3 * cap - 15 * 100, c.own.totalHp[0]);
		assertEquals(2, c.own.countInRow(0));
		assertEquals(2, c.own.lanes[0].size());
		assertEquals(cap / 2, ((Human) c.own.lanes[0].firstElement()).defaultMode);
		// the enemies: 70 damage on three of 30 hp fells two, the overflow reaches the third
		int drops = gs.dropQueue.size();
		int kills = gs.battlers[POYON].killCount;
		c.foe.addDamage(0, 70, 0);
		run(c);
		assertEquals(1, c.foe.lanes[0].size());
		assertEquals(20, ((Battler) c.foe.lanes[0].firstElement()).hp);
		assertEquals(kills + 2, gs.battlers[POYON].killCount);
		assertEquals(drops + 2, gs.dropQueue.size());
	}

	@Test
	public void captureNeedsTheRightItemAndAWeakEnoughTarget() throws Exception {
		GameState gs = boot();
		int net = -1, basket = -1;
		for (int i = 0; i < gs.units.length; i++) {
			Unit u = gs.units[i];
			// The last unit matching each rarity is the one used.
			net = u.attack == 5 && u.rarity == 1 ? i : net;
			basket = u.attack == 5 && u.rarity == 2 ? i : basket;
		}
		// adjustHp adds the difference, leaving exactly 20 baskets.
		gs.units[basket].adjustHp(20 - gs.units[basket].getHp());
		// no vehicles, which would fell the ポヨン
		for (int i = 0; i < gs.combatants.length; i++) {
			// Set back to 1 at the end, because the boot and its combatants are shared with the
			// other tests.
			gs.combatants[i].alive = 0;
		}
		Combat c = battle(new int[][] { { POYON, 1 } });
		Battler poyon = (Battler) c.foe.lanes[0].firstElement();
		// the net is for jobId 1: used up with no effect on a ポヨン (jobId 0)
		int nets = gs.units[net].getHp();
		c.command(1, net, 0);
		run(c);
		assertEquals(nets - 1, gs.units[net].getHp());
		assertEquals(50, poyon.luck);
		// a basket fits, but at full hp and high luck the ratio passes the item's share: no roll,
		// and the luck drops by the share (rank 60 with one enemy left)
		poyon.luck = 1000;
		c.command(1, basket, 0);
		run(c);
		assertSame(poyon, c.foe.lanes[0].firstElement());
		// A throw that passes no roll lowers the luck by the item's rank.
		assertEquals(1000 - gs.units[basket].rank, poyon.luck);
		// with the luck down the roll decides (80 in 100): it is caught within a few throws
		poyon.luck = 0;
		int useCount = gs.battlers[POYON].useCount;
		// At most 10 throws; the loop stops as soon as the battle leaves phase 1.
		for (int i = 0; i < 10 && c.phase == 1; i++) {
			c.command(1, basket, 0);
			run(c);
		}
		assertEquals(1, c.outcome);
		assertTrue(gs.player.captured);
		assertEquals(useCount + 1, gs.battlers[POYON].useCount);
		assertTrue(c.result.contains("ポヨンを捕まえた"));
		for (int i = 0; i < gs.combatants.length; i++) {
			gs.combatants[i].alive = 1;
		}
	}

	@Test
	public void escapeWalksTheLanesOffAndEndsTheBattle() throws Exception {
		GameState gs = boot();
		Combat c = battle(new int[][] { { POYON, 2 }, { TOGE, 1 } });
		c.command(2, 0, 0);
		run(c);
		assertEquals(3, c.outcome);
		assertEquals(0, c.own.running);
		assertEquals(3, c.foe.countRemaining());
		for (int lane = 0; lane < 3; lane++) {
			// Every own lane has walked past the right edge of the 240-wide screen.
			assertTrue(((Human) c.own.lanes[lane].firstElement()).posX > gs.scrollX + 240);
		}
	}

	/** A skill goes on from the lanes that can use it: a lane it can't set up on, or that can't act, is left out. */
	@Test
	public void aSkillSkipsTheLanesThatCanNotUseIt() throws Exception {
		boot();
		// ナゲナゲ (behaviour 3) throws a figure of the lane: lane 0, down to one figure, can't
		Combat c = battle(new int[][] { { POYON, 3 } });
		// setSize(1) drops all but the first figure of lane 0.
		c.own.lanes[0].setSize(1);
		int hp = foeHp(c);
		c.command(0, 3, 0);
		run(c);
		assertTrue(foeHp(c) < hp);
		// ビッグバン hits every foe lane and recoils on the lanes that used it; lane 2 has no hp left
		c = battle(new int[][] { { POYON, 3 }, { POYON, 3 }, { POYON, 3 } });
		// Lane 2 is given no hp, so it is left out of the skill.
		c.own.totalHp[2] = 0;
		hp = foeHp(c);
		c.command(0, 9, 0);
		run(c);
		assertTrue(foeHp(c) < hp);
	}

	static int foeHp(Combat c) {
		int hp = 0;
		for (java.util.Vector<?> lane : c.foe.lanes) {
			for (Object b : lane) {
				hp += ((Battler) b).hp;
			}
		}
		return hp;
	}

	@Test
	public void statusEffectsLastTheirTurns() throws Exception {
		GameState gs = boot();
		Combat c = battle(new int[][] { { POYON, 1 } });
		// virus for two turns: the first tick burns, the second ends it
		c.own.statusEffect[0] = 2;
		c.own.statusTurns[0] = 2;
		int hp = c.own.totalHp[0];
		c.own.queueEndTurn();
		run(c);
		assertEquals(2, c.own.statusEffect[0]);
		assertTrue(c.own.totalHp[0] < hp);
		hp = c.own.totalHp[0];
		c.own.queueEndTurn();
		run(c);
		assertEquals(1, c.own.statusEffect[0]);
		assertEquals(hp, c.own.totalHp[0]);
		// sleep for three turns: a hit ends it at the next tick
		c.own.statusEffect[1] = 3;
		c.own.statusTurns[1] = 3;
		c.own.addDamage(1, 1, 0);
		run(c);
		assertEquals(3, c.own.statusEffect[1]);
		c.own.queueEndTurn();
		run(c);
		assertEquals(1, c.own.statusEffect[1]);
	}

	@Test
	public void aSkillHitsOnTheMarkedFrame() throws Exception {
		GameState gs = boot();
		Combat c = battle(new int[][] { { POYON, 1 } });
		// たいあたり (behaviour 0) plays animation 80: the hit comes on its -99 frame, the end after
		// its last frame
		Skill s = new Skill(gs.skills[0]);
		Human h = (Human) c.own.lanes[0].firstElement();
		assertTrue(s.setup(c.own.lanes[0], (int) h.posX, (int) h.posY, 10, 10, 0, false));
		ralrarex.android.ui.Sprite anim = gs.figureSprites.sprites[h.getAnimIndex()];
		int marked = -1;
		// The scan runs from the last frame down, so the earliest frame marked -99 is the one
		// kept.
		for (int f = anim.getFrameCount() - 1; f >= 0; f--) {
			marked = anim.getPart(f, 0)[1] == -99 ? f : marked;
		}
		// The marked frame must come after frame 0, which the first update only enters.
		assertTrue(marked > 0);
		// the first call only goes into the animation; each later one steps a frame
		assertEquals(0, s.update(c.own.lanes[0], c.own, c.foe, 0));
		for (int frame = 1; frame <= anim.getFrameCount(); frame++) {
			// Expected per call: 1 on the marked frame, 2 on the last, otherwise 0. Six frames
			// marked at 3 give 0, 0, 1, 0, 0, 2.
			assertEquals("frame " + frame, frame == marked ? 1 : frame == anim.getFrameCount() ? 2 : 0, s.update(c.own.lanes[0], c.own, c.foe, 0));
		}
	}
}
