package app.research;

import java.io.IOException;
import java.io.UncheckedIOException;

import app.combat.SaveData;
import game.core.GameState;
import ralrarex.android.io.ResourceFile;
import ralrarex.android.storage.ResourceLocator;
import ralrarex.android.ui.Colors;
import ralrarex.android.ui.Display;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.util.SaveSlots;
import stage.InputPanel;

/**
 * The start of the game (entity type 5): it runs the start's steps one by one, one each frame
 * and one more for each event 30 that Main's loop posts while it is unfinished.
 */
public class Task extends GameScreen {
	/** Event that Main's loop posts to an unfinished task. */
	public static final int EVENT_STEP = 30;

	/** Steps of the start, run in this order. */
	protected static final int STEP_SYSTEM_RECORD = 0;
	protected static final int STEP_STATIC_CLASSES = 1;
	protected static final int STEP_MASTER_DATA = 2;
	protected static final int STEP_PROGRESS = 3;
	/**
	 * Sprites load before the title step because render reads uiSprites' bounds once step reaches
	 * STEP_TITLE.
	 */
	protected static final int STEP_SPRITES = 4;
	protected static final int STEP_TITLE = 5;
	protected static final int STEP_COUNT = 6;

	/** The title's rows: a new game, and continuing the last slot's newest record. */
	private static final String[] TITLE_ROWS = { "はじめから", "つづきから" };

	/** The title's cursor row. */
	private int cursor;

	/** Set once the title's choice is made: the transition tiles close over the title. */
	private boolean leaving;

	/** The next step to run; STEP_COUNT when all have run. */
	protected int step;

	/**
	 * Type 5 marks a task among the engine's entities.
	 */
	public Task() {
		super(0);
		type = 5;
	}

	/** True once every step has run. */
	@Override
	public boolean isFinished() {
		// At or past STEP_COUNT counts as finished, so extra advances stay harmless.
		return step >= STEP_COUNT;
	}

	@Override
	public boolean update() throws IOException, InterruptedException {
		// Every step but the title runs once per frame and never waits.
		if (step != STEP_TITLE) {
			advance();
			return true;
		}
		if (leaving) {
			// once the tiles cover the title the town screen takes over and opens them
			// (GameForm.update runs only when GameState.updateFadeOut has dropped them)
			if (GameState.getInstance().updateFadeIn()) {
				// The step moves past STEP_TITLE to STEP_COUNT, so isFinished turns true once the
				// town screen replaces this task.
				step++;
				renderer.remove(this);
				renderer.add(GameState.getInstance().gameForm);
			}
			return true;
		}
		cursor = GameState.moveListCursor(cursor, 0, TITLE_ROWS.length, TITLE_ROWS.length, false)[0];
		if (Display.getInstance().isPressed(0x100000) || GameState.isMenuKeyPressed(1)) {
			start(cursor);
		}
		return true;
	}

	/**
	 * The title's choice: a new game (a fresh colony on the board the data gives) or the last
	 * slot's newer record, manual or auto; then the town screen. False when there is nothing to
	 * continue.
	 */
	private boolean start(int row) throws IOException {
		GameState gs = GameState.getInstance();
		// The slot comes from the system record. Its manual count is ints[6 + slot] and its auto
		// count is ints[8 + slot].
		int slot = gs.saveData.ints[10];
		// The auto record wins only when its count is strictly higher. For example, manual 3 and
		// auto 5 loads auto, while equal counts load manual.
		boolean auto = gs.saveData.ints[8 + slot] > gs.saveData.ints[6 + slot];
		if (row == 1) {
			// Both counts below zero means the slot holds nothing. The choice is refused and
			// leaving stays false, so the title stays.
			if (Math.max(gs.saveData.ints[6 + slot], gs.saveData.ints[8 + slot]) < 0) {
				return false;
			}
			gs.loadGame(slot, auto);
		} else {
			// a new game replaces the game whose progress the auto slots hold
			gs.clearAutoSave();
			gs.player.startNewGame();
			gs.player.playerName = GameState.getDefaultName();
			gs.loadedSaveData = new SaveSlots(GameState.DEFAULT_SLOTS, GameState.DEFAULT_COUNTS,
					GameState.DEFAULT_LONGS, GameState.DEFAULT_NAMES, GameState.DEFAULT_BLOBS);
			for (int i = 0; i < gs.units.length; i++) {
				gs.units[i].reset();
			}
			gs.board.refreshLinks(true);
			// the ship stands at the home colony, where startMission would land it
			SaveData home = gs.grid[gs.towns[0].tileY][gs.towns[0].tileX];
			// The position is in 1/4096 pixels, so the shift by 12 multiplies by 4096. For
			// example, posX 100 gives (100 + 20) << 12 = 491520.
			gs.player.position.set((home.posX + 20) << 12, (home.posY + 9) << 12);
			gs.player.targetIndex = home.townIndex;
			gs.player.missionState = 0;
			gs.gameForm.focusHome();
		}
		gs.playBgm(0);
		gs.startTransition(0);
		// Set last, so a failed load leaves the title taking input.
		leaving = true;
		return true;
	}

