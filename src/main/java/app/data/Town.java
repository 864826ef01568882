/*
 * Holds one town: static data parsed from a CSV line plus runtime state that is saved and loaded.
 * Experience against ascending thresholds gives the development stage. The stage selects a bonus
 * range, a route row for trade targets, and a script runner when the stage changes. Progress
 * divided by goal drives revenue, income and the percent display. A per-town bouncing counter,
 * paced by a random timer, sets a small vertical wobble. parse must run before read, because read
 * restores only the saved subset, while thresholds, routes and goal come from the CSV.
 */
package app.data;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import game.core.GameState;
import ralrarex.android.anim.ToggleTimer;
import ralrarex.android.io.DataStreams;
import ralrarex.android.io.StringUtil;

/**
 * 街データ
 */
public final class Town {

    /**
     * Set by the first constructor call and shared by all towns for events, scripts and the player
     * tick.
     */
    private static GameState cache = null;
    public static String[] kindNames = null;

    /**
     * 増減カウンタの増減幅
     */
    public static int[] DELTAS = {
            -2,-2,-2,-2,
            -1,-1,-1,-1,
             0, 0, 0, 0,
             0, 0, 1, 1,
             1, 1, 2, 2,
             2, 2
    };

    /**
     * 発展段階名
     */
    public static final String[] stageNames = {"猿人","原始人","江戸","現代","未来"};

    /* 以下：static 非 final フィールド */

    public static int[][] districtTable;
    public static int[][] routeTable;
    /**
     * 発展段階の経験値閾値
     */
    private int[]     	thresholds;
    /**
     * 経験値
     */
    private int       	experience;

    /**
     * 所属施設
     */
    private Event[]   	facilities;
    /**
     * 気分
     */
    private byte      	mood;
    public int 			bonus;
    /**
     * Percentage of the progress percent that computeRevenue returns when above minFloor.
     */
    private int       	ratio;
    /**
     * Lower bound returned by computeRevenue.
     */
    private int       	minFloor;
    /**
     * 増減カウンタから決まる増減幅
     */
    public int     		trend;
    public int         	levelStep;
    public int         	rankStep;


    public int 			warmth;
    /**
     * 人口
     */
    public int 			population;
    /**
     * ベース収入量
     */
    private int 		baseIncome;
    /**
     * 満足度計算基準
     */
    public int          maxSatisfaction;
    /**
     * Two values read from consecutive CSV columns.
     */
    public int[] 		encounterRange;

    /**
     * 発展進度
     */
    public int          progress;

    /**
     * Created with a random period of 1 to 5. update advances the counter only when it fires.
     */
    private ToggleTimer timer;

    /**
     * 増減カウンタの1段階あたりの幅
     */
    private int      	step = 1;

        /**
         * Saved and loaded as one byte.
         */
        public byte visitState = 1;
        public int 	visits;
        public int	satisfaction;
        public int	maxPopulation;
        public int	funds;
        public int	debt;
        public int  pollution;
        /**
         * Holds the lowest int until recordLastTick first stamps a tick.
         */
        public int 	lastTick = Integer.MIN_VALUE;

        public int       	level;
        public int 			townId;
        public String    	name = "";

        public int      	resources;
        /**
         * Divisor for every progress percent calculation, so it must not be zero.
         */
        public int     		goal;      //発展目標値
        public int[][]    	neighbors;
        /**
         * One row per development stage. pickTarget and hasTargets use the current stage's row,
         * and addExperience reads the first entry of the previous stage's row.
         */
        public int[][]    	routes;
        /**
         * Matched against each event's districtId in getFacilities.
         */
        public int        	districtId;

        /**
         * Indexed by the current stage to choose which script runner gets a stage-change script.
         */
        public int[] 		branchTargets;
        public int[] 		branchSteps;

        public int 			spriteIndex;
        public int			iconFrame;
        public int 			blocked;
        public int 			demand;
        public int 			supply;
        public int 			reserve;

        /**
         * Copied into mood by parse.
         */
        public byte         initialMood = 1;
        public int          rank;
        public int          distance;
        public int          priority;

    /**
     * Either +1 or -1. It is flipped each time advanceCounter clamps the table index.
     */
    public int direction;

