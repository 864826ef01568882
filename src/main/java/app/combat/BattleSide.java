/*
 * Runs one side of a lane-based battle: side 0 keeps Human figures whose lane HP is pooled in
 * totalHp, and side 1 keeps Battler enemies plus an optional leader per lane. Each tick the caller
 * drives runQueue and updateQueues. runQueue executes the side-wide commandQueue of int[] opcodes
 * and re-enters the step state machines (stepAction, stepFormation, stepCapture, stepEscape and
 * stepTaunt on side 0, stepAttack on side 1) until each returns true. updateQueues drains the
 * per-lane commandQueues that move figures, apply damage, heal and play effects. An instance must
 * be constructed, sized with init (side 0) or initLeaders (side 1) and bound with bindSides before
 * either queue runs; the static GameState supplies camera, messages, sprites and data tables.
 */
package app.combat;

import java.util.Vector;

import app.data.Battler;
import app.data.Unit;
import game.core.GameState;
import ralrarex.android.ui.Colors;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.ui.Sprite;

/**
 * Only init allocates the stat, HP, energy and skill arrays, and only initLeaders allocates
 * leaders, so a side-1 instance has no attackStat or totalHp and a side-0 instance has no leaders.
 * The shown code casts ownSide's lanes to Human and foeSide's lanes to Battler whatever this
 * instance's side is. Both instances therefore need the same pair passed to bindSides, the side-0
 * instance first.
 */
public final class BattleSide {
    /**
     * Shared by all instances and set by the first constructor. The static helpers (laneBaseX,
     * baseX, baseScrollX) read it, so at least one BattleSide must exist before they are called.
     */
    private static GameState game = null;

    /**
     * Set only by bindSides. It is read as the Battler side: stepAction, stepFormation and the
     * per-lane damage opcodes take their targets from its lanes and leaders.
     */
    private BattleSide foeSide = null;
    /**
     * Set only by bindSides. It is read as the Human side that owns the vehicles; stepAttack and
     * the status opcode pick their victims from its lanes.
     */
    private BattleSide ownSide = null;

    /**
     * Holds int[]{kind, id, flag, amount} records appended by recordEvent. Kind 1 is a Battler hit
     * or kill, and kind 0 is figures lost on side 0. The block at the end of updateQueues turns
     * these into summary messages and empties the list once pendingFlush is set.
     */
    private Vector eventLog = null;
    /**
     * Set by per-lane opcode 7, queued through queueWait, and cleared by the summary block at the
     * end of updateQueues. Kill and loss messages therefore appear only after a lane has finished
     * its hit sequence.
     */
    private boolean pendingFlush = false;

    /**
     * Lower and upper bounds passed to GameState.randomRange when per-lane opcode 11 sets
     * statusEffect 3 on a player lane; statusTurns gets a value between 1 and 3.
     */
    public static final int[] STATUS_TURNS_LOW = {1, 3};
    /**
     * Bounds for the turn count of statusEffect 2 in per-lane opcode 11. The status tick in
     * runQueue opcode 9 deals damage on each remaining turn.
     */
    public static final int[] STATUS_TURNS_HIGH = {3, 6};

    /**
     * Pixel offsets applied one per tick by per-lane opcode 11. A Battler slides out by 1, 2 and 3
     * pixels, 6 in all, in phase 0, and back by the same steps in phase 4.
     */
    private static final int[] SLIDE_STEPS = {1, 2, 3};

    /**
     * Indexed by slot, slot + 1 or slot + 2 in slotScreenY, so the usable slot range shrinks as
     * the row number falls.
     */
    private static int[] COLUMN_SPACING = {0, 4, 8};

    /**
     * One Skill copy per lane, created in stepAction phase 0 for each lane that acts and nulled
     * again in phase 3. runQueue opcode 12 calls start on the entry at cmd[1], and opcode 14 reads
     * its recoil, so those opcodes must run while the copies exist.
     */
    public Skill[] skills;

    /**
     * Combatant objects belonging to this side. The shown code only reads, moves, refuels and
     * removes them, and never fills the Vector. runQueue opcodes 4 to 7 and 22 to 24 address them
     * by index.
     */
    public Vector vehicles;

    /**
     * One Vector of int[] commands per lane, allocated with lanes in initArrays and drained by
     * updateQueues. The per-lane opcode numbers differ in meaning from those of commandQueue.
     */
    public Vector[] commandQueues = null;

    /**
     * Per-lane leader Battler for side 1, or null. advanceQueue and draw treat it as one extra
     * element after the lane's own list, so it is placed and drawn behind the regular Battlers.
     */
    public Battler[] leaders;

    /**
     * Per-lane figure lists: Human on side 0 and Battler on side 1. The front figure at index 0 is
     * the one that takes damage, is removed by per-lane opcode 2 and anchors effects.
     */
    public Vector[] lanes;

    /**
     * Receives int[]{battler.kind} for each successful capture in stepCapture. init replaces it
     * with an empty Vector.
     */
    public Vector capturedList = null;

    /**
     * Side-wide command list run by runQueue, which always works on firstElement. The insert
     * helpers place commands at a given index, so a step method can schedule work ahead of the
     * opcode that is still in progress.
     */
    public Vector commandQueue = new Vector();

    /**
     * HP one Human figure represents in a lane. countInRow, countRemaining, maxUnitsOfRow and
     * liveUnits divide pooled HP by it and round up, so a zero entry is skipped by countRemaining
     * but would divide by zero in the other three.
     */
    public int[] slotCapacity;

    /**
     * Base of calcDamage. Per-lane opcode 16 with stat kind 0 raises it permanently for the
     * battle.
     */
    public int[] attackStat;

    /**
     * Base of calcAttack and so of turn order in stepFormation. Per-lane opcode 16 with stat kind
     * 1 raises it.
     */
    public int[] speedStat;

    /**
     * Percentage bonus on top of attack and speed: attack 50 with intelligence 20 contributes 50 +
     * 10. Per-lane opcode 16 with stat kind 3 raises it.
     */
    public int[] intelligenceStat;

    /**
     * Read only by liveUnits, which converts it to a figure count.
     */
    public int[] maxHp;

    /**
     * Pooled lane HP on side 0, scaled so that per-lane opcode 9 compares it with damage * 100. It
     * falls as the front Human's defaultMode is used up and rises through healing, capped at
     * maxTotalHp.
     */
    public int[] totalHp;

    /**
     * Upper bound for totalHp after healing. maxUnitsOfRow also derives the most figures a lane
     * may show from it.
     */
    public int[] maxTotalHp;

    /**
     * countRemaining uses only its length as the lane count on side 0.
     */
    public int[] rowCounts;

    public int[] rowState;

    /**
     * Per-lane progress during stepAction: 0 still acting, 1 has landed a hit in the parallel
     * mode, 2 finished or unable to act. It is allocated in phase 0 and nulled in phase 3.
     */
    public int[] slotResult;

    /**
     * Cap for every lane's energy, taken from game.player.capacity() in init. Opcode 17 starts a
     * boost only when a lane's energy has reached it.
     */
    public int maxEnergy;

    /**
     * Per-lane opcode 9 sets it to the lane's pooled HP minus the scaled damage. Per-lane opcode 0
     * later converts it to a figure count to decide whether a replacement Human must be appended
     * after a figure is lost.
     */
    public int[] pendingDamage;

    /**
     * Damage each lane has dealt during a parallel (damage == 1) skill. It is summed and applied
     * to the target in one addDamage once no lane is still pending.
     */
    private int[] damageDealt;

    /**
     * Per-lane charge, raised by addEnergy and capped at maxEnergy. Opcode 17 resets it to 0 when
     * it starts a boost, and anyReady reports lanes whose energy equals the cap exactly.
     */
    public int[] energy;

    /**
     * Remaining boosted turns per lane, set to 4 by opcode 17 and lowered by opcode 18. While it
     * is positive, calcDamage and calcAttack give 150%, crit chances become 50, draw adds the
     * overlay and addEnergy refuses to charge.
     */
    public int[] boostTurns;

    /**
     * Turns left on the lane's statusEffect. runQueue opcode 9 lowers it once per tick and resets
     * the status to 1 when it reaches 0; a hit on a lane with status 3 sets it to 0 at once.
     */
    public int[] statusTurns;

    /**
     * Per-lane status, 1 at start and restored when turns run out; 2 and 3 are set by per-lane
     * opcode 11. Status 2 deals damage each status tick, and status 3 blocks canTarget, acting and
     * being picked as an attacker in stepAttack and stepFormation.
     */
    public int[] statusEffect = null;

    /**
     * While an entry is positive, reduceDamage cuts damage to that lane to an eighth. A Battler
     * lane that finishes action 1 sets its entry to 2.
     */
    public int[] guardTurns;

    /**
     * Per-lane flag, true from initArrays. Per-lane opcode 9 clears it when a hit is large enough
     * to empty the lane. isFinished on side 0 reports the battle over only when every entry is
     * false, and stepAttack checks it to decide whether to insert an extra check.
     */
    public boolean[] alive;

    /**
     * Per-lane flag starting at 1. When it is 0, per-lane opcode 9 on side 0 spends the next
     * attack hit (source 0) on setting it back to 1 and shows messages instead of taking damage.
     */
    public byte[] activeFlags;

    /**
     * During stepAction, 1 marks lanes that passed canTarget and were set up. On side 1 draw hides
     * the status icons of lanes whose flag is not 0, and stepAttack clears it when a lane's attack
     * animation ends.
     */
    public int[] readyFlags;

    /**
     * When 1 and skillId is 0, an attack action (actionType 0) runs the speed-ordered
     * stepFormation instead of stepAction.
     */
    public byte tactic = 1;

    /**
     * 1 while the side is in battle. A completed escape sets it to 0, and runQueue then empties
     * commandQueue and returns true.
     */
    public byte running = 1;

    /**
     * 0 for the Human side and 1 for the Battler side. Set by initArrays, and it selects the
     * branch in nearly every method; any other value falls through to neutral results such as 0
     * positions.
     */
    public int side;

    /**
     * Together with extraSlots forms maxUnits. stepAttack and stepFormation add that value to the
     * dodge roll: 10 + 0 dodges when random(100) <= 10.
     */
    public int baseSlots = 10;

    public int extraSlots = 0;

    /**
     * Percentage added to area damage when the skill's behavior is 1. With 10, a total of 120
     * becomes 12 + 120 = 132.
     */
    public int damageBonusPercent = 0;

    /**
     * Percent of a capture unit's rank added to the luck it removes in stepCapture: rank 30 with
     * 20 adds 6.
     */
    public int captureBonus = 0;

    /**
     * stepKind, stepPhase, stepLine and stepDetail record which method, phase and step last ran.
     * Each method overwrites them on entry, and toString reports them, which identifies where the
     * side stopped when an exception escapes.
     */
    public int stepKind = -1;

    public int stepPhase = -1;

    public int stepLine = -1;

    public int stepDetail = -1;

    /**
     * Set when per-lane opcode 4 moved game.scrollX during a walk. When the walk ends,
     * screenOffset.x is then snapped to scrollX * 4096 so canFight's scroll comparison holds.
     */
    private boolean positionChanged = false;

    public int pendingBonus = 0;

    /**
     * Current phase of stepAction: 0 set up, 1 single-target or sequential hits, 2 area skill, 3
     * clean-up. Any exception inside it forces 3, so the next call resets the per-action arrays.
     */
    private int actionPhase = 0;

    /**
     * Lane whose Skill drives the current hit in stepAction, or Integer.MIN_VALUE before one is
     * chosen. Phase 1 moves it to the next lane still at slotResult 0 after each finishes.
     */
    private int activeSlot;

    /**
     * Hits landed during the current action. It numbers the hit messages and raises each damage
     * counter 9 pixels above the previous one; the first hit of a parallel skill also clears the
     * message list.
     */
    private int hitCounter = 0;

    /**
     * Ensures a behavior-4 skill charges the player only once per action, although update may
     * report hit frames on many calls.
     */
    private boolean announcedRun = false;

    /**
     * Sum of the per-hit totals a behavior-10 area skill shows. It is applied once to every foe
     * lane when all lanes have finished.
     */
    private int aoeDamage = 0;

    /**
     * Player lane each foe lane struck during stepFormation. It decides whether an extra check
     * command is inserted when that lane has died.
     */
    private int[] targetSlotsB;

    private int pendingHits = 0;

    /**
     * Chooses what runQueue opcode 0 does on side 0: 0 stepAction or stepFormation, 1 stepCapture,
     * 2 stepEscape, 4 the inline skill-use branch, 6 stepTaunt. stepAttack also reads 6 to make
     * Battlers with jobId 1 more likely to flee.
     */
    public int actionType;

    /**
     * Chosen foe lane for range-1 skills, rewritten to the fallback lane when that lane is empty.
     * For actionType 4 it packs group * 1000 + index instead: 1002 means group 1, index 2.
     */
    public int targetIndex;

    /**
     * Index into game.skills for attack and skill actions. stepCapture uses it as an index into
     * game.units and as the icon drawn for the projectile.
     */
    public int skillId;

    /**
     * Phase of stepFormation: 0 build order, 1 and 2 player turn, 3 and 4 enemy turn, 5 advance.
     * An exception resets it to 0 and ends the formation.
     */
    private int formationStep;

    /**
     * Skill copy used for the player's turn in stepFormation. Its forwardOnly flag records whether
     * that hit was rolled as a critical.
     */
    private Skill pendingSkill = null;

    /**
     * Entries int[]{actor, lane, speed, solo}: actor 0 is the player lane and 1 the foe lane,
     * speed orders the list, and solo 1 means the opposing side does not act in that entry.
     */
    private Vector turnOrder;

    private int turnIndex = 0;

    /**
     * Index 0 is the player's half of the current turnOrder entry and index 1 the foe's. The entry
     * advances only when both are true.
     */
    private boolean[] turnDone;

    /**
     * Action drawn from the foe's action table in stepFormation phase 3 and played out in phase 4,
     * with the same codes as slotAction.
     */
    private int enemyAction;

    private int enemyFleeStep;

    /**
     * Phase of the actionType 4 branch in runQueue: 0 pay and queue healing, 1 wait or refuel a
     * single target, 2 count skillTimer down.
     */
    private int skillPhase = 0;

    private int skillTimer = 0;

    private int skillCounter;

    private int captureStep = 0;

    /**
     * {x, y, curve parameter, icon} of the capture projectile while it flies; draw renders it when
     * non-null. Step 1 advances the parameter and nulls the array when the flight ends.
     */
    private int[] projectile;

    private int captureIndex;

    private int captureTarget;

    private boolean captureSuccess = false;

    /**
     * When non-null, draw renders uiSprites sprite 22 at {x, y - riseOffsets[index], frame,
     * index}.
     */
    private int[] popup;

    /**
     * Tick countdown shared by stepCapture steps 3 and 5.
     */
    private int timer;

    /**
     * Player lane each foe lane struck in stepAttack, read when the next attacker is chosen to
     * test whether that lane died.
     */
    private int[] targetSlots;

    /**
     * Phase of stepEscape: 0 announce, 1 walk off, 2 one-tick pause, 3 set running to 0 and
     * finish.
     */
    private int escapePhase = 0;

    private int escapeTries = 0;

    private int attackPhase = 0;

    /**
     * Foe lane whose action stepAttack is playing. Phase 0 leaves it at the lowest lane with a
     * chosen action, because the scan counts down and overwrites it each time.
     */
    private int attackSlot = 0;

    /**
     * Per foe lane, true while its chosen action has not finished. Whenever a lane completes, the
     * first lane still marked becomes attackSlot.
     */
    private boolean[] slotBusy = null;

    /**
     * Action code per foe lane: 0 and 5 play an attack animation, 1 guards, 2 and 3 queue a hit
     * effect, and 4 runs away.
     */
    private int[] slotAction = null;

    /**
     * Per-lane delay for actions 2 and 3, set to 10 in phase 0. The lane waits 11 calls before its
     * effect is queued.
     */
    private int[] slotCooldown = null;

    /**
     * Two-step state for a fleeing foe lane in stepAttack: 0 announce, 1 move 8 pixels left per
     * call until it leaves the screen.
     */
    private int fleeStep;

    /**
     * Phase of stepTaunt; 0 to 2 each do one step per call, and any other value finishes it.
     */
    private int tauntStep = 0;

    /**
     * Shared frame counters for the boost overlay and for Human animations 52, 53 and 6.
     * updateQueues advances them each tick on side 0, and draw uses them, so figures in those
     * states animate in step.
     */
    private int frameOverlay;

    private int frame52;

    private int frame53;

    private int frame6;

    /**
     * Only the first instance fetches GameState.getInstance(); later constructions reuse the
     * shared reference.
     */
    public BattleSide() {
        if (game == null) {
            game = GameState.getInstance();
        }
    }

    /**
     * Screen x of the lane block's origin, offset 6 pixels per extra lane: side 0 with
     * cameraPos[0] = 100 and 3 lanes gives 100 + 2 * 6 = 112, and side 1 gives cameraPos[1] - 12.
     * Any other side gives 0.
     */
    public static int laneBaseX(BattleSide battleSide) {
        int side = battleSide.side;
        int lastLane = battleSide.lanes.length - 1;
        int result;
        if (side == 0) {
            int base = game.cameraPos[side];
            result = base + lastLane * 6;
        } else if (side == 1) {
            int base = game.cameraPos[side];
            result = base - lastLane * 6;
        } else {
            result = 0;
        }
        return result;
    }

    /**
     * Queues per-lane opcode 11 as {11, lane, tier, phase, step, timer, 0}. stepAttack and
     * stepFormation pass the foe action (2 or 3) as tier, which picks the status the sequence
     * tries to inflict. The zero timer makes the slide start on the first tick.
     */
    private void queueHitEffect(int lane, int first, int second) {
        commandQueues[lane].addElement(new int[]{11, first, second, 0, 0, 0, 0});
    }

    /**
     * recordEvent(1, kind, 1, 0) logs a kill and (1, kind, 0, amount) a hit. recordEvent(0, 0, 1,
     * n) logs n Humans lost and (0, 0, 0, amount) a non-lethal hit.
     */
    private void recordEvent(int kind, int id, int flag, int amount) {
        eventLog.addElement(new int[]{kind, id, flag, amount});
    }

    /**
     * Only rows 1 to 3 set y; any other row gives -4. Row 3 accepts slots 0 to 2, row 2 accepts 0
     * to 1 and row 1 accepts only 0; any other slot overruns COLUMN_SPACING. Row 3, slot 1 gives
     * 158 - 24 + 4 - 4 = 134.
     */
    public static int slotScreenY(int slot, int row) {
        int y = 0;
        if (row == 3) {
            y = 158 - slot * 24 + COLUMN_SPACING[slot];
        }
        if (row == 2) {
            y = 146 - slot * 24 + COLUMN_SPACING[slot + 1];
        }
        if (row == 1) {
            y = COLUMN_SPACING[slot + 2] + 134;
        }
        // The 4-pixel lift applies to every row, including rows outside 1 to 3 that leave y at 0.
        y -= 4;
        return y;
    }

    /**
     * Horizontal spacing between lanes, mirrored per side: side 0 with amount 2 gives -12, side 1
     * gives 12, and any other side gives 0.
     */
    public static int sideOffset(int side, int amount) {
        return side == 0 ? amount * -6 : side == 1 ? amount * 6 : 0;
    }

    /**
     * cameraPos[0] is the reference x for side 0; runQueue opcode 4 places vehicles relative to
     * it.
     */
    public static int baseX() {
        return game.cameraPos[0];
    }

    /**
     * Damage = (attack + attack * intelligence / 100 + figures / 20) * skill power / 100, then
     * scaled by randomRange(80, 120) percent. Attack 50, intelligence 20, 40 figures and power 120
     * give (50 + 10 + 2) * 120 / 100 = 74, rolled to about 59 to 88. A result of 0 or less becomes
     * randomRange(1, 5), and a boosted lane deals 150%.
     */
    private int calcDamage(int skillIndex, int unit) {
        stepKind = 1;
        stepPhase = -1;
        stepLine = -1;
        stepDetail = -1;
        int base = (attackStat[unit] + attackStat[unit] * intelligenceStat[unit] / 100 + countInRow(unit) / 20) * game.skills[skillIndex].power / 100;
        int damage = base * GameState.randomRange(80, 120) / 100;
        if (damage <= 0) {
            damage = GameState.randomRange(1, 5);
        }
        return boostTurns[unit] > 0 ? damage * 150 / 100 : damage;
    }

    /**
     * Both init and initLeaders end here, so lanes, command queues and the status arrays always
     * have the same length count. Every lane starts alive, active, with status 1 and no status
     * turns.
     */
    private void initArrays(int side, int count) {
        int idx = 0;
        stepKind = 3;
        stepPhase = -1;
        stepLine = -1;
        stepDetail = -1;
        guardTurns = new int[count];
        alive = new boolean[count];
        for (int idx2 = 0; idx2 < alive.length; idx2++) {
            alive[idx2] = true;
        }
        activeFlags = new byte[count];
        for (int idx2 = 0; idx2 < activeFlags.length; idx2++) {
            activeFlags[idx2] = 1;
        }
        statusEffect = new int[count];
        statusTurns = new int[count];
        for (int idx2 = 0; idx2 < statusEffect.length; idx2++) {
            statusEffect[idx2] = 1;
            statusTurns[idx2] = 0;
        }
        // side is stored here, so calls made before init or initLeaders see the default 0.
        this.side = side;
        readyFlags = new int[count];
        eventLog = new Vector();
        lanes = new Vector[count];
        commandQueues = new Vector[count];
        for (; idx < lanes.length; idx++) {
            lanes[idx] = new Vector();
            commandQueues[idx] = new Vector();
        }
    }

    /**
     * Added to the dodge threshold when a foe attacks a player lane: 10 + 2 extra dodges on
     * random(100) <= 12.
     */
    private int maxUnits() {
        return baseSlots + extraSlots;
    }

    /**
     * Speed plus its intelligence percentage plus figures / 20, times 1.5 while boosted. Speed 30,
     * intelligence 50 and 40 figures give 30 + 15 + 2 = 47, or 70 when boosted. stepFormation
     * compares this with a Battler's agility, ties going to the player.
     */
    private int calcAttack(int unit) {
        stepKind = 1;
        stepPhase = -1;
        stepLine = -1;
        stepDetail = -1;
        int total = speedStat[unit] + speedStat[unit] * intelligenceStat[unit] / 100 + countInRow(unit) / 20;
        return boostTurns[unit] > 0 ? total * 150 / 100 : total;
    }

    /**
     * Moves a lane's figures toward their slots, spacing them from pos, by at most 8 pixels per
     * call. It returns nonzero while any figure still moves, so callers repeat it until it returns
     * 0. Side 0 skips Humans marked active and spaces the rest 16 pixels apart; it returns -8 or 8
     * while a Human still moves, and a Human snapped the last few pixels counts as in place.
     * Side 1 also places the leader, in the extra last iteration, and packs Battlers by half their
     * frame width, plus 4 pixels of overlap per index. For side 1 the return value is always 8 or 0.
     */
    private int advanceQueue(int lane, int pos) {
        int shift = 0;
        stepKind = 5;
        stepPhase = -1;
        stepLine = -1;
        stepDetail = -1;
        if (lanes[lane].size() > 0) {
            shift = 0;
            int headOffset = 0;
            int runningOffset = 0;
            // The loop runs one step past the lane's size; only side 1 uses that extra step, to
            // position the leader.
            for (int idx = 0; idx < lanes[lane].size() + 1; idx++) {
                if (side == 0 && idx < lanes[lane].size()) {
                    Human human = (Human) lanes[lane].elementAt(idx);
                    if (human.active) {
                        continue;
                    }
                    // Gap between a Human's slot (idx * 16 + pos + lane offset) and its x. Moving
                    // is needed while the gap is at least 8 pixels, since 64 <= gap * gap.
                    int gap = idx * 16 + pos - (int) human.posX + sideOffset(side, lane);
                    if (64 <= gap * gap) {
                        if (gap < 0) {
                            human.posX -= 8.0F;
                            human.setBaseAnim(11);
                            shift = -8;
                        } else {
                            human.posX += 8.0F;
                            human.setBaseAnim(13);
                            shift = 8;
                        }
                    } else {
                        // Within 8 pixels the Human snaps to its slot and takes the idle animation
                        // of its lane's status: 6 for 1, 52 for 2 and 53 for 3.
                        human.posX = idx * 16 + pos + sideOffset(side, lane);
                        int effect = statusEffect[lane];
                        if (effect == 1) {
                            human.setBaseAnim(6);
                        }
                        if (effect == 2) {
                            human.setBaseAnim(52);
                        }
                        if (effect == 3) {
                            human.setBaseAnim(53);
                        }
                    }
                }
                if (side == 1) {
                    stepLine = 0;
                    Battler battler;
                    if (idx < lanes[lane].size()) {
                        battler = (Battler) lanes[lane].elementAt(idx);
                    } else {
                        battler = leaders[lane];
                    }
                    if (battler != null) {
                        // Entry 4 of the frame part is the Battler's width; half of the first
                        // width sets headOffset so the front Battler lines up on pos.
                        int[] frame = battler.getCurrentTile().getPart(0, 1);
                        if (idx == 0) {
                            headOffset = frame[4] / 2;
                        }
                        // Each Battler sits half its own width plus half of each earlier width
                        // behind pos, less 4 pixels per index. Three 16-pixel Battlers land at
                        // pos, pos - 20 and pos - 40.
                        int offset = runningOffset - frame[4] / 2;
                        runningOffset = offset - frame[4] / 2;
                        int target = sideOffset(side, lane) + pos + headOffset - idx * 4 + offset;
                        stepLine = 1;
                        // Battlers farther than 8 pixels step 8 pixels toward the target;
                        // otherwise they snap to it.
                        if (8 < Math.abs(target - battler.screenX)) {
                            battler.screenX = (target - battler.screenX < 0 ? -8 : 8) + battler.screenX;
                            shift = 8;
                        } else {
                            battler.screenX = target;
                        }
                    }
                }
            }
        }
        return shift;
    }

