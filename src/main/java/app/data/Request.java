/*
 * Defines a job request parsed from one text record and drives it from offer to completion. parse
 * fills the static definition. start checks the entry conditions, picks an event code and target
 * towns, and queues the start scripts. update then advances the job on each call, firing change,
 * end or timeout scripts and granting results once it ends. tick and isReady gate on the
 * countdown, read and write persist the runtime fields, and buildInfoLine supplies the
 * tab-separated values used by the templates and by every queued script.
 */
package app.data;

import app.combat.Cell;
import app.research.MenuScreen;
import game.core.GameState;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import ralrarex.android.io.DataStreams;
import ralrarex.android.io.StringUtil;
import ralrarex.android.ui.Colors;

public final class Request
{
	private static GameState game = null;
	/**
	 * Indexed by kind when update posts its timer notice, so kind must be 0 to 3 there.
	 */
	public static final String[] jobNames =
	{
		"退治", "惑星探査", "護衛", "配達"
	};
	private String titleTemplate;
	private String descriptionTemplate;
	/**
	 * start draws eventCode from candidates.
	 */
	private int[] candidates;
	/**
	 * In yRule and zRule, a first entry of 0 fixes the target to the town index in the second
	 * entry. Any other first entry makes start pick a town at random.
	 */
	private int[] yRule;
	private int[] zRule;
	public int requestId;
	public int kind;
	public int[][] conditions;
	public int[] payment;
	public int priority;
	public int[][] results;
	public int actorIndex;
	public int mode;
	public int[] startEvents;
	public int[] tag;
	public int[] changeEvents;
	public int[] endEvents;
	public int[] timeoutEvents;
	public int duration;
	// progress markers reported by toString()
	private int depth = -1;
	private int step = -1;
	public boolean failed = false;
	/**
	 * start returns false while status is 0 and sets it to 0 on success. tick, isReady and update
	 * do nothing while it is 1.
	 */
	public byte status = 1;
	public byte runState = 1;
	public int countdown = 0;
	public byte ready = 1;
	public byte locked = 0;
	public int timer = 0;
	public byte rewarded = 1;
	/**
	 * Integer.MIN_VALUE marks an unset value. buildInfoLine leaves a field empty when a target is
	 * not a valid town index.
	 */
	public int eventCode = Integer.MIN_VALUE;
	public int firstTarget = Integer.MIN_VALUE;
	public int secondTarget = Integer.MIN_VALUE;
	public byte triggered = 1;
	public int waitCount = 0;
	public byte enabled = 1;
	
	/**
	 * Tokens must come in exactly this order: kind, two templates, the condition matrix, the three
	 * target arrays, payment, priority, the result matrix, actor, mode, five event arrays,
	 * duration.
	 */
	public static Request parse(String text, int requestId) {
		if (game == null) {
			game = GameState.getInstance();
		}
		StringUtil.setTokens(text);
		Request request = new Request();
		request.requestId = requestId;
		request.kind = StringUtil.nextInt();
		request.titleTemplate = StringUtil.nextString();
		request.descriptionTemplate = StringUtil.nextString().replace('\t', '\n');
		request.conditions = game.nextIntMatrix();
		request.candidates = game.nextIntArray();
		request.yRule = game.nextIntArray();
		request.zRule = game.nextIntArray();
		request.payment = game.nextIntArray();
		request.priority = StringUtil.nextInt();
		request.results = game.nextIntMatrix();
		request.actorIndex = StringUtil.nextInt();
		request.mode = StringUtil.nextInt();
		request.startEvents = game.nextIntArray();
		request.tag = game.nextIntArray();
		request.changeEvents = game.nextIntArray();
		request.endEvents = game.nextIntArray();
		request.timeoutEvents = game.nextIntArray();
		request.duration = StringUtil.nextInt();
		return request;
	}

	// other towns ordered by squared distance from origin, nearest first
	private Vector sortByDistance(Vector list, Town origin) {
		// depth 2 tags this routine for toString. Each distance is stored on the Town itself,
		// using demand and supply as coordinates: origin (3, 4) and town (6, 8) give 9 + 16 = 25.
		int pos = 0; this.depth = 2; this.step = 0;
		Vector sorted = new Vector();
		
        for (int j = 0; j < list.size(); j++) {
			Town town = (Town)list.elementAt(j);
			if (town.districtId != origin.districtId) {
				int dx = town.demand - origin.demand;
				int dy = town.supply - origin.supply;
				town.distance = dx * dx + dy * dy;
				sorted.addElement(town);
			}
		}
        
        step = 1;
        // Selection-style swap sort, ascending by distance, so index 0 is nearest; ties keep no
        // guaranteed order.
        for (; pos < sorted.size() - 1; pos++) {
			 for (int j = sorted.size() - 1; j > pos; j--) {
				Town townA = (Town)sorted.elementAt(pos);
				Town townB = (Town)sorted.elementAt(j);
				if (townA.distance > townB.distance) {
					sorted.setElementAt(townB, pos);
					sorted.setElementAt(townA, j);
				}
			}
		}
		return sorted;
	}
	
