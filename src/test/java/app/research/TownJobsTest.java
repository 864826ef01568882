package app.research;

import static org.junit.Assert.*;
import static net.pelratra.android.starkairo_ja.NewGame.waitFor;

import java.util.function.BooleanSupplier;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.combat.Cell;
import app.combat.TileBoard;
import game.core.GameState;
import net.pelratra.android.starkairo_ja.Main;
import net.pelratra.android.starkairo_ja.NewGame;
import stage.GameScene;
import stage.InputPanel;

/**
 * The town screen's actions (look around, build, remove, swap, expand): a new game is started
 * through Main's title, the game thread is stopped, and the test runs the engine's frames itself,
 * pressing keys and touching the view as a player does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TownJobsTest {
	/**
	 * One bit per key, from bit 16 up, so keys can be combined in one mask.
	 */
	static final int LEFT = 0x10000;
	static final int UP = 0x20000;
	static final int RIGHT = 0x40000;
	static final int DOWN = 0x80000;
	static final int SELECT = 0x100000;
	static final int SOFT1 = 0x200000;
	static final int SOFT2 = 0x400000;

	Main main;
	View view;
	GameState gs;
	TileBoard board;
	GameForm form;
	EngineManager mgr;

	static final String KEEPERS = "game.core.GameState app.combat.Skill app.combat.Combatant app.combat.Cell app.combat.BattleSide "
			+ "app.combat.Human app.data.Character app.data.Stage app.data.Item2 app.data.Battler app.data.EventGroup app.data.Request "
			+ "app.data.Animation app.data.ScriptRunner app.data.StageInfo app.data.Town app.data.Facility app.data.Unit";

	/** A new game from the title; then the welcome dialogs are read and closed. */
	@Before
	public void newGame() throws Exception {
		// GameState and the classes that keep it outlive a test in this JVM: they drop it, so that
		// each test boots afresh
		for (String name : KEEPERS.split(" ")) {
			// Only static fields declared exactly as GameState are cleared. setAccessible lets
			// private ones be written.
			for (java.lang.reflect.Field f : Class.forName(name).getDeclaredFields()) {
				if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.getType() == GameState.class) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
		main = NewGame.start();
		view = ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
		mgr = EngineManager.getInstance();
		// No tasks may be left before GameState and its board and form are taken.
		waitFor(() -> mgr.taskCount() == 0);
		gs = GameState.getInstance();
		board = gs.board;
		form = gs.gameForm;
		mgr.add(form);
		// Each dialog closed sets i back to 0. The loop therefore ends about 60 frames after the
		// last dialog. The 300 bound holds only while no dialog comes up.
		for (int i = 0; i < 300; i++) {
			frame();
			if (mgr.top() instanceof MenuScreen) {
				press(SELECT);
				i = 0;
			}
			if (i == 60) {
				break;
			}
		}
		assertSame(form, mgr.top());
	}

	@After
	public void endGame() {
		mgr.shutdown();
	}

	void frame() throws Exception {
		// One engine tick per frame: the test advances the engine itself.
		mgr.tick();
	}

	void frames(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			frame();
		}
	}

	/** Presses and lets go of the key, then lets a few frames pass. */
	void press(int key) throws Exception {
		mgr.pushKey(key);
		frames(3);
	}

	/** Holds the key down for n frames. */
	void hold(int key, int n) throws Exception {
		// The key is held through static key state. One more frame after the release lets the
		// release be seen.
		EngineManager.pressKeys(key, true);
		frames(n);
		EngineManager.pressKeys(key, false);
		frame();
	}

	/** The point of the view at world (x, y), in screen pixels. */
	int[] toScreen(int x, int y) {
		InputPanel panel = GameScene.mainPanel;
		// cameraPos is in units of 1/4096 pixel, and zoom and panel scale are in percent. For
		// example, camera x 409600 is 100; world x 160 at zoom 200 gives (160 - 100) * 200 / 100 =
		// 120, and at panel scale 150 that is 180 added to the panel's x.
		int vx = (x - form.cameraPos.x / 4096) * form.zoom / 100;
		int vy = (y - form.cameraPos.y / 4096) * form.zoom / 100;
		return new int[] { panel.getX() + vx * panel.getScale() / 100, panel.getY() + vy * panel.getScale() / 100 };
	}

	void touch(int action, int x, int y) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/** Drags the view from one point to another, four moves a frame apart. */
	void drag(int x1, int y1, int x2, int y2) throws Exception {
		touch(MotionEvent.ACTION_DOWN, x1, y1);
		frame();
		for (int i = 1; i <= 4; i++) {
			// Four moves at quarter steps: 100 to 220 gives 130, 160, 190, 220.
			touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4);
			frame();
		}
		touch(MotionEvent.ACTION_UP, x2, y2);
		frames(10);
	}

	/** Taps the middle of the cell's diamond, first dragging it to the middle of the view. */
	void tap(Cell cell) throws Exception {
		// The offset (30, 15) from the cell's position is the middle of its diamond.
		int[] p = toScreen(cell.posX + 30, cell.posY + 15);
		// Outside the box x 40-280, y 60-320, the point is first dragged toward (160, 190). The
		// start is clamped to 20-300 and 40-340, and an axis already inside starts at 160 or 190,
		// so only that axis moves. The point is then worked out again because the camera has
		// moved.
		if (p[0] < 40 || p[0] > 280 || p[1] < 60 || p[1] > 320) {
			drag(p[0] < 40 || p[0] > 280 ? Math.max(Math.min(p[0], 300), 20) : 160, p[1] < 60 || p[1] > 320 ? Math.max(Math.min(p[1], 340), 40) : 190, 160, 190);
			p = toScreen(cell.posX + 30, cell.posY + 15);
		}
		touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
		// Down and up with no frame between them make a tap.
		touch(MotionEvent.ACTION_UP, p[0], p[1]);
		frames(3);
	}

	String topTitle() {
		return mgr.top() instanceof MenuScreen ? mgr.top().toString() : "";
	}

	/** The text of a menu (its pages). */
	static String text(Object menu) throws Exception {
		// pages is private to MenuScreen, so it is read by reflection and joined with newlines.
		java.lang.reflect.Field f = MenuScreen.class.getDeclaredField("pages");
		f.setAccessible(true);
		return String.join("\n", (String[]) f.get(menu));
	}

	String topText() throws Exception {
		return mgr.top() instanceof MenuScreen ? text(mgr.top()) : "";
	}

	/** The texts of the dialogs closed by until. */
	final StringBuilder read = new StringBuilder();

	/** Runs frames until the condition holds (at most n); the dialogs that come up meanwhile are read and closed. */
	void until(BooleanSupplier c, int n) throws Exception {
		// Stops on the condition or after n frames. Every dialog met is recorded in read before
		// SELECT closes it. The final assert fails if the condition never held.
		for (int i = 0; i < n && !c.getAsBoolean(); i++) {
			frame();
			if (mgr.top() instanceof MenuScreen) {
				read.append(topText()).append('\n');
				press(SELECT);
			}
		}
		assertTrue(c.getAsBoolean());
	}

	/** Puts the cursor on the cell with a key: a tap there, then select. */
	void select(Cell cell) throws Exception {
		tap(cell);
	}

	/** Soft key メニュー, then the group row and the row in it (cursor downs), answered はい. */
	void command(int group, int row) throws Exception {
		press(SOFT2);
		assertTrue(topTitle().contains("メニュー"));
		for (int i = 0; i < group; i++) {
			press(DOWN);
		}
		press(SELECT);
		for (int i = 0; i < row; i++) {
			press(DOWN);
		}
		press(SELECT);
		assertTrue(topTitle().contains("確認"));
		press(SELECT);
	}

	// ---------------------------------------------------------------- the actions

	/** Look around: cursor keys move the cursor and the view, drag and fling scroll, pinch zooms; all within bounds. */
	@Test
	public void lookAround() throws Exception {
		// seats is read live, so x and y are copies taken before the moves.
		ralrarex.android.geom.Point seats = gs.player.seats;
		int x = seats.x;
		int y = seats.y;
		int camX = form.cameraPos.x;
		hold(RIGHT, 10);
		assertTrue(seats.x > x);
		hold(DOWN, 10);
		assertTrue(seats.y > y);
		// 200 frames carry the cursor to the edge. Twenty more must then leave both cursor and
		// camera unchanged.
		hold(RIGHT, 200);
		assertTrue(form.cameraPos.x > camX);
		x = seats.x;
		camX = form.cameraPos.x;
		hold(RIGHT, 20);
		assertEquals(x, seats.x);
		assertEquals(camX, form.cameraPos.x);
		// Closes any dialog that came up before touching starts.
		until(() -> mgr.top() == form, 100);
		// drag to the right: the view follows the finger, and coasts on after the release
		touch(MotionEvent.ACTION_DOWN, 100, 200);
		frame();
		for (int i = 1; i <= 4; i++) {
			touch(MotionEvent.ACTION_MOVE, 100 + 30 * i, 200);
			frame();
		}
		int dragged = form.cameraPos.x;
		// Dragging to the right lowers the camera's x.
		assertTrue(dragged < camX);
		touch(MotionEvent.ACTION_UP, 220, 200);
		frames(10);
		// The camera keeps moving after the release.
		assertTrue(form.cameraPos.x < dragged);
		// pinch out and in: the zoom follows within its range
		pinch(160, 200, 40, 120);
		assertTrue(form.zoom > 100);
		for (int i = 0; i < 5; i++) {
			pinch(160, 200, 40, 160);
		}
		// Five more spreads of 80 to 320 pixels end at a zoom of exactly 200.
		assertEquals(200, form.zoom);
		for (int i = 0; i < 8; i++) {
			pinch(160, 200, 160, 40);
		}
		assertTrue(form.zoom < 100);
		assertEquals(form.zoom, GameState.clamp(form.zoom, 60, 75));
	}

	/** Two fingers at half distances from and to, around (x, y). */
	void pinch(int x, int y, int from, int to) throws Exception {
		long t = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] pp = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		pp[1].id = 1;
		MotionEvent.PointerCoords[] pc = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		// The first finger goes down at x - from. The first step adds pointer index 1 as a
		// pointer-down, and the next two are moves.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x - from, y, 0));
		for (int d : new int[] { from, (from + to) / 2, to }) {
			pc[0].x = x - d;
			pc[0].y = y;
			pc[1].x = x + d;
			pc[1].y = y;
			int action = d == from ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
			frame();
		}
		// Pointer 1 lifts first, then the first finger lifts at x - to.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x - to, y, 0));
		frames(2);
	}

	/** Build: free ground opens the build menu; the kind chosen is paid and built in stages, then its dialog. */
	@Test
	public void buildOnFreeGround() throws Exception {
		long money = gs.player.getMoney();
		// beside the field of the start: the new one is a building of its own
		Cell ground = board.cells[4][10];
		select(ground);
		assertTrue(topTitle().contains("建築"));
		press(SELECT);
		assertTrue(topText().contains("たべもの農園を建てますか?"));
		press(SELECT);
		assertSame(form, mgr.top());
		// The farm costs 600. Cell [5][11] takes kind 6 as well, so one building covers more than
		// one cell.
		assertEquals(money - 600, gs.player.getMoney());
		assertEquals(6, ground.getType().kind);
		assertEquals(6, board.cells[5][11].getType().kind);
		assertEquals(250, ground.progressMax);
		select(ground);
		assertTrue(topText().contains("建築中です"));
		press(SELECT);
		java.util.Set<Integer> stages = new java.util.TreeSet<>();
		// animId is sampled every frame until the build ends, so each of stages 11 to 17 must show
		// for at least one frame.
		until(() -> {
			stages.add(ground.animId);
			return ground.progressMax == 0;
		}, 2000);
		assertEquals("[11, 12, 13, 14, 15, 16, 17]", stages.toString());
		until(() -> read.indexOf("たべもの農園が完成しました!") >= 0, 100);
		// a second kind: housing
		Cell other = board.cells[1][16];
		select(other);
		press(DOWN);
		press(SELECT);
		press(SELECT);
		// The housing costs 500 more.
		assertEquals(money - 600 - 500, gs.player.getMoney());
		until(() -> other.progressMax == 0, 2000);
		until(() -> read.indexOf("カイロハウスが完成しました!") >= 0, 100);
		assertEquals(5, other.getType().kind);
	}

	/** Too little money: the build menu says so and nothing is built. */
	@Test
	public void tooLittleMoney() throws Exception {
		gs.player.money = 100;
		Cell ground = board.cells[1][10];
		select(ground);
		press(DOWN);
		press(SELECT);
		press(SELECT);
		assertTrue(topText().contains("お金が足りません"));
		assertEquals(100, gs.player.getMoney());
		assertEquals(0, ground.getType().kind);
		assertEquals(0, ground.progressMax);
	}

	/** Remove: the building's menu offers 撤去; the walker clears it, the residents leave as carriers, the ground comes back. */
	@Test
	public void removeABuilding() throws Exception {
		Cell housing = board.cells[1][8];
		// Twelve residents, which come out as carriers of 10, 1 and 1.
		housing.occupied = 12;
		int walkers = gs.humans.size();
		select(housing);
		assertTrue(topTitle().contains("カイロハウス"));
		press(SOFT1);
		assertTrue(topText().contains("カイロハウスを撤去しますか?"));
		press(SELECT);
		assertSame(form, mgr.top());
		assertNotNull(housing.pointerPos);
		select(housing);
		assertTrue(topText().contains("撤去中です"));
		press(SELECT);
		// leaving the first tile, the walker sends the residents out as carriers (10, 1 and 1)
		until(() -> housing.occupied == 0, 100);
		int carried = 0;
		// Humans added after the count taken before the removal are the new carriers. Only
		// category 0 is summed.
		for (int i = walkers; i < gs.humans.size(); i++) {
			app.combat.Human h = (app.combat.Human) gs.humans.elementAt(i);
			carried += h.category == 0 ? h.carryAmount : 0;
		}
		assertEquals(12, carried);
		until(() -> housing.pointerPos == null, 2000);
		// The removed housing covered the 2x2 cells from [1][8].
		for (int dy = 0; dy < 2; dy++) {
			for (int dx = 0; dx < 2; dx++) {
				assertEquals(0, board.cells[1 + dy][8 + dx].getType().kind);
			}
		}
		select(housing);
		assertTrue(topTitle().contains("建築"));
	}

	/** Swap: the command menu starts mode 3; two buildings are picked and exchange places; 戻る cancels. */
	@Test
	public void swapTwoBuildings() throws Exception {
		long money = gs.player.getMoney();
		command(0, 1);
		assertEquals(3, form.mode);
		// The swap is paid for when mode 3 starts, before anything is picked.
		assertEquals(money - gs.player.costOf(3), gs.player.getMoney());
		tap(board.cells[1][8]);
		tap(board.cells[2][13]);
		assertEquals(0, form.mode);
		assertEquals(1, board.cells[1][8].getType().kind);
		assertEquals(1, board.cells[2][9].getType().kind);
		assertEquals(5, board.cells[1][12].getType().kind);
		assertEquals(board.cells[1][12], board.cells[2][13].getNeighbor());
		// The moved building's posX is 12 * 30 - 30 = 330.
		assertEquals(12 * 30 - 30, board.cells[1][12].posX);
		command(0, 1);
		assertEquals(3, form.mode);
		tap(board.cells[1][8]);
		// With one building picked, SOFT2 leaves mode 3 and nothing moves.
		press(SOFT2);
		assertEquals(0, form.mode);
		assertEquals(1, board.cells[1][8].getType().kind);
	}

	/** Expand: コロニー拡張 pays and opens the next ring of the board. */
	@Test
	public void expandTheColony() throws Exception {
		assertEquals(1, board.cells[1][3].blockState);
		command(0, 0);
		until(() -> read.indexOf("コロニーを拡張しました") >= 0, 10);
		// The expansion leaves the new game's money at exactly 0.
		assertEquals(0, gs.player.getMoney());
		assertEquals(1, gs.player.statBonuses[2]);
		for (int col = 3; col < 6; col++) {
			assertEquals(0, board.cells[1][col].blockState);
		}
		// Only columns 3-5 of row 1 open; column 2 stays blocked.
		assertEquals(1, board.cells[1][2].blockState);
		select(board.cells[4][3]);
		assertTrue(topTitle().contains("建築"));
	}
}
