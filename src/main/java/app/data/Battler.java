/*
 * Holds one battler loaded by parse from a token stream, with a few counters persisted by read and
 * write and display state driven each tick by advanceFrame and drawn by draw or drawAt. The sprite
 * is always found through loader.patterns[tableIndex].animationIds[form], where form is forcedForm
 * when set and defaultForm otherwise. A forced form is one-shot: setForcedForm restarts animFrame
 * at 0 and advanceFrame clears the form when the animation wraps back to frame 0. A separate step
 * counter, stepIndex, walks the length of STEP_TABLE and then falls idle.
 */
package app.data;

import game.core.GameState;
import java.io.OutputStream;
import ralrarex.android.io.DataStreams;
import ralrarex.android.io.StringUtil;
import ralrarex.android.ui.Colors;
import ralrarex.android.ui.Sprite;

public final class Battler {
	/**
	 * Set only in parse, so parse must have run once before any drawing, frame or pattern method
	 * is used.
	 */
	private static GameState loader = null;

	/**
	 * 24 entries; within this class only the length matters, giving stepIndex a run of 0 to 23
	 * before it resets.
	 */
	public static final int[]
	STEP_TABLE = { 0, 1, 3, 4, 4, 5, 4, 4, 3, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	public int sequenceStep;

	public int kind;
	private int tableIndex;

	public String name, title;

	public int attack, defense, agility;

	public byte speedRank = 1;

	public int growth;

	public int baseHp;

	/** 戦闘中の現在HP */
	public int hp;

	public int mpCap;

	public int special;

	public int[] dropTable;

	public int killCount;

	public int defaultForm;

	public int luck;

	public String description;
	public int[] baseStats;

	public int[][] actionTable;

	public int maxSkills;

	public int jobId;
	public int[][] skillTable;

	public byte hidden = 1;

	public byte magicRank = 1;

	public boolean dead = false;

	public int useCount;

	public int screenX;
	public int screenY;

	public int iconIndex;

	public int animFrame;

	/**
	 * Integer.MIN_VALUE means no forced form, so getActiveForm falls back to defaultForm.
	 */
	public int forcedForm = Integer.MIN_VALUE;

	public int pendingMove = Integer.MIN_VALUE;

	public boolean ready = false;

	/**
	 * -1 means idle; advanceFrame only counts while this is not -1.
	 */
	public int stepIndex = -1;

	public int actionLimit = 3;

	public int lastTarget = Integer.MIN_VALUE;

	/**
	 * 読み込み
	 * 
	 * @param data
	 * @param category
	 * @return Battler
	 */
	public static Battler parse(String data, int category) {
		if (loader == null)
			loader = GameState.getInstance();

		// 便利なトークン分割を利用
		StringUtil.setTokens(data);

		// The token order below is fixed. The first integer is read and discarded only to step
		// past it, and name is the title.
		Battler u = new Battler();

		u.kind = category;
		StringUtil.nextInt();

		u.name = "";
		u.title = StringUtil.nextString();
		u.name = u.title;

		u.iconIndex = StringUtil.nextInt();
		u.jobId = StringUtil.nextInt();
		u.tableIndex = StringUtil.nextInt();

		u.actionTable = GameState.nextIntMatrix();

		u.attack = StringUtil.nextInt();
		u.defense = StringUtil.nextInt();
		u.agility = StringUtil.nextInt();
		u.luck = StringUtil.nextInt();

		u.baseStats = GameState.nextIntArray();
		u.growth = StringUtil.nextInt();

		u.skillTable = GameState.nextIntMatrix();

		u.maxSkills = StringUtil.nextInt();

		u.baseHp = StringUtil.nextInt();
		u.mpCap = StringUtil.nextInt();
		u.special = StringUtil.nextInt();

		u.dropTable = GameState.nextIntArray();

		// Tabs in the source text become line breaks.
		u.description = StringUtil.nextString().replace('\t', '\n');

		return u;
	}

	/**
	 * Returns an index into enemySprites.sprites; getCurrentTile and advanceFrame pick their
	 * sprite through this.
	 */
	private int resolveAction() {
		if (forcedForm != Integer.MIN_VALUE)
			return loader.patterns[tableIndex].animationIds[forcedForm];

		return loader.patterns[tableIndex].animationIds[getActiveForm()];
	}

	/**
	 * フレーム更新
	 * 
	 * @param n フレーム番号
	 * @return 次のフレーム番号
	 */
	public final int nextFrameIndex(int n) {
		int sIdx = loader.patterns[tableIndex].animationIds[getActiveForm()];
		// Wraps at the frame count: with 4 frames, n = 3 gives 0.
		return (n + 1) % loader.enemySprites.sprites[sIdx].getFrameCount();
	}

	/**
	 * リセット処理
	 * 
	 */
	public final void reset() {
		// Afterwards every pattern lookup uses loader.patterns[0].
		tableIndex = 0;
	}

	/**
	 * コピー
	 * 
	 * @param u
	 * 
	 */
	public final void copyFrom(Battler u) {
		kind = u.kind;
		name = u.name;
		title = u.title;

		jobId = u.jobId;

		iconIndex = u.iconIndex;
		tableIndex = u.tableIndex;

		attack = u.attack;
		defense = u.defense;
		agility = u.agility;

		screenX = u.screenX;
		screenY = u.screenY;
		animFrame = u.animFrame;

		luck = u.luck;

		// Array assignment shares the source's baseStats array rather than copying it.
		baseStats = u.baseStats;
		growth = u.growth;

		// Step state is reset instead of copied, so the copy starts with no step sequence running.
		sequenceStep = 0;
		stepIndex = -1;
		actionLimit = u.actionLimit;
	}

	/**
	 * 読み込み
	 * 
	 * @param s
	 * 
	 */
	public final void read(java.io.InputStream s) {
		// Read order must match write: int, three bytes, int.
		useCount = DataStreams.readInt(s);

		// 個別ランク
		speedRank = DataStreams.readByte(s);
		hidden = DataStreams.readByte(s);
		magicRank = DataStreams.readByte(s);

		killCount = DataStreams.readInt(s);
	}

	/**
	 * 保存
	 * 
	 * @param s
	 * 
	 */
	public final void write(OutputStream s) {
		// Must mirror read: int, three bytes, then the kill-count int.
		DataStreams.writeInt(s, useCount);

		DataStreams.writeByte(s, speedRank);
		DataStreams.writeByte(s, hidden);
		DataStreams.writeByte(s, magicRank);

		//撃破数
		DataStreams.writeInt(s, killCount);
	}

	/**
	 * 描画
	 * 
	 * @param colorer 
	 * 
	 */
	public final void draw(Colors colorer) {
		Sprite tile = getCurrentTile();

		// Form 2 draws part 1 from the common image and part 2 from the battler's own image; every
		// other form uses parts 0 and 1.
		boolean isLarge = (getActiveForm() == 2);
		int eff = (isLarge) ? 2 : 1;
		int plen = (isLarge) ? 1 : 0;

		// 先に共通画像 (0番) の部位を描画
		int patterns[];

		patterns = tile.getPart(animFrame, plen);

		// Part entries 6 and 7 are offsets added to the screen position; entries 2 to 5 pass
		// straight to drawRegion.
		colorer.drawRegion(loader.enemySprites.images[0], screenX + patterns[6], screenY + patterns[7], patterns[2], patterns[3], patterns[4], patterns[5]);

		// 通常時
		patterns = tile.getPart(animFrame, eff);

		colorer.drawRegion(loader.enemySprites.images[iconIndex], screenX + patterns[6], screenY + patterns[7], patterns[2], patterns[3], patterns[4], patterns[5]);
	}

	/**
	 * 描画
	 * 
	 * @param colorer
	 * @param idx
	 * @param pIdx
	 * @param x
	 * @param y
	 * @param pDrop
	 * 
	 */
	public final void drawAt(Colors colorer, int idx, int pIdx, int x, int y, boolean pDrop) {
		// Same layering as draw, but the caller supplies form idx, frame pIdx and position, and
		// the common layer is drawn only when pDrop is true.
		Sprite tile = loader.enemySprites.sprites[loader.patterns[tableIndex].animationIds[idx]];

		int eff = 1;
		int plen = 0;
		if (idx == 2) {
			eff = 2;
			plen = 1;
		}

		// 共通画像 (0番) の部位
		if (pDrop) {
			int patterns[] = tile.getPart(pIdx, plen);
			colorer.drawRegion(loader.enemySprites.images[0], x + patterns[6], y + patterns[7], patterns[2], patterns[3], patterns[4], patterns[5]);
		}

		// 通常時
		int patterns_1[] = tile.getPart(pIdx, eff);
		colorer.drawRegion(loader.enemySprites.images[iconIndex], x + patterns_1[6], y + patterns_1[7], patterns_1[2], patterns_1[3], patterns_1[4], patterns_1[5]);

	}

	public final int getTotalHp() {
		return baseHp + mpCap;
	}

	/**
	 * タイプ設定
	 * 
	 * @param ea
	 * 
	 */
	public final void setForcedForm(int ea) {
		// Restarting at frame 0 lets the forced animation play from its first frame until
		// advanceFrame clears it on wrap.
		animFrame = 0;
		forcedForm = ea;
	}

	/**
	 * 種類取得
	 * 
	 * @return int
	 */
	public final int getSizeClass() {
		// Maps pattern id 0 and 1 to 1, 2 to 2 and 3 to 3; any other id gives 0.
		int id = loader.patterns[tableIndex].id;
		int n = 0;
		n = (id == 3) ? 3 : n;
		n = (id == 2) ? 2 : n;
		n = (id == 1) ? 1 : n;
		n = (id == 0) ? 1 : n;
		n = (id == 3) ? 3 : n;
		return n;
	}

	/**
	 * 種類取得
	 * 
	 * @return int
	 */
	public final int getKind() {
		return loader.patterns[tableIndex].id;
	}

	/**
	 * 表記取得
	 * 
	 * @return String
	 */
	public final String getSizeLabel() {
		// Maps id 0 to S, 1 to M, 2 to L and 3 to LL; any other id gives an empty string.
		int id = loader.patterns[tableIndex].id;
		String n = "";
		n = (id == 3) ? "LL" : n;
		n = (id == 2) ? "L" : n;
		n = (id == 1) ? "M" : n;
		n = (id == 0) ? "S" : n;
		return n;
	}

	public final int rollDamage() {
		// Scales defense by a percentage from randomRange(80, 120) with integer division: defense
		// 50 and a roll of 90 give 4500 / 100 = 45.
		return defense * GameState.randomRange(80, 120) / 100;
	}

	/**
	 * フレーム更新
	 * 
	 * @return boolean
	 */
	public final boolean advanceFrame() {
		boolean ab = false;

		// 間隔調整
		if (stepIndex != -1) {
			// From 23 this reaches 24, which exceeds length - 1, so the sequence goes idle and
			// sequenceStep returns to 0.
			stepIndex++;
			if (STEP_TABLE.length - 1 < stepIndex) {
				stepIndex = -1;
				sequenceStep = 0;
			}
		}

		// パターンを変えてアニメーション
		int idx = resolveAction();
		// The sprite is resolved before a forced form is cleared, so the wrap uses the forced
		// animation's frame count.
		Sprite tile = loader.enemySprites.sprites[idx];
		animFrame = ((animFrame + 1) % (tile.getFrameCount()));

		// 終わったら指定タイプを解除
		if (animFrame == 0) {
			forcedForm = Integer.MIN_VALUE;
		}

		// True exactly on the tick that wraps to frame 0: with 4 frames, animFrame 3 becomes 0 and
		// the method returns true.
		ab = (animFrame == 0) ? true : false;
		return ab;
	}

	/**
	 * タイプ取得
	 * 
	 * @return int
	 */
	public final int getActiveForm() {
		if (forcedForm != Integer.MIN_VALUE)
			return forcedForm;
		return defaultForm;
	}

	/**
	 * パラメータ配列化
	 * 
	 * @return int[]
	 */
	public final int[] toStatArray() {
		// baseStats needs at least four entries; the last two slots are fixed at Integer.MIN_VALUE
		// and 1.
		return new int[]
		{ baseStats[0], baseStats[1], baseStats[2], baseStats[3], growth, Integer.MIN_VALUE, 1 };
	}

	public final Sprite getCurrentTile() {
		int action = resolveAction();
		return loader.enemySprites.sprites[action];
	}

	public final int[] getCurrentRect() {
		Sprite tile = loader.enemySprites.sprites[loader.patterns[tableIndex].animationIds[getActiveForm()]];
		// Uses the same part choice as the battler's own layer in draw: part 2 for form 2,
		// otherwise part 1.
		int tp = (getActiveForm() == 2) ? 2 : 1;
		return tile.getPart(animFrame, tp);
	}

}
