package ralrarex.android.engine;

/**
 * The game engine that an IApplication hosts; IApplication.getEngine() answers it and
 * IApplication.stopEngine() shuts it down.
 */
public interface Engine {
}