    /**
     * Scroll x that keeps the foe block in view, 88 pixels left of cameraPos[1]. runQueue opcode
     * 11 and per-lane opcode 4 scroll to it.
     */
    private static int baseScrollX() {
        return game.cameraPos[1] - 88;
    }

    /**
     * Screen x where a lane's front figure rests. On side 0 the slot is shifted down by the number
     * of empty lanes so occupied lanes close ranks: 3 lanes with one empty move slot 2 to 1, and a
     * negative result falls back to position 0. Side 1 lanes are spaced from laneBaseX of foeSide.
     */
    private int slotPosition(int slot) {
        int pos = 0;
        if (side == 0) {
            int count = 0;
            for (int idx = 0; idx < lanes.length; idx++) {
                if (lanes[idx].size() > 0) {
                    count++;
                }
            }
            if (lanes.length != count) {
                slot -= lanes.length - count;
                if (slot >= 0) {
                    pos = slot;
                }
            } else {
                pos = slot;
            }
            int base = laneBaseX(ownSide);
            pos = sideOffset(side, pos) + base;
        } else if (side == 1) {
            int base = laneBaseX(foeSide);
            pos = sideOffset(side, slot) + base;
        }
        return pos;
    }

    /**
     * Queues per-lane opcode 0, which updateQueues applies as damage to the lane's front figure.
     * The flag 1 shortens the lock after a Battler's death from 4 ticks to 2 + 2.
     */
    private void queueMoveForward(int lane, int amount) {
        commandQueues[lane].addElement(new int[]{0, amount, 1});
    }

    /**
     * Per-lane opcode 2 removes the lane's front figure, so later damage in the same queue reaches
     * the next figure.
     */
    private void queueEnd(int lane) {
        commandQueues[lane].addElement(new int[]{2});
    }

    private void queueMoveBack(int lane, int amount) {
        commandQueues[lane].addElement(new int[]{0, amount, 0});
    }

    /**
     * Side 0 is finished only when no lane is still alive. Side 1 is finished when every Battler
     * in its lanes is dead, which includes lanes that are all empty. Any other side counts as
     * finished.
     */
    private boolean isFinished() {
        boolean finished = false;
        if (side == 0) {
            for (int idx = 0; idx < alive.length; idx++) {
                if (alive[idx]) {
                    return finished;
                }
            }
        }
        if (side == 1) {
            finished = true;
            for (int idx = 0; idx < lanes.length; idx++) {
                Vector laneQueue = lanes[idx];
                for (int idx2 = 0; idx2 < laneQueue.size(); idx2++) {
                    if (!((Battler) laneQueue.elementAt(idx2)).dead) {
                        finished = false;
                    }
                }
            }
        } else {
            finished = true;
        }
        return finished;
    }

    /**
     * Per-lane opcode 7 sets pendingFlush and replaces itself with a 5-tick lock, so the kill and
     * loss summary appears after that lane's current sequence.
     */
    private void queueWait(int lane) {
        commandQueues[lane].addElement(new int[]{7});
    }

    /**
     * A lock of 5 counts down one tick per updateQueues call before the lane continues.
     */
    private void insertLockAt(int lane, int index) {
        commandQueues[lane].insertElementAt(new int[]{1, 5}, index);
    }

    /**
     * Called from runQueue opcode 0 every tick until it returns true; the false returns mean the
     * opcode stays at the head. Hits go to foeSide through addDamage, so the damage lands only
     * when updateQueues drains the foe's lane queues.
     */
    private boolean stepAction() {
        int finished = 0;
        stepKind = 10;
        stepPhase = actionPhase;
        stepLine = -1;
        stepDetail = -1;
        // Static Skill flags are reset on every call, before the phase runs, so the Skill methods
        // called below start from the same state each tick.
        Skill.bonusApplied = false;
        Skill.finished = true;
        Skill.dimDone = false;
        stepLine = 0;
        try {
            if (actionPhase == 0) {
                // With no foe left, the action ends at once without paying the cost.
                if (foeSide.countRemaining() <= 0) {
                    return true;
                }
                announcedRun = false;
                aoeDamage = 0;
                hitCounter = 0;
                pendingHits = 0;
                // canFight waits for both sides' lane queues, sprite effects and scrolling to
                // settle before the action starts. Until then the method returns false on every
                // call.
                if (!canFight()) {
                    return finished != 0;
                }
                stepLine = 1;
                Skill skill = game.skills[this.skillId];
                stepLine = 2;
                slotResult = new int[lanes.length];
                damageDealt = new int[lanes.length];
                stepLine = 3;
                activeSlot = Integer.MIN_VALUE;
                int hasTarget = 0;
                // A lane may act only if it has HP and is not under status 3; the second argument
                // lets behavior-4 skills ignore status 3.
                for (int idx = 0; idx < readyFlags.length; idx++) {
                    if (canTarget(idx, skillId)) {
                        readyFlags[idx] = 1;
                        slotResult[idx] = 0;
                        hasTarget = 1;
                    } else {
                        readyFlags[idx] = 0;
                        slotResult[idx] = 2;
                    }
                }
                stepLine = 4;
                // With no lane able to act, phase 3 runs on the next call and the action ends
                // without paying.
                if (hasTarget == 0) {
                    actionPhase = 3;
                    return finished != 0;
                }
                stepLine = 5;
                stepLine = 6;
                // Behavior-4 skills are not charged here; stepAction phase 2 charges them through
                // getCharge when their first hit frame arrives.
                if (skill.behavior != 4) {
                    game.player.money -= skill.cost;
                }
                int acted = 0;
                for (int slot = 0; slot < lanes.length; slot++) {
                    stepLine = 7;
                    if (readyFlags[slot] == 1) {
                        stepLine = 8;
                        if (activeSlot == Integer.MIN_VALUE) {
                            activeSlot = slot;
                        }
                        stepLine = 9;
                        slotResult[slot] = 0;
                        skills[slot] = new Skill(skill);
                        stepLine = 10;
                        int screenX;
                        int screenY;
                        int laneIdx;
                        // Range 0 aims at the foe lane with the same index, or failing that the
                        // last non-empty foe lane. Each range-0 lane increments acted, which the
                        // setup check below limits.
                        if (skill.range == 0) {
                            stepLine = 11;
                            if (slot < foeSide.lanes.length && foeSide.lanes[slot].size() > 0) {
                                laneIdx = slot;
                            } else {
                                laneIdx = Integer.MIN_VALUE;
                                for (int idx3 = 0; idx3 < foeSide.lanes.length; idx3++) {
                                    if (foeSide.lanes[idx3].size() > 0) {
                                        laneIdx = idx3;
                                    }
                                }
                            }
                            stepLine = 12;
                            Battler battler = (Battler) foeSide.lanes[laneIdx].firstElement();
                            stepLine = 13;
                            screenX = battler.screenX;
                            screenY = battler.screenY;
                            actionPhase = 1;
                            stepLine = 14;
                            acted++;
                        } else {
                            screenY = Integer.MIN_VALUE;
                            screenX = Integer.MIN_VALUE;
                            laneIdx = Integer.MIN_VALUE;
                        }
                        // Range 1 aims at targetIndex, falls back to the last non-empty foe lane
                        // and writes the choice back, so later phases hit that lane.
                        if (skill.range == 1) {
                            stepLine = 15;
                            laneIdx = targetIndex;
                            if (laneIdx < foeSide.lanes.length && foeSide.lanes[laneIdx].size() > 0) {
                                laneIdx = targetIndex;
                            } else {
                                for (int idx3 = 0; idx3 < foeSide.lanes.length; idx3++) {
                                    if (foeSide.lanes[idx3].size() > 0) {
                                        laneIdx = idx3;
                                    }
                                }
                            }
                            targetIndex = laneIdx;
                            Battler battler = (Battler) foeSide.lanes[laneIdx].firstElement();
                            stepLine = 16;
                            screenX = battler.screenX;
                            screenY = battler.screenY;
                            actionPhase = 1;
                        }
                        // Range 2 aims at this lane's slot on the foe side, using the count of
                        // player lanes as the row for slotScreenY, and switches to the area phase
                        // 2.
                        if (skill.range == 2) {
                            stepLine = 17;
                            screenX = foeSide.slotPosition(slot);
                            screenY = slotScreenY(slot, ownSide.lanes.length);
                            stepLine = 18;
                            actionPhase = 2;
                            laneIdx = 0;
                        }
                        stepLine = 19;
                        // laneIdx stays Integer.MIN_VALUE only when the range is none of 0, 1 or
                        // 2, and the action is then abandoned.
                        if (laneIdx == Integer.MIN_VALUE) {
                            actionPhase = 3;
                            return finished != 0;
                        }
                        stepLine = 20;
                        // The caster's front Human supplies the start point passed to setup.
                        Human human = (Human) lanes[slot].firstElement();
                        stepLine = 21;
                        // acted only counts range 0 slots, so setup runs for every slot of other
                        // ranges but for at most one range 0 slot. A failed setup marks the slot
                        // as done, and the next ready slot becomes the active one.
                        if (1 >= acted) {
                            if (!skills[slot].setup(lanes[slot], (int) human.posX, (int) human.posY, screenX, screenY, slot, boostTurns[slot] > 0)) {
                                stepLine = 22;
                                readyFlags[slot] = 0;
                                slotResult[slot] = 2;
                                skills[slot] = null;
                                if (activeSlot == slot) {
                                    activeSlot = Integer.MIN_VALUE;
                                }
                            }
                            stepLine = 23;
                        }
                    }
                }
                // If every setup failed, nothing is left at 0; the cost is refunded and the method
                // returns true without starting.
                int anyTarget = 0;
                for (int i1 = 0; i1 < slotResult.length; i1++) {
                    if (slotResult[i1] == 0) {
                        anyTarget = 1;
                    }
                }
                // A skill with a nonzero sheetId is announced with its name; otherwise a fixed
                // message is shown.
                if (anyTarget != 0 && skill.sheetId != 0) {
                    game.addMessage(GameState.formatText("\u30ab\u30a4\u30ed\u304f\u3093\u306e<0>\u653b\u6483", skill.name));
                } else if (anyTarget != 0) {
                    game.addMessage("\u30ab\u30a4\u30ed\u304f\u3093\u306e\u653b\u6483");
                } else {
                    actionPhase = 3;
                    game.player.money += skill.cost;
                    return true;
                }
                return finished != 0;
            }
            // The skill's damage field picks the mode: 0 plays lanes one at a time through
            // activeSlot, and 1 updates every unfinished lane on each call.
            if (actionPhase == 1) {
                stepLine = 24;
                Skill skill = game.skills[this.skillId];
                stepLine = 25;
                if (skill.damage == 0) {
                    stepLine = 26;
                    // update returns 2 when the lane's skill animation has finished and 1 on a
                    // frame that should deal damage; other values only advance the animation.
                    int result = skills[activeSlot].update(lanes[activeSlot], ownSide, foeSide, activeSlot);
                    stepLine = 27;
                    if (result == 2) {
                        stepLine = 28;
                        applyStatus(activeSlot);
                        stepLine = 29;
                        slotResult[activeSlot] = 2;
                        stepLine = 30;
                        int found = 0;
                        // The lowest lane still at 0 becomes the next attacker.
                        for (int idx = 0; idx < slotResult.length; idx++) {
                            if (slotResult[idx] == 0) {
                                activeSlot = idx;
                                found = 1;
                                break;
                            }
                        }
                        // These inserts at the head of commandQueue run before opcode 0 re-enters:
                        // refresh, reposition, refresh, status wait and scroll check. Opcode 12 at
                        // index 5 then starts the next lane's skill.
                        insertRecover(0);
                        insertSeparatorAt(1);
                        insertRecover(2);
                        insertStatusAt(3, 0);
                        insertCheckAt(4);
                        // The next lane only gets a turn while foes remain; otherwise phase 3 ends
                        // the action.
                        if (found != 0 && foeSide.countRemaining() > 0) {
                            int slotNow = activeSlot;
                            commandQueue.insertElementAt(new int[]{12, slotNow}, 5);
                            return finished != 0;
                        }
                        stepLine = 31;
                        actionPhase = 3;
                    } else if (result == 1) {
                        stepLine = 32;
                        game.playSound(9);
                        int slotNow = activeSlot;
                        // The hit goes to the lane facing activeSlot, or to the last non-empty foe
                        // lane if that one is empty.
                        if (activeSlot < foeSide.lanes.length && foeSide.lanes[activeSlot].size() > 0) {
                            slotNow = activeSlot;
                        } else {
                            for (int idx = 0; idx < foeSide.lanes.length; idx++) {
                                if (foeSide.lanes[idx].size() > 0) {
                                    slotNow = idx;
                                }
                            }
                        }
                        int rank = skills[activeSlot].rank;
                        // The crit roll is random(100) <= rank, or 50 while boosted. hit 0 marks a
                        // crit, doubles the damage and is passed as the byte that styles the
                        // damage counter.
                        int chance = boostTurns[activeSlot] > 0 ? 50 : rank;
                        int hit;
                        if (GameState.random(100) <= chance) {
                            hit = 0;
                        } else {
                            hit = 1;
                        }
                        // reduceDamage applies the foe lane's guard before the crit doubles it: 80
                        // against a guarded lane becomes 10, then 20 on a crit.
                        int damage = foeSide.reduceDamage(slotNow, calcDamage(skills[activeSlot].sheetId, activeSlot));
                        if (hit == 0) {
                            game.addMessage("\u30af\u30ea\u30c6\u30a3\u30ab\u30eb\u30d2\u30c3\u30c8\uff01");
                            damage *= 2;
                        }
                        foeSide.lanes[slotNow].size();
                        Battler battler = (Battler) foeSide.lanes[slotNow].firstElement();
                        // The message takes a different text when more than one Battler is left in
                        // the lane.
                        String message = 1 < foeSide.lanes[slotNow].size()
                                ? GameState.formatText("<0>\u305f\u3061\u306b <1>\u306e\u30c0\u30e1\u30fc\u30b8", battler.title + "\t" + damage)
                                : GameState.formatText("<0>\u306b <1>\u306e\u30c0\u30e1\u30fc\u30b8", battler.title + "\t" + damage);
                        game.addMessage(message);
                        game.queueCountUp(damage, 1, (byte) hit, battler.screenX, battler.screenY - 9);
                        // Queued as per-lane opcode 9 with source 0 on foeSide; HP changes only
                        // when foeSide.updateQueues runs it.
                        foeSide.addDamage(slotNow, damage, 0);
                        stepLine = 33;
                    }
                }
                // In parallel mode, lanes that reach result 2 are finished individually; the
                // action ends once all of them are at 2.
                if (skill.damage == 1) {
                    stepLine = 34;
                    int slot = 0;
                    while (slot < slotResult.length) {
                        stepLine = 35;
                        if (slotResult[slot] != 2) {
                            stepLine = 36;
                            int result = slotResult[slot] != 2
                                    ? skills[slot].update(lanes[slot], ownSide, foeSide, slot) : 2;
                            stepLine = 37;
                            if (result == 2) {
                                stepLine = 38;
                                applyStatus(slot);
                                slotResult[slot] = 2;
                                stepLine = 39;
                                int allDone = 1;
                                for (int idx2 = 0; idx2 < slotResult.length; idx2++) {
                                    if (slotResult[idx2] != 2) {
                                        allDone = 0;
                                    }
                                }
                                stepLine = 40;
                                if (allDone != 0) {
                                    actionPhase = 3;
                                    insertRecover(0);
                                    // The 10-tick delay is inserted at index 1, behind the
                                    // refresh, so it runs after both sides' queues have settled.
                                    insertDelay(1, 10);
                                }
                                stepLine = 41;
                            } else if (result == 1) {
                                stepLine = 42;
                                // Marking the lane 1 removes it from the pending count just below,
                                // so the count covers only lanes that have not hit yet.
                                slotResult[slot] = 1;
                                stepLine = 43;
                                game.playSound(9);
                                stepLine = 44;
                                int pending = 0;
                                for (int idx2 = 0; idx2 < slotResult.length; idx2++) {
                                    pending = slotResult[idx2] == 0 ? pending + 1 : pending;
                                }
                                stepLine = 45;
                                addEnergy(activeSlot, 5);
                                int damage = foeSide.reduceDamage(targetIndex, calcDamage(skills[activeSlot].sheetId, slot));
                                int rank = skills[activeSlot].rank;
                                // As in single mode, a boosted lane crits on random(100) <= 50.
                                if (boostTurns[activeSlot] > 0) {
                                    rank = 50;
                                }
                                int hit;
                                if (GameState.random(100) <= rank) {
                                    damage *= 2;
                                    hit = 0;
                                } else {
                                    hit = 1;
                                }
                                // The first hit of the action clears old messages so the HIT
                                // counter list starts fresh.
                                if (hitCounter == 0) {
                                    game.messages.removeAllElements();
                                }
                                hitCounter++;
                                game.addMessage(GameState.formatText("<0>HIT <1>\u306e\u30c0\u30e1\u30fc\u30b8", hitCounter + "\t" + damage));
                                Battler battler = (Battler) foeSide.lanes[targetIndex].firstElement();
                                // Counters rise 9 pixels per hit, so the third hit is drawn at
                                // screenY - 27.
                                game.queueCountUp(damage, 1, (byte) hit, battler.screenX, battler.screenY - hitCounter * 9);
                                int[] dealt = damageDealt;
                                dealt[slot] = damage + dealt[slot];
                                stepLine = 46;
                                // While some lanes have not hit yet, only the hurt form and hit
                                // animation play. The summed damageDealt is applied in one
                                // addDamage once no lane remains at 0.
                                if (pending > 0 && foeSide.lanes[targetIndex].size() > 0) {
                                    stepLine = 47;
                                    for (int idx2 = 0; idx2 < foeSide.lanes[targetIndex].size(); idx2++) {
                                        ((Battler) foeSide.lanes[targetIndex].elementAt(idx2)).setForcedForm(3);
                                    }
                                    stepLine = 48;
                                    Battler battler1 = (Battler) foeSide.lanes[targetIndex].firstElement();
                                    // Behavior 7 plays effect 1, 40 pixels above the target,
                                    // instead of effect 0, 20 pixels above.
                                    if (skills[activeSlot].behavior == 7) {
                                        foeSide.queueAnimation(targetIndex, 1, battler1.screenX, battler1.screenY - 20 - 20);
                                    } else {
                                        foeSide.queueAnimation(targetIndex, 0, battler1.screenX, battler1.screenY - 20);
                                    }
                                    stepLine = 49;
                                } else {
                                    stepLine = 50;
                                    int total = 0;
                                    for (int idx2 = 0; idx2 < damageDealt.length; idx2++) {
                                        total += damageDealt[idx2];
                                    }
                                    stepLine = 51;
                                    if (total > 0) {
                                        foeSide.lanes[targetIndex].size();
                                        Battler battler1 = (Battler) foeSide.lanes[targetIndex].firstElement();
                                        String message1 = 1 < foeSide.lanes[targetIndex].size()
                                                ? GameState.formatText("<0>\u305f\u3061\u306b <1>\u306e\u30c0\u30e1\u30fc\u30b8", battler1.title + "\t" + total)
                                                : GameState.formatText("<0>\u306b <1>\u306e\u30c0\u30e1\u30fc\u30b8", battler1.title + "\t" + total);
                                        game.addMessage(message1);
                                        foeSide.addDamage(targetIndex, total, 0);
                                    }
                                    stepLine = 52;
                                }
                            }
                        }
                        slot++;
                    }
                }
            } else if (actionPhase == 2) {
                // Area phase: every unfinished lane is updated each call, and the effect is
                // resolved when all lanes reach 2.
                stepLine = 53;
                int slot = 0;
                while (slot < slotResult.length) {
                    stepLine = 54;
                    if (slotResult[slot] != 2) {
                        stepLine = 55;
                        stepLine = 56;
                        int result = slotResult[slot] != 2
                                ? skills[slot].update(lanes[slot], ownSide, foeSide, slot) : 2;
                        stepLine = 57;
                        if (result == 2) {
                            stepLine = 58;
                            applyStatus(slot);
                            stepLine = 59;
                            slotResult[slot] = 2;
                            stepLine = 60;
                            int allDone = 1;
                            for (int idx2 = 0; idx2 < slotResult.length; idx2++) {
                                if (slotResult[idx2] != 2) {
                                    allDone = 0;
                                }
                            }
                            stepLine = 61;
                            if (allDone != 0) {
                                stepLine = 62;
                                // The skill's type field selects the outcome. 0 deals damage to
                                // every foe lane and 2 pays bonusTotal into money.
                                if (skills[activeSlot].type == 0) {
                                    // Every player lane gains 5 energy, subject to addEnergy's
                                    // boost and empty-lane checks.
                                    for (int idx2 = 0; idx2 < ownSide.lanes.length; idx2++) {
                                        addEnergy(idx2, 5);
                                    }
                                    // Behavior 10 applies the sum of the per-hit totals collected
                                    // in aoeDamage to each occupied foe lane, with no guard
                                    // reduction.
                                    if (skills[activeSlot].behavior == 10) {
                                        game.addMessage(GameState.formatCount("\u5168\u4f53\u306b <0>\u306e\u30c0\u30e1\u30fc\u30b8", aoeDamage));
                                        for (int idx2 = 0; idx2 < foeSide.lanes.length; idx2++) {
                                            if (foeSide.lanes[idx2].size() > 0) {
                                                foeSide.addDamage(idx2, aoeDamage, 0);
                                            }
                                        }
                                    } else {
                                        // Other area skills add calcDamage for every lane that can
                                        // act; each occupied foe lane takes that total through
                                        // reduceDamage, so guarded lanes take an eighth.
                                        int total = 0;
                                        for (int idx2 = 0; idx2 < ownSide.lanes.length; idx2++) {
                                            if (canTarget(idx2, skills[activeSlot].sheetId)) {
                                                total += calcDamage(skills[activeSlot].sheetId, idx2);
                                            }
                                        }
                                        if (skills[activeSlot].behavior == 1) {
                                            int withUnits = total + ownSide.countRemaining();
                                            total = damageBonusPercent * withUnits / 100 + withUnits;
                                        }
                                        game.addMessage(GameState.formatCount("\u5168\u4f53\u306b <0>\u306e\u30c0\u30e1\u30fc\u30b8", total));
                                        for (int idx2 = 0; idx2 < foeSide.lanes.length; idx2++) {
                                            if (foeSide.lanes[idx2].size() > 0) {
                                                Battler battler = (Battler) foeSide.lanes[idx2].firstElement();
                                                // Damage counters are queued before the damage
                                                // itself, so they show while the foe's lane queues
                                                // are still pending.
                                                game.queueCountUp(total, 1, (byte) 1, battler.screenX, battler.screenY - 9);
                                            }
                                        }
                                        for (int idx2 = 0; idx2 < foeSide.lanes.length; idx2++) {
                                            if (foeSide.lanes[idx2].size() > 0) {
                                                foeSide.addDamage(idx2, foeSide.reduceDamage(idx2, total), 0);
                                            }
                                        }
                                    }
                                }
                                if (skills[activeSlot].type == 2) {
                                    game.addMessage(GameState.formatText("<0>\u3092 <1>\u8cb7\u53d6\u308a\u307e\u3057\u305f",
                                            "\u77e5\u8b58\uff8e\uff9f\uff72\uff9d\uff84\t" + skills[activeSlot].bonusTotal));
                                    game.player.money += skills[activeSlot].bonusTotal;
                                }
                                stepLine = 63;
                                // After the area effect the head of commandQueue gets: refresh,
                                // reposition, refresh, a 22-tick delay, status wait, scroll check
                                // and opcode 14, which deals recoil for this skill.
                                insertRecover(0);
                                insertSeparatorAt(1);
                                insertRecover(2);
                                insertDelay(3, 22);
                                insertStatusAt(4, 0);
                                insertCheckAt(5);
                                int skillIndex = skillId;
                                commandQueue.insertElementAt(new int[]{14, skillIndex}, 6);
                                stepLine = 64;
                                actionPhase = 3;
                            }
                        } else if (result == 1) {
                            // For behavior 4 the first hit frame shows the charge and deducts it
                            // from the player through addAmount.
                            if (skills[activeSlot].behavior == 4) {
                                if (!announcedRun) {
                                    announcedRun = true;
                                    game.addMessage(GameState.formatText("<0>\u652f\u6255\u3044", GameState.formatMoney(skills[activeSlot].getCharge())));
                                    game.player.addAmount(1, (long) -(int) skills[activeSlot].getCharge());
                                }
                            } else if (skills[activeSlot].behavior == 10) {
                                // Each hit frame of a behavior-10 skill recomputes the summed
                                // damage, shows it as one HIT and adds it to aoeDamage for the
                                // final application.
                                int totalDmg = 0;
                                for (int idx2 = 0; idx2 < ownSide.lanes.length; idx2++) {
                                    if (canTarget(idx2, skills[activeSlot].sheetId)) {
                                        totalDmg += calcDamage(skills[activeSlot].sheetId, idx2);
                                    }
                                }
                                aoeDamage += totalDmg;
                                hitCounter++;
                                game.addMessage(GameState.formatText("<0>HIT <1>\u306e\u30c0\u30e1\u30fc\u30b8", hitCounter + "\t" + totalDmg));
                                for (int idx2 = 0; idx2 < foeSide.lanes.length; idx2++) {
                                    if (foeSide.lanes[idx2].size() > 0) {
                                        Battler battler = (Battler) foeSide.lanes[idx2].firstElement();
                                        game.queueCountUp(totalDmg, 1, (byte) 1, battler.screenX, battler.screenY - hitCounter * 9);
                                    }
                                }
                            }
                        }
                    }
                    slot++;
                }
            } else if (actionPhase == 3) {
                // Clean-up runs on a separate call after the last hit so the inserted follow-up
                // commands run first; it drops the per-action arrays and skill copies.
                stepLine = 65;
                slotResult = null;
                damageDealt = null;
                actionPhase = 0;
                for (int idx = 0; idx < lanes.length; idx++) {
                    readyFlags[idx] = 0;
                    skills[idx] = null;
                }
                stepLine = 66;
                finished = 1;
            }
            return finished != 0;
        } catch (Exception e) {
            actionPhase = 3;
            throw e;
        }
    }

