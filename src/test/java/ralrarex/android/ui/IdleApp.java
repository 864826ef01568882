package ralrarex.android.ui;

import ralrarex.android.engine.Engine;

/** The activity for tests that need one: its game loop ends at once. */
public class IdleApp extends IApplication {
	@Override
	protected void runGameLoop() {
	}

	@Override
	public void stopEngine() {
	}

	@Override
	public Engine getEngine() {
		// No engine: tests on this activity must not need one.
		return null;
	}
}
