package app.research;

import java.io.IOException;
import java.util.Vector;

import app.combat.Cell;
import app.combat.Combat;
import app.combat.Human;
import app.combat.Player;
import app.combat.SaveData;
import app.combat.TileBoard;
import app.data.Event;
import app.data.Facility;
import app.data.Item;
import app.data.Item2;
import app.data.Request;
import app.data.Stage;
import app.data.Town;
import app.data.Unit;
import game.core.GameState;
import ralrarex.android.io.StringUtil;
import ralrarex.android.ui.Colors;
import ralrarex.android.ui.Display;
import stage.InputPanel;

/**
 * The menus and dialogs (entity type 4). One mechanism serves them all: a title, a text shown
 * page by page ('\t' ends a page) at the message speed, and rows of choices moved with the cursor
 * keys and taken with select; 戻る closes. Each row names an action and its argument; a row with a
 * question asks はい/いいえ first. A menu that shows the game's state (buildings, requests, towns,
 * slots...) has contents that refill its rows and text every frame, so it stays current after an
 * action.
 *
 * A menu is either opened over the top screen (openScreen) or queued in GameState.pendingEvents:
 * there a notice scrolls in the panel under the view (updateScroll, drawPanel) and a dialog opens
 * itself when it reaches the front.
 */
public class MenuScreen extends GameScreen {
	// Command codes: the entries of the command tables; create(code) builds their menus.
	public static final int SAVE = 0;
	public static final int LOAD = 1;
	public static final int SETTINGS = 2;
	public static final int UPGRADES = 3;
	public static final int STATS = 4;
	public static final int HARVEST = 5;
	public static final int EXPAND = 6;
	public static final int SWAP = 7;
	public static final int COLONY = 10;
	public static final int ACTIONS = 11;
	public static final int INFO = 12;
	public static final int SYSTEM = 13;
	public static final int POST = 36;
	public static final int SPACE = 40;
	public static final int RESEARCH = 41;
	public static final int PATROL = 43;

	/**
	 * CODES and CODE_NAMES run in parallel. label() gives "" for a code not listed.
	 */
	private static final int[] CODES = { SAVE, LOAD, SETTINGS, UPGRADES, STATS, HARVEST, EXPAND, SWAP,
			COLONY, ACTIONS, INFO, SYSTEM, POST, SPACE, RESEARCH, PATROL };
	private static final String[] CODE_NAMES = { "セーブ", "ロード", "設定", "強化", "統計", "収穫物", "コロニー拡張",
			"配置換え", "コロニー", "行動", "情報", "システム", "依頼", "宇宙", "研究", "パトロール" };

	/**
	 * The command menu's entries: {{title code}, {codes}}; an entry with one code runs it. GameForm
	 * rebuilds actionsEntry[1] each time it opens the menu.
	 */
	public static int[][] colonyEntry = { { COLONY }, { EXPAND, SWAP } };
	public static int[][] actionsEntry = { { ACTIONS }, { SPACE, PATROL } };
	public static int[][] infoEntry = { { INFO }, { POST, STATS, HARVEST } };
	public static int[][] upgradesEntry = { { UPGRADES }, { UPGRADES } };
	public static int[][] systemEntry = { { SYSTEM }, { SAVE, LOAD, SETTINGS } };

	// Row actions (below CLOSE are the command codes, which open create(code)).
	private static final int CLOSE = 100;
	private static final int GROUP = 101;
	private static final int BUILD = 102;
	private static final int REMOVE = 103;
	private static final int PLANT = 104;
	private static final int STUDY = 105;
	private static final int PUT = 106;
	private static final int RELEASE = 107;
	private static final int STOCK = 108;
	private static final int GOODS = 109;
	private static final int TAKE = 110;
	private static final int TRAVEL = 111;
	private static final int RAISE = 112;
	private static final int STORE = 113;
	private static final int RESTORE = 114;
	private static final int SET = 115;
	private static final int SCOUT = 116;
	private static final int NONE = 117;
	private static final int FIGHT = 118;
	/** Added to an action that its question has been answered for. */
	private static final int CONFIRMED = 0x1000;

	private static final int KEY_LEFT = 0x10000;
	private static final int KEY_RIGHT = 0x40000;
	private static final int KEY_SELECT = 0x100000;
	/** Event a tapped row sends: (ROW_EVENT << 16) | row. */
	private static final int ROW_EVENT = 1;
	/** InputPanel button id of the select key (bit 20). */
	private static final int SELECT_BUTTON = 20;

	private static final int WIDTH = 224;
	private static final int LINE = 16;
	private static final int MAX_ROWS = 6;
	private static final int PANEL_LINES = 2;
	/** Frames a notice stays once all of it is shown. */
	private static final int HOLD = 60;

	private static final String[] SPEED_NAMES = { "おそい", "ふつう", "はやい", "瞬間" };
	private static final String[] VIEW_NAMES = { "大", "小", "なし" };
	/** The settings: their places in the system record, highest values and names. */
	private static final int[] SETTING_SLOTS = { 3, 4, 15, 19 };
	private static final int[] SETTING_MAX = { 5, 5, 3, 2 };
	private static final String[] SETTING_NAMES = { "BGM音量", "効果音量", "メッセージ速度", "サイドパネル" };

	/** What a menu that shows the game's state shows: fills its rows and returns its text. */
	private interface Contents {
		String fill(MenuScreen m);
	}

	/** Id of a notice (GameState.addPendingEvent keeps one per id but 0). */
	public int id;
	/** Whether the page under way is shown whole. */
	public boolean finished;

	/**
	 * Dialogs are modal. Notices for the panel set this to false.
	 */
	private boolean modal = true;
	private String title = "";
	private String[] pages = { "" };
	private int page;
	private int revealed;
	private int hold;
	/** Portrait: an index of GameState.names/indices, or -1. */
	private int face = -1;
	/** Rows: Object[]{label, value, int[]{action, arg}, question}. */
	private Vector rows = new Vector();
	private int cursor;
	private int scroll;
	private int tapped = -1;
	/** Left soft key (GameState.MENU_LABELS index) and its row; 0 leaves it 決定. */
	private int soft;
	private Object[] softRow;
	/** What the menu is about (a Cell, the entries, codes...) and a number (the shop's shelf). */
	private Object subject;
	private int value;
	private Contents contents;
	/** The settings menu: left and right change the row's value. */
	private boolean settings;
	/** Swap mode's tap: the point to confirm, or null. */
	private int[] pointer;
	private boolean open = true;
	private String savedLeft;
	private String savedRight;

