package ralrarex.android.io;

import java.util.HashMap;
import java.util.Locale;

/**
 * 表示文字列の表。softkey.txt (ボタンのラベル) と text.txt (本文) の各行は「元の文字列\t表示する文字列」。
 */
public final class StringUtils {
	private static HashMap<String, String> softKeys = new HashMap<String, String>();
	private static HashMap<String, String> texts = new HashMap<String, String>();

	public static void loadSoftKeys(String[][] rows) {
		fill(softKeys, rows);
	}

	public static void loadTexts(String[][] rows) {
		fill(texts, rows);
	}

	private static void fill(HashMap<String, String> table, String[][] rows) {
		// Each load replaces the whole table.
		table.clear();
		for (int i = 0; i < rows.length; i++) {
			// Rows with fewer than two columns are skipped, and a repeated key keeps its later
			// row.
			if (rows[i].length >= 2) {
				table.put(rows[i][0], rows[i][1]);
			}
		}
	}

	/** The text's entry in text.txt, or the text itself when it has none. */
	public static String localize(String s) {
		String t = texts.get(s);
		return t == null ? s : t;
	}

	public static boolean isJapanese() {
		return Locale.getDefault().getLanguage().equals(Locale.JAPANESE.getLanguage());
	}

	public static String toDisplayText(String s) {
		// null shows as the empty string.
		return s == null ? "" : localize(s);
	}

	/** A button label: its entry in softkey.txt, else as a text. */
	public static String toLabelText(String s) {
		// null is never looked up, so it falls through to toDisplayText.
		String t = s == null ? null : softKeys.get(s);
		return t == null ? toDisplayText(s) : t;
	}
}