    /**
     * Per-lane opcode 10 removes trailing Humans until the lane shows no more figures than
     * countInRow, and at most 20.
     */
    private void queueRecover(int lane) {
        commandQueues[lane].addElement(new int[]{10});
    }

    /**
     * Per-lane opcode 8 sets game.scrollX to this value in one step.
     */
    private void queueDelayTicks(int lane, int ticks) {
        commandQueues[lane].addElement(new int[]{8, ticks});
    }

    /**
     * Returns true when the capture sequence ends, or at once when no player lane can act or no
     * foe lane holds a Battler.
     */
    private boolean stepCapture() {
        stepKind = 12;
        stepPhase = captureStep;
        stepLine = -1;
        stepDetail = -1;
        if (captureStep == 0) {
            captureSuccess = false;
            int idx;
            // The thrower is the first lane with HP that is not under status 3.
            for (idx = 0; idx < lanes.length; idx++) {
                if (canTarget(idx, Integer.MIN_VALUE)) {
                    break;
                }
            }
            if (idx >= lanes.length) {
                return true;
            }
            captureIndex = idx;
            // An empty targetIndex lane falls back to the first non-empty foe lane.
            if (foeSide.lanes[targetIndex].size() <= 0) {
                int laneIdx;
                for (laneIdx = 0; laneIdx < foeSide.lanes.length; laneIdx++) {
                    if (foeSide.lanes[laneIdx].size() > 0) {
                        break;
                    }
                }
                if (laneIdx >= foeSide.lanes.length) {
                    return true;
                }
                captureTarget = laneIdx;
            } else {
                captureTarget = targetIndex;
            }
            // The throw starts 8 pixels left of the thrower's front Human, with curve parameter 0
            // and the unit's icon.
            projectile = new int[4];
            Human human = (Human) lanes[captureIndex].firstElement();
            projectile[0] = (int) human.posX - 8;
            projectile[1] = (int) human.posY;
            projectile[2] = 0;
            projectile[3] = skillId;
            game.messages.removeAllElements();
            game.addMessage(GameState.formatText("<0>\u3092\u4f7f\u3063\u305f", game.units[skillId].name));
            captureStep = 1;
        } else if (captureStep == 1) {
            Human human = (Human) lanes[captureIndex].firstElement();
            Battler battler = (Battler) foeSide.lanes[captureTarget].firstElement();
            int[] pos = new int[2];
            // Bezier.interpolate is given the start, a control point 36 left of and 80 above the
            // thrower, the target point and the current parameter. The parameter grows by 152 per
            // call, so the flight ends on the 27th call, when it reaches 4104.
            int[] is1 = ralrarex.android.geom.Bezier.interpolate((int) human.posX - 8, (int) human.posY, (int) human.posX - 36, (int) human.posY - 80,
                    battler.screenX - 8, battler.screenY + 16, projectile[2], pos);
            projectile[0] = is1[0];
            projectile[1] = is1[1];
            projectile[2] += 152;
            if (4096 < projectile[2]) {
                game.queueEffect(9, is1[0] - 39 + 3, is1[1] - 34 - 8, 1);
                projectile = null;
                captureStep = 2;
            }
        } else if (captureStep == 2) {
            game.messages.removeAllElements();
            Unit unit = game.units[skillId];
            // The thrown unit's HP is lowered by 1 through adjustHp before the outcome is decided.
            unit.adjustHp(-1);
            Battler battler = (Battler) foeSide.lanes[captureTarget].firstElement();
            // Rarity 3 works on any Battler, rarity 1 only on jobId 1 and rarity 2 only on jobId
            // 0; any other pairing has no effect.
            if (unit.rarity == 3 || battler.jobId == 1 && unit.rarity == 1 || battler.jobId == 0 && unit.rarity == 2) {
                int remaining = foeSide.countRemaining();
                // Worked case: rank 30 and captureBonus 20 give share (30 + 6) / 2 remaining foes
                // = 18. hp 50 of base 200 with luck 40 gives ratio 50 * 100 / 200 * 40 / 100 = 10,
                // so 10 - 18 <= 0 and the 80% roll decides. Luck drops by share whether or not the
                // capture succeeds.
                int bonus = unit.rank * captureBonus / 100;
                int share = (unit.rank + bonus) / remaining;
                int baseHp = game.battlers[battler.kind].baseHp;
                int ratio = battler.hp * 100 / baseHp * battler.luck / 100;
                battler.luck -= share;
                game.addMessage(GameState.formatText("<0>\u306e\u6355\u7372\u306b\u2026", battler.title));
                if (ratio - share <= 0) {
                    // A random(100) <= 80 roll then decides, and the caught Battler leaves its
                    // lane.
                    if (GameState.random(100) <= 80) {
                        captureSuccess = true;
                        capturedList.addElement(new int[]{battler.kind});
                        foeSide.lanes[captureTarget].removeElementAt(0);
                    } else {
                        captureSuccess = false;
                    }
                } else {
                    captureSuccess = false;
                }
                // Step 3 waits 30 calls before announcing the result; step 5 then waits until
                // timer drops below 0, which takes 31 calls.
                timer = 30;
                captureStep = 3;
            } else {
                captureSuccess = false;
                game.addMessage(GameState.formatText("<0>\u306b", battler.title));
                game.addMessage("\u52b9\u679c\u304c\u306a\u304b\u3063\u305f");
                timer = 30;
                captureStep = 5;
            }
        } else if (captureStep == 3) {
            timer--;
            if (timer <= 0) {
                if (captureSuccess) {
                    game.player.captured = true;
                    game.addMessage("\u6210\u529f\u3057\u307e\u3057\u305f");
                } else {
                    game.addMessage("\u5931\u6557\u3057\u307e\u3057\u305f");
                }
                timer = 30;
                captureStep = 5;
            }
        } else if (captureStep == 5) {
            timer--;
            if (timer < 0) {
                captureStep = 0;
                return true;
            }
        }
        return false;
    }

    /**
     * Per-lane opcode 15 holds the lane until scrollX * 4096 equals screenOffset.x, so the scroll
     * has caught up.
     */
    private void queueIdle(int lane) {
        commandQueues[lane].addElement(new int[]{15});
    }

    /**
     * Returns true when the escape ends: at once with no foes left, or in phase 3 after running
     * has been set to 0.
     */
    private boolean stepEscape() {
        boolean finished = true;
        stepKind = 13;
        stepPhase = escapePhase;
        stepLine = -1;
        stepDetail = -1;
        if (escapePhase == 0) {
            if (foeSide.countRemaining() <= 0) {
                return finished;
            }
            escapeTries = 0;
            game.addMessage("\u30ab\u30a4\u30ed\u304f\u3093\u9054\u306f\u9003\u3052\u51fa\u3057\u305f");
            escapePhase = 1;
        } else if (escapePhase == 1) {
            int allIdle = 1;
            for (int idx = 0; idx < ownSide.lanes.length; idx++) {
                // screenOffset.x is fixed point with 4096 per pixel, so the lanes head 280 pixels
                // right of the screen's left edge: 409600 gives 100 + 280 = 380.
                if (advanceQueue(idx, game.screenOffset.x / 4096 + 240 + 40) != 0) {
                    allIdle = 0;
                }
            }
            if (allIdle != 0) {
                escapePhase = 2;
            } else {
                // Vehicles move 8 pixels right per call for as long as any lane is still moving,
                // and those with fuel use animation set 1.
                for (int idx = 0; idx < vehicles.size(); idx++) {
                    Combatant combatant = (Combatant) vehicles.elementAt(idx);
                    combatant.screenX += 8;
                    if (combatant.fuel > 0) {
                        combatant.animSet = 1;
                    }
                }
            }
        } else if (escapePhase == 2) {
            escapePhase = 3;
        } else {
            if (escapePhase == 3) {
                escapePhase = 0;
                running = 0;
                return finished;
            }
            if (escapePhase == 4) {
                game.addMessage("\u9003\u3052\u308b\u306e\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u2026");
                escapePhase = 5;
            } else if (escapePhase == 5) {
                int moved = 0;
                for (int idx = 0; idx < ownSide.lanes.length; idx++) {
                    moved = advanceQueue(idx, laneBaseX(ownSide));
                }
                if (moved != 0) {
                    for (int idx = 0; idx < vehicles.size(); idx++) {
                        ((Combatant) vehicles.elementAt(idx)).screenX += moved;
                    }
                } else {
                    escapeTries++;
                    if (5 <= escapeTries && game.startMessageScroll()) {
                        escapePhase = 0;
                        return finished;
                    }
                }
            }
        }
        return false;
    }

    /**
     * A lane with no HP can never be a target. Status 3 also blocks it, except for a real skill
     * index whose behavior is 4; Integer.MIN_VALUE always counts as blocked under status 3.
     */
    private boolean canTarget(int unit, int kind) {
        boolean z = true;
        if (totalHp[unit] > 0) {
            if ((kind == Integer.MIN_VALUE || game.skills[kind].behavior != 4) && statusEffect[unit] == 3) {
                z = false;
            }
        } else {
            z = false;
        }
        return z;
    }

    /**
     * Returns the x of the lane's leading figure, the one nearest the foe. A lane index past the
     * end is clamped to the last non-empty lane; with none, slotPosition(-1) is returned.
     */
    private int frontPosition(int lane) {
        int idx = 0;
        if (lanes.length - 1 < lane) {
            lane = lanes.length - 1;
            while (lane >= 0 && lanes[lane].size() <= 0) {
                lane--;
            }
            if (lane < 0) {
                return slotPosition(lane);
            }
        }
        int pos;
        if (lanes[lane].size() <= 0) {
            pos = slotPosition(lane);
        } else if (side == 0) {
            // Side 0 uses the smallest x among Humans not marked active; if every Human is active
            // it uses the last Human's x.
            pos = Integer.MAX_VALUE;
            for (; idx < lanes[lane].size(); idx++) {
                Human human = (Human) lanes[lane].elementAt(idx);
                if (!human.active && human.posX < pos) {
                    pos = (int) human.posX;
                }
            }
            if (pos == Integer.MAX_VALUE && lanes[lane].size() > 0) {
                pos = (int) ((Human) lanes[lane].lastElement()).posX;
            }
            if (pos == Integer.MAX_VALUE) {
                pos = slotPosition(lane);
            }
        } else if (side == 1) {
            // Side 1 uses the last Battler's x if it is dead, otherwise the largest x among live
            // Battlers, falling back to the slot position.
            Battler last = (Battler) lanes[lane].lastElement();
            if (last.dead) {
                pos = last.screenX;
            } else {
                pos = Integer.MIN_VALUE;
                for (; idx < lanes[lane].size(); idx++) {
                    Battler battler = (Battler) lanes[lane].elementAt(idx);
                    pos = battler.dead ? pos : pos < battler.screenX ? battler.screenX : pos;
                }
                if (pos == Integer.MIN_VALUE) {
                    pos = slotPosition(lane);
                }
            }
        } else {
            pos = 0;
        }
        return pos;
    }

