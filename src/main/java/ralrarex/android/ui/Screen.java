package ralrarex.android.ui;

import android.app.Activity;

/**
 * A screen of the application: an Android activity with the mode it is in.
 * IApplication, the game's activity, is one.
 */
public class Screen extends Activity {
	/** Mode the screen is in. */
	protected int mode;

	/**
	 * Zero until a subclass sets mode.
	 */
	public int getMode() {
		return mode;
	}
}
