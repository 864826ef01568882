package app.data;

import ralrarex.android.io.StringUtil;

/**
 * パーティ表(scr.inf の 0 番)の1行。loadAll が読み込むだけで、項目はまだどこからも読まれないため
 * 行の値をそのまま保持する。
 */
public final class Party {

	/** 行の値 (',' 区切り) */
	public String[] values;

	public static Party parse(String line) {
		Party party = new Party();
		// The values are kept as split, with no fields read.
		party.values = StringUtil.split(line, ",", false, false);
		return party;
	}
}
