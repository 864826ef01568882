package stage;

import java.io.IOException;
import java.util.Vector;

import app.research.EngineManager;
import ralrarex.android.geom.Rect2;
import ralrarex.android.input.InputEvent;
import ralrarex.android.input.Skins;
import ralrarex.android.io.ResourceFile;
import ralrarex.android.scene.Sprite;
import ralrarex.android.ui.Colors;
import ralrarex.android.ui.Display;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.SpriteSet;

/**
 * メインパネル: the game view. Its scale maps the view's units (the game's 240-pixel layout) to
 * screen pixels; it draws the engine's screens and turns touches into view coordinates. The
 * buttons and areas that the screens put on it while they draw send their id when tapped: a key
 * (id below 32, the key bit's number: 16 left, 18 right) or an event (number << 16 | parameter)
 * to the focused screen.
 *
 * Its skins come from system.dat, entry "panel.txt" (a SpriteSet): skin n is sprite n, whose
 * frame 0 is one image part.
 */
public final class InputPanel extends Sprite
{
	/** Entry of system.dat with the skins. */
	private static final String SKINS = "panel.txt";
	
	/**
	 * Null until loadResources runs. skinPart then returns null, and the skin drawing draws
	 * nothing.
	 */
	private static SpriteSet skins;
	
	private static InputPanel instance;
	
	/** Buttons and areas drawn in the frame under way, and those of the frame shown: {x, y, w, h, id, kind}. */
	private static Vector drawing = new Vector();
	/**
	 * Touches look only at shown, so the buttons of a frame still being drawn never take a touch.
	 */
	private static Vector shown = new Vector();
	
	/** Last touch position, in view coordinates. */
	public int pointerX;
	public int pointerY;
	
	/** Input sources seen (bit n for source n). */
	private int sources;
	
	/** The button the finger went down on, or null. */
	private int[] pressed;
	
	/** Whether a finger is on the panel. */
	private boolean touching;
	
	/** Whether the touch under way went down on the panel. */
	private boolean ours;
	
	private InputPanel()
	{
	}
	
	/**
	 * リソースを読み込む。
	 */
	public static void loadResources(ResourceFile res) throws IOException
	{
		skins = SpriteSet.load(res, SKINS);
	}
	
	public static InputPanel create()
	{
		instance = new InputPanel();
		return instance;
	}
	
	public static InputPanel getInstance()
	{
		return instance;
	}
	
	/** Width of the view, in its own units. */
	public int getViewWidth()
	{
		// The scale is a percentage: 480 pixels at scale 200 is 240 view units.
		return getWidth() * 100 / getScale();
	}
	
	public int getViewHeight()
	{
		return getHeight() * 100 / getScale();
	}
	
	/** Width of the whole screen, in view units. */
	public int getDisplayWidth()
	{
		return Display.getScreenWidth() * 100 / getScale();
	}
	
	public int getDisplayHeight()
	{
		return Display.getInstance().getScreenHeight() * 100 / getScale();
	}
	
	/**
	 * Margin on each side of the view's content: a view wider than it is high keeps its content
	 * to a centred square, the shape of the game's 240 by 240 screen.
	 */
	public int sideMargin()
	{
		int w = getViewWidth();
		int h = getViewHeight();
		// For a 640 by 480 view, the margin is (640 - 480) / 2 = 80 on each side.
		return w > h ? (w - h) / 2 : 0;
	}
	
	/** Whether input has come from the source (17: the touch screen). */
	public boolean hasFeature(int source)
	{
		return (sources & (1 << source)) != 0;
	}
	
	/** Whether a finger is on the panel. */
	public boolean isActive()
	{
		return touching;
	}
	
