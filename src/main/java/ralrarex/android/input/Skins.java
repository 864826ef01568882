package ralrarex.android.input;

public class Skins {
}
