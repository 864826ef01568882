package app.research;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import android.graphics.Matrix;
import android.view.KeyEvent;

import ralrarex.android.engine.Engine;
import ralrarex.android.engine.Entity;
import ralrarex.android.input.InputEvent;
import ralrarex.android.ui.Colors;
import ralrarex.android.ui.Display;
import ralrarex.android.ui.IApplication;
import stage.GameScene;
import stage.InputPanel;
import stage.SidePanel;

/**
 * The engine: the entities of the game, a stack with the current one (the screen the others
 * were opened over) at the bottom and the focused one on top. Main's loop ticks it once a frame
 * while it holds any: a tick enters the entities added since the last, hands the posted events
 * and the touches over, updates the top entity, and ends the frame (Display.nextFrame), which
 * draws the entities bottom up through the main panel.
 */
public final class EngineManager implements Engine {
	/**
	 * Created on first use in getInstance, which is synchronized.
	 */
	private static EngineManager instance;

	/** The entities, bottom first. */
	private final Vector entities = new Vector();

	/** Entities added and not entered yet. */
	private final Vector entering = new Vector();

	/** Events waiting for the next tick: {entity, type}. */
	private final Vector events = new Vector();

	/** Matrices of the canvases begun and not ended yet. */
	private final Vector begun = new Vector();

	private final Random random = new Random();

	/** 1 while Main's loop has the engine suspended for a tick. */
	private int suspended;

	/** A shutdown asked for while suspended, done on resume. */
	private boolean shutdownPending;

	private EngineManager() {
	}

	public static synchronized EngineManager getInstance() {
		if (instance == null) {
			instance = new EngineManager();
		}
		return instance;
	}

	/** Seeds the engine's random numbers. */
	public void setSeed(long seed) {
		random.setSeed(seed);
	}

	// ---- the entities

	/** Number of entities held; Main's loop runs while there is any. */
	public int taskCount() {
		return entities.size();
	}

	/** The entity at index i, 0 being the bottom (current) one. */
	public Entity getEntity(int i) {
		return (Entity) entities.elementAt(i);
	}

	/** The bottom entity, which the others were opened over; null when none. */
	public Entity getCurrent() {
		return entities.isEmpty() ? null : (Entity) entities.firstElement();
	}

	/** The top screen; null when none. */
	public GameScreen top() {
		for (int i = entities.size() - 1; i >= 0; i--) {
			if (entities.elementAt(i) instanceof GameScreen) {
				return (GameScreen) entities.elementAt(i);
			}
		}
		return null;
	}

	/** The top entity when it has been entered and is ready for input; else null. */
	public Entity getFocused() {
		if (entities.isEmpty()) {
			return null;
		}
		Entity e = (Entity) entities.lastElement();
		// An unentered top entity, or a screen that is not ready, has no focus. Touches and
		// postToFocused then go nowhere.
		if (entering.contains(e) || (e instanceof GameScreen && !((GameScreen) e).isFinished())) {
			return null;
		}
		return e;
	}

	/** Whether child is owner itself or was put over it: both held, child at or above owner. */
	public boolean contains(Entity owner, Entity child) {
		int o = entities.indexOf(owner);
		int c = entities.indexOf(child);
		// o >= 0 makes sure the owner is held, so a child that is not held (-1) always fails.
		return o >= 0 && c >= o;
	}

	/** Puts the entity on top; it is entered at the start of the next tick. */
	public void add(Entity e) {
		entities.addElement(e);
		// The entity stays in entering until its onEnter returns true. Until then it is neither
		// drawn nor updated.
		entering.addElement(e);
	}

	/** Takes the entity (a menu, or the finished start) out of the engine, with the events posted to it. */
	public void remove(Entity e) {
		removeEntity(e);
	}

	private void removeEntity(Entity e) {
		entities.removeElement(e);
		entering.removeElement(e);
		// The loop removes backwards so the indexes still to visit stay valid.
		for (int i = events.size() - 1; i >= 0; i--) {
			if (((Object[]) events.elementAt(i))[0] == e) {
				events.removeElementAt(i);
			}
		}
	}

