/*
 * A town's facility or patrol destination. parse builds it from a data line, taking its row number
 * as id. read and write save only the fields that change in play. Combat raises progress when it
 * wins at the place. The patrol menu lists places whose status is 0 and whose kind is 0 or 2, and
 * shows progress 0 as not yet done.
 */
package app.data;

import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.io.DataStreams;
import ralrarex.android.io.StringUtil;

/**
 * 街に属する施設・パトロール先。
 * 1行の形式: districtId,kind,name,status (status 1 は未発見, 0 で発見済み)。
 * 発見状態・進行度・各フラグはセーブされる。
 */
public final class Event {

	/** 番号(行番号) */
	public int id;
	/** 所属する街の番号 */
	public int districtId;
	/** 種別 (3: 施設名を表示, 4: ｺﾛﾆｰ強化) */
	public int kind;
	public String name = "";
	/** 発見状態 (1: 未発見, 0: 発見済み) */
	public int status = 1;
	/** 進行度 */
	public int progress;
	public int active;
	public int triggered;

	/**
	 * The fields are read in line order from the shared tokenizer; id is passed in by the caller
	 * and not read from the line.
	 */
	public static Event parse(String line, int id) {
		Event evt = new Event();
		StringUtil.setTokens(line);
		evt.id = id;
		evt.districtId = StringUtil.nextInt();
		evt.kind = StringUtil.nextInt();
		evt.name = StringUtil.nextString();
		evt.status = StringUtil.nextInt();
		return evt;
	}

	/** write と同じ順で読む */
	public final void read(InputStream stream) {
		status = DataStreams.readInt(stream);
		progress = DataStreams.readInt(stream);
		active = DataStreams.readInt(stream);
		triggered = DataStreams.readInt(stream);
	}

	public final void write(OutputStream stream) {
		// Status, progress, active, triggered: a field added here must also be read in read, at
		// the same position.
		DataStreams.writeInt(stream, status);
		DataStreams.writeInt(stream, progress);
		DataStreams.writeInt(stream, active);
		DataStreams.writeInt(stream, triggered);
	}
}
