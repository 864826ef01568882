package ralrarex.android.ui;

/**
 * Unchecked error that the engine raises while it ticks; the game loop catches it and goes on
 * with the next frame.
 */
public class GameException extends RuntimeException {
	/**
	 * Without a message, so getMessage() returns null.
	 */
	public GameException() {
		super();
	}

	public GameException(String message) {
		super(message);
	}
}
