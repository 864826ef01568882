package ralrarex.android.ui;

public class Sprite {
}
