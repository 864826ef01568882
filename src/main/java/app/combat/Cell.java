/*
 * Holds one tile of the board grid and, for the anchor cell of a multi-tile structure (its lowest
 * row and column), that structure's whole simulation. reset() is the per-tick entry: it moves a
 * relocating structure along pointerPos, or advances its construction through progress and
 * stageIndex, or dispatches on getType().kind to helpers such as updateRoute, updateDrift,
 * updateBoss, updateCamera, updateCrowd and updateCoins. These helpers reach the structure's other
 * tiles through map.cells[row + i][col + j], so many writes land on neighbouring Cell objects
 * rather than on this one. The GameState singleton is cached statically by the first constructor.
 * init or readState must run before the tick and query methods, because they set map and the rest
 * rely on typeIndex pointing into game.stages.
 */
package app.combat;

import app.data.Animation;
import app.data.Facility;
import app.data.Stage;
import app.data.Town;
import app.research.MenuScreen;
import game.core.GameState;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import ralrarex.android.geom.Point;
import ralrarex.android.io.DataStreams;
import ralrarex.android.io.StringUtil;
import ralrarex.android.ui.Colors;
import ralrarex.android.ui.Sprite;

public final class Cell {
    /**
     * Shared by every Cell. The first constructor call fills it, so the GameState singleton must
     * exist before any Cell is built.
     */
    private static GameState game = null;
    public int progress;
    public int progressMax;
    public int stageIndex;
    public int animTick;
    public int[] pointerPos;
    public int occupied;
    public int[] spawnState;
    /**
     * {dx, dy} offsets used by kind 1. Index 1 is the cell one row down and index 2 the cell one
     * row down and one column right; both are animated while projectiles are queued.
     */
    public final static int[][] STEP_DIRS = {{1, 0}, {0, 1}, {1, 1}};
    public static int[] hopTable = {0, 1, 2, 2, 3, 2, 2, 1};/*アニメーションのサイクル*/
    public final static int[] bobTable = {0, 0, 1, 1, 2, 3, 4, 3, 2, 1, 1, 0, 0};/*波のウェイブテーブル*/
    /**
     * {dx, dy} of the three field cells a kind-6 worker tends, always read as map.cells[row +
     * off[1]][col + off[0]]. Index 0 is the anchor, 1 is one column right, 2 is one column right
     * and one row down. Moving between 0 and 2 goes through 1, in pickNextTarget.
     */
    private static final int[][] WORK_OFFSETS = {{0, 0}, {1, 0}, {1, 1}};
    /**
     * Extra pixels added to a worker's target x at each field cell, indexed like WORK_OFFSETS.
     */
    private static final int[] WORK_OFFSET_X = {12, 12, 12};
    public int routeState;
    public int routeIndex;
    public int tickCounter;
    public int waitTicks;
    public int posX;
    /**
     * Kind 10 only: [0] is an iconSprites index, [1] its frame, and [2] a flag that reset sets to
     * 1 while the structure is moving.
     */
    public int[] aiState;
    /**
     * Kind 10 only: four rows of {index into game.units or Integer.MIN_VALUE for empty, hp
     * snapshot taken from that unit's getHp}.
     */
    public int[][] targetSlots;
    /**
     * Shared scratch point returned by gridToPixel and by nextSpawnPos, so each call overwrites
     * the result of the one before; copy x and y before calling either again.
     */
    private static Point tmpPoint = new Point();

    /**
     * Phase counters that updateDrift uses to thin out gold growth. They live on the anchor and
     * are shared by all cells of the field, so each cell visited in one tick advances them.
     */
    private int driftPhaseB = 0;
    private int driftPhaseC = 0;
    private int bossVel;
    /**
     * Kind 6 only: twelve totals of harvest payouts, indexed by game.player.calendar[3] minus one.
     * sumGoldByType adds them across the structure's cells.
     */
    public int[] goldByType;
    public int goldTotal;
    /** Money paid by visitors this period, and last period's takings less getHp. */
    public int incomePending;
    public int incomeAcc;
    /** Sub 6: last month's gold, shown once the month closes. */
    public int goldShown;
    /** Visits this period. */
    public int collected;
    /**
     * Kind 6: 0 runs the worker's field routine, 1 walks the worker back to the start point with
     * moveBack, and phase returns to 0 once it arrives.
     */
    public int phase;
    /**
     * Kind 3 countdown; updateBoss lowers buildCurrent by one per tick and reads buildCurrent *
     * 100 / buildMax as a percentage.
     */
    public int buildCurrent;
    public int buildMax;
    /**
     * Decremented each kind-3 tick and redrawn with randomRange(0, 4) once it reaches -2.
     */
    public int flickerCount;
    /**
     * Kind 2: two crowd members of nine ints each, built lazily by updateCrowd; see that method
     * for the slot layout.
     */
    public int[][] crowd;
    public int posY;
    /**
     * Grid position. Structure loops treat col and row as the anchor and add non-negative offsets
     * to them.
     */
    public int col;
    public int row;
    public int tileVariant;
    public int frame;
    public int hp;
    public int baseHp;
    public int baseAttack;
    public int baseDefense;
    public int auxA;
    public int spareCount;
    public int mode;
    public int waitTimer;
    /**
     * Per-cell animation state, copied from game.animations[tileIndex] by init and readState and
     * drawn at posX, posY.
     */
    public Animation tileState;
    public int level;
    public boolean visited;


    /**
     * The board whose cells array this cell reaches its neighbours through. Only init and
     * readState set it, so any tick or query that walks the structure needs one of them first.
     */
    private TileBoard map = null;


    /**
     * One byte per entry of game.units, counting harvests or uses per unit. init allocates it only
     * for kinds 5, 1 and 6, and otherwise it stays null.
     */
    public byte[] levels = null;
    public byte tier = 1;

    /**
     * Index into game.stages read by getType. Integer.MIN_VALUE until set, and a negative value
     * makes writeState and readState skip every type-dependent field.
     */
    public int typeIndex = Integer.MIN_VALUE;

    /**
     * Index into game.animations. A negative value means no position or animation is saved.
     */
    public int tileIndex = -1;

    public byte blockState = 1;

    public int spawnTimer = Integer.MIN_VALUE;
    public int groupId = Integer.MIN_VALUE;
    /**
     * Integer.MIN_VALUE marks a plain tile; any other value makes isBuilding true and adds the
     * building block to the saved state.
     */
    public int clusterId = Integer.MIN_VALUE;

    public int hoverCol = 0;
    public int hoverRow = 0;

    /**
     * iconSprites index of the construction animation; 11 is both the idle value and the first
     * construction stage.
     */
    public int animId = 11;
    /**
     * Kind 7 state: -1 idle, 0 opening toward frame 2, 1 opening toward frame 6, 2 closing to
     * frame 0, 3 closing to frame 4.
     */
    public int zoomState = -1;

    /**
     * Kind 1 collection state: ticks waited since the last pick, amount still to send, stock left
     * in the current batch, and the fixed-point progress of the sending animation.
     */
    public int collectTimer = 0;
    public int collectAmount = 0;
    public int stockLeft = 0;
    public int progressAcc = 0;

    /**
     * Kind 1: grid position of the producer chosen by takeNearestProducer, Integer.MIN_VALUE when
     * none. getSpare also reads these fields on road cells.
     */
    public int targetCol = Integer.MIN_VALUE;
    public int targetRow = Integer.MIN_VALUE;
    /**
     * Kind 1 projectiles, each an int[5]: x and y in 1/4096 pixel, a countdown that starts
     * negative, the carried amount, and an arrived flag. init sets it to null and reset recreates
     * it on demand.
     */
    public java.util.Vector queue = new java.util.Vector();
    /**
     * Reused by getCells so repeated calls allocate nothing.
     */
    private java.util.Vector cellBuffer = new java.util.Vector();
    /**
     * Kind 6: index into game.facilities for this field cell. gold grows toward that facility's
     * category * 250, and goldCap is the value gold returns to after a harvest or overflow.
     */
    public int workerIndex = 0;
    public int gold = 0;
    public int goldCap = 0;
    public int eventTimer = 0;
    private int driftPhaseA = 0;
    /**
     * Consecutive ticks spent at 70 percent growth or more; reset to 0 whenever growth drops
     * below.
     */
    public int happyTicks = 0;
    /**
     * Kind 6 vertical bounce. driftVel is in hundredths of a pixel per tick and driftPos is a
     * pixel offset that updateDrift keeps at or below 0.
     */
    public int driftVel = 0;
    public int driftPos = 0;
    /**
     * Kind 6 harvest timer. It starts at 341 on the harvest marker frame and grows by 341 per
     * tick; the payout happens once it reaches 4096, twelve ticks after the first step, since 13 *
     * 341 = 4433.
     */
    public int dropTimer = 0;
    /**
     * Kind 6 worker, eleven ints: [0],[1] position and [2],[3] target, all in 1/4096 pixel; [4]
     * figureSprites index; [5] frame; [6] mode (0 walk, 1 work, 2 cross via the middle cell, 3
     * rest, 4 pause); [7] current WORK_OFFSETS index; [8] countdown; [9] job kind; [10] step
     * inside updateRoute.
     */
    public int[] walkState = null;
    /**
     * Kind 3 arguments passed to MenuScreen.createResearchDone. While pendingY is
     * Integer.MIN_VALUE, updateBoss does nothing.
     */
    public int pendingX = Integer.MIN_VALUE;
    public int pendingY = Integer.MIN_VALUE;
    public int bobTick = 0;

    public int eventWait = 0;
    public int burstCount = 0;
    public int bossState = 0;
    public int bossFrame = 0;
    /**
     * Kind 3 bouncing item position in 1/4096 pixel, null when no item is in flight.
     */
    public Point slideOffset = null;
    /**
     * Kind 9: cameraDir is 1 after startSlide and 0 after startRetreat; cameraState is 1 while the
     * slide runs; cameraTimer delays its start. canMove and canAct test these.
     */
    public int cameraDir = 1;
    public int cameraState = 0;
    public int cameraTimer = 0;
    private Point cameraFrom;
    private Point cameraTo;
    /**
     * Kind 2: crowdFrame cycles icon 35 and crowdCount holds the number of full units from the
     * last tick.
     */
    public int crowdFrame = 0;
    public int crowdCount = 0;

    /**
     * Direction of a relocation run by reset: 0 while the final leg runs, which steps the
     * anchor-diagonal tile's frame up instead of down.
     */
    public byte facing = 1;

    /**
     * Kind 8 slot list, each entry an int[]: [0] battler index, [1] frame, [2] facing frame
     * offset, [3] home x, [5] current x (both 1/4096 pixel), [6] direction 2 or 3, [7] walking (0)
     * or idle, [8] idle countdown. init allocates it only for buildings.
     */
    public Vector unitSlots = null;
    private int bossVelStart;
    private int bossBounce;


    /**
     * Returned by findFreeCell and overwritten by its next call.
     */
    private Point scratchPoint = new Point();/*一時的な作業用*/
    /**
     * Only the GameState lookup happens here. Fields stay at their declared defaults until init,
     * readState or load fills them.
     */
    public Cell() {

        if (game == null) {
            game = GameState.getInstance();
        }

    }

    /**
     * Kind 5 animation, run only while the cell is full. spawnState holds [0] figure sprite, [1]
     * frame, [2] repeats done, [3] repeats wanted (0 means pick a new sequence) and [4] a facility
     * sheetId chosen for sprite 82. Without a working human it falls back to sprite 63.
     */
    private void updateSpawner() {
        if (isFull()) {
            boolean found = false;
            for (int i = 0; i < game.humans.size(); i++) {
                Human hm = (Human) game.humans.elementAt(i);
                // Looks for a human of category 2 in state 4 whose target is this cell.
                if (hm.category == 2 && hm.targetCol == col && hm.targetRow == row && hm.state == 4) {
                    found = true;
                    break;
                }
            }
            if (found) {
                // A new sequence is chosen only when the previous one has finished and cleared
                // spawnState[3].
                if (spawnState[3] == 0) {
                    spawnState[3] = GameState.randomRange(2, 4);
                    final int[] spawnTable = {82, 78, 10, 74, 53};
                    spawnState[0] = spawnTable[GameState.random(spawnTable.length)];
                    if (spawnState[0] == 82) {
                        Vector v = new Vector();
                        // Picks a random facility whose active is 0. If there is none, sheetId 1
                        // is used.
                        for (int fi = 0; fi < game.facilities.length; fi++) {
                            if (game.facilities[fi].active == 0) {
                                v.addElement(game.facilities[fi]);
                            }
                        }
                        int targetId;
                        if (v.size() > 0) {
                            Facility pick = (Facility) v.elementAt(GameState.random(v.size()));
                            targetId = pick.sheetId;
                        } else {
                            targetId = 1;
                        }
                        spawnState[4] = targetId;
                    }
                }
                // The frame wraps at the sprite's frame count, and each wrap counts one repeat.
                // With spawnState[3] = 3, the third wrap sets [2] back to 0 and clears [3], so the
                // next tick chooses a fresh sequence.
                spawnState[1] = (spawnState[1] + 1) % game.figureSprites.sprites[spawnState[0]].getFrameCount();
                if (spawnState[1] == 0) {
                    spawnState[2] = (spawnState[2] + 1) % spawnState[3];
                    if (spawnState[2] == 0) {
                        spawnState[3] = 0;
                    }
                }
            } else {
                spawnState[0] = 63;
                spawnState[1] = 0;
                spawnState[2] = 0;
                spawnState[3] = 0;
            }
        }
    }

