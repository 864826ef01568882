package app.data;

import java.io.InputStream;
import java.io.OutputStream;
import game.core.GameState;
import ralrarex.android.io.DataStreams;
import ralrarex.android.io.StringUtil;

/**
 * 人物・モンスターデータ
 */
public final class Unit {
    /**
     * GameState インスタンス
     */
    private static GameState gameState = null;
    /**
     * スキル種別の対応表
     */
    private static final int[] KEY_SLOTS = {5, 1, 3, 6, 10, 8};

    /**
     * 名前
     */
    public  String  	name;
    /**
     * Lv
     */
    public  int 		level;
    /**
     * 攻撃
     */
    public  int 		attack;
    /**
     * 防御
     */
    public  int 		defense;
    /**
     * 速さ
     */
    public  int 		speed;
    /**
     * アイコン画像内の位置(列, 行)
     */
    public  int[] 		tile = new int[2];
    /**
     * スキル(種別, レベル)
     */
    public  int[][] 	skills;
    /**
     * 魔力
     */
    public  int 		magic;
    /**
     * 知性
     */
    public  int 		intelligence;
    /**
     * 運
     */
    public  int 		luck;
    /**
     * 俊敏
     */
    public  int 		agility;
    /**
     * 画像(種別, 番号)
     */
    public  int[] 		icon;
    public  int 		price;
    public  int 		exp;
    public  int 		gold;
    public  int 		weight;
    public  int 		range;
    public  int 		rarity;
    public  int 		rank;
    /**
     * 初期ＨＰ
     */
    public  int 		startHp;
    /**
     * 初期ステータス
     */
    public  byte 		flag;
    /**
     * 説明
     */
    public  String 		description;

     //****************************** 非static フィールド ***************************************

    /**
     * 現在のＨＰ（データ保存あり）
     */
    private int     	hp;
    /**
     * 死亡フラグ（データ保存あり）
     */
    public  byte    	dead = 1;
    /**
     * ステータス（データ保存あり）
     */
    public  byte    	state = 1;
    /**
     * 気分（データ保存あり）
     */
    public  byte 		mood = 0;

    /**
     * 疲労度（データ保存あり）
     */
    public  byte 		fatigue = 0;
    public  int     	baseAttack;
    public  int     	baseDefense;
    public  int     	maxHp;
    public  int     	maxMp;
    /**
     * 行動回数（データ保存あり）
     */
    public  int     	actionCount;
    /**
     * 依頼で使われている間 1 に保たれるタイマー
     */
    public  int     	timer;


    /**
     * インスタンスセット（CSVを使用してセット）
     */
    public static Unit parse(
            final String line, //[in] CSVの一行データ
            final int lv)      //[in] Lv
    {
        // Each call builds a new unit; only the level comes from the caller and every other field
        // comes from the CSV line.
        Unit unit = new Unit();

        // Tokens are consumed in order, so the assignments below must follow the CSV column order
        // exactly; adding or moving a column means moving its line here too.
        StringUtil.setTokens(line);
        if (gameState == null)
            gameState = GameState.getInstance();

        // The level is set from the argument and takes no CSV column.
        unit.level 	    	= lv;
        unit.name 	        = StringUtil.nextString();
        unit.attack 	    = StringUtil.nextInt();
        unit.defense 	    = StringUtil.nextInt();
        unit.speed    	    = StringUtil.nextInt();
        unit.tile[0]        = StringUtil.nextInt();
        unit.tile[1]        = StringUtil.nextInt();
        // The skill table and the icon array each take a variable number of tokens, so every field
        // read after them depends on how many they consumed.
        unit.skills         = GameState.nextIntMatrix();
        unit.magic          = StringUtil.nextInt();
        unit.intelligence   = StringUtil.nextInt();
        unit.luck           = StringUtil.nextInt();
        unit.agility        = StringUtil.nextInt();
        unit.icon           = GameState.nextIntArray();
        unit.price          = StringUtil.nextInt();
        unit.exp 		    = StringUtil.nextInt();
        unit.gold 		    = StringUtil.nextInt();
        unit.weight 		= StringUtil.nextInt();
        unit.range 		    = StringUtil.nextInt();
        unit.rarity 		= StringUtil.nextInt();
        unit.rank 		    = StringUtil.nextInt();
        unit.startHp 	    = StringUtil.nextInt();
        unit.flag 	        = (byte)StringUtil.nextInt();
        unit.description    = StringUtil.nextString();

        return unit;
    }

