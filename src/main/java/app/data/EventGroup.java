/*
 * Builds one group from a token stream: kind, summary, rank, tags, weight, then a count followed
 * by that many int matrices collected into children, and finally flags. The order of reads is the
 * data layout.
 */
package app.data;

import game.core.GameState;
import java.util.Vector;
import ralrarex.android.io.StringUtil;

public final class EventGroup {
	private static GameState loader;

	public int kind;
	public String title = "";
	public String summary = "";
	public int weight;
	public int rank;
	public int[] tags;
	public int[] flags;
	public Vector children;

	/**
	 * Parses one group block.
	 *
	 * @param data group block
	 * @return loaded event group
	 */
	public static EventGroup parse(String data) {
		if (loader == null)
			loader = GameState.getInstance();

		StringUtil.setTokens(data);

		EventGroup g = new EventGroup();
		g.kind = StringUtil.nextInt();
		// No title token is read, so title is always empty after parse.
		g.title = "";
		g.summary = StringUtil.nextString();
		g.rank = StringUtil.nextInt();
		g.tags = GameState.nextIntArray();
		g.weight = StringUtil.nextInt();

		// A count of zero or less leaves children empty.
		int pCount = StringUtil.nextInt();
		g.children = new Vector();
		for (int i = 0; i < pCount; i++) {
			g.children.addElement(GameState.nextIntMatrix());
		}

		g.flags = GameState.nextIntArray();

		return g;
	}
}