    /**
     * Kind 7: finds the structure's first cell in row-major order with flipX 0, then opens its
     * frames toward 2 or 6 while a human stands near and closes them back once none does.
     */
    private void updateAttackRange() {
        Cell center = null;
        for (int i = 0; i < getType().layout.length; i++) {
            for (int j = 0; j < getType().layout[i].length; j++) {
                if (map.cells[row + i][col + j].tileState.flipX == 0) {
                    center = map.cells[row + i][col + j];
                    break;
                }
            }
            if (center != null)
                break;
        }
        Human target = null;
        for (int i = 0; i < game.humans.size(); i++) {
            Human a = (Human) game.humans.elementAt(i);
            int dx = center.posX + 30 - (int) a.posX;
            int dy = center.posY + 15 - (int) a.posY;
            // Compares squared distance against 22 squared, which is 484. A human 15 pixels off on
            // both axes gives 450 and counts as near.
            if (dx * dx + dy * dy < 22 * 22) {
                target = a;
                break;
            }
        }
        if (target != null) {
            // A human with facing 1 opens the 4-to-6 range and any other the 0-to-2 range. Each
            // may start only from idle or from the other range's closing state, so an opening
            // already under way is not restarted.
            if (target.facing == 1 && (zoomState == -1 || zoomState == 3)) {
                center.tileState.frame = 4;
                zoomState = 1;
            } else if (zoomState == -1 || zoomState == 2) {
                center.tileState.frame = 0;
                zoomState = 0;
            }
        } else {
            // With nobody near, an opening state turns into its matching closing state.
            if (zoomState == 0) {
                zoomState = 2;
            } else if (zoomState == 1) {
                zoomState = 3;
            }
        }
        // Moves one frame per tick and clamps at the end of the range. The closing states drop
        // back to -1 when they reach their rest frame.
        if (zoomState != -1) {
            if (zoomState == 0) {
                center.tileState.frame++;
                if (2 <= center.tileState.frame) {
                    center.tileState.frame = 2;
                }
            } else if (zoomState == 1) {
                center.tileState.frame++;
                if (6 <= center.tileState.frame) {
                    center.tileState.frame = 6;
                }
            } else if (zoomState == 2) {
                center.tileState.frame--;
                if (center.tileState.frame <= 0) {
                    center.tileState.frame = 0;
                    zoomState = -1;
                }
            } else if (zoomState == 3) {
                center.tileState.frame--;
                if (center.tileState.frame <= 4) {
                    center.tileState.frame = 4;
                    zoomState = -1;
                }
            }
        }
    }