	/**
	 * Fills the title template with the fields from buildInfoLine, so it reflects the current
	 * targets.
	 */
	public final String getTitle() {
		return StringUtil.fillPlaceholders(titleTemplate, buildInfoLine());
	}

	/**
	 * Field order and widths must mirror write exactly.
	 */
	public final void read(InputStream stream) {
		this.status = DataStreams.readByte(stream);
		this.runState = DataStreams.readByte(stream);
		this.countdown = DataStreams.readInt(stream);
		this.ready = DataStreams.readByte(stream);
		this.locked = DataStreams.readByte(stream);
		this.timer = DataStreams.readInt(stream);
		this.rewarded = DataStreams.readByte(stream);
		this.eventCode = DataStreams.readInt(stream);
		this.firstTarget = DataStreams.readInt(stream);
		this.secondTarget = DataStreams.readInt(stream);
		this.triggered = DataStreams.readByte(stream);
		this.waitCount = DataStreams.readInt(stream);
	}

	public final void write(OutputStream stream) {
		DataStreams.writeByte(stream, this.status);
		DataStreams.writeByte(stream, this.runState);
		DataStreams.writeInt(stream, this.countdown);
		DataStreams.writeByte(stream, this.ready);
		DataStreams.writeByte(stream, this.locked);
		DataStreams.writeInt(stream, this.timer);
		DataStreams.writeByte(stream, this.rewarded);
		DataStreams.writeInt(stream, this.eventCode);
		DataStreams.writeInt(stream, this.firstTarget);
		DataStreams.writeInt(stream, this.secondTarget);
		DataStreams.writeByte(stream, this.triggered);
		DataStreams.writeInt(stream, this.waitCount);
	}

	public final void draw(Colors g, int p, int q) {
		game.drawIndexedSprite(g, eventCode, p, q, 1);
	}

	public final String getDescription() {
		return StringUtil.fillPlaceholders(descriptionTemplate, buildInfoLine());
	}
	