	/** The state of entity i for an error report: its toString(). */
	public String getLog(int i) {
		return String.valueOf(entities.elementAt(i));
	}

	/** Drops every entity and every event. */
	public void clearQueue() {
		entities.removeAllElements();
		entering.removeAllElements();
		events.removeAllElements();
	}

	/**
	 * Puts the task that restarts the game after the error: on its tick it leaves its place to a
	 * new start Task.
	 */
	public void enqueueError(final WrappedException error) {
		add(new GameScreen(0) {
			@Override
			public boolean update() {
				// The error entity takes itself out here and returns true, so tick() does not
				// remove it a second time.
				removeEntity(this);
				add(new Task());
				return true;
			}

			@Override
			public String toString() {
				return "error:" + error.getCause();
			}
		});
	}

	/** True while an unfinished Task is the current entity (the game is starting). */
	public boolean isRunning() {
		Entity e = getCurrent();
		// Entity type 5 is taken to be a Task.
		return e != null && e.type == 5 && !((Task) e).isFinished();
	}

	// ---- the frame

	/** Posts event code (the type code << 16) to the current entity for the next tick. */
	public void postEvent(int code) {
		Entity e = getCurrent();
		if (e != null) {
			// postEvent shifts the code into the event number. postToFocused passes its type as
			// given.
			events.addElement(new Object[] { e, Integer.valueOf(code << 16) });
		}
	}

	/** Posts an event type to the focused entity for the next tick. */
	public void postToFocused(int type) {
		Entity e = getFocused();
		if (e != null) {
			events.addElement(new Object[] { e, Integer.valueOf(type) });
		}
	}

	/**
	 * Marks the engine suspended for the duration of a tick: a shutdown asked for meanwhile
	 * waits until resumeAll. Returns the state to give resumeAll.
	 */
	public synchronized int suspendAll() {
		// The previous state is returned, so nested suspends put it back in order.
		int old = suspended;
		suspended = 1;
		return old;
	}

	/** Puts back the state suspendAll returned; a shutdown asked for meanwhile is done now. */
	public synchronized void resumeAll(int state) {
		suspended = state;
		// A pending shutdown runs only once the state is back to 0.
		if (suspended == 0 && shutdownPending) {
			shutdownPending = false;
			clearQueue();
		}
	}

	/** Ends the engine: every entity goes, so Main's loop ends. */
	public synchronized void shutdown() {
		if (suspended != 0) {
			shutdownPending = true;
		} else {
			clearQueue();
		}
	}

	/**
	 * One frame: enters the entities added, hands over the events and the touches, updates the
	 * top entity (taken out when its update returns false) and ends the frame on the Display.
	 */
	public void tick() throws IOException, InterruptedException {
		// size() is read on each pass, so entities an onEnter adds are entered in this same tick.
		for (int i = 0; i < entities.size(); i++) {
			Entity e = (Entity) entities.elementAt(i);
			if (entering.contains(e) && (!(e instanceof GameScreen) || ((GameScreen) e).onEnter())) {
				entering.removeElement(e);
			}
		}
		// Events posted while handling one are handled in this same tick. Events for an entity no
		// longer held are dropped.
		while (!events.isEmpty()) {
			Object[] ev = (Object[]) events.firstElement();
			events.removeElementAt(0);
			if (ev[0] instanceof GameScreen && entities.contains(ev[0])) {
				GameScreen s = (GameScreen) ev[0];
				int type = ((Integer) ev[1]).intValue();
				// An event with no parameter in its low bits passes 0.
				s.onKey(type, s.resolveRange(type, 0));
			}
		}
		Display display = Display.getInstance();
		InputEvent evt;
		while ((evt = display.pollEvent()) != null) {
			dispatch(evt);
		}
		GameScreen top = top();
		// The top screen is not updated before it has been entered. update() returning false takes
		// it out.
		if (top != null && !entering.contains(top) && !top.update()) {
			removeEntity(top);
		}
		display.nextFrame();
	}

