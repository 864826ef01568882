package stage;

import java.io.IOException;

import app.research.EngineManager;
import ralrarex.android.input.InputEvent;
import ralrarex.android.io.ResourceFile;
import ralrarex.android.scene.Sprite;
import ralrarex.android.ui.Colors;
import ralrarex.android.ui.Display;
import ralrarex.android.ui.Image;

/**
 * サイドパネル: the keypad under the game view. View type 0 shows the soft keys over a cross of
 * direction keys round the select key, 1 all seven keys in one row, 2 nothing (the panel is
 * hidden). A finger on a key holds its key bit down until it leaves the key or the screen.
 *
 * Its background is the image "keypad.png" of system.dat, tiled; without it the panel is plain.
 */
public final class SidePanel extends Sprite
{
	/** Key bits: left, up, right, down, select, left soft key, right soft key. */
	private static final int[] KEYS = { 0x10000, 0x20000, 0x40000, 0x80000, 0x100000, 0x200000, 0x400000 };
	
	/** Face of the select key; the direction keys show arrows. */
	private static final String SELECT = "\u6c7a\u5b9a";
	
	/** Order of the keys in the one-row layout. */
	private static final int[] ROW = { 5, 0, 1, 4, 3, 2, 6 };
	
	/**
	 * Stays null if loadResources has not run; draw then shows only the plain fill.
	 */
	private static Image background;
	
	private static SidePanel instance;
	
	private int viewType;
	
	/** Index in KEYS of the key held, or -1. */
	private int held = -1;
	
	/** Whether the touch under way went down on the panel. */
	private boolean ours;
	
	private SidePanel()
	{
	}
	
	/**
	 * リソースを読み込む。
	 */
	public static void loadResources(ResourceFile res) throws IOException
	{
		byte[] png = res.getEntry("keypad.png");
		if (png == null)
		{
			throw new IOException("keypad.png");
		}
		background = Image.create(png);
	}
	
	public static SidePanel create()
	{
		instance = new SidePanel();
		return instance;
	}
	
	public int getViewType()
	{
		return viewType;
	}
	
	/** Sets the layout; type 2 hides the panel. */
	public void setViewType(int type)
	{
		viewType = type;
		// Hiding also makes take ignore every touch, since ownership requires visible.
		visible = type != 2;
	}
	
	/** Whether a key is held. */
	public boolean isActive()
	{
		return held >= 0;
	}
	
	/** The rectangle {x, y, w, h} of key k (index in KEYS), in the panel's units. */
	private int[] keyRect(int k)
	{
		int w = getWidth() * 100 / getScale();
		int h = getHeight() * 100 / getScale();
		if (viewType == 1)
		{
			// The row has seven equal columns: width 240 gives 34 each, and the 2 units left over
			// stay empty at the right.
			int cw = w / ROW.length;
			for (int i = 0; i < ROW.length; i++)
			{
				if (ROW[i] == k)
				{
					// Each key keeps a gap of 2 units at each side and 4 above and below.
					return new int[] { i * cw + 2, 4, cw - 4, h - 8 };
				}
			}
		}
		// Every type but 1 uses the cross layout. With w 240 and h 120, cells are 30 by 30 and the
		// centre column starts at 105.
		int cw = w / 8;
		int ch = h / 4;
		int cx = w / 2 - cw / 2;
		switch (k)
		{
			case 0:
				return new int[] { cx - cw, ch * 2, cw, ch };
			case 1:
				return new int[] { cx, ch, cw, ch };
			case 2:
				return new int[] { cx + cw, ch * 2, cw, ch };
			case 3:
				return new int[] { cx, ch * 3, cw, ch };
			case 4:
				return new int[] { cx, ch * 2, cw, ch };
			case 5:
				// The soft keys sit in the top row, two cells wide, against the left and right
				// edges. The right key is the default case.
				return new int[] { 4, 4, cw * 2, ch - 8 };
			default:
				return new int[] { w - cw * 2 - 4, 4, cw * 2, ch - 8 };
		}
	}
	