	public MenuScreen() {
		super(0);
		type = 4;
	}

	private static GameState game() {
		return GameState.getInstance();
	}

	private static Player player() {
		return game().player;
	}

	// ---------------------------------------------------------------- factories

	/** The menu of a command code (0 is the save menu); null for a code that has none. */
	public static MenuScreen create(int code) {
		switch (code) {
		case SAVE:
		case LOAD:
			return slots(code == SAVE);
		case SETTINGS:
			return settingsMenu();
		case UPGRADES:
			return upgrades();
		case STATS:
			return buildStatistics();
		case HARVEST:
			return buildHarvestView();
		case POST:
			return createPost();
		case PATROL:
			return createPatrol();
		case RESEARCH: {
			Vector labs = game().board.cellsOfType(3);
			// Only the first lab on the board is opened.
			return labs.size() > 0 ? createLab((Cell) labs.elementAt(0)) : createOption("研究所がありません", 0);
		}
		case SPACE:
			return confirm("宇宙へ出発しますか?", SPACE, 0);
		case EXPAND: {
			int level = player().statBonuses[2] + 1;
			// The next expansion level may not pass TileBoard.maxUnitLevel.
			if (TileBoard.maxUnitLevel < level) {
				return createOption("これ以上拡張できません", 0);
			}
			return confirm(GameState.formatText("コロニーを拡張しますか?\n費用 <0>", GameState.formatMoney(player().costOf(2))), EXPAND, level);
		}
		case SWAP:
			return confirm(GameState.formatText("建物を配置換えしますか?\n費用 <0>", GameState.formatMoney(player().costOf(3))), SWAP, 0);
		default:
			return null;
		}
	}

	/** A notice for the panel under the view. */
	public static MenuScreen create(int id, String text) {
		return createMessage(id, text, "", "");
	}

	/** Opens the menu of the command code over parent, or over the top screen when it is null. */
	public static void openMenu(int code, MenuScreen parent) {
		show(create(code), parent);
	}

	/** The command menu: one row per entry of the command tables. */
	public static MenuScreen createFromEntries(Vector entries) {
		return live("メニュー", entries, 0, m -> {
			for (int i = 0; i < entries.size(); i++) {
				int[][] entry = (int[][]) entries.elementAt(i);
				boolean single = entry[1].length == 1;
				// An entry with one code opens it directly. Otherwise GROUP opens the group,
				// finding it by index in the entries kept as the subject.
				m.row(label(entry[0][0]), "", single ? entry[1][0] : GROUP, single ? 0 : i, null);
			}
			return "";
		});
	}

	/** A notice for the panel under the view. */
	public static MenuScreen createMessage(int id, String text) {
		return create(id, text);
	}

	/** A notice for the panel under the view; first and second fill <0> and <1>. */
	public static MenuScreen createMessage(int id, String text, String first, String second) {
		// The two values are passed tab-separated, as fillPlaceholders takes them.
		MenuScreen m = text(id, "", StringUtil.fillPlaceholders(text, first + "\t" + second));
		m.modal = false;
		return m;
	}

	/** A dialog with the text, closed with 決定. */
	public static MenuScreen createOption(String text, int id) {
		return text(id, "", text);
	}

	/** A line of a script: values fill <0>, <1>...; a choice of -1000-n shows character n. */
	public static MenuScreen createTextDialog(String text, int choice, String values) {
		MenuScreen m = text(0, "", StringUtil.fillPlaceholders(text, values));
		// n = -choice - 1000, so for example -1002 shows character 2. An n outside names shows no
		// portrait or title.
		if (choice <= -1000 && -choice - 1000 < game().names.length) {
			m.face = -choice - 1000;
			m.title = game().names[m.face];
		}
		return m;
	}

	/** The message line spoken by a script. */
	public static MenuScreen createSpeech(int line, String values) {
		return createTextDialog(game().messageLines[line], -1, values);
	}

	/** The message line with the town it is about. */
	public static MenuScreen createWithTown(int line, String values, Town town) {
		MenuScreen m = createSpeech(line, values);
		if (town != null) {
			m.title = town.name;
			// The town's details are added to the first page only.
			m.setText(m.pages[0] + "\n" + townInfo(town));
		}
		return m;
	}

	/** Hint number n. */
	public static MenuScreen createHint(int hint) {
		return text(0, "ヒント", game().hintNames[hint]);
	}

	/** The item whose sheet id is given, with its description. */
	public static MenuScreen createItemDialog(int sheet, String values) {
		// The script names the item by the sheet id of one of the items, so one is found.
		Item[] items = game().items;
		int i = 0;
		while (items[i].sheetId != sheet) {
			i++;
		}
		return text(0, items[i].name, StringUtil.fillPlaceholders(items[i].description, values));
	}

	/** Level table entry n: its label and its four values. */
	public static MenuScreen createWithLevel(int level) {
		String s = "";
		for (int i = 0; i < game().stats[level].length; i++) {
			s += Player.statName(i) + " " + game().stats[level][i] + "\n";
		}
		return text(0, game().labels[level], s);
	}

	/** The town on the world-map tile (col, row). */
	public static MenuScreen createGrid(int col, int row) {
		// grid is indexed [row][col].
		Town town = game().towns[game().grid[row][col].townIndex];
		return text(0, town.name, townInfo(town));
	}

	/** A patrol destination and its town. */
	public static MenuScreen createFromEvent(Event place) {
		return text(0, place.name, GameState.formatText("<0>のパトロール先", game().towns[place.districtId].name));
	}

	/** Income and expense of the month and the year, by category. */
	public static MenuScreen buildStatistics() {
		return live("統計", null, 0, m -> {
			Player p = player();
			String s = "";
			for (int i = 0; i < Player.buildCategories.length; i++) {
				s += Player.buildCategories[i] + " 今月 " + GameState.formatWithCommas(p.tallies[1][i][0] + p.tallies[1][i][1])
						+ " 今年 " + GameState.formatWithCommas(p.tallies[2][i][0] + p.tallies[2][i][1]) + "\n";
			}
			return s + "所持金 " + GameState.formatMoney(p.getMoney()) + "\n知識ﾎﾟｲﾝﾄ " + p.funds;
		});
	}

