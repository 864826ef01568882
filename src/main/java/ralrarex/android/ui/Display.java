package ralrarex.android.ui;

import java.util.ArrayDeque;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;

import ralrarex.android.input.InputEvent;
import ralrarex.android.scene.Scene;

/**
 * The screen and its input: the back buffer that each frame is drawn into and the game's view
 * shows, the screen and status bar measures, the keys and the touch events.
 *
 * Keys are bits: 0x10000 left, 0x20000 up, 0x40000 right, 0x80000 down, 0x100000 select,
 * 0x200000 left soft key, 0x400000 right soft key. Within a frame, isDown tells a key is held,
 * isPressed that it went down since the last frame, isRepeated that it was pressed or is held
 * long enough to repeat. Touches are queued as InputEvents (source 17) for the game to take.
 *
 * The engine ends each frame with nextFrame(): the scene is laid out when the screen changed,
 * drawn into the back buffer, shown, and the input moves on to the next frame.
 */
public final class Display {
	/** Time of one frame. */
	private static final long FRAME_MILLIS = 50;
	/** Frames a key is held before it repeats, and frames between repeats. */
	private static final int REPEAT_DELAY = 8;
	private static final int REPEAT_INTERVAL = 2;

	private static Display instance;

	private IApplication app;
	private View view;
	private Scene scene;
	private int background = 0xFF000000;
	private int flags;
	private String leftLabel = "";
	private String rightLabel = "";

	// measures
	private int screenWidth;
	private int screenHeight;
	private volatile boolean screenMeasured;
	private int barHeight;
	private boolean barMeasured;
	private boolean barVisible = true;
	/** Size of the view as last laid out, 0 before. */
	private int viewWidth;
	private int viewHeight;

	// frames
	private Image back;
	private Colors backGraphics;
	private Bitmap front;
	private final Object frontLock = new Object();
	private boolean layoutPending = true;
	private long frameStart;

	// keys: held and hits change on the main thread, the rest once a frame
	private int held;
	private int hits;
	private int down;
	private int pressed;
	private int repeated;
	/**
	 * Indexed by bit position, one counter for each bit of an int; the game's keys use bits 16 to
	 * 22.
	 */
	private final int[] heldFrames = new int[32];

	// touches
	private final ArrayDeque<InputEvent> events = new ArrayDeque<InputEvent>();
	/**
	 * Below zero means not read yet; it is read on the first touch, since it needs the view's
	 * context.
	 */
	private int touchSlop = -1;
	private float downX, downY, lastX, lastY, lastSpan;
	private boolean travelled, pinched;

	private Display() {
	}

	public static synchronized Display getInstance() {
		if (instance == null) {
			instance = new Display();
		}
		return instance;
	}

	/** The application whose window and view this display shows in. */
	public void setApplication(IApplication application) {
		this.app = application;
	}

	private IApplication application() {
		return app != null ? app : IApplication.getInstance();
	}

	/** The scene drawn each frame; it is laid out before its first frame. */
	public void setScene(Scene scene) {
		this.scene = scene;
		layoutPending = true;
	}

	/** Has the scene laid out again before the next frame (a setting of its layout changed). */
	public void relayout() {
		layoutPending = true;
	}

	/** Colour (0xRRGGBB) the back buffer is cleared to before the scene draws. */
	public void setBackground(int rgb) {
		this.background = 0xFF000000 | rgb;
	}

	public int getFlags() {
		return flags;
	}

	// ---- soft keys

	/** Sets the labels of the left and right soft keys. */
	public void setLabels(String left, String right) {
		leftLabel = left == null ? "" : left;
		rightLabel = right == null ? "" : right;
	}

	public String getLeftLabel() {
		return leftLabel;
	}

	public String getRightLabel() {
		return rightLabel;
	}

	// ---- measures

	/** Width of the game's screen (its view), measured when not yet done. */
	public static int getScreenWidth() {
		Display d = getInstance();
		if (!d.screenMeasured) {
			d.measureScreen();
		}
		return d.screenWidth;
	}

	/** Height of the game's screen (its view), measured when not yet done. */
	public int getScreenHeight() {
		if (!screenMeasured) {
			measureScreen();
		}
		return screenHeight;
	}

	public boolean isScreenMeasured() {
		return screenMeasured;
	}

	/**
	 * Measures the screen: the view's size once it is laid out; before that the display's size
	 * less the status bar when it shows, and the screen counts as not measured yet.
	 */
	public void measureScreen() {
		// viewWidth and viewHeight are written on the main thread in sizeChanged() under this same
		// lock.
		synchronized (frontLock) {
			if (viewWidth > 0 && viewHeight > 0) {
				screenWidth = viewWidth;
				screenHeight = viewHeight;
				screenMeasured = true;
				return;
			}
		}
		DisplayMetrics dm = metrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels - (barVisible ? getBarHeight() : 0);
		// Left false so that each call measures again until the view has a size; getWidth() then
		// switches to the view's measures.
		screenMeasured = false;
	}

