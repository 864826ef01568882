package ralrarex.android.ui;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import ralrarex.android.io.ResourceFile;

/**
 * スプライトセット: 画像、スプライト、音の組。
 *
 * load(res, name) reads the text entry name of the archive, UTF-8, one statement a line; '#'
 * starts a comment and blank lines are skipped:
 * <pre>
 * image ui0.png            images[n]: the PNG entry of that name in the same archive
 * sound bgm0.ogg 0         sounds[n]: the entry and its channel (0 music, looped; 1 effect)
 * sprite                   starts sprites[n]
 * frame                    starts the next frame of the current sprite
 * part 0 16 0 16 16 -8 -16 a part: image sx sy w h ox oy [flipx flipy]
 * part -99 0 0 0 0 4 -20   a marker part (-99 action point, -9 icon slot, -1 empty)
 * </pre>
 * Numbers left off a part line are 0. Each part becomes {index in frame, image, sx, sy, w, h, ox,
 * oy, flipx, flipy}.
 */
public final class SpriteSet {
	public Sprite[] sprites;
	public Image[] images;
	public Sound[] sounds;

	public static SpriteSet load(ResourceFile res, String name) throws IOException {
		SpriteSet set = new SpriteSet();
		ArrayList<Image> images = new ArrayList<Image>();
		ArrayList<Sound> sounds = new ArrayList<Sound>();
		ArrayList<ArrayList<int[]>> frames = null;
		ArrayList<int[]> parts = null;
		BufferedReader in = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(res.getEntry(name)), StandardCharsets.UTF_8));
		ArrayList<ArrayList<ArrayList<int[]>>> all = new ArrayList<ArrayList<ArrayList<int[]>>>();
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			int hash = line.indexOf('#');
			if (hash >= 0) {
				line = line.substring(0, hash);
			}
			// The line is trimmed before splitting on whitespace, so a blank or comment-only line
			// yields one empty token, which is skipped.
			String[] t = line.trim().split("\\s+");
			if (t[0].length() == 0) continue;
			if (t[0].equals("image")) {
				// Images are numbered in file order, and a part's image field indexes this list.
				images.add(Image.create(res.getEntry(t[1])));
			} else if (t[0].equals("sound")) {
				sounds.add(new Sound(res.getEntry(t[1]), Integer.parseInt(t[2])));
			} else if (t[0].equals("sprite")) {
				frames = new ArrayList<ArrayList<int[]>>();
				all.add(frames);
			} else if (t[0].equals("frame")) {
				parts = new ArrayList<int[]>();
				// A frame statement needs a sprite statement before it, and a part statement needs
				// a frame.
				frames.add(parts);
			} else if (t[0].equals("part")) {
				int[] part = new int[10];
				// Field 0 is the part's position in its frame and is not read from the line. The
				// numbers on the line fill fields 1 onward, so a line of seven numbers leaves both
				// flips 0.
				part[0] = parts.size();
				for (int i = 1; i < t.length; i++) {
					// A part line may hold at most nine numbers, since the part has ten fields.
					part[i] = Integer.parseInt(t[i]);
				}
				parts.add(part);
			} else {
				// One unknown statement rejects the whole file; nothing read before it is kept.
				throw new IOException(name + ": unknown statement " + t[0]);
			}
		}
		set.images = images.toArray(new Image[images.size()]);
		set.sounds = sounds.toArray(new Sound[sounds.size()]);
		set.sprites = new Sprite[all.size()];
		for (int s = 0; s < all.size(); s++) {
			ArrayList<ArrayList<int[]>> f = all.get(s);
			int[][][] data = new int[f.size()][][];
			for (int i = 0; i < data.length; i++) {
				// Frames of one sprite may hold different numbers of parts.
				data[i] = f.get(i).toArray(new int[f.get(i).size()][]);
			}
			set.sprites[s] = new Sprite(set, data);
		}
		return set;
	}

	public void draw(Colors g, float x, float y, int id) {
		// The float position is truncated toward zero: 3.9 draws at 3, and -0.5 at 0.
		sprites[id].draw(g, (int) x, (int) y, images, 0);
	}

	public void draw(Colors g, float x, float y, int id, int frame) {
		sprites[id].draw(g, (int) x, (int) y, images, frame);
	}

	/** Draws the sprite at its own frame, which Sprite.update steps. */
	public void drawSprite(Colors g, int x, int y, int id) {
		sprites[id].draw(g, x, y, images, sprites[id].getCurrentFrame());
	}

	/** Draws a frame mirrored by flip: 1 horizontally about x, 2 vertically about y. */
	public void drawFrame(Colors g, int x, int y, int id, int frame, int flip) {
		sprites[id].draw(g, x, y, images, frame, flip);
	}
}