	/** The harvested goods in store. */
	public static MenuScreen buildHarvestView() {
		return live("収穫物", null, 0, m -> {
			String s = "";
			Unit[] units = game().units;
			for (int i = 0; i < units.length; i++) {
				s += units[i].getHp() > 0 ? units[i].name + " " + units[i].getHp() + "個\n" : "";
			}
			return s.length() > 0 ? s : "収穫物はありません";
		});
	}

	/** A visitor: where from, money and experience. */
	public static MenuScreen createFromUnit(Human unit) {
		String name = unit.name.length() > 0 ? unit.name : "観光客";
		return text(0, name, GameState.formatText("<0>から来ました", game().towns[unit.playerIndex].name)
				+ "\n所持金 " + GameState.formatMoney(unit.resources) + "\n経験 " + unit.earnedExp);
	}

	/** The request letters: an arrived request can be taken; its text and reward are shown. */
	public static MenuScreen createPost() {
		return live("依頼", null, 0, m -> {
			String s = "依頼はありません";
			m.face = -1;
			Request[] requests = game().requests;
			for (int i = 0; i < requests.length; i++) {
				Request r = requests[i];
				// A request is listed once it has arrived (status 0 and ready). ready == 0 means
				// it is already taken and cannot be taken again.
				if (r.status == 0 && r.isReady()) {
					boolean taken = r.ready == 0;
					m.row(r.getTitle(), taken ? "受注中" : Request.jobNames[r.kind], taken ? NONE : TAKE, i,
							taken ? null : "この依頼を受けますか?");
					// The portrait and text follow the row under the cursor.
					if (m.atCursor()) {
						m.face = r.eventCode;
						s = r.getDescription() + "\n報酬 " + r.describeReward();
					}
				}
			}
			return s;
		});
	}

	/** Patrol: the destinations found in the town the colony is at. */
	public static MenuScreen createPatrol() {
		// Opening the patrol menu clears the post's marker (TileBoard draws it while flags[5] is 0).
		player().flags[5] = 1;
		return live("パトロール", null, 0, m -> {
			Town town = player().getCurrentTown();
			if (town == null) {
				return "移動中はパトロールできません";
			}
			Event[] places = town.getFacilities();
			for (int i = 0; i < places.length; i++) {
				Event e = places[i];
				// Only destinations already found (status 0) of kind 0 or 2 are listed. Progress 0
				// marks one not yet done.
				if (e.status == 0 && (e.kind == 0 || e.kind == 2)) {
					m.row(e.name, e.progress == 0 ? "未" : "済", SCOUT, e.id, GameState.formatText("<0>をパトロールしますか?", e.name));
				}
			}
			return m.rows.size() == 0 ? "パトロール先がありません" : town.name;
		});
	}

	/** The towns of the world map, town first; choosing one travels there. */
	public static MenuScreen createFromTown(Town town) {
		MenuScreen menu = live("宇宙", null, 0, m -> {
			String s = "";
			GameState gs = game();
			for (int i = 0; i < gs.towns.length; i++) {
				Town t = gs.towns[i];
				// A town is listed only if its tile is revealed and it is not blocked and has mood
				// 0.
				if (t.townId == 0 && gs.grid[t.tileY][t.tileX].state == 0 && t.blocked == 0 && t.getMood() == 0) {
					m.row(t.name, GameState.formatCount("文化Lv.<0>", t.getStageNumber()), TRAVEL, i,
							GameState.formatText("<0>へ出発しますか?", t.name));
					s = m.atCursor() ? townInfo(t) : s;
				}
			}
			return s;
		});
		// live() has already filled the rows, so the cursor can be placed on the row for the town
		// given.
		for (int i = 0; i < menu.rows.size(); i++) {
			if (town != null && ((int[]) menu.row(i)[2])[1] == town.districtId) {
				menu.cursor = i;
			}
		}
		return menu;
	}

	/** Building on free ground: the kinds that may be built, with their price and upkeep. */
	public static MenuScreen createBuild(Cell ground) {
		return live("建築", ground, 0, m -> {
			String s = "";
			for (int i = 0; i < Player.placeIds.length; i++) {
				Stage type = stageFor(Player.placeIds[i]);
				if (player().townFlags[i] == 0 && type != null) {
					String price = GameState.formatMoney(type.price);
					m.row(type.title, price, BUILD, i, GameState.formatText("<0>を建てますか?\n費用 ", type.title) + price);
					s = m.atCursor() ? "維持費 " + GameState.formatMoney(type.getStartX()) + "/月" : s;
				}
			}
			return GameState.formatText("所持金 <0>\n", GameState.formatMoney(player().getMoney())) + s;
		});
	}

	/** Housing: its residents. */
	public static MenuScreen createHousing(Cell housing) {
		return building(housing, m -> "\nカイロくん " + housing.occupied + "/" + housing.getWidth());
	}

	/** Field: its crop, and the crops that may be planted instead. */
	public static MenuScreen createField(Cell field) {
		return building(field, m -> {
			Facility[] crops = game().facilities;
			for (int i = 0; i < crops.length; i++) {
				if (crops[i].active == 0) {
					m.row(crops[i].title, crops[i].getLevelLabel(), PLANT, i, null);
				}
			}
			return "\n" + crops[field.workerIndex].title;
		});
	}

	/** Factory: what it ships at a time. */
	public static MenuScreen createFactory(Cell factory) {
		return building(factory, m -> "\n出荷 " + factory.getType().reward + "個/回");
	}

