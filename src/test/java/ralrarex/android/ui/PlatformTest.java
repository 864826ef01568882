/*
 * Drives the activity under Robolectric to check how the platform layer joins Android and the
 * game: a game thread drawing scenes into frames the view shows, keys and touches turned into
 * per-frame state and queued events, and exiting. The test App's loop applies a scene handed over
 * in next before each frame and counts the frames. Tests that need exact frames stop that thread
 * with halt() and then call nextFrame themselves.
 */
package ralrarex.android.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import ralrarex.android.engine.Engine;
import ralrarex.android.input.InputEvent;
import ralrarex.android.scene.Scene;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlatformTest {
	public static class App extends IApplication {
		volatile boolean stop;
		volatile Thread thread;
		volatile int frames;
		/** A scene for the game thread to set, as the game does. */
		volatile Scene next;
		/**
		 * Counted down once the loop returns, so halt() knows the game thread is gone; a second
		 * halt() awaits a latch already at zero and returns at once.
		 */
		final CountDownLatch done = new CountDownLatch(1);

		@Override
		protected void runGameLoop() {
			thread = Thread.currentThread();
			while (!stop) {
				// The scene is set from inside the loop between frames, then cleared so the test
				// can wait for next to become null.
				if (next != null) {
					Display.getInstance().setScene(next);
					next = null;
				}
				Display.getInstance().nextFrame();
				frames++;
			}
			done.countDown();
		}

		@Override
		public void stopEngine() {
			stop = true;
		}

		@Override
		public Engine getEngine() {
			return null;
		}
	}

	private App app;
	private Display d;
	private View view;

	@Before
	public void start() {
		app = Robolectric.buildActivity(App.class).setup().get();
		d = Display.getInstance();
		view = ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Stops the game thread; the test then makes the frames itself. */
	@After
	public void halt() throws Exception {
		app.stopEngine();
		assertTrue(app.done.await(5, TimeUnit.SECONDS));
		// Display comes from getInstance in every test, so its scene, background and state are
		// cleared here.
		d.setScene(null);
		d.setBackground(0);
		d.reset();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 500 checks 10 ms apart, about five seconds, idling the main looper between them so
		// posted work can run.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void gameThreadDrawsTheSceneIntoFramesTheViewShows() throws Exception {
		final int[] layouts = new int[1];
		d.setBackground(0x0000FF);
		app.next = new Scene() {
			public void updateLayout() {
				layouts[0]++;
			}

			public void draw(Colors g) {
				g.setColor(255, 0, 0);
				g.fillRect(0, 0, 4, 4);
			}
		};
		waitFor(() -> app.next == null);
		// The loop may be mid-frame when next becomes null, so waiting for two more frames makes
		// sure a whole frame drawn with the scene has finished.
		int f = app.frames;
		waitFor(() -> app.frames >= f + 2);
		assertNotSame(Looper.getMainLooper().getThread(), app.thread);
		assertEquals(view.getWidth(), d.getWidth());
		assertEquals(view.getHeight(), d.getHeight());
		// Frames kept coming, yet updateLayout ran only once.
		assertEquals(1, layouts[0]);
		Bitmap shot = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shot));
		// The red 4 by 4 square covers (1,1); (6,6) lies outside it and shows the 0x0000FF
		// background as opaque blue.
		assertEquals(0xFFFF0000, shot.getPixel(1, 1));
		assertEquals(0xFF0000FF, shot.getPixel(6, 6));
	}

	private void key(int action, int code, int repeat) {
		app.dispatchKeyEvent(new KeyEvent(0, 0, action, code, repeat));
	}

	@Test
	public void keysMapToTheGameBits() throws Exception {
		halt();
		int[][] map = { { KeyEvent.KEYCODE_DPAD_LEFT, 0x10000 }, { KeyEvent.KEYCODE_DPAD_UP, 0x20000 },
				{ KeyEvent.KEYCODE_DPAD_RIGHT, 0x40000 }, { KeyEvent.KEYCODE_DPAD_DOWN, 0x80000 },
				{ KeyEvent.KEYCODE_DPAD_CENTER, 0x100000 }, { KeyEvent.KEYCODE_ENTER, 0x100000 },
				{ KeyEvent.KEYCODE_MENU, 0x200000 }, { KeyEvent.KEYCODE_SOFT_LEFT, 0x200000 },
				{ KeyEvent.KEYCODE_BACK, 0x400000 }, { KeyEvent.KEYCODE_SOFT_RIGHT, 0x400000 },
				{ KeyEvent.KEYCODE_A, 0 } };
		for (int[] m : map) {
			key(KeyEvent.ACTION_DOWN, m[0], 0);
			key(KeyEvent.ACTION_UP, m[0], 0);
			d.nextFrame();
			// KEYCODE_A maps to 0, so isPressed(~0) being false means no bit is pressed at all;
			// for the other keys the complement asks about every other bit.
			assertTrue(m[1] == 0 || d.isPressed(m[1]));
			assertFalse(d.isPressed(~m[1]));
		}
		assertFalse(app.isFinishing());
	}

	@Test
	public void aPressLastsOneFrameAndAHeldKeyRepeats() throws Exception {
		int select = 0x100000, up = 0x20000;
		halt();
		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0);
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, 0);
		d.nextFrame();
		// Down and up both arrive before the frame, yet the press still shows for that one frame
		// and is gone after the next.
		assertTrue(d.isPressed(select) && d.isDown(select) && d.isRepeated(select));
		d.nextFrame();
		assertFalse(d.isPressed(select) || d.isDown(select));

		key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 0);
		d.nextFrame();
		assertTrue(d.isPressed(up) && d.isRepeated(up));
		StringBuilder repeats = new StringBuilder();
		for (int i = 1; i <= 11; i++) {
			// the system's own repeats press nothing again
			key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, i);
			d.nextFrame();
			assertTrue(d.isDown(up) && !d.isPressed(up));
			repeats.append(d.isRepeated(up) ? 'R' : '.');
		}
		// Only i = 8 and i = 10 repeat: a held key first repeats eight frames after the press,
		// then every second frame.
		assertEquals(".......R.R.", repeats.toString());
		key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP, 0);
		d.nextFrame();
		assertFalse(d.isDown(up) || d.isRepeated(up));
	}

	private String touches(int... actionXY) {
		for (int i = 0; i < actionXY.length; i += 3) {
			// The arguments come in triples of action, x and y; the event time is just the index.
			view.dispatchTouchEvent(MotionEvent.obtain(0, i, actionXY[i], actionXY[i + 1], actionXY[i + 2], 0));
		}
		StringBuilder sb = new StringBuilder();
		for (InputEvent e; (e = d.pollEvent()) != null;) {
			assertEquals(17, e.info.source);
			sb.append(e.action).append('@').append(e.x).append(',').append(e.y).append('/').append((int) e.dx)
					.append(',').append((int) e.dy).append(' ');
		}
		return sb.toString();
	}

	@Test
	public void touchesBecomeEventsWithATapOnlyWhenTheFingerStayed() throws Exception {
		int down = MotionEvent.ACTION_DOWN, move = MotionEvent.ACTION_MOVE, up = MotionEvent.ACTION_UP;
		halt();
		// Actions are 0 on down, 8 on move and 1 on release; 5 follows the release only when the
		// finger stayed, and a one-pixel move still gives it.
		assertEquals("0@50,60/0,0 1@50,60/0,0 5@50,60/0,0 ", touches(down, 50, 60, up, 50, 60));
		assertEquals("0@50,60/0,0 8@51,60/1,0 1@51,60/0,0 5@51,60/0,0 ",
				touches(down, 50, 60, move, 51, 60, up, 51, 60));
		// Moves carry the change from the last point: 50,60 to 90,100 gives 40,40, then 95,90
		// gives 5,-10. A cancel ends the touch like a release, but without a 5.
		assertEquals("0@50,60/0,0 8@90,100/40,40 8@95,90/5,-10 1@95,90/0,0 ",
				touches(down, 50, 60, move, 90, 100, move, 95, 90, up, 95, 90));
		assertEquals("0@50,60/0,0 1@50,60/0,0 ", touches(down, 50, 60, MotionEvent.ACTION_CANCEL, 50, 60));
	}

	@Test
	public void exitGameFinishesTheActivity() {
		app.exitGame();
		idle();
		assertTrue(app.isFinishing());
	}

	@Test
	public void anOpenMessageBoxHoldsTheExitUntilClosed() {
		MessageBox box = new MessageBox(2, "ｴﾗｰ");
		box.setMessage("エラーが発生しました。");
		box.show();
		app.exitGame();
		idle();
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dlg.isShowing());
		assertEquals("ｴﾗｰ", shadowOf(dlg).getTitle().toString());
		assertEquals("エラーが発生しました。", shadowOf(dlg).getMessage().toString());
		// The exit waits while the box shows; its positive button closes it and lets the activity
		// finish.
		assertFalse(app.isFinishing());
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(app.isFinishing());
	}
}
