/*
 * Builds facility records from CSV lines and evaluates them. parse reads the fields in a fixed
 * column order and caches the shared GameState on first use. Only the active byte goes through
 * read and write. The level is mapped to a localized label, the icon number stored in capacity is
 * drawn, and (parameter index, required value) pairs are checked against a status array.
 */
package app.data;

import java.io.InputStream;
import java.io.OutputStream;
import game.core.GameState;
import ralrarex.android.io.DataStreams;
import ralrarex.android.io.StringUtil;
import ralrarex.android.ui.Colors;

/**
 * 施設詳細クラス
 */
public final class Facility extends ImageRef {
    /** GameState インスタンス */
    private static GameState cache = null;
    /**
     * 施設レベルの表示名
     */
    private static String[] LEVEL_NAMES = {
        "少ない", " 普通", "やや多い", " 多い"
    };

    public int category;
    /**
     * 描画に使うアイコン番号
     */
    public int capacity;
    /**
     * Used by getLevelLabel. Values of 1 or less pick the first name, and 4 or more pick the last.
     */
    public int level;
    public int cost;
    public int upkeep;
    /**
     * The only field saved and loaded. When it is zero, meetsRequirements always returns false.
     */
    public byte active;
    /**
     * 条件(パラメータ番号, 必要値)
     */
    public int[][] effects;
    /**
     * 施設名
     */
    public String title;

    public int wage;
    public int rent;

    /**
     * 施設データ生成(CSVから)
     */
    public static Facility parse(
            final String line,
            final int sheetId) {

        // Assigned only on the first parse call, then reused for every later instance.
        if (cache == null)
            cache = GameState.getInstance();

        // Tokens are consumed strictly in order, so the assignments below must follow the CSV
        // column order.
        StringUtil.setTokens(line);
        Facility facility = new Facility();

        facility.sheetId = sheetId;
        facility.title = StringUtil.nextString();
        facility.category = StringUtil.nextInt();
        facility.capacity = StringUtil.nextInt();
        facility.level  = StringUtil.nextInt();
        facility.cost = StringUtil.nextInt();
        facility.upkeep = StringUtil.nextInt();
        facility.active = (byte)StringUtil.nextInt();
        facility.wage = StringUtil.nextInt();
        facility.rent = StringUtil.nextInt();
        facility.effects = GameState.nextIntMatrix();

        return facility;
    }
    /**
     * 施設レベルを取得
     */
    public final String getLevelLabel() {
        // Each threshold reached adds one to index. For example, level 3 passes the 2 and 3
        // checks, so index is 2. Level 7 stops at 3, and level 0 or a negative level stays at 0.
        int index = 0;

        // Level 1 -> 0, Level 2 -> 1
        // Level 3 -> 2, Level 4 -> 3
        if (level > 0);
        if (2 <= level) index++;
        if (3 <= level) index++;
        if (4 <= level) index++;

        return GameState.localize(LEVEL_NAMES[index]);
    }

    /**
     * データ読み込み
     */
    public final void read(InputStream is) {
        active = DataStreams.readByte(is);
    }

    /**
     * データ保存
     */
    public final void write(OutputStream os) {
        DataStreams.writeByte(os, active);
    }

    /**
     * 描画
     */
    public final void draw(Colors g,int px,int py) {
        // The capacity value is passed as the icon number to draw.
        GameState.drawIcon(g, capacity, px, py);
    }
    /**
     * 条件を満たしているかを調べる
     * @param params ステータスパラメータ群
     * @return boolean
     */
    public final boolean meetsRequirements(byte[] params) {

        boolean ret = false;

        // An inactive facility, or one with no requirement rows, reports false rather than true.
        if(active != 0 && effects.length != 0) {
            for(int i = 0 ; i < effects.length ; i++) {
                // Each row is (parameter index, required value). For row {2, 5}, the check needs
                // params[2] >= 5. The first failing row stops the loop with false.
                ret = (effects[i][1] <= params[effects[i][0]]);
                if(ret == false)
                    break;
            }
        }
        return ret;
    }
}
