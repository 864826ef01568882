package ralrarex.android.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 画像。PNG から読み込んだもの、またはオフスクリーンで作ったもの (android.graphics.Bitmap)。
 */
public final class Image {
	private Bitmap bitmap;

	private Image(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/** An off-screen image of the given size, drawn into through getGraphics(). */
	public static Image create(int width, int height) {
		return new Image(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
	}

	/** An image decoded from the bytes of a PNG file. */
	public static Image create(byte[] png) {
		// The whole array is decoded as one image.
		return new Image(BitmapFactory.decodeByteArray(png, 0, png.length));
	}

	public int getWidth() {
		return bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap.getHeight();
	}

	/** A new drawing context over this image. */
	public Colors getGraphics() {
		// Each call makes a new context; Display keeps the one for its back buffer.
		return new Colors(bitmap);
	}

	/** The pixels, for showing the image on a View. */
	public Bitmap getBitmap() {
		return bitmap;
	}

	public void dispose() {
		// After this, the pixels are gone and the image must not be drawn or read.
		bitmap.recycle();
	}
}