    public int counter;

    /**
     * ワールドマップ上の位置(画面座標とマス座標、loadAll が設定する)
     */
    public int posX;
    public int posY;
    public int tileX;
    public int tileY;
    /**
     * 表示位置の上下ずれ(増減カウンタで揺れる)
     */
    public int offsetY;
    /**
     * 滞在ティック数(250 で発展進度が1進む)
     */
    public int stayTicks;

    /**
     * Gives each town its own starting counter, step width, direction and timer period, so towns
     * do not wobble in unison.
     */
    public Town() {
        if(cache == null)
            cache = GameState.getInstance();
        counter = GameState.random(DELTAS.length);
        direction = 1;
        step      = GameState.randomRange(1, 3);

        if(GameState.random(100) < 50)
            direction *= -1;
        else
            direction *=  1;

        timer = new ToggleTimer(GameState.randomRange(1, 5));
    }

    /**
     * 街データ生成(CSVから)
     */
    public static Town parse(final String line, final int districtId) {
        StringUtil.setTokens(line);
        // The constructor draws random numbers but reads no tokens, so building the object here
        // does not disturb the token sequence.
        Town town = new Town();
        town.districtId      = districtId;
        town.townId          = StringUtil.nextInt();
        town.name            = StringUtil.nextString();
        town.initialMood     = (byte)StringUtil.nextInt();
        town.mood            = town.initialMood;
        town.spriteIndex     = StringUtil.nextInt();
        town.iconFrame       = StringUtil.nextInt();
        town.blocked         = StringUtil.nextInt();
        town.demand          = StringUtil.nextInt();
        town.supply          = StringUtil.nextInt();
        town.resources       = StringUtil.nextInt();
        town.encounterRange    = new int[2];
        town.encounterRange[0] = StringUtil.nextInt();
        town.encounterRange[1] = StringUtil.nextInt();
        town.goal            = StringUtil.nextInt();
        town.level           = StringUtil.nextInt();
        town.minFloor        = StringUtil.nextInt();
        town.ratio           = StringUtil.nextInt();
        town.baseIncome      = StringUtil.nextInt();
        // Population starts at ten times the base income. For example, a base income of 12 gives
        // 120.
        town.population      = town.baseIncome * 10;
        // Scaled by 250, and satisfaction starts full. A token of 0 makes the satisfaction ratio
        // methods divide by zero.
        town.maxSatisfaction = StringUtil.nextInt() * 250;
        town.satisfaction    = town.maxSatisfaction;
        town.neighbors       = GameState.nextIntMatrix();
        town.experience      = StringUtil.nextInt();
        town.thresholds      = GameState.nextIntArray();
        town.routes          = GameState.nextIntMatrix();
        town.branchTargets   = GameState.nextIntArray();
        town.branchSteps     = GameState.nextIntArray();
        town.levelStep       = StringUtil.nextInt();
        town.rankStep        = StringUtil.nextInt();
        town.warmth          = StringUtil.nextInt();
        return town;
    }
    /**
     * 最上段の閾値を取得
     * @return
     */
    private int getTopThreshold() {
        // Assumes thresholds are ascending and not empty.
        return thresholds[thresholds.length - 1];
    }

    public final int syncLevel(final int delta) {
        int stage  = getCurrentStage();
        int up     = delta;

        return up;
    }

    public final void increasePopulation() {
        // The event is queued when the increment reaches a new multiple of 10. For example, 19
        // gives 1 before and 2 after, so the event fires and population becomes 20.
        int idx = population / 10;

        if(idx < (population+1) / 10)
            cache.addPendingEvent(0, name + "の人口が増えました。");

        population++;

        // Any non-positive result, including a wrap past the int maximum, is reset to 1.
        if(population <= 0)
            population = 1;
    }
    /**
     * 経験値を追加（発展段階が変わればイベントを発生させる）
     * @param exp 経験値追加値
     * @param eventId イベントID
     */
    public final void addExperience(final int exp, final int eventId) {

        int stage0 = getCurrentStage();

        // Experience is clamped to between 0 and the top threshold, so getCurrentStage can never
        // pass the last threshold.
        experience += exp;

        if (experience < 0)
            experience = 0;
        if (getTopThreshold() < experience)
            experience = getTopThreshold();

        // A drop across a threshold also changes the stage, so a decrease to any stage above 0
        // fires the script too.
        int stage1 = getCurrentStage();

        // The event fires only when the clamped experience moves the stage across a threshold, to a
        // stage above 0 (stage 0 has no route before it).
        if(stage0 != stage1 && 0 < stage1)
            cache.scriptRunners[branchTargets[getCurrentStage()]].queueScript(
                        this, routes[getCurrentStage()-1][0], cache.stages[eventId].title);

    }

