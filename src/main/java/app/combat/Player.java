/*
 * Keeps one player's game state: money with per-period income and expense tallies, a week-based
 * calendar, four stock values from which levels are derived, and the state of travel between
 * towns. Each tick, update runs updateTurn and then updateMission. updateTurn advances the
 * calendar and runs the weekly, monthly and yearly work: visitor requests, tally resets, upkeep
 * and supply loss. updateMission handles encounters and the travel state machine. Both use the
 * shared GameState for towns, the board, humans and requests. startNewGame or read must run before
 * either update method, because they create calendar, stockValues, flags, pendingRequests and
 * runningScripts; write mirrors read field for field.
 */
package app.combat;

import game.core.GameState;
import app.data.ScriptRunner;
import app.data.Town;
import ralrarex.android.geom.Point;
import ralrarex.android.io.DataStreams;
import ralrarex.android.math2.MathUtils;
import ralrarex.android.anim.ToggleTimer;
import ralrarex.android.ui.Colors;
import app.research.MenuScreen;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class Player {


	/////////
	/////
	///// properties
	/////
	public static final String[] buildCategories = { "建築", "戦闘", "施設", "その他", "維持費" };
	private static final String[] statNames = { "知力", "HP", "攻撃", "早さ" };
	public static final String[] facilityNames = { "工場", "住居", "研究所", "畑", "牧場", "指令室" };
	/**
	 * Indexed by levelIndex in levelBase, so levelIndex must stay in 0..2; levelCount is this
	 * array's length.
	 */
	private static final int[] levelBases = { 42, 34, 36 };

	public static final int levelCount = levelBases.length;

	/**
	 * Its length sizes townFlags and townFlags2 for a new game; placeIds has the same six entries
	 * in matching positions.
	 */
	public static String[] placeNames = { "畑", "住居", "牧場", "工場", "研究室", "お店" };
	public static final int[] placeIds = { 6, 5, 8, 1, 3, 10 };

	public static final String[] facilityTypeNames = { "たべもの農園", "カイロハウス", "どうぶつ牧場", "ｶｲﾛくん工場", "研究施設", "おみやげ屋" };

	public int  bonusCount;

	public int maxLevelIndex;
	public int count;
	public int   rangeBonus;

	private static String[] upgradeNames = { "速度アップ", "ｼｰﾙﾄﾞ強化", "コロニー拡張", "配置換え" };
	public int score;
	public int[]   calendar;
	/**
	 * Each element is an int[1] whose only slot is a countdown in ticks; read and write keep just
	 * that slot. updateMission decrements it while the player stays in a town, and when it reaches
	 * zero the element is removed and may spawn a Human.
	 */
	public Vector/*int[]*/ pendingRequests;
	public Vector runningScripts;
	public long totalIncome;
	public long totalExpense;

	public int					 fame;
	public int yearsPassed = 0;
	public int supply;
	public int quota;
	public int lastDistance;

	public int victories;
	public int defeats;

	/////////
	/////
	///// Data
	/////
	public final static int[][] costTable = { { 1000, 200 }, { 2000, 250 }, { 3000, 500 }, { 500, 0 } };

	public long money;
	/**
	 * Indexed [period][category][column]. Period 0 is reset each week, 1 each month and 2 each
	 * year. Category is addAmount's index, 0..4, and upkeep is booked under 4. Column 0 sums
	 * positive amounts and column 1 sums the others, so column 1 holds negative totals.
	 */
	public long[][][] tallies=new long[3][5][2];
	/**
	 * Column 0 of each period row is incremented by advance; both columns are zeroed by the same
	 * weekly, monthly and yearly resets as tallies.
	 */
	public int[][] counters=new int[3][2];

	public int baseRate = 20;
	public int regenRate = 10;
	public int baseCap = 5;
	public int baseAttack = 1;
	public int[] extraStats;

	public int extraP;
	public int extraQ = 1;
	public byte[] flags;

    public int levelIndex;

	public byte[] townFlags = new byte[placeNames.length];
	public byte[] townFlags2 = new byte[placeNames.length];

	public	int	 slotCount = 2;
	public byte extraC = 1;
	public byte tutorialStep = 1;

	/**
	 * Four accumulators from which levelOf derives levels through levelCost. The array is null
	 * until startNewGame or read assigns it.
	 */
	private long[] stockValues;
	public Point seats = new Point();
	public Point counter = new Point();

	public int funds;

	public int	 baseScore;

	public int     recruits;
	public int     alerts;

	public Vector/*int[]*/ squadLists;

	/** 地図上の通知演出の待ち行列: int[]{フレーム, x, y, 街番号} */
	public Vector/*int[]*/ messageQueue = new Vector();

	/** 建物の総価値 (TileBoard.update が毎回数え直す) */
	public int totalValue;

	/** 戦闘: 捕獲に成功した */
	public boolean captured;
	/** 戦闘: 燃料を消費しない */
	public boolean freeFuel;
	/** 戦闘: オーラ演出のタイマー */
	public ToggleTimer auraEffect;
	/** 戦闘: 往復ビンタの回数 */
	public int casts;
	/** 戦闘: 行動を止めている */
	public boolean locked;

	////////
	////
	//// OBJECT
	////

	public Point position	 = new Point();
	/**
	 * Integer.MIN_VALUE means there is no previous target. updateMission accepts nearby tiles
	 * whose districtId equals either this or targetIndex.
	 */
	public int	 lastTarget;
	public int	 targetIndex;
	/**
	 * 0 means staying at targetIndex's town, 1 moving toward destination, and 2 landing;
	 * updateMission branches on these three values.
	 */
	public int			 missionState = 1;
	public Point destination		 = new Point();

	public Point progressPoint   = new Point();

	/** 出発地点 */
	public Point homePoint = new Point();

	/**
	 * 出発してから何ターン経過したかを保持する数値
	 */
	public int   turnCount = 100;
	/**
	 * Accumulates encounter rolls in updateMission. An encounter becomes certain at 100000, and
	 * the value is cleared after each encounter or when the current town has a negative encounter
	 * bound.
	 */
	public int encounterCounter = 0;
	public int  tick		 = Integer.MIN_VALUE;

	public int dir;

	// Initialize
	public Player() {
		extraStats	= null;
		flags		= null;
		levelIndex = 0;

		squadLists = new Vector();

		lastTarget = Integer.MIN_VALUE;
		lastDistance = Integer.MIN_VALUE;

		// Both start at the same floor that updateMission clamps them to: -90112 is -22 * 4096, in
		// the 12-bit fixed point used for positions.
		dir = -90112;
		smoothedDir = -90112;
	}

	public static String statName(int index) {
		return GameState.localize(statNames[index]);
	}

	public static String upgradeName(int index) {
		return GameState.localize(upgradeNames[index]);
	}

	/**
	 * Integer division happens before the last multiply, so level 1 costs 0, level 2 costs 2*8=16,
	 * level 3 costs 4*12=48 and level 4 costs 8*16=128. Level 255 gives 32512*1020, which still
	 * fits in an int.
	 */
	public static int levelCost(int level) {
		return level * level / 2 * (level * 4);
	}


	public final long getMoney() {
		return money;
	}


	////////
	////
	//// Function
	////
	public final void addStock(int j, int i) {
		levelOf(j, 0);
		if (levelOf(j, i) < 255) {
			stockValues[j] += i;
			if(stockValues[j]<0){
				stockValues[j]=0;
			}
		}
		else {
			stockValues[j] = levelCost(255);
			levelOf(j, 0);
		}
	}

	/**
	 * Money is clamped to thirteen nines. In mode 1 a new best total is stored together with
	 * playerName. Index -1 changes money without touching tallies. A positive k goes into column 0
	 * of all three periods, and zero or negative k goes into column 1.
	 */
	public final void addAmount(int index, long k) {
		money += k;
		if (9999999999999L < money)
			money = 9999999999999L;
		if (mode==1 && context.getBestMoney() < money) {
			context.saveData.strings[1] = playerName;
			context.setBestMoney(money);
		}
		if(index==-1){return;}
		if (0 < k) {
			tallies[0][index][0] += k;
			tallies[1][index][0] += k;
			tallies[2][index][0] += k;
		}
		else {
			tallies[0][index][1] += k;
			tallies[1][index][1] += k;
			tallies[2][index][1] += k;
		}
	}

	/**
	 * Positions use 12 fractional bits (4096 per map unit), and the +20/+9 offsets match the gx+20
	 * and gy+9 tile centre used in updateMission. homePoint is set to the current position so that
	 * missionProgress measures from here. When flag is true, lastTarget is cleared and no
	 * departure message is queued.
	 */
	public final void startMission(SaveData save, boolean flag) {
		phase = 4;
		step = 0;
	try {
		lastTarget = this.targetIndex;
		if (flag)
			lastTarget = Integer.MIN_VALUE;
		targetIndex	  = save.townIndex;
		missionState = 1;
		destination.x  = (save.posX + 20) << 12;
		destination.y  = (save.posY + 9) << 12;
		if (!flag)
			this.context.addPendingEvent
		(0, GameState.formatText("<0>へ向けて出発します。", this.context.towns[save.townIndex].name));
		homePoint.x = position.x;
		homePoint.y = position.y;
		}catch(Exception e){failed=true;throw e;}
	}

	public byte mode=1;
	public String playerName="";
	private int	phase = -1;
	private int	step = -1;
	/**
	 * Captured once at construction; every method here reaches towns, board, humans and requests
	 * through this singleton.
	 */
	private GameState context = GameState.getInstance();
	
	public boolean failed=false;
	/**
	 * Must consume exactly the sequence write produces. The element counts for tallies,
	 * pendingRequests, flags, the two town flag arrays, runningScripts and squadLists come from
	 * the stream, so their sizes can differ from a new game.
	 */
	public final void read(InputStream stream) {
		phase = 1;
		step = 0;
		playerName = DataStreams.readString(stream);
		money	 = DataStreams.readLong(stream);
		funds		  = DataStreams.readInt(stream);
		stockValues	   = DataStreams.readLongArray(stream);
		
		seats.x = DataStreams.readInt(stream);
		seats.y = DataStreams.readInt(stream);

		counter.x = DataStreams.readInt(stream);
		counter.y = DataStreams.readInt(stream);

		position.x  = DataStreams.readInt(stream);
		position.y  = DataStreams.readInt(stream);

		range  = DataStreams.readInt(stream);
		maxLevelIndex  = DataStreams.readInt(stream);
		missionState  = DataStreams.readInt(stream);
		targetIndex	  = DataStreams.readInt(stream);
				lastTarget	  = DataStreams.readInt(stream);
		destination.x  = DataStreams.readInt(stream);
		destination.y  = DataStreams.readInt(stream);

		count = DataStreams.readInt(stream);

		progressPoint.x = DataStreams.readInt(stream);
		progressPoint.y = DataStreams.readInt(stream);

		score			   =  DataStreams.readInt(stream);
		calendar			=  DataStreams.readIntArray(stream);

		homePoint.x = DataStreams.readInt(stream);
		homePoint.y = DataStreams.readInt(stream);
		turnCount  = DataStreams.readInt(stream);
		encounterCounter = DataStreams.readInt(stream);

		baseRate  = DataStreams.readInt(stream);
		regenRate  = DataStreams.readInt(stream);
		baseCap  = DataStreams.readInt(stream);
		baseAttack  = DataStreams.readInt(stream);
		baseScore		  = DataStreams.readInt(stream);
		extraStats	  =  DataStreams.readIntArray(stream);
		// The outer tally count is read first, then one long matrix per period.
		int i  = DataStreams.readInt(stream);
		tallies=new long[i][][];
		for (int j = 0; j < tallies.length; j++)
			tallies[j] = DataStreams.readLongMatrix(stream);
		counters = DataStreams.readIntMatrix(stream);
		smoothedDir = DataStreams.readInt(stream);
		dir = DataStreams.readInt(stream);		
		extraP  = DataStreams.readInt(stream);
		
		i  = DataStreams.readInt(stream);
		pendingRequests	   = new Vector();
		for (int j = 0; j < i; j++)
			pendingRequests.addElement(new int[] { DataStreams.readInt(stream) });


		extraQ  = DataStreams.readInt(stream);
		rangeBonus  = DataStreams.readInt(stream);
		levelIndex  = DataStreams.readInt(stream);
		i  = DataStreams.readInt(stream);
		flags	= new byte[i];
		for (int j = 0; j < i; j++)
			flags[j] = DataStreams.readByte(stream);

		i  = DataStreams.readInt(stream);
		townFlags	= new byte[i];
		for (int j = 0; j < i; j++)
			townFlags[j] = DataStreams.readByte(stream);

		i  = DataStreams.readInt(stream);
		townFlags2	= new byte[i];
		for (int j = 0; j < i; j++)
			townFlags2[j] = DataStreams.readByte(stream);


		// Each ScriptRunner reads its own record from the same stream, so its format must also
		// match its write.
		runningScripts = new Vector();
		i	 = DataStreams.readInt(stream);
		for (int j = 0; j < i; j++) {
			ScriptRunner scriptRunner = new ScriptRunner();
			scriptRunner.read(stream);
			runningScripts.addElement(scriptRunner);
		}

		tutorialStep   = DataStreams.readByte(stream);
		extraC   = DataStreams.readByte(stream);
		
		tick		= DataStreams.readInt(stream);
		totalIncome   = DataStreams.readLong(stream);
		totalExpense  = DataStreams.readLong(stream);

		slotCount	 = DataStreams.readInt(stream);
		bonusCount = DataStreams.readInt(stream);
		recruits	  = DataStreams.readInt(stream);
		alerts	  = DataStreams.readInt(stream);
		fame = DataStreams.readInt(stream);
		supply  = DataStreams.readInt(stream);
		statBonuses   = DataStreams.readIntArray(stream);
		quota = DataStreams.readInt(stream);
		mode = DataStreams.readByte(stream);
		lastDistance=DataStreams.readInt(stream);
		yearsPassed=DataStreams.readInt(stream);

		squadLists = new Vector();
		i  = DataStreams.readInt(stream);
		for (int j = 0;j < i; j++)
			squadLists.addElement(DataStreams.readIntArray(stream));
		victories  = DataStreams.readInt(stream);
		defeats    = DataStreams.readInt(stream);
		// The trailing format byte is read only when the stream reports remaining bytes; otherwise
		// saveFormat keeps its current value, and only an exception sets it to 0.
		try{
			if(stream.available()>0)context.saveFormat = DataStreams.readByte(stream);
		}catch(Exception e){
			context.saveFormat = 0;
		}

	}

	/**
	 * Keep this sequence identical to read. The pendingRequests, flags, runningScripts and squadLists
	 * collections are written as a count followed by the elements, and none of them may be null
	 * here.
	 */
	public final void write(OutputStream stream) throws IOException {
		// phase and step show which operation ran last, through toString.
		phase = 1;
		step = 0;

		DataStreams.writeString(stream, playerName);
		DataStreams.writeLong(stream, money);
		DataStreams.writeInt(stream, funds);
		DataStreams.writeLongArray(stream, stockValues);

		DataStreams.writeInt(stream, seats.x);
		DataStreams.writeInt(stream, seats.y);

		DataStreams.writeInt(stream, counter.x);
		DataStreams.writeInt(stream, counter.y);

		DataStreams.writeInt(stream, position.x);
		DataStreams.writeInt(stream, position.y);

		DataStreams.writeInt(stream, range);
		DataStreams.writeInt(stream, maxLevelIndex);
		DataStreams.writeInt(stream, missionState);
		DataStreams.writeInt(stream, targetIndex);
				DataStreams.writeInt(stream, lastTarget);
		DataStreams.writeInt(stream, destination.x);
		DataStreams.writeInt(stream, destination.y);

		DataStreams.writeInt(stream, count);

		DataStreams.writeInt(stream, progressPoint.x);
		DataStreams.writeInt(stream, progressPoint.y);

		DataStreams.writeInt(stream, score);
		DataStreams.writeIntArray(stream, calendar);

		DataStreams.writeInt(stream, homePoint.x);
		DataStreams.writeInt(stream, homePoint.y);

		DataStreams.writeInt(stream, turnCount);
		DataStreams.writeInt(stream, encounterCounter);

		DataStreams.writeInt(stream, baseRate);
		DataStreams.writeInt(stream, regenRate);
		DataStreams.writeInt(stream, baseCap);
		DataStreams.writeInt(stream, baseAttack);
		DataStreams.writeInt(stream, baseScore);
		DataStreams.writeIntArray(stream, extraStats);

		// The period count is written first so that read can size tallies before reading each
		// matrix.
		int i = tallies.length;
		DataStreams.writeInt(stream, i);
		for (int j = 0; j < i; j++)
			DataStreams.writeLongMatrix(stream, tallies[j]);

		DataStreams.writeIntMatrix(stream, counters);
		DataStreams.writeInt(stream, smoothedDir);
		DataStreams.writeInt(stream, dir);
		DataStreams.writeInt(stream, extraP);

		// Only slot 0 of each pending request array is saved, matching read, which rebuilds
		// one-element arrays.
		DataStreams.writeInt(stream, pendingRequests.size());
		for (int j = 0; j < pendingRequests.size(); j++)
			DataStreams.writeInt(stream, ((int[])pendingRequests.elementAt(j))[0]);

		DataStreams.writeInt(stream, extraQ);
		DataStreams.writeInt(stream, rangeBonus);
		DataStreams.writeInt(stream, levelIndex);

		DataStreams.writeInt(stream, flags.length);
		for (i = 0; i < flags.length; i++)
			DataStreams.writeByte(stream, flags[i]);

		DataStreams.writeInt(stream, townFlags.length);
		for (i = 0; i < townFlags.length; i++)
			DataStreams.writeByte(stream, townFlags[i]);

		DataStreams.writeInt(stream, townFlags2.length);
		for (i = 0; i < townFlags2.length; i++)
			DataStreams.writeByte(stream, townFlags2[i]);


		DataStreams.writeInt(stream, runningScripts.size());
		for (int j = 0; j < runningScripts.size(); j++)
			((ScriptRunner) runningScripts.elementAt(j)).write(stream);

		DataStreams.writeByte(stream, tutorialStep);
		DataStreams.writeByte(stream, extraC);
		
		DataStreams.writeInt(stream, tick);
		DataStreams.writeLong(stream, totalIncome);
		DataStreams.writeLong(stream, totalExpense);

		DataStreams.writeInt(stream, slotCount);
		DataStreams.writeInt(stream, bonusCount);
		DataStreams.writeInt(stream, recruits);
		DataStreams.writeInt(stream, alerts);
		DataStreams.writeInt(stream, fame);
		DataStreams.writeInt(stream, supply);
		DataStreams.writeIntArray(stream, statBonuses);
		DataStreams.writeInt(stream, quota);
		DataStreams.writeByte(stream, mode);
		DataStreams.writeInt(stream,lastDistance);
		DataStreams.writeInt(stream,yearsPassed);

		DataStreams.writeInt(stream, squadLists.size());
		for (int k = 0; k < squadLists.size(); k++)
			DataStreams.writeIntArray(stream, (int[]) squadLists.elementAt(k));

		DataStreams.writeInt(stream, victories);
		DataStreams.writeInt(stream, defeats);
		// Every write ends with format byte 127, which read picks up through its available()
		// check.
		context.saveFormat = 127;
		DataStreams.writeByte(stream, context.saveFormat);
	}
    
	/**
	 * Returns the largest level k of at least 1 whose levelCost fits within stock plus i. For
	 * example, with stock 50 and i 0: cost(2)=16 fits, cost(3)=48 fits, and cost(4)=128 does not,
	 * so the result is 3. A sum below 16 gives 1.
	 */
	final public int levelOf(int index, int i) {
		int j = 1;
		int k = 1;
		do {
			if (levelCost(++j) > stockValues[index] + i)
				break;
			k = j;
		}
		while (true);
		return k;
	}

	public int[] statBonuses = new int[4];
	/**
	 * 移動距離
	 */
	public int range = 614;

	/**
	 * funds and column 0 of every counters row grow by one per call.
	 */
	final public void advance() {
		funds++;
		for (int k = 0; k < counters.length; k++) {
			counters[k][0]++;
		}
	}

	/**
	 * The count starts at 1, so with no skill in mode 0 of type 3 the result is 1.
	 */
	public final int countType3(){
		int i = 1;
	    for(int j = 0; j < context.skills.length;j++)
	      if(context.skills[j].mode == 0 && context.skills[j].type == 3)
	        i++;
	    return i;
	}

	/**
	 * statBonuses and costTable both have four rows, and idx picks the row. For example, idx 1
	 * with bonus 2 gives 2000*(250*2)/100 = 10000. Row 3 has multiplier 0, so it always costs 500.
	 */
	public final int costOf(int idx) {
		phase = 0;
		step = 0;
		int cost = costTable[idx][0];
		if (statBonuses[idx] != 0 && costTable[idx][1] != 0)
			cost = cost * (costTable[idx][1] * statBonuses[idx]) / 100;
		return cost;
	}

	public final int levelBase() {
		return levelBases[levelIndex];
	}

	public final int maxLevel() {
		return maxLevelIndex + 1;
	}

	public final long stockOf(int index) {
		return stockValues[index];
	}

	/**
	 * calendar[1] counts weeks, with 4 per month and 48 per year. [2] is week 1..4, [3] month
	 * 1..12 and [4] year; [0] counts ticks within a week. Starting at week 12 gives year
	 * 12/48+1=1, month 12/4-0+1=4 and week 12%4+1=1.
	 */
	final public boolean startNewGame() {
		phase = 2;
		step = 0;
		money	  = 3000L;
		calendar	 = new int[7];
		calendar[0] = 0;
		calendar[1] = 1 * 12;
		calendar[4] = (calendar[1] / 48) + 1;
		calendar[3] = (calendar[1] / 4) - (calendar[1] / 48 * 12) + 1;
		calendar[2] = (calendar[1] % 4) + 1;
		regenRate  = 10;
		baseCap  = 5;
		stockValues	= new long[4];
		baseRate  = 20;
		baseAttack  = 1;
		funds	 = 1 * 20;
		pendingRequests = new Vector();
		extraQ	= 1;
		levelIndex	 = 0;

		// Of the six flags, only indices 2 and 5 start set.
		flags = new byte[6];
		for (int i = 0; i < flags.length; i++)
			flags[i] = 0;
		flags[5] = 1;
		flags[2] = 1;

		townFlags= new byte[placeNames.length];
		townFlags[0] = 0;
		townFlags[1] = 0;
		townFlags[2] = 1;
		townFlags[3] = 0;
		townFlags[4] = 1;
		townFlags[5] = 1;

		townFlags2	= new byte[placeNames.length];
		for (int i = 0; i < townFlags2.length; i++)
			townFlags2[i] = 0;

		runningScripts = new Vector();

		extraC = 1;
		tutorialStep   = 1;

		recruits		 = 0;
		alerts		 = 0;
		supply			  = 2000;
		statBonuses	  = new int[4];
		// This must come after stockValues is allocated. With every stock 0, levelOf(0,0) is 1, so
		// calcLimit is 496 and baseScore becomes 248.
		baseScore		  = calcLimit() / 2;

		mode=1;
		lastDistance=Integer.MIN_VALUE;
		yearsPassed=0;

		return true;
	}

	/**
	 * Returns true only on the tick where calendar[0] reaches 250 and a new week starts. All outer
	 * blocks below compare the derived week, month and year with their previous values, so a year
	 * change also runs the week and month work on the same tick.
	 */
	public final boolean updateTurn() throws IOException {
        boolean flag = false;

        phase=3;
        step = 0;
try {
        // A distance under 720 runs script 62. A larger one runs script 63, but only while script
        // 62 is not running.
        if(lastDistance!=Integer.MIN_VALUE){
            if(lastDistance<720){
            	GameState.runScriptText(62,lastDistance+"");
            }else if(!GameState.isScriptRunning(62)){
            	GameState.runScriptText(63,lastDistance+"");
            }
        }

        // saveGame is called before the increment, on the tick that is about to reach 250.
        if(250<=calendar[0]+1) context.saveGame(true);
		calendar[0]++;
        int prevWeek     = calendar[2];
        int prevMonth    = calendar[3];
        int prevYear     = calendar[4];
		if(250 <= calendar[0]){
			yearsPassed++;
			calendar[0] = 0;
			calendar[1]++;
			flag = true;
		}
		// These repeat the derivation in startNewGame, so a month changes every fourth week and a
		// year every 48th.
		calendar[4] = (calendar[1] / 48) + 1;
		calendar[3] = (calendar[1] / 4) - (calendar[1] / 48 * 12) + 1;
		calendar[2] = (calendar[1] % 4) + 1;

step=1;

		// While the colony has collected workers, supply moves each tick by maxLevelIndex minus
		// the town's level. It is reset to 2000 whenever that difference is zero or supply goes
		// above 2000.
		if(context.board.collectedTotal>0){
step=2;
            Town town=context.townAt(position.x/4096,position.y/4096);
            int capacityDiff=maxLevelIndex-town.level;
            supply=supply+capacityDiff;
            if( (2000<supply)||
                (capacityDiff==0)) supply=2000;
			// On a shortfall, supply is set to 0 and 10 to 20 percent of collectedTotal occupants
			// are removed, at least 1. For example, 30 workers with a roll of 15 gives 450/100 = 4
			// removals, each taken from a random upgradable cell; a cell leaves the list once it
			// is emptied.
			if (supply < 0) {
step=3;
                  supply=0;
				int remaining = ((context.board.collectedTotal * GameState.randomRange(10, 20)) / 100);
				if (remaining <= 0)
                    remaining=1;

step=4;
				Vector vector = context.board.listUpgradable();
				int lost		  = 0;
                while ((remaining > 0)&&(0<vector.size())){
					int pick = GameState.random(vector.size());
					Cell pgCell = (Cell) vector.elementAt(pick);
					if (pgCell.occupied > 0) {
						lost++;
						pgCell.occupied--;
						remaining--;
						if(pgCell.occupied<=0)vector.removeElementAt(pick);
					}
				}

step=5;
				// Script 18 is the fallback when script 17 does not run; both receive the number
				// lost.
				if (!GameState.runScriptText(17, lost + "")) {
					GameState.runScriptText(18, lost + "");
				}
			}
		}

step=6;
        // Requests are updated in array order, and the scan stops at the first one whose update
        // returns true.
        for(int i=0;i<context.requests.length;i++){
        	if(context.requests[i].update())break;
        }
step=7;

		// Visitors are generated only on even weeks while the player stays at a target town whose
		// mood is 0.
		if (prevWeek != calendar[2]) {
			if (calendar[2] % 2 == 0) {
step=8;
if(missionState==0){
step=9;
	Town town=context.towns[targetIndex];
step=10;
if(town.getMood()==0){
step=11;
	int population=town.population;
	// Visitors are the satisfaction percent plus 1, times population, over 100, and at least 1.
	// For example, population 20 at half satisfaction gives 51*20/100 = 10 visitors, with delays
	// 25, 50, ... 250, each plus 100..200 ticks, and at most 50 queued.
	int visitors=(((100*town.satisfaction/town.maxSatisfaction)+1) * population)/100;
	if(visitors<=0)visitors=1;
step=12;
	for(int i=0;i<visitors;i++){
		int delay = 250 / visitors*(i+1);
		delay+=GameState.randomRange(100, 200);
		if(50<=pendingRequests.size())break;
		pendingRequests.addElement(new int[]{delay});
	}
}
}
}

step=13;
			// Waiting counts humans in category 2 plus pending delays under 250. The refill below
			// needs zero waiting and an empty queue.
			int waiting=0;
			for(int i=0; i<context.humans.size(); i++){
				if(((Human)context.humans.elementAt(i)).category==2){
					waiting++;
				}
			}
step=14;
			for(int i=0;i<pendingRequests.size();i++){
				if(((int[])pendingRequests.elementAt(i))[0]<250){waiting++;}
			}
step=15;
			if((pendingRequests.size()<=0)&&
			   (waiting==0) &&
			   (context.towns[targetIndex].getMood()==0)){
				// It inserts 1 or 2 requests at the front. For 2, i=1 inserts 100 and then i=0
				// inserts 50 before it, so the queue reads 50, 100.
				for (int i = 1 * GameState.randomRange(1, 2); --i >= 0;)
					pendingRequests.insertElementAt(new int[] { (i + 1) * 50 }, 0);
			}
step=16;
			// Weekly reset of period 0, done after visitors have been queued.
			counters[0][0] = 0;
			counters[0][1] = 0;
			for (int i = 0; i < tallies[0].length; i++) {
				tallies[0][i][0] = 0;
				tallies[0][i][1] = 0;
			}
step=17;
			boolean flag1 = false;
			// tick() runs for a request only when its start() returns false. Any true result
			// triggers one shared notice.
			for (int i = 0; i < context.requests.length;i++){
				if (context.requests[i].start())
					flag1 = true;
				else if (context.requests[i].tick())
					flag1 = true;
			}
step=18;
			if (flag1) {
				context.addPendingEvent(0, "依頼書が届きました。");
			}

		}

		// Monthly work: defeats is cleared, period 1 is reset, upkeep is charged, and then the
		// board gets its month hook.
		if(prevMonth!=calendar[3]){
			defeats = 0;

step=19;
			Vector  vector = context.board.listUpgradable();
			int totalStock = 0;
			for(int j=0; j<vector.size(); j++)
				totalStock+=((Cell)vector.elementAt(j)).occupied;

			levelOf(1, 0);


step=20;
			counters[1][0] = 0;
			counters[1][1] = 0;
			for(int i=0; i<tallies[1].length; i++){
				tallies[1][i][0] = 0;
				tallies[1][i][1] = 0;
			}
step=21;
			int upkeep = context.board.getUpkeep();
			// upkeep is passed to addAmount with a negative sign, so it lands in expense column 1
			// under category 4.
			addAmount(4, -context.board.getUpkeep());
			context.addPendingEvent(0, GameState.formatText("維持費が<0>引かれました。", GameState.formatMoney(upkeep)));
step=22;
			context.board.onMonthChange();
		}

		// Yearly work: victories is cleared and the board's year hook runs before period 2 is
		// reset.
		if(prevYear!=calendar[4]){
			victories = 0;


step=23;
			context.board.onYearChange();
				counters[2][0] = 0;
				counters[2][1] = 0;
				for (int i = 0; i < tallies[2].length; i++) {
					tallies[2][i][0] = 0;
					tallies[2][i][1] = 0;
				}
			}
		return flag;
    }catch(Exception e){failed=true;throw e;}
	}

	public int smoothedDir;

	/**
	 * The first part eases dir toward a value set by the distance to a nearby matching town tile.
	 * The second part rolls encounters. The last part advances the state machine in missionState.
	 */
	public final void updateMission() {
		phase = 5;
		step = 0;
try{
		int px = position.x / 4096;
		int py = position.y / 4096;
		int tile[] = SaveData.computeCoords(px, py); // coordinates on tile;

		int nearX = Integer.MIN_VALUE;
		int nearY = Integer.MIN_VALUE;

		// Scans the 3x3 tiles around the player in row order. A later match overwrites an earlier
		// one, so the last matching tile wins.
		int row = tile[1] - 1;
		int rowEnd = tile[1] + 1;
		do {
			if (row > rowEnd)
				break;
			int col = tile[0] - 1;
			int colEnd = tile[0] + 1;
			do {
				if (col > colEnd)
					break;
				if (row >= 0 && col >= 0&& row < this.context.grid.length && col < this.context.grid[row].length) {
					SaveData savedata = this.context.getGridTile(col, row);
					if (savedata != null) {
						Town nearTown = this.context.towns[savedata.townIndex];
						if (nearTown.townId == 0){
							if(nearTown.districtId==lastTarget||nearTown.districtId==targetIndex){
								nearX = col;
								nearY = row;
							}
						}
					}
				}
				col++;
			}
			while (true);
			row++;
		}
		while (true);
		if (nearX != Integer.MIN_VALUE && nearY != Integer.MIN_VALUE) {

			int gx = nearX * 20 - nearY * 20;
			int gy = nearX * 10 + nearY * 10;
			int dx = (position.x - 1 * (20 + gx) * 4096) / 4096;
			int dy = (position.y - 1 * (gy + 9) * 4096) / 4096;

			// dir falls with the squared distance in map units. At 0 it is 600*4096, at 20 units
			// (400 squared) it is 0, and beyond that it goes negative down to the clamp.
			dir=(100-(dx*dx+dy*dy)*100/400)*6*100/100*4096;

			int d = dir - smoothedDir;
			// The divisor shrinks as the gap grows, and the result is then averaged with the old
			// value. For example, from 0 toward 600*4096, the gap of 600 units picks 12, adding
			// 50*4096, and averaging with 0 leaves 25*4096.
			int divisor = 24;
			if (300 < Math.abs(d / 4096))
				divisor = 12;
			else if (200 < Math.abs(d / 4096))
				divisor = 14;
			else if (100 < Math.abs(d / 4096))
				divisor = 18;
			else if (50 < Math.abs(d / 4096))
				divisor = 20;
			int prevSmoothed = smoothedDir;
			smoothedDir += d / divisor;
			smoothedDir = (smoothedDir + prevSmoothed) / 2;
			if(dir<-90112)dir=-90112;
			if(smoothedDir<-90112)smoothedDir=-90112;
		}

step=1;
		phase = 6;
		step = 0;
try {
		Town townb = context.townAt(position.x/4096,position.y/4096);

step=1;
		// A negative bound on either side of the town's encounter range disables encounters there
		// and clears the accumulator.
		if((townb.encounterRange[0]<0) || (townb.encounterRange[1]<0) ){
			encounterCounter	 = 0;
		}else{

step=2;
			int roll = GameState.randomRange(townb.encounterRange[0], townb.encounterRange[1]);

step=3;
			// Higher maxLevelIndex lowers each roll by 50 per index, and a negative result adds
			// nothing.
			int gain = roll - maxLevelIndex*50;
			if (gain >= 0) {
				encounterCounter += gain;
				// chance is the counter over 1000, so 60000 gives 60. The encounter needs a 50..70
				// roll no higher than chance and a draw below 100000 that is at most the counter;
				// below 50000 it can never fire.
				int chance = (encounterCounter * 100) / (1 * 1000 * 100);
				boolean flag2;
				if (1 * 1000 * 100 <= encounterCounter) {
					/* 回数からいって確定 */
					flag2 = true;
				} else {
					int draw = GameState.random(1 * 1000 * 100);
					flag2 = (GameState.randomRange(50, 70) <= chance) && (draw <= encounterCounter);
				}

step=4;
				if (flag2) {
					encounterCounter = 0;
try{
					phase = 7;
					step = 0;
				     step = 1;
				     context.pendingEvents.addElement(MenuScreen.createMessage(-1, "大変です!\n"
				       					+ "コロニー内に敵が侵入しようとしています。すぐに追い払ってください!!", "", ""));
				     step = 2;
				     // With collected workers the player fights through a queued encounter screen;
				     // otherwise the intrusion succeeds and the loss is decided below.
				     if(context.board.collectedTotal>0){
				    	 context.pendingEvents.addElement(MenuScreen.createEncounter(1, null, false));
				     }else{
					     step = 3;
						     context.pendingEvents.addElement(MenuScreen.createMessage(-1, "…\tカイロくんがいないため、侵入されてしまいました。", "", ""));
						     step=3;
						     int damage = 0;
				     // With no workers, halving funds is tried first. Money is taken only when
				     // funds was already 0, and then it is 30 percent.
				     if (funds > 0) {
				    	 funds /= 2;
				    	 damage = 1;
				     }
	
				     long stolen = 0;
	
				     if (damage == 0 && 0 < money) {
					     stolen = (30 * money) / 100;
					     if (0 < stolen) {
					    	 damage = 2;
					     }
				     }
				     step=4;
				     if (damage == 0) {
					     step = 5;
					     context.pendingEvents.addElement(MenuScreen.createMessage(-1, "どうやら被害はなかったようです。", "", ""));
				     }
				     else if (damage == 1) {
					     step = 6;
					     String msg = GameState.formatText("<0>を奪われてしまいました。", "知識ﾎﾟｲﾝﾄ");
					     context.pendingEvents.addElement(MenuScreen.createMessage(-1, msg, "", ""));
				     }
				     else {
					     step = 7;
					     context.pendingEvents.addElement(MenuScreen.createMessage(-1, "資金を奪われてしまいました。", "", ""));
					     if (2147483647 < stolen)
					       stolen = 2147483646L;
					     // Money is not subtracted here: a money-change event carries the negative
					     // amount, clamped to fit in an int.
					     context.pendingEvents.addElement(MenuScreen.createMoneyChange((int) -stolen));
				     }
					}

}catch(Exception e){failed=true;throw e;}

				}
			}
		}
}catch(Exception e){failed=true;throw e;}


step=2;
		if (missionState == 0) {
			// 都市到着時
step=3;
			// While staying, the visited town loses one satisfaction per tick, floored at 0. Every
			// other town gains one, up to its maximum.
			Town town = context.towns[targetIndex];
			town.visitState = 0;
			town.satisfaction--;
			if (town.satisfaction < 0){
				town.satisfaction = 0;
			}

			for (int t = 0; t < this.context.towns.length; t++) {
				if (targetIndex != t) {
					this.context.towns[t].satisfaction++;
					if (this.context.towns[t].maxSatisfaction < this.context.towns[t].satisfaction)
						this.context.towns[t].satisfaction = this.context.towns[t].maxSatisfaction;
				}
			}

step=4;
			// Script 37 warns when the town's satisfaction ratio is at most 60.
			if(town.getSatisfactionRatio()<=60){
				GameState.runScriptText(37, town.name);
			}

step=5;
			// Every 250 ticks of stay count as one step of the town's development progress.
			town.stayTicks++;
			if(250<=town.stayTicks){
				town.stayTicks=0;
				town.progress++;
			}

step=6;
			turnCount = 0;
			// Iterating from the end lets removeElementAt run without skipping the next entry. An
			// early return leaves the remaining requests undecremented for this tick.
			for (int idx = pendingRequests.size() - 1; idx >= 0; idx--){
step=7;
				int[] request = (int[]) pendingRequests.elementAt(idx);
				request[0]--;
				if (request[0] <= 0) {
					pendingRequests.removeElementAt(idx);
step=8;
					// Spawning stops while more than 50 humans exist or the board has no ready
					// cell.
					if (50 < context.humans.size())
						return;
step=9;
					if(this.context.towns[targetIndex].hasTargets() ){
step=10;
						if (context.board.listReadyCells().size() <= 0) {
							return;
						}
step=11;
						Human pgHuman = new Human(town.pickTarget());
						// The new human appears on an empty spot inside the first cell of type 9,
						// with no target and an empty queue.
						Cell pgCell = (Cell) context.board.cellsOfType(9).elementAt(0);
						Point offset = pgCell.getType().findEmptyCell();
step=12;
						pgHuman.tileCol = pgCell.col + offset.x;
						pgHuman.tileRow = pgCell.row + offset.y;
						Point screen = new Point(TileBoard.tileCenter(pgCell.col + offset.x,pgCell.row + offset.y));
						pgHuman.posX	   = screen.x;
						pgHuman.posY		   = screen.y;
						pgHuman.targetX = Integer.MIN_VALUE;
						pgHuman.targetY = Integer.MIN_VALUE;
						pgHuman.animFrame	 = 0;
						pgHuman.queue.removeAllElements();
						pgHuman.setState(0);
step=13;
						pgHuman.level = town.getStageNumber();
						// the visits before the last (shop or field) one: as many as the colony's stage
						pgHuman.unitsLeft = pgHuman.level;
						pgHuman.resources  = town.resources;
						pgHuman.playerIndex = targetIndex;
step=14;
						// Only a human that gets a job is kept. Success raises both defeats and
						// victories, and when random(100) is at most 10 it also picks effect 35 or
						// 40, with 35 in three of the four slots.
						if(pgHuman.tryAssignJob()){
							defeats++;
							victories++;
							if(GameState.random(100)<=10){
								int[] choices = {35, 35, 35, 40};
								pgHuman.effectAnim=choices[GameState.random(choices.length)];
								pgHuman.effectTimer=60;
							}
							context.humans.addElement(pgHuman);
						}
					}
				}
			}


		} else

		// 移動時
		if (missionState == 1) {
step=15;
			// Clearing the cache and setting the last draw position to MAX_VALUE forces the ground
			// to be redrawn each tick while moving.
			context.groundCached = false;
			context.gameForm.lastDrawX = Integer.MAX_VALUE;
			context.gameForm.lastDrawY = Integer.MAX_VALUE;

step=16;
			// Launch waits until no human is in state 3 or stands on a type 9 cell. Any such human
			// makes this tick return early.
			if(context.board.isLaunched()==false){

				turnCount = 0;

				for(int i=0; i<context.humans.size(); i++){
					Human human = (Human)context.humans.elementAt(i);
					if(human.state == 3){
						return;
					}
step=17;
					int cellPos[] = TileBoard.screenToTile((int) human.posX, (int) human.posY);
					if(context.board.cells[cellPos[1]][cellPos[0]].getType().kind==9){
						return;
					}
				}
				context.gameForm.setMode(0);
step=18;
				context.board.launch();
				
			}	else{
step=19;
				// While flying, every town's satisfaction rises by one per tick, up to its
				// maximum.
				for (int t =0; t < context.towns.length;t++) {
					context.towns[t].satisfaction++;
					if (context.towns[t].maxSatisfaction < context.towns[t].satisfaction)
						context.towns[t].satisfaction = context.towns[t].maxSatisfaction;
				}
step=20;

				pendingRequests.removeAllElements();
				score = 0;

				// Offsets and distance are in whole map units, so distance 0 cannot reach the
				// division below, because that branch needs range <= 0.
				int ox  = (destination.x - position.x) / 4096;
				int oy  = (destination.y - position.y) / 4096;
				int distance = (int) MathUtils.sqrt((long) ((ox * ox) + (oy * oy)));


				turnCount++;
				// nextDistance is (range units + 24) * 4096 / 10, since 1024/100 is 10. With the
				// default range 614, range/4096 is 0, so the result is 98304/10 = 9830.
				int nextDistance = range / 4096;
				nextDistance += 24;
				nextDistance *= 4096;
				nextDistance /= 1024 / 100;

step=21;
				// Past 96 percent the step shrinks: at 98 it is scaled by (2*10+30)/100, which is
				// half. Earlier, it ramps up linearly over the first 100 ticks of turnCount.
				int target=missionProgress();
				if(96<target){
					nextDistance=nextDistance*((100-target)*10+30)/100;
				}else{
					if(turnCount<(1*100))nextDistance=nextDistance*turnCount/(1*100);
				}
step=22;
				// The player moves by range along a direction scaled to percent, and the 983040
				// wrap keeps progressPoint.x within 240 units. When less than one step remains,
				// the player instead switches to landing.
				if (range <= distance * 4096) {
					int speedX = range;
					int speedY = range;
					ox = 100 * ox / distance;
					oy = 100 * oy / distance;
					position.x += ox * speedX / 100;
					position.y += oy * speedY / 100;
					progressPoint.x = (progressPoint.x + nextDistance) % 983040;
				}
				else {
					// 目標に到着
step=23;
					missionState = 2;
					context.board.beginLanding();
				}
			}


		} else

		// 到着時
		if (missionState == 2) {
step=24;
			context.groundCached = false;
			context.gameForm.lastDrawX = Integer.MAX_VALUE;
			context.gameForm.lastDrawY = Integer.MAX_VALUE;

			// The player waits in state 2 until the board reports landing, then snaps to
			// destination and switches to staying.
			if (context.board.isLanded()) {
step=25;
				context.gameForm.setMode(0);
				position.x  = destination.x;
				position.y  = destination.y;
				missionState= 0;
				context.addPendingEvent(0, GameState.formatText("<0>に到着しました", context.towns[targetIndex].name));
				context.gameForm.refresh(false);
			}
		}

}catch(Exception e){failed=true;throw e;}
	}

	/**
	 * 毎フレームの更新: 時間を1ティック進め、移動・着陸・滞在を処理する。
	 */
	public final void update() throws IOException {
		// updateTurn must run first, so the calendar and request changes of this tick are visible
		// to updateMission; its week flag is not used here.
		updateTurn();
		updateMission();
	}

	/** チュートリアルが有効か (システム記録のフラグ13) */
	public final boolean isTutorialActive() {
		return context.saveData.ints[13] != 0;
	}

	/** 割合(%)のゲージを描く */
	public final void drawGauge(Colors g, int x, int y, int percent) {
		GameState.drawGauge(g, 53, x, y, percent);
	}

	/**
	 * Returns the percent of squared distance covered, not linear distance. For example, starting
	 * 10 units away and now 5 away gives 100 - 25*100/100 = 75. It returns 0 when home and
	 * destination share the same whole-unit offset.
	 */
	public final int missionProgress(){
		int distH	  = destination.x-homePoint.x;
		int distV	  = destination.y-homePoint.y;
		int distH2 = (distH/4096)*(distH/4096);
		int distV2 = (distV/4096)*(distV/4096);
		int distAll= distH2+distV2;

		if(distAll==0)return 0;

		distH	=destination.x-position.x;
		distV	=destination.y-position.y;
		distH2	= (distH/4096)*(distH/4096);
		distV2	= (distV/4096)*(distV/4096);
		int distNow=distH2+distV2;

		return 100-((distNow)*100/(distAll));
	}

	public final Town townAtPosition() {
		int tile[] = SaveData.computeCoords(position.x / 4096, position.y / 4096);
		SaveData savedata = context.getGridTile(tile[0], tile[1]);
		return context.towns[savedata.townIndex];
	}

	public final Town getCurrentTown() {
		// The town is known only while staying; in other states this returns null.
		if (missionState == 0) {
			return context.towns[targetIndex];
		}
		else {
			return null;
		}
	}

	/**
	 * Each stock-0 level lowers the limit by 4 from 500, floored at 100, which is reached at level
	 * 100.
	 */
	public final int calcLimit() {
		int limit= 500;
		limit-=levelOf(0,0)*4;
		return (limit>=100)?limit:100;
	}

	/**
	 * Integer mean of the four levels, at least 1.
	 */
	public final int averageLevel() {
		int i = 0;
		for (int j = 0; j < stockValues.length; j++)
			i += levelOf(j, 0);

		i /= stockValues.length;
		if (i <= 0) {
			i = 1;
		}
		return i;
	}

	/**
	 * Each stat grows with its level in tiers. With every stock at 0, all levels are 1 and the
	 * result is {20, 10, 5, 1}. Stock 1 and stock 3 also add half their levels to stats 1 and 2.
	 * For example, stock-0 level 3 adds 2 twice, giving 24.
	 */
	public final int[] calcStats() {
		int a = levelOf(0, 0);
		int workerFlag = 20;
		
		for (int i = 1; i < a; i++) {
			if (i <= 20)
				workerFlag += 2;
			else if (i <= 30)
				workerFlag += 3;
			else if (i <= 37)
				workerFlag += 2;
			else
				workerFlag += 1;
		}
		if (workerFlag < 20) {
			workerFlag = 20;
		}

		int b = levelOf(1, 0);

		int spFlag = 10;
		for (int j = 1; j < b; j++) {
			if (j <= 20)
				spFlag += 2;
			else
				spFlag += 1;
		}
		int week = b/2+1;

		int c = levelOf(2, 0);

		int atkFlag = 5;
		for (int k = 1; k < c; k++) {
			if (k <= 20)
				atkFlag += 2;
			else if (k <= 50)
				atkFlag += 4;
			else if (k <= 60)
				atkFlag += 8;
			else if (k <= 70)
				atkFlag += 10;
			else if (k <= 80)
				atkFlag += 12;
			else
				atkFlag += 15;
		}
		spFlag += c/2;

		int d = levelOf(3, 0);

		for (int l = 1; l < d; l++) {
			if (l <= 20)
				week += 2;
			else
				week += 1;
		}

		int stats[] = new int[4];
		stats[0] = workerFlag;
		stats[1] = spFlag;
		stats[2] = atkFlag + d/2;
		stats[3] = week;

		return stats;
	}



	public final int capacity() {
		// baseCap is raised by baseRate percent with truncation: 5 + 5*20/100 = 6, while maxAtk
		// gives 1 + 1*20/100 = 1.
		int base=baseCap+baseCap*baseRate/100;
		return base;
	}

	public final int maxAtk() {
		int base=	baseAttack+baseAttack*baseRate/100;
		return base;
	}

	final public int countType4(){
	    int i = 0;
	    for(int j = 0; j < context.skills.length;j++){
	      Skill skillrecord = context.skills[j];
	      if(skillrecord.mode == 0 && skillrecord.type == 4)
	        i++;
	    }
	    // 100 per matching skill, capped at 999.
	    i *= 100;
	    if(999 < i)
	      i = 999;
	    return i;
	}

	public final String rankName(){
		String nmlist[] = {
				"かけだし警備隊",
				"かけだし警備隊",
				"一般宇宙警備隊",
				"一般宇宙警備隊",
				"ベテラン警備隊",
				"ベテラン警備隊",
				"優秀な警備隊",
				"優秀な警備隊",
				"警備隊マスター",
				"警備隊マスター",
		"全宇宙No,1",};

		// Every 10 fame moves one title down the list, and 100 or more stays on the last title.
		int j = this.fame/10;

		if(nmlist.length-1<j)j=nmlist.length-1;

		return GameState.localize(nmlist[j]);
	}

	private Point reservePoint = new Point();

	@Override
	public final String toString(){
		// Reports the phase and step last set by the running operation, which places a failure
		// reported through failed.
		return "Player:"+phase+","+step;
    }

}
