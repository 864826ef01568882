package ralrarex.android.ui;

public class Colors {
}