	/** Lab: the research under way, or the research that may be started. */
	public static MenuScreen createLab(Cell lab) {
		return building(lab, m -> {
			GameState gs = game();
			// Integer.MIN_VALUE in pendingY means no research is under way. The percentage counts
			// down from buildMax: for example, max 1000 with 250 left shows 75%.
			if (lab.pendingY != Integer.MIN_VALUE) {
				return "\n" + gs.researches[lab.pendingY].name + " 研究中 " + (lab.buildMax - lab.buildCurrent) * 100 / lab.buildMax + "%";
			}
			String s = "\n知識ﾎﾟｲﾝﾄ " + gs.player.funds;
			for (int i = 0; i < gs.researches.length; i++) {
				Item2 study = gs.researches[i];
				if (study.status == 0) {
					m.row(study.name + " Lv." + (study.maxLevel + 1), study.getScaledValue() + "pt", STUDY, i,
							GameState.formatText("<0>を研究しますか?", study.name));
					s += m.atCursor() ? "\n" + study.description : "";
				}
			}
			return s;
		});
	}

	/** Ranch: the animals in it (taken out on select) and those in stock (put in). */
	public static MenuScreen createRanch(Cell ranch) {
		return building(ranch, m -> {
			GameState gs = game();
			for (int i = 0; i < ranch.unitSlots.size(); i++) {
				m.row(gs.battlers[((int[]) ranch.unitSlots.elementAt(i))[0]].name, "外す", RELEASE, i, null);
			}
			for (int i = 0; i < gs.battlers.length; i++) {
				if (gs.battlers[i].useCount > 0) {
					m.row(gs.battlers[i].name, "×" + gs.battlers[i].useCount, PUT, i, null);
				}
			}
			return "\n空き " + ranch.remainingSlots();
		});
	}

	/** Shop: its shelves and the goods on them; a shelf's goods are chosen from a list. */
	public static MenuScreen createShop(Cell shop) {
		return building(shop, m -> {
			int[][] shelves = shop.targetSlots;
			for (int i = 0; i < shelves.length; i++) {
				// Integer.MIN_VALUE in a shelf's [0] marks it empty.
				boolean empty = shelves[i][0] == Integer.MIN_VALUE;
				m.row(empty ? "(空き)" : game().units[shelves[i][0]].name, empty ? "" : shelves[i][1] + "個", STOCK, i, null);
			}
			return "";
		});
	}

	/** Swap mode's tap: points the town cursor at the tile at (x, y) and confirms it. */
	public static MenuScreen createSwapTap(int x, int y) {
		MenuScreen m = new MenuScreen();
		// Only the tap point is set, so this menu just centres the view and presses select (see
		// update).
		m.pointer = new int[] { x, y };
		return m;
	}

	/** The result of the lab's research: the item reaches the level. */
	public static MenuScreen createResearchDone(Cell lab, int item, int level) {
		Item2 study = game().researches[item];
		// The level is set when the dialog is built, not when it is shown.
		study.maxLevel = level;
		return text(0, lab.getType().title, GameState.formatText("<0>の研究が完了しました", study.name)
				+ "\nLv." + level + "\n" + study.description);
	}

	/** Enemies approach the colony (place null) or a patrol destination; 戦う opens the battle. */
	public static MenuScreen createEncounter(int count, Event place, boolean patrol) {
		String where = place != null ? place.name : "コロニー";
		// The battle is built here so the enemies described are the ones fought. subject hands it
		// over to FIGHT.
		Combat battle = Combat.encounter(count);
		MenuScreen m = text(0, "敵襲", GameState.formatText(patrol ? "<0>で敵に遭遇しました!" : "<0>に敵が現れました!", where)
				+ "\n" + battle.describe());
		battle.place = place;
		m.subject = battle;
		m.row("戦う", "", FIGHT, 0, null);
		return m;
	}

	/** Money taken or given: the balance changes now, the notice tells it when shown. */
	public static MenuScreen createMoneyChange(int amount) {
		// The balance changes when the notice is built, even if it is shown later.
		player().addAmount(3, amount);
		return create(0, GameState.formatText(amount < 0 ? "所持金が<0>減りました。" : "所持金が<0>増えました。",
				GameState.formatMoney(Math.abs((long) amount))));
	}

	/** The save slots (store) or the manual and auto slots to load. */
	private static MenuScreen slots(boolean store) {
		return live(store ? "セーブ" : "ロード", null, 0, m -> {
			String s = "";
			String[] strings = game().saveData.strings;
			// Saving offers the two manual slots. Loading adds the two auto slots as i = 2 and 3.
			// i % 2 is the slot and i / 2 is auto.
			for (int i = 0; i < (store ? 2 : 4); i++) {
				int slot = i % 2;
				int auto = i / 2;
				int date = game().saveData.ints[6 + auto * 2 + slot];
				String name = (auto != 0 ? "オート" : "スロット") + (slot + 1);
				// A negative date marks an empty slot. Otherwise it is year × 10000 + month × 100
				// + week, so for example 30412 shows 3年4月12週.
				if (date < 0) {
					m.row(name, "記録がありません", store ? STORE : NONE, i, store ? name + "にセーブしますか?" : null);
				} else {
					m.row(name, (date / 10000) + "年" + (date / 100 % 100) + "月" + (date % 100) + "週", store ? STORE : RESTORE, i,
							name + (store ? "に上書きしますか?" : "をロードしますか?"));
					s = m.atCursor() ? strings[2 + auto * 4 + slot] + "\nスコア " + strings[4 + auto * 4 + slot] : s;
				}
			}
			return s;
		});
	}

	/** Volumes, message speed and side-panel type; left and right change them. */
	private static MenuScreen settingsMenu() {
		MenuScreen menu = live("設定", null, 0, m -> {
			for (int i = 0; i < SETTING_SLOTS.length; i++) {
				int v = game().saveData.ints[SETTING_SLOTS[i]];
				// For speed and view the value is an index into their names. The volumes show as
				// numbers.
				m.row(SETTING_NAMES[i], i == 2 ? SPEED_NAMES[v] : i == 3 ? VIEW_NAMES[v] : "" + v, SET, i, null);
			}
			return "←→で変更";
		});
		menu.settings = true;
		return menu;
	}

