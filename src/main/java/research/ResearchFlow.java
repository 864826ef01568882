package research;

/**
 * Loaded up front by GameState.initStaticClasses(); the files call nothing on it but its
 * constructor.
 */
public class ResearchFlow {
	/**
	 * Empty: making an instance does nothing beyond creating the object.
	 */
	public ResearchFlow() {
	}
}