    /**
     * データロード
     * @param is
     */
    public final void read(InputStream is) {
        // The field order and widths must match write exactly; this is the save format.
        counter     = DataStreams.readInt(is);
        progress    = DataStreams.readInt(is);
        visits      = DataStreams.readInt(is);
        satisfaction = DataStreams.readInt(is);
        experience  = DataStreams.readInt(is);
        funds       = DataStreams.readInt(is);
        reserve     = DataStreams.readInt(is);
        debt        = DataStreams.readInt(is);
        pollution   = DataStreams.readInt(is);
        mood        = DataStreams.readByte(is);
        population  = DataStreams.readInt(is);
        lastTick    = DataStreams.readInt(is);
        visitState  = DataStreams.readByte(is);
    }

    /**
     * データ保存
     * @param os
     */
    public final void write(OutputStream os) {
        // Writes 11 ints and 2 bytes in the same order that read expects; moving or resizing a
        // field shifts every later value.
        DataStreams.writeInt(os, counter);
        DataStreams.writeInt(os, progress);
        DataStreams.writeInt(os, visits);
        DataStreams.writeInt(os, satisfaction);
        DataStreams.writeInt(os, experience);
        DataStreams.writeInt(os, funds);
        DataStreams.writeInt(os, reserve);
        DataStreams.writeInt(os, debt);
        DataStreams.writeInt(os, pollution);
        DataStreams.writeByte(os, mood);
        DataStreams.writeInt(os, population);
        DataStreams.writeInt(os, lastTick);
        DataStreams.writeByte(os, visitState);
    }

    public final int getPopulationTier() {
        return population / 10;
    }

    public final byte getMood() {
        return mood;
    }
    /**
     * 現在のティックを記録し、気分をリセット
     */
    public final void recordLastTick() {
        // The shared player tick is incremented first, so lastTick always stores the new value.
        cache.player.tick++;
        lastTick = cache.player.tick;
        mood = 0;
    }
    /***********************************************************
     *  増減カウンタ増減
     */
    public final void advanceCounter() {
        counter += direction;

        // step slows movement through the 22-entry table. With step 1, counter 21 moving up
        // becomes 22, so idx 22 is clamped to 21. The direction flips and trend is 2. Integer
        // division truncates toward zero, so with step 2 a counter of -1 still maps to index 0 and
        // flips only at -2.
        int idx = counter / step;
        if((idx < 0) || (DELTAS.length-1 < idx)) {

            if(idx < 0)
                idx = 0;
            if(DELTAS.length-1 < idx)
                idx = DELTAS.length-1;
            direction *= -1;
        }
        trend = DELTAS[idx];
    }
    /**
     * 毎フレームの更新：タイマーが来るたびに増減カウンタを進め、その増減幅(-2〜2)を表示位置の上下ずれにする
     */
    public final void update() {
        if (timer.tick()) {
            advanceCounter();
            // offsetY changes only when the timer fires and keeps its last value between ticks.
            offsetY = trend;
        }
    }
    /*******************************************************************
     *  発展進度に応じた値（最小ライン以上）
     */
    public final int computeRevenue() {
        int ret = minFloor;
        // For example, progress 50 and goal 200 give val 25. With ratio 80, temp is 20, which
        // beats a minFloor of 10, so 20 is returned. If val is 0 or less, minFloor is returned.
        int val = ( progress * 100 / goal );

        if(0 < val) {
            int temp = (val) * ratio / 100;
            ret = minFloor < temp ? temp : ret;
        }
        return ret;
    }
    /*******************************************************************
     *  収入（発展進度と人口による、ベース収入量以上）
     */
    public final int computeIncome() {

        int ret = 0;
        int val = ( progress * 100 / goal );

        if(val <= 0) {
            ret = baseIncome;
        }
        else {
            // For example, val 25 with population 400 gives 10. A baseIncome of 12 raises the
            // result to 12.
            ret = val * population / 1000;
            ret = (ret < baseIncome) ? baseIncome : ret;
        }

        return ret;
    }
    /**
     * 隣接している街の座標を返す
     * @return 座標
     */
    public final int[][] getNeighbors() {
        return neighbors;
    }


