package ralrarex.android.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import ralrarex.android.engine.Engine;

/**
 * The game's activity. It shows Display's frames in its view, hands keys and touches to Display
 * and runs runGameLoop() on its own game thread. The game's layout is 240 pixels wide at UI
 * scale 100.
 */
public abstract class IApplication extends Screen {
	/** Width of the game's layout at scale 100. */
	private static final int LAYOUT_WIDTH = 240;

	private static IApplication instance;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private Thread gameThread;
	/** Message boxes open, and whether the game asked to end (main thread only). */
	private int openDialogs;
	private boolean exitPending;

	public IApplication() {
		// Each new activity replaces the instance; it is never cleared.
		instance = this;
	}

	public static IApplication getInstance() {
		return instance;
	}

	/**
	 * A property of the platform: "microedition.platform" is the device's model,
	 * "MIDlet-Jar-URL" the application's package file; others are the system's.
	 */
	public static String getProperty(String key) {
		if ("microedition.platform".equals(key)) {
			return Build.MODEL;
		}
		if ("MIDlet-Jar-URL".equals(key)) {
			IApplication app = instance;
			// Before the activity is attached to its context, there is no path and null is
			// returned.
			String path = app != null && app.getBaseContext() != null ? app.getPackageCodePath()
					: null;
			return path != null ? "file://" + path : null;
		}
		return System.getProperty(key);
	}

	/** Makes the sound ready to play: its media is prepared now, not at its first play. */
	public static void load(Sound sound) {
		sound.prepare();
	}

	/** The game's loop, run on the game thread; the application ends when it returns. */
	protected abstract void runGameLoop();

	public abstract void stopEngine();

	public abstract Engine getEngine();

	/** Handler of the main thread. */
	public Handler getHandler() {
		return handler;
	}

	private DisplayMetrics metrics() {
		return getBaseContext() != null ? getResources().getDisplayMetrics()
				: Resources.getSystem().getDisplayMetrics();
	}

	/** Width of the device's display as it is turned now. */
	public int getWidth() {
		return metrics().widthPixels;
	}

	/** Height of the device's display as it is turned now. */
	public int getHeight() {
		return metrics().heightPixels;
	}

	/** Whether the display is turned a quarter from its natural orientation. */
	public boolean isRotated() {
		if (getBaseContext() == null) {
			return false;
		}
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		int rotation = wm.getDefaultDisplay().getRotation();
		return rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
	}

	/** Scale of the game's layout in percent: its 240 pixels across the display's short side. */
	public int getUiScale() {
		// Integer percent. Example: a 480 × 800 display gives 480 * 100 / 240 = 200.
		return Math.min(getWidth(), getHeight()) * 100 / LAYOUT_WIDTH;
	}

	/**
	 * Applies the screen orientation setting: an ActivityInfo.SCREEN_ORIENTATION_* value, -1
	 * (unspecified) leaving it to the device.
	 */
	public void applySetting(final int orientation) {
		// Posted because the caller can be the game thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				setRequestedOrientation(orientation);
			}
		});
	}

	/** Ends the game: the activity finishes once no message box is open. */
	public void exitGame() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// exitPending and openDialogs are touched only on the main thread, so they need no
				// lock.
				exitPending = true;
				if (openDialogs == 0) {
					finish();
				}
			}
		});
	}

	void dialogOpened() {
		openDialogs++;
	}

	void dialogClosed() {
		openDialogs--;
		if (exitPending && openDialogs == 0) {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Has to come before setContentView(), or the window rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		final Display display = Display.getInstance();
		// The full-screen flag is set from the bar setting before the view shows.
		display.applyBar(getWindow());
		View view = new GameView(this);
		display.setView(view);
		setContentView(view);
		// Only one game thread per activity object.
		if (gameThread == null) {
			gameThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// objects made on the game thread (handlers) need a looper
					Looper.prepare();
					runGameLoop();
				}
			}, "game");
			gameThread.start();
		}
	}

	@Override
	protected void onDestroy() {
		// The engine stops before the activity is torn down.
		stopEngine();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int keys = keyBits(keyCode);
		if (keys == 0) {
			return super.onKeyDown(keyCode, event);
		}
		// The platform's own key repeats are ignored; Display makes repeats from frames.
		if (event.getRepeatCount() == 0) {
			Display.getInstance().keyDown(keys);
		}
		// Consumed, so back and menu go only to the game and back does not finish the activity.
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		int keys = keyBits(keyCode);
		if (keys == 0) {
			return super.onKeyUp(keyCode, event);
		}
		Display.getInstance().keyUp(keys);
		return true;
	}

	/** The game's key bit of an Android key: the menu key is the left soft key, back the right. */
	private static int keyBits(int keyCode) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
			return 0x10000;
		case KeyEvent.KEYCODE_DPAD_UP:
			return 0x20000;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return 0x40000;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			return 0x80000;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			return 0x100000;
		case KeyEvent.KEYCODE_SOFT_LEFT:
		case KeyEvent.KEYCODE_MENU:
			return 0x200000;
		case KeyEvent.KEYCODE_SOFT_RIGHT:
		case KeyEvent.KEYCODE_BACK:
			return 0x400000;
		default:
			return 0;
		}
	}

	/** The view that shows Display's frames and takes the touches. */
	private static final class GameView extends View {
		GameView(Context context) {
			super(context);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			Display.getInstance().sizeChanged(w, h);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			Display.getInstance().paint(canvas);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			Display.getInstance().touch(event);
			// True so the view keeps getting the move and up events of the gesture.
			return true;
		}
	}
}