	/**
	 * A touch: the side panel takes those on its keys, the main panel those on its buttons; the
	 * rest go, in view coordinates, to the focused screen and on down while acceptsEvent passes
	 * them.
	 */
	private void dispatch(InputEvent evt) {
		SidePanel side = GameScene.sidePanel;
		if (side != null && side.take(evt)) {
			return;
		}
		InputPanel panel = GameScene.mainPanel;
		if (panel == null) {
			return;
		}
		InputEvent v = panel.take(evt);
		// A null means the panel kept the touch.
		if (v == null || getFocused() == null) {
			return;
		}
		// From the top down, stopping at the first screen that keeps the touch. Entities that are
		// not screens are passed over.
		for (int i = entities.size() - 1; i >= 0; i--) {
			Object e = entities.elementAt(i);
			if (e instanceof GameScreen && !((GameScreen) e).acceptsEvent(v)) {
				break;
			}
		}
	}

	/** Draws the entities bottom up (the main panel calls it with view coordinates). */
	public void render(Colors g) {
		for (int i = 0; i < entities.size(); i++) {
			Object e = entities.elementAt(i);
			// Screens not yet entered are not drawn.
			if (e instanceof GameScreen && !entering.contains(e)) {
				((GameScreen) e).render(g);
			}
		}
	}

	/** Starts drawing into an off-screen canvas: its state is kept until end. */
	public Colors begin(Colors canvas) {
		begun.addElement(new Object[] { canvas, canvas.getMatrix() });
		return canvas;
	}

	/** Ends drawing into the canvas begun: its matrix comes back, its clip goes. */
	public void end(Colors canvas) {
		// The newest bracket of that canvas is closed first, so nested begins unwind in reverse
		// order.
		for (int i = begun.size() - 1; i >= 0; i--) {
			Object[] b = (Object[]) begun.elementAt(i);
			if (b[0] == canvas) {
				begun.removeElementAt(i);
				canvas.setMatrix((Matrix) b[1]);
				canvas.resetClip();
				return;
			}
		}
	}

	/** Presses and releases the keys (bits), as the keypad would: they count as pressed next frame. */
	public void pushKey(int keys) {
		// Down and up happen in one call, like a single press of the keypad.
		pressKeys(keys, true);
		pressKeys(keys, false);
	}

	/** Puts the keys (bits) down or up through the application's key handling. */
	public static void pressKeys(int keys, boolean down) {
		IApplication app = IApplication.getInstance();
		if (app == null) {
			return;
		}
		// Each set bit is pressed on its own. Bits with no Android key are skipped.
		for (int bit = 0; bit < 32; bit++) {
			if ((keys & (1 << bit)) == 0) {
				continue;
			}
			int code = keyCode(1 << bit);
			if (code == KeyEvent.KEYCODE_UNKNOWN) {
				continue;
			}
			if (down) {
				app.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
			} else {
				app.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
			}
		}
	}

	/** The Android key that gives the key bit. */
	private static int keyCode(int key) {
		switch (key) {
		case 0x10000:
			return KeyEvent.KEYCODE_DPAD_LEFT;
		case 0x20000:
			return KeyEvent.KEYCODE_DPAD_UP;
		case 0x40000:
			return KeyEvent.KEYCODE_DPAD_RIGHT;
		case 0x80000:
			return KeyEvent.KEYCODE_DPAD_DOWN;
		case 0x100000:
			return KeyEvent.KEYCODE_DPAD_CENTER;
		case 0x200000:
			return KeyEvent.KEYCODE_SOFT_LEFT;
		case 0x400000:
			return KeyEvent.KEYCODE_SOFT_RIGHT;
		default:
			return KeyEvent.KEYCODE_UNKNOWN;
		}
	}
}