	/**
	 * Every condition row must pass, and an empty matrix passes. Type 0 needs the player in
	 * district cond[1]. Type 1 needs fame / 10 of at least cond[1], so fame 57 gives 5. Type 2
	 * needs facility cond[1] inactive. Type 3 needs at least cond[1] towns of mood 0. Any other
	 * type fails. Any exception sets failed and is then rethrown.
	 */
	public final boolean start() {int result = 0;
		this.depth = 0;
		this.step = 0;
		try {
			if (this.status == 0) return result != 0;
			for (int j = 0; j < this.conditions.length; j++) {
				int[] cond = this.conditions[j];
				int ok = 0;
				if (cond[0] == 0) { step = 1;
					Town	town = game.player.getCurrentTown();
					if (town != null) {
						ok = town.districtId == cond[1] ? 1 : 0;
					}
				} else if (cond[0] == 1) { step = 2;
					ok = cond[1] <= game.player.fame / 10 ? 1 : 0;
				} else if (cond[0] == 2) { step = 3;
					ok = game.facilities[cond[1]].active == 0 ? 1 : 0;
				} else if (cond[0] == 3) { step = 4;
					int count = 0;
					for (int k = 0; k < game.towns.length; k++) {
						if (game.towns[k].getMood() == 0) {
							count++;
						}
					}
					ok = cond[1] <= count ? 1 : 0;
				}
				if (ok == 0) return result != 0;
			}
			
			step = 5;
			// shuffledRange receives the last index, so candidates must be non-empty; with one entry
			// the bound is 0.
			eventCode = candidates[GameState.shuffledRange(candidates.length - 1)[0]];
			// Both targets are reset to the unset marker, so the kind 2 loop below always runs at
			// least once.
			triggered = 1; this.firstTarget = Integer.MIN_VALUE;
			secondTarget = Integer.MIN_VALUE;
			this.depth = 1;
			this.step = 0;
			// The pool holds towns with townId 0 and mood 0. The swap sort below puts the largest
			// lastTick first, so picks limited to the first positions draw from those towns.
			Vector list = new Vector();
			for (int j = 0; j < game.towns.length; j++) {
				Town town = game.towns[j];
				if (town.townId == 0 && town.getMood() == 0) {
					list.addElement(town);
				}
			}
			
			this.step = 1;
			for (int j = 0; j < list.size() - 1; j++) {
				for (int k = list.size() - 1; k > j; k--) {
					Town townA = (Town)list.elementAt(j);
					Town townB = (Town)list.elementAt(k);
					if (townA.lastTick < townB.lastTick) {
						list.setElementAt(townB, j);
						list.setElementAt(townA, k);
					}
				}
			}
			
			if (kind == 2) {
				if (list.size() == 0) return result != 0;
				step = 6;
				while ( secondTarget ==  firstTarget) {
					step = 7;
					if(yRule[0] == 1 && zRule[0] == 1) {
						// Two targets in different towns need two towns in the pool.
						if (list.size() < 2) return result != 0;
						Town town;
						do {
							this.step = 8;
							// Caps the pick's upper bound at index 3: a pool of 2 gives 1, and a
							// pool of 10 gives 3.
							int last = list.size() - 1 < 3 ? list.size() - 1 : 3;
							this.step = 9;
							firstTarget = ((Town)list.elementAt(GameState.randomRange(0, last)) ).districtId;
							step = 10;
							town = game.player.getCurrentTown();
							step = 11;
						// pick again while the first target is the current town
						} while (town != null && firstTarget == town.districtId);
						step = 12;
						  // Second target is one of the three towns nearest the first target, from
						  // other districts.
						  Vector sorted = sortByDistance(list, game.towns[firstTarget]);
						this.step = 13;
						int last = sorted.size() - 1 < 2 ? sorted.size() - 1 : 2;
						this.step = 14;
						secondTarget = ((Town)sorted.elementAt(GameState.randomRange(0, last)) ).districtId;
						
					}else{
						
							// Each target follows its own rule, fixed or random. Random picks come
							// from the pool with the bound capped at index 4.
							step = 15;
							if(yRule[0] == 0) firstTarget = yRule[1];
						else {
									step = 16;
									int last = list.size() - 1 < 4 ? list.size() - 1 : 4;
									step = 17;
									firstTarget = (((Town)list.elementAt(GameState.randomRange(0, last)) ).districtId);
								}
							if(zRule[0] == 0) secondTarget = zRule[1];
						else {
									step = 18;
									int last = list.size() - 1 < 4 ? list.size() - 1 : 4;
									step = 19;
									secondTarget =  (((Town)list.elementAt(GameState.randomRange(0, last)) ).districtId);
								}
						}
					}
				} else if (kind == 3) {
				
					// Kind 3 sets only secondTarget, drawn from the pool with the bound capped at
					// index 4. firstTarget stays unset.
					if (list.size() == 0) return result != 0;
					step = 20;
						int last =  list.size() - 1 < 4 ? list.size() - 1 : 4;
					this.step = 21;
						secondTarget = ((Town)list.elementAt(GameState.randomRange(0, last)) ).districtId;
					
				} else {
					secondTarget = zRule[1];
				}
			
			this.step = 22;
		
			// Scripts receive the code -eventCode - 1000, so eventCode 7 is passed as -1007,
			// together with the info line.
			for (int j = 0; j < startEvents.length; j++) {
				game.scriptRunners[startEvents[j]].queueScript(null, -eventCode - 1000, buildInfoLine());
			}
			// Clearing status lets tick, isReady and update act on this request, and a later start
			// returns false at once.
			countdown = 0;
			status = 0;
			result = 1;
			return result != 0;
			
		} catch (Exception e) {
		
			this.failed = true; throw e;
		}
	}

	/**
	 * Always yields three tab-terminated fields: the first target name, the second target name
	 * and, for payment type 0, the unit name. An invalid target or another payment type leaves its
	 * field empty. For example, with only a second target set the result is a tab, the name, then
	 * two tabs.
	 */
	public final String buildInfoLine() {
		String line;
		if (game.isValidIndex(game.towns, firstTarget)) {
			line = game.towns[firstTarget].name + '\t';
		} else {
			line = "" + '\t';
		}
		if (game.isValidIndex(game.towns, secondTarget)) {
			line += game.towns[secondTarget].name + '\t';
		} else {
			line += "\t";
		}
	
			if (payment.length > 0) {
				if (payment[0] == 0) {
					line += game.units[payment[1]].name + '\t';
				} else {
					line += '\t';
				}
			} else {
			line += '\t';
		}
		return line;
	}