	/** The four stats of カイロくん: level, value and the price of the next level. */
	private static MenuScreen upgrades() {
		return live("強化", null, 0, m -> {
			Player p = player();
			int[] stats = p.calcStats();
			String s = "";
			for (int i = 0; i < stats.length; i++) {
				int level = p.levelOf(i, 0);
				// The price is the next level's cost less what the stat already holds. RAISE
				// charges the same amount and adds it to the stock.
				String price = GameState.formatMoney(Player.levelCost(level + 1) - p.stockOf(i));
				m.row(Player.statName(i) + " Lv." + level, price, RAISE, i, Player.statName(i) + "を強化しますか?\n費用 " + price);
				s += Player.statName(i) + " " + stats[i] + "  ";
			}
			return s + "\n所持金 " + GameState.formatMoney(p.getMoney());
		});
	}

	private static MenuScreen live(String title, Object subject, int value, Contents contents) {
		MenuScreen m = new MenuScreen();
		m.title = title;
		m.subject = subject;
		m.value = value;
		m.contents = contents;
		// The rows are filled when the menu is built, before its first frame. createFromTown
		// relies on this.
		m.build();
		return m;
	}

	private static MenuScreen text(int id, String title, String text) {
		MenuScreen m = new MenuScreen();
		m.id = id;
		m.title = title;
		m.setText(text);
		return m;
	}

	private static MenuScreen confirm(String question, int action, int arg) {
		MenuScreen m = text(0, "確認", question);
		// はい carries CONFIRMED, so perform() runs the action without asking again.
		m.row("はい", "", action | CONFIRMED, arg, null);
		m.row("いいえ", "", CLOSE, 0, null);
		return m;
	}

	/** A building's menu: its upkeep and what kind adds; 撤去 on the left soft key. */
	private static MenuScreen building(Cell cell, Contents kind) {
		Stage type = cell.getType();
		// Opening a building's menu clears its marker (TileBoard draws it while the flag is 0).
		if (facilityIndex(type.kind) >= 0) {
			player().flags[facilityIndex(type.kind)] = 1;
		}
		// The building's text is its upkeep followed by what the kind adds.
		MenuScreen m = live(type.title, cell, 0, b -> "維持費 " + GameState.formatMoney(cell.getHp()) + "/月" + kind.fill(b));
		m.soft = 12;
		m.softRow = new Object[] { "", "", new int[] { REMOVE, 0 }, GameState.formatText("<0>を撤去しますか?", type.title) };
		return m;
	}

	/** Index of a building kind in Player.facilityNames (and flags, townFlags2); -1 for a kind with none. */
	private static int facilityIndex(int kind) {
		// This order gives the index of each kind. Another kind gives -1 and clears no flag.
		int[] kinds = { 1, 5, 3, 6, 8, 2 };
		for (int i = 0; i < kinds.length; i++) {
			if (kinds[i] == kind) {
				return i;
			}
		}
		return -1;
	}

	private void setText(String text) {
		String[] split = StringUtil.split(text, "\t", false, false);
		// An empty split still leaves one empty page, so pages[page] always exists.
		pages = split.length > 0 ? split : new String[] { "" };
		page = 0;
		revealed = 0;
		finished = false;
	}

	private void row(String label, String value, int action, int arg, String question) {
		rows.addElement(new Object[] { label, value, new int[] { action, arg }, question });
	}

	private Object[] row(int i) {
		return (Object[]) rows.elementAt(i);
	}

	/** Whether the row just added is the one under the cursor. */
	private boolean atCursor() {
		return rows.size() - 1 == cursor;
	}

	private static String label(int code) {
		for (int i = 0; i < CODES.length; i++) {
			if (CODES[i] == code) {
				return CODE_NAMES[i];
			}
		}
		return "";
	}

	/** Refills the rows and the text of a menu that shows the game's state. */
	private void build() {
		if (contents == null) {
			return;
		}
		rows.removeAllElements();
		String info = contents.fill(this);
		// The cursor is clamped after each refill, to 0 when there are no rows. scroll keeps the
		// last screen full: for example, 8 rows with 6 shown gives a scroll of at most 2.
		cursor = Math.max(Math.min(cursor, rows.size() - 1), 0);
		scroll = Math.max(Math.min(scroll, rows.size() - MAX_ROWS), 0);
		pages = new String[] { info };
		page = 0;
		// Menus that show the game's state appear whole at once, with no reveal.
		finished = true;
	}

	/** Name, culture level, population and development of a town. */
	private static String townInfo(Town town) {
		return GameState.formatCount("文化Lv.<0>", town.getStageNumber()) + "  人口 " + town.population + "\n発展 "
				+ town.getProgressPercent() + "%";
	}

	/** The stage built for a kind: its lowest variant (weather). */
	private static Stage stageFor(int kind) {
		Stage found = null;
		Stage[] stages = game().stages;
		for (int i = 0; i < stages.length; i++) {
			// Of the stages of one kind, the one with the lowest weather is used.
			if (stages[i].kind == kind && (found == null || stages[i].weather < found.weather)) {
				found = stages[i];
			}
		}
		return found;
	}

	// ---------------------------------------------------------------- actions

	/** Runs a row: asks its question first, if it has one. */
	private void perform(Object[] row) throws IOException {
		int[] a = (int[]) row[2];
		if (row[3] != null) {
			// The question dialog carries the subject and value, so the confirmed action works on
			// the same cell or shelf.
			MenuScreen ask = confirm((String) row[3], a[0], a[1]);
			ask.subject = subject;
			ask.value = value;
			show(ask, this);
		} else if (a[0] < CLOSE) {
			show(create(a[0]), this);
		} else {
			if ((a[0] & CONFIRMED) != 0) {
				// The question is answered: its dialog goes, what follows shows over the menu.
				close();
			}
			act(a[0], a[1]);
		}
	}

