package game.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.research.EngineManager;
import app.research.GameForm;
import app.research.MenuScreen;
import net.pelratra.android.starkairo_ja.Main;
import ralrarex.android.ui.Colors;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.Sound;
import ralrarex.android.util.SaveSlots;

/**
 * Through Main as it runs: save and load (slots, the title's continue, the auto slots,
 * the system record), settings, sound, and the transition from the title.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveLoadTest {
	Main main;

	static void waitFor(BooleanSupplier c) throws Exception {
		// Up to 1000 polls 10 ms apart, about ten seconds. The main looper is idled each time so
		// posted work runs.
		for (int i = 0; i < 1000 && !c.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(c.getAsBoolean());
	}

	static void frames(int n) throws Exception {
		// Frames pass in real time, 50 ms each, while the engine runs on its own thread.
		long end = System.currentTimeMillis() + n * 50;
		while (System.currentTimeMillis() < end) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	void key(int code) throws Exception {
		main.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		main.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
		frames(3);
	}

	/**
	 * Starts Main up to its title. GameState is a singleton that outlives a test in this JVM, so it
	 * is dropped first: each start boots afresh, on the files of this test's application.
	 */
	GameState boot() throws Exception {
		// instance is dropped and the static saveSlot set back to 0, so no state carries over from
		// an earlier test.
		Field f = GameState.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		GameState.saveSlot = 0;
		// Every media source is reported 500 ms long with no preparation delay, so sounds can be
		// prepared and played.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		main = Robolectric.buildActivity(Main.class).setup().get();
		EngineManager mgr = EngineManager.getInstance();
		// The title shows as "Task:5".
		waitFor(() -> mgr.top() != null && mgr.top().toString().equals("Task:5"));
		return GameState.getInstance();
	}

	/** From the title: はじめから, then the town screen. */
	GameState newGame() throws Exception {
		GameState gs = boot();
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		waitFor(() -> EngineManager.getInstance().getCurrent() instanceof GameForm);
		return gs;
	}

	/** Closes the dialogs that come up (a new game's welcome and hints) until none has for 30 frames. */
	void closeDialogs() throws Exception {
		for (int quiet = 0; quiet < 30; quiet++) {
			frames(1);
			if (EngineManager.getInstance().top() instanceof MenuScreen) {
				key(KeyEvent.KEYCODE_DPAD_CENTER);
				quiet = 0;
			}
		}
	}

	void stop() throws Exception {
		if (main != null) {
			main.stopEngine();
			frames(4);
			main = null;
		}
	}

	@After
	public void tearDown() throws Exception {
		stop();
	}

	static byte[][] blobs(GameState gs) {
		byte[][] b = new byte[gs.loadedSaveData.blobs.length][];
		for (int i = 0; i < b.length; i++) {
			b[i] = gs.loadedSaveData.blobs[i].clone();
		}
		return b;
	}

	@Test
	public void aSavedGameLoadsBackEveryBlob() throws Exception {
		GameState gs = newGame();
		frames(60);
		// The engine is stopped before the state is changed, so its thread cannot change the state
		// at the same time.
		stop();
		gs.player.money = 123456;
		gs.player.calendar[1] = 57;
		gs.player.calendar[4] = 2;
		gs.towns[1].population = 77;
		gs.requests[0].countdown = 33;
		gs.scriptRunners[2].programCounter = 5;
		// an item used up is saved as none held
		gs.units[3].adjustHp(1 - gs.units[3].getHp());
		gs.units[3].adjustHp(-1);
		GameState.saveSlot = 1;
		gs.saveGame(false);
		byte[][] saved = blobs(gs);
		int humans = gs.humans.size();
		int kind = gs.board.cells[5][5].typeIndex;
		// Slot saveSlot's date stamp is kept in ints[6 + saveSlot] as year * 10000 + calendar[3] *
		// 100 + calendar[2], with the year taken from calendar[4]. For example, calendar[3] 4 and
		// calendar[2] 15 in year 2 give 20415. Slot 0 stays -1, meaning empty.
		assertEquals(20000 + gs.player.calendar[3] * 100 + gs.player.calendar[2], gs.saveData.ints[7]);
		assertEquals(-1, gs.saveData.ints[6]);

		// a fresh start from the master data, then the slot is loaded over it
		gs.loadAll();
		gs.player.startNewGame();
		gs.loadGame(1, false);
		assertEquals(123456, gs.player.money);
		assertEquals(57, gs.player.calendar[1]);
		assertEquals(77, gs.towns[1].population);
		assertEquals(33, gs.requests[0].countdown);
		assertEquals(5, gs.scriptRunners[2].programCounter);
		assertEquals(1, gs.units[3].dead);
		assertEquals(humans, gs.humans.size());
		assertEquals(kind, gs.board.cells[5][5].typeIndex);
		// ints[10] records the slot last loaded or saved.
		assertEquals(1, gs.saveData.ints[10]);
		gs.saveGame(false);
		// Saving again must give byte-identical blobs, so a load and save lose nothing.
		for (int i = 0; i < saved.length; i++) {
			assertArrayEquals("blob " + i, saved[i], gs.loadedSaveData.blobs[i]);
		}
	}

	/** A building saved with more level entries than there are units now loads the fields after them as saved. */
	@Test
	public void aSaveWithMoreLevelsThanUnitsLoadsTheRestAsSaved() throws Exception {
		GameState gs = newGame();
		frames(60);
		stop();
		app.combat.Cell field = null;
		for (app.combat.Cell[] row : gs.board.cells) {
			for (app.combat.Cell c : row) {
				// The first cell with levels in row-major order.
				field = field == null && c.levels != null ? c : field;
			}
		}
		// Two level entries more than there are units. After the load only units.length are kept,
		// while hp and mode, written after them, must still read back as saved.
		field.levels = java.util.Arrays.copyOf(field.levels, gs.units.length + 2);
		field.hp = 77;
		field.mode = 3;
		int[] kinds = new int[gs.board.cells.length];
		for (int r = 0; r < kinds.length; r++) {
			// The last cell of each row shows that the cells read after the grown one are not
			// shifted.
			kinds[r] = gs.board.cells[r][gs.board.cells[r].length - 1].typeIndex;
		}
		GameState.saveSlot = 1;
		gs.saveGame(false);
		gs.loadAll();
		gs.player.startNewGame();
		gs.loadGame(1, false);
		app.combat.Cell again = gs.board.cells[field.row][field.col];
		assertEquals(gs.units.length, again.levels.length);
		assertEquals(77, again.hp);
		assertEquals(3, again.mode);
		for (int r = 0; r < kinds.length; r++) {
			assertEquals(kinds[r], gs.board.cells[r][gs.board.cells[r].length - 1].typeIndex);
		}
	}

	@Test
	public void theTitleContinuesTheLastSlotSavedFromTheMenu() throws Exception {
		GameState gs = newGame();
		closeDialogs();
		key(KeyEvent.KEYCODE_SOFT_LEFT); // セーブ
		key(KeyEvent.KEYCODE_DPAD_DOWN); // スロット2
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		key(KeyEvent.KEYCODE_DPAD_CENTER); // はい
		waitFor(() -> gs.saveData.ints[7] >= 0);
		stop();
		assertEquals(1, gs.saveData.ints[10]);
		// what the files hold: the system record and slot 2's game record (its player blob
		// starts with the name and the money)
		File dir = new File(gs.gameForm.app.getFilesDir(), "pelratra/onsen/store0");
		// File 0 holds the system record and file n holds the slot with saveSlot n - 1, so スロット2
		// is file 2.
		SaveSlots system = new SaveSlots(GameState.EMPTY_SLOTS, new int[0], new long[0], new String[0], new byte[0][]);
		system.load(java.nio.file.Files.readAllBytes(new File(dir, "0").toPath()));
		SaveSlots slot2 = new SaveSlots(GameState.EMPTY_SLOTS, new int[0], new long[0], new String[0], new byte[0][]);
		slot2.load(java.nio.file.Files.readAllBytes(new File(dir, "2").toPath()));
		java.io.ByteArrayInputStream player = new java.io.ByteArrayInputStream(slot2.blobs[0]);
		// The name is skipped; the money follows it.
		ralrarex.android.io.DataStreams.readString(player);
		long money = ralrarex.android.io.DataStreams.readLong(player);
		assertTrue(system.longs[2] > 0);

		// Main starts again on the same files: the title's つづきから loads slot 2
		GameState again = boot();
		assertNotSame(gs, again);
		// longs[2] of the system record holds the play time.
		assertEquals(system.longs[2], again.getPlayTime());
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		waitFor(() -> EngineManager.getInstance().getCurrent() instanceof GameForm);
		stop();
		assertEquals(1, GameState.saveSlot);
		int[] c = again.player.calendar;
		// The system record's ints[7] equals the loaded calendar in the date stamp form.
		assertEquals(system.ints[7], c[4] * 10000 + c[3] * 100 + c[2]);
		assertEquals(money, again.player.money);
	}

	@Test
	public void anEmptySlotIsNotContinuedAndTheRecordStartsAtItsDefaults() throws Exception {
		GameState gs = boot();
		File record = new File(main.getFilesDir(), "pelratra/onsen/store0/0");
		assertTrue(record.exists());
		int[] ints = gs.saveData.ints;
		// Defaults: ints[3], ints[4] and ints[15] are 3; ints[19] is 1; ints[10] is 0.
		assertArrayEquals(new int[] { 3, 3, 3, 1, 0 }, new int[] { ints[3], ints[4], ints[15], ints[19], ints[10] });
		assertArrayEquals(new int[] { -1, -1, -1, -1 }, new int[] { ints[6], ints[7], ints[8], ints[9] });
		assertArrayEquals(new long[] { 0, 0, 0, 0 }, gs.saveData.longs);
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		key(KeyEvent.KEYCODE_DPAD_CENTER); // つづきから with nothing saved
		frames(10);
		// With nothing saved the title stays and no transition starts.
		assertEquals("Task:5", EngineManager.getInstance().top().toString());
		assertNull(gs.transitionTiles);
	}

	@Test
	public void theAutoSlotSavesAtTheEndOfADayAndIsCleared() throws Exception {
		GameState gs = newGame();
		stop();
		GameState.saveSlot = 1;
		// One updateTurn from 249 ends the day and writes the auto slot, file 4.
		gs.player.calendar[0] = 249;
		gs.player.updateTurn();
		assertTrue(gs.saveData.ints[9] > 0);
		// The auto save leaves slot 1's date stamp empty.
		assertEquals(-1, gs.saveData.ints[7]);
		File auto = new File(gs.gameForm.app.getFilesDir(), "pelratra/onsen/store0/4");
		assertTrue(auto.exists());
		gs.clearAutoSave();
		assertFalse(auto.exists());
		assertEquals(-1, gs.saveData.ints[9]);
	}

	@Test
	public void aSettingIsKeptInTheRecord() throws Exception {
		GameState gs = newGame();
		closeDialogs();
		system(2); // 設定
		key(KeyEvent.KEYCODE_DPAD_DOWN); // 効果音量
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		key(KeyEvent.KEYCODE_DPAD_DOWN); // サイドパネル
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		stop();
		// Both settings went up one step from their defaults, 3 and 1.
		assertEquals(4, gs.saveData.ints[4]);
		assertEquals(2, gs.saveData.ints[19]);
		// the next start reads them back, and effects sound at the kept volume
		GameState again = boot();
		stop();
		assertEquals(4, again.saveData.ints[4]);
		assertEquals(2, again.saveData.ints[19]);
		again.playSound(7);
		// Each volume step is 51 of 255: step 4 gives 204 / 255 = 0.8.
		assertEquals(4 * 51 / 255f, volume(again.soundSet.sounds[7]), 1e-4);
	}

	/** Opens システム in the command menu and takes its row (0 セーブ, 1 ロード, 2 設定). */
	void system(int row) throws Exception {
		key(KeyEvent.KEYCODE_SOFT_RIGHT); // メニュー
		// Four downs reach システム.
		for (int i = 0; i < 4; i++) {
			key(KeyEvent.KEYCODE_DPAD_DOWN);
		}
		key(KeyEvent.KEYCODE_DPAD_CENTER); // システム
		for (int i = 0; i < row; i++) {
			key(KeyEvent.KEYCODE_DPAD_DOWN);
		}
		key(KeyEvent.KEYCODE_DPAD_CENTER);
	}

	@Test
	public void theLoadMenuRestoresASlotOverTheRunningGame() throws Exception {
		GameState gs = newGame();
		closeDialogs();
		key(KeyEvent.KEYCODE_SOFT_LEFT); // セーブ
		key(KeyEvent.KEYCODE_DPAD_CENTER); // スロット1
		key(KeyEvent.KEYCODE_DPAD_CENTER); // はい
		key(KeyEvent.KEYCODE_DPAD_CENTER); // セーブしました
		waitFor(() -> gs.saveData.ints[6] >= 0);
		int saved = gs.saveData.ints[6];
		// Set while the engine runs; the load must bring back the saved money.
		gs.player.money = 777777777; // a fortune made meanwhile, which the load takes back
		system(1); // ロード
		key(KeyEvent.KEYCODE_DPAD_CENTER); // スロット1
		key(KeyEvent.KEYCODE_DPAD_CENTER); // はい
		waitFor(() -> gs.player.money < 777000000);
		stop();
		int[] c = gs.player.calendar;
		assertEquals(saved, c[4] * 10000 + c[3] * 100 + c[2]);
		// Loading スロット1 makes saveSlot 0.
		assertEquals(0, GameState.saveSlot);
	}

	static float volume(Sound s) throws Exception {
		Field f = Sound.class.getDeclaredField("player");
		f.setAccessible(true);
		return shadowOf((MediaPlayer) f.get(s)).getLeftVolume();
	}

	@Test
	public void soundsPlayAtTheSetVolumeAndAreMutedAtZero() throws Exception {
		GameState gs = boot();
		stop();
		GameState.setVolume(1, 2);
		gs.playSound(7);
		// Step 2 gives 102 / 255 = 0.4, and step 0 silences a sound already playing.
		assertEquals(102 / 255f, volume(gs.soundSet.sounds[7]), 1e-4);
		GameState.setVolume(1, 0);
		assertEquals(0f, volume(gs.soundSet.sounds[7]), 1e-4);
		GameState.setVolume(0, 5);
		gs.playBgm(1);
		// Sound 1 is in state 2 after playBgm(1). Starting bgm 0 puts sound 1 in state 1 and sound
		// 0 in state 2.
		assertEquals(2, gs.soundSet.sounds[1].getState());
		assertEquals(1f, volume(gs.soundSet.sounds[1]), 1e-4);
		gs.playBgm(0);
		assertEquals(1, gs.soundSet.sounds[1].getState());
		assertEquals(2, gs.soundSet.sounds[0].getState());
	}

	@Test
	public void theTitleOpensTheTownThroughTheTransition() throws Exception {
		GameState gs = boot();
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertNotNull(gs.transitionTiles);
		assertEquals("Task:5", EngineManager.getInstance().top().toString());
		waitFor(() -> EngineManager.getInstance().getCurrent() instanceof GameForm);
		waitFor(() -> gs.transitionTiles == null);
		assertEquals(2, gs.soundSet.sounds[0].getState());
	}

	@Test
	public void effectsShakeAndTheMessageLogRunToTheirEnd() throws Exception {
		GameState gs = boot();
		stop();
		Colors g = Image.create(240, 320).getGraphics();
		// an effect sounds on its first frame and goes after its last; a popup lives its frames
		gs.queueEffect(1, 100, 100, 0);
		gs.queueNumberPopup(5, 50, 50);
		// 100 rounds is a guard; the queue must empty before it runs out.
		for (int i = 0; i < 100 && gs.queuedDraws.size() > 0; i++) {
			gs.updateEffects();
			gs.drawEffects(g);
		}
		// Effect 1 plays sound 15.
		assertEquals(2, gs.soundSet.sounds[15].getState());
		assertEquals(0, gs.queuedDraws.size());
		// a shake swings the view and dies away
		gs.startShake(8);
		int widest = 0;
		for (int i = 0; i < 300; i++) {
			gs.updateShake();
			widest = Math.max(widest, Math.abs(gs.viewOffsetY));
		}
		assertTrue(widest > 0);
		assertEquals(0, gs.viewOffsetY);
		// a money popup's comma marks fall between its digits, left of the currency mark's end
		Image money = Image.create(80, 30);
		GameState.drawDigits(money.getGraphics(), "\\1,000", 25, 10, 10, 0, (byte) 0);
		for (int x = 50; x < 80; x++) {
			for (int y = 0; y < 30; y++) {
				// Columns 50-79 must stay fully transparent.
				assertEquals(x + "," + y, 0, money.getBitmap().getPixel(x, y) >>> 24);
			}
		}
		// six log lines scroll up until the last three rest on the box's rows
		gs.saveData.ints[15] = 1;
		gs.clearMessages();
		for (int i = 0; i < 6; i++) {
			gs.addMessage("line " + i);
		}
		// startMessageScroll returns false with these six lines queued.
		assertFalse(gs.startMessageScroll());
		for (int i = 0; i < 60; i++) {
			gs.updateMessages();
			gs.drawMessages(g, 200);
		}
		assertEquals(3, gs.messages.size());
		for (int i = 0; i < 3; i++) {
			Object[] line = (Object[]) gs.messages.elementAt(i);
			assertEquals("line " + (i + 3), line[0]);
			// The three remaining lines rest 16 pixels apart, at y 0, 16 and 32.
			assertEquals(i * 16, ((int[]) line[1])[0]);
		}
	}
}
