package app.combat;

import java.io.IOException;
import java.util.Vector;

import app.data.Battler;
import app.data.Event;
import app.data.Unit;
import app.research.EngineManager;
import app.research.GameScreen;
import game.core.GameState;
import ralrarex.android.ui.Colors;
import ralrarex.android.ui.Display;
import stage.InputPanel;

/**
 * The battle: the controller BattleSide, Combatant and Skill reach as game.combat. It builds the
 * two sides (the colony's カイロくん in three lanes, the enemy groups as Battlers, the vehicles),
 * takes the player's command, runs the sides' queues each frame (the player's action, then the
 * enemy's turn unless the attack was an exchange, then the status ticks and the aura), draws the
 * field with the message log, and ends in victory, defeat or escape, paying out what the sides
 * recorded: the defeated enemies' stats as experience, the captured ones to the ranch stock.
 */
public final class Combat extends GameScreen {
	/**
	 * Select key bit, the same bit EngineManager.keyCode maps to the D-pad centre.
	 */
	private static final int KEY_SELECT = 0x100000;
	private static final int ROW_EVENT = 1;
	private static final int LANES = 3;
	/**
	 * Phases in order of a round: COMMAND, then PLAYER, then ENEMY unless the attack was an
	 * exchange, then ROUND and back to COMMAND. RESULT is last and waits for select.
	 */
	private static final int OPENING = 0, COMMAND = 1, PLAYER = 2, ENEMY = 3, ROUND = 4, RESULT = 5;
	/** The command menus: the commands, the skills, the capture items, the enemy lane. */
	private static final int TOP = 0, SKILLS = 1, ITEMS = 2, TARGET = 3;

	public final BattleSide own = new BattleSide();
	public final BattleSide foe = new BattleSide();
	/** The enemy groups, one a lane: {Battler kind, count}. */
	public final int[][] groups;
	public int phase = OPENING;
	/** 1 victory, 2 defeat, 3 escaped; 0 while the battle goes on. */
	public int outcome;
	public String result = "";
	/** The patrol destination fought at; null for a raid on the colony. */
	public Event place;
	private int menu = TOP;
	private int cursor;
	private int tapped = -1;
	/** The rows of the menu shown: {label, value, int[]{actionType, id}}. */
	private final Vector rows = new Vector();
	/** The command waiting for its target lane. */
	private int[] chosen;
	private boolean exchange;
	private long moneyAtStart;
	private int flash;
	private String savedLeft;
	private String savedRight;

	public Combat(int[][] groups) {
		super(0);
		type = 6;
		this.groups = groups;
	}

	/** Enemies for an encounter: count groups (lanes), each of 1-3 of one kind, a boss alone. */
	public static Combat encounter(int count) {
		GameState gs = GameState.getInstance();
		// There are never more groups than lanes, and lane i fights groups[i]. A count below 1
		// gives no group at all.
		int[][] groups = new int[Math.min(LANES, count)][];
		for (int i = 0; i < groups.length; i++) {
			int kind = GameState.random(gs.battlers.length);
			// A special == 1 kind (a boss) always comes alone. Other kinds come 1 to 3 at a time.
			groups[i] = new int[] { kind, gs.battlers[kind].special == 1 ? 1 : 1 + GameState.random(3) };
		}
		return new Combat(groups);
	}

	/** The enemies, e.g. "ポヨン×2 トゲトゲ×1". */
	public String describe() {
		String s = "";
		for (int i = 0; i < groups.length; i++) {
			s += (i > 0 ? " " : "") + GameState.getInstance().battlers[groups[i][0]].title + "×" + groups[i][1];
		}
		return s;
	}

