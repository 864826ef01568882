package ralrarex.android.scene;

public class Sprite {
}