    /**
     * 発展進度の比率(%)、0～100
     * */
    public final int getProgressPercent() {
        // Integer division by goal, then clamped to 0 to 100. Progress above goal shows 100.
        int val = ( progress * 100 / goal );
        val = (100 < val) ? 100 : val;
        val = (val  < 0 ) ?   0 : val;
        return val;
    }
    /***************************************************************
     * 発展度に応じたボーナス値
     */
    public final int rollBonus() {

        int stage = getCurrentStage();
        // One (min, max) row per stage, so the stage must be 4 or less. For example, stage 3 draws
        // from randomRange(1, 3).
        int tmp[][] = {{1, 1}, {1, 1}, {1, 2}, {1, 3}, {2, 3}};

        return GameState.randomRange(tmp[stage][0], tmp[stage][1]);
    }
    /**
     * 現在の発展度を取得
     * @return 発展度
     */
    public final int getCurrentStage() {
        int ret = 0;
        for (int i = 0; i < thresholds.length; i++) {
            // Keeps the last index whose threshold has been reached, so with ascending thresholds
            // this is the highest stage. For example, thresholds {0, 100, 300} and experience 150
            // give stage 1. Experience below every threshold gives 0.
            if (thresholds[i] <= experience) {
                ret = i;
            }
        }
        return ret;
    }

    /**
     * 発展段階番号(1始まり)を取得
     */
    public final int getStageNumber() {
        return getCurrentStage() + 1;
    }
    /**
     * 発展段階の経験値率取得
     */
    public final int getStageProgress() {
        int ret, max, lv = getCurrentStage();
        if (lv + 1 < thresholds.length) {
            max = thresholds[lv + 1];
            // The gain since the current threshold is divided by the next threshold value itself.
            // With {0, 100, 300} and experience 150, this is 50 * 100 / 300 = 16. At the last
            // stage the result is 100.
            ret = (experience - thresholds[lv]) * 100 / max;
        }
        else {
            ret = 100;
        }
        return ret;
    }
    /**
     *  交易路選択
     */
    public final int pickTarget() {

        int stage = getCurrentStage();

        // Picks a random entry from the current stage's route row. Callers check hasTargets first,
        // because an empty row has no entry to return.
        return routes[stage][(GameState.random(routes[stage].length))];
    }
    /**
     * 交易路の有無
     */
    public final boolean hasTargets() {

        int stage = getCurrentStage();

        return(routes[stage].length != 0);
    }

    /**
     * 街の所属施設取得
     * @return Event[]
     */
    public final Event[] getFacilities() {
        // Built once on first call from the events sharing this districtId, keeping their order.
        // Later calls return the same array, so changes to the event list afterwards are not
        // picked up.
        if (facilities == null){
            final Vector vec = new Vector();
            for (int i = 0; i < cache.events.length; i++) {
                if (cache.events[i].districtId == districtId)
                    vec.addElement(cache.events[i]);
            }


            facilities = new Event[vec.size()];
            for (int i = 0; i < vec.size(); i++) {
                facilities[i] = (Event)(vec.elementAt(i));
            }
        }
        return facilities;
    }

    public final String getSatisfactionLabel() {
        String   str;

        // For example, satisfaction 300 out of 500 gives 60, which selects the second label.
        int percent = satisfaction*100/maxSatisfaction;

        if      (80 <= percent) str = "かなり興味あり";
        else if (60 <= percent) str = "わりと好きだ";
        else if (40 <= percent) str = "飽きてきた";
        else                    str = "興味がない";

        return str;
    }
    public final int getSatisfactionRatio() {
        return(satisfaction*100/maxSatisfaction);
    }
}
