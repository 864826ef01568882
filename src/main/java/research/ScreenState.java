package research;

/**
 * GameState.eventScreen; the files call nothing on it but its constructor.
 */
public class ScreenState {
	/**
	 * Empty: making an instance does nothing beyond creating the object.
	 */
	public ScreenState() {
	}
}
