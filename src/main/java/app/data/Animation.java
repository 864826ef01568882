/*
 * Keeps a sprite index into the shared map sprite set plus a current frame, and steps and draws
 * that frame through the GameState singleton held in loader. Instances come from parse, which
 * reads sheetId, spriteId, offsetY, loopIndex and the two flips from the shared tokenizer in that
 * fixed order, or from the copy constructor. Only frame is persisted, by readFrom and writeTo, and
 * advance wraps it modulo the sprite's frame count.
 */
package app.data;

import game.core.GameState;
import ralrarex.android.io.DataStreams;
import ralrarex.android.io.StringUtil;
import ralrarex.android.ui.Colors;
import ralrarex.android.ui.Sprite;

public final class Animation extends ImageRef {
	public static int[][] tiles;
	/**
	 * Shared by every instance and set on first construction; getCurrentTile, draw and advance all
	 * reach mapSprites through it.
	 */
	public static GameState loader = null;

	public int spriteId;
	public int offsetX, offsetY;

	public int frame;

	public int speed;

	public int loopIndex = -1;			// ループ番号

	public byte flipX = 1;				// 左右反転
	public byte flipY = 1;				// 上下反転
	public Animation() {
		if (loader == null)
			loader = GameState.getInstance();
	}

	/**
	 * frame and speed are not copied, so a copy starts at frame 0.
	 */
	public Animation(Animation core) {
		if (loader == null)
			loader = GameState.getInstance();
		this.sheetId = core.sheetId;
		this.imagePath = core.imagePath;
		this.offsetX = core.offsetX;
		this.spriteId = core.spriteId;
		this.offsetY = core.offsetY;
		this.loopIndex = core.loopIndex;
		this.flipX = core.flipX;
		this.flipY = core.flipY;
	}

	/**
	 * 読み込み
	 * 
	 * @param data
	 * @return Animation
	 */
	public static Animation parse(String data) {
		Animation a = new Animation();

		// 便利なトークン分割を利用
		StringUtil.setTokens(data);

		a.sheetId = StringUtil.nextInt();
		// No path token exists in the data, so the path is always empty after parse.
		a.imagePath = "";
		a.spriteId = StringUtil.nextInt();

		// 座標
		a.offsetY = StringUtil.nextInt();
		a.loopIndex = StringUtil.nextInt();
		// The int is narrowed to byte, so token values outside -128..127 wrap.
		a.flipX = (byte) StringUtil.nextInt();
		a.flipY = (byte) StringUtil.nextInt();

		// Releases the shared token state set up by setTokens.
		StringUtil.clearTokens();
		return a;
	}

	public final Sprite getCurrentTile() {
		// Unlike draw and advance there is no guard here, so spriteId must be non-negative.
		return loader.mapSprites.sprites[spriteId];
	}

	/**
	 * 読み込み
	 * 
	 * @param s
	 * 
	 */
	public final void readFrom(java.io.InputStream s) {
		// Reads the single int that writeTo stores; both must stay in step.
		frame = DataStreams.readInt(s);
	}

	/**
	 * 保存
	 * 
	 * @param s
	 * 
	 */
	public final void writeTo(java.io.OutputStream s) {
		DataStreams.writeInt(s, frame);
	}

	/**
	 * 描画
	 * 
	 * @param colorer
	 * @param shiftX
	 * @param shiftY
	 */
	public final void draw(Colors colorer, int shiftX, int shiftY) {
		// A negative spriteId means nothing is drawn.
		if (spriteId >= 0)
			loader.mapSprites.draw(colorer, shiftX, shiftY, spriteId, frame);
	}

	/**
	 * フレーム更新
	 */
	public final void advance() {
		// 次のフレームとパターン; a negative spriteId has no frames to step
		if (spriteId >= 0)
			frame = (frame + 1) % loader.mapSprites.sprites[spriteId].getFrameCount();
	}

}