	/**
	 * A touch in screen pixels. One on a button is taken here (the id is sent on the tap);
	 * otherwise the event in view coordinates is returned for the screens. Null when the panel
	 * took it or the touch is not on the panel.
	 */
	public InputEvent take(InputEvent evt)
	{
		// Screen pixels become view units: x 300 with the panel at 60 and scale 200 gives (300 -
		// 60) * 100 / 200 = 120.
		int x = (evt.x - getX()) * 100 / getScale();
		int y = (evt.y - getY()) * 100 / getScale();
		// Whether a touch belongs to the panel is decided only on action 0. A touch that went down
		// outside is ignored even after it moves inside.
		if (evt.action == 0)
		{
			ours = x >= 0 && y >= 0 && x < getViewWidth() && y < getViewHeight();
			touching = ours;
			// The button is chosen on touch down and kept while the finger moves. Its id is sent
			// on action 5, wherever the finger is by then.
			pressed = ours ? buttonAt(x, y) : null;
		}
		if (!ours)
		{
			return null;
		}
		if (evt.action == 1)
		{
			touching = false;
		}
		// 1 << source uses only the low five bits of source, so source 33 sets the same bit as
		// source 1.
		sources |= 1 << evt.info.source;
		pointerX = x;
		pointerY = y;
		if (pressed != null)
		{
			if (evt.action == 5)
			{
				int id = pressed[4];
				pressed = null;
				// An id below 32 is a key bit number: id 16 pushes 1 << 16 = 0x10000.
				if (id < 32)
				{
					EngineManager.getInstance().pushKey(1 << id);
				}
				else
				{
					EngineManager.getInstance().postToFocused(id);
				}
			}
			// A touch that went down on a button never reaches the screens, not even its moves.
			return null;
		}
		// dx and dy are scaled like the position; scale is passed on unchanged.
		return new InputEvent(evt.info, evt.action, x, y, evt.dx * 100 / getScale(), evt.dy * 100 / getScale(), evt.scale);
	}
	
	/** The button of the frame shown that holds the point, the last drawn first. */
	private static int[] buttonAt(int x, int y)
	{
		// The search runs from the end, so where buttons overlap, the one drawn last (on top)
		// wins.
		for (int i = shown.size() - 1; i >= 0; i--)
		{
			int[] b = (int[])shown.elementAt(i);
			if (x >= b[0] && y >= b[1] && x < b[0] + b[2] && y < b[1] + b[3])
			{
				return b;
			}
		}
		return null;
	}
	
	/**
	 * Draws the engine's screens; the buttons they put on the panel are the ones touches find
	 * until the next frame.
	 */
	@Override
	public void draw(Colors g)
	{
		// The list is cleared so the screens refill it. The swap then makes it the list shown, and
		// the old list is reused for the next frame.
		drawing.removeAllElements();
		EngineManager.getInstance().render(g);
		Vector v = shown;
		shown = drawing;
		drawing = v;
	}
	
	/** The button under the finger, lit. */
	@Override
	public void drawOverlay(Colors g)
	{
		int[] b = pressed;
		if (touching && b != null)
		{
			// b[5] is the kind given to addArea. Edge 0 draws only the tiled fill, with no border.
			drawBackground(g, b[5], b[0], b[1], b[2], b[3], 0, Skins.standard().alpha(96));
		}
	}
	
	/**
	 * Draws frame of the sprite at (x, y) and makes the area (relative to (x, y)) a button that
	 * sends id; kind is the skin that lights it while pressed.
	 */
	public static void addButton(Colors g, int kind, int x, int y, ralrarex.android.ui.Sprite sprite, int frame, int id, Rect2 area)
	{
		sprite.draw(g, x, y, sprite.getSet().images, frame);
		addArea(g, kind, x + area.x, y + area.y, area.width, area.height, id);
	}
	
	/** Makes the rectangle a button that sends id; kind is the skin that lights it while pressed. */
	public static void addArea(Colors g, int kind, int x, int y, int w, int h, int id)
	{
		// The graphics translation is added, so the rectangle is kept in panel coordinates
		// whatever offset the screen drew at.
		drawing.addElement(new int[] { x + g.getTranslateX(), y + g.getTranslateY(), w, h, id, kind });
	}
	
