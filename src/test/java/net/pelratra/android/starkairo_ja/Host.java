package net.pelratra.android.starkairo_ja;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host for README's start command: runs Main under Robolectric at the game's own pace and plays
 * the steps of the file named by -Dsteps, one a line: "key NAME" (left, up, right, down, select,
 * soft1, soft2), "tap X Y", "drag X1 Y1 X2 Y2", "wait N" (frames); '#' starts a comment. After each
 * step the screen goes to target/screens/NN.png. With -Dfiles=DIR the application's files (the
 * save records) are taken from DIR before the start and put back in DIR after the last step, so a
 * later run goes on from them (Robolectric gives each run an empty files folder).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Host {
	/**
	 * Milliseconds per frame for wait, so wait(20) runs for at least 1000 ms.
	 */
	static final long FRAME = 50;

	ActivityController<Main> controller;
	View view;

	@Test
	public void play() throws Exception {
		// Every media source is reported as 500 ms long with no preparation delay, so the game's
		// sounds find media info under Robolectric.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		List<String> steps = Files.readAllLines(Paths.get(System.getProperty("steps", "play/start.txt")));
		String files = System.getProperty("files");
		// The records are copied in before buildActivity, so the game sees them from its first
		// frame.
		File data = RuntimeEnvironment.getApplication().getFilesDir();
		if (files != null) {
			copy(new File(files), data);
		}
		controller = Robolectric.buildActivity(Main.class).setup();
		view = ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
		File dir = new File("target/screens");
		dir.mkdirs();
		int n = 0;
		// About 1000 ms of start-up before the first step is played.
		wait(20);
		for (String line : steps) {
			// A blank or comment-only line splits to a single empty word and is skipped. Only kept
			// steps get a screenshot number.
			String[] w = line.replaceAll("#.*", "").trim().split("\\s+");
			if (w[0].isEmpty()) {
				continue;
			}
			step(w);
			// Two frames let the step's result reach the screen before the shot.
			wait(2);
			// The names run 00.png to 99.png. From 100 on they have three digits and no longer
			// sort in step order.
			shoot(new File(dir, String.format("%02d.png", n++)));
		}
		// The engine is stopped and given five frames, so whatever the game writes while ending is
		// in the folder before it is copied out.
		controller.get().stopEngine();
		wait(5);
		if (files != null) {
			copy(data, new File(files));
		}
	}

	/** Copies the folder's files into the other folder, replacing what it held. */
	static void copy(File from, File to) throws Exception {
		if (to.exists()) {
			try (Stream<Path> old = Files.walk(to.toPath())) {
				// Reverse order visits children before their parents, so each folder is empty when
				// deleted. The target folder itself goes too, hence mkdirs below.
				old.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
		to.mkdirs();
		// A missing source leaves the target empty.
		if (!from.isDirectory()) {
			return;
		}
		try (Stream<Path> all = Files.walk(from.toPath())) {
			for (Path p : (Iterable<Path>) all::iterator) {
				// Going through a string lets the relative path resolve under the target. The
				// source root maps to the target itself, which already exists.
				Path q = to.toPath().resolve(from.toPath().relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(q);
				} else {
					Files.copy(p, q, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	void step(String[] w) {
		switch (w[0]) {
		case "key":
			int code = keyCode(w[1]);
			controller.get().onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
			// One frame between down and up, so the game sees the key held.
			wait(1);
			controller.get().onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
			break;
		case "tap":
			touch(MotionEvent.ACTION_DOWN, w[1], w[2]);
			touch(MotionEvent.ACTION_UP, w[1], w[2]);
			break;
		case "drag":
			touch(MotionEvent.ACTION_DOWN, w[1], w[2]);
			// Four moves at the quarter points. The fourth lands on the end point, where the up
			// follows.
			for (int i = 1; i <= 4; i++) {
				wait(1);
				touch(MotionEvent.ACTION_MOVE, between(w[1], w[3], i), between(w[2], w[4], i));
			}
			touch(MotionEvent.ACTION_UP, w[3], w[4]);
			break;
		case "wait":
			wait(Integer.parseInt(w[1]));
			break;
		default:
			throw new IllegalArgumentException("unknown step: " + String.join(" ", w));
		}
	}

	/**
	 * Integer arithmetic, multiplied before divided: between("0", "10", 1) gives 0 + 10 * 1 / 4 =
	 * 2.
	 */
	static String between(String a, String b, int quarter) {
		int x = Integer.parseInt(a);
		return String.valueOf(x + (Integer.parseInt(b) - x) * quarter / 4);
	}

	void touch(int action, String x, String y) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are both now, with no meta state.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, Float.parseFloat(x), Float.parseFloat(y), 0));
	}

	static int keyCode(String name) {
		switch (name) {
		case "left": return KeyEvent.KEYCODE_DPAD_LEFT;
		case "up": return KeyEvent.KEYCODE_DPAD_UP;
		case "right": return KeyEvent.KEYCODE_DPAD_RIGHT;
		case "down": return KeyEvent.KEYCODE_DPAD_DOWN;
		case "select": return KeyEvent.KEYCODE_DPAD_CENTER;
		case "soft1": return KeyEvent.KEYCODE_SOFT_LEFT;
		case "soft2": return KeyEvent.KEYCODE_SOFT_RIGHT;
		default: throw new IllegalArgumentException("unknown key: " + name);
		}
	}

	/** Lets the game thread run N frames while the main thread handles what it posts. */
	static void wait(int frames) {
		// Wall-clock time. The game thread runs on its own while the main looper is idled every 10
		// ms.
		long end = System.currentTimeMillis() + frames * FRAME;
		// A do-while, so even wait(0) idles the looper once.
		do {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		} while (System.currentTimeMillis() < end);
	}

	void shoot(File f) throws Exception {
		// The bitmap takes the view's current size, so the view must be laid out before the first
		// shot.
		Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(b));
		try (FileOutputStream out = new FileOutputStream(f)) {
			// PNG is lossless, so the quality of 100 has no effect.
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