	public boolean isBarMeasured() {
		return barMeasured;
	}

	/** Height of the status bar, measured on the first call that can. */
	public int getBarHeight() {
		// Only a height above zero counts as measured, so a failed attempt is tried again on the
		// next call.
		if (!barMeasured) {
			IApplication a = application();
			Resources res = (a != null && a.getBaseContext() != null) ? a.getResources()
					: Resources.getSystem();
			int id = res.getIdentifier("status_bar_height", "dimen", "android");
			if (id > 0) {
				barHeight = res.getDimensionPixelSize(id);
			}
			// The window's visible frame starts below the bar only while the bar shows; hidden,
			// its top would give 0.
			if (barHeight <= 0 && a != null && a.getWindow() != null && barVisible) {
				Rect frame = new Rect();
				a.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
				barHeight = frame.top;
			}
			barMeasured = barHeight > 0;
		}
		return barHeight;
	}

	public boolean isBarVisible() {
		return barVisible;
	}

	/** Shows or hides the status bar (the window leaves or enters full screen). */
	public void setBarVisible(boolean visible) {
		barVisible = visible;
		final IApplication a = application();
		if (a == null) {
			return;
		}
		a.getHandler().post(new Runnable() {
			@Override
			public void run() {
				applyBar(a.getWindow());
			}
		});
	}