	@Override
	public boolean onEnter() throws IOException {
		super.onEnter();
		GameState gs = gameState;
		Player p = gs.player;
		own.init(LANES);
		foe.initLeaders(LANES);
		own.bindSides(own, foe);
		foe.bindSides(own, foe);
		own.vehicles = new Vector();
		foe.vehicles = new Vector();
		// The camera is fixed, and screenOffset (in 1/4096 px) is set straight to the scroll, so
		// the view starts in place without easing in.
		gs.cameraPos[0] = 72;
		gs.cameraPos[1] = 0;
		gs.scrollX = gs.cameraPos[1] - 88;
		gs.screenOffset.x = gs.scrollX * 4096;
		// The カイロくん of the colony's housing, shared out over the lanes; a figure's hp is the HP stat.
		int[] stats = p.calcStats();
		int total = gs.board.collectedTotal;
		for (int lane = 0; lane < LANES; lane++) {
			// The housing total is spread over the lanes with the remainder going to the first
			// ones. For example, 7 gives 3, 2 and 2.
			int count = total / LANES + (lane < total % LANES ? 1 : 0);
			int y = BattleSide.slotScreenY(lane, LANES);
			// A figure holds HP stat × 100 and a lane holds count × that. For example, HP stat 5
			// with 3 figures gives 500 each and 1500 for the lane.
			own.slotCapacity[lane] = stats[1] * 100;
			own.intelligenceStat[lane] = stats[0];
			own.attackStat[lane] = stats[2];
			own.speedStat[lane] = stats[3];
			own.totalHp[lane] = count * own.slotCapacity[lane];
			own.maxTotalHp[lane] = own.totalHp[lane];
			own.maxHp[lane] = own.totalHp[lane];
			own.alive[lane] = count > 0;
			// No more than 16 figures are drawn per lane, 16 px apart. The lane's hp still counts
			// all of them.
			for (int i = 0; i < Math.min(count, 16); i++) {
				Human h = new Human();
				h.posX = gs.scrollX + 260 + i * 16;
				h.posY = y;
				h.defaultMode = own.slotCapacity[lane];
				h.setBaseAnim(6);
				own.lanes[lane].addElement(h);
			}
			// A lane past the last group gets no enemies.
			for (int i = 0; lane < groups.length && i < groups[lane][1]; i++) {
				Battler species = gs.battlers[groups[lane][0]];
				Battler b = new Battler();
				// Each enemy gets its own Battler with the species' values, starting at the
				// species' base hp.
				b.copyFrom(species);
				b.hp = species.baseHp;
				b.screenX = gs.scrollX - 40;
				b.screenY = y;
				foe.lanes[lane].addElement(b);
			}
			// These actions are queued before the first frame, and OPENING does not move on until
			// every queue has emptied.
			own.queueDrainAction(lane, BattleSide.laneBaseX(own));
			foe.queueDrainAction(lane, BattleSide.laneBaseX(foe));
		}
		// The vehicles that are not broken join, as many as fit behind the lanes.
		for (int i = 0; i < gs.combatants.length && own.vehicles.size() < 2; i++) {
			Combatant c = gs.combatants[i];
			if (c.alive == 1) {
				c.reset();
				c.screenX = gs.scrollX + 300;
				c.screenY = 92;
				own.queueUnitAction(own.vehicles.size());
				own.vehicles.addElement(c);
			}
		}
		own.queueRefresh();
		gs.dialogs = new Vector();
		// The drops are cleared so that end() pays out only what this battle drops.
		gs.dropQueue.removeAllElements();
		gs.clearEffects();
		gs.clearMessages();
		gs.addMessage(describe() + "が現れた!");
		p.captured = false;
		// end() reports the difference from this amount as the money won or lost.
		moneyAtStart = p.getMoney();
		Display d = Display.getInstance();
		// These labels are put back when the battle leaves in RESULT.
		savedLeft = d.getLeftLabel();
		savedRight = d.getRightLabel();
		d.setLabels(GameState.MENU_LABELS[1], GameState.MENU_LABELS[3]);
		return true;
	}

