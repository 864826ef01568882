package app.research;

/**
 * Carries an error caught by Main's game loop to the error task that EngineManager.enqueueError
 * runs after the loop has stopped.
 */
public class WrappedException extends RuntimeException {
	/**
	 * The caught error stays reachable through getCause().
	 */
	public WrappedException(Throwable cause) {
		super(cause);
	}
}
