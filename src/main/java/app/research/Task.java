package app.research;

import java.io.IOException;
import java.io.UncheckedIOException;

import game.core.GameState;
import ralrarex.android.io.ResourceFile;
import ralrarex.android.storage.ResourceLocator;
import ralrarex.android.ui.SpriteSet;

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
	protected static final int STEP_SPRITES = 4;
	protected static final int STEP_COUNT = 5;

	/** The next step to run; STEP_COUNT when all have run. */
	protected int step;

	public Task() {
		super(0);
		type = 5;
	}

	/** True once every step has run. */
	@Override
	public boolean isFinished() {
		return step >= STEP_COUNT;
	}

	@Override
	public boolean update() throws IOException, InterruptedException {
		advance();
		return true;
	}

	@Override
	public void onKey(int type, int param) {
		if ((type >>> 16) == EVENT_STEP) {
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
		case STEP_SPRITES:
			// the sprite sets and the sounds, each from the resource group its number names
			gs.uiSprites = load(0);
			gs.listSprites = load(1);
			gs.hudSprites = load(2);
			gs.menuSprites = load(4);
			gs.barSprites = load(6);
			gs.bodySprites = load(8);
			gs.iconSprites = load(10);
			gs.panelSprites = load(11);
			gs.statusSprites = load(12);
			gs.soundSet = load(14);
			gs.mapSprites = load(15);
			gs.boxSprites = load(17);
			break;
		default:
			break;
		}
		step++;
	}

	/** The sprite set of resource group n (store 1, record n): the entry "<group>.txt" of its archive. */
	private static SpriteSet load(int n) throws IOException {
		return SpriteSet.load(new ResourceFile(ResourceLocator.open(1).read(n)), GameState.RESOURCE_GROUPS[1][n] + ".txt");
	}

	@Override
	public String toString() {
		return "Task:" + step;
	}
}
