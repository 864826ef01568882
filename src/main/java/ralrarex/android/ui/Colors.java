package ralrarex.android.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import ralrarex.android.geom.Point;

/**
 * 描画コンテキスト。Image の Bitmap に android.graphics.Canvas で描く。
 *
 * translate(x, y) sets the offset absolutely; setClip replaces the clip and is given in translated
 * coordinates. drawRect outlines w+1 by h+1 pixels, fillRect fills w by h. Anchors: 2 centres
 * horizontally, 4 aligns right, 0x20 centres vertically, 0x40 aligns the bottom; otherwise x and
 * y are the left and top. setBlend(1, a, b) writes source * a/255 + destination * b/255 (b = 255
 * - a is alpha blending, b = 255 adds); setBlend(0, 255, 0) draws plainly. setMode sets the flip
 * of drawn image regions: 1 mirrors horizontally, 2 vertically.
 *
 * The statics keep the camera: setOrigin takes a position in 1/4096 pixels, and offset is its
 * whole-pixel value that applyOrigin translates by; setLimits bounds it in world pixels.
 */
public final class Colors {
	private static final int HCENTER = 2;
	private static final int RIGHT = 4;
	private static final int VCENTER = 0x20;
	private static final int BOTTOM = 0x40;
	/**
	 * Paints the drawn shape black with its own coverage and is used to darken the destination.
	 */
	private static final PorterDuffColorFilter TO_BLACK = new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
	private static final PorterDuffXfermode ADD = new PorterDuffXfermode(PorterDuff.Mode.ADD);
	private static final PorterDuffXfermode COPY = new PorterDuffXfermode(PorterDuff.Mode.SRC);

	/** The camera origin in whole pixels, set by setOrigin. */
	public static final Point offset = new Point();
	/**
	 * The limits start unbounded, so clamp restricts nothing until setLimits.
	 */
	private static int limitLeft = Integer.MIN_VALUE;
	private static int limitTop = Integer.MIN_VALUE;
	private static int limitRight = Integer.MAX_VALUE;
	private static int limitBottom = Integer.MAX_VALUE;

	private Bitmap bitmap;
	private Canvas canvas;
	private final Paint paint = new Paint();
	private final Font font = new Font();
	private final Rect src = new Rect();
	private final RectF dst = new RectF();
	private int color = 0xFF000000;
	private int blendMode = 0;
	private int blendSrc = 255;
	private int blendDst = 0;
	private int alpha = 255;
	private int flip = 0;
	private int translateX;
	private int translateY;
	private final Matrix matrix = new Matrix();
	private RectF clip;
	private int saveCount;

	private interface Op {
		void draw(Paint p);
	}

	/** フォント。 */
	public final class Font {
		public int stringWidth(String s) {
			return (int) Math.ceil(paint.measureText(s));
		}
	}

	Colors(Bitmap bitmap) {
		this.bitmap = bitmap;
		this.canvas = new Canvas(bitmap);
		paint.setAntiAlias(false);
		paint.setFilterBitmap(false);
		paint.setTextSize(12.0F);
		paint.setStrokeWidth(1.0F);
		paint.setStrokeCap(Paint.Cap.SQUARE);
		// saveCount is the base level that every applyState returns to.
		saveCount = canvas.save();
		applyState();
	}

	/** Rebuilds the canvas state from the matrix, the clip and the translation. */
	private void applyState() {
		// Restoring to the base first makes the clip and translation replace the old ones rather
		// than stack.
		canvas.restoreToCount(saveCount);
		saveCount = canvas.save();
		canvas.setMatrix(matrix);
		if (clip != null) {
			canvas.clipRect(clip);
		}
		// The translation comes after the clip because the clip is stored already translated.
		canvas.translate(translateX, translateY);
	}

	/** Draws through op with the blend, alpha and colour in force. */
	private void render(boolean solid, Paint.Style style, Op op) {
		paint.setStyle(style);
		// Bitmaps are drawn with opaque black paint, so only the alpha applies to them, not a
		// tint.
		paint.setColor(solid ? color : 0xFF000000);
		// For example, a 128 at alpha 255 and a 255 at alpha 128 both give a weight of 128.
		int weight = blendSrc * alpha / 255;
		// When b = 255 - a, plain alpha drawing gives the blend. Other pairs take two passes.
		if (blendMode == 1 && blendDst != 255 - blendSrc) {
			// Destination first scaled to b/255 under the shape, then the source added at a/255.
			if (blendDst < 255) {
				paint.setColorFilter(TO_BLACK);
				// The black pass at (255 - b) leaves the destination at b/255. For example, b 64
				// uses 191.
				paint.setAlpha((255 - blendDst) * alpha / 255);
				op.draw(paint);
				paint.setColorFilter(null);
			}
			paint.setXfermode(ADD);
			paint.setAlpha(weight);
			op.draw(paint);
			paint.setXfermode(null);
		} else {
			paint.setAlpha(weight);
			op.draw(paint);
		}
	}

