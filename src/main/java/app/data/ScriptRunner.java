/*
 * Each parsed instance holds one script's definition (priority, conditions, instructions, argument
 * text) together with per-run state. check tests the conditions and, when they all hold, inserts a
 * fresh runner at the front of player.runningScripts; queueScript does the same without
 * conditions, and run executes at once. next advances a runner, fetching instructions through
 * game.scriptRunners[scriptId], so queued runners that carry only run state still execute the
 * definition. Execution pauses at each dialog-producing command or a wait and resumes from
 * programCounter on the next call. read and write persist only run state.
 */
package app.data;

import app.research.MenuScreen;
import game.core.GameState;
import java.io.IOException;
import ralrarex.android.io.DataStreams;
import ralrarex.android.io.StringUtil;

/**
 * Script interpreter state.
 */
public final class ScriptRunner {
	/**
	 * Set only in parse, so parse must have run before next, run, queueScript or check.
	 */
	private static GameState game = null;

	/** 関連スクリプトID */
	public int scriptId;
	/** 優先度 */
	public int priorityLevel;
	/** 多重起動可 */
	private byte allowNested;

	/** 起動回数 / 実行位置 */
	public int runDepth, programCounter;

	/** 終了したかのフラグ */
	public byte finished = 1;

	/** 条件チェック */
	private int[][] conditions;

	/** 処理コマンド */
	private int[][] instructions;

	/** 引数保持 */
	private String arguments;

	/** ウェイト時間 */
	public int waitTicks;

	/** 対象地点ID */
	public int targetIndex = -1;

	/** 選択肢ID */
	public int choiceIndex = -1;

	/** 話者名 */
	public String speaker = "";

	/**
	 * 読み込み
	 * 
	 * @param data
	 * @param idx Script id (index in this set).
	 * @return ScriptRunner
	 */
	public static ScriptRunner parse(String data, int idx) {
		if (game == null)
			game = GameState.getInstance();
		ScriptRunner s = new ScriptRunner();
		s.scriptId = idx;

		// トークン分割
		StringUtil.setTokens(data);

		s.priorityLevel = StringUtil.nextInt();
		// 0 makes run, queueScript and check refuse while runDepth is above 0.
		s.allowNested = (byte) StringUtil.nextInt();

		// 解析
		s.instructions = GameState.nextIntMatrix();
		s.conditions = GameState.nextIntMatrix();

		// ';' を ',' に置換して保持
		// Semicolons in the argument text are stored as commas.
		s.arguments = StringUtil.nextString().replace(';', ',');

		// Run state starts at the first command with no runs counted.
		s.runDepth = 0;
		s.programCounter = 0;
		// Starts finished so next does nothing until the script is started.
		s.finished = 1;

		return s;
	}

