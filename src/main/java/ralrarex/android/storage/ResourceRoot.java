package ralrarex.android.storage;

/**
 * The folder, inside the application's files folder, under which ResourceLocator keeps its
 * stores.
 */
public final class ResourceRoot {
	private static String root = "";

	/**
	 * folder() reads the root on every access, so a change applies to the next read or write.
	 */
	public static void setRoot(String path) {
		root = path;
	}

	static String getRoot() {
		return root;
	}
}