	@Override
	public boolean update() throws IOException, InterruptedException {
		GameState gs = gameState;
		// The view eases toward the scroll the sides ask for (scrollX, in pixels).
		int d = gs.scrollX * 4096 - gs.screenOffset.x;
		gs.screenOffset.x += Math.abs(d) < 4096 ? d : d / 4;
		gs.updateEffects();
		gs.updateMessages();
		animate();
		own.updateQueues();
		foe.updateQueues();
		// The dialogs list is rebuilt each frame from the engine's type-4 entities, the menus.
		gs.dialogs.removeAllElements();
		for (int i = 0; i < renderer.taskCount(); i++) {
			if (renderer.getEntity(i).type == 4) {
				gs.dialogs.addElement(renderer.getEntity(i));
			}
		}
		GameState.runPendingScripts(0);
		// A phase moves on only when both sides have nothing queued and no sprite effect is
		// playing.
		boolean settled = own.totalQueued() == 0 && foe.totalQueued() == 0 && gs.countSpriteEffects() == 0;
		switch (phase) {
		case OPENING:
			if (own.runQueue() && settled && !over()) {
				phase = COMMAND;
			}
			break;
		case COMMAND:
			input();
			break;
		case PLAYER:
			if (own.runQueue() && settled) {
				// A side with running 0 after its action has escaped.
				if (own.running == 0) {
					end(3);
				} else if (!over() && exchange) {
					endRound();
				} else if (outcome == 0) {
					foe.queueAction();
					phase = ENEMY;
				}
			}
			break;
		case ENEMY:
			if (foe.runQueue() && settled && !over()) {
				endRound();
			}
			break;
		case ROUND:
			// A single & lets both queues run in the same frame even when the first is not done.
			if (own.runQueue() & foe.runQueue() && settled && !over()) {
				phase = COMMAND;
			}
			break;
		default:
			// RESULT: select or any tap closes the battle. Returning false makes the engine take
			// it out.
			if (Display.getInstance().isPressed(KEY_SELECT) || tapped >= 0) {
				Display.getInstance().setLabels(savedLeft, savedRight);
				return false;
			}
		}
		// A tap counts for one frame only.
		tapped = -1;
		return true;
	}

	/** Steps the figures not driven by an action: the player's when no command runs, the idle enemies. */
	private void animate() {
		// While the side's first command is of type 0, the actions move the figures, so idle
		// animation stops.
		boolean acting = own.commandQueue.size() > 0 && ((int[]) own.commandQueue.firstElement())[0] == 0;
		for (int lane = 0; lane < LANES; lane++) {
			for (int i = 0; !acting && own.commandQueues[lane].size() == 0 && i < own.lanes[lane].size(); i++) {
				((Human) own.lanes[lane].elementAt(i)).advanceAnim();
			}
			for (int i = 0; i < foe.lanes[lane].size(); i++) {
				Battler b = (Battler) foe.lanes[lane].elementAt(i);
				if (b.defaultForm == 0) {
					b.advanceFrame();
				}
			}
		}
	}

	/** The end of a round: guard turns count down, the status ticks and the aura. */
	private void endRound() {
		for (int lane = 0; lane < LANES; lane++) {
			// Guard turns count down and never go below 0.
			foe.guardTurns[lane] = Math.max(foe.guardTurns[lane] - 1, 0);
		}
		own.queueEndTurn();
		foe.queueEndTurn();
		own.anyReady();
		own.queueAfterImage();
		phase = ROUND;
	}

	/** Ends the battle when a side is out: true when it did. */
	private boolean over() {
		// The foe is checked first, so if both sides are out at once the battle is a victory.
		if (foe.countRemaining() <= 0) {
			end(1);
		} else if (own.countRemaining() <= 0) {
			end(2);
		}
		return outcome != 0;
	}

	/** The result: the defeated enemies' stats become experience, the captured go to the stock. */
	private void end(int how) {
		GameState gs = gameState;
		Player p = gs.player;
		outcome = how;
		phase = RESULT;
		// Progress is counted only for a victory at a patrol destination, not for a raid.
		if (how == 1 && place != null) {
			place.progress++;
		}
		int[] gain = new int[4];
		// Each drop is an int[4] of stats. They are summed per stat into experience.
		for (int i = 0; i < gs.dropQueue.size(); i++) {
			for (int k = 0; k < gain.length; k++) {
				gain[k] += ((int[]) gs.dropQueue.elementAt(i))[k];
			}
		}
		String s = how == 1 ? "勝利!" : how == 2 ? "カイロくんは全滅した…" : "逃げ出した";
		// The experience line appears only when something dropped. All four stats are then added,
		// zeros included.
		if (gs.dropQueue.size() > 0) {
			s += "\n経験";
			for (int k = 0; k < gain.length; k++) {
				p.addStock(k, gain[k]);
				s += " " + Player.statName(k) + "+" + gain[k];
			}
		}
		for (int i = 0; i < own.capturedList.size(); i++) {
			Battler b = gs.battlers[((int[]) own.capturedList.elementAt(i))[0]];
			// useCount is the ranch stock: the ranch menu lists a kind while this is above 0.
			b.useCount++;
			s += "\n" + b.title + "を捕まえた";
		}
		long money = p.getMoney() - moneyAtStart;
		if (money != 0) {
			s += "\nお金 " + (money > 0 ? "+" : "-") + GameState.formatMoney(Math.abs(money));
		}
		result = s;
		// The drops are cleared so they cannot be paid out twice.
		gs.dropQueue.removeAllElements();
	}