	public static int rgb(int r, int g, int b) {
		return 0xFF000000 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF);
	}

	public void setColor(int r, int g, int b) {
		color = rgb(r, g, b);
	}

	public void setColor(int rgb) {
		// Any alpha bits passed in end up FF, so colours are always opaque.
		color = 0xFF000000 | rgb;
	}

	public void setBlend(int mode, int a, int b) {
		blendMode = mode;
		blendSrc = a;
		blendDst = b;
	}

	/** Mode 1 draws everything at alpha a (0-255); mode 0 draws opaque. */
	public void setAlpha(int mode, int a) {
		alpha = mode == 0 ? 255 : a;
	}

	public void resetAlpha() {
		alpha = 255;
	}

	public void setMode(int flipBits) {
		flip = flipBits;
	}

	public void fillRect(float x, float y, float w, float h) {
		dst.set(x, y, x + w, y + h);
		render(true, Paint.Style.FILL, p -> canvas.drawRect(dst, p));
	}

	public void drawRect(float x, float y, float w, float h) {
		// The half-pixel shift puts the stroke on pixel centres, covering w+1 by h+1.
		dst.set(x + 0.5F, y + 0.5F, x + w + 0.5F, y + h + 0.5F);
		render(true, Paint.Style.STROKE, p -> canvas.drawRect(dst, p));
	}

	public void fillOval(float x, float y, float w, float h) {
		dst.set(x, y, x + w, y + h);
		render(true, Paint.Style.FILL, p -> canvas.drawOval(dst, p));
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		render(true, Paint.Style.STROKE, p -> canvas.drawLine(x1 + 0.5F, y1 + 0.5F, x2 + 0.5F, y2 + 0.5F, p));
	}

	/** Draws the w by h region at (sx, sy) of the image at (x, y). */
	public void drawRegion(Image img, float x, float y, int sx, int sy, int w, int h) {
		drawBitmap(img.getBitmap(), x, y, w, h, sx, sy, w, h, flip);
	}

	/** Draws the sw by sh region at (sx, sy) of the image stretched to dw by dh at (dx, dy). */
	public void drawRegionScaled(Image img, float dx, float dy, float dw, float dh, int sx, int sy, int sw, int sh) {
		drawBitmap(img.getBitmap(), dx, dy, dw, dh, sx, sy, sw, sh, flip);
	}

	void drawBitmap(Bitmap b, float dx, float dy, float dw, float dh, int sx, int sy, int sw, int sh, int flipBits) {
		src.set(sx, sy, sx + sw, sy + sh);
		dst.set(dx, dy, dx + dw, dy + dh);
		if (flipBits != 0) {
			canvas.save();
			// Flips around the destination's centre, so the image stays in place.
			canvas.scale((flipBits & 1) != 0 ? -1.0F : 1.0F, (flipBits & 2) != 0 ? -1.0F : 1.0F, dx + dw / 2.0F, dy + dh / 2.0F);
		}
		render(false, Paint.Style.FILL, p -> canvas.drawBitmap(b, src, dst, p));
		// This restore pairs with the save above.
		if (flipBits != 0) {
			canvas.restore();
		}
	}

	public void drawString(String s, float x, float y) {
		drawString(s, x, y, 0);
	}

	public void drawString(String s, float x, float y, int anchor) {
		float w = paint.measureText(s);
		Paint.FontMetrics fm = paint.getFontMetrics();
		float h = fm.descent - fm.ascent;
		float left = (anchor & HCENTER) != 0 ? x - w / 2.0F : (anchor & RIGHT) != 0 ? x - w : x;
		float top = (anchor & VCENTER) != 0 ? y - h / 2.0F : (anchor & BOTTOM) != 0 ? y - h : y;
		// ascent is negative, so the baseline lies below the top.
		float baseline = top - fm.ascent;
		render(true, Paint.Style.FILL, p -> canvas.drawText(s, left, baseline, p));
	}

	/** Draws the title centred over the width w starting at x. */
	public void drawTitle(String s, int x, int y, int w) {
		drawString(s, x + w / 2, y, HCENTER);
	}

	public Font getFont() {
		return font;
	}

	public void setClip(float x, float y, float w, float h) {
		// Adding the current translation fixes the clip, so a later translate does not move it.
		clip = new RectF(x + translateX, y + translateY, x + translateX + w, y + translateY + h);
		applyState();
	}

	public void resetClip() {
		clip = null;
		applyState();
	}

	/** Sets the offset of all later drawing to (x, y). */
	public void translate(int x, int y) {
		translateX = x;
		translateY = y;
		applyState();
	}

	public int getTranslateX() {
		return translateX;
	}

	public int getTranslateY() {
		return translateY;
	}

	/** Moves the w by h area at (x, y) by (dx, dy). */
	public void copyArea(int x, int y, int w, int h, int dx, int dy) {
		// The area is cut to the bitmap, and an empty result copies nothing.
		int ax = Math.max(x + translateX, 0);
		int ay = Math.max(y + translateY, 0);
		int aw = Math.min(x + translateX + w, bitmap.getWidth()) - ax;
		int ah = Math.min(y + translateY + h, bitmap.getHeight()) - ay;
		if (aw > 0 && ah > 0) {
			// A separate copy lets the source and destination overlap.
			Bitmap part = Bitmap.createBitmap(bitmap, ax, ay, aw, ah);
			Paint p = new Paint();
			// SRC replaces the destination pixels, alpha included.
			p.setXfermode(COPY);
			canvas.drawBitmap(part, ax - translateX + dx, ay - translateY + dy, p);
			part.recycle();
		}
	}

	public Matrix getMatrix() {
		// A copy, so the caller cannot change this object's matrix.
		return new Matrix(matrix);
	}

	public void setMatrix(Matrix m) {
		matrix.set(m);
		applyState();
	}

	public boolean isAntiAlias() {
		return paint.isAntiAlias();
	}

	public void setAntiAlias(boolean on) {
		paint.setAntiAlias(on);
		paint.setFilterBitmap(on);
	}

	public void dispose() {
		canvas.restoreToCount(saveCount);
		canvas = null;
		bitmap = null;
	}

	/** Starts clipping later drawing to the rectangle, in the current coordinates, until endClip. */
	void beginClip(int x, int y, int w, int h) {
		// Must be closed by endClip with no setClip, translate or setMatrix between, because those
		// restore to the base level.
		canvas.save();
		canvas.clipRect(x, y, x + w, y + h);
	}

	void endClip() {
		canvas.restore();
	}

	/** Sets the camera origin, in 1/4096 pixels. */
	public static void setOrigin(int x, int y) {
		// Division truncates toward zero. For example, 8192 gives 2 and -4095 gives 0.
		offset.set(x / 4096, y / 4096);
	}

	/** Translates g so that world coordinates draw relative to the camera origin. */
	public static void applyOrigin(Colors g) {
		g.translate(-offset.x, -offset.y);
	}

	public static void clearOrigin(Colors g) {
		g.translate(0, 0);
	}

	/** Bounds the camera, in world pixels. */
	public static void setLimits(int left, int top, int right, int bottom) {
		limitLeft = left;
		limitTop = top;
		limitRight = right;
		limitBottom = bottom;
	}

	/** Keeps a camera position (1/4096 pixels) showing w by h pixels inside the limits. */
	public static void clamp(Point p, int w, int h) {
		// Done in long so that limit * 4096 does not overflow. For example, right 640 and w 320
		// cap x at 320 * 4096.
		p.x = (int) Math.max(Math.min((long) p.x, ((long) limitRight - w) * 4096L), (long) limitLeft * 4096L);
		p.y = (int) Math.max(Math.min((long) p.y, ((long) limitBottom - h) * 4096L), (long) limitTop * 4096L);
	}

	/**
	 * Moves the camera out toward the position that centres target in a w by h view: rate 100 goes
	 * all the way, 200 half of it. The result is clamped to the limits.
	 */
	public static void fit(Point out, Point target, int w, int h, int rate) {
		long gx = target.x - (long) (w / 2) * 4096L;
		long gy = target.y - (long) (h / 2) * 4096L;
		// The step is the gap * 100 / rate, and a rate of 0 throws ArithmeticException.
		out.x += (int) ((gx - out.x) * 100L / rate);
		out.y += (int) ((gy - out.y) * 100L / rate);
		clamp(out, w, h);
	}

	/** The top-left corner of a w by h box placed by anchor inside the area (x, y, areaW, areaH). */
	public static int[] align(int w, int h, int x, int y, int areaW, int areaH, int anchor) {
		// An odd leftover rounds toward the top-left.
		int ax = (anchor & HCENTER) != 0 ? x + (areaW - w) / 2 : (anchor & RIGHT) != 0 ? x + areaW - w : x;
		int ay = (anchor & VCENTER) != 0 ? y + (areaH - h) / 2 : (anchor & BOTTOM) != 0 ? y + areaH - h : y;
		return new int[] { ax, ay };
	}

	/** Ends drawing a frame: its contents are drawn relative to its corner (x, y) from here on. */
	public static void finishFrame(Colors g, int x, int y) {
		g.translate(x, y);
	}
}