    /**
     * The foe turn, run through runQueue opcode 0 on the side-1 instance. Each call advances one
     * lane's chosen action, and it returns true when every chosen lane has finished or the player
     * side is out of units.
     */
    private boolean stepAttack() {
        int i = 5;
        boolean z = true;
        stepKind = 14;
        stepPhase = attackPhase;
        stepLine = -1;
        stepDetail = -1;
        try {
            if (attackPhase == 0) {
                stepLine = 1;
                if (!canFight()) {
                    return false;
                }
                stepLine = 2;
                if (ownSide.isFinished()) {
                    return z;
                }
                stepLine = 3;
                fleeStep = 0;
                // Per-lane arrays are rebuilt for each turn, sized to foeSide's lanes.
                slotBusy = new boolean[foeSide.lanes.length];
                slotAction = new int[foeSide.lanes.length];
                slotCooldown = new int[foeSide.lanes.length];
                targetSlots = new int[foeSide.lanes.length];
                stepLine = 4;
                int lastLane = foeSide.lanes.length - 1;
                int anyLane = 0;
                // The scan goes from the last lane down, so attackSlot ends on the lowest eligible
                // lane and lanes act in increasing order.
                for (; lastLane >= 0; lastLane--) {
                    stepLine = 5;
                    if (foeSide.lanes[lastLane].size() != 0) {
                        stepLine = 6;
                        if (foeSide.statusEffect[lastLane] != 3) {
                            stepLine = 7;
                            attackSlot = lastLane;
                            slotBusy[lastLane] = true;
                            slotCooldown[lastLane] = 10;
                            stepLine = 8;
                            Battler battler = (Battler) foeSide.lanes[lastLane].firstElement();
                            int[][] table = game.battlers[battler.kind].actionTable;
                            int tries = 0;
                            int action;
                            // A random table row is accepted when random(100) <= its weight; after
                            // 100 rejections action 0 is used. Row {2, 30} is kept on about 30% of
                            // draws.
                            while (true) {
                                if (100 < ++tries) {
                                    action = 0;
                                    break;
                                }
                                int pick = GameState.random(table.length);
                                if (GameState.random(100) <= table[pick][1]) {
                                    action = table[pick][0];
                                    break;
                                }
                            }
                            // A jobId 1 Battler flees (action 4) unless some player unit has
                            // attack 5, HP and rarity 1 or 3. During a taunt (actionType 6) such a
                            // unit is ignored 80% of the time, so the Battler flees more often.
                            if (battler.jobId == 1) {
                                int hasRecovery = 0;
                                for (int idx = 0; idx < game.units.length; idx++) {
                                    Unit unit = game.units[idx];
                                    if (unit.attack == 5 && unit.getHp() > 0 && (unit.rarity == 1 || unit.rarity == 3)) {
                                        hasRecovery = 1;
                                    }
                                }
                                if (actionType == 6) {
                                    if (GameState.random(100) <= 80) {
                                        hasRecovery = 0;
                                    }
                                }
                                if (hasRecovery == 0) {
                                    action = 4;
                                }
                            }
                            stepLine = 9;
                            slotAction[lastLane] = action;
                            stepLine = 10;
                            int status;
                            // The animation form follows the action: 2 for actions 0 and 5, 5 for
                            // action 1 and 0 otherwise. Every Battler and the leader of the lane
                            // restart it at frame 0.
                            if (action != 0 && action != 5) {
                                status = 0;
                            } else {
                                stepLine = 11;
                                stepLine = 12;
                                status = 2;
                            }
                            if (action == 1) {
                                status = 5;
                            }
                            for (int idx = 0; idx < lanes[lastLane].size(); idx++) {
                                Battler b = (Battler) lanes[lastLane].elementAt(idx);
                                b.defaultForm = status;
                                b.animFrame = 0;
                            }
                            if (leaders[lastLane] != null) {
                                leaders[lastLane].defaultForm = status;
                                leaders[lastLane].animFrame = 0;
                            }
                            anyLane = 1;
                        }
                    }
                }
                // When no foe lane can act, the turn ends at once.
                if (anyLane == 0) {
                    return z;
                }
                attackPhase = 1;
            } else if (attackPhase == 1) {
                if (slotAction[attackSlot] != 0 && slotAction[attackSlot] != 5) {
                    if (slotAction[attackSlot] != 2 && slotAction[attackSlot] != 3) {
                        if (slotAction[attackSlot] == 4) {
                            if (fleeStep == 0) {
                                Battler battler = (Battler) foeSide.lanes[attackSlot].firstElement();
                                game.addMessage(GameState.formatText("<0>\u306f\u9003\u3052\u51fa\u3057\u305f", battler.title));
                                fleeStep = 1;
                            } else if (fleeStep == 1) {
                                Battler battler = (Battler) foeSide.lanes[attackSlot].firstElement();
                                // A fleeing Battler moves 8 pixels left per call and is removed
                                // once it passes the screen's left edge.
                                battler.screenX -= 8;
                                if (battler.screenX < game.screenOffset.x / 4096) {
                                    fleeStep = 0;
                                    foeSide.lanes[attackSlot].removeElementAt(0);
                                    slotBusy[attackSlot] = false;
                                    int found = 0;
                                    // The lowest lane still busy acts next, after a reposition,
                                    // refresh, 2-tick delay and status wait inserted at the head
                                    // of commandQueue.
                                    for (int idx = 0; idx < slotBusy.length; idx++) {
                                        if (slotBusy[idx]) {
                                            attackSlot = idx;
                                            insertSeparatorAt(0);
                                            insertRecover(1);
                                            insertDelay(2, 2);
                                            insertStatusAt(3, 0);
                                            found = 1;
                                            break;
                                        }
                                    }
                                    // Play continues with the next lane only while the player side
                                    // has units; otherwise the turn ends.
                                    if (found != 0 && ownSide.countRemaining() > 0) {
                                        return false;
                                    }
                                    attackPhase = 0;
                                    return z;
                                }
                            }
                        } else if (slotAction[attackSlot] == 1) {
                            // Guarding steps the lane's animation frames; any Battler reaching
                            // frame 2 triggers the guard message.
                            Vector laneQueue = foeSide.lanes[attackSlot];
                            int hitTwice = 0;
                            for (int idx = 0; idx < laneQueue.size(); idx++) {
                                Battler battler = (Battler) laneQueue.elementAt(idx);
                                battler.animFrame++;
                                hitTwice = battler.animFrame == 2 ? 1 : hitTwice;
                            }
                            if (leaders[attackSlot] != null) {
                                leaders[attackSlot].animFrame++;
                            }
                            if (hitTwice != 0) {
                                Battler battler = (Battler) foeSide.lanes[attackSlot].firstElement();
                                game.addMessage(GameState.formatText("<0>\u306f\u8eab\u3092\u5b88\u3063\u3066\u3044\u308b", battler.title));
                            }
                            Battler battler = (Battler) laneQueue.firstElement();
                            if (battler.getCurrentTile().getFrameCount() <= battler.animFrame) {
                                if (leaders[attackSlot] != null) {
                                    leaders[attackSlot].defaultForm = 0;
                                    leaders[attackSlot].lastTarget = Integer.MIN_VALUE;
                                    leaders[attackSlot].animFrame = 0;
                                }
                                for (int idx = 0; idx < laneQueue.size(); idx++) {
                                    Battler b = (Battler) laneQueue.elementAt(idx);
                                    b.animFrame = 0;
                                    b.lastTarget = Integer.MIN_VALUE;
                                    b.defaultForm = 0;
                                }
                                // Guarding sets the lane's guard to 2, so reduceDamage cuts damage
                                // to that lane to an eighth while it is positive.
                                foeSide.guardTurns[attackSlot] = 2;
                                slotBusy[attackSlot] = false;
                                int found = 0;
                                for (int idx = 0; idx < slotBusy.length; idx++) {
                                    if (slotBusy[idx]) {
                                        attackSlot = idx;
                                        insertSeparatorAt(0);
                                        insertRecover(1);
                                        insertDelay(2, 2);
                                        insertStatusAt(3, 0);
                                        found = 1;
                                        break;
                                    }
                                }
                                if (found != 0 && ownSide.countRemaining() > 0) {
                                    return false;
                                }
                                attackPhase = 0;
                                return z;
                            }
                        }
                    } else {
                        // Cooldown starts at 10 and counts down once per call, so the effect is
                        // queued on the 11th call.
                        slotCooldown[attackSlot]--;
                        if (slotCooldown[attackSlot] >= 0) {
                            return false;
                        }
                        if (slotBusy[attackSlot]) {
                            Battler battler = (Battler) foeSide.lanes[attackSlot].firstElement();
                            // Action 2 is described with label 4 and action 3 with label 5.
                            int label = slotAction[attackSlot] != 3 ? 4 : i;
                            game.addMessage(Combatant.describeAction(battler.title, label, true, 0));
                            slotBusy[attackSlot] = false;
                            // The effect is queued on foeSide, whose lane holds this Battler. The
                            // action code becomes the tier that per-lane opcode 11 uses to pick
                            // the status it tries to inflict.
                            foeSide.queueHitEffect(attackSlot, attackSlot, slotAction[attackSlot]);
                        }
                        // The lane finishes once foeSide's lane queues are empty, meaning the
                        // effect sequence has run.
                        if (foeSide.totalQueued() == 0) {
                            slotBusy[attackSlot] = false;
                            int found = 0;
                            for (int idx = 0; idx < slotBusy.length; idx++) {
                                if (slotBusy[idx]) {
                                    attackSlot = idx;
                                    insertSeparatorAt(0);
                                    insertRecover(1);
                                    insertDelay(2, 2);
                                    insertStatusAt(3, 0);
                                    found = 1;
                                    break;
                                }
                            }
                            if (found != 0 && ownSide.countRemaining() > 0) {
                                return false;
                            }
                            attackPhase = 0;
                            return z;
                        }
                    }
                } else {
                    // Actions 0 and 5 step the lane's attack animation one frame per call, with
                    // the leader in step.
                    stepLine = 13;
                    Vector laneQueue = lanes[attackSlot];
                    for (int idx = 0; idx < laneQueue.size(); idx++) {
                        ((Battler) laneQueue.elementAt(idx)).animFrame++;
                    }
                    if (leaders[attackSlot] != null) {
                        leaders[attackSlot].animFrame++;
                    }
                    stepLine = 14;
                    Battler battler = (Battler) laneQueue.firstElement();
                    Sprite tile = battler.getCurrentTile();
                    stepLine = 15;
                    // After the last frame every Battler returns to form 0 and the next busy lane
                    // is scheduled.
                    if (tile.getFrameCount() <= battler.animFrame) {
                        stepLine = 16;
                        if (leaders[attackSlot] != null) {
                            leaders[attackSlot].defaultForm = 0;
                            leaders[attackSlot].lastTarget = Integer.MIN_VALUE;
                            leaders[attackSlot].animFrame = 0;
                        }
                        for (int idx2 = 0; idx2 < laneQueue.size(); idx2++) {
                            Battler b = (Battler) laneQueue.elementAt(idx2);
                            b.animFrame = 0;
                            b.lastTarget = Integer.MIN_VALUE;
                            b.defaultForm = 0;
                        }
                        readyFlags[attackSlot] = 0;
                        stepLine = 17;
                        slotBusy[attackSlot] = false;
                        stepLine = 18;
                        int found = 0;
                        int hitSlot = attackSlot;
                        for (int idx = 0; idx < slotBusy.length; idx++) {
                            if (slotBusy[idx]) {
                                attackSlot = idx;
                                stepLine = 19;
                                insertRecover(0);
                                insertSeparatorAt(1);
                                stepLine = 20;
                                int lead;
                                // If the player lane this attacker hit is no longer alive, an
                                // extra scroll check is inserted after the reposition.
                                if (!ownSide.alive[targetSlots[hitSlot]]) {
                                    insertCheckAt(2);
                                    lead = 3;
                                } else {
                                    lead = 2;
                                }
                                stepLine = 21;
                                int next = lead + 1;
                                insertRecover(lead);
                                insertDelay(next, 2);
                                insertStatusAt(next + 1, 0);
                                found = 1;
                                break;
                            }
                        }
                        stepLine = 22;
                        if (found != 0 && !ownSide.isFinished()) {
                            return false;
                        }
                        stepLine = 23;
                        attackPhase = 0;
                        return z;
                    }
                    stepLine = 24;
                    int[] frame = tile.getPart(battler.animFrame, 0);
                    stepLine = 25;
                    // A part whose entry 1 is -99 marks the strike frame, so damage happens on
                    // that frame only.
                    if (frame[1] == -99) {
                        int preferOwn;
                        if (slotAction[attackSlot] == 0) {
                            preferOwn = 1;
                        } else {
                            preferOwn = 0;
                        }
                        stepLine = 26;
                        game.playSound(8);
                        // The victim is a random player lane, or the last non-empty one if that
                        // lane is empty.
                        int victim = GameState.random(ownSide.lanes.length);
                        if (victim >= ownSide.lanes.length || ownSide.lanes[victim].size() <= 0) {
                            for (int idx3 = 0; idx3 < ownSide.lanes.length; idx3++) {
                                if (ownSide.lanes[idx3].size() > 0) {
                                    victim = idx3;
                                }
                            }
                        }
                        stepLine = 27;
                        targetSlots[attackSlot] = victim;
                        if (preferOwn != 0) {
                            // Only action 0 can deal damage, and the victim dodges on random(100)
                            // <= maxUnits plus 40 while boosted. With maxUnits 10 and a boost the
                            // dodge needs a roll up to 50; action 5 always shows the dodge.
                            int guardRoll = ownSide.boostTurns[victim] > 0 ? 40 : 0;
                            if (GameState.random(100) <= guardRoll + ownSide.maxUnits()) {
                                preferOwn = 0;
                            }
                        }
                        if (preferOwn != 0) {
                            stepLine = 28;
                            int damage = ownSide.reduceDamage(victim, battler.rollDamage());
                            int hit;
                            // Foe strikes crit on random(100) <= 1, doubling the rolled damage
                            // after the guard reduction.
                            if (GameState.random(100) <= 1) {
                                game.addMessage("\u30af\u30ea\u30c6\u30a3\u30ab\u30eb\u30d2\u30c3\u30c8\uff01");
                                damage *= 2;
                                hit = 0;
                            } else {
                                hit = 1;
                            }
                            String message = GameState.formatCount("\u30ab\u30a4\u30ed\u304f\u3093\u306b <0>\u306e\u30c0\u30e1\u30fc\u30b8", damage);
                            stepLine = 29;
                            game.addMessage(message);
                            // The damage is queued on the player lane as per-lane opcode 9 with
                            // source 0, so it can be absorbed by an inactive shield flag.
                            ownSide.addDamage(victim, damage, 0);
                            stepLine = 30;
                            Human human = (Human) ownSide.lanes[victim].firstElement();
                            stepLine = 31;
                            game.queueCountUp(damage, 0, (byte) hit, (int) human.posX, (int) human.posY - 9);
                            stepLine = 32;
                        } else {
                            game.addMessage("\u30ab\u30a4\u30ed\u304f\u3093\u306f\u83ef\u9e97\u306b\u3088\u3051\u305f");
                            Vector victims = ownSide.lanes[victim];
                            for (int idx4 = 0; idx4 < victims.size(); idx4++) {
                                ((Human) victims.elementAt(idx4)).setOverrideAnim(76);
                            }
                        }
                    }
                }
            }
            return false;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Speed-ordered alternative to stepAction, used when tactic is 1 with skillId 0. Each player
     * lane and each foe lane acts once per round, fastest first, and the method returns true when
     * the round ends, when either side has nothing to fight with, or after an exception.
     */
    private boolean stepFormation() {
        boolean z = true;
        stepKind = 15;
        stepPhase = formationStep;
        stepLine = -1;
        stepDetail = -1;
        try {
            if (formationStep == 0) {
                stepLine = 0;
                int ownCount = 0;
                for (int idx = 0; idx < ownSide.lanes.length; idx++) {
                    // Player lanes count when countInRow > 0, foe lanes when their list is not
                    // empty.
                    ownCount = ownSide.countInRow(idx) > 0 ? ownCount + 1 : ownCount;
                }
                stepLine = 1;
                int foeCount = 0;
                for (int idx2 = 0; idx2 < foeSide.lanes.length; idx2++) {
                    if (foeSide.lanes[idx2].size() > 0) {
                        foeCount++;
                    }
                }
                stepLine = 2;
                if (ownCount == 0 || foeCount == 0) {
                    return z;
                }
                stepLine = 3;
                targetSlotsB = new int[foeSide.lanes.length];
                turnOrder = new Vector();
                stepLine = 4;
                // With equal counts, the k-th occupied player lane is paired with the k-th
                // occupied foe lane. Facing lanes form one entry led by the faster side, with solo
                // 0 so both act; lanes at different indexes get separate solo entries.
                if (ownCount == foeCount) {
                    int i2 = 0;
                    int i3 = 0;
                    int i4 = 0;
                    int i5 = 0;
                    while (ownCount != i3 || ownCount != i2) {
                        for (; i5 < ownSide.lanes.length && ownSide.lanes[i5].size() == 0; i5++) {
                        }
                        for (; i4 < foeSide.lanes.length && foeSide.lanes[i4].size() == 0; i4++) {
                        }
                        Battler battler = (Battler) foeSide.lanes[i4].firstElement();
                        if (i5 == i4) {
                            if (battler.agility <= calcAttack(i5)) {
                                turnOrder.addElement(new int[]{0, i5, calcAttack(i5), 0});
                            } else {
                                turnOrder.addElement(new int[]{1, i4, battler.agility, 0});
                            }
                        } else if (battler.agility <= calcAttack(i5)) {
                            turnOrder.addElement(new int[]{0, i5, calcAttack(i5), 1});
                            turnOrder.addElement(new int[]{1, i4, battler.agility, 1});
                        } else {
                            turnOrder.addElement(new int[]{1, i4, battler.agility, 1});
                            turnOrder.addElement(new int[]{0, i5, calcAttack(i5), 1});
                        }
                        i2++;
                        i3++;
                        i4++;
                        i5++;
                    }
                } else if (foeCount < ownCount) {
                    for (int idx3 = 0; idx3 < ownSide.lanes.length; idx3++) {
                        if (ownSide.lanes[idx3].size() > 0) {
                            if (idx3 < foeSide.lanes.length && foeSide.lanes[idx3].size() > 0) {
                                Battler battler = (Battler) foeSide.lanes[idx3].firstElement();
                                if (battler.agility <= calcAttack(idx3)) {
                                    turnOrder.addElement(new int[]{0, idx3, calcAttack(idx3), 0});
                                } else {
                                    turnOrder.addElement(new int[]{1, idx3, battler.agility, 0});
                                }
                            } else {
                                // An unopposed lane gets speed Integer.MAX_VALUE, which puts it at
                                // the front after sorting.
                                turnOrder.addElement(new int[]{0, idx3, Integer.MAX_VALUE, 1});
                            }
                        } else {
                            // An empty player index adds a foe entry for that index even when the
                            // foe lane is also empty; phase 3 then skips it.
                            turnOrder.addElement(new int[]{1, idx3, Integer.MAX_VALUE, 1});
                        }
                    }
                } else {
                    for (int idx3 = 0; idx3 < foeSide.lanes.length; idx3++) {
                        if (foeSide.lanes[idx3].size() > 0) {
                            if (idx3 < ownSide.lanes.length && ownSide.lanes[idx3].size() > 0) {
                                Battler battler = (Battler) foeSide.lanes[idx3].firstElement();
                                if (battler.agility <= calcAttack(idx3)) {
                                    turnOrder.addElement(new int[]{0, idx3, calcAttack(idx3), 0});
                                } else {
                                    turnOrder.addElement(new int[]{1, idx3, battler.agility, 0});
                                }
                            } else {
                                turnOrder.addElement(new int[]{1, idx3, Integer.MAX_VALUE, 1});
                            }
                        } else {
                            turnOrder.addElement(new int[]{0, idx3, Integer.MAX_VALUE, 1});
                        }
                    }
                }
                stepLine = 5;
                // order turns by speed, fastest first
                for (int idx3 = 0; idx3 < turnOrder.size() - 1; idx3++) {
                    for (int idx2 = turnOrder.size() - 1; idx2 > idx3; idx2--) {
                        int[] first = (int[]) turnOrder.elementAt(idx3);
                        int[] second = (int[]) turnOrder.elementAt(idx2);
                        if (first[2] < second[2]) {
                            turnOrder.setElementAt(second, idx3);
                            turnOrder.setElementAt(first, idx2);
                        }
                    }
                }
                stepLine = 6;
                turnIndex = 0;
                turnDone = new boolean[2];
                turnDone[0] = false;
                turnDone[1] = false;
                // The first entry's actor decides whether the round opens with the player (phase
                // 1) or the foe (phase 3).
                int[] is = (int[]) turnOrder.elementAt(turnIndex);
                stepLine = 7;
                if (is[0] == 0) {
                    formationStep = 1;
                } else {
                    formationStep = 3;
                }
            } else if (formationStep == 1) {
                int[] is = (int[]) turnOrder.elementAt(turnIndex);
                turnDone[0] = true;
                // The player lane acts only if it has figures, foes remain and it is not under
                // status 3; otherwise phase 5 moves on.
                if (is[1] < ownSide.lanes.length && ownSide.countInRow(is[1]) > 0 && foeSide.countRemaining() > 0 && ownSide.statusEffect[is[1]] != 3) {
                    Skill skill = game.skills[skillId];
                    pendingSkill = new Skill(skill);
                    int rank = pendingSkill.rank;
                    int chance = boostTurns[is[1]] > 0 ? 50 : rank;
                    // The crit is rolled before the skill plays, with chance 50 while boosted, and
                    // stored in forwardOnly for the hit frame.
                    if (GameState.random(100) <= chance) {
                        pendingSkill.forwardOnly = true;
                    }
                    pendingSkill.setup(ownSide.lanes[is[1]], 0, 0, 0, 0, is[1], boostTurns[is[1]] > 0);
                    formationStep = 2;
                } else {
                    formationStep = 5;
                }
            } else if (formationStep == 2) {
                int[] is = (int[]) turnOrder.elementAt(turnIndex);
                int result = pendingSkill.update(ownSide.lanes[is[1]], ownSide, foeSide, is[1]);
                // When the skill finishes, the lane's idle animation is restored and a refresh,
                // reposition, refresh, 2-tick delay, status wait and scroll check are inserted
                // ahead of opcode 0.
                if (result == 2) {
                    applyStatus(is[1]);
                    insertRecover(0);
                    insertSeparatorAt(1);
                    insertRecover(2);
                    insertDelay(3, 2);
                    insertStatusAt(4, 0);
                    insertCheckAt(5);
                    turnDone[0] = true;
                    formationStep = 5;
                } else if (result == 1) {
                    addEnergy(is[1], 5);
                    game.playSound(9);
                    int i = is[1];
                    // As in stepAction, the hit goes to the facing foe lane, or to the last
                    // non-empty one.
                    if (is[1] < foeSide.lanes.length && foeSide.lanes[is[1]].size() > 0) {
                        i = is[1];
                    } else {
                        for (int idx2 = 0; idx2 < foeSide.lanes.length; idx2++) {
                            if (foeSide.lanes[idx2].size() > 0) {
                                i = idx2;
                            }
                        }
                    }
                    int damage = foeSide.reduceDamage(i, calcDamage(pendingSkill.sheetId, is[1]));
                    int hit;
                    if (pendingSkill.forwardOnly) {
                        game.addMessage("\u30af\u30ea\u30c6\u30a3\u30ab\u30eb\u30d2\u30c3\u30c8\uff01");
                        damage *= 2;
                        hit = 0;
                    } else {
                        hit = 1;
                    }
                    foeSide.lanes[i].size();
                    Battler battler = (Battler) foeSide.lanes[i].firstElement();
                    String message = 1 < foeSide.lanes[i].size()
                            ? GameState.formatText("<0>\u305f\u3061\u306b <1>\u306e\u30c0\u30e1\u30fc\u30b8", battler.title + "\t" + damage)
                            : GameState.formatText("<0>\u306b <1>\u306e\u30c0\u30e1\u30fc\u30b8", battler.title + "\t" + damage);
                    game.addMessage(message);
                    game.queueCountUp(damage, 1, (byte) hit, battler.screenX, battler.screenY - 9);
                    foeSide.addDamage(i, damage, 0);
                }
            } else if (formationStep == 3) {
                // The foe's turn picks an action from its table as stepAttack does, but without
                // the jobId 1 flee rule.
                enemyFleeStep = 0;
                int[] is = (int[]) turnOrder.elementAt(turnIndex);
                turnDone[1] = true;
                if (is[1] < foeSide.lanes.length && foeSide.lanes[is[1]].size() > 0 && ownSide.countRemaining() > 0 && foeSide.statusEffect[is[1]] != 3) {
                    Battler battler = (Battler) foeSide.lanes[is[1]].firstElement();
                    int[][] table = game.battlers[battler.kind].actionTable;
                    int tries = 0;
                    int action;
                    while (true) {
                        if (100 < ++tries) {
                            action = 0;
                            break;
                        }
                        int pick = GameState.random(table.length);
                        if (GameState.random(100) <= table[pick][1]) {
                            action = table[pick][0];
                            break;
                        }
                    }
                    enemyAction = action;
                    int form;
                    if (action != 0 && action != 5) {
                        form = 0;
                    } else {
                        Vector laneQueue = foeSide.lanes[is[1]];
                        for (int idx = 0; idx < laneQueue.size(); idx++) {
                            Battler b = (Battler) laneQueue.elementAt(idx);
                            b.defaultForm = 2;
                            b.animFrame = 0;
                        }
                        form = 2;
                    }
                    // Actions 2 and 3 queue their effect at once; phase 4 then waits for foeSide's
                    // lane queues to empty.
                    if (action == 2 || action == 3) {
                        int label = action == 3 ? 5 : 4;
                        game.addMessage(Combatant.describeAction(battler.title, label, true, 0));
                        foeSide.queueHitEffect(is[1], is[1], action);
                    }
                    if (action == 1) {
                        form = 5;
                        Vector laneQueue = foeSide.lanes[is[1]];
                        for (int idx = 0; idx < laneQueue.size(); idx++) {
                            Battler b = (Battler) laneQueue.elementAt(idx);
                            b.defaultForm = 5;
                            b.animFrame = 0;
                        }
                    }
                    if (foeSide.leaders[is[1]] != null) {
                        foeSide.leaders[is[1]].defaultForm = form;
                        foeSide.leaders[is[1]].animFrame = 0;
                    }
                    formationStep = 4;
                } else {
                    formationStep = 5;
                }
            } else if (formationStep == 4) {
                int[] is = (int[]) turnOrder.elementAt(turnIndex);
                // Phase 4 plays the action chosen in phase 3: action 4 runs away, action 1 guards,
                // actions 2 and 3 wait for the effect, and 0 and 5 animate an attack.
                if (enemyAction != 0 && enemyAction != 5) {
                    if (enemyAction != 2 && enemyAction != 3) {
                        if (enemyAction == 4) {
                            if (enemyFleeStep == 0) {
                                Battler battler = (Battler) foeSide.lanes[is[1]].firstElement();
                                game.addMessage(GameState.formatText("<0>\u306f\u9003\u3052\u51fa\u3057\u305f", battler.title));
                                enemyFleeStep = 1;
                            } else if (enemyFleeStep == 1) {
                                Battler battler = (Battler) foeSide.lanes[is[1]].firstElement();
                                battler.screenX -= 8;
                                if (battler.screenX < game.screenOffset.x / 4096) {
                                    enemyFleeStep = 0;
                                    foeSide.lanes[is[1]].removeElementAt(0);
                                    insertSeparatorAt(0);
                                    insertRecover(1);
                                    insertDelay(2, 2);
                                    insertStatusAt(3, 0);
                                    formationStep = 5;
                                }
                            }
                        } else if (enemyAction == 1) {
                            Vector laneQueue = foeSide.lanes[is[1]];
                            int hitTwice = 0;
                            for (int idx = 0; idx < laneQueue.size(); idx++) {
                                Battler battler = (Battler) laneQueue.elementAt(idx);
                                battler.animFrame++;
                                hitTwice = battler.animFrame == 2 ? 1 : hitTwice;
                            }
                            if (foeSide.leaders[is[1]] != null) {
                                foeSide.leaders[is[1]].animFrame++;
                            }
                            if (hitTwice != 0) {
                                Battler battler = (Battler) foeSide.lanes[is[1]].firstElement();
                                game.addMessage(GameState.formatText("<0>\u306f\u8eab\u3092\u5b88\u3063\u3066\u3044\u308b", battler.title));
                            }
                            Battler battler = (Battler) laneQueue.firstElement();
                            if (battler.getCurrentTile().getFrameCount() <= battler.animFrame) {
                                if (foeSide.leaders[is[1]] != null) {
                                    foeSide.leaders[is[1]].defaultForm = 0;
                                    foeSide.leaders[is[1]].lastTarget = Integer.MIN_VALUE;
                                    foeSide.leaders[is[1]].animFrame = 0;
                                }
                                for (int idx3 = 0; idx3 < laneQueue.size(); idx3++) {
                                    Battler b = (Battler) laneQueue.elementAt(idx3);
                                    b.animFrame = 0;
                                    b.lastTarget = Integer.MIN_VALUE;
                                    b.defaultForm = 0;
                                }
                                foeSide.guardTurns[is[1]] = 2;
                                insertSeparatorAt(0);
                                insertRecover(1);
                                insertDelay(2, 2);
                                insertStatusAt(3, 0);
                                formationStep = 5;
                            }
                        }
                    } else if (foeSide.totalQueued() == 0) {
                        insertSeparatorAt(0);
                        insertRecover(1);
                        insertDelay(2, 2);
                        insertStatusAt(3, 0);
                        formationStep = 5;
                    }
                } else {
                    Vector laneQueue = foeSide.lanes[is[1]];
                    for (int idx2 = 0; idx2 < laneQueue.size(); idx2++) {
                        ((Battler) laneQueue.elementAt(idx2)).animFrame++;
                    }
                    if (foeSide.leaders[is[1]] != null) {
                        foeSide.leaders[is[1]].animFrame++;
                    }
                    Battler battler = (Battler) laneQueue.firstElement();
                    Sprite tile = battler.getCurrentTile();
                    if (tile.getFrameCount() <= battler.animFrame) {
                        if (foeSide.leaders[is[1]] != null) {
                            foeSide.leaders[is[1]].defaultForm = 0;
                            foeSide.leaders[is[1]].lastTarget = Integer.MIN_VALUE;
                            foeSide.leaders[is[1]].animFrame = 0;
                        }
                        for (int idx3 = 0; idx3 < laneQueue.size(); idx3++) {
                            Battler b = (Battler) laneQueue.elementAt(idx3);
                            b.animFrame = 0;
                            b.lastTarget = Integer.MIN_VALUE;
                            b.defaultForm = 0;
                        }
                        insertRecover(0);
                        insertSeparatorAt(1);
                        int idx;
                        // If the struck player lane died, a scroll check is inserted after the
                        // reposition.
                        if (!ownSide.alive[targetSlotsB[is[1]]]) {
                            insertCheckAt(2);
                            idx = 3;
                        } else {
                            idx = 2;
                        }
                        int next = idx + 1;
                        insertRecover(idx);
                        insertDelay(next, 2);
                        insertStatusAt(next + 1, 0);
                        formationStep = 5;
                    } else if (tile.getPart(battler.animFrame, 0)[1] == -99) {
                        game.playSound(8);
                        int preferOwn;
                        if (enemyAction == 0) {
                            preferOwn = 1;
                        } else {
                            preferOwn = 0;
                        }
                        // Victim choice, dodge and crit work as in stepAttack, but the struck lane
                        // is stored in targetSlotsB.
                        int victim = GameState.random(ownSide.lanes.length);
                        if (victim >= ownSide.lanes.length || ownSide.lanes[victim].size() <= 0) {
                            for (int idx4 = 0; idx4 < ownSide.lanes.length; idx4++) {
                                if (ownSide.lanes[idx4].size() > 0) {
                                    victim = idx4;
                                }
                            }
                        }
                        targetSlotsB[is[1]] = victim;
                        if (preferOwn != 0) {
                            int guardRoll = ownSide.boostTurns[victim] > 0 ? 40 : 0;
                            if (GameState.random(100) <= guardRoll + ownSide.maxUnits()) {
                                preferOwn = 0;
                            }
                        }
                        if (preferOwn != 0) {
                            int damage = ownSide.reduceDamage(victim, battler.rollDamage());
                            int hit;
                            if (GameState.random(100) <= 1) {
                                game.addMessage("\u30af\u30ea\u30c6\u30a3\u30ab\u30eb\u30d2\u30c3\u30c8\uff01");
                                damage *= 2;
                                hit = 0;
                            } else {
                                hit = 1;
                            }
                            String message = GameState.formatCount("\u30ab\u30a4\u30ed\u304f\u3093\u306b <0>\u306e\u30c0\u30e1\u30fc\u30b8", damage);
                            Human human = (Human) ownSide.lanes[victim].firstElement();
                            game.queueCountUp(damage, 0, (byte) hit, (int) human.posX, (int) human.posY - 9);
                            game.addMessage(message);
                            ownSide.addDamage(victim, damage, 0);
                        } else {
                            game.addMessage("\u30ab\u30a4\u30ed\u304f\u3093\u306f\u83ef\u9e97\u306b\u3088\u3051\u305f");
                            Vector victims = ownSide.lanes[victim];
                            for (int idx5 = 0; idx5 < victims.size(); idx5++) {
                                ((Human) victims.elementAt(idx5)).setOverrideAnim(76);
                            }
                        }
                    }
                }
            } else if (formationStep == 5 && canFight()) {
                // Phase 5 waits for canFight, then marks the opposing half done for solo entries
                // so the entry does not wait for an actor who does not play.
                int[] is = (int[]) turnOrder.elementAt(turnIndex);
                if (is[3] == 1) {
                    if (is[0] == 0) {
                        turnDone[1] = true;
                    }
                    if (is[0] == 1) {
                        turnDone[0] = true;
                    }
                }
                // When both halves are done the next entry starts; after the last entry
                // formationStep returns to 0 for the next round.
                if (turnDone[0] && turnDone[1]) {
                    turnIndex++;
                    if (turnIndex >= turnOrder.size()) {
                        formationStep = 0;
                        return z;
                    }
                    turnDone[1] = false;
                    turnDone[0] = false;
                    int[] is1 = (int[]) turnOrder.elementAt(turnIndex);
                    if (is1[0] == 0) {
                        formationStep = 1;
                    }
                    if (is1[0] == 1) {
                        formationStep = 3;
                    }
                } else {
                    if (turnDone[0]) {
                        formationStep = 3;
                    }
                    if (turnDone[1]) {
                        formationStep = 1;
                    }
                }
            }
            z = false;
        } catch (Exception e) {
            // An exception leaves z true, so the formation reports finished and restarts from
            // phase 0 next time.
            formationStep = 0;
        }
        return z;
    }

    /**
     * True only when both sides' lane queues are empty, no sprite effects run and the fixed-point
     * scroll offset equals scrollX * 4096.
     */
    private boolean canFight() {
        return ownSide.totalQueued() == 0 && foeSide.totalQueued() == 0 && game.countSpriteEffects() == 0 && game.scrollX * 4096 == game.screenOffset.x;
    }

    /**
     * Each call does one step, and the inserted 10-tick delays run from the head of commandQueue
     * before opcode 0 calls again. Returns true at once when foeSide has no Battler whose battlers
     * entry has special 1, and otherwise after its fourth call.
     */
    private boolean stepTaunt() {
        boolean z = false;
        if (tauntStep == 0) {
            if (foeSide.findLeader() == null) {
                z = true;
            } else {
                for (int idx = 0; idx < lanes.length; idx++) {
                    for (int idx2 = 0; idx2 < lanes[idx].size(); idx2++) {
                        ((Human) lanes[idx].elementAt(idx2)).setBaseAnim(84);
                    }
                }
                Battler leader = foeSide.findLeader();
                // The taunted leader loses 5 luck, never below 0, which lowers the ratio
                // stepCapture tests.
                leader.luck -= 5;
                if (leader.luck < 0) {
                    leader.luck = 0;
                }
                game.addMessage(GameState.formatText("\u30ab\u30a4\u30ed\u304f\u3093\u306f<0>\u306b\u307b\u307b\u3048\u3093\u3060", leader.title));
                tauntStep = 1;
            }
        } else if (tauntStep == 1) {
            insertDelay(0, 10);
            tauntStep = 2;
        } else if (tauntStep == 2) {
            Battler leader = foeSide.findLeader();
            game.addMessage(GameState.formatText("<0>\u306f\u5c11\u3057\u6c17\u304c\u3086\u308b\u3093\u3060", leader.title));
            insertDelay(0, 10);
            tauntStep = 3;
        } else {
            tauntStep = 0;
            z = true;
        }
        return z;
    }

    /**
     * Sums calcAttack over ownSide's occupied lanes, using this instance's speed and intelligence
     * arrays.
     */
    public final int totalAttackPower() {
        int i = 0;
        stepKind = 0;
        stepPhase = -1;
        stepLine = -1;
        stepDetail = -1;
        int total = 0;
        for (; i < ownSide.lanes.length; i++) {
            if (ownSide.lanes[i].size() > 0) {
                total += calcAttack(i);
            }
        }
        return total;
    }

    /**
     * Sizes all stat arrays for the Human side and starts each lane's energy at the player's regen
     * rate, capped at maxEnergy: capacity 100 with rate 120 starts at 100.
     */
    public final void init(int count) {
        stepKind = 2;
        stepPhase = -1;
        stepLine = -1;
        stepDetail = -1;
        slotCapacity = new int[count];
        attackStat = new int[count];
        speedStat = new int[count];
        intelligenceStat = new int[count];
        pendingDamage = new int[count];
        maxEnergy = game.player.capacity();
        energy = new int[count];
        boostTurns = new int[count];
        for (int idx = 0; idx < energy.length; idx++) {
            energy[idx] = game.player.regenRate;
            if (maxEnergy <= energy[idx]) {
                energy[idx] = maxEnergy;
            }
        }
        running = 1;
        capturedList = new Vector();
        maxHp = new int[count];
        totalHp = new int[count];
        maxTotalHp = new int[count];
        rowCounts = new int[count];
        rowState = new int[count];
        skills = new Skill[count];
        for (int idx = 0; idx < rowState.length; idx++) {
            rowState[idx] = 2;
        }
        initArrays(0, count);
    }

    /**
     * Per-lane opcode 1 holds the lane for ticks calls; a value of 1 or less ends after one call.
     */
    public final void queueLockTicks(int lane, int ticks) {
        commandQueues[lane].addElement(new int[]{1, ticks});
    }

    /**
     * Queues per-lane opcode 9. Source 0 marks an attack, which can be absorbed by an inactive
     * shield flag; the status tick passes 1 and recoil passes 2.
     */
    public final void addDamage(int lane, int amount, int source) {
        commandQueues[lane].addElement(new int[]{9, amount, source});
    }

    /**
     * As the callers use it, the value after the lane is the effect index for game.queueEffect,
     * followed by x and y. The trailing 2 is passed as queueEffect's fourth argument, and
     * queueSoundEffect passes 1 there instead.
     */
    public final void queueAnimation(int lane, int x, int y, int frame) {
        commandQueues[lane].addElement(new int[]{3, x, y, frame, 2});
    }

    /**
     * Both instances must receive the same pair, since methods on either instance read ownSide as
     * the Human side and foeSide as the Battler side.
     */
    public final void bindSides(BattleSide own, BattleSide foe) {
        ownSide = own;
        foeSide = foe;
    }

    public final void draw(Colors graphics) {
        stepKind = 8;
        stepPhase = -1;
        stepLine = -1;
        stepDetail = -1;
        if (side == 0) {
            stepLine = 0;
            // Lanes are drawn from the last to the first, so lane 0 ends on top. Only Humans with
            // mode 0 are drawn; new figures spawned by healing stay hidden until revealed.
            for (int lane = lanes.length - 1; lane >= 0; lane--) {
                stepLine = 1;
                for (int idx = 0; idx < lanes[lane].size(); idx++) {
                    Human human = (Human) lanes[lane].elementAt(idx);
                    if (human.mode == 0) {
                        stepLine = 2;
                        int frame = human.animFrame;
                        int animIndex = human.getAnimIndex();
                        stepLine = 3;
                        // Animations 6, 52 and 53 use the shared frame counters instead of each
                        // Human's own frame.
                        if (animIndex == 6) {
                            frame = frame6;
                        }
                        if (animIndex == 52) {
                            frame = frame52;
                        }
                        if (animIndex == 53) {
                            frame = frame53;
                        }
                        stepLine = 4;
                        // A boosted lane draws the overlay under the figure, except for animation
                        // 69. For 73 and 76 the overlay is placed from the figure's part geometry,
                        // mirrored for 73.
                        if (boostTurns[lane] > 0 && animIndex != 69) {
                            if (animIndex != 73 && animIndex != 76) {
                                stepLine = 6;
                                game.uiSprites.draw(graphics, (int) human.posX, (int) human.posY, 6, frameOverlay);
                            } else {
                                int flip = 0;
                                if (animIndex == 73) {
                                    flip = 1;
                                }
                                stepLine = 5;
                                int[] info = game.figureSprites.sprites[animIndex].getPart(frame, flip);
                                SpriteSet effects = game.uiSprites;
                                float x = (int) human.posX + info[6] + info[4] / 2;
                                int y = (int) human.posY + info[7];
                                effects.draw(graphics, x, info[5] + y, 6, frameOverlay);
                            }
                        }
                        stepLine = 7;
                        game.figureSprites.draw(graphics, (int) human.posX, (int) human.posY, animIndex, frame);
                    }
                }
            }
            stepLine = 8;
            for (int lane = lanes.length - 1; lane >= 0; lane--) {
                for (int idx = 0; idx < lanes[lane].size(); idx++) {
                    ((Human) lanes[lane].elementAt(idx)).drawOverlays(graphics);
                }
            }
            stepLine = 9;
            for (int idx = 0; idx < vehicles.size(); idx++) {
                ((Combatant) vehicles.elementAt(idx)).draw(graphics);
            }
            stepLine = 10;
            // The projectile icon is offset by sprite 20's part so the icon's anchor sits on the
            // flight point.
            if (projectile != null) {
                int[] info = game.uiSprites.sprites[20].getPart(0, 0);
                GameState.drawIcon(graphics, projectile[3], projectile[0] - info[2], projectile[1] - info[5]);
            }
            stepLine = 11;
            if (popup != null) {
                game.uiSprites.draw(graphics, popup[0], popup[1] - GameState.riseOffsets[popup[3]], 22, popup[2]);
            }
        }
        if (side == 1) {
            stepPhase = 0;
            stepLine = 0;
            for (int lane = lanes.length - 1; lane >= 0; lane--) {
                // Each lane's list is drawn with one extra step for the leader, which is drawn
                // last and so on top.
                for (int idx = 0; idx < lanes[lane].size() + 1; idx++) {
                    stepLine = 1;
                    Battler battler;
                    if (idx < lanes[lane].size()) {
                        battler = (Battler) lanes[lane].elementAt(idx);
                    } else if (leaders != null) {
                        battler = leaders[lane];
                    } else {
                        battler = null;
                    }
                    stepLine = 2;
                    if (battler != null) {
                        stepLine = 3;
                        Sprite tile = battler.getCurrentTile();
                        stepLine = 4;
                        int frameA;
                        int frameB;
                        // Form 2 draws layers 2 and 1, other forms layers 1 and 0. The lower layer
                        // comes from enemySprites image 0, and the upper from the Battler's own
                        // icon image.
                        if (battler.getActiveForm() == 2) {
                            frameA = 2;
                            frameB = 1;
                        } else {
                            frameA = 1;
                            frameB = 0;
                        }
                        stepLine = 5;
                        // Battlers with jobId 2 are drawn with status sprite 10 instead of their
                        // own images, and the try block skips a frame whose part cannot be read.
                        if (battler.jobId == 2) {
                            stepLine = 6;
                            if (!battler.ready) {
                                int v = battler.animFrame;
                                if (tile.getFrameCount() - 1 < v) {
                                    v = 0;
                                }
                                if (tile.getParts(v).length - 1 < frameA) {
                                    frameA = tile.getParts(v).length - 1;
                                }
                                try {
                                    int[] is = tile.getPart(v, frameA);
                                    SpriteSet animEffects = game.statusSprites;
                                    int screenX = battler.screenX;
                                    animEffects.draw(graphics, is[6] + screenX + 8, battler.screenY, 10, 0);
                                } catch (Exception e) {
                                }
                            } else {
                                int[] is = tile.getPart(0, frameA);
                                int[][] is1 = game.statusSprites.sprites[10].getParts(battler.animFrame);
                                for (int idx4 = 0; idx4 < is1.length; idx4++) {
                                    int[] is2 = is1[idx4];
                                    if (is2[1] != -1) {
                                        int i5 = battler.screenX + is[6] + 8;
                                        int i6 = is2[6] + i5;
                                        int u = battler.screenY;
                                        int i7 = is2[7] + u;
                                        // A part marked -9 shows the pending move's icon when one
                                        // is set.
                                        if (is2[1] == -9 && battler.pendingMove != Integer.MIN_VALUE) {
                                            GameState.drawIcon(graphics, battler.pendingMove, i6, i7);
                                        } else if (is2[1] >= 0) {
                                            graphics.drawRegion(game.statusSprites.images[is2[1]], i6, i7, is2[2], is2[3], is2[4], is2[5]);
                                        }
                                    }
                                }
                            }
                        } else {
                            // A Battler with a stepIndex shows its sequenceStep number bouncing
                            // above it, with sprite 72 placed 10 pixels per digit to its left.
                            if (battler.stepIndex != -1) {
                                int[] is = tile.getPart(battler.animFrame, frameA);
                                int i4 = battler.screenX + is[6] + is[4] / 2;
                                int u = battler.screenY;
                                int i5 = is[7] + u - 12;
                                GameState.drawBouncingDigits(graphics, "" + battler.sequenceStep, 30, i4 + 5, i5, Battler.STEP_TABLE, battler.stepIndex);
                                int i6 = 0;
                                if (battler.stepIndex - 2 >= 0 && battler.stepIndex - 2 < Battler.STEP_TABLE.length) {
                                    i6 = Battler.STEP_TABLE[battler.stepIndex - 2];
                                }
                                game.uiSprites.draw(graphics, i4 - (int) GameState.digitCount((long) battler.sequenceStep) * 10 - 5, i5 - i6, 72);
                            }
                            stepLine = 7;
                            int[] is = tile.getPart(battler.animFrame, frameB);
                            graphics.drawRegion(game.enemySprites.images[0], battler.screenX + is[6], battler.screenY + is[7], is[2], is[3], is[4], is[5]);
                            int[] is1 = tile.getPart(battler.animFrame, frameA);
                            graphics.drawRegion(game.enemySprites.images[battler.iconIndex], battler.screenX + is1[6], battler.screenY + is1[7], is1[2], is1[3], is1[4], is1[5]);
                            int i4 = battler.screenX + is1[6] + is1[4] + 4;
                            int i5 = battler.screenY + is1[7] + 4 - 2;
                            // Status icons show on the front Battler only while its lane is not
                            // flagged ready.
                            if (readyFlags[lane] == 0) {
                                if (idx == 0 && statusEffect[lane] == 2) {
                                    game.statusSprites.draw(graphics, i4, i5, 4, battler.animFrame);
                                }
                                if (idx == 0 && statusEffect[lane] == 3) {
                                    game.statusSprites.draw(graphics, i4, i5, 3, battler.animFrame);
                                }
                            }
                            // The gauge shows HP as a percent of the base: 30 of 120 draws 25, and
                            // negative HP draws 0.
                            if (idx == 0 && game.battlers[battler.kind].hidden == 0) {
                                int i6 = battler.hp * 100 / game.battlers[battler.kind].baseHp;
                                if (i6 <= 0) {
                                    i6 = 0;
                                }
                                game.player.drawGauge(graphics, battler.screenX + is1[6] + is1[4], battler.screenY - 15, i6);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Side 0 counts figures as ceil(totalHp / slotCapacity) per lane, skipping zero capacities: HP
     * 250 and 0 with capacity 100 give 3. Side 1 counts live Battlers. The result drives victory
     * and continuation checks throughout.
     */
    public final int countRemaining() {
        stepKind = 6;
        stepPhase = -1;
        stepLine = -1;
        stepDetail = -1;
        int remaining;
        if (side == 0) {
            remaining = 0;
            for (int unit = 0; unit < rowCounts.length; unit++) {
                if (slotCapacity[unit] != 0) {
                    int units = totalHp[unit] / slotCapacity[unit] + remaining;
                    remaining = (totalHp[unit] % slotCapacity[unit] != 0 ? 1 : 0) + units;
                }
            }
        } else {
            remaining = 0;
        }
        if (side == 1) {
            for (int lane = 0; lane < lanes.length; lane++) {
                Vector laneQueue = lanes[lane];
                for (int idx = 0; idx < laneQueue.size(); idx++) {
                    if (!((Battler) laneQueue.elementAt(idx)).dead) {
                        remaining++;
                    }
                }
            }
        }
        return remaining;
    }

    /**
     * Side-1 setup: allocates the leader array and the shared lane structures, but none of the
     * stat arrays.
     */
    public final void initLeaders(int count) {
        leaders = new Battler[count];
        initArrays(1, count);
    }

    /**
     * Per-lane opcode 4 calls advanceQueue toward this x once per tick until it returns 0.
     */
    public final void queueDrainAction(int lane, int amount) {
        commandQueues[lane].addElement(new int[]{4, amount});
    }

    /**
     * Per-lane opcode 16 plays a stat-up sequence: first picks the stat (0 attack, 1 speed, 2
     * energy, 3 intelligence) and second is the amount added and shown.
     */
    public final void queueFlashEffect(int lane, int first, int second) {
        commandQueues[lane].addElement(new int[]{16, first, second, 0});
    }

    public final void queueSoundEffect(int lane, int x, int y, int frame) {
        commandQueues[lane].addElement(new int[]{3, x, y, frame, 1});
    }

    /**
     * Total of pending per-lane commands; zero means updateQueues has nothing left for this side.
     */
    public final int totalQueued() {
        int total = 0;
        for (int idx = 0; idx < commandQueues.length; idx++) {
            total += commandQueues[idx].size();
        }
        return total;
    }

    /**
     * Side 0 returns ceil(totalHp / slotCapacity) for a lane with HP: 250 with capacity 100 gives
     * 3. Side 1 returns the list size, and Integer.MIN_VALUE for an out-of-range lane.
     */
    public final int countInRow(int unit) {
        int extra = 1;
        int result = 0;
        stepKind = 7;
        stepPhase = -1;
        stepLine = -1;
        stepDetail = -1;
        if (side == 0) {
            if (unit < totalHp.length && totalHp[unit] > 0) {
                result = totalHp[unit] / slotCapacity[unit] + 0 + (totalHp[unit] % slotCapacity[unit] == 0 ? 0 : extra);
            }
        } else {
            result = side == 1 && unit < lanes.length ? lanes[unit].size() : Integer.MIN_VALUE;
        }
        return result;
    }

    /**
     * Per-lane opcode 6 sets every Human in the lane to base animation target at frame 0.
     */
    public final void queueSetTarget(int lane, int target) {
        commandQueues[lane].addElement(new int[]{6, target});
    }

    /**
     * Most figures the lane can show: ceil(maxTotalHp / slotCapacity), or 0 on side 1 or for a
     * lane past the end.
     */
    public final int maxUnitsOfRow(int row) {
        int count = 0;
        if (side == 0 && row < maxTotalHp.length) {
            int base = maxTotalHp[row] / slotCapacity[row] + 0;
            if (maxTotalHp[row] % slotCapacity[row] != 0) {
                count = 1;
            }
            count += base;
        }
        return count;
    }

    /**
     * Per-lane opcode 12 heals the lane by amount percent of maxTotalHp; the -1 makes its first
     * step show the heal counter.
     */
    public final void queueRecoveryBar(int lane, int amount) {
        commandQueues[lane].addElement(new int[]{12, amount, -1, 0, 0, 0});
    }

    // runs the side-wide command queue; each command is an int[] whose first entry is the opcode
    public final boolean runQueue() {
        // Returns true only when commandQueue is empty, this side has no figures (the queue is
        // then cleared), or an escape has succeeded. Waiting commands return false with the
        // command still at the head, so the caller calls again next tick.
        stepKind = 9;
        stepPhase = -1;
        stepLine = -1;
        stepDetail = -1;
        int hasUnits = 0;
        int scan = 0;
        try {
            for (; scan < lanes.length; scan++) {
                if (lanes[scan].size() > 0) {
                    hasUnits = 1;
                }
            }
            // A side with no figures drops all its pending commands.
            if (commandQueue.size() != 0 && hasUnits != 0) {
                while (commandQueue.size() > 0) {
                    int[] cmd = (int[]) commandQueue.firstElement();
                    int opcode = cmd[0];
                    stepPhase = opcode;
                    stepLine = -1;
                    if (opcode == 0) {
                        if (side == 0) {
                            int formationTurn = 0;
                            // Attack actions finish their step method before queueRefresh; the
                            // true branch also marks the turn so opcode 19 is appended later.
                            if (actionType == 0) {
                                if (skillId == 0 && tactic == 1) {
                                    formationTurn = 1;
                                    if (!stepFormation()) {
                                        return false;
                                    }
                                } else if (!stepAction()) {
                                    return false;
                                }
                                queueRefresh();
                            }
                            if (actionType == 4) {
                                stepKind = 11;
                                stepPhase = skillPhase;
                                stepLine = -1;
                                stepDetail = -1;
                                int done;
                                if (skillPhase == 0) {
                                    skillCounter = 0;
                                    skillTimer = 15;
                                    // targetIndex packs a group and an index: 1002 is group 1,
                                    // index 2, where group 0 is a player lane and other groups a
                                    // vehicle.
                                    int targetGroup = targetIndex / 1000;
                                    int targetSlot = targetIndex % 1000;
                                    game.player.money -= game.skills[skillId].cost;
                                    game.addMessage(GameState.formatText("\u30ab\u30a4\u30ed\u304f\u3093\u306f<0>\u3092\u4f7f\u3063\u305f",
                                            game.skills[skillId].name));
                                    // A range-1 heal targets one player lane in group 0; other
                                    // groups are refueled in phase 1. Other ranges heal every lane
                                    // and refuel every vehicle at once.
                                    if (game.skills[skillId].range == 1) {
                                        if (targetGroup == 0) {
                                            ownSide.queueRecoveryBar(targetSlot, game.skills[skillId].power);
                                        }
                                        skillPhase = 1;
                                    } else {
                                        for (int idx = 0; idx < ownSide.lanes.length; idx++) {
                                            ownSide.queueRecoveryBar(idx, game.skills[skillId].power);
                                        }
                                        for (int idx = 0; idx < ownSide.vehicles.size(); idx++) {
                                            Combatant combatant = (Combatant) ownSide.vehicles.elementAt(idx);
                                            // Refuel is power percent of fuelMax, at least 1 and
                                            // capped at fuelMax: fuelMax 50 with power 30 adds 15.
                                            int refuel = combatant.fuelMax * game.skills[skillId].power / 100;
                                            if (refuel <= 0) {
                                                refuel = 1;
                                            }
                                            combatant.fuel += refuel;
                                            if (combatant.fuelMax <= combatant.fuel) {
                                                combatant.fuel = combatant.fuelMax;
                                            }
                                            game.addMessage(GameState.formatText("<0>\u306e\u71c3\u6599\u304c <1>\u56de\u5fa9\u3057\u305f",
                                                    combatant.name + "\t" + refuel));
                                            game.queueEffect(5, combatant.screenX, combatant.screenY, 1);
                                            if (combatant.fuel > 0) {
                                                combatant.animSet = 0;
                                            }
                                            skillTimer = 40;
                                        }
                                        skillPhase = 2;
                                    }
                                    done = 0;
                                } else if (skillPhase == 1) {
                                    // For a lane target, phase 1 waits until the heal's lane queue
                                    // has drained. A vehicle target is refueled by power / 10 here
                                    // instead.
                                    if (targetIndex / 1000 == 0) {
                                        if (ownSide.totalQueued() == 0) {
                                            skillPhase = 2;
                                        }
                                    } else {
                                        int refuel = game.skills[skillId].power / 10;
                                        Combatant combatant = (Combatant) ownSide.vehicles.elementAt(targetIndex % 1000);
                                        combatant.fuel += refuel;
                                        if (combatant.fuelMax <= combatant.fuel) {
                                            combatant.fuel = combatant.fuelMax;
                                        }
                                        game.addMessage(GameState.formatText("<0>\u306e\u71c3\u6599\u304c <1>\u56de\u5fa9\u3057\u305f",
                                                combatant.name + "\t" + refuel));
                                        game.queueEffect(5, combatant.screenX, combatant.screenY, 1);
                                        if (combatant.fuel > 0) {
                                            combatant.animSet = 0;
                                        }
                                        skillTimer = 40;
                                        skillPhase = 2;
                                    }
                                    done = 0;
                                } else if (skillPhase == 2) {
                                    // Phase 2 counts skillTimer down once per call, 15 for a lane
                                    // heal and 40 after refueling, before the action is done.
                                    skillTimer--;
                                    if (skillTimer <= 0) {
                                        skillPhase = 0;
                                        done = 1;
                                    } else {
                                        done = 0;
                                    }
                                } else {
                                    done = 0;
                                }
                                if (done == 0) {
                                    return false;
                                }
                            }
                            if (actionType == 1 && !stepCapture()) {
                                return false;
                            }
                            if (actionType == 2) {
                                if (!stepEscape()) {
                                    return false;
                                }
                                // A successful escape ends the battle for this side by clearing
                                // every pending command.
                                if (running == 0) {
                                    commandQueue.removeAllElements();
                                    return true;
                                }
                            }
                            if (actionType == 6 && !stepTaunt()) {
                                return false;
                            }
                            // After the player's action the tail of commandQueue gets a status
                            // wait, reposition, boost decrement, each vehicle's return to
                            // position, a refresh and a scroll check.
                            queueStatus(0);
                            queueSeparator();
                            commandQueue.addElement(new int[]{18});
                            for (int idx = 0; idx < ownSide.vehicles.size(); idx++) {
                                queueUnitAction(idx);
                            }
                            queueRefresh();
                            queueCheck();
                            // While foes remain, each vehicle with role 1 gets its attack phase
                            // and action, followed by refresh, reposition and status steps.
                            if (foeSide.countRemaining() > 0) {
                                for (int idx = 0; idx < vehicles.size(); idx++) {
                                    if (((Combatant) vehicles.elementAt(idx)).role == 1) {
                                        queueUnitPhase(idx);
                                        queueUnitReset(idx);
                                        queueRefresh();
                                        queueSeparator();
                                        queueRefresh();
                                        queueStatus(0);
                                        queueCheck();
                                    }
                                }
                                queueRefresh();
                                // After a formation turn opcode 19 is appended, which runs
                                // foeSide's runQueue to completion before this queue continues.
                                if (formationTurn != 0) {
                                    queueSeparator();
                                    queueRefresh();
                                    commandQueue.addElement(new int[]{19});
                                    queueRefresh();
                                }
                            }
                        }
                        // The side-1 turn runs stepAttack, then a refresh, 2-tick delay, status
                        // wait and reposition.
                        if (side == 1) {
                            if (!stepAttack()) {
                                return false;
                            }
                            queueRefresh();
                            queueDelayFor(2);
                            queueStatus(1);
                            queueSeparator();
                            queueRefresh();
                        }
                        queueRefresh();
                        commandQueue.addElement(new int[]{3});
                        queueRefresh();
                        // The finished opcode 0 is removed only after the follow-ups are appended,
                        // so they run next and in order.
                        commandQueue.removeElementAt(0);
                        continue;
                    }
                    // Opcode 2 repositions both sides. The first block moves the camera when every
                    // occupied foe lane is off its expected x, or when the only occupied lane is.
                    if (opcode == 2) {
                        stepLine = 1;
                        if (foeSide != null) {
                            int hasLeader = 0;
                            for (int idx = 0; idx < foeSide.leaders.length; idx++) {
                                if (foeSide.leaders[idx] != null) {
                                    hasLeader = 1;
                                }
                            }
                            if (hasLeader + foeSide.countRemaining() > 0) {
                                int occupied = 0;
                                int displaced = 0;
                                int farthest = Integer.MIN_VALUE;
                                for (int idx = 0; idx < foeSide.lanes.length; idx++) {
                                    int leaderFlag = 0;
                                    if (foeSide.leaders[idx] != null) {
                                        leaderFlag = 1;
                                    }
                                    if (leaderFlag + foeSide.lanes[idx].size() > 0) {
                                        occupied++;
                                        Battler battler = null;
                                        if (foeSide.lanes[idx].size() > 0) {
                                            battler = (Battler) foeSide.lanes[idx].firstElement();
                                        } else if (foeSide.leaders[idx] != null) {
                                            battler = foeSide.leaders[idx];
                                        }
                                        // A foe lane's expected x is cameraPos[1] - 6 * (lanes - 1
                                        // - lane): with 3 lanes, lane 0 at cameraPos[1] - 12 and
                                        // lane 2 at cameraPos[1].
                                        if (game.cameraPos[1] - sideOffset(1, foeSide.lanes.length - 1 - idx) != battler.screenX) {
                                            displaced++;
                                            if (farthest < battler.screenX) {
                                                farthest = battler.screenX;
                                            }
                                        }
                                    }
                                }
                                if (1 == occupied && displaced > 0 || occupied == displaced) {
                                    int firstLane = 0;
                                    while (true) {
                                        if (firstLane >= foeSide.lanes.length) {
                                            firstLane = 0;
                                            break;
                                        }
                                        int leaderFlag = 0;
                                        if (foeSide.leaders[firstLane] != null) {
                                            leaderFlag = 1;
                                        }
                                        if (leaderFlag + foeSide.lanes[firstLane].size() > 0) {
                                            break;
                                        }
                                        firstLane++;
                                    }
                                    int[] cameraPos = game.cameraPos;
                                    // The camera is set so the farthest displaced Battler plus 72
                                    // lines up with the first occupied lane. With farthest 200 and
                                    // first lane 1, cameraPos[0] = 272 - 6 = 266 and cameraPos[1]
                                    // = 194.
                                    farthest += 72;
                                    cameraPos[0] = farthest - sideOffset(1, firstLane);
                                    game.cameraPos[1] = game.cameraPos[0] - 72;
                                }
                            }
                        }
                        stepLine = 2;
                        int occupied = 0;
                        int displaced = 0;
                        if (foeSide != null) {
                            for (int idx = 0; idx < foeSide.lanes.length; idx++) {
                                int leaderFlag = 0;
                                if (foeSide.leaders[idx] != null) {
                                    leaderFlag = 1;
                                }
                                if (leaderFlag + foeSide.lanes[idx].size() > 0) {
                                    occupied++;
                                    Battler battler = null;
                                    if (foeSide.lanes[idx].size() > 0) {
                                        battler = (Battler) foeSide.lanes[idx].firstElement();
                                    } else if (foeSide.leaders[idx] != null) {
                                        battler = foeSide.leaders[idx];
                                    }
                                    if (game.cameraPos[1] - sideOffset(1, foeSide.lanes.length - 1 - idx) != battler.screenX) {
                                        displaced++;
                                    }
                                }
                            }
                        }
                        stepLine = 3;
                        // If only some occupied foe lanes are off position, those lanes walk to
                        // foeSide.slotPosition(0) instead of the camera moving.
                        if (occupied != 0 && occupied != displaced) {
                            for (int idx = 0; idx < foeSide.lanes.length; idx++) {
                                int leaderFlag = 0;
                                if (foeSide.leaders[idx] != null) {
                                    leaderFlag = 1;
                                }
                                if (leaderFlag + foeSide.lanes[idx].size() > 0) {
                                    Battler battler = null;
                                    if (foeSide.lanes[idx].size() > 0) {
                                        battler = (Battler) foeSide.lanes[idx].firstElement();
                                    } else if (foeSide.leaders[idx] != null) {
                                        battler = foeSide.leaders[idx];
                                    }
                                    if (game.cameraPos[1] - sideOffset(1, foeSide.lanes.length - 1 - idx) != battler.screenX) {
                                        foeSide.queueDrainAction(idx, foeSide.slotPosition(0));
                                    }
                                }
                            }
                        }
                        stepLine = 4;
                        stepLine = 5;
                        // Every occupied player lane walks back to the side's base x.
                        for (int idx = 0; idx < ownSide.lanes.length; idx++) {
                            if (ownSide.lanes[idx].size() > 0) {
                                ownSide.queueDrainAction(idx, laneBaseX(ownSide));
                            }
                        }
                        stepLine = 6;
                        commandQueue.removeElementAt(0);
                        // For each vehicle a refresh and a return command are inserted at the head
                        // of ownSide.commandQueue in pairs: two vehicles give [10, {4,0}, 10,
                        // {4,1}].
                        int insertAt = 0;
                        for (int idx = 0; idx < ownSide.vehicles.size(); idx++) {
                            int next = insertAt + 1;
                            ownSide.insertRecover(insertAt);
                            insertAt = next + 1;
                            ownSide.commandQueue.insertElementAt(new int[]{4, idx}, next);
                        }
                        stepLine = 7;
                        continue;
                    }
                    if (opcode == 3) {
                        // Opcode 3 waits until both sides' lane queues are empty, then appends the
                        // end-of-turn commands and an opcode 21 realignment.
                        if (ownSide.totalQueued() == 0 && foeSide.totalQueued() == 0) {
                            queueSeparator();
                            queueCheck();
                            for (int idx = 0; idx < ownSide.vehicles.size(); idx++) {
                                queueUnitAction(idx);
                            }
                            if (side == 0) {
                                for (int idx = 0; idx < ownSide.vehicles.size(); idx++) {
                                    commandQueue.addElement(new int[]{7, idx});
                                }
                                commandQueue.addElement(new int[]{24});
                            }
                            commandQueue.addElement(new int[]{21});
                            commandQueue.removeElementAt(0);
                            continue;
                        }
                    } else if (opcode == 4) {
                        // A vehicle returns 6 pixels left per call to baseX() + 24 + index * 40 -
                        // 4 (160 for index 1 with baseX 100). More than 60 pixels away it jumps to
                        // dest + 60, and it snaps to dest once past it.
                        Combatant combatant = (Combatant) ownSide.vehicles.elementAt(cmd[1]);
                        combatant.screenX -= 6;
                        if (combatant.fuel > 0) {
                            combatant.animSet = 0;
                        }
                        combatant.bounce = 0;
                        int dest = baseX() + 24 + cmd[1] * 40 - 4;
                        if (60 < Math.abs(dest - combatant.screenX)) {
                            combatant.screenX = dest + 60;
                        }
                        if (combatant.screenX < dest) {
                            combatant.screenX = dest;
                            commandQueue.removeElementAt(0);
                            continue;
                        }
                    } else if (opcode == 5) {
                        // Opcode 5 is skipped with no foes. Otherwise, once both sides are idle, a
                        // fuelled vehicle with no cooldown attacks; the cooldown drops by 1 each
                        // time the command runs.
                        if (foeSide.countRemaining() <= 0) {
                            commandQueue.removeElementAt(0);
                            continue;
                        }
                        if (ownSide.totalQueued() == 0 && foeSide.totalQueued() == 0) {
                            Combatant combatant = (Combatant) vehicles.elementAt(cmd[1]);
                            if (combatant.fuel > 0 && combatant.cooldown <= 0) {
                                combatant.beginAttack();
                                combatant.resetCooldown();
                            }
                            combatant.cooldown--;
                            commandQueue.removeElementAt(0);
                            continue;
                        }
                    } else if (opcode == 6) {
                        // Opcode 6 repeats the vehicle's act call each tick until it reports
                        // completion.
                        if (((Combatant) vehicles.elementAt(cmd[1])).act(ownSide, foeSide)) {
                            commandQueue.removeElementAt(0);
                            continue;
                        }
                    } else if (opcode == 7) {
                        // The command removes itself first, so insertions at index 0 land ahead of
                        // the rest of the queue. Nothing is consumed while game.player.freeFuel is
                        // set.
                        Combatant combatant = (Combatant) vehicles.elementAt(cmd[1]);
                        commandQueue.removeElementAt(0);
                        if (!game.player.freeFuel) {
                            // Once no foes remain, each run costs 1 fuel. Running dry shows the
                            // messages and a 12-tick delay, but the vehicle stays in place.
                            if (foeSide.countRemaining() <= 0) {
                                combatant.fuel--;
                                if (combatant.fuel <= 0) {
                                    combatant.animSet = 2;
                                    combatant.frameIndex = 0;
                                    combatant.fuel = 0;
                                    String penaltyText = "";
                                    if (combatant.type == 18) {
                                        penaltyText = GameState.formatCount("\u7a81\u6483\u52b9\u679c\u304c<0>%\u30c0\u30a6\u30f3", combatant.penalty);
                                    }
                                    if (combatant.type == 20) {
                                        penaltyText = GameState.formatCount("\u56de\u907f\u7387\u304c<0>%\u30c0\u30a6\u30f3", combatant.penalty);
                                    }
                                    if (combatant.type == 21) {
                                        penaltyText = GameState.formatCount("\u6355\u7372\u52b9\u679c\u304c<0>%\u30c0\u30a6\u30f3", combatant.penalty);
                                    }
                                    game.addMessage("\u71c3\u6599\u304c\u306a\u304f\u306a\u308a");
                                    game.addMessage(GameState.formatText("<0>\u306f\u52d5\u3051\u306a\u304f\u306a\u3063\u305f", combatant.name));
                                    game.addMessage(penaltyText);
                                    insertDelay(0, 12);
                                    insertStatusAt(1, 1);
                                }
                                continue;
                            }
                            // During the battle each run costs 1 fuel. A vehicle running dry is
                            // driven 280 pixels right of the scroll position by opcode 22, and
                            // opcode 24 later removes it from vehicles.
                            if (combatant.fuel >= 0) {
                                combatant.animSet = 0;
                                combatant.fuel--;
                                if (combatant.fuel <= 0) {
                                    combatant.animSet = 2;
                                    combatant.frameIndex = 0;
                                    combatant.fuel = 0;
                                    String penaltyText = "";
                                    if (combatant.type == 18) {
                                        penaltyText = GameState.formatCount("\u7a81\u6483\u52b9\u679c\u304c<0>%\u30c0\u30a6\u30f3", combatant.penalty);
                                    }
                                    if (combatant.type == 20) {
                                        penaltyText = GameState.formatCount("\u56de\u907f\u7387\u304c<0>%\u30c0\u30a6\u30f3", combatant.penalty);
                                    }
                                    if (combatant.type == 21) {
                                        penaltyText = GameState.formatCount("\u6355\u7372\u52b9\u679c\u304c<0>%\u30c0\u30a6\u30f3", combatant.penalty);
                                    }
                                    game.addMessage("\u71c3\u6599\u304c\u306a\u304f\u306a\u308a");
                                    game.addMessage(GameState.formatText("<0>\u306f\u5e30\u5b85\u3057\u305f", combatant.name));
                                    game.addMessage(penaltyText);
                                    int destX = game.scrollX + 240 + 40;
                                    int index = cmd[1];
                                    commandQueue.insertElementAt(new int[]{22, index, destX}, 0);
                                    insertDelay(1, 12);
                                    insertStatusAt(2, 1);
                                }
                            }
                        }
                        continue;
                    } else if (opcode == 8) {
                        // Opcode 8 counts down one tick per call; a count of 10 holds the queue
                        // for 10 calls.
                        cmd[1]--;
                        if (cmd[1] <= 0) {
                            commandQueue.removeElementAt(0);
                            continue;
                        }
                    } else if (opcode == 9) {
                        // Opcode 9 is the status tick: each occupied lane with status 2 or 3 loses
                        // a turn, status 2 deals damage while turns remain, and any status
                        // reaching 0 reverts to 1.
                        int burnState = 0;
                        int sleepState = 0;
                        String name = "";
                        for (int lane = 0; lane < statusEffect.length; lane++) {
                            if (lanes[lane].size() > 0) {
                                if (statusEffect[lane] == 2) {
                                    statusTurns[lane]--;
                                    if (statusTurns[lane] > 0) {
                                        int damage = 0;
                                        int x = 0;
                                        int y = 0;
                                        if (side == 0) {
                                            int[] rates = {4, 6, 8};
                                            name = GameState.localize("\u30ab\u30a4\u30ed\u304f\u3093");
                                            int hp = totalHp[lane];
                                            // Side-0 burn damage is a random 4, 6 or 8 percent of
                                            // totalHp, divided by another 100 because totalHp is
                                            // scaled: 6 of 5000 gives 3. Zero becomes
                                            // randomRange(1, 5).
                                            damage = rates[GameState.random(rates.length)] * hp / 100 / 100;
                                            if (damage <= 0) {
                                                damage = GameState.randomRange(1, 5);
                                            }
                                            Human human = (Human) lanes[lane].firstElement();
                                            x = (int) human.posX;
                                            y = (int) human.posY;
                                        }
                                        if (side == 1) {
                                            int[] rates = {5, 10, 15};
                                            Battler battler = (Battler) lanes[lane].firstElement();
                                            name = game.battlers[battler.kind].name;
                                            int hp = battler.hp;
                                            // Side-1 burn damage is 5, 10 or 15 percent of the
                                            // front Battler's HP: 10 of 80 gives 8, with the same
                                            // minimum.
                                            damage = rates[GameState.random(rates.length)] * hp / 100;
                                            if (damage <= 0) {
                                                damage = GameState.randomRange(1, 5);
                                            }
                                            x = battler.screenX;
                                            y = battler.screenY;
                                        }
                                        game.addMessage(GameState.formatText("<0>\u306f\u71b1\u306b\u3046\u306a\u3055\u308c\u3066 <1>\u306e\uff80\uff9e\uff92\uff70\uff7c\uff9e",
                                                name + "\t" + damage));
                                        game.queueCountUp(damage, 0, (byte) 1, x, y);
                                        addDamage(lane, damage, 1);
                                        burnState = 1;
                                    } else {
                                        burnState = 2;
                                        statusEffect[lane] = 1;
                                        if (side == 0) {
                                            name = "\u30ab\u30a4\u30ed\u304f\u3093";
                                        }
                                        if (side == 1) {
                                            Battler battler = (Battler) lanes[lane].firstElement();
                                            name = game.battlers[battler.kind].name;
                                            game.addMessage(GameState.formatText("<0>\u304b\u3089\uff73\uff68\uff99\uff7d\u304c\u6d88\u3048\u3055\u3063\u305f",
                                                    name));
                                        }
                                    }
                                }
                                if (statusEffect[lane] == 3) {
                                    statusTurns[lane]--;
                                    if (statusTurns[lane] > 0) {
                                        sleepState = 1;
                                    } else {
                                        sleepState = 2;
                                        statusEffect[lane] = 1;
                                        name = "\u30ab\u30a4\u30ed\u304f\u3093";
                                        if (side == 1) {
                                            Battler battler = (Battler) lanes[lane].firstElement();
                                            name = game.battlers[battler.kind].name;
                                            game.addMessage(GameState.formatText("<0>\u306f\u76ee\u3092\u899a\u307e\u3057\u305f", name));
                                        }
                                    }
                                }
                            }
                        }
                        // On side 0 the recovery messages are shown once after the loop, for the
                        // last lane that changed, instead of once per lane.
                        if (side == 0) {
                            if (burnState == 2) {
                                game.addMessage(GameState.formatText("<0>\u304b\u3089\uff73\uff68\uff99\uff7d\u304c\u6d88\u3048\u3055\u3063\u305f",
                                        name));
                            }
                            if (sleepState == 2) {
                                game.addMessage(GameState.formatText("<0>\u306f\u76ee\u3092\u899a\u307e\u3057\u305f", name));
                            }
                        }
                        commandQueue.removeElementAt(0);
                        // If any message is pending, a refresh, reposition, refresh, 10-tick delay
                        // and status wait are inserted at the head so it is read before play
                        // continues.
                        if (game.messages.size() > 0) {
                            insertRecover(0);
                            insertSeparatorAt(1);
                            insertRecover(2);
                            insertDelay(3, 10);
                            insertStatusAt(4, 0);
                        }
                        continue;
                    } else if (opcode == 10) {
                        // Opcode 10 holds the queue until both sides' lane queues are empty,
                        // effects have finished and the scroll has settled; foeSide may be null
                        // here.
                        if (ownSide.totalQueued() == 0 && (foeSide == null || foeSide.totalQueued() == 0) && game.countSpriteEffects() == 0 && game.scrollX * 4096 == game.screenOffset.x) {
                            commandQueue.removeElementAt(0);
                            continue;
                        }
                    } else if (opcode == 11) {
                        // Opcode 11 sets the scroll target to the foe view and waits for the
                        // fixed-point offset to arrive.
                        game.scrollX = baseScrollX();
                        if (game.scrollX * 4096 == game.screenOffset.x) {
                            commandQueue.removeElementAt(0);
                            continue;
                        }
                    } else if (opcode == 12) {
                        // Opcode 12 starts the skill copy of lane cmd[1], so it must run while
                        // stepAction's skills array still holds it.
                        skills[cmd[1]].start(lanes[cmd[1]], cmd[1]);
                        commandQueue.removeElementAt(0);
                        continue;
                    } else if (opcode == 13) {
                        // Opcode 13 holds until game.startMessageScroll returns true, unless its
                        // argument is 1.
                        if (game.startMessageScroll() || cmd[1] == 1) {
                            commandQueue.removeElementAt(0);
                            continue;
                        }
                    } else if (opcode == 14) {
                        // Opcode 14 hurts every acting lane whose skill has recoil: totalHp *
                        // recoil / 10000, at least slotCapacity / 100. HP 3000 with recoil 20
                        // costs 6.
                        int hurt = 0;
                        for (int lane = 0; lane < lanes.length; lane++) {
                            if (lanes[lane].size() > 0 && statusEffect[lane] != 3 && skills[lane] != null && skills[lane].recoil > 0) {
                                int recoilDamage = totalHp[lane] * game.skills[cmd[1]].recoil / 100 / 100;
                                if (recoilDamage <= 0) {
                                    recoilDamage = slotCapacity[lane] / 100;
                                }
                                Human human = (Human) lanes[lane].firstElement();
                                game.queueCountUp(recoilDamage, 0, (byte) 1, (int) human.posX, (int) human.posY - 9);
                                addDamage(lane, recoilDamage, 2);
                                hurt = 1;
                            }
                        }
                        if (hurt != 0) {
                            game.addMessage("\u6280\u306e\u53cd\u52d5\u3067\u30c0\u30e1\u30fc\u30b8\u3092\u53d7\u3051\u305f");
                        }
                        commandQueue.removeElementAt(0);
                        continue;
                    } else if (opcode == 15) {
                        if (game.scrollX * 4096 == game.screenOffset.x) {
                            commandQueue.removeElementAt(0);
                            continue;
                        }
                    } else if (opcode == 16) {
                        // This branch continues whether or not it removed the command, so the
                        // whole countdown runs within one call; insertFlash's count of 0 ends on
                        // the first pass.
                        cmd[1]--;
                        if (cmd[1] <= 0) {
                            game.messages.removeAllElements();
                            commandQueue.removeElementAt(0);
                        }
                        continue;
                    } else if (opcode == 17) {
                        stepLine = 0;
                        commandQueue.removeElementAt(0);
                        stepLine = 1;
                        // Opcode 17 runs only while both sides have units: every lane with full
                        // energy spends it for 4 boosted turns, and one message, sound and 16-tick
                        // delay cover all of them.
                        if (ownSide.countRemaining() > 0 && foeSide != null && foeSide.countRemaining() > 0) {
                            stepLine = 2;
                            int charged = 0;
                            for (int idx = 0; idx < ownSide.lanes.length; idx++) {
                                stepLine = 3;
                                if (ownSide.lanes[idx].size() > 0) {
                                    stepLine = 4;
                                    if (ownSide.maxEnergy <= ownSide.energy[idx]) {
                                        stepLine = 5;
                                        ownSide.energy[idx] = 0;
                                        ownSide.boostTurns[idx] = 4;
                                        stepLine = 6;
                                        charged = 1;
                                    }
                                }
                            }
                            if (charged != 0) {
                                stepLine = 7;
                                game.playSound(32);
                                game.player.auraEffect = new ralrarex.android.anim.ToggleTimer(8);
                                game.addMessage("\u30ab\u30a4\u30ed\u304f\u3093\u306f\u30aa\u30fc\u30e9\u3092\u767a\u3057\u305f\uff01");
                                stepLine = 8;
                                insertDelay(0, 16);
                                stepLine = 9;
                                insertStatusAt(1, 0);
                            }
                        }
                        continue;
                    } else if (opcode == 18) {
                        // Opcode 18 lowers each boosted lane by one turn and announces when any
                        // boost ends.
                        commandQueue.removeElementAt(0);
                        int faded = 0;
                        for (int idx = 0; idx < ownSide.lanes.length; idx++) {
                            if (ownSide.lanes[idx].size() > 0 && ownSide.boostTurns[idx] > 0) {
                                ownSide.boostTurns[idx]--;
                                if (ownSide.boostTurns[idx] <= 0) {
                                    faded = 1;
                                    ownSide.boostTurns[idx] = 0;
                                }
                            }
                        }
                        if (faded != 0) {
                            game.addMessage("\u30ab\u30a4\u30ed\u304f\u3093\u306e\u30aa\u30fc\u30e9\u304c\u6d88\u3048\u305f");
                            insertDelay(0, 16);
                            insertStatusAt(1, 0);
                        }
                        continue;
                    } else if (opcode == 19) {
                        // Opcode 19 runs foeSide's entire queue nested inside this one; this queue
                        // waits until that call returns true.
                        if (foeSide.runQueue()) {
                            commandQueue.removeElementAt(0);
                            continue;
                        }
                    } else if (opcode == 21) {
                        // Opcode 21 walks every occupied foe lane back to its slot and every
                        // player lane back to base, then waits for both to settle.
                        for (int idx = 0; idx < foeSide.lanes.length; idx++) {
                            if (foeSide.lanes[idx].size() > 0) {
                                foeSide.queueDrainAction(idx, foeSide.slotPosition(0));
                            }
                        }
                        for (int idx = 0; idx < ownSide.lanes.length; idx++) {
                            if (ownSide.lanes[idx].size() > 0) {
                                ownSide.queueDrainAction(idx, laneBaseX(ownSide));
                            }
                        }
                        queueRefresh();
                        commandQueue.removeElementAt(0);
                        continue;
                    } else if (opcode == 22) {
                        // Opcode 22 drives vehicle cmd[1] toward x cmd[2] at 8 pixels per call, or
                        // 6 without fuel, and ends within 8 pixels of it. An index that is gone
                        // ends it at once.
                        if (cmd[1] >= ownSide.vehicles.size()) {
                            commandQueue.removeElementAt(0);
                            continue;
                        }
                        Combatant combatant = (Combatant) ownSide.vehicles.elementAt(cmd[1]);
                        int distance = cmd[2] - combatant.screenX;
                        if (8 >= Math.abs(distance)) {
                            commandQueue.removeElementAt(0);
                            continue;
                        }
                        int speed = 8;
                        if (combatant.fuel <= 0) {
                            speed = 6;
                        }
                        if (distance < 0) {
                            combatant.screenX -= speed;
                        } else {
                            combatant.screenX = speed + combatant.screenX;
                        }
                    } else if (opcode == 23) {
                        if (cmd[1] < ownSide.vehicles.size()) {
                            ownSide.vehicles.removeElementAt(cmd[1]);
                        }
                        commandQueue.removeElementAt(0);
                        continue;
                    } else if (opcode == 24) {
                        // Opcode 24 removes vehicles with no fuel, scanning from the end so
                        // indexes stay valid, then queues the return to position for those left.
                        if (foeSide.countRemaining() <= 0) {
                            commandQueue.removeElementAt(0);
                            continue;
                        }
                        for (int idx = ownSide.vehicles.size() - 1; idx >= 0; idx--) {
                            if (((Combatant) ownSide.vehicles.elementAt(idx)).fuel <= 0) {
                                ownSide.vehicles.removeElementAt(idx);
                            }
                        }
                        for (int idx = 0; idx < ownSide.vehicles.size(); idx++) {
                            queueUnitAction(idx);
                        }
                        commandQueue.removeElementAt(0);
                        continue;
                    }
                    // Reaching here leaves the head command in place and returns false. This is
                    // how waiting opcodes resume on the next call, and it is also what happens to
                    // any opcode not matched above.
                    break;
                }
                return false;
            }
            commandQueue.removeAllElements();
            return true;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * ceil(maxHp / slotCapacity), never below 0: 250 with capacity 100 gives 3.
     */
    public final int liveUnits(int unit) {
        int base = maxHp[unit] / slotCapacity[unit] + 0;
        int count = (maxHp[unit] % slotCapacity[unit] != 0 ? 1 : 0) + base;
        return count > 0 ? count : 0;
    }

    /**
     * Opcode 0 starts the current action; what it runs depends on side, actionType, skillId and
     * tactic.
     */
    public final void queueAction() {
        commandQueue.addElement(new int[]{0});
    }

    public final void queueStatusChange(int lane, int status) {
        commandQueues[lane].addElement(new int[]{13, status});
    }

    public final void queueSeparator() {
        commandQueue.addElement(new int[]{2});
    }

    /**
     * Restores each Human's idle animation from the lane's status: 6 for 1, 52 for 2 and 53 for 3.
     * Lane entries must be Human, so it only applies to side 0.
     */
    public final void applyStatus(int unit) {
        int status = statusEffect[unit];
        for (int idx = 0; idx < lanes[unit].size(); idx++) {
            Human human = (Human) lanes[unit].elementAt(idx);
            if (status == 1) {
                human.setBaseAnim(6);
            }
            if (status == 2) {
                human.setBaseAnim(52);
            }
            if (status == 3) {
                human.setBaseAnim(53);
            }
        }
    }

    /**
     * Per-lane opcode 14 sets the Human at index to base animation 6 from frame 0. It does nothing
     * on side 1 or when the index is past the end.
     */
    public final void queueRemoveEffect(int lane, int index) {
        commandQueues[lane].addElement(new int[]{14, index, 6});
    }

    /**
     * Opcode 9 is the status tick that burns lanes and counts down statusTurns.
     */
    public final void queueEndTurn() {
        commandQueue.addElement(new int[]{9});
    }

    /**
     * Per-lane opcode 5 plays figure animation 9 on the whole lane from frame 0 through its last
     * frame.
     */
    public final void queueBlink(int lane) {
        commandQueues[lane].addElement(new int[]{5, 9, 0});
    }

    /**
     * Inserting at index 0 from inside a step method puts the delay ahead of the opcode 0 that is
     * still running, so the delay plays out before that step is called again.
     */
    public final void insertDelay(int index, int ticks) {
        commandQueue.insertElementAt(new int[]{8, ticks}, index);
    }

    public final void queueRefresh() {
        commandQueue.addElement(new int[]{10});
    }

    public final void insertSeparatorAt(int index) {
        commandQueue.insertElementAt(new int[]{2}, index);
    }

    /**
     * Opcode 13 waits for the message scroll unless status is 1, so 0 holds until messages have
     * been shown.
     */
    public final void insertStatusAt(int index, int status) {
        commandQueue.insertElementAt(new int[]{13, status}, index);
    }

    public final void queueCheck() {
        commandQueue.addElement(new int[]{11});
    }

    /**
     * Opcode 4 returns vehicle unit to its place next to baseX.
     */
    public final void queueUnitAction(int unit) {
        commandQueue.addElement(new int[]{4, unit});
    }

    public final void queueMoveUnit(int unit, int x) {
        commandQueue.addElement(new int[]{22, unit, x});
    }

    /**
     * Placed at the head with a count of 0, so the message list is cleared on the next runQueue
     * call.
     */
    public final void insertFlash() {
        commandQueue.insertElementAt(new int[]{16, 0}, 0);
    }

    public final void queueUnitPhase(int unit) {
        commandQueue.addElement(new int[]{5, unit});
    }

    public final void queueAfterImage() {
        commandQueue.addElement(new int[]{17});
    }

    public final void queueUnitReset(int unit) {
        commandQueue.addElement(new int[]{6, unit});
    }

    /**
     * Despite the parameter name, the value is the opcode-8 tick count.
     */
    public final void queueDelayFor(int unit) {
        commandQueue.addElement(new int[]{8, unit});
    }

    /**
     * Energy goes to ownSide, and only for a lane with figures that is not boosted; it is capped
     * at maxEnergy. With energy 98 of 100, adding 5 leaves 100.
     */
    public final void addEnergy(int unit, int amount) {
        if (ownSide.countInRow(unit) > 0 && ownSide.boostTurns[unit] <= 0) {
            ownSide.energy[unit] += amount;
            if (ownSide.maxEnergy < ownSide.energy[unit]) {
                ownSide.energy[unit] = ownSide.maxEnergy;
            }
        }
    }

    // runs the per-lane command queues; each command is an int[] whose first entry is the opcode
    public final boolean updateQueues() {
        // Returns true only when every lane's queue is empty after this call; lanes are processed
        // in order and each stops at its first command that must wait.
        boolean finished;
        if (commandQueues == null) {
            finished = true;
        } else {
            if (side == 0) {
                // The shared animation counters advance once per call and wrap at their sprite's
                // frame count.
                frame52 = (frame52 + 1) % game.figureSprites.sprites[52].getFrameCount();
                frame53 = (frame53 + 1) % game.figureSprites.sprites[53].getFrameCount();
                frame6 = (frame6 + 1) % game.figureSprites.sprites[6].getFrameCount();
                frameOverlay = (frameOverlay + 1) % game.uiSprites.sprites[6].getFrameCount();
            }
            finished = true;
            for (int lane = 0; lane < commandQueues.length; lane++) {
                BattleSide own = ownSide;
                BattleSide foe = foeSide;
                stepKind = 7;
                stepPhase = -1;
                stepLine = -1;
                stepDetail = -1;
                try {
                    while (commandQueues[lane].size() > 0) {
                        int[] cmd = (int[]) commandQueues[lane].firstElement();
                        int opcode = cmd[0];
                        stepPhase = opcode;
                        stepLine = -1;
                        // Per-lane opcode 0 applies damage to the front figure. Damage beyond that
                        // figure's HP is queued as another opcode 0, which reaches the next figure
                        // once opcode 2 has removed the dead one.
                        if (opcode == 0) {
                            stepLine = 0;
                            int amount = cmd[1];
                            stepLine = 1;
                            // An empty lane cannot take damage; the command is replaced by a
                            // scroll wait and a summary flush.
                            if (lanes[lane].size() <= 0) {
                                queueIdle(lane);
                                queueWait(lane);
                                commandQueues[lane].removeElementAt(0);
                                continue;
                            }
                            stepLine = 2;
                            if (side == 1) {
                                stepLine = 3;
                                Battler battler = (Battler) lanes[lane].firstElement();
                                stepLine = 4;
                                battler.hp -= amount;
                                stepLine = 5;
                                int remain = 0;
                                // remain is the overflow: HP 10 hit for 25 leaves -15, so 15 is
                                // carried on.
                                if (battler.hp != 0) {
                                    remain = -battler.hp;
                                }
                                stepLine = 6;
                                if (battler.hp <= 0) {
                                    // A kill is logged, the Battler's stats go to game.dropQueue
                                    // and it is marked dead before the death animation, lock and
                                    // removal are queued.
                                    recordEvent(1, battler.kind, 1, 0);
                                    stepLine = 7;
                                    game.dropQueue.addElement(battler.toStatArray());
                                    stepLine = 8;
                                    battler.dead = true;
                                    if (cmd[2] == 1) {
                                        queueLockTicks(lane, 2);
                                    }
                                    queueAnimation(lane, 1, battler.screenX, battler.screenY - 20 - 20);
                                    if (cmd[2] == 1) {
                                        queueLockTicks(lane, 2);
                                    } else {
                                        queueLockTicks(lane, 4);
                                    }
                                    int kind = battler.kind;
                                    int screenX = battler.screenX;
                                    int screenY = battler.screenY;
                                    commandQueues[lane].addElement(new int[]{17, kind, 1, screenX, screenY});
                                    queueEnd(lane);
                                    stepLine = 9;
                                    // A death near the left edge queues opcode 8, which scrolls to
                                    // 38 pixels left of the foe's front.
                                    if (battler.screenX < game.scrollX + 16) {
                                        queueDelayTicks(lane, foe.frontPosition(lane) - 38);
                                    }
                                    stepLine = 10;
                                    stepLine = 11;
                                    if (remain > 0) {
                                        if (side == 1) {
                                            foe.queueMoveForward(lane, remain);
                                        }
                                        if (side == 0) {
                                            own.queueMoveForward(lane, remain);
                                        }
                                    } else {
                                        queueIdle(lane);
                                        queueWait(lane);
                                    }
                                } else {
                                    stepLine = 12;
                                    queueLockTicks(lane, 3);
                                    recordEvent(1, battler.kind, 0, amount);
                                    stepLine = 13;
                                    queueLockTicks(lane, 4);
                                    queueIdle(lane);
                                    queueWait(lane);
                                    // A Battler that survives plays the hurt effect unless it
                                    // stands exactly at its slot x.
                                    if (slotPosition(lane) != battler.screenX) {
                                        queueAnimation(lane, 0, battler.screenX, battler.screenY - 20);
                                    }
                                }
                            }
                            if (side == 0) {
                                stepLine = 14;
                                Human human = (Human) lanes[lane].firstElement();
                                stepLine = 15;
                                // defaultMode is the front Human's share of the lane HP. Share 40
                                // hit for 100 leaves -60, so 60 is carried to the next figure and
                                // totalHp loses only the 40.
                                int oldCarry = human.defaultMode;
                                human.defaultMode -= amount;
                                int remain;
                                if (human.defaultMode != 0) {
                                    remain = -human.defaultMode;
                                } else {
                                    remain = 0;
                                }
                                stepLine = 16;
                                if (human.defaultMode <= 0) {
                                    stepLine = 17;
                                    // delta is the number of figures lost: totalHp 250 with
                                    // capacity 100 counts 3, and losing 50 leaves 2, so delta is
                                    // 1.
                                    int oldCount = countInRow(lane);
                                    own.totalHp[lane] -= oldCarry;
                                    int delta = oldCount - countInRow(lane);
                                    stepLine = 18;
                                    if (own.alive[lane]) {
                                        stepLine = 19;
                                        int perRow = 0;
                                        // pendingDamage turned into a figure count tells whether
                                        // the lane will still need a figure after this one; if the
                                        // list is that short or shorter, a full-capacity Human is
                                        // appended behind the last.
                                        if (pendingDamage[lane] > 0) {
                                            int rowIdx = pendingDamage[lane] / slotCapacity[lane] + 0;
                                            perRow = (pendingDamage[lane] % slotCapacity[lane] != 0 ? 1 : 0) + rowIdx;
                                        }
                                        stepLine = 20;
                                        if (lanes[lane].size() <= perRow) {
                                            Human newHuman = new Human();
                                            Human lastHuman = (Human) lanes[lane].lastElement();
                                            newHuman.posX = lastHuman.posX + 16.0F;
                                            newHuman.posY = lastHuman.posY;
                                            newHuman.facing = lastHuman.facing;
                                            newHuman.defaultMode = slotCapacity[lane];
                                            lanes[lane].addElement(newHuman);
                                            applyStatus(lane);
                                        }
                                    }
                                    // Each lost figure adds 5 energy and a loss event for the
                                    // summary.
                                    addEnergy(lane, delta * 5);
                                    recordEvent(0, 0, 1, delta);
                                    stepLine = 21;
                                    queueLockTicks(lane, 4);
                                    queueAnimation(lane, 1, (int) human.posX - 8 + 4 + 4, (int) human.posY - 14 - 40 + 10);
                                    queueEnd(lane);
                                    stepLine = 22;
                                    // A loss far to the right queues opcode 8: to the last Human's
                                    // x less 148 if the side is finished, otherwise to the front
                                    // less 212 when the front is off screen.
                                    if (game.scrollX + 240 - 26 < human.posX) {
                                        stepLine = 23;
                                        if (own.isFinished()) {
                                            queueDelayTicks(lane, (int) ((Human) lanes[lane].lastElement()).posX - 148);
                                        } else {
                                            int v = own.frontPosition(lane);
                                            if (game.scrollX + 240 < v) {
                                                v -= 212;
                                                queueDelayTicks(lane, v);
                                            }
                                        }
                                        stepLine = 24;
                                    }
                                    // Overflow continues to the next figure only while the lane
                                    // still has HP; otherwise the lane is trimmed, settled and
                                    // locked.
                                    if (remain > 0 && own.totalHp[lane] > 0) {
                                        stepLine = 25;
                                        if (side == 1) {
                                            foe.queueMoveForward(lane, remain);
                                        }
                                        if (side == 0) {
                                            own.queueMoveForward(lane, remain);
                                        }
                                        stepLine = 26;
                                    } else {
                                        stepLine = 27;
                                        queueRecover(lane);
                                        queueIdle(lane);
                                        queueWait(lane);
                                        queueLockTicks(lane, 4);
                                        stepLine = 28;
                                    }
                                } else {
                                    stepLine = 29;
                                    // A hit that does not empty the front figure comes off totalHp
                                    // only; every full capacity it covers is logged as a lost
                                    // figure.
                                    own.totalHp[lane] -= amount;
                                    if (amount / slotCapacity[lane] > 0) {
                                        recordEvent(0, 0, 1, amount / slotCapacity[lane]);
                                    }
                                    recordEvent(0, 0, 0, amount);
                                    queueLockTicks(lane, 4);
                                    queueIdle(lane);
                                    queueWait(lane);
                                    queueAnimation(lane, 0, (int) human.posX + 6 - 2, (int) human.posY - 10 - 6);
                                    queueRecover(lane);
                                    queueLockTicks(lane, 4);
                                    stepLine = 30;
                                }
                            }
                            commandQueues[lane].removeElementAt(0);
                            continue;
                        }
                        if (opcode == 1) {
                            // Opcode 1 decrements its count once per call and ends at 0 or below.
                            cmd[1]--;
                            if (cmd[1] <= 0) {
                                commandQueues[lane].removeElementAt(0);
                                continue;
                            }
                        } else {
                            if (opcode == 2) {
                                if (lanes[lane].size() > 0) {
                                    lanes[lane].removeElementAt(0);
                                }
                                commandQueues[lane].removeElementAt(0);
                                continue;
                            }
                            if (opcode == 3) {
                                int a1 = cmd[1];
                                int a2 = cmd[2];
                                int a3 = cmd[3];
                                int a4 = cmd[4];
                                game.queueEffect(a1, a2, a3, a4);
                                commandQueues[lane].removeElementAt(0);
                                continue;
                            }
                            if (opcode == 4) {
                                // advanceQueue returns 0 when every figure is in place, which ends
                                // opcode 4.
                                int p = advanceQueue(lane, cmd[1]);
                                // While a side-0 lane walks, the scroll follows it if its front
                                // figure is left of scrollX + 148 plus 6 pixels per lane, keeping
                                // at least baseScrollX.
                                if (side == 0 && own.lanes[lane].size() > 0 && p != 0) {
                                    int x = (int) ((Human) own.lanes[lane].firstElement()).posX + p;
                                    BattleSide ownB = ownSide;
                                    int last = ownB.lanes.length - 1;
                                    int idx = 0;
                                    while (true) {
                                        if (idx < ownB.lanes.length) {
                                            if (ownB.lanes[idx].size() <= 0) {
                                                idx++;
                                                continue;
                                            }
                                        } else {
                                            idx = 0;
                                        }
                                        if (x < (last - idx) * 6 + (game.scrollX + 148)) {
                                            positionChanged = true;
                                            game.scrollX = baseScrollX() + p;
                                            if (game.scrollX <= baseScrollX()) {
                                                game.scrollX = baseScrollX();
                                            }
                                        }
                                        break;
                                    }
                                }
                                if (side == 1 && p > 0) {
                                    positionChanged = true;
                                    game.scrollX = baseScrollX();
                                }
                                // When the walk ends, a scroll change made during it is written to
                                // the fixed-point offset so the scroll-settled checks pass.
                                if (p == 0) {
                                    if (positionChanged) {
                                        game.screenOffset.x = game.scrollX * 4096;
                                    }
                                    positionChanged = false;
                                    commandQueues[lane].removeElementAt(0);
                                    continue;
                                }
                            } else if (opcode == 5) {
                                // Steps through animation cmd[1] one frame per call until its last
                                // frame has been shown.
                                if (game.figureSprites.sprites[cmd[1]].getFrameCount() <= cmd[2]) {
                                    commandQueues[lane].removeElementAt(0);
                                    continue;
                                }
                                for (int idx = 0; idx < lanes[lane].size(); idx++) {
                                    Human human = (Human) lanes[lane].elementAt(idx);
                                    human.setBaseAnim(cmd[1]);
                                    human.animFrame = cmd[2];
                                }
                                cmd[2]++;
                            } else {
                                if (opcode == 6) {
                                    for (int idx = 0; idx < lanes[lane].size(); idx++) {
                                        Human human = (Human) lanes[lane].elementAt(idx);
                                        human.setBaseAnim(cmd[1]);
                                        human.animFrame = 0;
                                    }
                                    commandQueues[lane].removeElementAt(0);
                                    continue;
                                }
                                if (opcode == 7) {
                                    pendingFlush = true;
                                    commandQueues[lane].removeElementAt(0);
                                    insertLockAt(lane, 0);
                                    continue;
                                }
                                if (opcode == 8) {
                                    game.scrollX = cmd[1];
                                    commandQueues[lane].removeElementAt(0);
                                    continue;
                                }
                                if (opcode == 9) {
                                    if (lanes[lane].size() <= 0) {
                                        commandQueues[lane].removeElementAt(0);
                                        continue;
                                    }
                                    stepLine = 0;
                                    // A hit wakes a lane under status 3; the next status tick then
                                    // restores status 1.
                                    if (statusEffect[lane] == 3) {
                                        statusTurns[lane] = 0;
                                    }
                                    int damage = cmd[1];
                                    // On the Battler side the damage is spread over the lane's
                                    // Battlers in order; each whose HP it fully covers is marked
                                    // dead and counted. Damage 50 against 20, 20, 20 kills two,
                                    // and the lane stays alive through the third.
                                    if (side == 1) {
                                        for (int idx = 0; idx < foe.lanes[lane].size(); idx++) {
                                            ((Battler) foe.lanes[lane].elementAt(idx)).setForcedForm(3);
                                        }
                                        if (foe.leaders[lane] != null) {
                                            foe.leaders[lane].setForcedForm(3);
                                        }
                                        Battler battler = (Battler) foe.lanes[lane].firstElement();
                                        queueLockTicks(lane, 3);
                                        queueAnimation(lane, 0, battler.screenX, battler.screenY - 20);
                                        stepLine = 1;
                                        boolean survivors = false;
                                        Vector vector = foe.lanes[lane];
                                        int remainingDamage = damage;
                                        for (int idx = 0; idx < vector.size(); idx++) {
                                            Battler b = (Battler) vector.elementAt(idx);
                                            remainingDamage -= b.hp;
                                            if (remainingDamage >= 0) {
                                                b.dead = true;
                                                game.battlers[b.kind].killCount++;
                                                if (idx == 0) {
                                                    b.setForcedForm(6);
                                                }
                                            } else {
                                                survivors = true;
                                            }
                                        }
                                        this.alive[lane] = survivors;
                                        stepLine = 2;
                                        // The HP itself is reduced later by the queued opcode 0 on
                                        // the foe side.
                                        foe.queueMoveBack(lane, damage);
                                        stepLine = 3;
                                    }
                                    if (side == 0) {
                                        stepLine = 4;
                                        // Player lane HP is stored times 100, so the damage is
                                        // scaled before being compared with it.
                                        int damageScaled = damage * 100;
                                        stepLine = 5;
                                        own.stepKind = 4;
                                        own.stepPhase = -1;
                                        own.stepLine = -1;
                                        own.stepDetail = -1;
                                        int laneHp = 0;
                                        if (own.side == 0 && lane < own.totalHp.length) {
                                            laneHp = own.totalHp[lane];
                                        } else if (own.side == 1 && lane < own.lanes.length) {
                                            laneHp = 0;
                                            for (int idx = 0; idx < own.lanes[lane].size(); idx++) {
                                                laneHp += ((Battler) own.lanes[lane].elementAt(idx)).hp;
                                            }
                                        }
                                        pendingDamage[lane] = laneHp;
                                        if (laneHp <= 0 || own.lanes[lane].size() <= 0) {
                                            commandQueues[lane].removeElementAt(0);
                                            continue;
                                        }
                                        // An inactive shield flag absorbs one attack hit (source
                                        // 0): the flag is set again and messages are shown instead
                                        // of damage.
                                        if (own.activeFlags[lane] == 0 && cmd[2] == 0) {
                                            own.activeFlags[lane] = 1;
                                            game.addMessage("\u653b\u6483\u3092\u306f\u3058\u3044\u305f");
                                            game.addMessage("\u30b7\u30fc\u30eb\u30c9\u304c\u58ca\u308c\u305f");
                                            Human human = (Human) own.lanes[lane].firstElement();
                                            queueAnimation(lane, 0, (int) human.posX + 6 - 2, (int) human.posY - 10 - 6);
                                            commandQueues[lane].removeElementAt(0);
                                            continue;
                                        }
                                        pendingDamage[lane] -= damageScaled;
                                        stepLine = 6;
                                        // A hit that empties the lane trims it to 16 Humans,
                                        // spreads totalHp evenly and marks them all active. Uneven
                                        // division goes to the first figure: 1000 over 3 gives 333
                                        // each, and the first gets 334.
                                        if (laneHp <= damageScaled) {
                                            this.alive[lane] = false;
                                            stepLine = 7;
                                            Vector vector = own.lanes[lane];
                                            stepLine = 8;
                                            if (16 < vector.size()) {
                                                while (16 < vector.size()) {
                                                    vector.removeElementAt(vector.size() - 1);
                                                }
                                            }
                                            stepLine = 9;
                                            int sumCarry = 0;
                                            for (int idx3 = 0; idx3 < vector.size(); idx3++) {
                                                Human human = (Human) vector.elementAt(idx3);
                                                human.defaultMode = own.totalHp[lane] / vector.size();
                                                human.active = true;
                                                sumCarry += human.defaultMode;
                                            }
                                            stepLine = 10;
                                            if (sumCarry <= own.totalHp[lane]) {
                                                Human human = (Human) vector.firstElement();
                                                human.defaultMode = own.totalHp[lane] - sumCarry + human.defaultMode;
                                            }
                                            stepLine = 11;
                                        } else {
                                            stepLine = 12;
                                            // rows is how many full figures the hit covers. Above
                                            // 16, the first 16 figures each carry capacity * rows
                                            // / 16: capacity 100 and damage 2000 give 20 rows of
                                            // 125.
                                            int rows = damageScaled / slotCapacity[lane];
                                            stepLine = 13;
                                            int hpLeft = own.totalHp[lane];
                                            int cap = slotCapacity[lane];
                                            stepLine = 14;
                                            if (16 < rows) {
                                                int perSlot = slotCapacity[lane] * rows / 16;
                                                stepLine = 15;
                                                Vector vector = own.lanes[lane];
                                                for (int idx4 = 0; idx4 < vector.size(); idx4++) {
                                                    Human human = (Human) own.lanes[lane].elementAt(idx4);
                                                    if (idx4 >= rows || idx4 >= 16) {
                                                        human.defaultMode = hpLeft - damageScaled;
                                                        break;
                                                    }
                                                    human.defaultMode = perSlot;
                                                    hpLeft -= human.defaultMode;
                                                    damageScaled -= human.defaultMode;
                                                    human.active = true;
                                                }
                                                stepLine = 16;
                                            } else {
                                                stepLine = 17;
                                                Vector vector = own.lanes[lane];
                                                // Otherwise each counted figure is refilled from the
                                                // back, full capacity first, leaving the remainder
                                                // on the front. With totalHp 250 and capacity 100,
                                                // three figures hold 50, 100 and 100.
                                                for (int idx5 = countInRow(lane) - 1; idx5 >= 0; idx5--) {
                                                    if (idx5 < vector.size()) {
                                                        Human human = (Human) vector.elementAt(idx5);
                                                        if (cap <= hpLeft) {
                                                            human.defaultMode = cap;
                                                        } else {
                                                            human.defaultMode = hpLeft;
                                                        }
                                                        hpLeft -= human.defaultMode;
                                                    } else {
                                                        hpLeft -= slotCapacity[lane];
                                                    }
                                                }
                                                stepLine = 18;
                                                int limit = damageScaled;
                                                // Front figures whose HP fits inside the damage are
                                                // marked active. In the example, 150 damage covers
                                                // 50 and then 100, so the first two are marked.
                                                for (int idx6 = 0; idx6 < vector.size(); idx6++) {
                                                    Human human = (Human) vector.elementAt(idx6);
                                                    if (human.defaultMode <= limit) {
                                                        human.active = true;
                                                    }
                                                    limit -= human.defaultMode;
                                                }
                                                stepLine = 19;
                                            }
                                        }
                                        stepLine = 20;
                                        for (int idx7 = 0; idx7 < own.lanes[lane].size(); idx7++) {
                                            ((Human) own.lanes[lane].elementAt(idx7)).setOverrideAnim(8);
                                        }
                                        stepLine = 21;
                                        // The unscaled damage is scaled again and queued as opcode
                                        // 0, which takes it out of the figures' shares.
                                        own.queueMoveBack(lane, cmd[1] * 100);
                                        stepLine = 22;
                                    }
                                    commandQueues[lane].removeElementAt(0);
                                    continue;
                                }
                                if (opcode == 10) {
                                    // Opcode 10 removes trailing Humans while the lane shows more
                                    // than countInRow figures or more than 20.
                                    while ((own.countInRow(lane) < own.lanes[lane].size() || 20 < own.lanes[lane].size()) && own.lanes[lane].size() > 0) {
                                        own.lanes[lane].removeElementAt(own.lanes[lane].size() - 1);
                                    }
                                    commandQueues[lane].removeElementAt(0);
                                    continue;
                                }
                                // Opcode 11 is a foe's effect move, phased in cmd[3]: 0 slide
                                // forward, 1 wait for queued draws, 2 wait 5 ticks, 3 try to
                                // inflict the status, 4 slide back. cmd[4] counts steps and cmd[5]
                                // delays.
                                if (opcode == 11) {
                                    stepLine = 0;
                                    if (foeSide.lanes[lane].size() <= 0) {
                                        commandQueues[lane].removeElementAt(0);
                                        continue;
                                    }
                                    stepLine = 1;
                                    int targetTier = cmd[2];
                                    Battler battler = (Battler) foeSide.lanes[lane].firstElement();
                                    stepLine = 3;
                                    if (cmd[3] == 0) {
                                        // cmd[5] starts at 0 and is never reset, so the three
                                        // slide steps run on consecutive ticks before effect 4 is
                                        // queued.
                                        cmd[5]--;
                                        if (cmd[5] <= 0) {
                                            stepLine = 4;
                                            if (cmd[4] < SLIDE_STEPS.length) {
                                                battler.screenX += SLIDE_STEPS[cmd[4]];
                                                cmd[4]++;
                                            } else {
                                                cmd[3] = 1;
                                                int[] rect = battler.getCurrentRect();
                                                int oldX = battler.screenX;
                                                int oldY = battler.screenY;
                                                game.queueEffect(4, oldX, rect[7] + oldY, 1);
                                            }
                                            stepLine = 4;
                                        }
                                    } else if (cmd[3] == 1) {
                                        stepLine = 5;
                                        if (game.queuedDraws.size() <= 0) {
                                            cmd[3] = 2;
                                            cmd[4] = 5;
                                        }
                                        stepLine = 6;
                                    } else if (cmd[3] == 2) {
                                        stepLine = 7;
                                        cmd[4]--;
                                        if (cmd[4] <= 0) {
                                            cmd[3] = 3;
                                        }
                                        stepLine = 8;
                                    } else if (cmd[3] == 3) {
                                        stepLine = 9;
                                        // A random player lane is tried; it only takes the status
                                        // if it is occupied and at status 1, otherwise a failure
                                        // message shows.
                                        int victimIdx = GameState.random(own.statusEffect.length);
                                        stepLine = 10;
                                        // Tier 2 sets status 2 for 3 to 6 turns. Tier 3 sets
                                        // status 3 for 1 to 3 turns and also queues opcode 13 on
                                        // the player lane.
                                        if (targetTier == 2) {
                                            stepLine = 11;
                                            stepLine = 12;
                                            if (own.statusEffect[victimIdx] == 1 && own.lanes[victimIdx].size() > 0) {
                                                stepLine = 13;
                                                own.statusEffect[victimIdx] = 2;
                                                int[] turns = own.statusTurns;
                                                turns[victimIdx] = GameState.randomRange(STATUS_TURNS_HIGH[0], STATUS_TURNS_HIGH[1]);
                                                stepLine = 14;
                                                Human human = (Human) own.lanes[victimIdx].firstElement();
                                                game.playSound(24);
                                                queueAnimation(lane, 0, (int) human.posX + 6 - 2, (int) human.posY - 10 - 6);
                                                stepLine = 15;
                                                for (int idx = 0; idx < own.lanes[victimIdx].size(); idx++) {
                                                    Human human1 = (Human) own.lanes[victimIdx].elementAt(idx);
                                                    human1.setBaseAnim(52);
                                                    human1.setOverrideAnim(8);
                                                }
                                                stepLine = 16;
                                                game.addMessage("\u30ab\u30a4\u30ed\u304f\u3093\u306f\u30a6\u30a3\u30eb\u30b9\u306b\u4fb5\u3055\u308c\u305f");
                                            } else {
                                                game.addMessage("\u30a6\u30a3\u30eb\u30b9\u306f\u5c4a\u304b\u306a\u304b\u3063\u305f");
                                            }
                                        }
                                        if (targetTier == 3) {
                                            stepLine = 17;
                                            stepLine = 18;
                                            if (own.statusEffect[victimIdx] == 1 && own.lanes[victimIdx].size() > 0) {
                                                stepLine = 19;
                                                own.queueStatusChange(victimIdx, 3);
                                                stepLine = 20;
                                                own.statusEffect[victimIdx] = 3;
                                                int[] turns = own.statusTurns;
                                                turns[victimIdx] = GameState.randomRange(STATUS_TURNS_LOW[0], STATUS_TURNS_LOW[1]);
                                                stepLine = 21;
                                                Human human = (Human) own.lanes[victimIdx].firstElement();
                                                game.playSound(24);
                                                queueAnimation(lane, 0, (int) human.posX + 6 - 2, (int) human.posY - 10 - 6);
                                                stepLine = 22;
                                                for (int idx = 0; idx < own.lanes[victimIdx].size(); idx++) {
                                                    Human human1 = (Human) own.lanes[victimIdx].elementAt(idx);
                                                    human1.setBaseAnim(53);
                                                    human1.setOverrideAnim(8);
                                                }
                                                stepLine = 23;
                                                game.addMessage("\u30ab\u30a4\u30ed\u304f\u3093\u3092\u5bdd\u304b\u3057\u3064\u3051\u305f");
                                                stepLine = 24;
                                            } else {
                                                game.addMessage("\u5bdd\u304b\u3057\u3064\u3051\u308b\u306e\u306b\u5931\u6557\u3057\u305f");
                                            }
                                        }
                                        cmd[3] = 4;
                                        cmd[4] = 0;
                                    } else if (cmd[3] == 4) {
                                        stepLine = 25;
                                        // Phase 4 slides back in three steps, then waits until
                                        // cmd[4] reaches 9, six more ticks, before ending.
                                        if (cmd[4] < SLIDE_STEPS.length) {
                                            battler.screenX -= SLIDE_STEPS[cmd[4]];
                                            cmd[4]++;
                                        } else {
                                            cmd[4]++;
                                            if (5 < cmd[4] - SLIDE_STEPS.length) {
                                                commandQueues[lane].removeElementAt(0);
                                                continue;
                                            }
                                        }
                                    }
                                } else if (opcode == 12) {
                                    if (lanes[lane].size() <= 0) {
                                        commandQueues[lane].removeElementAt(0);
                                        continue;
                                    }
                                    // Heal amount is cmd[1] percent of maxTotalHp, and never less
                                    // than cmd[1]: 30 percent of 5000 gives 1500, shown as 15.
                                    int amount = cmd[1] * maxTotalHp[lane] / 100;
                                    if (amount < cmd[1]) {
                                        amount = cmd[1];
                                    }
                                    stepLine = cmd[2];
                                    if (cmd[2] == -1) {
                                        Human human = (Human) lanes[lane].firstElement();
                                        game.queueCounter(amount / 100, (int) human.posX, (int) human.posY - 9);
                                        cmd[2] = 0;
                                    }
                                    // Figures to add are ceil(amount / capacity), limited to the
                                    // lane's room and to 7. With 1500 and capacity 1000 that is 2,
                                    // and 3 figures with room for 4 cut it to 1.
                                    if (cmd[2] == 0) {
                                        int rows = amount / slotCapacity[lane];
                                        int extraRows = (amount % slotCapacity[lane] != 0 ? 1 : 0) + rows;
                                        int maxRows = maxUnitsOfRow(lane);
                                        int curRows = countInRow(lane);
                                        cmd[5] = curRows;
                                        if (curRows == maxRows) {
                                            extraRows = 0;
                                        } else if (maxRows < curRows + extraRows) {
                                            extraRows += maxRows - (curRows + extraRows);
                                        }
                                        if (7 <= extraRows) {
                                            extraRows = 7;
                                        }
                                        cmd[4] = extraRows;
                                        if (extraRows > 0) {
                                            // Each new hidden figure (mode 1) gets amount /
                                            // extraRows of the heal and is inserted at the front;
                                            // a remainder that no longer fits a full share uses
                                            // remainder % perRow.
                                            int perRow = amount / extraRows;
                                            int remainder = amount;
                                            for (int idx = 0; idx < extraRows; idx++) {
                                                Human human = new Human();
                                                Human first = (Human) lanes[lane].firstElement();
                                                human.posX = first.posX - 16.0F;
                                                human.posY = first.posY;
                                                human.facing = first.facing;
                                                human.animFrame = first.animFrame;
                                                human.setBaseAnim(6);
                                                human.mode = 1;
                                                int chunk;
                                                if (remainder - perRow >= 0) {
                                                    remainder -= perRow;
                                                    chunk = perRow;
                                                } else {
                                                    chunk = remainder % perRow;
                                                }
                                                human.defaultMode = chunk;
                                                lanes[lane].insertElementAt(human, 0);
                                            }
                                        }
                                        cmd[3] = 0;
                                        if (extraRows > 0) {
                                            cmd[2] = 1;
                                        } else {
                                            totalHp[lane] += amount;
                                            if (maxTotalHp[lane] < totalHp[lane]) {
                                                totalHp[lane] = maxTotalHp[lane];
                                            }
                                            cmd[2] = 4;
                                            cmd[3] = 10;
                                            Human human = (Human) lanes[lane].firstElement();
                                            human.mode = 0;
                                            game.queueEffect(12, (int) human.posX, (int) human.posY, 1);
                                        }
                                    } else if (cmd[2] == 1) {
                                        // Phase 1 walks the lane, including the new figures, to
                                        // its base before they are revealed.
                                        if (advanceQueue(lane, laneBaseX(ownSide)) == 0) {
                                            cmd[2] = 2;
                                        }
                                    } else {
                                        // Phase 2 reveals the last hidden figure, adds its share
                                        // to totalHp and waits 5 ticks in phase 3, repeating until
                                        // none is hidden. The break statements leave the lane's
                                        // command loop, so the next phase runs on the following
                                        // call.
                                        if (cmd[2] == 2) {
                                            cmd[3] = 5;
                                            int idx = own.lanes[lane].size() - 1;
                                            while (true) {
                                                if (idx < 0) {
                                                    idx = Integer.MIN_VALUE;
                                                    break;
                                                }
                                                if (((Human) own.lanes[lane].elementAt(idx)).mode == 1) {
                                                    break;
                                                }
                                                idx--;
                                            }
                                            if (idx != Integer.MIN_VALUE) {
                                                Human human = (Human) own.lanes[lane].elementAt(idx);
                                                human.mode = 0;
                                                totalHp[lane] += human.defaultMode;
                                                if (maxTotalHp[lane] < totalHp[lane]) {
                                                    totalHp[lane] = maxTotalHp[lane];
                                                }
                                                game.queueEffect(12, (int) human.posX, (int) human.posY, 1);
                                                cmd[2] = 3;
                                                break;
                                            }
                                            cmd[3] = 10;
                                            cmd[2] = 4;
                                            break;
                                        }
                                        if (cmd[2] == 3) {
                                            cmd[3]--;
                                            if (cmd[3] <= 0) {
                                                cmd[2] = 2;
                                            }
                                        } else if (cmd[2] == 4) {
                                            cmd[3]--;
                                            if (game.countSpriteEffects() == 0 && cmd[3] <= 0) {
                                                // The closing message reports figures gained when
                                                // the count changed, otherwise the HP healed divided
                                                // by 100.
                                                if (cmd[5] != countInRow(lane)) {
                                                    int gained = countInRow(lane) - cmd[5];
                                                    game.addMessage(GameState.formatCount("<0> \u4f53\u56de\u5fa9\u3057\u305f", gained));
                                                } else {
                                                    game.addMessage(GameState.formatCount("<0> \uff8e\uff9f\uff72\uff9d\uff84\u56de\u5fa9\u3057\u305f",
                                                            amount / 100));
                                                }
                                                queueRecover(lane);
                                                commandQueues[lane].removeElementAt(0);
                                                continue;
                                            }
                                        }
                                    }
                                } else {
                                    if (opcode == 13) {
                                        // Opcode 13 sets the lane's status directly, used by
                                        // tier-3 effects after the animation has started.
                                        statusEffect[lane] = cmd[1];
                                        commandQueues[lane].removeElementAt(0);
                                        continue;
                                    }
                                    if (opcode == 14) {
                                        if (side == 0 && cmd[1] < lanes[lane].size()) {
                                            Human human = (Human) lanes[lane].elementAt(cmd[1]);
                                            human.setBaseAnim(cmd[2]);
                                            human.animFrame = 0;
                                        }
                                        commandQueues[lane].removeElementAt(0);
                                        continue;
                                    }
                                    if (opcode == 15) {
                                        if (game.scrollX * 4096 == game.screenOffset.x) {
                                            commandQueues[lane].removeElementAt(0);
                                            continue;
                                        }
                                    } else if (opcode == 16) {
                                        if (lanes[lane].size() <= 0) {
                                            commandQueues[lane].removeElementAt(0);
                                            continue;
                                        }
                                        if (cmd[3] == 0) {
                                            // Phase 0 inserts, ahead of this command, an effect on
                                            // each of the first six figures, each followed by a
                                            // 5-tick lock. Two figures give [effect, lock, effect,
                                            // lock, this].
                                            int insertAt = 0;
                                            for (int idx = 0; idx < lanes[lane].size() && idx < 6; idx++) {
                                                Human human = (Human) lanes[lane].elementAt(idx);
                                                int lockAt = insertAt + 1;
                                                int posXi = (int) human.posX;
                                                int posYi = (int) human.posY;
                                                commandQueues[lane].insertElementAt(new int[]{3, 7, posXi, posYi, 1}, insertAt);
                                                insertAt = lockAt + 1;
                                                insertLockAt(lane, lockAt);
                                            }
                                            cmd[3] = 1;
                                        } else if (cmd[3] == 1) {
                                            cmd[3] = 2;
                                            for (int idx = 0; idx < lanes[lane].size(); idx++) {
                                                Human human = (Human) lanes[lane].elementAt(idx);
                                                if (cmd[1] == 0) {
                                                    human.setOverrideAnim(70);
                                                }
                                                if (cmd[1] == 1) {
                                                    human.setOverrideAnim(71);
                                                }
                                                if (cmd[1] == 2) {
                                                    human.setOverrideAnim(72);
                                                }
                                                if (cmd[1] == 3) {
                                                    human.setOverrideAnim(83);
                                                }
                                            }
                                        } else if (cmd[3] == 2) {
                                            // Phase 2 waits until any figure's advanceAnim reports
                                            // the override animation ended.
                                            for (int idx = 0; idx < lanes[lane].size(); idx++) {
                                                if (((Human) lanes[lane].elementAt(idx)).advanceAnim()) {
                                                    cmd[3] = 3;
                                                }
                                            }
                                        } else if (cmd[3] == 3) {
                                            // Phase 3 shows the amount and adds it to the chosen
                                            // stat; for stat kind 2 it goes through addEnergy, so
                                            // a boosted lane gains nothing.
                                            Human human = (Human) lanes[lane].firstElement();
                                            game.queueCounter(cmd[2], (int) human.posX, (int) human.posY - 9);
                                            if (cmd[1] == 0) {
                                                game.addMessage(GameState.formatCount("\u653b\u6483\u529b\u304c <0>\uff8e\uff9f\uff72\uff9d\uff84\u30a2\u30c3\u30d7\u3057\u305f",
                                                        cmd[2]));
                                                attackStat[lane] += cmd[2];
                                            }
                                            if (cmd[1] == 1) {
                                                game.addMessage(GameState.formatCount("\u7d20\u65e9\u3055\u304c <0>\uff8e\uff9f\uff72\uff9d\uff84\u30a2\u30c3\u30d7\u3057\u305f",
                                                        cmd[2]));
                                                speedStat[lane] += cmd[2];
                                            }
                                            if (cmd[1] == 2) {
                                                game.addMessage(GameState.formatCount("\u30aa\u30fc\u30e9\u304c <0>\uff8e\uff9f\uff72\uff9d\uff84\u30a2\u30c3\u30d7\u3057\u305f",
                                                        cmd[2]));
                                                addEnergy(lane, cmd[2]);
                                            }
                                            if (cmd[1] == 3) {
                                                game.addMessage(GameState.formatCount("\u77e5\u529b\u304c <0>\uff8e\uff9f\uff72\uff9d\uff84\u30a2\u30c3\u30d7\u3057\u305f",
                                                        cmd[2]));
                                                int[] stats = intelligenceStat;
                                                int current = stats[lane];
                                                stats[lane] = cmd[2] + current;
                                            }
                                            commandQueues[lane].removeElementAt(0);
                                            continue;
                                        }
                                    } else if (opcode == 17) {
                                        // Opcode 17 passes a dead Battler's kind, flag and
                                        // position to game.queueBattlerMove.
                                        game.queueBattlerMove(cmd[1], cmd[2], cmd[3], cmd[4]);
                                        commandQueues[lane].removeElementAt(0);
                                        continue;
                                    }
                                }
                            }
                        }
                        // A command that must wait stays at the head, and the lane stops for this
                        // tick.
                        break;
                    }
                    // summarize defeated enemies and lost units recorded since the last flush
                    if (pendingFlush) {
                        pendingFlush = false;
                        if (eventLog.size() > 0) {
                            Vector vector = new Vector();
                            Vector vector1 = new Vector();
                            for (int idx = 0; idx < eventLog.size(); idx++) {
                                int[] is = (int[]) eventLog.elementAt(idx);
                                int i2 = is[0];
                                int i3 = is[1];
                                int i4 = is[2];
                                int i5 = is[3];
                                if (i2 == 1) {
                                    // Kills are grouped by Battler kind: kills of kinds 4, 4 and 7
                                    // become {1, 4, 2} and {1, 7, 1}.
                                    if (i4 == 1) {
                                        if (vector.size() > 0) {
                                            int i6 = -1;
                                            for (int i7 = 0; i7 < vector.size(); i7++) {
                                                int[] is1 = (int[]) vector.elementAt(i7);
                                                if (is1[0] == 1 && is1[1] == i3) {
                                                    is1[2]++;
                                                    i6 = i3;
                                                }
                                            }
                                            if (i6 == -1) {
                                                vector.addElement(new int[]{i2, i3, 1});
                                            }
                                        } else {
                                            vector.addElement(new int[]{i2, i3, 1});
                                        }
                                    } else if (i4 == 0) {
                                        vector1.addElement(new int[]{i2, i3, i5});
                                    }
                                } else if (i2 == 0) {
                                    // Figure losses are summed into a single {0, total} entry.
                                    if (i4 == 1) {
                                        if (vector.size() > 0) {
                                            int i6 = -1;
                                            for (int i7 = 0; i7 < vector.size(); i7++) {
                                                int[] is1 = (int[]) vector.elementAt(i7);
                                                if (is1[0] == 0) {
                                                    is1[1] += i5;
                                                    i6 = i3;
                                                }
                                            }
                                            if (i6 == -1) {
                                                vector.addElement(new int[]{i2, i5});
                                            }
                                        } else {
                                            vector.addElement(new int[]{i2, i5});
                                        }
                                    } else if (i4 == 0) {
                                        vector1.addElement(new int[]{i2, i5});
                                    }
                                }
                            }
                            int flagged = 0;
                            int idx2 = 0;
                            // One message is shown per kill kind and one for the total figures
                            // lost, in the order they first occurred.
                            while (idx2 < vector.size()) {
                                int[] is = (int[]) vector.elementAt(idx2);
                                if (is[0] == 1) {
                                    game.addMessage(GameState.formatText("<0>\u3092 <1>\u4f53\u3053\u3089\u3057\u3081\u305f",
                                            game.battlers[is[1]].name + "\t" + is[2]));
                                }
                                if (is[0] == 0) {
                                    game.addMessage(GameState.formatCount("\u30ab\u30a4\u30ed\u304f\u3093\u304c <0>\u4f53\u58ca\u308c\u305f",
                                            is[1]));
                                }
                                idx2++;
                                flagged = 1;
                            }
                            if (flagged == 0) {
                                for (int idx = 0; idx < vector1.size(); idx++) {
                                    vector1.elementAt(idx);
                                }
                            }
                            eventLog.removeAllElements();
                        }
                    }
                } catch (Exception e) {
                    throw e;
                }
                // This lane keeps the overall result false while it still has commands.
                finished = commandQueues[lane].size() > 0 ? false : finished;
            }
        }
        return finished;
    }

    /**
     * A guarded lane takes an eighth of the damage, at least 1: 50 becomes 6 and 5 becomes 1. An
     * index that fails GameState.inRange gets no reduction.
     */
    public final int reduceDamage(int lane, int amount) {
        if (GameState.inRange(guardTurns, lane) && guardTurns[lane] > 0) {
            amount /= 8;
            if (amount <= 0) {
                amount = 1;
            }
        }
        return amount;
    }

    public final void insertRecover(int index) {
        commandQueue.insertElementAt(new int[]{10}, index);
    }

    public final void insertCheckAt(int index) {
        commandQueue.insertElementAt(new int[]{11}, index);
    }

    /**
     * A ready lane has figures, no status 3, no boost and energy exactly at maxEnergy. Script text
     * 34 runs once for each such lane.
     */
    public final boolean anyReady() {
        boolean ready = false;
        for (int idx = 0; idx < ownSide.lanes.length; idx++) {
            if (ownSide.countInRow(idx) > 0 && ownSide.statusEffect[idx] != 3 && ownSide.boostTurns[idx] <= 0 && ownSide.energy[idx] == ownSide.maxEnergy) {
                GameState.runScriptText(34, "");
                ready = true;
            }
        }
        return ready;
    }

    /**
     * Returns the first Battler, scanning lanes in order, whose data entry has special 1; the
     * Human side always returns null.
     */
    public final Battler findLeader() {
        if (side == 1) {
            for (int idx = 0; idx < lanes.length; idx++) {
                for (int idx2 = 0; idx2 < lanes[idx].size(); idx2++) {
                    Battler battler = (Battler) lanes[idx].elementAt(idx2);
                    if (game.battlers[battler.kind].special == 1) {
                        return battler;
                    }
                }
            }
            return null;
        }
        return null;
    }

    public final void queueStatus(int status) {
        commandQueue.addElement(new int[]{13, status});
    }

    /**
     * Reports side, step kind, line, phase and detail, plus each skill copy marked failed.
     */
    @Override
    public final String toString() {
        String label = "Force:" + side + "," + stepKind + "," + stepLine + "," + stepPhase + "," + stepDetail;
        if (skills != null) {
            for (int idx = 0; idx < skills.length; idx++) {
                if (skills[idx] != null && skills[idx].failed) {
                    label = label + skills[idx];
                }
            }
        }
        return label;
    }
}