	/** The command menus: select takes a row, 戻る goes back to the commands. */
	private void input() {
		GameState gs = gameState;
		fill();
		int[] c = GameState.moveListCursor(cursor, 0, rows.size(), rows.size(), false);
		cursor = c[0];
		boolean select = Display.getInstance().isPressed(KEY_SELECT) || GameState.isMenuKeyPressed(1);
		if (tapped >= 0 && tapped < rows.size()) {
			cursor = tapped;
			select = true;
		}
		// Back (menu key 3) only leaves a submenu and does nothing on the top menu.
		if (GameState.isMenuKeyPressed(3) && menu != TOP) {
			menu = TOP;
			cursor = 0;
		} else if (select && rows.size() > 0) {
			int[] a = (int[]) ((Object[]) rows.elementAt(cursor))[2];
			if (menu == TOP && a[0] == 3) {
				menu = a[1];
				cursor = 0;
			} else if (menu == TOP && a[0] == 5) {
				// The tactic toggles between 0 and 1 and uses no turn.
				own.tactic = (byte) (1 - own.tactic);
			} else if (menu == TARGET) {
				// The target row's id is the lane, which is not the same as the row index when
				// lanes are empty.
				command(chosen[0], chosen[1], a[1]);
			} else if (a[0] == 0 && gs.skills[a[1]].range == 1 || a[0] == 1) {
				chosen = a;
				menu = TARGET;
				cursor = 0;
			} else {
				command(a[0], a[1], 0);
			}
		}
	}

	/** The rows of the menu shown; a row's action is {actionType, id} (3 opens menu id, 5 the tactic). */
	private void fill() {
		GameState gs = gameState;
		rows.removeAllElements();
		if (menu == TOP) {
			row("たたかう", "", 0, 0);
			row("わざ", "", 3, SKILLS);
			row("つかまえる", "", 3, ITEMS);
			row("ほほえむ", "", 6, 0);
			row("にげる", "", 2, 0);
			row("作戦", own.tactic == 1 ? "交互に" : "一斉に", 5, 0);
		} else if (menu == SKILLS) {
			// The skills learnt, but the plain attack; those costing more than the money are left off.
			for (int i = 1; i < gs.skills.length; i++) {
				Skill s = gs.skills[i];
				if (s.mode == 0 && s.cost <= gs.player.getMoney()) {
					row(s.name, GameState.formatMoney(s.cost), s.type == 3 ? 4 : 0, i);
				}
			}
		} else if (menu == ITEMS) {
			for (int i = 0; i < gs.units.length; i++) {
				Unit u = gs.units[i];
				// Only items with attack 5 that are in stock are listed. getHp is the count.
				if (u.attack == 5 && u.getHp() > 0) {
					row(u.name, "×" + u.getHp(), 1, i);
				}
			}
		} else {
			for (int lane = 0; lane < LANES; lane++) {
				if (foe.lanes[lane].size() > 0) {
					row(((Battler) foe.lanes[lane].firstElement()).title, "×" + foe.lanes[lane].size(), 0, lane);
				}
			}
		}
	}

	private void row(String label, String value, int action, int id) {
		rows.addElement(new Object[] { label, value, new int[] { action, id } });
	}

