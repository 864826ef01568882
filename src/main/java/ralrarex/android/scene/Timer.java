package ralrarex.android.scene;

public class Timer {
}
