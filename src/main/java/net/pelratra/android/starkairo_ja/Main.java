package net.pelratra.android.starkairo_ja;

import android.os.Bundle;

import app.research.EngineManager;
import app.research.Task;
import app.research.WrappedException;

import game.core.GameState;

import ralrarex.android.engine.Engine;
import ralrarex.android.engine.Entity;
import ralrarex.android.storage.ResourceLocator;
import ralrarex.android.io.ResourceFile;
import ralrarex.android.io.StringUtil;
import ralrarex.android.io.StringUtils;
import ralrarex.android.ui.Colors;
import ralrarex.android.ui.Display;
import ralrarex.android.ui.GameException;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.MessageBox;
import ralrarex.android.ui.Screen;
import ralrarex.android.ui.ScreenManager;

public class Main extends IApplication {
	public static Screen currentScreen;
	public static int countdown;

    public Main() {
    }
    
	public static void setScreen(Screen nextScreen) {
		final GameState gs = GameState.getInstance();		
		final ScreenManager sm = ScreenManager.getInstance();
		currentScreen = nextScreen;
		// Every screen change restarts the countdown, so the automatic clear below only follows 21
		// frames spent in mode 3 or 0 after the latest change.
		countdown = 20;
		if (currentScreen == null) {
			// With no screen, the music channel's volume is the music setting stats[3] times 51;
			// a value of 2 gives a volume of 102.
			sm.setVolume(0, gs.saveData.ints[3] * 51);
		} else {
			sm.setVolume(0, 0);
		}
	}

	@Override
	protected final void runGameLoop() {
		final GameState gs = GameState.getInstance();	
		final Display displayer = Display.getInstance();
		displayer.setBackground(Colors.rgb(70, 28, 142));
		final EngineManager mgr = EngineManager.getInstance();
    	displayer.setApplication(this);
		mgr.setSeed(gs.seed);
		
		// init resource
		{
			ResourceFile f = null;
			try {
				f = new ResourceFile(ResourceLocator.open(1).read(18));
				
				// load soft key
				{
					String[] lines = StringUtil.readLines(f, "softkey.txt");
					if (lines != null) {
						String[][] contents = new String[lines.length][];
						for (int i = 0; i < contents.length; i++) {
							contents[i] = StringUtil.split(lines[i], "\t", false, false);
						}
						
						StringUtils.loadSoftKeys(contents);
					}
				}
				
				// load text
				{
					String[] lines = StringUtil.readLines(f, "text.txt");
					if (lines != null) {
						String[][] contents = new String[lines.length][];
						for (int i = 0; i < contents.length; i++) {
							// Literal backslash-n pairs become real line breaks before splitting,
							// so a text entry can span lines without breaking the tab layout.
							lines[i] = StringUtil.replaceAll(lines[i], "\\n", "\n");
							contents[i] = StringUtil.split(lines[i], "\t", false, false);
						}
						
						StringUtils.loadTexts(contents);
					}
				}
			} catch (Exception ioe) {
			} finally {
				if (f != null) {
					f.close();
				}
			}
		}
		
		// game loop
		try {
			// dispatch all events
			while (mgr.taskCount() > 0) {
				// The mode returned here goes back to resumeAll after the tick, also when a
				// GameException ends it.
				int restoreMode = mgr.suspendAll();
				try {
					if (gs.saveData != null && gs.saveData.ints[11] == 0) {
						Entity current = mgr.getCurrent();
						if (current != null && current.type == 5
								&& !((Task)current).isFinished()) {
							mgr.postEvent(Task.EVENT_STEP);
						}
					}
					mgr.tick();
					mgr.resumeAll(restoreMode);
					// Both indices wrap modulo the wheel length, so with SHAKE_TABLE.length 24 they run 0
					// to 23 and never leave the array.
					GameState.shakeIndex = (GameState.shakeIndex + 1) % GameState.SHAKE_TABLE.length;
					GameState.cursorSlot = (GameState.cursorSlot + 1) % GameState.SHAKE_TABLE.length;
					
					// clear frame based flags
					for (int i = 0; i < GameState.playedThisFrame.length; i++) {
						GameState.playedThisFrame[i] = false;
					}
				} catch (GameException ge) {
					// ignored
					mgr.resumeAll(restoreMode);
				}
				// count down while the current screen is in mode 3 or 0
				if (currentScreen != null
						&& (currentScreen.getMode() == 3
								|| currentScreen.getMode() == 0)) {
					// Post-decrement: with countdown at 20 the screen is cleared on the 22nd
					// qualifying frame, when the value checked has already gone below zero; frames
					// in other modes do not count.
					if (countdown-- <= 0) {
						setScreen(null);
					}
				}
			}
		} catch (final Throwable t) {
			t.printStackTrace();
			
			final MessageBox mb;
			boolean restart = false;
			if (gs.loadedSaveData == null) {
				mb = new MessageBox(0, "\uff74\uff97\uff70");
				mb.setMessage("\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002");
				mb.show();
				
				if ((displayer.getFlags() & 0x800) != 0) {
					restart = true;
				} else {
					restart = false;
				}
			} else {
				String log = "";
				for (int i = 0; i < mgr.taskCount(); i++) {
					log += mgr.getLog(i);
					log += "\n";
				}
				// The error text is appended to strings[10] and cut to its last 1024
				// characters, so only the newest entries survive the save.
				gs.saveData.strings[10] += t.toString() + ":" + log;
				
				// cut string to [last 1024 chars]
				if (gs.saveData.strings[10].length() > 1024) {
					gs.saveData.strings[10]
					                          = gs.saveData.strings[10].substring(
					                        		  gs.saveData.strings[10].length() - 1024);
				}
				try {
					gs.writeSaveData();
				} catch (Exception ioe) {
				}
				
				mb = new MessageBox(0, "\uff74\uff97\uff70");
				mb.setMessage("\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002");
				mb.show();
				if ((displayer.getFlags() & 0x800) != 0) {
					restart = true;
				} else {
					restart = false;
				}
			}
			
			// Restart enqueues the wrapped error on an emptied queue and ticks until no task is
			// left; exceptions inside those ticks are ignored.
			if (restart) {
				mgr.clearQueue();
				mgr.enqueueError(new WrappedException(t));
				while (mgr.taskCount() > 0) {
					try {
						mgr.tick();
					} catch (Exception e) {
					}
				}
			}
		}
		
		// Reached after a normal end of the loop and after error handling alike.
		exitGame();
	}

	@Override
	public final void stopEngine() {
		EngineManager.getInstance().shutdown();
	}

	@Override
	public final Engine getEngine() {
		return EngineManager.getInstance();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The game state boots once the activity has its context (its assets and files).
		setScreen(this);
		super.onCreate(savedInstanceState);
	}
}
