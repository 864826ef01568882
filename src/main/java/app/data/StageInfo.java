/*
 * Parses a stage layout from a token stream as columns, rows, a layout matrix and then a title.
 * Only flags is persisted, by read and write; the rest comes from parse each time.
 */
package app.data;

import game.core.GameState;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.io.DataStreams;
import ralrarex.android.io.StringUtil;

public final class StageInfo {
	private static GameState loader = null;
	public String title;
	public int rows, columns;
	/* 配置 */
	public int[][] layout;
	public int flags;

	/**
	 * 読み込み
	 * 
	 * @param data
	 * @return StageInfo
	 */
	public static StageInfo parse(String data) {
		if (loader == null)
			loader = GameState.getInstance();

		// 便利なトークン分割を利用
		StringUtil.setTokens(data);

		StageInfo si = new StageInfo();
		// The column count precedes the row count in the data.
		si.columns = StringUtil.nextInt();
		si.rows = StringUtil.nextInt();
		si.layout = GameState.nextIntMatrix();

		si.title = StringUtil.nextString();

		return si;
	}

	public final int getColumns() {
		return columns;
	}

	public final void read(InputStream s) {
		// Must match write: a single int for flags.
		flags = DataStreams.readInt(s);
	}

	public final void write(OutputStream s) {

		DataStreams.writeInt(s, flags);

	}

}