	/** The key at the point (panel units), or -1. */
	private int keyAt(int x, int y)
	{
		for (int k = 0; k < KEYS.length; k++)
		{
			int[] r = keyRect(k);
			if (x >= r[0] && y >= r[1] && x < r[0] + r[2] && y < r[1] + r[3])
			{
				return k;
			}
		}
		return -1;
	}
	
	/**
	 * A touch in screen pixels: the panel takes every event of a touch that went down on it,
	 * holding down the key under the finger. False for a touch elsewhere.
	 */
	public boolean take(InputEvent evt)
	{
		int x = (evt.x - getX()) * 100 / getScale();
		int y = (evt.y - getY()) * 100 / getScale();
		if (evt.action == 0)
		{
			// Ownership is tested in screen pixels against the panel's own rectangle, before
			// scaling.
			ours = visible && evt.x >= getX() && evt.y >= getY()
					&& evt.x < getX() + getWidth() && evt.y < getY() + getHeight();
		}
		if (!ours)
		{
			return false;
		}
		// Only actions 0 and 8 pick a key; any other action releases the key held.
		int k = (evt.action == 0 || evt.action == 8) ? keyAt(x, y) : -1;
		// Keys change only on a change of key, so moving within a key sends nothing. Sliding onto
		// another key releases the old one before pressing the new.
		if (k != held)
		{
			if (held >= 0)
			{
				EngineManager.pressKeys(KEYS[held], false);
			}
			held = k;
			if (held >= 0)
			{
				EngineManager.pressKeys(KEYS[held], true);
			}
		}
		return true;
	}
	
	@Override
	public void draw(Colors g)
	{
		int w = getWidth() * 100 / getScale();
		int h = getHeight() * 100 / getScale();
		g.setColor(40, 40, 48);
		g.fillRect(0, 0, w, h);
		if (background != null)
		{
			for (int y = 0; y < h; y += background.getHeight())
			{
				for (int x = 0; x < w; x += background.getWidth())
				{
					g.drawRegion(background, x, y, 0, 0, background.getWidth(), background.getHeight());
				}
			}
		}
		Display display = Display.getInstance();
		for (int k = 0; k < KEYS.length; k++)
		{
			int[] r = keyRect(k);
			String face = k == 5 ? display.getLeftLabel() : k == 6 ? display.getRightLabel() : SELECT;
			g.setColor(k == held ? 0x8090B0 : 0x505868);
			g.fillRect(r[0], r[1], r[2], r[3]);
			g.setColor(0xC0C8D8);
			// Subtracting 1 keeps the outline inside the key's rectangle.
			g.drawRect(r[0], r[1], r[2] - 1, r[3] - 1);
			g.setColor(0xFFFFFF);
			if (k < 4) {
				drawArrow(g, k, r[0] + r[2] / 2, r[1] + r[3] / 2, Math.min(r[2], r[3]) / 5);
			} else {
				g.drawString(face, r[0] + r[2] / 2, r[1] + r[3] / 2, 0x22);
			}
		}
	}

	/** A filled triangle s from its centre (cx, cy) to its tip, pointing left, up, right or down (k 0-3). */
	private static void drawArrow(Colors g, int k, int cx, int cy, int s) {
		// The tip is s from the centre in the arrow's direction. Each step back widens the line by
		// one on each side every second step, so s 4 ends in a base 9 wide.
		int dx = k == 0 ? -1 : k == 2 ? 1 : 0;
		int dy = k == 1 ? -1 : k == 3 ? 1 : 0;
		for (int j = 0; j <= 2 * s; j++) {
			int x = cx + dx * (s - j);
			int y = cy + dy * (s - j);
			int w = j / 2;
			// dx * dx and dy * dy are 0 or 1, so each line runs across the arrow's direction.
			g.drawLine(x - dy * dy * w, y - dx * dx * w, x + dy * dy * w, y + dx * dx * w);
		}
	}
	
	/** The key held, lit. */
	@Override
	public void drawOverlay(Colors g)
	{
		if (held >= 0)
		{
			int[] r = keyRect(held);
			g.setAlpha(1, 96);
			g.setColor(0xFFFFFF);
			g.fillRect(r[0], r[1], r[2], r[3]);
			g.resetAlpha();
		}
	}
}