    /**
     * One tick of the worker's job at field cell walkState[7], selected by walkState[9] and
     * stepped by walkState[10]. Returns true only on the tick the job ends. An exception is
     * printed and leaves finished false, so the job simply runs again next tick.
     */
    private boolean updateRoute() {
        boolean finished = false;

        try {
            int kind = walkState[9];
            // Jobs 0 and 2 play figure sprite 33 once. On its marker frame, where part 0 has -99
            // at index 1, a field at 50 percent moves from stage 1 to 2 and one at 75 percent from
            // stage 2 to 3.
            if (kind == 0 || kind == 2) {
                if (walkState[10] == 0) {
                    walkState[4] = 33;
                    walkState[5] = 0;
                    walkState[10] = 1;
                } else if (walkState[10] == 1) {
                    Sprite seq = game.figureSprites.sprites[walkState[4]];
                    walkState[5] = (walkState[5] + 1) % seq.getFrameCount();
                    if (seq.getPart(walkState[5], 0)[1] == -99) {
                        int wi = 0;
                        int wj = 0;
                        int[] off = WORK_OFFSETS[walkState[7]];
                        wi = off[1];
                        wj = off[0];
                        Cell worker = map.cells[row + wi][col + wj];
                        // Growth percentage with integer division. Category 2 gives a maximum of
                        // 500, so gold 300 reads as 60.
                        int done = worker.gold * 100 / (game.facilities[worker.workerIndex].category * 250);
                        if (worker.tileState.frame == 1 && 50 <= done) {
                            worker.tileState.frame = 2;
                        } else if (worker.tileState.frame == 2 && 75 <= done) {
                            worker.tileState.frame = 3;
                            // The stage-3 promotion also kicks the cell upward: driftPos moves by
                            // -450 / 100 = -4 pixels, and updateDrift then pulls it back.
                            worker.driftVel = -450;
                            worker.driftPos += worker.driftVel / 100;
                        }
                    }
                    if (walkState[5] == 0) {
                        walkState[10] = 2;
                    }
                } else if (walkState[10] == 2) {
                    walkState[10] = 0;
                    finished = true;
                }
            } else if (kind == 1) {
                // Job 1 stores the start x in walkState[2] and jumps to step 2, leaving step 1
                // empty.
                if (walkState[10] == 0) {
                    walkState[4] = 35;
                    walkState[5] = 0;
                    walkState[10] = 2;
                    walkState[2] = walkState[0];
                } else if (walkState[10] == 1) {
                } else if (walkState[10] == 2) {
                    advanceRoute();
                    int[] off = WORK_OFFSETS[walkState[7]];
                    Cell worker = map.cells[row + off[1]][col + off[0]];
                    // Step 2 walks horizontally, at 8192 per tick (2 pixels), to 8 pixels right of
                    // the field cell's posX, keeping y fixed.
                    Point diff = GameState.stepTowards(8192, walkState[0], walkState[1], (worker.posX + 8) * 4096, walkState[1]);
                    if (diff.x == 0 && diff.y == 0) {
                        walkState[4] = 36;
                        walkState[5] = 0;
                        walkState[10] = 3;
                    } else {
                        walkState[0] += diff.x;
                        walkState[1] += diff.y;
                    }
                } else if (walkState[10] == 3) {
                    advanceRoute();
                    int[] off = WORK_OFFSETS[walkState[7]];
                    Cell worker = map.cells[row + off[1]][col + off[0]];
                    int done = worker.gold * 100 / (game.facilities[worker.workerIndex].category * 250);
                    Point diff = GameState.stepTowards(8192, walkState[0], walkState[1], walkState[2], walkState[1]);
                    // While walking back, the worker promotes the field from stage 0 to 1 once it
                    // is past posX + 30 and growth is at least 25 percent.
                    if ((worker.posX + 30 < walkState[0] / 4096) && worker.tileState.frame == 0 && 25 <= done) {
                        worker.tileState.frame = 1;
                    }
                    if (diff.x == 0 && diff.y == 0) {
                        walkState[5] = 0;
                        walkState[10] = 4;
                    } else {
                        walkState[0] += diff.x;
                        walkState[1] += diff.y;
                    }
                } else if (4 <= walkState[10]) {
                    walkState[10]++;
                    if (9 <= walkState[10]) {
                        walkState[10] = 0;
                        finished = true;
                    }
                }
            } else if (kind == 3) {
                // Job 3 is the harvest. It walks to posX + 12, swings sprite 41 while growth sits
                // at exactly 99 percent, pays out through dropTimer, then walks back to the stored
                // start x.
                if (walkState[10] == 0) {
                    walkState[4] = 38;
                    walkState[5] = 0;
                    walkState[10] = 1;
                    walkState[2] = walkState[0];
                } else if (walkState[10] == 1) {
                    advanceRoute();
                    int[] off = WORK_OFFSETS[walkState[7]];
                    Cell worker = map.cells[row + off[1]][col + off[0]];
                    Point diff = GameState.stepTowards(8192, walkState[0], walkState[1], (worker.posX + 30 - 18) * 4096, walkState[1]);
                    if (diff.x == 0 && diff.y == 0) {
                        walkState[4] = 41;
                        walkState[5] = 0;
                        walkState[10] = 2;
                    } else {
                        walkState[0] += diff.x;
                        walkState[1] += diff.y;
                    }
                } else if (walkState[10] == 2) {
                    int[] off = WORK_OFFSETS[walkState[7]];
                    Cell worker = map.cells[row + off[1]][col + off[0]];
                    int done = worker.gold * 100 / (game.facilities[worker.workerIndex].category * 250);
                    // advanceRoute runs first on every tick of this step, so the frame always
                    // advances. Either the sprite wrapping or growth leaving 99 ends the harvest.
                    if (!advanceRoute() && done == 99) {
                        if (worker.dropTimer > 0) {
                            worker.dropTimer += 0x0155;
                            // Payout, worked through for facility level 6: a town warmth equal to
                            // cost gives 12, equal to upkeep gives 3, and any other gives 6. Then
                            // level / 4 (here 1) is added in districtTable's range or subtracted
                            // in routeTable's.
                            if (4096 <= worker.dropTimer) {
                                int px = walkState[0] / 4096 - 8;
                                int py = walkState[1] / 4096 - 32;
                                py += 6;
                                py -= 8;
                                int targetEntity = game.facilities[worker.workerIndex].capacity;
                                Facility fac = game.facilities[worker.workerIndex];
                                Town twn = game.player.townAtPosition();
                                int twnType = twn.warmth;
                                int bonus = 0;
                                if (fac.cost == twnType) {
                                    bonus += fac.level * 2;
                                } else if (fac.upkeep == twnType) {
                                    bonus = fac.level / 2;
                                } else {
                                    bonus = fac.level;
                                }
                                // the route-table penalty replaces the district bonus when both apply
                                int adjust = 0;
                                int[] work = Town.districtTable[twn.warmth];
                                if (GameState.inMonthRange(work[0], work[1], game.player.calendar[3])) {
                                    adjust = fac.level / 4;
                                }
                                work = Town.routeTable[twn.warmth];
                                if (GameState.inMonthRange(work[0], work[1], game.player.calendar[3])) {
                                    adjust = -fac.level / 4;
                                }
                                bonus += adjust;
                                // The base is at least 1, so randv comes from randomRange(base,
                                // base * 2); a base of 6 draws between 6 and 12.
                                int randv = 1;
                                if (0 < bonus) {
                                    randv = bonus;
                                }
                                randv = GameState.randomRange(randv, randv * 2);
                                game.units[targetEntity].adjustHp(randv);
                                game.queueNumberPopup(randv, px, py);
                                // Each harvest raises the field's level of the crop; a crop whose
                                // requirements the levels now meet can be planted from here on.
                                if (this.levels[targetEntity] < Byte.MAX_VALUE) {
                                    this.levels[targetEntity]++;
                                }
                                // Every facility whose requirements the updated levels meet gets
                                // active 0 and a message in pendingEvents.
                                for (int fi = 0; fi < game.facilities.length; fi++) {
                                    if (game.facilities[fi].meetsRequirements(this.levels)) {
                                        game.facilities[fi].active = 0;
                                        game.pendingEvents.addElement(MenuScreen.createMessage(-1, "<0>が植えられるようになりました。", game.facilities[fi].title, ""));
                                    }
                                }
                                this.goldTotal += randv;
                                this.goldByType[game.player.calendar[3] - 1] += randv;
                                // Clearing dropTimer and resetting gold to goldCap restarts the
                                // field's growth.
                                worker.dropTimer = 0;
                                worker.gold = worker.goldCap;
                            }
                        }
                        Sprite anim = game.figureSprites.sprites[walkState[4]];
                        // The marker frame arms dropTimer with its first 341 and sets the field
                        // back to frame 0.
                        if (anim.getPart(walkState[5], 0)[1] == -99) {
                            worker.dropTimer += 0x0155;
                            worker.tileState.frame = 0;
                        }
                    } else {
                        // Sprite 39 and step 3 walk the worker back; dropTimer is cleared so a
                        // harvest cut short pays nothing.
                        walkState[4] = 39;
                        walkState[5] = 0;
                        walkState[10] = 3;
                        worker.dropTimer = 0;
                    }
                } else if (walkState[10] == 3) {
                    advanceRoute();
                    Point diff = GameState.stepTowards(8192, walkState[0], walkState[1], walkState[2], walkState[1]);
                    if (diff.x == 0 && diff.y == 0) {
                        walkState[10] = 0;
                        finished = true;
                    } else {
                        walkState[0] += diff.x;
                        walkState[1] += diff.y;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return finished;
    }

    /**
     * Steps the current figure sprite by one frame and reports whether it wrapped to 0, which
     * callers treat as one full play of the animation.
     */
    private boolean advanceRoute() {
        Sprite anim = game.figureSprites.sprites[walkState[4]];
        walkState[5] = (walkState[5] + 1) % anim.getFrameCount();
        return walkState[5] == 0;
    }

    /**
     * Walks the worker to 26 pixels right and 15 down from the cell below the anchor, 2 pixels per
     * tick, turning it with sprite 31 or 32 by direction. On arrival walkState becomes null so the
     * next tick builds a fresh worker. Returns true once there is no worker left to move.
     */
    private boolean moveBack() {
        boolean finished = true;
        if (walkState != null) {
            Cell front = map.cells[row + 1][col];
            int targetX = (front.posX + 30 - 4) * 4096;
            int targetY = (front.posY + 15) * 4096;
            Point diff = GameState.stepTowards((int) (8192), walkState[0], walkState[1], targetX, targetY);
            if (diff.x == 0 && diff.y == 0) {
                walkState = null;
            } else {
                if (diff.x < 0) {
                    walkState[4] = 31;
                } else {
                    walkState[4] = 32;
                }
                walkState[0] += diff.x;
                walkState[1] += diff.y;
                walkState[5] = (walkState[5] + 1) % game.figureSprites.sprites[walkState[4]].getFrameCount();
                finished = false;
            }
        }
        return finished;
    }

    /**
     * Chooses the worker's next field cell and job. Cells with flipY 1 are skipped, and a later
     * matching cell overrides an earlier one. Cell 0 at stage 1 with 60 percent and cell 2 at
     * stage 3 with 99 percent end with best 2 and job 3.
     */
    private void pickNextTarget() {
        int best = Integer.MIN_VALUE;
        for (int i = 0; i < WORK_OFFSETS.length; i++) {
            int[] offset = WORK_OFFSETS[i];
            Cell c = map.cells[row + offset[1]][col + offset[0]];
            if (c.tileState.flipY == 1)
                continue;
            int stage = c.tileState.frame;
            int pct = c.gold * 100 / (game.facilities[c.workerIndex].category * 250);
            if (stage == 0 && 25 <= pct) {
                best = i;
                walkState[9] = 1;
            }
            if (stage == 1 && 50 <= pct) {
                best = i;
                walkState[9] = 2;
            }
            if (stage == 2 && 75 <= pct) {
                best = i;
                walkState[9] = 2;
            }
            if (stage == 3 && 99 <= pct) {
                best = i;
                walkState[9] = 3;
            }
        }
        // Without a job, the worker picks a random cell other than its current one; with three
        // offsets the loop ends once the draw differs.
        if (best == Integer.MIN_VALUE) {
            walkState[9] = 0;
            do {
                best = GameState.random(WORK_OFFSETS.length);
            } while (best == walkState[7]);
        }
        //橋渡り
        if (Math.abs(walkState[7] - best) == 2) {
            int[] pi = WORK_OFFSETS[1];
            Cell j = map.cells[row + pi[1]][col + pi[0]];
            walkState[2] = (j.posX + 30 + WORK_OFFSET_X[1]) * 4096;
            walkState[3] = (j.posY + 15) * 4096;
            walkState[6] = 2;
            walkState[7] = best;
        } else {
            int[] pi = WORK_OFFSETS[best];
            Cell j = map.cells[row + pi[1]][col + pi[0]];
            walkState[2] = (j.posX + 30 + WORK_OFFSET_X[best]) * 4096;
            walkState[3] = (j.posY + 15) * 4096;
            walkState[6] = 0;
            walkState[7] = best;
        }
    }

    /**
     * Per-tick growth and bounce for every field cell of the structure except those with flipY 1.
     * It always returns false.
     */
    private boolean updateDrift() {
        for (int i = 0; i < getType().getRowCount(); i++) {
            for (int j = 0; j < getType().getColumnCount(); j++) {
                Cell c = map.cells[row + i][col + j];
                if (c.tileState.flipY == 1)
                    continue;
                // Gravity pulls the bounce back toward 0. After a -450 kick, driftPos moves by -4,
                // then velocity -366 gives -3 more, and so on until position reaches 0 and both
                // are zeroed.
                c.driftVel += 84;
                c.driftPos += c.driftVel / 100;
                if (0 < c.driftPos) {
                    c.driftPos = 0;
                    c.driftVel = 0;
                }
                Facility f = game.facilities[c.workerIndex];
                Town t = game.player.townAtPosition();
                int inc = 0;
                boolean busy = false;
                // Base growth is 1 per tick when the facility's cost equals the town's warmth, 1
                // every fourth tick when upkeep does, and 1 every second tick otherwise.
                if (f.cost == t.warmth) {
                    inc = 1;
                } else if (f.upkeep == t.warmth) {
                    driftPhaseA = (driftPhaseA + 1) % 4;
                    if (driftPhaseA == 0)
                        inc++;
                } else {
                    driftPhaseA = (driftPhaseA + 1) % 2;
                    if (driftPhaseA == 0)
                        inc++;
                }
                int[] rng = Town.districtTable[t.warmth];
                // districtTable's range adds 1. routeTable's range zeroes growth every eighth
                // tick, and either range marks the tick busy, which zeroes it every fourth tick.
                if (GameState.inMonthRange(rng[0], rng[1], game.player.calendar[3])) {
                    busy = true;
                    inc++;
                }
                rng = Town.routeTable[t.warmth];
                if (GameState.inMonthRange(rng[0], rng[1], game.player.calendar[3])) {
                    busy = true;
                    driftPhaseB = (driftPhaseB + 1) % 8;
                    if (driftPhaseB == 0) {
                        inc = 0;
                    }
                }
                if (busy) {
                    driftPhaseC = (driftPhaseC + 1) % 4;
                    if (driftPhaseC == 0) {
                        inc = 0;
                    }
                }
                c.gold += inc;
                int maxVal = game.facilities[c.workerIndex].category * 250;
                int done = c.gold * 100 / maxVal;
                int stage = c.tileState.frame;
                // Growth is undone past each stage's ceiling, so a field waits for the worker to
                // promote it. With category 1 (max 250) at stage 0, gold 64 reads 25 percent and
                // stays, while 65 reads 26 and is taken back.
                if (stage == 0 && 25 < done) {
                    c.gold -= inc;
                }
                if (stage == 1 && 50 < done) {
                    c.gold -= inc;
                }
                if (stage == 2 && 75 < done) {
                    c.gold -= inc;
                }
                // Stage 3 stops below 100 percent; 249 out of 250 reads 99, which is the value the
                // harvest job waits for.
                if (stage == 3 && 100 <= done) {
                    c.gold -= inc;
                }
                if (70 <= done) {
                    c.happyTicks++;
                } else {
                    c.happyTicks = 0;
                }
                // Gold above the maximum is set back to goldCap.
                if (game.facilities[c.workerIndex].category * 250 < c.gold) {
                    c.gold = c.goldCap;
                }
            }
        }
        return false;
    }

    /**
     * Kind 3 cycle. State 0 counts buildCurrent down while flickering the tiles; state 1 plays
     * icon 31 and throws a bouncing item; state 2 queues the research-done event and clears the
     * pending arguments.
     */
    private void updateBoss() {
        if (pendingY == Integer.MIN_VALUE)
            return;
        if (bossState == 0) {
            int per = buildCurrent * 100 / buildMax;
            flickerCount--;
            if (flickerCount <= -2) {
                flickerCount = GameState.randomRange(0, 4);
            }
            eventWait--;
            if (eventWait < 0) {
                // Every 100 to 300 ticks a new burst count is drawn: randomRange(1, 3) below 75
                // percent remaining and randomRange(2, 4) otherwise.
                eventWait = GameState.randomRange(100, 300);
                if (per < 40)
                    burstCount = GameState.randomRange(0, 2);
                if (per < 75)
                    burstCount = GameState.randomRange(1, 3);
                else
                    burstCount = GameState.randomRange(2, 4);
            }
            // Each tick advances every tile animation of the structure burstCount times.
            for (int i = 0; i < burstCount; i++) {
                for (int a = 0; a < getType().getRowCount(); a++) {
                    for (int b = 0; b < getType().getColumnCount(); b++) {
                        map.cells[row + a][col + b].tileState.advance();
                    }
                }
            }
            bobTick = (bobTick + 1) % game.iconSprites.sprites[9].getFrameCount();
            buildCurrent--;
            if (buildCurrent <= 0) {
                bossState = 1;
                bossFrame = 0;
                // At zero every cell resets to frame 0 and enters state 1, so all of them share
                // the next phase.
                for (int i = 0; i < getType().getRowCount(); i++) {
                    for (int j = 0; j < getType().getColumnCount(); j++) {
                        map.cells[row + i][col + j].tileState.frame = 0;
                        map.cells[row + i][col + j].bossState = 1;
                        map.cells[row + i][col + j].bossFrame = 0;
                    }
                }
            }
        } else if (bossState == 1) {
            Sprite anim = game.iconSprites.sprites[31];
            bossFrame = (bossFrame + 1) % anim.getFrameCount();
            // On the marker frame, the item starts at the sprite part's points 6 and 7, offset by
            // 5 and 11 pixels, with an upward velocity of -11468, which is about -2.8 pixels per
            // tick.
            if (anim.getPart(bossFrame, 0)[1] == -99) {
                slideOffset = new Point();
                int[] data = anim.getPart(bossFrame, 3);
                slideOffset.x = (data[6] + 5) * 4096;
                slideOffset.y = (data[7] + 11) * 4096;
                bossVelStart = bossVel = -11468;
                bossBounce = 0;
            } else if (slideOffset != null) {
                bossBounce++;
                // Horizontal drift follows the launch strength. For -11468, -1146800 / -14745
                // gives 77, so x moves left by 77 * 4096 / 100 = 3153, about 0.77 pixel per tick.
                int dropPct = Math.abs(bossVelStart * 100 / -14745);
                slideOffset.x -= dropPct * 4096 / 100;
                slideOffset.y += bossVel;
                // Vertical speed grows with the square of ticks since the last bounce and is
                // capped at 9 pixels per tick.
                bossVel += bossBounce * bossBounce * 200;
                if (9 < bossVel / 4096) {
                    bossVel = 9 * 4096;
                }
                // The floor slopes with x. An item at x pixel 3 gives -(3 + 5 - 18) / 2 = 5, so it
                // lands at y 37.
                int ax = slideOffset.x / 4096 + 5;
                ax -= 18;
                ax = -ax;
                ax /= 2;
                int ay = 32 + ax;
                if (ay <= slideOffset.y / 4096) {
                    slideOffset.y = ay * 4096;
                    bossBounce = 0;
                    // Each landing relaunches with 52 percent of the previous strength, -11468
                    // then -5963 then -3100, and applies the new velocity at once only while it is
                    // above one pixel per tick.
                    bossVelStart = bossVelStart * 52 / 100;
                    bossVel = bossVelStart;
                    if (1 < Math.abs(bossVelStart / 4096)) {
                        slideOffset.y += bossVel;
                    }
                }
            }
            if (bossFrame == 0) {
                bossState = 2;
            }
        } else if (bossState == 2) {
            bossState = 0;
            slideOffset = null;
            buildCurrent = 0;
            game.pendingEvents.addElement(MenuScreen.createResearchDone(this, pendingY, pendingX));
            pendingX = Integer.MIN_VALUE;
            pendingY = Integer.MIN_VALUE;
        }
    }

    /**
     * Kind 9 slide of all the structure's cells toward cameraTo. The speed drops as the remaining
     * squared distance shrinks against the total, and the cells snap to exact isometric spots once
     * within one step.
     */
    private void updateCamera() {
        if (cameraState == 1) {
            cameraTimer--;
            // startSlide sets 10 ticks, so motion starts on the tenth call. startRetreat sets -1,
            // so it starts on the first.
            if (0 < cameraTimer) {
                return;
            }
            int step = 8;
            int dx = cameraTo.x - posX;
            int dy = cameraTo.y - posY;
            int l1 = dx * dx + dy * dy;
            dx = cameraTo.x - cameraFrom.x;
            dy = cameraTo.y - cameraFrom.y;
            int l2 = dx * dx + dy * dy;
            if (l2 == 0) {
                cameraState = 0;
                return;
            }
            // Both lengths are squared. Sliding from (0,0) to (80,40) has total 8000, and at the
            // start per is 100, giving step 8; it drops to 6, 4 and 2 below 50, 15 and 5 percent.
            int per = l1 * 100 / l2;
            if (per < 50) {
                step = 6;
            }
            if (per < 15) {
                step = 4;
            }
            if (per < 5) {
                step = 2;
            }
            if (step * step < l1) {
                // Direction comes from the whole path, because dx was reassigned to cameraTo minus
                // cameraFrom; y moves by half the step, matching the 2:1 isometric slope.
                if (dx < 0) {
                    step *= -1;
                }
                for (int i = 0; i < getType().getRowCount(); i++) {
                    for (int j = 0; j < getType().getColumnCount(); j++) {
                        Cell c = map.cells[row + i][col + j];
                        c.posX += step;
                        c.posY += step / 2;
                    }
                }
            } else {
                cameraState = 0;
                // Snap places each cell at cameraTo plus (30 * (j - i), 15 * (i + j)), the same
                // layout gridToPixel uses without its 30 and 15 offsets.
                for (int i = 0; i < getType().getRowCount(); i++) {
                    for (int j = 0; j < getType().getColumnCount(); j++) {
                        Cell c = map.cells[row + i][col + j];
                        c.posX = j * 30 - i * 30;
                        c.posX += cameraTo.x;
                        c.posY = cameraTo.y;
                        c.posY += i * 15 + j * 15;
                    }
                }
            }
        }
    }

    /**
     * Kind 2: sets the neighbour one column right to a frame from the count of full units, then
     * runs a small random behaviour machine for two crowd members.
     */
    private void updateCrowd() {
        crowdCount = 0;
        for (int i = 0; i < game.units.length; i++) {
            if (game.units[i].isFull())
                crowdCount++;
        }
        // Two full units per frame, clamped to the last frame, with at least frame 1 when any unit
        // is full. Five full units give frame 2.
        int frame = crowdCount / 2;
        int max = map.cells[row][col + 1].tileState.getCurrentTile().getFrameCount();
        if (max <= frame) {
            frame = max - 1;
        }
        if (0 < crowdCount) {
            if (frame == 0)
                frame = 1;
        }
        map.cells[row][col + 1].tileState.frame = frame;
        crowdFrame = (crowdFrame + 1) % game.iconSprites.sprites[35].getFrameCount();
        if (crowd == null) {
            // Slot layout: [0] iconSprites index, [1] frame, [2] loops left, [3],[4] position, [5]
            // queued next sprite (negative for none), [6] sub-state, [7] wait counter, [8] sprite
            // at the last decision.
            crowd = new int[2][9];
            Point[] pt = {new Point(-16, 30), new Point(-33, 38)};
            for (int i = 0; i < crowd.length; i++) {
                crowd[i][0] = 18;
                Sprite anim = game.iconSprites.sprites[crowd[i][0]];
                crowd[i][1] = GameState.random(anim.getFrameCount());
                crowd[i][2] = GameState.randomRange(5, 15);
                crowd[i][3] = posX + pt[i].x;
                crowd[i][4] = posY + pt[i].y;
                crowd[i][5] = -1;
                crowd[i][6] = 0;
                crowd[i][7] = 0;
                crowd[i][8] = -1;
            }
        }
        for (int i = 0; i < crowd.length; i++) {
            int[] ar = crowd[i];
            Sprite anim = game.iconSprites.sprites[ar[0]];
            ar[1] = (ar[1] + 1) % anim.getFrameCount();
            if (ar[1] == 0) {
                ar[2]--;
                if (0 <= ar[5]) {
                    ar[0] = ar[5];
                    ar[5] = -1;
                    ar[2] = ar[6];
                    ar[6] = -1;
                    ar[7] = 30;
                } else if (ar[2] <= 0) {
                    // After its loops run out, a member waits, one more count per finished loop,
                    // and decides once the count passes 30 or random(60) falls below it, so longer
                    // waits make a decision likelier.
                    ar[7]++;
                    if (30 < ar[7] || GameState.random(60) < ar[7]) {
                        ar[7] = 0;
                        if (ar[6] == 0) {
                            int rand = GameState.random(100);
                            boolean change = false;
                            // change is true when the sprite differs from the one seen at the
                            // previous decision. The rarer sprites 20, 23-25 and 26 can only
                            // follow a change, so they do not repeat back to back.
                            if (ar[8] != ar[0])
                                change = true;
                            ar[8] = ar[0];
                            if (rand <= 10 && change) {
                                ar[6] = 0;
                                ar[2] = GameState.randomRange(10, 20);
                                ar[0] = 20;
                            } else if (rand <= 20 && change) {
                                ar[6] = 0;
                                ar[2] = 1;
                                final int[] arr = {23, 24, 25};
                                ar[0] = arr[GameState.random(arr.length)];
                                // Presetting the wait near 30 makes the next decision come almost
                                // at once after this single-loop action.
                                ar[7] = GameState.randomRange(27, 31);
                            } else if (rand <= 20) {
                                ar[6] = 0;
                                ar[2] = GameState.randomRange(10, 20);
                                ar[0] = 19;
                            } else if (rand <= 40 && change) {
                                ar[6] = 0;
                                ar[2] = 1;
                                ar[0] = 26;
                                ar[7] = GameState.randomRange(28, 31);
                            } else if (rand <= 80) {
                                ar[6] = 0;
                                ar[2] = GameState.randomRange(10, 20);
                                ar[0] = 18;
                            } else {
                                // Sub-state 2 plays sprite 21, then sub-state 1 plays 22, then at
                                // random(100) 10 or less it goes back to 21, otherwise to sprite
                                // 18 in sub-state 0.
                                ar[6] = 2;
                                ar[2] = GameState.randomRange(2, 6);
                                ar[0] = 21;
                                ar[7] = 30;
                            }
                        } else if (ar[6] == 2) {
                            ar[6] = 1;
                            ar[2] = 1;
                            ar[0] = 22;
                            ar[7] = 30;
                        } else if (ar[6] == 1) {
                            int rand = GameState.random(100);
                            if (rand <= 10) {
                                ar[6] = 2;
                                ar[2] = GameState.randomRange(2, 6);
                                ar[0] = 21;
                                ar[7] = 30;
                            } else {
                                ar[6] = 0;
                                ar[2] = GameState.randomRange(5, 10);
                                ar[0] = 18;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Kind 8: each slot paces around its home x and pauses. A walking slot moves 682 per tick,
     * about 0.17 pixel, and reaches the 24576 (6 pixel) limit after 37 ticks.
     */
    private void updateCoins() {
        if (unitSlots == null) {
            unitSlots = new Vector();
        }
        for (int i = 0; i < unitSlots.size(); i++) {
            int[] slot = (int[]) unitSlots.elementAt(i);
            slot[1] = game.battlers[slot[0]].nextFrameIndex(slot[1]);
            if (slot[7] == 0) {
                int mov = 0x02AA;
                slot[2] = 0;
                if (slot[6] == 2) {
                    mov = -0x02AA;
                    slot[2] = 4;
                }
                slot[5] += mov;
                // At the limit the position is clamped. With random(100) at 30 or less it turns
                // around; otherwise it idles for 30 to 60 ticks.
                if (24576 <= Math.abs(slot[5] - slot[3])) {
                    if (0 < mov) {
                        slot[5] = slot[3] + 24576;
                    } else {
                        slot[5] = slot[3] - 24576;
                    }
                    int rand = GameState.random(100);
                    if (rand <= 30) {
                        slot[6] = slot[6] == 2 ? 3 : 2;
                    } else {
                        slot[7] = 1;
                        slot[8] = GameState.randomRange(30, 60);
                    }
                }
            } else {
                // When the idle countdown drops below zero, the same roll either resumes walking
                // or draws a new wait.
                slot[8]--;
                if (slot[8] < 0) {
                    int rand = GameState.random(100);
                    if (rand <= 30) {
                        slot[7] = 0;
                    } else {
                        slot[8] = GameState.randomRange(30, 60);
                    }
                }
            }
        }
    }

    /**
     * Builds a Cell from one text line of two integers, typeIndex then level. Nothing else is set;
     * init still has to run before the cell is used.
     */
    public static Cell load(String line) {
        final Cell cell = new Cell();
        StringUtil.setTokens(line);
        cell.typeIndex = StringUtil.nextInt();
        cell.level = StringUtil.nextInt();
        return cell;
    }

    /**
     * Isometric grid-to-pixel: x = 30 * (col - row) + 30 and y = 15 * (col + row) + 15. Column 2,
     * row 1 gives (60, 60). The result is the shared tmpPoint.
     */
    public static Point gridToPixel(int col, int row) {
        tmpPoint.x = col * 30;
        tmpPoint.x -= row * 30;
        tmpPoint.x += 30;
        tmpPoint.y = row * 15;
        tmpPoint.y += col * 15;
        tmpPoint.y += 15;
        return tmpPoint;
    }

    /**
     * Starts from hp. For kinds 5, 1, 6, 3, 8 and 2 a non-zero flag in game.player.townFlags2
     * (indexes 1, 0, 3, 2, 4, 5) zeroes the value unless honor is true. Kind 6 adds the facility's
     * wage, kind 8 uses the stage's startY plus its battlers' growth, and kind 10 uses the largest
     * gold among its target units.
     */
    public final int getAttack(boolean honor) {
        final Stage s = getType();
        int value = hp;
        if (s.kind == 5) {
            if (game.player.townFlags2[1] != 0 && !honor)
                value = 0;
        }
        if (s.kind == 1) {
            if (game.player.townFlags2[0] != 0 && !honor)
                value = 0;
        }
        if (s.kind == 6) {
            if (game.player.townFlags2[3] != 0 && !honor)
                value = 0;
            else
                value += game.facilities[workerIndex].wage;
        }
        if (s.kind == 3) {
            if (game.player.townFlags2[2] != 0 && !honor) {
                value = 0;
            }
        }
        if (s.kind == 8) {
            value = s.getStartY();
            if (game.player.townFlags2[4] != 0 && !honor) {
                value = 0;
            } else {
                for (int i = 0; i < unitSlots.size(); i++) {
                    int[] slot = (int[]) unitSlots.elementAt(i);
                    value += game.battlers[slot[0]].growth;
                }
            }
        }
        if (s.kind == 2) {
            if (game.player.townFlags2[5] != 0 && !honor) {
                value = 0;
            }
        }
        if (s.kind == 10) {
            int max = Integer.MIN_VALUE;
            for (int i = 0; i < targetSlots.length; i++) {
                if (0 <= targetSlots[i][0]) {
                    if (max < game.units[targetSlots[i][0]].gold) {
                        max = game.units[targetSlots[i][0]].gold;
                    }
                }
            }
            if (max != Integer.MIN_VALUE) {
                value = max;
            }
        }
        return value;
    }

    /**
     * typeIndex must be a valid index into game.stages; its initial Integer.MIN_VALUE makes the
     * array access throw.
     */
    public final Stage getType() {
        return game.stages[typeIndex];
    }

    public final void draw(Colors g) {
        tileState.draw(g, posX, posY);
    }

    /**
     * Resets the cell for animation animIndex under its current typeIndex, allocating only the
     * arrays its kind uses. getType is called before the typeIndex check, so a valid typeIndex is
     * a precondition. map is assigned last.
     */
    public final void init(TileBoard m, int animIndex) {
        tier = 1;
        frame = 0;
        tileIndex = animIndex;
        tileState = new Animation(game.animations[animIndex]);
        Stage st = getType();
        int sub = st.kind;
        levels = null;
        baseHp = getType().getStartX();
        hp = getType().getStartY();
        baseAttack = getType().getCols();
        baseDefense = getType().getRows();
        spareCount = 0;
        if (typeIndex != Integer.MIN_VALUE) {
            // levels is sized to the current number of units, one byte each, all starting at 0.
            if (sub == 5 || sub == 1 || sub == 6) {
                levels = new byte[GameState.getInstance().units.length];
            }
        }
        if (getType().kind != 5) {
            occupied = 0;
        }
        if (getType().kind == 5) {
            spawnState = new int[5];
            spawnState[0] = 63;
        }
        pendingX = Integer.MIN_VALUE;
        pendingY = Integer.MIN_VALUE;
        buildCurrent = 0;
        bobTick = 0;
        bossState = 0;
        progressAcc = 0;
        collectTimer = 0;
        collectAmount = 0;
        queue = null;
        tickCounter = 0;
        workerIndex = 0;
        gold = 0;
        eventTimer = 0;
        happyTicks = 0;
        driftVel = 0;
        driftPos = 0;
        dropTimer = 0;
        walkState = null;
        goldTotal = 0;
        goldByType = null;
        if (getType().kind == 6) {
            goldByType = new int[12];
        }
        waitTicks = 0;
        crowd = null;
        unitSlots = null;
        if (isBuilding()) {
            unitSlots = new Vector();
        }
        // A kind-10 building starts with icon 44 and fills its first target slot with the first
        // unit whose attack is 4 and state is 0, together with that unit's hp. The other three
        // slots start empty.
        if (isBuilding() && getType().kind == 10) {
            aiState = new int[3];
            aiState[0] = 44;
            aiState[1] = 0;
            aiState[2] = 0;
            targetSlots = new int[4][2];
            int index = Integer.MIN_VALUE;
            for (int i = 0; i < game.units.length; i++) {
                if (game.units[i].attack == 4 && game.units[i].state == 0) {
                    index = i;
                    break;
                }
            }
            targetSlots[0][0] = index;
            if (index != Integer.MIN_VALUE) {
                targetSlots[0][1] = game.units[index].getHp();
            }
            for (int i = 1; i < targetSlots.length; i++) {
                targetSlots[i][0] = Integer.MIN_VALUE;
                targetSlots[i][1] = 0;
            }
        } else {
            aiState = null;
        }
        map = m;
    }

    /**
     * Reads what writeState writes, field for field and in the same order. A negative tileIndex
     * means no position or animation was stored, and a negative typeIndex means nothing after
     * clusterId was stored.
     */
    public final void readState(TileBoard m, InputStream in) {
        typeIndex = DataStreams.readInt(in);
        tileIndex = DataStreams.readInt(in);
        if (0 <= tileIndex) {
            posX = DataStreams.readInt(in);
            posY = DataStreams.readInt(in);
            tileVariant = DataStreams.readInt(in);
            // A fresh copy of the template animation is made first, and the saved frame state is
            // then read into it.
            tileState = new Animation(game.animations[tileIndex]);
            tileState.readFrom(in);
        }
        blockState = DataStreams.readByte(in);
        clusterId = DataStreams.readInt(in);
        if (0 <= typeIndex) {
            Stage st = getType();
            int sub = st.kind;
            progressMax = DataStreams.readInt(in);
            // A zero progressMax marks a cell that is not being built, so the four construction
            // fields were never written.
            if (progressMax != 0) {
                progress = DataStreams.readInt(in);
                animTick = DataStreams.readInt(in);
                stageIndex = DataStreams.readInt(in);
                animId = DataStreams.readInt(in);
            }
            if (clusterId != Integer.MIN_VALUE) {
                pointerPos = DataStreams.readIntArray(in);
                facing = DataStreams.readByte(in);
                routeState = DataStreams.readInt(in);
                routeIndex = DataStreams.readInt(in);
            }
            // Cells with sub 6 carry this block even without a clusterId, so the condition must
            // match the one in writeState exactly.
            if (clusterId != Integer.MIN_VALUE || sub == 6) {
                frame = DataStreams.readInt(in);
                if (clusterId != Integer.MIN_VALUE && (sub == 5 || sub == 1 || sub == 6)) {
                    // Sized from the current units count: extra saved bytes are dropped and
                    // missing ones stay 0.
                    levels = new byte[GameState.getInstance().units.length];
                    int n = DataStreams.readInt(in);
                    for (int i = 0; i < n; i++) {
                        byte level = DataStreams.readByte(in);
                        if (i < levels.length) {
                            levels[i] = level;
                        }
                    }
                    baseHp = DataStreams.readInt(in);
                    hp = DataStreams.readInt(in);
                    baseAttack = DataStreams.readInt(in);
                    baseDefense = DataStreams.readInt(in);
                }
                tier = DataStreams.readByte(in);
                mode = DataStreams.readInt(in);
                waitTimer = DataStreams.readInt(in);
                auxA = DataStreams.readInt(in);
                spareCount = DataStreams.readInt(in);
                if (sub == 5) {
                    occupied = DataStreams.readInt(in);
                    spawnState = DataStreams.readIntArray(in);
                }
                if (sub == 1) {
                    collectTimer = DataStreams.readInt(in);
                    collectAmount = DataStreams.readInt(in);
                    stockLeft = DataStreams.readInt(in);
                    progressAcc = DataStreams.readInt(in);
                    tickCounter = DataStreams.readInt(in);
                    byte mark = DataStreams.readByte(in);
                    // Mark 0 means a queue follows. Any other mark leaves queue at whatever it
                    // held before this call.
                    if (mark == 0) {
                        queue = new Vector();
                        int count = DataStreams.readInt(in);
                        for (int i = 0; i < count; i++) {
                            queue.addElement(DataStreams.readIntArray(in));
                        }
                    }
                    targetCol = DataStreams.readInt(in);
                    targetRow = DataStreams.readInt(in);
                }
                if (sub == 6) {
                    workerIndex = DataStreams.readInt(in);
                    gold = DataStreams.readInt(in);
                    goldCap = DataStreams.readInt(in);
                    happyTicks = DataStreams.readInt(in);
                    driftVel = DataStreams.readInt(in);
                    driftPos = DataStreams.readInt(in);
                    dropTimer = DataStreams.readInt(in);
                    goldByType = DataStreams.readIntArray(in);
                    goldTotal = DataStreams.readInt(in);
                    walkState = DataStreams.readIntArray(in);
                    phase = DataStreams.readInt(in);
                    waitTicks = DataStreams.readInt(in);
                }
                if (sub == 7) {
                    zoomState = DataStreams.readInt(in);
                }
                if (sub == 3) {
                    pendingX = DataStreams.readInt(in);
                    pendingY = DataStreams.readInt(in);
                    buildCurrent = DataStreams.readInt(in);
                    buildMax = DataStreams.readInt(in);
                    bobTick = DataStreams.readInt(in);
                    eventWait = DataStreams.readInt(in);
                    burstCount = DataStreams.readInt(in);
                    bossState = DataStreams.readInt(in);
                    bossFrame = DataStreams.readInt(in);
                    slideOffset = Point.read(in);
                    bossVel = DataStreams.readInt(in);
                    bossBounce = DataStreams.readInt(in);
                    bossVelStart = DataStreams.readInt(in);
                }
                if (sub == 9) {
                    cameraDir = DataStreams.readInt(in);
                    cameraState = DataStreams.readInt(in);
                    cameraFrom = Point.read(in);
                    cameraTo = Point.read(in);
                    // cameraState appears twice in the stream, as writeState emits it; the second
                    // read is the value that remains.
                    cameraState = DataStreams.readInt(in);
                }
                if (sub == 2) {
                    crowd = DataStreams.readIntMatrix(in);
                }
                if (sub == 8) {
                    byte mark = DataStreams.readByte(in);
                    if (mark == 0) {
                        unitSlots = new Vector();
                        int count = DataStreams.readInt(in);
                        for (int i = 0; i < count; i++) {
                            unitSlots.addElement(DataStreams.readIntArray(in));
                        }
                    }
                }
                if (sub == 10) {
                    aiState = DataStreams.readIntArray(in);
                    targetSlots = DataStreams.readIntMatrix(in);
                }
                // map is assigned only on this path: a typed cell with a building or kind 6. Other
                // cells need init to give them a board.
                map = m;
            }
        }
    }

    /**
     * Writes the layout readState expects, gated by the same tests. A building of kind 5, 1 or 6
     * must have non-null levels, and arrays written with writeIntArray are read back as new
     * arrays.
     */
    public final void writeState(OutputStream o) {
        try {
            DataStreams.writeInt(o, typeIndex);
            DataStreams.writeInt(o, tileIndex);
            if (tileIndex >= 0) {
                DataStreams.writeInt(o, posX);
                DataStreams.writeInt(o, posY);
                DataStreams.writeInt(o, this.tileVariant);
                tileState.writeTo(o);
            }
            DataStreams.writeByte(o, blockState);
            DataStreams.writeInt(o, clusterId);
            if (0 <= typeIndex) {
                Stage st = getType();
                int sub = st.kind;
                DataStreams.writeInt(o, progressMax);
                if (0 != progressMax) {
                    DataStreams.writeInt(o, progress);
                    DataStreams.writeInt(o, animTick);
                    DataStreams.writeInt(o, stageIndex);
                    DataStreams.writeInt(o, animId);
                }
                if (clusterId != Integer.MIN_VALUE) {
                    DataStreams.writeIntArray(o, pointerPos);
                    DataStreams.writeByte(o, facing);
                    DataStreams.writeInt(o, routeState);
                    DataStreams.writeInt(o, routeIndex);
                }
                if (clusterId != Integer.MIN_VALUE || sub == 6) {
                    DataStreams.writeInt(o, frame);
                    if (clusterId != Integer.MIN_VALUE) {
                        if (sub == 5 || sub == 1 || sub == 6) {
                            DataStreams.writeInt(o, levels.length);
                            for (int i = 0; i < levels.length; i++) {
                                DataStreams.writeByte(o, levels[i]);
                            }
                            DataStreams.writeInt(o, baseHp);
                            DataStreams.writeInt(o, hp);
                            DataStreams.writeInt(o, baseAttack);
                            DataStreams.writeInt(o, baseDefense);
                        }
                    }
                    DataStreams.writeByte(o, tier);
                    DataStreams.writeInt(o, mode);
                    DataStreams.writeInt(o, waitTimer);
                    DataStreams.writeInt(o, auxA);
                    DataStreams.writeInt(o, spareCount);
                    if (sub == 5) {
                        DataStreams.writeInt(o, occupied);
                        DataStreams.writeIntArray(o, spawnState);
                    }
                    if (sub == 1) {
                        DataStreams.writeInt(o, collectTimer);
                        DataStreams.writeInt(o, collectAmount);
                        DataStreams.writeInt(o, stockLeft);
                        DataStreams.writeInt(o, progressAcc);
                        DataStreams.writeInt(o, tickCounter);
                        if (queue != null) {
                            DataStreams.writeByte(o, (byte) 0);
                            DataStreams.writeInt(o, queue.size());
                            for (int i = 0; i < queue.size(); i++) {
                                DataStreams.writeIntArray(o, (int[]) queue.elementAt(i));
                            }
                        } else {
                            DataStreams.writeByte(o, (byte) 1);
                        }
                        DataStreams.writeInt(o, targetCol);
                        DataStreams.writeInt(o, targetRow);
                    }
                    if (sub == 6) {
                        DataStreams.writeInt(o, workerIndex);
                        DataStreams.writeInt(o, gold);
                        DataStreams.writeInt(o, goldCap);
                        DataStreams.writeInt(o, happyTicks);
                        DataStreams.writeInt(o, driftVel);
                        DataStreams.writeInt(o, driftPos);
                        DataStreams.writeInt(o, dropTimer);
                        DataStreams.writeIntArray(o, goldByType);
                        DataStreams.writeInt(o, goldTotal);
                        DataStreams.writeIntArray(o, walkState);
                        DataStreams.writeInt(o, phase);
                        DataStreams.writeInt(o, waitTicks);
                    }
                    if (sub == 7) {
                        DataStreams.writeInt(o, zoomState);
                    }
                    if (sub == 3) {
                        DataStreams.writeInt(o, pendingX);
                        DataStreams.writeInt(o, pendingY);
                        DataStreams.writeInt(o, buildCurrent);
                        DataStreams.writeInt(o, buildMax);
                        DataStreams.writeInt(o, bobTick);
                        DataStreams.writeInt(o, eventWait);
                        DataStreams.writeInt(o, burstCount);
                        DataStreams.writeInt(o, bossState);
                        DataStreams.writeInt(o, bossFrame);
                        Point.write(o, slideOffset);
                        DataStreams.writeInt(o, bossVel);
                        DataStreams.writeInt(o, bossBounce);
                        DataStreams.writeInt(o, bossVelStart);
                    }
                    if (sub == 9) {
                        DataStreams.writeInt(o, cameraDir);
                        DataStreams.writeInt(o, cameraState);
                        Point.write(o, cameraFrom);
                        Point.write(o, cameraTo);
                        DataStreams.writeInt(o, cameraState);
                    }
                    if (sub == 2) {
                        DataStreams.writeIntMatrix(o, crowd);
                    }
                    if (sub == 8) {
                        if (unitSlots != null) {
                            DataStreams.writeByte(o, (byte) 0);
                            DataStreams.writeInt(o, unitSlots.size());
                            for (int i = 0; i < unitSlots.size(); i++) {
                                DataStreams.writeIntArray(o, (int[]) unitSlots.elementAt(i));
                            }
                        } else {
                            DataStreams.writeByte(o, (byte) 1);
                        }
                    }
                    if (sub == 10) {
                        DataStreams.writeIntArray(o, aiState);
                        DataStreams.writeIntMatrix(o, targetSlots);
                    }
                }
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Steps the route pointer a fixed 2 pixels in x and 1 in y toward the target, so movement
     * follows the 2:1 isometric diagonal. It picks a facing sprite and snaps onto the target when
     * it was within 2 pixels before the step. Returns true on arrival.
     */
    public final boolean moveTowards(int tx, int ty) {
        boolean atTarget = false;
        float dx = tx - pointerPos[0];
        float dy = ty - pointerPos[1];
        float mx = 2;
        float my = 1;
        if (dx < 0)
            mx = -2;
        if (dy < 0)
            my = -1;
        pointerPos[0] += mx;
        pointerPos[1] += my;
        // The arrival test uses the distance measured before the step, with 2 * 2 = 4 as the
        // squared threshold.
        if (dx * dx + dy * dy < 2 * 2)
            atTarget = true;
        // Projects the step onto the isometric axes. A step of (2, 1) gives vx 4 and vy 0, so
        // sprite 28; a step of (-2, 1) gives vx 0 and vy 2, so sprite 29. A tie keeps the previous
        // sprite.
        float vx = mx;
        vx += 30 * my / 15;
        float vy = my;
        vy -= 15 * mx / 30;
        float a = vx;
        if (0 <= a)
            a = vx;
        else
            a = -vx;
        float b = vy;
        if (0 <= b)
            b = vy;
        else
            b = -vy;
        if (a > b) {
            if (vx < 0)
                pointerPos[6] = 30;
            else
                pointerPos[6] = 28;
        } else if (a < b) {
            if (vy < 0)
                pointerPos[6] = 27;
            else
                pointerPos[6] = 29;
        }
        if (atTarget) {
            pointerPos[0] = tx;
            pointerPos[1] = ty;
            return true;
        }
        return false;
    }

    /**
     * Returns {value, active}. With random(100) at 10 or less, active is 0 and the base is 200,
     * otherwise 1 and 100. Each level of unit r takes 20 off, so level 3 gives 40 or 140; at or
     * below zero there is a small chance of 10 and otherwise 0. levels must be non-null.
     */
    public final int[] roll(int r) {
        int active = 1;
        int max = 100;
        int pct = GameState.random(100);
        if (pct <= 10) {
            active = 0;
            max = 200;
        }
        int jack = max - levels[r] * 20;
        if (jack <= 0) {
            if (GameState.random(100) <= 10) {
                jack = 10;
            } else {
                jack = 0;
            }
        }
        return new int[]{jack, active};
    }

    /**
     * Sums one goldByType entry across the structure's cells, so each of those cells needs a
     * non-null goldByType.
     */
    public final int sumGoldByType(int type) {
        int sum = 0;
        for (int i = 0; i < getType().getRowCount(); i++) {
            for (int j = 0; j < getType().getColumnCount(); j++) {
                sum += map.cells[row + i][col + j].goldByType[type];
            }
        }
        return sum;
    }

    /**
     * Reads from game.board rather than map, at hoverRow and hoverCol.
     */
    public final Cell getNeighbor() {
        return game.board.cells[hoverRow][hoverCol];
    }

    /**
     * Remaining capacity of a sub-5 cell: its capacity minus what is already stored, minus what
     * walking humans carry toward it, minus the reward of every road cell aimed at it. When
     * occupied is already at or above the width, the overflow comes back as zero or a negative
     * number. Cells of any other sub return -1.
     */
    public final int getSpare() {
        if (getType().kind != 5) {
            return -1;
        }
        if (getWidth() <= occupied) {
            return getWidth() - occupied;
        }
        int walkers = 0;
        for (int i = 0; i < game.humans.size(); i++) {
            Human h = (Human) game.humans.elementAt(i);
            if (h.category == 0) {
                if (h.targetX == col && h.targetY == row) {
                    walkers += h.carryAmount;
                }
            }
        }
        for (int i = 0; i < map.roadCells.size(); i++) {
            Cell f = (Cell) map.roadCells.elementAt(i);
            if (f.targetCol == col && f.targetRow == row) {
                walkers += f.getType().reward;
            }
        }
        return getWidth() - walkers - occupied;
    }

    /**
     * Size class of the battler in slot index, or 0 when index is past the end.
     */
    public final int getCost(int index) {
        int total = 0;
        if (index < unitSlots.size()) {
            int[] slot = (int[]) unitSlots.elementAt(index);
            total += game.battlers[slot[0]].getSizeClass();
        }
        return total;
    }

    public final int getGoldRate() {
        if (getType().kind != 5) {
            return 0;
        }
        return occupied;
    }

    /**
     * kind 0 asks for the attack side and kind 1 for the defense side, starting from baseAttack or
     * baseDefense. Kind 10 replaces the attack with its targets' largest weight, kind 6 adds
     * facility rent to attack, and kind 8 adds stage columns or rows plus each battler's attack or
     * defense.
     */
    public final int getDist(int kind) {
        Stage stage = getType();
        int value = 0;
        if (kind == 0) {
            value = baseAttack;
        }
        if (kind == 1) {
            value = baseDefense;
        }
        if (stage.kind == 10) {
            int max = Integer.MIN_VALUE;
            for (int i = 0; i < targetSlots.length; i++) {
                if (0 <= targetSlots[i][0]) {
                    if (kind == 0) {
                        if (max < game.units[targetSlots[i][0]].weight) {
                            max = game.units[targetSlots[i][0]].weight;
                        }
                    }
                }
            }
            if (max != Integer.MIN_VALUE) {
                value = max;
            }
        }
        if (stage.kind == 6) {
            if (kind == 0) {
                value += game.facilities[workerIndex].rent;
            }
        }
        if (stage.kind == 8) {
            if (kind == 0)
                value += stage.getCols();
            if (kind == 1)
                value += stage.getRows();
            for (int i = 0; i < unitSlots.size(); i++) {
                int[] slot = (int[]) unitSlots.elementAt(i);
                if (kind == 0)
                    value += game.battlers[slot[0]].attack;
                if (kind == 1)
                    value += game.battlers[slot[0]].defense;
            }
        }
        return value;
    }

    /**
     * Free room in the stage's capacity, with no kind check.
     */
    public final int getHeight() {
        return getType().capacity - occupied;
    }

    public final int getWidth() {
        if (getType().kind != 5) {
            return 0;
        }
        return getType().capacity;
    }

    /**
     * Compares with ==, so an occupied count that has gone past capacity does not count as full.
     */
    public final boolean isFull() {
        return occupied == getType().capacity;
    }

    public final boolean isStage() {
        return getType().kind == 5;
    }

    public final boolean isBuilding() {
        return clusterId != Integer.MIN_VALUE;
    }

    /**
     * True only when blockState is 0 and the animation has no vertical offset.
     */
    public final boolean isIdle() {
        if (blockState == 0 && tileState.offsetY == 0) {
            return true;
        }
        return false;
    }

    public final boolean isAnimating() {
        if (progressMax != 0) {
            return true;
        }
        return false;
    }

    public final boolean hasRoute() {
        return pointerPos != null;
    }

    /**
     * Per-tick update with three exclusive branches: a relocation along pointerPos, the
     * construction sequence while progressMax is non-zero, and otherwise the behaviour for the
     * stage kind. waitTimer counts down in all three and never goes below 0.
     */
    public final void reset() {
        waitTimer--;
        if (waitTimer < 0) {
            waitTimer = 0;
        }
        if (pointerPos != null) {
            // Relocation changes what is drawn, so the ground cache is invalidated on each tick of
            // it.
            game.groundCached = false;
            game.gameForm.resetDrawCache();
            try {
                // While facing is 0 the anchor-diagonal tile's frame steps up to its last frame;
                // otherwise it steps down to 0. Relocation can end only once it is back at 0.
                if (facing == 0) {
                    Animation anim = map.cells[row + 1][col + 1].tileState;
                    anim.frame++;
                    if (anim.getCurrentTile().getFrameCount() <= anim.frame) {
                        anim.frame = anim.getCurrentTile().getFrameCount() - 1;
                    }
                } else {
                    Animation anim = map.cells[row + 1][col + 1].tileState;
                    anim.frame--;
                    if (anim.frame < 0) {
                        anim.frame = 0;
                    }
                }
                // Tile under the pointer before this step, 6 pixels above its y, compared below to
                // see whether a tile boundary was crossed.
                int[] oldPos = TileBoard.screenToTile(pointerPos[0], pointerPos[1] - 6);
                int oldCol = oldPos[0];
                int oldRow = oldPos[1];
                pointerPos[7] = (pointerPos[7] + 1) % game.iconSprites.sprites[pointerPos[6]].getFrameCount();
                // On reaching a waypoint, pointerPos[8] picks the next leg from list, whose
                // entries are {row offset, column offset}. That visits (col, row + 1), (col, row),
                // (col + 1, row) and (col + 1, row + 1) in turn.
                if (moveTowards(pointerPos[2], pointerPos[3])) {
                    pointerPos[8]++;
                    int[][] list = {{1, 0}, {0, 0}, {0, 1}, {1, 1}};
                    if (pointerPos[8] < list.length) {
                        Point pt = gridToPixel(col + list[pointerPos[8]][1], row + list[pointerPos[8]][0]);
                        pointerPos[2] = pt.x;
                        pointerPos[3] = pt.y;
                        // The third leg aims 10 pixels right and 5 down of its grid point. The
                        // fourth shifts 60 left and 30 down, sets facing 0, and marks the 2x2
                        // block with tileVariant -4000.
                        if (list.length - 2 == pointerPos[8]) {
                            pointerPos[2] += 10;
                            pointerPos[3] += 5;
                        }
                        if (list.length - 1 == pointerPos[8]) {
                            pointerPos[2] -= 60;
                            pointerPos[3] += 30;
                            facing = 0;
                            for (int a = 0; a < 2; a++) {
                                for (int b = 0; b < 2; b++) {
                                    map.cells[row + a][col + b].tileVariant = -4000;
                                }
                            }
                        }
                        // Taking one step toward the new waypoint at once keeps the pointer from
                        // standing still for a tick.
                        moveTowards(pointerPos[2], pointerPos[3]);
                    } else {
                        // After the last leg, the structure waits for the frame to reach 0, then
                        // turns its 2x2 block into the last stage of kind 0 with weather 0 and
                        // clears pointerPos, which ends relocation.
                        facing = 1;
                        if (map.cells[row + 1][col + 1].tileState.frame == 0) {
                            Stage normal = null;
                            for (int i = 0; i < game.stages.length; i++) {
                                if (game.stages[i].kind == 0 && game.stages[i].weather == 0) {
                                    normal = game.stages[i];
                                }
                            }
                            for (int a = 0; a < 2; a++) {
                                for (int b = 0; b < 2; b++) {
                                    map.cells[row + a][col + b].tileVariant = 0;
                                    map.cells[row + a][col + b].typeIndex = normal.sheetId;
                                }
                            }
                            pointerPos = null;
                            return;
                        }
                    }
                }
                int[] curPos = TileBoard.screenToTile(pointerPos[0], pointerPos[1] - 6);
                int curCol = curPos[0];
                int curRow = curPos[1];
                getType().getColumnCount();
                getType().getRowCount();
                // A moving field sends its worker back to the start point.
                if (getType().kind == 6) {
                    moveBack();
                }
                if (aiState != null) {
                    aiState[2] = 1;
                }
                // Crossing into a new tile empties the structure's contents onto the board before
                // that tile is rebuilt.
                if (oldCol != curCol || oldRow != curRow) {
                    if (getType().kind == 5) {
                        int cur = occupied;
                        int rank = 0;
                        // The stock leaves as carriers of 10, 5 or 1, each delayed 5 ticks more
                        // than the previous. Occupied 17 gives 10, 5, 1 and 1, with delays 0, 5,
                        // 10 and 15.
                        while (0 < cur) {
                            Point spawn = nextSpawnPos();
                            final Human lumber = new Human();
                            lumber.posX = spawn.x;
                            lumber.posY = spawn.y;
                            lumber.animFrame = 0;
                            lumber.category = 0;
                            if (10 <= cur) {
                                lumber.carryAmount = 10;
                                cur -= 10;
                            } else if (5 <= cur) {
                                lumber.carryAmount = 5;
                                cur -= 5;
                            } else {
                                lumber.carryAmount = 1;
                                cur -= 1;
                            }
                            lumber.mode = 1;
                            lumber.queueCooldown(rank * 5);
                            lumber.queueSetMode();
                            if (rank == 0) {
                                // Only the first carrier gets items: a roll under 40 queues items
                                // 2 and 1, under 65 queues 1, otherwise 3.
                                int roll = GameState.random(100);
                                if (roll < 40) {
                                    lumber.queueSpawnItem(2);
                                }
                                if (roll < 40 + 25) {
                                    lumber.queueSpawnItem(1);
                                } else {
                                    lumber.queueSpawnItem(3);
                                }
                            }
                            lumber.setState(1);
                            lumber.startWork();
                            game.humans.addElement(lumber);
                            rank++;
                        }
                        occupied = 0;
                    }
                    if (getType().kind == 8) {
                        // Walks backward so removing an element does not skip the next one; each
                        // released battler's useCount goes up by one.
                        for (int s = unitSlots.size() - 1; 0 <= s; s--) {
                            int[] slot = (int[]) unitSlots.elementAt(s);
                            game.battlers[slot[0]].useCount++;
                            unitSlots.removeElementAt(s);
                        }
                    }
                    // If the crossed tile lies inside the plain stage's layout measured from this
                    // anchor, and shows a different animation, it is re-initialised with the
                    // layout's animation, and a sound and an effect are played.
                    if (game.board.isInBounds(curCol, curRow)) {
                        Cell target = map.cells[curRow][curCol];
                        Stage normal = null;
                        for (int i = 0; i < game.stages.length; i++) {
                            if (game.stages[i].kind == 0 && game.stages[i].weather == 0) {
                                normal = game.stages[i];
                            }
                        }
                        int ox = curCol - col;
                        int oy = curRow - row;
                        if (0 <= oy && oy < normal.layout.length) {
                            if (0 <= ox && ox < normal.layout[oy].length) {
                                if (target.tileIndex != normal.layout[oy][ox]) {
                                    target.init(map, normal.layout[oy][ox]);
                                    game.playSound(22);
                                    game.queueEffect(3, target.posX + 8, target.posY, 1);
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (progressMax != 0) {
            boolean increment = true;
            boolean done = false;
            int baseCol = col;
            int baseRow = row;
            // Construction. animTick cycles the current icon. Stages 0, 2 and 4 only wait for
            // their animation to wrap, while 1, 3 and 5 wait for more than 35 percent, more than
            // 70 percent and at least 99 percent. With progressMax 100, stage 1 ends when progress
            // reaches 36.
            animTick = (animTick + 1) % game.iconSprites.sprites[animId].getFrameCount();
            int per = progress * 100 / progressMax;
            // Tier 0 holds mode 4 and keeps waitTimer at a very large value throughout
            // construction.
            if (tier == 0) {
                mode = 4;
                if (waitTimer <= 0) {
                    waitTimer = 1000000;
                }
            }
            if (stageIndex == 0) {
                animId = 11;
                if (animTick == 0) {
                    stageIndex = 1;
                    animTick = 0;
                    animId = 12;
                }
                increment = false;
            } else if (stageIndex == 1) {
                if (35 < per) {
                    stageIndex = 2;
                    animTick = 0;
                    animId = 13;
                }
            } else if (stageIndex == 2) {
                if (animTick == 0) {
                    stageIndex = 3;
                    animTick = 0;
                    animId = 14;
                }
                increment = false;
            } else if (stageIndex == 3) {
                if (70 < per) {
                    stageIndex = 4;
                    animTick = 0;
                    animId = 15;
                }
            } else if (stageIndex == 4) {
                if (animTick == 0) {
                    stageIndex = 5;
                    animTick = 0;
                    animId = 16;
                }
                increment = false;
            } else if (stageIndex == 5) {
                if (99 <= per) {
                    stageIndex = 6;
                    animTick = 0;
                    animId = 17;
                }
            } else if (stageIndex == 6) {
                // Stage 6 finishes once icon 17 has played through, setting mode 0, a 40-tick wait
                // and tier 1.
                if (animTick == 0) {
                    mode = 0;
                    waitTimer = 40;
                    tier = 1;
                    stageIndex = 7;
                    done = true;
                }
            } else if (stageIndex == 7) {
                // Stage 7 keeps reporting done each tick, so progress keeps rising until it passes
                // progressMax and the cells are cleared.
                mode = 0;
                waitTimer = 20;
                done = true;
            } else {
                increment = false;
            }
            // Progress rises on every cell of the structure, but is cleared only on a done tick
            // after it has passed progressMax, which returns isAnimating to false.
            if (increment) {
                for (int i = 0; i < getType().getRowCount(); i++) {
                    for (int j = 0; j < getType().getColumnCount(); j++) {
                        Cell c = map.cells[baseRow + i][baseCol + j];
                        c.progress++;
                        if (c.progressMax < c.progress) {
                            if (done) {
                                c.progressMax = 0;
                                c.progress = 0;
                                c.stageIndex = 0;
                            }
                        }
                    }
                }
            }
            if (done) {
                game.groundCached = false;
                game.gameForm.resetDrawCache();
                // Runs a script entry chosen by kind; kinds not listed run none.
                switch (getType().kind) {
                    case 1:
                        GameState.runScriptText(40, "");
                        break;
                    case 3:
                        GameState.runScriptText(43, "");
                        break;
                    case 5:
                        GameState.runScriptText(39, "");
                        break;
                    case 6:
                        GameState.runScriptText(41, "");
                        break;
                    case 8:
                        GameState.runScriptText(42, "");
                        break;
                    case 10:
                        GameState.runScriptText(44, "");
                        break;
                }
            }
        } else {
            animId = 11;
            switch (getType().kind) {
                case 1:
                    if (queue == null) {
                        queue = new Vector();
                    }
                    // Walks backward because finished projectiles are removed during the loop.
                    for (int i = queue.size() - 1; 0 <= i; i--) {
                        int[] proj = (int[]) queue.elementAt(i);
                        int[] address = TileBoard.screenToTile(proj[0] / 4096, proj[1] / 4096);
                        // Over a kind-4 cell a projectile slides 2 pixels left per tick while its
                        // countdown climbs 8192 from -28672. After six ticks it passes 16384 and
                        // becomes a Human at that tile's center, carrying its amount, with speed
                        // 2.23 plus 0.8 per weather level.
                        if (map.cells[address[1]][address[0]].getType().kind == 4) {
                            proj[2] += 8192;
                            proj[0] -= 8192;
                            if (16384 < proj[2]) {
                                Human h = new Human();
                                int[] pos = TileBoard.tileCenter(address[0], address[1]);
                                h.posX = pos[0];
                                h.posY = pos[1];
                                h.animFrame = 0;
                                h.category = 0;
                                h.speed = 2.23f;
                                h.speed += 0.8 * getType().weather;
                                h.carryAmount = proj[3];
                                h.setState(1);
                                game.humans.addElement(h);
                                queue.removeElementAt(i);
                            }
                        } else {
                            // Before arriving, it steps toward the grid point of (col + 1, row +
                            // 1) at (20 + 5 * weather) / 10 pixels per tick; after arriving, it
                            // drifts 2 left and 1 down each tick until it is over a kind-4 cell.
                            if (proj[4] == 0) {
                                Point goal = gridToPixel(col + 1, row + 1);
                                int stepX = (20 + 5 * getType().weather) * 4096 / 10;
                                Point offset = GameState.stepTowards(stepX, proj[0], proj[1], goal.x * 4096, goal.y * 4096);
                                proj[0] += offset.x;
                                proj[1] += offset.y;
                                if (offset.x == 0 && offset.y == 0) {
                                    proj[4] = 1;
                                }
                            } else {
                                proj[0] -= 8192;
                                proj[1] += 4096;
                            }
                        }
                    }
                    if (queue.size() > 0) {
                        map.cells[row + STEP_DIRS[1][1]][col + STEP_DIRS[1][0]].tileState.advance();
                        map.cells[row + STEP_DIRS[2][1]][col + STEP_DIRS[2][0]].tileState.advance();
                    }
                    // A non-zero tickCounter plays icon 33 once and stops when it wraps back to 0.
                    if (tickCounter != 0) {
                        tickCounter = (tickCounter + 1) % game.iconSprites.sprites[33].getFrameCount();
                    }
                    // routeState 0 waits timeLimit / 4 ticks while producers exist, then picks the
                    // nearest one and a batch of a quarter of reward (at least 1), capped by the
                    // stock left. With reward 10 the batches are 2, 2, 2, 2, 2, then the stock
                    // refills to 10.
                    if (routeState == 0) {
                        int max = getType().reward;
                        if (map.productionCells.size() > 0) {
                            int threshold = getType().timeLimit / 4;
                            collectTimer++;
                            if (threshold < collectTimer) {
                                Point res = map.takeNearestProducer(posX, posY, getType().reward);
                                targetCol = res.x;
                                targetRow = res.y;
                                tickCounter = 0;
                                if (stockLeft <= 0) {
                                    stockLeft = max;
                                }
                                int take = max / 4;
                                if (take <= 0) {
                                    take = 1;
                                }
                                if (stockLeft - take > 0) {
                                    stockLeft -= take;
                                } else {
                                    take = stockLeft;
                                    stockLeft = 0;
                                }
                                collectAmount = take;
                                collectTimer = 0;
                                routeState = 1;
                            }
                        } else {
                            collectAmount = 0;
                            stockLeft = 0;
                            collectTimer = 0;
                        }
                    } else if (routeState == 1) {
                        if (tickCounter == 0) {
                            tickCounter = 1;
                        }
                        // routeState 1 fills progressAcc by (weather + 5) / 10 of a frame per
                        // tick. Past icon 37's last frame it launches one projectile, from 6
                        // pixels right of the tile below's center, carrying 10, 5 or 1; an amount
                        // of 7 goes out as 5, 1 and 1.
                        int spd = getType().weather + 5;
                        progressAcc += spd * 4096 / 10;
                        if (game.iconSprites.sprites[37].getFrameCount() - 1 < progressAcc / 4096) {
                            progressAcc = (game.iconSprites.sprites[37].getFrameCount() - 1) * 4096;
                            int[] address = TileBoard.tileCenter(col + STEP_DIRS[1][0], row + STEP_DIRS[1][1]);
                            address[0] += 6;
                            int amount = collectAmount;
                            if (10 <= amount) {
                                amount = 10;
                                collectAmount -= 10;
                            } else if (5 <= amount) {
                                amount = 5;
                                collectAmount -= 5;
                            } else {
                                amount = 1;
                                collectAmount--;
                            }
                            int[] proj = new int[5];
                            proj[0] = address[0] * 4096;
                            proj[1] = address[1] * 4096;
                            proj[2] = -28672;
                            proj[3] = amount;
                            queue.addElement(proj);
                            progressAcc = 0;
                            routeState = 2;
                        }
                    } else if (routeState == 2) {
                        // routeState 2 goes back to 1 while any amount is left and the target is
                        // still a kind-5 cell with room. Otherwise it retargets the nearest
                        // producer, and with none left it resets the collection state.
                        boolean finish = collectAmount <= 0;
                        if (!finish) {
                            Cell target = map.cells[targetRow][targetCol];
                            if (target.getType().kind != 5) {
                                if (map.productionCells.size() > 0) {
                                    Point res = map.takeNearestProducer(posX, posY, getType().reward);
                                    finish = res == null;
                                    if (!finish) {
                                    targetCol = res.x;
                                    targetRow = res.y;
                                    }
                                } else {
                                    finish = true;
                                }
                            } else if (target.getSpare() <= 0) {
                                if (map.productionCells.size() > 0) {
                                    Point res = map.takeNearestProducer(posX, posY, getType().reward);
                                    finish = res == null;
                                    if (!finish) {
                                    targetCol = res.x;
                                    targetRow = res.y;
                                    }
                                } else {
                                    finish = true;
                                }
                            }
                        }
                        routeState = 1;
                        if (finish) {
                            targetCol = Integer.MIN_VALUE;
                            targetRow = Integer.MIN_VALUE;
                            progressAcc = 0;
                            collectAmount = 0;
                            routeIndex = 0;
                            routeState = 0;
                        }
                    }
                    break;
                case 2:
                    updateCrowd();
                    break;
                case 3:
                    updateBoss();
                    break;
                case 5:
                    updateSpawner();
                    break;
                case 6: {
                    // Phase 0 grows the field, creates a worker at the start point on first use,
                    // and runs it by mode.
                    if (phase == 0) {
                        updateDrift();
                        if (walkState == null) {
                            walkState = new int[11];
                            walkState[7] = GameState.random(WORK_OFFSETS.length);
                            int[] off = WORK_OFFSETS[walkState[7]];
                            int adjY = 0;
                            // A worker heading for cell 0 starts 12 pixels higher.
                            if (off[1] == 0 && off[0] == 0) {
                                adjY = -12;
                            }
                            if (off[1] == 1 && off[0] == 0) {
                                adjY = 4;
                            }
                            Cell topcol = map.cells[row + 1][col];
                            walkState[0] = (topcol.posX + 30 - 4) * 4096;
                            walkState[1] = (topcol.posY + 15 + adjY) * 4096;
                            walkState[4] = 32;
                            walkState[5] = 0;
                            Cell sub = map.cells[row + off[1]][col + off[0]];
                            walkState[2] = (sub.posX + 30 + WORK_OFFSET_X[walkState[7]]) * 4096;
                            walkState[3] = (sub.posY + 15) * 4096;
                            walkState[6] = 0;
                            walkState[9] = 0;
                        }
                        if (walkState[6] == 0) {
                            // A worker with a job walks at 10922 per tick, about 2.67 pixels; an
                            // idle one walks at 8192, 2 pixels.
                            int spd = walkState[9] != 0 ? 10922 : 8192;
                            Point diff = GameState.stepTowards(spd, walkState[0], walkState[1], walkState[2], walkState[3]);
                            // On arrival the worker snaps to the target and pauses 10 ticks with
                            // sprite 29.
                            if (diff.x == 0 && diff.y == 0) {
                                walkState[0] = walkState[2];
                                walkState[1] = walkState[3];
                                walkState[6] = 4;
                                walkState[4] = 29;
                                walkState[5] = 0;
                                walkState[8] = 10;
                            } else {
                                if (diff.x < 0) {
                                    walkState[4] = 31;
                                } else {
                                    walkState[4] = 32;
                                }
                                walkState[0] += diff.x;
                                walkState[1] += diff.y;
                                walkState[5] = (walkState[5] + 1) % game.figureSprites.sprites[walkState[4]].getFrameCount();
                            }
                        } else if (walkState[6] == 1) {
                            // When the job ends, pickNextTarget sets the next target and a mode of
                            // 0 or 2.
                            boolean finished = updateRoute();
                            if (finished) {
                                pickNextTarget();
                            }
                        } else if (walkState[6] == 2) {
                            int spd = walkState[9] != 0 ? 10922 : 8192;
                            Point diff = GameState.stepTowards(spd, walkState[0], walkState[1], walkState[2], walkState[3]);
                            // The crossing leg ends at the middle cell, and the walk resumes
                            // toward the final cell stored in walkState[7].
                            if (diff.x == 0 && diff.y == 0) {
                                walkState[0] = walkState[2];
                                walkState[1] = walkState[3];
                                walkState[6] = 0;
                                walkState[5] = 0;
                                int[] off = WORK_OFFSETS[walkState[7]];
                                Cell sub = map.cells[row + off[1]][col + off[0]];
                                walkState[2] = (sub.posX + 30 + WORK_OFFSET_X[walkState[7]]) * 4096;
                                walkState[3] = (sub.posY + 15) * 4096;
                            } else {
                                if (diff.x < 0) {
                                    walkState[4] = 31;
                                } else {
                                    walkState[4] = 32;
                                }
                                walkState[0] += diff.x;
                                walkState[1] += diff.y;
                                walkState[5] = (walkState[5] + 1) % game.figureSprites.sprites[walkState[4]].getFrameCount();
                            }
                        } else if (walkState[6] == 4) {
                            walkState[5] = (walkState[5] + 1) % game.figureSprites.sprites[walkState[4]].getFrameCount();
                            walkState[8]--;
                            if (walkState[8] <= 0) {
                                int suc = GameState.randomSigned(100);
                                // After the pause a worker with a job always works; an idle one
                                // works when randomSigned(100) is 80 or less and otherwise rests
                                // with sprite 64 for 60 to 200 ticks.
                                if (suc <= 80 || walkState[9] != 0) {
                                    walkState[6] = 1;
                                    walkState[4] = 33;
                                    walkState[5] = 0;
                                    walkState[10] = 0;
                                } else {
                                    walkState[6] = 3;
                                    walkState[4] = 64;
                                    walkState[5] = 0;
                                    walkState[8] = GameState.randomRange(60, 200);
                                }
                            }
                        } else if (walkState[6] == 3) {
                            walkState[5] = (walkState[5] + 1) % game.figureSprites.sprites[walkState[4]].getFrameCount();
                            walkState[8]--;
                            if (walkState[8] < 0) {
                                walkState[6] = 4;
                                walkState[4] = 29;
                                walkState[5] = 0;
                                walkState[8] = 10;
                            }
                        }
                    } else if (phase == 1) {
                        if (moveBack()) {
                            phase = 0;
                        }
                    }
                    break;
                }
                case 7:
                    updateAttackRange();
                    break;
                case 8:
                    updateCoins();
                    break;
                case 9:
                    updateCamera();
                    break;
                case 10:
                    if (aiState != null) {
                        // Icon 46 plays once and then returns to 44; on 44 with no target hp left,
                        // the icon becomes 51.
                        if (aiState[0] == 46) {
                            aiState[1] = (aiState[1] + 1) % game.iconSprites.sprites[aiState[0]].getFrameCount();
                            if (aiState[1] == 0) {
                                aiState[0] = 44;
                            }
                        }
                    }
                    if (aiState != null) {
                        if (aiState[0] == 44 && totalTargets() == 0) {
                            aiState[0] = 51;
                        }
                    }
                    break;
            }
        }
    }

    /**
     * The returned vector is the shared cellBuffer, so its contents are replaced by the next call.
     */
    public final java.util.Vector getCells() {
        cellBuffer.removeAllElements();
        for (int w = 0; w < getType().getRowCount(); w++) {
            for (int q = 0; q < getType().getColumnCount(); q++) {
                cellBuffer.addElement(map.cells[row + w][col + q]);
            }
        }
        return cellBuffer;
    }

    /**
     * Kind 9 gates: canMove needs the last slide to have come from startSlide and to be finished;
     * canAct needs the same after startRetreat.
     */
    public final boolean canMove() {
        return cameraDir == 1 && cameraState == 0;
    }

    public final boolean canAct() {
        return cameraDir == 0 && cameraState == 0;
    }

    /**
     * Slides the structure to its grid spot, using gridToPixel's formula without the 30 and 15
     * offsets, after a 10-tick delay. It is ignored while a slide is running.
     */
    public final void startSlide() {
        if (cameraState != 1) {
            cameraTimer = 10;
            cameraDir = 1;
            int tx = col * 30 - row * 30;
            int ty = row * 15 + col * 15;
            cameraFrom = new Point(posX, posY);
            cameraTo = new Point(tx, ty);
            cameraState = 1;
        }
    }

    /**
     * Slides the structure one structure-width of columns back, with no delay.
     */
    public final void startRetreat() {
        if (cameraState != 1) {
            cameraTimer = -1;
            int sc = col - getType().getColumnCount();
            int sr = row;
            cameraDir = 0;
            cameraFrom = new Point(posX, posY);
            cameraTo = new Point(sc * 30 - sr * 30, sc * 15 + sr * 15);
            cameraState = 1;
        }
    }

    /**
     * Three units of room minus the size class of each filled slot.
     */
    public final int remainingSlots() {
        int total = 3;
        for (int i = 0; i < unitSlots.size(); i++) {
            int[] ar = (int[]) unitSlots.elementAt(i);
            total -= game.battlers[ar[0]].getSizeClass();
        }
        return total;
    }

    /**
     * Sum of the hp snapshots of the filled target slots.
     */
    public final int totalTargets() {
        int v = 0;
        for (int i = 0; i < targetSlots.length; i++) {
            if (targetSlots[i][0] != Integer.MIN_VALUE) {
                v += targetSlots[i][1];
            }
        }
        return v;
    }

    /**
     * Re-snapshots each filled target slot's hp for kind 10 and returns true when any value
     * changed.
     */
    public final boolean refreshTargets() {
        boolean changed = false;
        if (getType().kind == 10) {
            for (int i = 0; i < targetSlots.length; i++) {
                if (targetSlots[i][0] != Integer.MIN_VALUE) {
                    if (targetSlots[i][1] != game.units[targetSlots[i][0]].getHp()) {
                        targetSlots[i][1] = game.units[targetSlots[i][0]].getHp();
                        changed = true;
                    }
                }
            }
        }
        return changed;
    }

    /**
     * The route flags in game.player.routes match stage subs in the same way as getAttack. When the
     * flag for sub 5, 6 or 8 is set, the type falls through to the last else and is not ready.
     */
    public final boolean isReady() {
        boolean ok = true;
        Stage st = getType();
        // Kind 5 is ready only when exactly full.
        if (st.kind == 5 && game.player.townFlags2[1] == 0) {
            ok = isFull();
        } else if (st.kind == 1) {
            if (game.player.townFlags2[0] != 0) {
                ok = false;
            }
        } else if (st.kind == 6 && game.player.townFlags2[3] == 0) {
            if (waitTicks <= 0) {
                ok = false;
            }
        } else if (st.kind == 3) {
            if (game.player.townFlags2[2] != 0) {
                ok = false;
            }
        } else if (st.kind == 8 && game.player.townFlags2[4] == 0) {
            if (unitSlots.size() <= 0) {
                ok = false;
            }
        } else if (st.kind == 2) {
            if (game.player.townFlags2[5] != 0) {
                ok = false;
            }
        } else if (st.kind == 10) {
            if (totalTargets() <= 0) {
                ok = false;
            }
        } else {
            ok = false;
        }
        return ok;
    }

    /**
     * Stacks the stage size, attack and defense with any extras for the sub. For sub 10 it adds
     * getDist(1), which returns baseDefense again.
     */
    public final int getMaxHp() {
        Stage st = getType();
        // Stage size plus attack and defense; a stage size of 10 with attack 3 and defense 2 gives
        // 15 before the kind extras.
        int v = st.getTotalSize() + (baseAttack + baseDefense);
        int sub = st.kind;
        sub = st.kind;
        if (st.kind == 6) {
            v += game.facilities[workerIndex].rent;
        }
        sub = st.kind;
        sub = st.kind;
        if (st.kind == 8) {
            for (int i = 0; i < unitSlots.size(); i++) {
                int[] ar = (int[]) unitSlots.elementAt(i);
                v += game.battlers[ar[0]].maxSkills;
            }
        }
        if (st.kind == 10) {
            v += getDist(1);
        }
        return v;
    }

    /**
     * baseHp, except kind 8 uses the stage's startX plus each battler's mpCap, and kinds 10 and 3
     * use startX alone.
     */
    public final int getHp() {
        Stage st = getType();
        int h = baseHp;
        if (st.kind == 8) {
            h = st.getStartX();
            for (int i = 0; i < unitSlots.size(); i++) {
                int[] ar = (int[]) unitSlots.elementAt(i);
                h += game.battlers[ar[0]].mpCap;
            }
        }
        if (st.kind == 10 || st.kind == 3) {
            h = st.getStartX();
        }
        return h;
    }

    /**
     * Returns the first 0 in the stage's spawns grid, row by row, shifted to (col + 1 + j, row - 1
     * + i), or null when the grid has no 0. The point is the shared scratchPoint.
     */
    public final Point findFreeCell() {
        int[][] list = getType().spawns;
        scratchPoint.x = 0;
        scratchPoint.y = 0;
        for (int i = 0; i < list.length; i++) {
            for (int j = 0; j < list[i].length; j++) {
                if (list[i][j] == 0) {
                    scratchPoint.x = j + col + 1;
                    scratchPoint.y = i + row - 1;
                    return scratchPoint;
                }
            }
        }
        return null;
    }

    /**
     * Same formula as gridToPixel(col, row) and the same shared tmpPoint, so repeated calls during
     * one relocation return one spot.
     */
    public final Point nextSpawnPos() {
        int sx = col * 30 - row * 30;
        int sy = row * 15 + col * 15;
        tmpPoint.x = sx + 30;
        tmpPoint.y = sy + 15;
        return tmpPoint;
    }
}
