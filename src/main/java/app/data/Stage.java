/*
 * Parses a stage from one CSV line and holds it. The line includes a tile layout, jagged per-cell
 * flag rows, event, spawn and obstacle matrices, start position, limits and rewards. The shared
 * GameState is cached in parse and is later used by draw to look up tile animations. The stage
 * offers size accessors and a row-major search for the first cell whose flag is zero.
 */
package app.data;

import game.core.GameState;
import ralrarex.android.geom.Point;
import ralrarex.android.io.StringUtil;
import ralrarex.android.ui.Colors;

/**
 * ステージデータ
 */
public final class Stage extends ImageRef {
    /** GameState インスタンス */
    private static GameState gameState = null;
    public static final int[] LEVEL_STEPS = {0, 1, 3, 5, 6, 8, 10};
    public String title;
    /**
     * マップタイル番号
     */
    public  int[][]   layout;
    /**
     * The following fields are filled by parse in this column order. cols and rows are read as
     * separate values from the layout's own dimensions.
     */
    public  int       price;
    public  int 	  buildTime;
    public  String    background;
    public  int[]     objectives;
    public  int       reward;
    public  int       capacity;
    public  int       kind;
    public  int[][]   events;
    public  int[][]   obstacles;
    public  int       weather;
    public  byte      cursorMode;
    public  int       timeLimit;
    private int       startX;
    private int       startY;
    private int       cols;
    private int       rows;
    /**
     * Stays null when the CSV flag-row count is negative. Otherwise each row has its own length.
     */
    public  byte[][]  cellFlags     = null;
    public  int[][]   spawns;
    public  int 	  triggerId     = -1;
    public  int       scale         = 1;

    /**
     * ステージ生成(CSVから)
     *
     * @param  line CSVの行データ
     */
    public static Stage parse(final String line) {

        // draw relies on this cached instance, so at least one parse must run before any draw.
        if(gameState == null)
            gameState = GameState.getInstance();

        Stage stage = new Stage();
        StringUtil.setTokens(line);
        stage.sheetId      = StringUtil.nextInt();
        // imagePath is not read from the CSV; it is always set to an empty string here.
        stage.imagePath    = "";
        stage.title        = StringUtil.nextString();
        stage.kind          = StringUtil.nextInt();
        stage.events       = GameState.nextIntMatrix();
        stage.cols         = StringUtil.nextInt();
        stage.rows         = StringUtil.nextInt();
        stage.weather      = StringUtil.nextInt();
        // Java evaluates the dimensions left to right, so the first token is the number of rows
        // and the second is the number of tiles per row.
        stage.layout       = new int[StringUtil.nextInt()][StringUtil.nextInt()];

        for(int y = 0 ; y < stage.layout.length ; y++) {
            for(int x = 0 ; x < stage.layout[y].length ; x++) {
                stage.layout[y][x] = StringUtil.nextInt();
            }
        }
        stage.spawns       = GameState.nextIntMatrix();
        stage.price        = StringUtil.nextInt();
        stage.buildTime    = StringUtil.nextInt();

        stage.startX       = StringUtil.nextInt();
        stage.startY       = StringUtil.nextInt();

        stage.objectives   = GameState.nextIntArray();
        stage.background   = StringUtil.nextString();
        stage.timeLimit    = StringUtil.nextInt();
        stage.reward       = StringUtil.nextInt();
        stage.capacity     = StringUtil.nextInt();

        // A negative count leaves cellFlags null. For zero or more, each row is read as a length
        // token followed by that many flag values.
        int boolNum = StringUtil.nextInt();

        if(boolNum < 0){
            stage.cellFlags = null;
        }
        else {
            stage.cellFlags 			= new byte[boolNum][];

            for(int y = 0 ; y < stage.cellFlags.length ; y ++) {
                stage.cellFlags[y]        = new byte[StringUtil.nextInt()];
                for(int x = 0 ; x < stage.cellFlags[y].length ; x ++)
                    stage.cellFlags[y][x]   = (byte)StringUtil.nextInt();
            }
        }
        stage.cursorMode = (byte)StringUtil.nextInt();
        stage.triggerId  = StringUtil.nextInt();
        stage.obstacles				= GameState.nextIntMatrix();

        // A positive limit is scaled by 250. For example, 4 becomes 1000, while zero or a negative
        // value is kept as is.
        if(stage.timeLimit > 0)
            stage.timeLimit *= 250;
        return stage;
    }
    /**
     * @return 開始位置:X座標を返す
     * */
    public final int getStartX() {
        return startX;
    }

    /**
     * 描画
     *
     * @param  g  描画先
     * @param  _x 先頭のX座標
     * @param  _y 先頭のY座標
     */
    public final void draw(Colors g,int _x,int _y) {

        // Isometric placement: each tile step moves 30 px right and 15 px down along x, and 30 px
        // left and 15 px down along y. For example, tile (mx=2, my=1) lands at (_x+30, _y+45).
        for(int my = 0 ; my < layout.length ; my ++) {
            for(int mx = 0 ; mx < layout[my].length ; mx ++) {
                gameState.animations[layout[my][mx]].draw(g, mx * 30 - my * 30 + _x, my * 15 + mx * 15 + _y);
            }
        }
    }

    /**
     * @return 開始位置:Y座標を返す
     * */
    public final int getStartY() {
        return startY;
    }
    /**
     * @return マップ座標のX軸を返す
     * */
    public final int getCols() {
        return cols;
    }

    /**
     * @return マップ座標のY軸を返す
     * */
    public final int getRows() {
        return rows;
    }

    /**
     * Taken from the first layout row, so it needs at least one row. getCols instead returns the
     * separate CSV value.
     */
    public final int getColumnCount() {
        return layout[0].length;
    }

    public final int getRowCount() {
        return layout.length;
    }

    /**
     * 最初に見つかった空きセルの座標を取得する
     * */
    public final Point findEmptyCell() {

        // Scans rows top to bottom and cells left to right, returning (x, y) of the first zero
        // flag. It returns null when every flag is nonzero or when there are no flag rows.
        if (cellFlags != null) {
            for(int y = 0 ; y < cellFlags.length ; y ++) {
                for(int x = 0 ; x < cellFlags[y].length ; x ++) {
                    if (cellFlags[y][x] == 0)
                        return(new Point(x,y));
                }
            }
            return 	null;
        }
        else {
            return null;
        }
    }

    /**
     * @return 列数と行数の合計
     */
    public final int getTotalSize() {

        // Uses the CSV cols and rows values, not the layout dimensions.
        return cols + rows;
    }
}