	/**
	 * Executes script commands until the script changes state.
	 *
	 * @param s Script runner.
	 * @param flag {@code true} to count down the wait time.
	 * @return dialog to push or {@code null}.
	 */
	public static MenuScreen next(ScriptRunner s, boolean flag) {

		MenuScreen dlg = null;

		// Counting down happens before the wait test: after a wait of 3, the third call with flag
		// true reaches 0 and resumes.
		if (flag)
			s.waitTicks--;
		if (s.waitTicks < 0)
			s.waitTicks = 0;

		// 終了済みか、ウェイト中なら
		if (s.finished == 1 || 0 < s.waitTicks)
			return dlg;

		// Player name and speaker joined by a tab; passed to each dialog built below.
		String ts = game.player.playerName + "\t" + s.speaker;

		// 命令を実行
		int[][] command = game.scriptRunners[s.scriptId].instructions;
		// Instructions come from the definition indexed by scriptId, because queued copies never
		// receive their own.
		while (s.programCounter < command.length) {

			// コマンド
			int[] c = command[s.programCounter];
			int ptr = 0;

			// Entry 0 is the opcode; ptr then walks its arguments.
			int cmd = c[ptr++];

			// Incremented before dispatch, so a returned dialog resumes at the following command
			// on the next call.
			s.programCounter++;

			// セリフ表示
			if (cmd == 0) {
				// Commands that return a dialog stop here; next is called again to continue.
				return MenuScreen.createTextDialog(game.messageLines[c[ptr++]], s.choiceIndex, ts);
			}

			if (cmd == 1) {
				// 対象Townが指定されている場合
				Town town = null;
				if (0 <= s.targetIndex)
					town = game.towns[s.targetIndex];

				return MenuScreen.createWithTown(c[ptr++], ts, town);
			}

			if (cmd == 2) {
				return MenuScreen.createHint(c[ptr++]);
			}

			if (cmd == 3) {
				// 次のコマンドへ
				continue;
			}

			// セリフ表示
			if (cmd == 4) {
				return MenuScreen.createSpeech(c[ptr++], ts);
			}

			if (cmd == 5) {
				return MenuScreen.createItemDialog(game.items[c[ptr++]].sheetId, ts);
			}

			if (cmd == 6) {
				return MenuScreen.createWithLevel(c[ptr++]);
			}

			// ウェイト
			if (cmd == 7) {
				// Returns null while finished stays 0, so later next calls count the wait down and
				// continue.
				s.waitTicks = c[ptr++];
				return dlg;
			}

			if (cmd == 8) {
				int ui = c[ptr++];
				Event evt = game.events[ui];
				evt.status = 0;
				game.addPendingEvent(1, "新しいﾊﾟﾄﾛｰﾙ先が発見されました。");
				continue;
			}

			// フラグ OFF
			if (cmd == 10) {
				int ui = c[ptr++];
				game.player.flags[ui] = 0;
				continue;
			}

			if (cmd == 11) {
				int gi, gidx;
				int tidx = c[ptr++];

				// 一致するセルを検索
				gi = -1;
				gidx = -1;
				// The scan does not stop at a match, so the last matching cell wins.
				for (int i = 0; i < game.grid.length; i++) {
					for (int j = 0; j < game.grid[i].length; j++) {
						if (game.grid[i][j].matches(tidx)) {
							gi = i;
							gidx = j;
						}
					}
				}
				// Both indices are set together, so a miss leaves both at -1.
				if (gidx < 0 && gi < 0)
					continue;

				// 移動先を保持
				s.targetIndex = game.towns[game.grid[gi][gidx].townIndex].districtId;

				// The inner index is passed first, then the outer one.
				return MenuScreen.createGrid(gidx, gi);
			}

			if (cmd == 12) {
				int ui = c[ptr++];
				game.items[ui].count = 0;
				continue;
			}

			if (cmd == 13) {
				game.player.extraC = 0;
				continue;
			}

			// 上限 4
			if (cmd == 14) {
				game.player.maxLevelIndex++;
				// Each use raises the index by one, up to a maximum of 4.
				if (4 < game.player.maxLevelIndex)
					game.player.maxLevelIndex = 4;
				continue;
			}

			// Opcode 15, like opcodes with no branch such as 9, reaches the end of the loop body
			// and is skipped.
			if (cmd == 15) {
				// 何もしない
			}

			// 所持金増減 (0未満にはしない)
			if (cmd == 16) {
				int amount = c[ptr++];
				game.player.money += amount;
				// Money 100 with an amount of -250 ends at 0.
				if (game.player.money < 0)
					game.player.money = 0;
				continue;
			}

			if (cmd == 17) {
				int ti = c[ptr++];
				Town na = game.towns[ti];
				na.recordLastTick();
				continue;
			}

			// 研究項目アンロック
			if (cmd == 18) {
				int trn = c[ptr++];
				// Only status 1 unlocks and sends a notice; repeating the command does nothing
				// further.
				if (game.researches[trn].status == 1) {
					game.researches[trn].status = 0;
					game.addPendingEvent(0, GameState.formatText("<co=255,255,64><0></co>が研究できます", game.researches[trn].name));
				}
				continue;
			}

			if (cmd == 19) {
				game.player.supply = 2000;
				continue;
			}

			if (cmd == 20) {
				Event e = game.events[c[ptr++]];
				MenuScreen sp = MenuScreen.createFromEvent(e);
				return sp;
			}

			if (cmd == 21) {
				MenuScreen sp = MenuScreen.buildStatistics();
				return sp;
			}

			if (cmd == 22) {
				MenuScreen sp = MenuScreen.buildHarvestView();
				return sp;
			}

			// 次の判定で敵の侵入を確定させる (updateMission の確定値)
			if (cmd == 23) {
				game.player.encounterCounter = 1 * 1000 * 100;
				continue;
			}

			if (cmd == 24) {
				// Adjusts the last unit, clears save slot 16 and writes the save immediately.
				game.units[game.units.length - 1].adjustHp(1);
				game.saveData.ints[16] = 0;
				game.writeSaveData();
				continue;
			}
		}

		// 終了させる
		s.finished = 1;

		return dlg;
	}

