/*
 * Builds item definitions from one tokenized text record and keeps a small per-item save state.
 * parse loads the record into StringUtil, then reads fields in a fixed order, mixing StringUtil
 * reads with GameState array reads, so the record's field order must match exactly. Only status,
 * variant and maxLevel are saved, and read and write exchange them as byte, byte, int.
 */
package app.data;

import game.core.GameState;
import java.io.InputStream;
import java.io.OutputStream;
import ralrarex.android.io.DataStreams;
import ralrarex.android.io.StringUtil;

public final class Item2
{
	/**
	 * Fetched on the first parse and then shared by every instance.
	 */
	private static GameState game = null;
	public int index;
	public String name;
	public int mode;
	public int cost;
	public int[] choices;
	public int[] bonuses;
	public int[] targets;
	public int[] extras;
	public int count;
	public String description;
	public int maxLevel;
	private byte baseStatus;
	private int baseValue;
	public byte status = 1;
	public byte variant = 0;

	public static Item2 parse(String text, int index) {
		Item2 item = new Item2();
		if (game == null) {
		
			 game = GameState.getInstance();
		}
		StringUtil.setTokens(text);
		item.index = index;
		item.name = StringUtil.nextString();
		item.mode = StringUtil.nextInt();
		item.baseStatus = (byte)StringUtil.nextInt();
		item.baseValue = StringUtil.nextInt();
		item.cost = StringUtil.nextInt();
		item.choices = game.nextIntArray();
		item.bonuses = game.nextIntArray();
		item.targets = game.nextIntArray();
		item.extras = game.nextIntArray();
		item.count = StringUtil.nextInt();
		item.description = StringUtil.nextString().replace('\t', '\n');
		// status begins from the parsed base value; read may later overwrite it.
		item.status = item.baseStatus;
		return item;
	}

	/**
	 * In mode 1 the base value grows with level: baseValue 5 and maxLevel 2 give 5 * 3 = 15. Any
	 * other mode returns baseValue unchanged.
	 */
	public final int getScaledValue() {
		return mode == 1 ? baseValue * (maxLevel + 1) : baseValue;
	}

	/**
	 * Must mirror write's order: byte, byte, int.
	 */
	public final void read(InputStream stream) {
		this.status = DataStreams.readByte(stream);
		this.variant = DataStreams.readByte(stream);
		this.maxLevel = DataStreams.readInt(stream);
	}

	public final void write(OutputStream stream) {
		DataStreams.writeByte(stream, status);
		DataStreams.writeByte(stream, variant);
		DataStreams.writeInt(stream, maxLevel);
	}
	
}