	/** The player's command: the side runs it from its next runQueue. */
	void command(int actionType, int id, int target) {
		own.actionType = actionType;
		own.skillId = id;
		own.targetIndex = target;
		// Only the plain attack under tactic 1 (交互に) is an exchange.
		exchange = actionType == 0 && id == 0 && own.tactic == 1;
		own.queueAction();
		phase = PLAYER;
		menu = TOP;
		cursor = 0;
	}

	@Override
	public void onKey(int type, int param) {
		if ((type >>> 16) == ROW_EVENT) {
			tapped = param;
		}
	}

	@Override
	public void render(Colors g) {
		super.render(g);
		GameState gs = gameState;
		int w = screen.getViewWidth();
		int h = screen.getViewHeight();
		g.setColor(20, 24, 56);
		g.fillRect(0, 0, w, h);
		g.setColor(56, 84, 56);
		g.fillRect(0, 100, w, 70);
		// The field is drawn shifted by the view's scroll in whole pixels. The HUD after it is
		// not.
		g.translate(-gs.screenOffset.x / 4096, 0);
		foe.draw(g);
		own.draw(g);
		gs.drawEffects(g);
		g.translate(0, 0);
		// Skills dim the field (brightness); the aura flashes it.
		if (gs.brightness < 255) {
			g.setAlpha(1, 255 - gs.brightness);
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, w, 170);
			g.resetAlpha();
		}
		// flash steps 1 to 31 while an aura is set. The step that wraps to 0 draws nothing and,
		// below, ends the aura, so an aura lasts at most 32 frames.
		if (gs.player.auraEffect != null && (flash = (flash + 1) % 32) > 0 && gs.player.auraEffect.toggle()) {
			g.setAlpha(1, 128);
			g.setColor(255, 255, 200);
			g.fillRect(0, 0, w, 170);
			g.resetAlpha();
		}
		if (flash == 0) {
			gs.player.auraEffect = null;
		}
		// The lanes' カイロくん and the money.
		g.setColor(255, 255, 255);
		for (int lane = 0; lane < LANES; lane++) {
			g.drawString("カイロくん " + own.countInRow(lane) + "/" + own.maxUnitsOfRow(lane), w - 4, 4 + lane * 14, 4);
		}
		g.drawString(GameState.formatMoney(gs.player.getMoney()), w - 4, 4 + LANES * 14, 4);
		int y = h - 56;
		g.setColor(16, 24, 48);
		g.fillRect(4, y, w - 8, 54);
		GameState.drawFrameRect(g, 4, y, w - 8, 54, 0);
		if (phase == RESULT) {
			drawWindow(g, result.split("\n"));
		} else if (phase == COMMAND) {
			// The rows are refilled here too, so the labels drawn and the values read from rows by
			// drawWindow come from the same list.
			fill();
			String[] labels = new String[rows.size()];
			for (int i = 0; i < labels.length; i++) {
				labels[i] = (String) ((Object[]) rows.elementAt(i))[0];
			}
			drawWindow(g, labels);
		}
		gs.drawMessages(g, y);
	}

	/** A window of lines at the top left; in the command phase the rows, with their values and the cursor. */
	private void drawWindow(Colors g, String[] lines) {
		int width = phase == RESULT ? 232 : 132;
		g.setColor(16, 24, 48);
		g.fillRect(4, 4, width, lines.length * 14 + 8);
		GameState.drawFrameRect(g, 4, 4, width, lines.length * 14 + 8, 0);
		for (int i = 0; i < lines.length; i++) {
			int y = 8 + i * 14;
			g.setColor(i == cursor && phase == COMMAND ? Colors.rgb(255, 230, 80) : Colors.rgb(255, 255, 255));
			g.drawString(lines[i], 12, y);
			if (phase == COMMAND) {
				g.drawString((String) ((Object[]) rows.elementAt(i))[1], width, y, 4);
			}
			// In RESULT every line taps as row 0, which is enough to close. In COMMAND a tap on
			// line i picks row i.
			InputPanel.addArea(g, 4, 4, y, width, 14, (ROW_EVENT << 16) | (phase == COMMAND ? i : 0));
		}
	}

	@Override
	public String toString() {
		return "Combat:" + phase + "," + own + "," + foe;
	}
}