	/**
	 * 判定
	 * 
	 * @param sz サイズ
	 * @param s 符号
	 * @param tar ターゲット
	 * @return boolean
	 */
	private static boolean compare(long sz, int s, long tar) {
		// True when sz relates to tar as: 0 less, 1 less or equal, 2 greater or equal, 3 greater,
		// 4 equal, 5 not equal; any other code gives false. compare(10, 0, 20) is true.
		boolean matches = true;

		if (s == 0) {
			if (sz >= tar)
				matches = false;
		} else if (s == 1) {
			if (sz > tar)
				matches = false;
		} else if (s == 2) {
			if (sz < tar)
				matches = false;
		} else if (s == 3) {
			if (sz <= tar)
				matches = false;
		} else if (s == 4) {
			if (sz != tar)
				matches = false;
		} else if (s == 5) {
			if (sz == tar)
				matches = false;
		} else
			matches = false;
		return matches;
	}

	/**
	 * 読み込み
	 * 
	 * @param s
	 * 
	 */
	public final void read(java.io.InputStream s) {
		// Field order must match write exactly.
		scriptId = DataStreams.readInt(s);
		runDepth = DataStreams.readInt(s);
		programCounter = DataStreams.readInt(s);
		finished = DataStreams.readByte(s);

		waitTicks = DataStreams.readInt(s);
		targetIndex = DataStreams.readInt(s);
		choiceIndex = DataStreams.readInt(s);
		speaker = DataStreams.readString(s);
	}

	/**
	 * 保存
	 * 
	 * @param s
	 * @throws IOException 
	 * 
	 * 
	 */
	public final void write(java.io.OutputStream s) throws IOException {
		DataStreams.writeInt(s, scriptId);
		DataStreams.writeInt(s, runDepth);
		DataStreams.writeInt(s, programCounter);
		DataStreams.writeByte(s, finished);

		DataStreams.writeInt(s, waitTicks);
		DataStreams.writeInt(s, targetIndex);
		DataStreams.writeInt(s, choiceIndex);
		DataStreams.writeString(s, speaker);
	}

	/**
	 * Runs this script immediately, pushing each dialog it produces.
	 *
	 * @param selectedIndex choice index
	 * @param speaker speaker name
	 * @return {@code true} if the script was started
	 */
	public final boolean run(int selectedIndex, String speaker) {
		// 起動中
		if (this.finished == 0)
			return false;
		// runDepth is incremented here, so a script with allowNested 0 refuses every later run,
		// queueScript and check once started.
		if (this.allowNested == 0 && 0 < this.runDepth)
			return false;

		// 開始
		this.runDepth++;
		this.waitTicks = 0;
		this.finished = 0;

		// 選択肢ID
		this.choiceIndex = selectedIndex;
		this.programCounter = 0;

		this.speaker = speaker;

		// 終了までループ
		while (true) {
			// next returns null at a wait or at the end, which ends this loop; commands after a
			// wait run on later next calls.
			MenuScreen sp = next(this, true);
			if (sp == null)
				break;

			GameState.pushDialog(sp);
		}
		return true;
	}

