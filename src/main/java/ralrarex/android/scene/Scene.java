package ralrarex.android.scene;

public class Scene {
}
