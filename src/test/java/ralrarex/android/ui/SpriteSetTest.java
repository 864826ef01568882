/*
 * Builds a zip in memory holding a sprite definition and a 4 by 2 PNG sheet, loads it as a
 * SpriteSet, and checks both the parsed parts and the drawn pixels. Sheet column 0 is red, column
 * 1 dark red, and columns 2 and 3 are green, so each pixel shows which column and which flip drew
 * it.
 */
package ralrarex.android.ui;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ralrarex.android.io.ResourceFile;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpriteSetTest {
	/**
	 * Part fields, as the pixel checks bear out: image, source x, source y, width, height, x
	 * offset, y offset; an eighth field set to 1 flips that part horizontally.
	 */
	private static final String DEFINITION = "# two-colour sheet\n"
			+ "image sheet.png\n"
			+ "sprite\n"
			+ "frame\n"
			+ "part 0 0 0 2 2 -1 -1   # red square centred\n"
			+ "part -99 0 0 0 0 3 4\n"
			+ "frame\n"
			+ "part 0 2 0 2 2 0 0\n"
			+ "part 0 0 0 2 2 2 0 1 0\n"
			+ "sprite\n"
			+ "frame\n"
			+ "part -1\n";

	private static ResourceFile archive() throws Exception {
		Bitmap sheet = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < 2; y++) {
			sheet.setPixel(0, y, Color.RED);
			sheet.setPixel(1, y, Color.rgb(128, 0, 0));
			sheet.setPixel(2, y, Color.GREEN);
			sheet.setPixel(3, y, Color.GREEN);
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		sheet.compress(Bitmap.CompressFormat.PNG, 100, png);
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(zip);
		out.putNextEntry(new ZipEntry("set.txt"));
		out.write(DEFINITION.getBytes(StandardCharsets.UTF_8));
		out.putNextEntry(new ZipEntry("sheet.png"));
		out.write(png.toByteArray());
		out.close();
		return new ResourceFile(zip.toByteArray());
	}

	private static int px(Image img, int x, int y) {
		// Alpha is dropped so colours compare as 0xRRGGBB, and an untouched pixel reads 0.
		return img.getBitmap().getPixel(x, y) & 0xFFFFFF;
	}

	@Test
	public void loadsFramesAndParts() throws Exception {
		SpriteSet set = SpriteSet.load(archive(), "set.txt");
		assertEquals(1, set.images.length);
		assertEquals(4, set.images[0].getWidth());
		assertEquals(2, set.sprites.length);
		assertEquals(0, set.sounds.length);
		Sprite s = set.sprites[0];
		assertSame(set, s.getSet());
		assertEquals(2, s.getFrameCount());
		// The seven fields sit at indexes 1 to 7, and the two fields the line leaves out default
		// to 0.
		assertArrayEquals(new int[] { 0, 0, 0, 0, 2, 2, -1, -1, 0, 0 }, s.getPart(0, 0));
		assertEquals(-99, s.getPart(0, 1)[1]);
		assertEquals(4, s.getPart(0, 1)[7]);
		assertEquals(2, s.getParts(1).length);
		// The corners (-1,-1) and (4,2) enclose frame 0's part at -1..1 and frame 1's parts
		// covering 0..4 by 0..2; the -99 part at (3,4) does not widen them.
		assertArrayEquals(new int[] { -1, -1, 4, 2 }, s.getBounds());
		assertEquals(-1, set.sprites[1].getPart(0, 0)[1]);
	}

	@Test
	public void drawsAFrameAtItsOffsetsWithFlips() throws Exception {
		SpriteSet set = SpriteSet.load(archive(), "set.txt");
		Image img = Image.create(10, 10);
		Colors g = img.getGraphics();
		set.draw(g, 5, 5, 0);
		// Drawing frame 0 at (5,5) with the part offset by -1 puts column 0 at x 4 and column 1 at
		// x 5, so (6,6) stays empty.
		assertEquals(0xFF0000, px(img, 4, 4));
		assertEquals(0x800000, px(img, 5, 5));
		assertEquals(0, px(img, 6, 6));
		set.draw(g, 0, 7, 0, 1);
		assertEquals(0x00FF00, px(img, 0, 7));
		assertEquals(0x00FF00, px(img, 1, 8));
		// the second part is flipped horizontally: dark red comes first
		assertEquals(0x800000, px(img, 2, 7));
		assertEquals(0xFF0000, px(img, 3, 7));
	}

	@Test
	public void mirrorsWholeFramesAndClips() throws Exception {
		SpriteSet set = SpriteSet.load(archive(), "set.txt");
		Image img = Image.create(10, 10);
		Colors g = img.getGraphics();
		set.drawFrame(g, 5, 5, 0, 0, 1);
		// part at offset -1 width 2 mirrored about x 5 covers 4..5 with its columns swapped
		assertEquals(0x800000, px(img, 4, 4));
		assertEquals(0xFF0000, px(img, 5, 4));
		Sprite.pushClip(0, 0, 3, 10);
		// The clip is 3 wide and covers x 0 to 2, so frame 1's green pixel at x 3 is cut off.
		set.draw(g, 2, 0, 0, 1);
		Sprite.popClip();
		assertEquals(0x00FF00, px(img, 2, 0));
		assertEquals(0, px(img, 3, 0));
	}

	@Test
	public void drawSpriteUsesTheSpritesOwnFrame() throws Exception {
		SpriteSet set = SpriteSet.load(archive(), "set.txt");
		Image img = Image.create(10, 10);
		Colors g = img.getGraphics();
		set.sprites[0].update();
		// The first update moves sprite 0 to frame 1 (green at the origin), and the second brings
		// it back to frame 0 (red at 4,4 when drawn at 5,5).
		set.drawSprite(g, 0, 0, 0);
		assertEquals(0x00FF00, px(img, 0, 0));
		set.sprites[0].update();
		set.drawSprite(g, 5, 5, 0);
		assertEquals(0xFF0000, px(img, 4, 4));
	}
}