	/**
	 * Fills the rectangle with skin id: its image part tiled, each tile skin.size pixels square
	 * (0: the part's own size), at skin.alpha; a border of edge pixels keeps the part's own edges
	 * (corners as they are, sides stretched).
	 */
	public static void drawBackground(Colors g, int id, int x, int y, int w, int h, int edge, Skins skin)
	{
		int[] part = skinPart(id);
		if (part == null)
		{
			return;
		}
		Image img = skins.images[part[1]];
		// The tile source is the part less edge pixels on every side: a 24-pixel part with edge 4
		// tiles its middle 16.
		int sx = part[2] + edge;
		int sy = part[3] + edge;
		int sw = part[4] - edge * 2;
		int sh = part[5] - edge * 2;
		// A part no wider or higher than twice the edge has no middle to tile, so only the border
		// is drawn.
		if (sw <= 0 || sh <= 0)
		{
			drawFrame(g, id, x, y, w, h, edge);
			return;
		}
		// Size 0 keeps the source size, so each tile is sw by sh.
		int tw = skin.size > 0 ? skin.size : sw;
		int th = skin.size > 0 ? skin.size : sh;
		g.setAlpha(1, skin.alpha);
		// The clip keeps the fill inside the border; the last row and column of tiles can overrun
		// and are cut.
		g.setClip(x + edge, y + edge, w - edge * 2, h - edge * 2);
		for (int ty = y + edge; ty < y + h - edge; ty += th)
		{
			for (int tx = x + edge; tx < x + w - edge; tx += tw)
			{
				g.drawRegionScaled(img, tx, ty, tw, th, sx, sy, sw, sh);
			}
		}
		g.resetClip();
		if (edge > 0)
		{
			drawFrame(g, id, x, y, w, h, edge);
		}
		// Alpha is reset only after drawFrame, so the border is also drawn at skin.alpha.
		g.resetAlpha();
	}
	
	/**
	 * Draws the border of skin id around the rectangle: corners of edge pixels as in the image
	 * part, the sides stretched between them.
	 */
	public static void drawFrame(Colors g, int id, int x, int y, int w, int h, int edge)
	{
		int[] part = skinPart(id);
		if (part == null || edge <= 0)
		{
			return;
		}
		Image img = skins.images[part[1]];
		int px = part[2];
		int py = part[3];
		int pw = part[4];
		int ph = part[5];
		// The corners shrink to half the rectangle so opposite corners never overlap: w 6 with
		// edge 4 gives corners 3 wide.
		int ew = Math.min(edge, w / 2);
		int eh = Math.min(edge, h / 2);
		// The source corners are likewise held to half the part: a 6-pixel part with edge 4 yields
		// 3-pixel corners.
		int se = Math.min(edge, Math.min(pw, ph) / 2);
		// corners
		g.drawRegionScaled(img, x, y, ew, eh, px, py, se, se);
		g.drawRegionScaled(img, x + w - ew, y, ew, eh, px + pw - se, py, se, se);
		g.drawRegionScaled(img, x, y + h - eh, ew, eh, px, py + ph - se, se, se);
		g.drawRegionScaled(img, x + w - ew, y + h - eh, ew, eh, px + pw - se, py + ph - se, se, se);
		// sides
		if (w > ew * 2)
		{
			g.drawRegionScaled(img, x + ew, y, w - ew * 2, eh, px + se, py, pw - se * 2, se);
			g.drawRegionScaled(img, x + ew, y + h - eh, w - ew * 2, eh, px + se, py + ph - se, pw - se * 2, se);
		}
		if (h > eh * 2)
		{
			g.drawRegionScaled(img, x, y + eh, ew, h - eh * 2, px, py + se, se, ph - se * 2);
			g.drawRegionScaled(img, x + w - ew, y + eh, ew, h - eh * 2, px + pw - se, py + se, se, ph - se * 2);
		}
	}
	
	/** The image part of skin id, or null when the skins are not loaded or have no such skin. */
	private static int[] skinPart(int id)
	{
		if (skins == null || id < 0 || id >= skins.sprites.length)
		{
			return null;
		}
		int[][] parts = skins.sprites[id].getParts(0);
		for (int i = 0; i < parts.length; i++)
		{
			// The first part with an image is used, so marker parts are skipped.
			if (parts[i][1] >= 0)
			{
				return parts[i];
			}
		}
		return null;
	}
}