    /**
     * 保存値にセット（いわゆる前処理）
     * */
    public final void reset() {
        // Start from dead with zero HP; a unit is alive only when its data gives a positive
        // starting HP.
        hp = 0;
        dead = 1;

        if (startHp > 0) {
            hp = startHp;
            dead = 0;
        }
        // The runtime state is copied from the CSV values, so this must run before any read
        // call or it will overwrite the loaded save data.
        state     =  flag;
        baseAttack   =  price;
        baseDefense =  exp;
        maxHp     =  weight;
        actionCount = 0;
    }

    /**
     * ＨＰを変更する
     */
    public final void adjustHp(int n) {
        // HP is clamped at zero. A positive result clears the death flag, and zero sets it.
        hp += n;
        if (hp < 0) {
            hp = 0;
        }
        if (hp > 0) {
            dead = 0;
        } else {
            dead = 1;
        }
    }
    /**
     * データ保存の状態読み込み
     * @param is
     */
    public final void read(InputStream is) {
        // The field order and widths (int, byte, byte, five ints, byte, byte) must match
        // write exactly, or every later value in the stream shifts.
        hp = DataStreams.readInt(is);
        dead = DataStreams.readByte(is);
        state = DataStreams.readByte(is);
        baseAttack = DataStreams.readInt(is);
        baseDefense = DataStreams.readInt(is);
        maxHp = DataStreams.readInt(is);
        maxMp = DataStreams.readInt(is);
        actionCount = DataStreams.readInt(is);
        mood = DataStreams.readByte(is);
        fatigue = DataStreams.readByte(is);
    }

    /**
     * データ保存の状態書き込み
     * @param os
     */
    public final void write(OutputStream os) {
        // Keep this order in step with read; it is the save format.
        DataStreams.writeInt(os, hp);
        DataStreams.writeByte(os, dead);
        DataStreams.writeByte(os, state);
        DataStreams.writeInt(os, baseAttack);
        DataStreams.writeInt(os, baseDefense);
        DataStreams.writeInt(os, maxHp);
        DataStreams.writeInt(os, maxMp);
        DataStreams.writeInt(os, actionCount);
        DataStreams.writeByte(os, mood);
        DataStreams.writeByte(os, fatigue);
    }

    /**
     * 現在のＨＰ取得
     */
    public final int getHp() {
        return hp;
    }

    /**
     * 所持数(ＨＰ)が上限(maxHp)に達しているか
     */
    public final boolean isFull() {
        return 0 < hp && maxHp <= hp;
    }

    /**
     * スキルレベル取得（該当なしは1）
     */
    public final int getSkillLevel(
            final int slot)  //[in] スキル種別
    {
        // If no skill entry matches the slot, the level is 1.
        int lv = 1;
        for (int i = 0; i < skills.length; i++) {
            final int[] data = skills[i];
            // The first column of each skill entry is an index into KEY_SLOTS, so it must be from
            // 0 to 5. The first matching entry wins.
            if (KEY_SLOTS[data[0]] == slot) {
                lv = data[1];
                break;
            }
        }
        return lv;
    }

    /**
     * @return 人物名を返す。示す文字列はアイコン種別によって変化する。
     */
    public final String  getName() {
        // An empty icon means the fixed label. Type 0 looks the name up in characters and type 1
        // in creatures. Any other type gives null.
        return icon.length == 0 ? GameState.localize("ガラクタ") :
                (icon[0] == 0 ?  gameState.characters[icon[1]].name :
                        (icon[0] == 1 ? gameState.battlers[icon[1]].name :
                                null));
    }
    /**
     * アイコン種別取得
     */
    public final int getIconType() {
        // Returns -1 when there is no icon entry.
        return icon.length == 0 ? -1 : icon[0];
    }
    /**
     * アイコン番号取得
     */
    public final int getIconIndex() {
        // Returns -1 when there is no icon entry; otherwise the second element, so a non-empty
        // icon needs at least two elements.
        return icon.length == 0 ? -1 : icon[1];
    }
}
