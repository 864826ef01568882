package app.research;

import java.io.IOException;

import game.core.GameState;
import ralrarex.android.engine.Entity;
import ralrarex.android.input.InputEvent;
import ralrarex.android.ui.Colors;
import ralrarex.android.ui.IApplication;
import stage.InputPanel;

/**
 * A screen that EngineManager holds (GameForm, Task, the menus). The engine enters it once
 * (onEnter), hands it the events posted to it (onKey) and the touches on the game view
 * (acceptsEvent), updates the top screen once a frame (update) and draws the screens from the
 * bottom up (render).
 *
 * An event type carries the event's number in its high 16 bits and a parameter in its low 16
 * bits; resolveRange takes the parameter out.
 */
public abstract class GameScreen extends Entity {
	/** The game view (the main panel) the screen is drawn in. */
	public InputPanel screen;

	/** Set when the screen is entered. */
	public GameState gameState;

	/** The engine: brackets off-screen drawing and presses keys. */
	public EngineManager renderer;

	public IApplication app;

	/** The mode the screen shows in; 2 is the full game view (town and map). */
	public int targetMode;

	public GameScreen(int mode) {
		// mode is the Entity field. targetMode starts equal to it.
		this.mode = mode;
		this.targetMode = mode;
		this.screen = InputPanel.getInstance();
		this.renderer = EngineManager.getInstance();
		this.app = IApplication.getInstance();
	}

	public int getMode() {
		return mode;
	}

	/** The parameter in the low 16 bits of an event type, or low when it carries none. */
	public int resolveRange(int high, int low) {
		// For example, (1 << 16) | 3 gives 3. A parameter of 0 cannot be told apart from none, so
		// low is returned instead.
		int param = high & 0xffff;
		return param != 0 ? param : low;
	}

	/**
	 * Called once when the engine takes the screen in, before its first update. False asks to
	 * be called again next frame.
	 */
	public boolean onEnter() throws IOException {
		// Overrides call this first, because it sets gameState.
		gameState = GameState.getInstance();
		screen = InputPanel.getInstance();
		return true;
	}

	/** One frame of the screen's work. False ends the screen: the engine takes it out. */
	public boolean update() throws IOException, InterruptedException {
		return true;
	}

	/** Whether the screen is ready to take input; the engine focuses only a ready screen. */
	public boolean isFinished() {
		return true;
	}

	/** Draws the screen over the ones beneath; it starts with no clip and no offset. */
	public void render(Colors g) {
		// Overrides call this first so each screen starts with no clip and no offset left from the
		// one below.
		g.resetClip();
		g.translate(0, 0);
	}

	/**
	 * A touch on the game view, in view coordinates. True passes the event on to the screen
	 * beneath.
	 */
	public boolean acceptsEvent(InputEvent evt) {
		return true;
	}

	/** An event for this screen: type is number << 16 | parameter, param its parameter. */
	public void onKey(int type, int param) {
	}

	/** Puts the menu over this screen; it is entered before the next update. */
	public boolean openScreen(MenuScreen menu) {
		// create() gives null for a code with no menu. Nothing opens then and the result is false.
		if (menu == null) {
			return false;
		}
		renderer.add(menu);
		return true;
	}

	/** The amount with thousands separators, followed by the unit. */
	public static String formatAmount(String unit, long amount) {
		return GameState.formatWithCommas(amount) + unit;
	}

	@Override
	public String toString() {
		return getClass().getName() + ":" + mode;
	}
}