	private void act(int action, int arg) throws IOException {
		GameState gs = game();
		Player p = gs.player;
		Cell cell = subject instanceof Cell ? (Cell) subject : null;
		switch (action & ~CONFIRMED) {
		case CLOSE:
			close();
			break;
		case GROUP: {
			int[][] entry = (int[][]) ((Vector) subject).elementAt(arg);
			int[] codes = entry[1];
			show(live(label(entry[0][0]), codes, 0, m -> {
				for (int i = 0; i < codes.length; i++) {
					m.row(label(codes[i]), "", codes[i], 0, null);
				}
				return "";
			}), this);
			break;
		}
		case SPACE:
			closeAll();
			gs.gameForm.setMode(1);
			break;
		case EXPAND:
			if (pay(p.costOf(2), 0)) {
				p.statBonuses[2]++;
				gs.board.expandTerritory(arg, true);
				closeAll();
				gs.gameForm.setMode(0);
				message("コロニーを拡張しました");
			}
			break;
		case SWAP:
			if (pay(p.costOf(3), 0)) {
				closeAll();
				gs.gameForm.setMode(3);
			}
			break;
		case RAISE: {
			// The same cost the upgrades row shows.
			long cost = Player.levelCost(p.levelOf(arg, 0) + 1) - p.stockOf(arg);
			if (pay(cost, 3)) {
				p.addStock(arg, (int) cost);
				message(GameState.formatCount(Player.statName(arg) + "がLv.<0>になりました", p.levelOf(arg, 0)));
			}
			break;
		}
		case STORE:
			// the slot saved to is the last slot used, which the title's つづきから continues
			GameState.saveSlot = arg;
			gs.saveData.ints[10] = arg;
			gs.saveGame(false);
			closeAll();
			message("セーブしました");
			break;
		case RESTORE:
			// Live lists and queues are emptied before the load fills them again.
			gs.humans.removeAllElements();
			gs.pendingEvents.removeAllElements();
			gs.pendingItems.removeAllElements();
			// This matches the numbering in slots(): arg % 2 is the slot and arg >= 2 means an
			// auto slot.
			gs.loadGame(arg % 2, arg >= 2);
			closeAll();
			gs.gameForm.setMode(0);
			gs.gameForm.refresh(true);
			message("ロードしました");
			break;
		case SET:
			change(arg, 1);
			break;
		case BUILD:
			build(cell, arg);
			break;
		case REMOVE:
			gs.board.placeBuilding(cell, cell.getType().kind, cell.getType().weather, false, true);
			closeAll();
			break;
		case PLANT: {
			Vector plots = cell.getCells();
			for (int i = 0; i < plots.size(); i++) {
				Cell c = (Cell) plots.elementAt(i);
				c.workerIndex = arg;
				// Plots whose tileState.flipY is 1 keep their gold and frame.
				if (c.tileState.flipY != 1) {
					c.gold = c.goldCap;
					c.tileState.frame = 0;
				}
			}
			message(GameState.formatText("<0>を植えました", gs.facilities[arg].title));
			break;
		}
		case STUDY: {
			Item2 study = gs.researches[arg];
			if (p.funds < study.getScaledValue()) {
				message("知識ﾎﾟｲﾝﾄが足りません");
				break;
			}
			p.funds -= study.getScaledValue();
			// The time is given in periods of 250 ticks, like the stages' times.
			cell.pendingY = arg;
			cell.pendingX = study.maxLevel + 1;
			// A cost of 0 still takes one period. For example, cost 4 gives 1000 ticks.
			cell.buildMax = Math.max(study.cost, 1) * 250;
			cell.buildCurrent = cell.buildMax;
			cell.bossState = 0;
			break;
		}
		case PUT:
			// An animal takes as many slots as its size class.
			if (cell.remainingSlots() < gs.battlers[arg].getSizeClass()) {
				message("牧場がいっぱいです");
				break;
			}
			gs.battlers[arg].useCount--;
			// A ranch slot: [0] animal, [3] and [5] x (origin and position), [4] y, in 1/4096 px.
			int[] slot = new int[9];
			slot[0] = arg;
			// Positions are in 1/4096 px. For example, 20 px is 81920.
			slot[3] = GameState.randomRange(18, 42) * 4096;
			slot[5] = slot[3];
			slot[4] = GameState.randomRange(22, 38) * 4096;
			slot[6] = 2 + GameState.random(2);
			cell.unitSlots.addElement(slot);
			break;
		case RELEASE:
			// A released animal goes back into stock.
			gs.battlers[((int[]) cell.unitSlots.elementAt(arg))[0]].useCount++;
			cell.unitSlots.removeElementAt(arg);
			break;
		case STOCK:
			show(live("商品", cell, arg, m -> {
				Unit[] units = gs.units;
				// In this list value is the shelf index. The 外す row's MIN_VALUE empties the shelf.
				m.row("外す", "", GOODS, Integer.MIN_VALUE, null);
				for (int i = 0; i < units.length; i++) {
					if (units[i].attack == 4 && units[i].state == 0) {
						m.row(units[i].name, units[i].getHp() + "個", GOODS, i, null);
					}
				}
				return "";
			}), this);
			break;
		case GOODS:
			cell.targetSlots[value][0] = arg;
			// An empty shelf holds 0. Otherwise the shelf takes the stock count at this moment.
			cell.targetSlots[value][1] = arg == Integer.MIN_VALUE ? 0 : gs.units[arg].getHp();
			// Only the goods list closes, and the shop menu stays open.
			close();
			break;
		case TAKE: {
			Request r = gs.requests[arg];
			r.ready = 0;
			r.locked = 1;
			r.timer = r.duration;
			closeAll();
			message(GameState.formatText("「<0>」を受けました", r.getTitle()));
			break;
		}
		case TRAVEL:
			// A nonzero missionState means the colony is already travelling.
			if (p.missionState != 0) {
				message("移動中です");
			} else if (p.targetIndex == arg) {
				message(GameState.formatText("<0>に滞在中です", gs.towns[arg].name));
			} else {
				Town t = gs.towns[arg];
				SaveData tile = gs.grid[t.tileY][t.tileX];
				p.startMission(tile, false);
				closeAll();
			}
			break;
		case SCOUT:
			closeAll();
			// The encounter opens over the top screen once every menu is gone.
			show(createEncounter(1, gs.events[arg], true), null);
			break;
		case FIGHT:
			closeAll();
			// The battle goes into the engine directly and is entered on the next tick.
			EngineManager.getInstance().add((Combat) subject);
			break;
		default:
			break;
		}
	}

