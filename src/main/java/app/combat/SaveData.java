/*
 * A world-map tile built from one map cell and saved by its state alone. parse reads the town
 * index and then the state; read and write move only the state, so the town index and position
 * must come from the map data again on each load. The space menu lists a town only when its tile's
 * state is 0.
 */
package app.combat;

import game.core.GameState;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.geom.Point;
import ralrarex.android.io.DataStreams;
import ralrarex.android.io.StringUtil;

/**
 * ワールドマップの1マス。所属する街、画面上の位置、公開状態(0で公開)を持つ。
 * 1マスは地図データの '|' 区切りの1項目 "townIndex,state" から作る。
 */
public final class SaveData {

	/** 所属する街の番号 */
	public int townIndex = -1;
	/** 公開状態 (0: 公開済み) ; セーブ対象 */
	public int state;
	/** 画面上の位置 (loadAll が設定する) */
	public int posX;
	public int posY;

	/**
	 * Tokens come in order from the shared StringUtil tokenizer; for example, "3,0" gives town 3
	 * with state 0.
	 */
	public static SaveData parse(String cell) {
		SaveData tile = new SaveData();
		StringUtil.setTokens(cell);
		tile.townIndex = StringUtil.nextInt();
		tile.state = StringUtil.nextInt();
		return tile;
	}

	/**
	 * マップ上の位置(ピクセル)からマスの座標 {列, 行} を求める。マスは横20・縦10のひし形。
	 */
	public static int[] computeCoords(int x, int y) {
		Point p = GameState.screenToTile(x, y, null, 20, 10);
		return new int[] { p.x, p.y };
	}

	public final boolean matches(int town) {
		return townIndex == town;
	}

	public final void read(InputStream stream) {
		// This must stay in step with write: one int each, in the same order.
		state = DataStreams.readInt(stream);
	}

	public final void write(OutputStream stream) {
		DataStreams.writeInt(stream, state);
	}
}
