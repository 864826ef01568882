package ralrarex.android.engine;

/**
 * An entity that the engine holds: screens, menus and tasks.
 */
public class Entity {
	/** Kind of entity (4 menu screen, 5 task). */
	public int type;

	/** State the entity is in. */
	public int mode;
}