	/**
	 * Keeps the default text when payment is empty or its type is not 0 to 3. Type 0 reads unit
	 * payment[1] with count payment[2]. Types 1 to 3 read their amount from payment[1], and type 3
	 * is formatted with commas.
	 */
	public final String describeReward() {String text = "なし";	
			if (payment.length > 0) {
				if (payment[0] == 0) {
					text = game.units[payment[1]].name+ " " + payment[2] + "個";
				}
				if (payment[0] == 1) {
					text = "ｶｲﾛくん" + " " + payment[1] + "体";
				}	if (payment[0] == 2) {
					text = "知識ﾎﾟｲﾝﾄ" + " " + payment[1] ;
				}
				if (payment[0] == 3) {
					text = "お金" + " " + GameState.formatWithCommas((long)payment[1]) + "万";
				}
				
			
		}
		return text;
	}
	
	/**
	 * Counts down only when status is not 1 and runState is not 0. It returns true only on the
	 * step that reaches zero: countdown 2 gives false, then true. A countdown already at 0 gives
	 * false.
	 */
	public final boolean tick() {
		boolean done = false;
		if (status != 1 && runState != 0) {
			if (countdown > 0) {
				countdown--;
				if (countdown <= 0) {
					countdown = 0;
					done = true;
				}
			}
		}
		return done;
	}
	
	public final boolean isReady() { 
		return status != 1 && runState != 0
			&& countdown <= 0;
	}