	/** Builds kind placeIds[i] on the ground: the footprint must be free ground and paid for. */
	private void build(Cell ground, int i) {
		GameState gs = game();
		int kind = Player.placeIds[i];
		Stage s = stageFor(kind);
		for (int dy = 0; dy < s.getRowCount(); dy++) {
			for (int dx = 0; dx < s.getColumnCount(); dx++) {
				Cell c = gs.board.cellAt(ground.col + dx, ground.row + dy);
				// Every cell of the footprint must be free ground. This is checked before paying,
				// so a failed build costs nothing.
				if (c == null || c.blockState != 0 || c.getType().kind != 0 || c.pointerPos != null || c.progressMax != 0) {
					message("ここには建てられません");
					return;
				}
			}
		}
		if (!pay(s.price, 0)) {
			return;
		}
		gs.board.placeBuilding(ground, kind, s.weather, true, false);
		gs.board.refreshLinks(false);
		gs.player.townFlags[i] = 0;
		gs.gameForm.resetDrawCache();
		closeAll();
	}

	/** Takes the price from the money under the tally category, or says it is too little. */
	private boolean pay(long price, int category) {
		// Nothing is taken when the money is short.
		if (player().getMoney() < price) {
			message("お金が足りません");
			return false;
		}
		player().addAmount(category, -price);
		return true;
	}

	/** Steps setting i by delta within its range and applies it. */
	private void change(int i, int delta) {
		GameState gs = game();
		int n = SETTING_MAX[i] + 1;
		// The value wraps both ways. For example, with a max of 5, 0 - 1 gives 5 and 5 + 1 gives
		// 0.
		int v = (gs.saveData.ints[SETTING_SLOTS[i]] + delta + n) % n;
		gs.saveData.ints[SETTING_SLOTS[i]] = v;
		// Only the first two settings are volumes.
		if (i < 2) {
			GameState.setVolume(i, v);
		}
		// GameScene lays the panels out again with the view type, ints[19].
		Display.getInstance().relayout();
		// Settings are written as soon as they change.
		gs.writeSaveData();
	}

	private static void message(String text) {
		show(createOption(text, 0), null);
	}

	/** Opens the menu over the screen, or over the top screen when it is null. */
	private static void show(MenuScreen menu, GameScreen over) {
		// With no screen to open over, nothing opens.
		GameScreen under = over != null ? over : EngineManager.getInstance().top();
		if (under != null) {
			under.openScreen(menu);
		}
	}

	private void close() {
		// This runs once per menu. update() then returns false and the engine takes the menu out.
		if (open) {
			open = false;
			Display.getInstance().setLabels(savedLeft, savedRight);
		}
	}

	/** Closes every menu: the labels go back to those before the first one. */
	private static void closeAll() {
		EngineManager engine = EngineManager.getInstance();
		for (int i = 0; i < engine.taskCount(); i++) {
			// Only the lowest menu puts its labels back, since those are the labels from before
			// any menu. removeMenuScreens then drops them all.
			if (engine.getEntity(i).type == 4) {
				((MenuScreen) engine.getEntity(i)).close();
				break;
			}
		}
		GameState.removeMenuScreens();
	}

	// ---------------------------------------------------------------- frames

	@Override
	public boolean onEnter() throws IOException {
		super.onEnter();
		Display d = Display.getInstance();
		savedLeft = d.getLeftLabel();
		savedRight = d.getRightLabel();
		// Soft 0 leaves the left label as 決定, index 1.
		d.setLabels(GameState.MENU_LABELS[soft != 0 ? soft : 1], GameState.MENU_LABELS[3]);
		return true;
	}

	@Override
	public boolean update() throws IOException, InterruptedException {
		if (pointer != null) {
			// The tap point plus 30 and 15 px is centred, in 1/4096 units. The select pressed here
			// reaches the screen beneath on the next frame.
			game().gameForm.centerOn((pointer[0] + 30) * 4096, (pointer[1] + 15) * 4096);
			renderer.pushKey(KEY_SELECT);
			close();
			return false;
		}
		// The rows are refilled every frame so they follow the game's state after an action.
		build();
		Display d = Display.getInstance();
		// When the menu has a soft action, menu key 1 belongs to it, and only the select key
		// confirms.
		boolean select = d.isPressed(KEY_SELECT) || (soft == 0 && GameState.isMenuKeyPressed(1));
		if (!finished) {
			reveal(select);
		} else if (page + 1 < pages.length) {
			// Rows are offered only on the last page, once it is fully shown.
			if (select) {
				page++;
				revealed = 0;
				finished = false;
			}
		} else if (soft != 0 && GameState.isMenuKeyPressed(soft)) {
			perform(softRow);
		} else if (rows.size() == 0) {
			// A dialog with no rows closes on select, back or any tap.
			if (select || GameState.isMenuKeyPressed(3) || tapped >= 0) {
				close();
			}
		} else {
			int[] c = GameState.moveListCursor(cursor, scroll, rows.size(), MAX_ROWS, false);
			cursor = c[0];
			scroll = c[1];
			if (tapped >= 0 && tapped < rows.size()) {
				cursor = tapped;
				select = true;
			}
			// In settings, select on a row also steps its value by +1 through SET.
			if (settings && (d.isRepeated(KEY_LEFT) || d.isRepeated(KEY_RIGHT))) {
				change(cursor, d.isRepeated(KEY_LEFT) ? -1 : 1);
			} else if (select) {
				perform(row(cursor));
			} else if (GameState.isMenuKeyPressed(3)) {
				close();
			}
		}
		tapped = -1;
		return open;
	}

	/** Shows more of the page at the message speed, or all of it on select. */
	private void reveal(boolean all) {
		String s = pages[page];
		int speed = game().saveData.ints[15];
		// Speeds 0 to 2 reveal 1, 2 or 4 characters a frame. Speed 3, or select, shows the whole
		// page.
		int step = all || speed >= 3 ? s.length() : 1 << speed;
		for (int i = 0; i < step && revealed < s.length(); i++) {
			// Colour tags are stepped over whole, so a page never shows half a tag.
			revealed = skipTag(s, revealed) + 1;
		}
		finished = revealed >= s.length();
	}

	/** Past a colour tag starting at i, or i. */
	private static int skipTag(String s, int i) {
		// An unclosed tag stops the skipping.
		while ((s.startsWith("<co=", i) || s.startsWith("</co>", i)) && s.indexOf('>', i) > 0) {
			i = s.indexOf('>', i) + 1;
		}
		// The result stays below the length, so revealed + 1 is at most the length.
		return Math.min(i, s.length() - 1);
	}

