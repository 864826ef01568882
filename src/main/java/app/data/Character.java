package app.data;

import game.core.GameState;
import ralrarex.android.io.StringUtil;
import ralrarex.android.ui.Colors;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.SpriteSet;

/**
 * Map character parsed from a token string and drawn part by part from the shared sprite sheets.
 */
public final class Character extends ImageRef {

	private static GameState loader;

	public String name = "";
	public int moveSpeed = 10;
	public int frameCount, delay;
	public int layerCount;
	public int direction;
	public int frameIndex;
	public int state;

	public int x;
	public int y;
	public int ticks;

	public int hitRange = 10;

	/**
	 * 読み込み
	 * 
	 * @param data
	 * @return Character
	 */
	public static Character parse(String data) {
		if (loader == null)
			loader = GameState.getInstance();

		// 便利なトークン分割を利用
		StringUtil.setTokens(data);

		// Fields must be read in exactly this token order; moveSpeed, hitRange, frameCount and
		// delay are not read and keep their defaults.
		Character s = new Character();
		s.name = StringUtil.nextString();

		s.layerCount = StringUtil.nextInt();
		s.direction = StringUtil.nextInt();
		s.frameIndex = StringUtil.nextInt();
		s.state = StringUtil.nextInt();
		s.x = StringUtil.nextInt();
		s.y = StringUtil.nextInt();
		s.ticks = StringUtil.nextInt();

		return s;
	}

	/**
	 * Draws every part of the current animation frame at col, row. The band clamps animFrame to
	 * the last frame, so an index of 9 on a 5-frame animation draws frame 4.
	 */
	public final void draw(Colors colorer, int anim, int col, int row, int animFrame) {
		int dir = direction;
		int state = this.state;
		SpriteSet s = loader.figureSprites;

		// この条件では部位を逆順に重ねる
		if (anim >= 4
			&& (anim != 8 || state == 3)
			&& state != 0
			&& anim != 9
			&& (anim != 6 || state == 3)
			&& (anim != 5 || state != 3)
			&& (anim != 4 || state != 3)
			&& (anim != 7 || state != 3)) {

			// Parts are walked from last to first here, so the layering is reversed from the
			// branch below.
			int band = (s.sprites[anim].getFrameCount() - 1 < animFrame) ? s.sprites[anim].getFrameCount() - 1 : animFrame;
			int[][] fOrder = s.sprites[anim].getParts(band);

			for (int n = fOrder.length - 1; 0 <= n; n--) {

				int[] frame = fOrder[n];

				Image[] sheet = loader.figureSprites.images;
				int sx = frame[6];
				int sy = frame[7];
				int add = 0;

				// A negative frame[1] skips the part. Zero means the effect sheet indexed by
				// direction; any other value means the sprite sheet indexed by frameIndex.
				if (0 <= frame[1]) {
					int pt = 0;
					int i = 0;
					if (frame[1] == 0) {
						sheet = loader.effectSprites.images;
						// States 1, 3 and 4 lower the part by 2 pixels and state 2 by 1.
						if (state == 1) {
							add = 2;
						}
						if (state == 2) {
							add = 1;
						}
						if (state == 3) {
							add = 2;
						}
						if (state == 4) {
							add = 2;
						}
						pt = dir;
					} else {
						pt = frameIndex;
						add = i;
					}

					colorer.drawRegion(sheet[pt], sx + col, sy + row + add, frame[2], frame[3], frame[4], frame[5]);
				}
			}
		} else {
			// Normal draw order, first part to last.
			int band = (s.sprites[anim].getFrameCount() - 1 < animFrame) ? s.sprites[anim].getFrameCount() - 1 : animFrame;
			int[][] fOrder = s.sprites[anim].getParts(band);

			for (int n = 0; n < fOrder.length; n++) {

				int[] frame = fOrder[n];

				Image[] sheet = loader.figureSprites.images;
				int sx = frame[6];
				int sy = frame[7];
				int add = 0;

				if (0 <= frame[1]) {
					int pt = 0;
					int i = 0;
					if (frame[1] == 0) {
						sheet = loader.effectSprites.images;
						if (state == 1) {
							add = 2;
						}
						if (state == 2) {
							add = 1;
							// In state 2 the part shifts one pixel right when anim is 1 and one
							// pixel left when it is 2.
							if (anim == 1)
								sx++;
							if (anim == 2)
								sx--;
						}
						if (state == 3) {
							add = 2;
							if (anim >= 4 && anim != 9) {

							} else {
								// In state 3 a part with y offset -26 drops by 3 instead of 2,
								// except when anim is 4 or more and not 9.
								if (frame[7] == -26)
									add = 3;
							}
						}
						if (state == 4) {
							add = 2;
						}
						pt = dir;

					} else {
						pt = frameIndex;
						add = i;
					}

					colorer.drawRegion(sheet[pt], sx + col, sy + row + add, frame[2], frame[3], frame[4], frame[5]);
				}
			}
		}
	}

}