	@Override
	public void render(Colors g) {
		super.render(g);
		if (step != STEP_TITLE) {
			return;
		}
		int bar = GameState.getInstance().uiSprites.sprites[0].getBounds()[3];
		GameState.drawDialog(g, 0, "タイトル", 160, bar + 16 + TITLE_ROWS.length * 16, 0, false);
		for (int i = 0; i < TITLE_ROWS.length; i++) {
			int y = bar + 8 + i * 16;
			g.setColor(30, 30, 30);
			g.drawString(TITLE_ROWS[i], 32, y);
			GameState.drawCursorAt(g, i == cursor, 32, y, 112, 16, 3);
			InputPanel.addArea(g, 4, 8, y, 144, 16, (1 << 16) | i);
		}
		GameState.getInstance().drawTransition(g);
		// Puts the offset back to zero after the dialog and transition.
		g.translate(0, 0);
	}

	@Override
	public void onKey(int type, int param) {
		// Title taps arrive as (1 << 16) | row, from the areas that render registers.
		if (step == STEP_TITLE && !leaving && (type >>> 16) == 1) {
			// a tapped title row
			cursor = type & 0xFFFF;
			try {
				start(cursor);
			} catch (IOException e) {
				// onKey cannot throw a checked exception, so the IOException goes out unchecked.
				throw new UncheckedIOException(e);
			}
		} else if ((type >>> 16) == EVENT_STEP) {
			try {
				advance();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		} else {
			super.onKey(type, param);
		}
	}

	/** Runs the next step, if one is left. */
	protected void advance() throws IOException {
		// Step events that come after the last step do nothing.
		if (isFinished()) {
			return;
		}
		GameState gs = GameState.getInstance();
		switch (step) {
		case STEP_SYSTEM_RECORD:
			// the system record, or a fresh one written out when none is saved yet
			if (!gs.loadSaveData()) {
				gs.resetSaveData();
				gs.writeSaveData();
			}
			// the effects' volume from the record (Main.setScreen sets the music's)
			GameState.setVolume(1, gs.saveData.ints[4]);
			break;
		case STEP_STATIC_CLASSES:
			GameState.initStaticClasses();
			break;
		case STEP_MASTER_DATA:
			gs.loadAll();
			break;
		case STEP_PROGRESS:
			gs.restoreProgress();
			break;
		case STEP_TITLE:
			// the title waits for the player's choice
			return;
		case STEP_SPRITES:
			// the sprite sets and the sounds, each from the resource group its number names
			gs.uiSprites = load(0);
			gs.figureSprites = load(1);
			gs.portraitSprites = load(2);
			gs.enemySprites = load(4);
			gs.backgroundSprites = load(6);
			gs.effectSprites = load(8);
			gs.iconSprites = load(10);
			gs.spaceSprites = load(11);
			gs.statusSprites = load(12);
			gs.soundSet = load(14);
			gs.mapSprites = load(15);
			gs.vehicleSprites = load(17);
			break;
		default:
			break;
		}
		step++;
	}

	/** The sprite set of resource group n (store 1, record n): the entry "<group>.txt" of its archive. */
	private static SpriteSet load(int n) throws IOException {
		// Group n is both the record number in store 1 and the index into RESOURCE_GROUPS[1].
		return SpriteSet.load(new ResourceFile(ResourceLocator.open(1).read(n)), GameState.RESOURCE_GROUPS[1][n] + ".txt");
	}

	@Override
	public String toString() {
		return "Task:" + step;
	}
}
