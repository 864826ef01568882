package ralrarex.android.ui;

public class Sound {
}