	/** A notice in the queue: true once it has been shown (a dialog opens itself instead). */
	public boolean updateScroll() {
		// A modal notice opens itself as a dialog and counts as shown.
		if (modal) {
			show(this, null);
			return true;
		}
		if (!finished) {
			reveal(false);
			return false;
		}
		// Each fully shown page stays for HOLD frames before the next.
		if (++hold < HOLD) {
			return false;
		}
		if (page + 1 < pages.length) {
			page++;
			revealed = 0;
			hold = 0;
			finished = false;
			return false;
		}
		return true;
	}

	@Override
	public void onKey(int type, int param) {
		if ((type >>> 16) == ROW_EVENT) {
			tapped = param;
		}
	}

	private String shown() {
		String s = pages[page];
		return finished ? s : s.substring(0, Math.min(revealed, s.length()));
	}

	@Override
	public void render(Colors g) {
		super.render(g);
		if (pointer != null) {
			return;
		}
		GameState gs = game();
		int faceW = 0;
		int faceH = 0;
		if (face >= 0) {
			int[] b = gs.portraitSprites.sprites[1].getBounds();
			faceW = b[2] - b[0] + 4;
			faceH = b[3] - b[1];
		}
		Vector lines = wrap(g, shown(), WIDTH - 24 - faceW);
		// Rows are drawn only on the last page once it is fully shown, at most MAX_ROWS of them.
		int shownRows = finished && page + 1 == pages.length ? Math.min(rows.size(), MAX_ROWS) : 0;
		int bar = gs.uiSprites.sprites[0].getBounds()[3];
		int textH = Math.max(lines.size() * LINE, faceH);
		int height = bar + 16 + textH + shownRows * LINE;
		GameState.drawDialog(g, 0, title, WIDTH, height, 0, false);
		int y = bar + 8;
		if (face >= 0) {
			GameState.drawIndexedSprite(g, face, 10, y, 1);
		}
		for (int i = 0; i < lines.size(); i++) {
			drawTagged(g, (String) lines.elementAt(i), 12 + faceW, y + i * LINE, Colors.rgb(30, 30, 30));
		}
		// A tap on the text acts as the select key.
		InputPanel.addArea(g, 4, 0, 0, WIDTH, bar + 8 + textH, SELECT_BUTTON);
		y += textH;
		for (int i = 0; i < shownRows; i++) {
			Object[] r = row(scroll + i);
			int ry = y + i * LINE;
			g.setColor(30, 30, 30);
			g.drawString((String) r[0], 24, ry);
			g.drawString((String) r[1], WIDTH - 12, ry, 4);
			GameState.drawCursorAt(g, scroll + i == cursor, 24, ry, WIDTH - 36, LINE, 3);
			// A row's tap carries its index in rows, scroll included.
			InputPanel.addArea(g, 4, 12, ry, WIDTH - 24, LINE, (ROW_EVENT << 16) | (scroll + i));
		}
		g.translate(0, 0);
	}

	/** Draws the notice in the panel under the view, its bottom at y. */
	public void drawPanel(Colors g, int x, int y, int w) {
		Vector lines = wrap(g, shown(), w - 16);
		int h = PANEL_LINES * LINE + 8;
		int top = y - h;
		g.setColor(16, 24, 48);
		g.fillRect(x, top, w, h);
		GameState.drawFrameRect(g, x, top, w, h, 0);
		// Only the last two lines fit in the panel.
		int first = Math.max(lines.size() - PANEL_LINES, 0);
		for (int i = first; i < lines.size(); i++) {
			drawTagged(g, (String) lines.elementAt(i), x + 8, top + 4 + (i - first) * LINE, Colors.rgb(255, 255, 255));
		}
	}

	/** The text in lines that fit the width ('\n' breaks too); colour tags take no room. */
	private static Vector wrap(Colors g, String text, int width) {
		Vector lines = new Vector();
		String[] paragraphs = StringUtil.split(text, "\n", false, false);
		for (int p = 0; p < paragraphs.length; p++) {
			String rest = paragraphs[p];
			do {
				int end = rest.length();
				// The line keeps at least one character, so a string too wide for the window still
				// moves on.
				while (end > 1 && g.getFont().stringWidth(plain(rest.substring(0, end))) > width) {
					end--;
				}
				int tag = rest.lastIndexOf('<', end - 1);
				// tag > 0 keeps end above 0, so the loop always consumes text.
				if (tag > 0 && rest.indexOf('>', tag) >= end) {
					// not inside a colour tag
					end = tag;
				}
				lines.addElement(rest.substring(0, end));
				rest = rest.substring(end);
			} while (rest.length() > 0);
		}
		return lines;
	}

	/** The text without its colour tags. */
	private static String plain(String s) {
		return s.replaceAll("<co=[0-9,]*>|</co>", "");
	}

	/** Draws a line, <co=r,g,b>…</co> in its colour, the rest in rgb. */
	private static void drawTagged(Colors g, String s, int x, int y, int rgb) {
		int color = rgb;
		int i = 0;
		while (i < s.length()) {
			int tag = s.indexOf('<', i);
			// A '<' that does not start a colour tag is drawn as text.
			while (tag >= 0 && !s.startsWith("<co=", tag) && !s.startsWith("</co>", tag)) {
				tag = s.indexOf('<', tag + 1);
			}
			String part = s.substring(i, tag < 0 ? s.length() : tag);
			g.setColor(color);
			g.drawString(part, x, y);
			x += g.getFont().stringWidth(part);
			if (tag < 0) {
				break;
			}
			int close = s.indexOf('>', tag);
			// An unclosed tag ends the line there.
			if (close < 0) {
				break;
			}
			if (s.startsWith("</co>", tag)) {
				color = rgb;
			} else {
				String[] c = StringUtil.split(s.substring(tag + 4, close), ",", true, false);
				// A tag without three numbers falls back to the line's colour.
				color = c.length == 3 ? Colors.rgb(Integer.parseInt(c[0]), Integer.parseInt(c[1]), Integer.parseInt(c[2])) : rgb;
			}
			i = close + 1;
		}
	}

	@Override
	public String toString() {
		return "MenuScreen:" + id + "," + title + "," + cursor;
	}
}