	/** Sets the window's full-screen flag from the bar's visibility. */
	void applyBar(Window window) {
		if (window == null) {
			return;
		}
		if (barVisible) {
			window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	private DisplayMetrics metrics() {
		IApplication a = application();
		if (a != null && a.getBaseContext() != null) {
			return a.getResources().getDisplayMetrics();
		}
		return Resources.getSystem().getDisplayMetrics();
	}

	/** Width of the back buffer (the screen's before the first frame). */
	public int getWidth() {
		return back != null ? back.getWidth() : getScreenWidth();
	}

	/** Height of the back buffer (the screen's before the first frame). */
	public int getHeight() {
		return back != null ? back.getHeight() : getScreenHeight();
	}

	/** Makes the back buffer the screen's size, laying the scene out again when it changes. */
	private void ensureBuffer() {
		int w = getScreenWidth();
		int h = getScreenHeight();
		// A new buffer means a new size, so the scene has to be laid out again for it.
		if (back == null || back.getWidth() != w || back.getHeight() != h) {
			if (back != null) {
				back.dispose();
			}
			back = Image.create(w, h);
			backGraphics = back.getGraphics();
			layoutPending = true;
		}
	}

	// ---- frames

	/**
	 * Ends a frame: lays the scene out when the screen changed, draws it into the back buffer,
	 * shows the buffer in the view, waits out the rest of the frame time and moves the input
	 * to the next frame.
	 */
	public void nextFrame() {
		ensureBuffer();
		if (scene != null && layoutPending) {
			scene.updateLayout();
			layoutPending = false;
		}
		// Cleared every frame, because the buffer keeps the last frame's pixels wherever the scene
		// does not draw.
		back.getBitmap().eraseColor(background);
		if (scene != null) {
			scene.draw(backGraphics);
			scene.drawOverlay(backGraphics);
		}
		present();
		long now = System.currentTimeMillis();
		// frameStart is when the last frame ended, so this waits until 50 ms have passed since
		// then. A frame that took 70 ms gets no wait, and the first frame does not wait because
		// frameStart is 0.
		long wait = frameStart + FRAME_MILLIS - now;
		if (wait > 0) {
			try {
				Thread.sleep(wait);
			} catch (InterruptedException e) {
				// Keeps the interrupt flag set for the loop that runs nextFrame().
				Thread.currentThread().interrupt();
			}
		}
		// Taken after the sleep so the next frame's time counts from here.
		frameStart = System.currentTimeMillis();
		latchInput();
	}

	/** Copies the back buffer to the bitmap the view shows, and has the view redraw. */
	private void present() {
		Bitmap src = back.getBitmap();
		// The game thread copies under the lock, so paint() on the main thread never draws a
		// half-copied bitmap or one being replaced.
		synchronized (frontLock) {
			if (front == null || front.getWidth() != src.getWidth()
					|| front.getHeight() != src.getHeight()) {
				front = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
			}
			new Canvas(front).drawBitmap(src, 0, 0, null);
		}
		if (view != null) {
			// postInvalidate because this runs on the game thread, not the view's.
			view.postInvalidate();
		}
	}

	/** Draws the last shown frame (the view calls this on the main thread). */
	void paint(Canvas canvas) {
		synchronized (frontLock) {
			if (front != null) {
				canvas.drawBitmap(front, 0, 0, null);
			} else {
				canvas.drawColor(background);
			}
		}
	}

	/** The view the frames show in. */
	void setView(View view) {
		this.view = view;
	}

	/** The view got a new size: the screen is measured and laid out again. */
	void sizeChanged(int w, int h) {
		synchronized (frontLock) {
			viewWidth = w;
			viewHeight = h;
		}
		// The next getScreenWidth() takes the view's size, and ensureBuffer() resizes the buffer
		// to it.
		screenMeasured = false;
	}

	// ---- keys

	public synchronized boolean isDown(int keys) {
		return (down & keys) != 0;
	}

	public synchronized boolean isPressed(int keys) {
		return (pressed & keys) != 0;
	}

	public synchronized boolean isRepeated(int keys) {
		return (repeated & keys) != 0;
	}

	/** Forgets every key, every repeat and every touch event not yet taken. */
	public synchronized void reset() {
		held = 0;
		hits = 0;
		down = 0;
		pressed = 0;
		repeated = 0;
		for (int i = 0; i < heldFrames.length; i++) {
			heldFrames[i] = 0;
		}
		events.clear();
	}

	synchronized void keyDown(int keys) {
		held |= keys;
		// hits keeps a press until the next frame even when the key is released first, so a quick
		// tap is not lost.
		hits |= keys;
	}

	synchronized void keyUp(int keys) {
		held &= ~keys;
	}

	/**
	 * Moves the keys to the next frame: pressed are those that went down since the last frame
	 * (they count as down for this frame even when already released); a key held for
	 * REPEAT_DELAY frames repeats every REPEAT_INTERVAL frames.
	 */
	private synchronized void latchInput() {
		pressed = hits;
		hits = 0;
		// A key pressed and released within one frame still counts as down for this frame.
		down = held | pressed;
		repeated = pressed;
		for (int i = 0; i < heldFrames.length; i++) {
			int bit = 1 << i;
			// Example: a key held from its press is repeated on its press frame, then after 8, 10,
			// 12 … further frames.
			if ((pressed & bit) != 0 || (down & bit) == 0) {
				heldFrames[i] = 0;
			} else {
				heldFrames[i]++;
				if (heldFrames[i] >= REPEAT_DELAY
						&& (heldFrames[i] - REPEAT_DELAY) % REPEAT_INTERVAL == 0) {
					repeated |= bit;
				}
			}
		}
	}

	// ---- touches

	/** The next touch event not yet taken, or null. */
	public synchronized InputEvent pollEvent() {
		return events.poll();
	}

	private void queue(int action, float x, float y, float dx, float dy, int scale) {
		// The position is truncated to whole pixels; the deltas stay fractional.
		events.add(new InputEvent(InputEvent.TOUCH, action, (int) x, (int) y, dx, dy, scale));
	}

	/**
	 * Turns the view's touches into events: 0 down, 8 move, 12 pinch while two fingers are on
	 * the screen, 1 up, then 5 tap when the finger never left its touch-down point and no pinch
	 * took place.
	 */
	synchronized void touch(MotionEvent e) {
		if (touchSlop < 0) {
			// setView() must have run before the first touch reaches here.
			touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
		}
		float x = e.getX();
		float y = e.getY();
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = x;
			downY = lastY = y;
			travelled = false;
			pinched = false;
			queue(0, x, y, 0, 0, 0);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// Only the second finger starts a pinch; a third one keeps the span already taken.
			if (e.getPointerCount() == 2) {
				pinched = true;
				lastSpan = span(e);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (e.getPointerCount() >= 2) {
				float s = span(e);
				// Change in percent of the last span, truncated: 200 to 230 pixels gives 15.
				// Changes under 1% give 0, and lastSpan is then kept, so slow pinches still add
				// up.
				int change = lastSpan > 0 ? (int) ((s - lastSpan) * 100 / lastSpan) : 0;
				if (change != 0) {
					queue(12, (e.getX(0) + e.getX(1)) / 2, (e.getY(0) + e.getY(1)) / 2, 0, 0, change);
					lastSpan = s;
				}
			} else if (x != lastX || y != lastY) {
				// Once past the slop the touch stays travelled until the next ACTION_DOWN, even if
				// it comes back.
				if (Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop) {
					travelled = true;
				}
				queue(8, x, y, x - lastX, y - lastY, 0);
				lastX = x;
				lastY = y;
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			{
				// the finger left on the screen goes on from where it is
				int rest = e.getActionIndex() == 0 ? 1 : 0;
				lastX = e.getX(rest);
				lastY = e.getY(rest);
			}
			break;
		case MotionEvent.ACTION_UP:
			queue(1, x, y, x - lastX, y - lastY, 0);
			if (!travelled && !pinched) {
				queue(5, x, y, 0, 0, 0);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancelled touch ends with an up at its last point and never gives a tap.
			queue(1, lastX, lastY, 0, 0, 0);
			break;
		default:
			break;
		}
	}

	private static float span(MotionEvent e) {
		float sx = e.getX(0) - e.getX(1);
		float sy = e.getY(0) - e.getY(1);
		return (float) Math.sqrt(sx * sx + sy * sy);
	}
}