	/**
	 * 実行
	 * 
	 * @param town
	 * @param selectedIndex
	 * @param speaker
	 * @return boolean
	 */
	public final boolean queueScript(Town town, int selectedIndex, String speaker) {

		// Unlike run, there is no finished test, so a new copy can be queued while another is
		// running.
		if (this.allowNested == 0 && 0 < this.runDepth)
			return false;

		// 開始
		this.runDepth++;

		// The copy carries only run state; next reaches the instructions through scriptId.
		ScriptRunner s = new ScriptRunner();
		s.scriptId = this.scriptId;
		if (town != null)
			s.targetIndex = town.districtId;
		else
			s.targetIndex = -1;
		s.programCounter = 0;
		s.finished = 0;
		s.waitTicks = 0;
		s.choiceIndex = selectedIndex;
		s.speaker = speaker;
		// 先頭に追加
		game.player.runningScripts.insertElementAt(s, 0);
		return true;
	}

	/**
	 * 条件を満たせば実行待ちに追加
	 * 
	 * @param pragma
	 * @return boolean
	 */
	public final boolean check(boolean pragma) {
		if (pragma == false)
			return false;

		if (this.allowNested == 0 && 0 < this.runDepth)
			return false;

		boolean matches = false;
		// Rows are ANDed: the first false row stops the scan, and an empty list leaves matches
		// false, so nothing is queued.
		for (int i = 0, n = conditions.length; i < n; i++) {
			int[] c = conditions[i];
			int condition = c[0];

			// 不成立
			if (condition == 0) {
				// Opcode 0 always fails the whole check.
				matches = false;
				break;
			}

			if (condition == 1) {
				// Opcodes 1 to 3 test equality with calendar entries 4, 3 and 2.
				if (c[1] == game.player.calendar[4])
					matches = true;
				else
					matches = false;
			}
			if (condition == 2) {
				if (c[1] == game.player.calendar[3])
					matches = true;
				else
					matches = false;
			}

			if (condition == 3) {
				if (c[1] == game.player.calendar[2])
					matches = true;
				else
					matches = false;
			}

			if (condition == 4) {
				int a = c[1];

				// Reads as c[1] op level: {4, 5, 1} holds when 5 <= averageLevel().
				matches = compare(a, c[2], game.player.averageLevel());
			}

			if (condition == 5) {
				int a = c[1];
				matches = compare(a, c[2], game.player.totalIncome);
			}

			if (condition == 6) {
				int no = c[1];
				int a = game.player.levelOf(no, 0);

				// 比較
				matches = compare(c[2], c[3], a);
			}

			if (condition == 7) {
				int a = c[1];
				matches = compare(a, c[2], game.player.score);
			}

			// 現在地判定
			if (condition == 8) {
				Town town = game.player.getCurrentTown();
				// No current town fails the row.
				if (town != null) {
					if (town.districtId == c[1])
						matches = true;
					else
						matches = false;
				} else
					matches = false;
			}

			if (condition == 9) {
				Town town = game.towns[c[1]];

				// Only exactly 100 counts as complete.
				if (town.getProgressPercent() == 100)
					matches = true;
				else
					matches = false;
			}

			if (condition == 10) {
				Event evt = game.events[c[1]];
				if (0 < evt.progress)
					matches = true;
				else
					matches = false;
			}

			// 所持金による分岐
			if (condition == 11) {

				int a = c[1];

				int match = c[2];
				long b = game.player.money;
				matches = compare(a, match, b);
			}

			if (condition == 12) {
				matches = true;
				// Holds only when no event has both active and triggered equal to 0.
				for (int a = 0; a < game.events.length; a++) {
					Event evt = game.events[a];
					if (evt.active == 0 && evt.triggered == 0)
						matches = false;
				}
			}

			// 判定ラインで不成立なら中断
			if (matches == false) {
				matches = false;
				break;
			}
		}

		if (matches) {

			// 開始
			this.runDepth++;

			// Unlike queueScript, the copy keeps defaults: targetIndex and choiceIndex -1, speaker
			// empty.
			ScriptRunner s = new ScriptRunner();
			s.scriptId = this.scriptId;
			s.programCounter = 0;
			s.finished = 0;
			s.waitTicks = 0;
			// 先頭に追加
			game.player.runningScripts.insertElementAt(s, 0);
			return true;
		} else
			return false;
	}

}