	/**
	 * Returns true only on the call that finishes the job. Results are granted once when runState
	 * is 0 and rewarded is 1. After that the request stays idle while runState is 0, status is 1,
	 * countdown is positive or ready is 1. Any exception sets failed and is then rethrown.
	 */
	public final boolean update() {
		this.depth = 3;
		this.step = 0;
			try {
			if(runState == 0 && rewarded == 1) {
				// Clearing rewarded first stops later calls from granting the results again.
				rewarded = 0;	
				String msg = "";
			this.step = 1;
				  	// Result row type 0 adds res[2] to unit res[1]; type 1 adds money res[1] under
				  	// income category 3.
				  	for(int j = 0;j < results.length;j++){
				  		int[] res = results[j];
				  	if(res[0] == 0) { step = 2;
					game.units[res[1]].adjustHp(res[2]);
						 msg += game.units[res[1]].name + "を" + res[2] + "個もらった" + '\n';
					}
				  	if(res[0] == 1) { step = 3; game.player.addAmount(3, (long)res[1]);
						msg += GameState.formatWithCommas((long)res[1]) + "万円もらった" + '\n';
				  	}
			}
				this.step = 4; if(msg.length() > 0) {
					MenuScreen dialog = MenuScreen.createOption(msg, 0);
					game.pendingEvents.addElement(dialog);
				}
			}
		
		if(runState == 0) {
			return false;
		}
	
		if(status == 1) return false;
			
		if(this.countdown > 0) return false;
	
		if(ready == 1) return false;
	
		boolean active = false;
		if (runState == 1) {
			// Mode 0 fires the change scripts once, when the player reaches secondTarget. It stays
			// active while the actor unit has HP. Because each active call decrements waitCount, a
			// waitCount of 0 ends the job on the first such call.
			if(mode == 0) {
				step = 5; 
				Town	town = game.player.getCurrentTown();
				if (town != null && triggered == 1) {
					if(secondTarget == town.districtId) {
						 triggered = 0;for (int k = 0; k < changeEvents.length; k++) {
							game.scriptRunners[changeEvents[k]].queueScript(null, -eventCode - 1000, buildInfoLine());
						}
					}
				}
				step = 6;
				if (game.units[this.actorIndex].getHp() > 0) {
				
					game.units[this.actorIndex].timer = 1;
					active = true;
				}
			}
		
			if (mode == 1) {step = 7;
			// In mode 1 the job waits at the destination. Once waitCount is set to 40, every later
			// call is active, so the end scripts run on the 40th call, counting the one that set
			// it.
			if (waitCount == 0) {
	
				// Kind 2 needs the player at firstTarget first, which fires the change scripts,
				// and only after that at secondTarget.
				if(kind == 2) {
					step = 8;
					Town	town = game.player.getCurrentTown();
					if(town != null) {
						if (triggered == 1 && town.districtId == firstTarget) {
							step = 9; triggered = 0;
							for (int k = 0; k < changeEvents.length; k++) {
								game.scriptRunners[changeEvents[k]].queueScript(null, -eventCode - 1000, buildInfoLine());
							}
						} else if (triggered == 0 && town.districtId == secondTarget) {
							waitCount = 40; active = true;
						}
					}
				}
				
				if (kind == 3) {
					step = 10; 
						Town	town = game.player.getCurrentTown();
					if (town != null && town.districtId == secondTarget) {
				
						// At the destination the payment is taken only if it is affordable, using
						// the same thresholds as canAfford. Only then does the wait begin.
						if(payment.length > 0) {
							if(payment[0] == 0) { step = 11; 
				
							if(payment[2] <= game.units[payment[1]].getHp()) {
							game.units[payment[1]].adjustHp(-payment[2]);
							waitCount = 40; active = true;
							}
							}
							if(payment[0] == 1) {
								step = 12;
								if (payment[1] <= game.board.collectedTotal) {
									step = 13;
									int remaining = payment[1];
									Vector cells = game.board.listUpgradable();
								step = 14;
									// Removes one occupant at a time from a random upgradable cell
									// and drops cells that reach zero. It stops when the amount is
									// paid or no cells remain.
									while (remaining > 0 && cells.size() > 0) {
										 int pick = GameState.random(cells.size());
											Cell cell = ((Cell) cells.elementAt(pick));
										if (cell.occupied > 0) {
											cell.occupied--;
											remaining--;
											if(cell.occupied <= 0) cells.removeElementAt(pick);
										}
									}
							
										 waitCount = 40; active = true;
								}
							}
							
							if(payment[0] == 2) {step = 15;
							if(payment[1] <= game.player.funds) {
								game.player.funds -= payment[1];
							waitCount = 40; active = true;
							}
							}
							if(payment[0] == 3) { step = 16;
							if (payment[1] <= game.player.getMoney()) {
							game.player.addAmount(3, (long)(-payment[1]));
							waitCount = 40; active = true;
							}
							}
							
							
						}
					}
				}
				
			} else {
			
				active = true; 
			}
	
			}
		}

		if(active) {step = 17;
			this.waitCount--;
				if(waitCount <= 0) {
			 step = 18;
			
					for(int j = 0; j < endEvents.length; j++) {
						game.scriptRunners[endEvents[j]].queueScript(null, -eventCode - 1000, buildInfoLine());
			}
			
				 step = 19;
					// Setting runState to 0 lets the next call grant the results. ready and
					// triggered return to 1 for a later run.
					this.runState = 0;
					this.ready = 1;
				this.triggered = 1;
				return true;
		}
		} else {
			// When not active, the timer runs down instead. At exactly 750, a notice naming
			// jobNames[kind] is posted. At 0 or below, the request rearms with countdown =
			// duration, fires the timeout scripts and resets the actor when actorIndex is
			// non-negative.
			step = 20;
			this.timer--;
			if(timer == 750) {
				game.addPendingEvent(16, GameState.localize(jobNames[kind]));
			}
			step = 21;
				if(timer <= 0) {
		
					triggered = 1;
				this.ready = 1;
					countdown = duration; step = 22;
				for(int j = 0; j < timeoutEvents.length; j++) {
						
					game.scriptRunners[timeoutEvents[j]].
queueScript(null, -eventCode - 1000, buildInfoLine());
				}	
					step = 23;
				if(actorIndex >= 0) {
					game.units[this.actorIndex].timer = 1;
						game.units[this.actorIndex].reset();
		
				}
					
			}
		}
		} catch (Exception e) {
			this.failed = true; throw e;
		}
		return false;
	}
	
	/**
	 * Checks a kind 3 payment against the thresholds update uses, without deducting anything.
	 * Other kinds always return false. Kind 3 needs a non-empty payment.
	 */
	public final boolean canAfford() {
		boolean ok = false;
		if (kind == 3) {
			if (payment[0] == 0) {
				if (payment[2] <= game.units[payment[1]].getHp()) {
					ok = true;
				}
			} else if (payment[0] == 1) {
				if (payment[1] <= game.board.collectedTotal) {
					ok = true;
				}
			} else if (payment[0] == 2) {
				if (payment[1] <= game.player.funds) {
					ok = true;
				}
			} else if (payment[0] == 3) {
				if (payment[1] <= game.player.getMoney()) {
					ok = true;
				}
			}
		}
		return ok;
	}

	@Override
	public final String toString() {
		return "Request:" + this.requestId + "," + this.depth + ","
			+ this.step + "," + this.eventCode + "," + this.firstTarget
			+ "," + this.secondTarget;
	}
}
