package ralrarex.android.ui;

public class Image {
}
