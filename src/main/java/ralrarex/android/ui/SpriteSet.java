package ralrarex.android.ui;

public class SpriteSet {
}
