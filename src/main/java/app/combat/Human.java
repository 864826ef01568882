/*
 * Models one figure on the tile board whose behaviour is a queue of int-array commands, each led
 * by an op code. The queue* helpers and think() append commands; think() refills the queue from
 * the figure's state once it is empty. update() advances one step: it ages effects, runs the queue
 * through runQueue(), picks animation frames and facing, and applies the move deltas that
 * steerTo() leaves in moveX, moveZ and moveY. Figures waiting at the same tile share out places in
 * line through actionStep, targetStep and buildStep, scanning every Human in the world's humans
 * list. All instances share the static GameState and a scratch vector, while read() and write()
 * store the same fields in the same order, with a tail that depends on category.
 */
package app.combat;

import app.data.Character;
import app.data.Facility;
import app.data.Stage;
import app.data.Town;
import game.core.GameState;
import ralrarex.android.geom.Point;
import ralrarex.android.math.FastMath;
import ralrarex.android.math.Vector3;
import ralrarex.android.io.DataStreams;
import ralrarex.android.ui.Sprite;
import ralrarex.android.ui.Colors;
import ralrarex.android.ui.Display;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class Human {
    /**
     * Set from GameState.getInstance() by every constructor and shared by all instances; every
     * method that touches the board, towns or sprites reads through it.
     */
    private static GameState world;
    private static Display uiAssets;
    /**
     * Scratch direction reused by steerTo to normalise the horizontal step; it is static, so its
     * value only means something within a single steerTo call.
     */
    private static Vector3 scratchVec;
    /**
     * Behaviour phase read by think() and update(); setState is the usual writer and also restarts
     * animFrame. The states used here are 0 to 5: in think(), 4 queues the work at the target and
     * 5 queues the walk away and the settlement of the visit.
     */
    public int state;
    public int tileCol;
    public int tileRow;
    /**
     * Ticks left for effectAnim; update() counts it down and sets effectAnim back to -1 when it
     * reaches 0.
     */
    public int effectTimer;
    /**
     * Kind of the action tile captured by planBuild; op 12 gives up when the tile's kind no longer
     * matches.
     */
    public int tileKind;
    /**
     * Action fields are set by planBuild and reset to -1 by resetAction; actionKind 0 is a
     * category 0 delivery, and 2 also checks the hover cell of the last visited point.
     */
    public int actionKind;
    public int actionCol;
    public int actionRow;
    /**
     * Side of the action tile to stand on, 0 to 3; op 12 turns the figure to (actionDir + 2) % 4
     * on arrival.
     */
    public int actionDir;
    /**
     * Place in the line at the action tile: 0 is the front and -1 means not yet assigned. Op 12
     * assigns it once and lowers it as the place ahead frees up.
     */
    public int actionStep;
    /**
     * Written after a presence flag in the category 2 tail of write, and rebuilt by read when that
     * flag is 0.
     */
    public Human partner;
    /**
     * Target fields are set by op 29 and reset by resetTarget; targetKind is the kind the target
     * cell had when chosen, and op 28 and think() abandon the task once it differs.
     */
    public int targetKind;
    public int targetCol;
    public int targetRow;
    /**
     * Which of three places at the target this figure uses; op 28 picks the least crowded one, or
     * 0 when the target kind is 10.
     */
    public int targetSlot;
    /**
     * Place in line within targetSlot, with 0 being served and -1 unassigned. Integer.MIN_VALUE,
     * set when leaving in think(), is never greater than another step, so figures still in line
     * never shift it forward.
     */
    public int targetStep;
    /**
     * Place in the op 31 line at the target, assigned once as world.maxRankAt plus one; -1 means
     * unassigned.
     */
    public int buildStep;
    /**
     * Animation used when no override is set; see getAnimIndex.
     */
    private int baseAnim;
    /**
     * posX and posY are screen pixels, turned into tiles with TileBoard.screenToTile; posZ is a
     * height that update() keeps at 0 or above.
     */
    public float posX;
    public float posY;
    public float posZ;
    /**
     * Per-tick deltas written by steerTo and cleared by update() after it adds them: moveX to
     * posX, moveZ to posY and moveY to posZ.
     */
    public float moveX;
    public float moveZ;
    public float moveY;
    /**
     * Direction 0 to 3; levelOffset() plus facing picks the walking animation, and for category 0
     * facing indexes figure sprites directly.
     */
    public int facing;
    /**
     * Frame within the animation chosen by getAnimIndex or by the walking animation; most
     * animation and state changes reset it to 0.
     */
    public int animFrame;
    /**
     * Base step length per tick; a value of 0 or less makes steerTo use 2.23.
     */
    public float speed;
    /**
     * Index into world.facilities drawn over a category 2 figure during animation 11; think()
     * copies it from the neighbour's workerIndex.
     */
    public int buildingIndex;
    /**
     * Running totals added by op 38; op 41 passes earnedExp to the town.
     */
    public int earnedCoins;
    public int earnedExp;
    /**
     * Budget spent at targets by ops 27 and 37; at 0 or below, op 27 and think() send the figure
     * to state 3.
     */
    public int resources;
    /**
     * Visits left; each op 27 and each kind-10 settlement in think() takes one.
     */
    public int unitsLeft;
    /**
     * Index into world.towns for stage number, visits, population and experience.
     */
    public int playerIndex;
    /**
     * Amount a category 0 figure brings to targetX/targetY; op 12 splits it when the target cannot
     * hold it all.
     */
    public int carryAmount;
    /**
     * curOp, curStep and failed only feed toString: the op being run, a progress marker set by ops
     * 28 and 32, and whether runQueue threw.
     */
    private int curOp;
    private int curStep;
    public boolean failed;
    /**
     * Effect animation that draw(Colors) starts at frame 30 of animation 11; -1 means none.
     */
    public int nextEffectAnim;
    /**
     * Pending popups as byte pairs {type, counter}; the counter starts at minus 25 times the list
     * size and rises by one per update, so later entries fire later.
     */
    public Vector effects;
    /**
     * Speed modifier for steerTo: 1 halves the step, 2 doubles it, 0 leaves it; update() sets 2 on
     * a type-9 tile in mission state 1 and 0 otherwise.
     */
    private byte terrainState;
    /**
     * Tile points recorded by tryAssignJob, one per assigned job. Ops 12 and 27 use the last one
     * to find the hover cell, and a cell is rejected when its free cell lies one column right of
     * and one row above any entry.
     */
    public Vector visited;
    /**
     * Single-element arrays holding the sheetId of each tile that paid out in op 38; op 41 picks
     * one at random.
     */
    public Vector drops;
    public String name;
    /**
     * Producer tile of a category 0 figure, in tile coordinates; Integer.MIN_VALUE until startWork
     * sets it.
     */
    public int targetX;
    public int targetY;
    /**
     * Set by op 25; clearActions puts it back to 0.
     */
    public byte mode;
    public boolean active;
    // A battle lane figure's share of its lane's hp (BattleSide, Skill).
    public int defaultMode;
    public int level;
    /**
     * Extra sprites as {x, y, sprite, frame, kind, x, y, delay} built by addSprite; drawOverlays
     * skips an entry while its delay is above 0.
     */
    public Vector overlays;
    public int prevTarget;
    public int effectAnim;
    /**
     * Commands as int arrays whose first element is the op code; runQueue only reads the head and
     * removes commands as they finish.
     */
    public Vector queue;
    /**
     * Animation that replaces the base or walking one; Integer.MIN_VALUE means none, and it is
     * cleared when the frame count wraps to 0.
     */
    private int overrideAnim;

    /**
     * Ring of the last two positions written by animate() and read by getDisplayX/Y to smooth
     * drawing; historyCount stops at the ring size.
     */
    private int historyIndex;
    private int historyCount;
    private float[][] history;
    private boolean ready;
    private int[] lastTile;
    private float lastMoveX;
    private float lastMoveZ;

    private int[] pathResult;
    /**
     * Index into world.characters; for category -3 it indexes world.overlayAnims, and for -4 it is
     * the sprite passed to drawIndexedSprite.
     */
    public int typeId;
    /**
     * Behaviour group: 0 and 2 run jobs and have their own save tails, while -1 to -4 only choose
     * a drawing path in draw(Colors).
     */
    public int category;

    /**
     * Sets the sentinels the rest of the class tests: -1 for no current op or effect, and
     * Integer.MIN_VALUE for no target point, previous target or override animation. Each
     * construction also refreshes the static world and uiAssets from their singletons.
     */
    public Human() {
        this.curOp = -1;
        this.curStep = -1;
        this.failed = false;
        this.nextEffectAnim = -1;
        this.effects = new Vector();
        this.terrainState = 0;
        this.visited = new Vector();
        this.drops = new Vector();
        this.name = "";
        this.targetX = Integer.MIN_VALUE;
        this.targetY = Integer.MIN_VALUE;
        this.mode = 0;
        this.active = false;
        this.level = 2;
        this.overlays = new Vector();
        this.prevTarget = Integer.MIN_VALUE;
        this.effectAnim = -1;
        this.queue = new Vector();
        this.overrideAnim = Integer.MIN_VALUE;
        this.historyIndex = 0;
        this.historyCount = 0;
        // Two samples are kept, so drawing averages the current and previous positions.
        this.history = new float[2][2];
        this.ready = false;
        this.lastTile = new int[2];
        this.lastMoveX = 0.0f;
        this.lastMoveZ = 0.0f;
        this.pathResult = new int[2];
        Human.world = GameState.getInstance();
        Human.uiAssets = Display.getInstance();
    }

    /**
     * Takes category from the character's layerCount and marks every action and target field as
     * unassigned.
     */
    public Human(final int type) {
        this();
        final Character sprite = Human.world.characters[type];
        this.typeId = type;
        this.category = sprite.layerCount;
        this.effectAnim = -1;
        this.resetTarget();
        this.resetAction();
    }

    /**
     * Picks a ready cell by weighted kind. Each of up to 11 rounds draws a random {kind, weight}
     * row and goes on only when GameState.random(100) is at most the weight. Cells of that kind
     * are then ordered by getMaxHp, largest first, and tried in that order with falling chances.
     * Returns null when no round yields a cell.
     */
    private Cell findTarget(final Vector vector, final int[][] array) {
        for (int n = 0; n < 11; ++n) {
            final int randomBelow = GameState.random(array.length);
            final int n2 = array[randomBelow][1];
            if (GameState.random(100) <= n2) {
                final Vector<Cell> vector2 = new Vector<>();
                for (int i = 0; i < vector.size(); ++i) {
                    final Cell obj = (Cell)vector.elementAt(i);
                    if (obj.getType().kind == array[randomBelow][0]) {
                        vector2.addElement(obj);
                    }
                }
                if (vector2.size() != 0) {
                    // Swaps whenever an earlier cell has a smaller getMaxHp than a later one,
                    // which leaves the list in descending getMaxHp order.
                    for (int j = 0; j < vector2.size() - 1; ++j) {
                        for (int k = vector2.size() - 1; k > j; --k) {
                            final Cell obj2 = vector2.elementAt(j);
                            final Cell obj3 = vector2.elementAt(k);
                            if (obj2.getMaxHp() < obj3.getMaxHp()) {
                                vector2.setElementAt(obj3, j);
                                vector2.setElementAt(obj2, k);
                            }
                        }
                    }
                    for (int n3 = 0; n3 < vector2.size(); ++n3) {
                        // The chance at position n3 is share = 100/(size+1), plus share/(n3+1),
                        // with floors raised for the first two. For three cells the share is 25:
                        // the first gets 50, raised to a random 50 to 70; the second gets 25+12 =
                        // 37, raised to 30 to 50; the third gets 25+8 = 33. A lone cell gets 50+50
                        // = 100.
                        final int n4 = 100 / (vector2.size() + 1);
                        int n5 = n4 + n4 / (n3 + 1);
                        if (n3 == 0 && n5 <= 60) {
                            n5 = GameState.randomRange(50, 70);
                        }
                        if (n3 == 1 && n5 <= 40) {
                            n5 = GameState.randomRange(30, 50);
                        }
                        if (GameState.random(100) <= n5) {
                            final Cell cell = vector2.elementAt(n3);
                            final Point point = cell.findFreeCell();
                            boolean b = true;
                            // Rejects the cell when its free cell lies one column right of and one
                            // row above a visited point; a null free cell never matches.
                            for (int l = 0; l < this.visited.size(); ++l) {
                                final Point point2 = (Point)this.visited.elementAt(l);
                                if (point != null && point.x - 1 == point2.x && point.y + 1 == point2.y) {
                                    b = false;
                                }
                            }
                            // Cells that already have five or more units at them are skipped.
                            if (b && Human.world.countUnitsAt(cell.col, cell.row) < 5) {
                                return cell;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Queues op 38 with coins, then experience; that op credits both to the figure and its
     * character and records the target tile's sheetId.
     */
    private void queueGather(final int n, final int n2) {
        this.queue.addElement(new int[] { 38, n, n2 });
    }

    /**
     * Queues op 0, a straight walk to pixel (n, n2); op 0 reads only those two values and keeps
     * the current height.
     */
    private void queueMove(final int n, final int n2, final int n3) {
        this.queue.addElement(new int[] { 0, n, n2, n3 });
    }

    /**
     * Clears the previous action before planning, while op 26 can keep it.
     */
    private void queueBuild(final int n, final int n2, final int n3, final int n4, final byte b) {
        this.planBuild(n, n2, n3, n4, b, true);
    }

    /**
     * Plans a walk to the tile beside (tileCol, tileRow), then queues op 12 to line up there. A
     * negative actionDir asks for the side to come from the path, using the lowest-cost neighbour
     * that findLowestNeighbor returns.
     */
    private void planBuild(final int actionKind, final int tileCol, final int tileRow, final int actionStep, final byte actionDir, final boolean b) {
        if (b) {
            this.resetAction();
        }
        final int[] screenToTile = TileBoard.screenToTile((int)this.posX, (int)this.posY);
        // With posZ above 0, the board's pathMode is set to 3 before searching.
        if (this.posZ > 0.0f) {
            Human.world.board.pathMode = 3;
        }
        // When already on the target tile, findPathNoRetry searches from here; otherwise a full
        // search runs from the current tile to the target.
        final int[][][] array = (screenToTile[0] == tileCol && screenToTile[1] == tileRow) ? Human.world.board.findPathNoRetry(screenToTile[0], screenToTile[1]) : Human.world.board.findPath(screenToTile[0], screenToTile[1], tileCol, tileRow);
        final Cell cell = Human.world.board.cells[tileRow][tileCol];
        this.actionDir = 0;
        final int[] neighbor = GameState.findLowestNeighbor(array, tileCol, tileRow);
        // Each later check overrides an earlier one: the neighbour above gives 0, right 1, below 2
        // and left 3. With no neighbour the side stays 0.
        if (actionDir < 0) {
            if (neighbor != null) {
                if (neighbor[3] == tileRow - 1) {
                    this.actionDir = 0;
                }
                if (neighbor[3] == tileRow + 1) {
                    this.actionDir = 2;
                }
                if (neighbor[2] == tileCol - 1) {
                    this.actionDir = 3;
                }
                if (neighbor[2] == tileCol + 1) {
                    this.actionDir = 1;
                }
            }
        }
        else {
            this.actionDir = actionDir;
        }
        this.actionKind = actionKind;
        this.tileKind = cell.getType().kind;
        this.actionCol = tileCol;
        this.actionRow = tileRow;
        this.actionStep = -1;
        // The figure walks only when the neighbour has a predecessor in the path grid. The
        // actionStep argument becomes the offset multiplier that queuePath applies to the end
        // point.
        if (neighbor != null && neighbor[4] != -1) {
            this.queueMoveTo(Human.world.board.cells[neighbor[3]][neighbor[2]].nextSpawnPos(), actionStep);
        }
        // Op 12 with -1 as its wait limit, so the figure waits in line with no timeout.
        this.queue.addElement(new int[] { 12, -1 });
    }

    // Snaps midpoints onto tile edges, drops repeated points and merges straight runs.
    private static void smoothPath(final Vector vector) {
        int[] array = null;
        // Takes points two at a time as start, middle and end. projectTileMatrix offers two
        // candidate corners for the middle; the one in the same tile as the current middle wins,
        // otherwise the other is used.
        for (int i = 0; i + 2 < vector.size(); i += 2) {
            final int[] array2 = (int[])vector.elementAt(i + 0);
            final int[] array3 = (int[])vector.elementAt(i + 1);
            final int[] array4 = (int[])vector.elementAt(i + 2);
            final int[][] projectTileMatrix = TileBoard.projectTileMatrix(array2[0], array2[1], array4[0], array4[1]);
            final int[] screenToTile = TileBoard.screenToTile(array3[0], array3[1]);
            final int n = screenToTile[0];
            final int n2 = screenToTile[1];
            final int[] screenToTile2 = TileBoard.screenToTile(projectTileMatrix[0][0], projectTileMatrix[0][1]);
            if (n == screenToTile2[0] && n2 == screenToTile2[1]) {
                array3[0] = projectTileMatrix[0][0];
                array3[1] = projectTileMatrix[0][1];
            }
            else {
                array3[0] = projectTileMatrix[1][0];
                array3[1] = projectTileMatrix[1][1];
            }
        }
        // Removes consecutive duplicates; stepping the index back rechecks the point that moved
        // into place.
        for (int n3 = 0; n3 < vector.size() - 1; ++n3) {
            final int[] array5 = (int[])vector.elementAt(n3 + 0);
            final int[] array6 = (int[])vector.elementAt(n3 + 1);
            if (array5[0] == array6[0] && array5[1] == array6[1]) {
                vector.removeElementAt(n3);
                --n3;
            }
        }
        // Drops a point when the step into it equals the step out of it. For (0,0), (2,1), (4,2)
        // both steps are (2,1), so (2,1) is removed; after a removal the earlier point stays as
        // the base for the next comparison.
        int j = 0;
        int[] previous = null;
        while (j < vector.size()) {
            final int[] current = (int[])vector.elementAt(j);
            int[] next;
            if (array == null) {
                next = previous;
                previous = current;
            }
            else {
                if (previous != null) {
                    if (previous[0] - array[0] == current[0] - previous[0] && previous[1] - array[1] == current[1] - previous[1]) {
                        vector.removeElementAt(j - 1);
                        --j;
                        previous = array;
                    }
                }
                else {
                    previous = array;
                }
                next = current;
            }
            ++j;
            array = previous;
            previous = next;
        }
    }

    /**
     * Queues op 2 with 2 in slot 3, which is passed on to each op 0 move, and n as the end-point
     * offset multiplier for queuePath.
     */
    private void queueMoveTo(final Point point, final int n) {
        this.queue.addElement(new int[] { 2, point.x, point.y, 2, n });
    }

    /**
     * Moves toward pixel (n, n2) and height n3 by at most one step, returning true only once the
     * figure stands exactly on the target. It writes only the move deltas, which update() applies
     * afterwards, so arrival is reported on the call after the last step brings the figure within
     * half a pixel.
     */
    private boolean steerTo(final float n, final float n2, final float n3) {
        // Step length is speed (or 2.23 when speed is 0 or less), plus 0.4 or 0.8 for stageValue 1
        // or 2, plus 0.2 per town stage above the first for category 2, then halved or doubled by
        // terrainState. Example: speed 0, stageValue 2, category 2 at stage 3 and terrainState 2
        // give (2.23+0.8+0.4)*2 = 6.86.
        float n4 = this.speed;
        if (this.speed <= 0.0f) {
            n4 = 2.23f;
        }
        if (Human.world.board.stageValue == 1) {
            n4 = (float)(n4 + 0.4);
        }
        if (Human.world.board.stageValue == 2) {
            n4 = (float)(n4 + 0.8);
        }
        if (this.category == 2) {
            n4 += (Human.world.towns[this.playerIndex].getStageNumber() - 1) * 0.2f;
        }
        if (this.terrainState == 1) {
            n4 /= 2.0f;
        }
        if (this.terrainState == 2) {
            n4 *= 2.0f;
        }
        final float n5 = n - this.posX;
        final float n6 = n2 - this.posY;
        final float n7 = n3 - this.posZ;
        boolean b2 = false;
        // A step of exactly -1 puts the figure on the target at once.
        if (n4 == -1.0f) {
            this.posX = n;
            this.posY = n2;
            this.posZ = n3;
            b2 = true;
        }
        else {
            // Only horizontal distance limits the step, and the step never exceeds the distance
            // left, so the figure lands on the target instead of passing it.
            final float sqrt = FastMath.sqrt(n5 * n5 + n6 * n6);
            float n8;
            if (sqrt < n4) {
                n8 = sqrt;
            }
            else {
                n8 = n4;
            }
            // Within half a pixel only height is adjusted: it snaps when within 0.1, otherwise it
            // moves toward n3 by at most 3 per call with no horizontal movement.
            if (sqrt < 0.5f) {
                final float abs = Math.abs(n7);
                if (abs < 0.1f) {
                    this.posX = n;
                    this.posY = n2;
                    this.posZ = n3;
                    return true;
                }
                float n9;
                if (abs < 3.0f) {
                    n9 = abs;
                }
                else {
                    n9 = 3.0f;
                }
                float n10;
                if (n7 < 0.0f) {
                    n10 = n9 * -1.0f;
                }
                else {
                    n10 = n9;
                }
                this.moveY = n10;
            }
            else {
                // moveZ takes the y component of the unit direction. With a 10-pixel gap along x
                // and step 3, moveX becomes 3 and moveZ 0.
                Human.scratchVec.set(n5, 0.0f, n6);
                final Vector3 scratchVec = Human.scratchVec;
                if (scratchVec.x == 0.0f && scratchVec.y == 0.0f && scratchVec.z == 0.0f) {
                    throw new ArithmeticException();
                }
                final float sqrt2 = FastMath.sqrt(scratchVec.x * scratchVec.x + scratchVec.y * scratchVec.y + scratchVec.z * scratchVec.z);
                if (sqrt2 != 0.0f) {
                    final Vector3 vector3 = scratchVec;
                    vector3.x /= sqrt2;
                    final Vector3 vector4 = scratchVec;
                    vector4.y /= sqrt2;
                    final Vector3 vector5 = scratchVec;
                    vector5.z /= sqrt2;
                }
                this.moveX = Human.scratchVec.x * n8;
                this.moveZ = n8 * Human.scratchVec.z;
            }
            b2 = false;
        }
        return b2;
    }

    /**
     * Converts the current position and pixel (n, n2) to tiles clamped to the board, finds a path,
     * and appends one op 0 move per waypoint, each carrying n3. When the target tile is not
     * reached, its lowest-cost neighbour ends the path and the target node is appended after it.
     * Any exception is printed and swallowed, leaving the moves already queued, and pathResult is
     * returned as it is.
     */
    private int[] queuePath(int n, int n2, final int n3, final int n4) {
        try {
            final TileBoard board = Human.world.board;
            final Vector<int[]> vector = new Vector<>();
            final int[] screenToTile = TileBoard.screenToTile((int)this.posX, (int)this.posY);
            final int clamp = GameState.clamp(screenToTile[0], 0, board.columnCount() - 1);
            final int clamp2 = GameState.clamp(screenToTile[1], 0, board.rowCount() - 1);
            final int[] screenToTile2 = TileBoard.screenToTile(n, n2);
            final int clamp3 = GameState.clamp(screenToTile2[0], 0, board.columnCount() - 1);
            final int clamp4 = GameState.clamp(screenToTile2[1], 0, board.rowCount() - 1);
            if (this.posZ > 0.0f) {
                Human.world.board.pathMode = 3;
            }
            final TileBoard board2 = Human.world.board;
            TileBoard.screenToTile((int)this.posX, (int)this.posY);
            final int[][][] path = board2.findPathChecked(clamp, clamp2, clamp3, clamp4, true);
            final int[] array = path[clamp4][clamp3];
            // A cost of Integer.MAX_VALUE marks the target tile as not reached.
            final boolean b = array[0] == Integer.MAX_VALUE;
            int[] neighbor;
            if (b) {
                neighbor = GameState.findLowestNeighbor(path, clamp3, clamp4);
            }
            else {
                neighbor = array;
            }
            // Pushes the end point further in the direction from that tile to the target, by n4
            // times the column/row difference in screen terms. The differences are 0 when the
            // target node itself is used. Example: neighbour one column left of the target (n5 =
            // 1, n6 = 0) with n4 = 2 moves the end point by +4, +2.
            if (neighbor != null) {
                final int n5 = clamp3 - neighbor[2];
                final int n6 = clamp4 - neighbor[3];
                n += (n5 - n6) * 2 * n4;
                n2 += (n5 + n6) * 1 * n4;
            }
            int[] array2 = neighbor;
            // Follows predecessor links ([4] column, [5] row) back to the start tile, whose row
            // link is -1, inserting at the front so the list runs from start to end.
            while (array2 != null) {
                vector.insertElementAt(array2, 0);
                if (array2[5] == -1) {
                    break;
                }
                array2 = path[array2[5]][array2[4]];
            }
            if (b) {
                vector.addElement(path[clamp4][clamp3]);
            }
            final Vector<int[]> vector3 = new Vector<int[]>();
            for (int i = 0; i < vector.size(); ++i) {
                final int[] array3 = vector.elementAt(i);
                final int[] tileCenter = TileBoard.tileCenter(array3[2], array3[3]);
                final int[] array4 = new int[2];
                System.arraycopy(tileCenter, 0, array4, 0, 2);
                // The first waypoint is the exact current position and the last is the requested
                // end point after the offset; the others are tile centres.
                if (i == 0) {
                    array4[0] = (int)this.posX;
                    array4[1] = (int)this.posY;
                }
                if (i == vector.size() - 1) {
                    array4[0] = n;
                    array4[1] = n2;
                }
                vector3.addElement(array4);
            }
            smoothPath(vector3);
            if (vector3.size() > 0) {
                final int[] array5 = vector3.firstElement();
                // A first waypoint equal to the current pixel position is dropped, so no
                // zero-length move is queued.
                if (array5[0] == (int)this.posX && array5[1] == (int)this.posY) {
                    vector3.removeElementAt(0);
                }
            }
            for (int j = 0; j < vector3.size(); ++j) {
                final int[] array6 = vector3.elementAt(j);
                this.queueMove(array6[0], array6[1], n3);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return this.pathResult;
    }

    /**
     * The same command as queueMoveTo, with a sixth element that op 2 does not read.
     */
    private void queueWalkTo(final int n, final int n2, final int n3) {
        this.queue.addElement(new int[] { 2, n, n2, 2, n3, -1 });
    }

    /**
     * Op 7 plays animation n once; its third element counts the frames.
     */
    private void queueAnimation(final int n) {
        this.queue.addElement(new int[] { 7, n, 0 });
    }

    /**
     * Op 18 sets the state only when it is reached, so the change waits for earlier commands.
     */
    private void queueSetState(final int state) {
        this.queue.addElement(new int[] { 18, state });
    }

    /**
     * Op 23 credits n to the player and shows a popup, because its third element is 0.
     */
    private void queueEffect(final int n) {
        this.queue.addElement(new int[] { 23, n, 0 });
    }

    /**
     * Op 32 writes n into aiState[0] of the target's neighbour, but only while the target cell is
     * still usable.
     */
    private void queueSetFrame(final int n) {
        this.queue.addElement(new int[] { 32, n });
    }

    /**
     * Op 35 adds n to the occupied count of the targetX/targetY cell, capped at its width.
     */
    private void queueRepair(final int n) {
        this.queue.addElement(new int[] { 35, n });
    }

    /**
     * Walking animations move up by 12 once the town reaches stage 4, so levelOffset() + facing is
     * 0 to 3 below stage 4 and 12 to 15 from stage 4 on.
     */
    private int levelOffset() {
        int n = 0;
        if (4 <= Human.world.towns[this.playerIndex].getStageNumber()) {
            n = 12;
        }
        return n;
    }

    // Runs queued commands until one needs more ticks; true once a yield command is reached.
    private boolean runQueue() {
        // Cleared first, so toString shows -1 when the queue is empty.
        boolean result = false;
        this.curOp = -1;
        this.curStep = -1;
        try {
            // Each command either finishes and uses continue, so the next one runs in the same
            // tick, or stays at the head and reaches the break at the bottom, which ends the tick.
            // Ops 4, 5 and 9 and unknown codes always end the tick.
            while (this.queue.size() > 0) {
                int[] array;
                if (this.queue.size() == 0) {
                    array = null;
                }
                else {
                    array = (int[])this.queue.firstElement();
                }
                final int op = array[0];
                this.curOp = op;
                this.curStep = -1;
                // Op 2 expands into op 0 moves. queuePath appends them at the end, the loop
                // rotates them to just behind the head, and then the head is removed. Example: [op
                // 2, A] becomes [op 2, A, m1, m2], then [op 2, m1, m2, A], then [m1, m2, A].
                if (op == 2) {
                    final int size = this.queue.size();
                    this.queuePath(array[1], array[2], array[3], array[4]);
                    int n = 1;
                    int n2 = size;
                    while (n2 < this.queue.size()) {
                        final Object element = this.queue.elementAt(n2);
                        this.queue.removeElementAt(n2);
                        this.queue.insertElementAt(element, n);
                        ++n2;
                        ++n;
                    }
                    this.queue.removeElementAt(0);
                    continue;
                }
                if (op == 0) {
                    // Op 0 stays at the head until steerTo reports arrival; then the next command
                    // runs in the same tick.
                    if (this.steerTo(array[1], array[2], this.posZ)) {
                        this.queue.removeElementAt(0);
                        continue;
                    }
                }
                else if (op == 1) {
                    // Op 1 splits a move into up to two straight legs through the corner that
                    // projectTile returns, skips any leg of zero length, and moves the legs to the
                    // front as op 2 does.
                    final int size2 = this.queue.size();
                    final int n3 = (int)this.posX;
                    final int n4 = (int)this.posY;
                    final int n5 = array[1];
                    final int n6 = array[2];
                    final int n7 = array[3];
                    final int[] projectTile = TileBoard.projectTile(n3, n4, n5, n6, array[4] == 1);
                    if (projectTile[0] != n3 || projectTile[1] != n4) {
                        this.queueMove(projectTile[0], projectTile[1], n7);
                    }
                    if (projectTile[0] != n5 || projectTile[1] != n6) {
                        this.queueMove(n5, n6, n7);
                    }
                    int n8 = 1;
                    int n9 = size2;
                    while (n9 < this.queue.size()) {
                        final Object element2 = this.queue.elementAt(n9);
                        this.queue.removeElementAt(n9);
                        this.queue.insertElementAt(element2, n8);
                        ++n9;
                        ++n8;
                    }
                    this.queue.removeElementAt(0);
                    continue;
                }
                else if (op == 4) {
                    // Op 4 is removed only when the queue is not empty, and it still ends the
                    // tick.
                    this.setState(array[1]);
                    if (this.queue.size() > 0) {
                        this.queue.removeElementAt(0);
                    }
                }
                else if (op == 5) {
                    // Op 5 is never removed, so every later runQueue call stops here and returns
                    // true; isFinished tests for the same head.
                    result = true;
                }
                else if (op == 6) {
                    // Op 6 holds frame 0 for array[1] ticks: a count of 10 blocks nine ticks and
                    // is removed on the tenth, when the next command also runs.
                    this.animFrame = 0;
                    --array[1];
                    if (array[1] <= 0) {
                        this.queue.removeElementAt(0);
                        continue;
                    }
                }
                else if (op == 3) {
                    this.facing = array[1];
                    this.queue.removeElementAt(0);
                    continue;
                }
                else if (op == 7) {
                    // Op 7 restarts the frame only when no other override is playing, then
                    // advances one frame per tick through the override animation. With four frames
                    // it shows 1, 2 and 3 and is removed when the count wraps to 0, which also
                    // clears the override.
                    if (this.overrideAnim == Integer.MIN_VALUE) {
                        this.animFrame = 0;
                    }
                    this.overrideAnim = array[1];
                    array[2] = (this.animFrame = (array[2] + 1) % Human.world.figureSprites.sprites[this.getAnimIndex()].getFrameCount());
                    if (array[2] == 0) {
                        this.overrideAnim = Integer.MIN_VALUE;
                        this.queue.removeElementAt(0);
                        continue;
                    }
                }
                else if (op == 8) {
                    // Op 8 shows effect array[1] for array[2] ticks.
                    this.effectAnim = array[1];
                    this.effectTimer = array[2];
                    this.queue.removeElementAt(0);
                    continue;
                }
                else if (op == 9) {
                    // Op 9 advances the frame and ends the tick without being removed.
                    ++this.animFrame;
                }
                else if (op == 12) {
                    // Op 12 keeps the figure in line at the action tile. The tile must still have
                    // the kind captured by planBuild, not be animating, have no route and not be
                    // kind 0. Otherwise resetIfHuman clears a category 2 figure, while other
                    // categories keep the command and retry on the next tick.
                    final Cell cell = Human.world.board.cells[this.actionRow][this.actionCol];
                    if (cell.getType().kind == this.tileKind && !cell.isAnimating() && !cell.hasRoute() && cell.getType().kind != 0) {
                        // For actionKind 2, the hover cell of the last visited point must also not
                        // be animating, have a route or be kind 0.
                        if (this.actionKind == 2) {
                            final Point point = (Point)this.visited.lastElement();
                            final int col = Human.world.board.cells[point.y][point.x].hoverCol;
                            final int row = Human.world.board.cells[point.y][point.x].hoverRow;
                            final Cell cell2 = Human.world.board.cells[row][col];
                            if (cell2.isAnimating() || cell2.hasRoute() || cell2.getType().kind == 0) {
                                this.resetIfHuman();
                                return result;
                            }
                        }
                        if (this.actionStep == -1) {
                            // Joins the back of the line: one past the highest step that
                            // world.maxOrderAt reports for this tile and category.
                            this.actionStep = Human.world.maxOrderAt(this.actionCol, this.actionRow, this.category) + 1;
                        }
                        int n11;
                        // actionKind 2 passes 0 to findSlotTarget; every other kind passes -1.
                        if (this.actionKind == 2) {
                            n11 = 0;
                        }
                        else {
                            n11 = -1;
                        }
                        final int[] slotTarget = Human.world.findSlotTarget(this.actionCol, this.actionRow, this.actionDir, this.actionStep, n11);
                        if (this.steerTo(slotTarget[0], slotTarget[1], slotTarget[2])) {
                            this.facing = (this.actionDir + 2) % 4;
                            if (this.posZ == 0.0f) {
                                this.animFrame = 0;
                            }
                            // Step 0 is the front: a category 0 delivery, or state 4 for a
                            // category 2 figure with actionKind 2, happens here, and then op 12 is
                            // removed.
                            if (this.actionStep == 0) {
                                if (this.category == 0) {
                                    if (this.actionKind == 0) {
                                        final Cell cell3 = Human.world.board.cells[this.targetY][this.targetX];
                                        // When the load fits within the cell's width, the figure
                                        // walks to the tile centre, adds its load and yields.
                                        // Otherwise a new figure takes the part that fits, and
                                        // this one keeps the excess and waits 10 ticks. Example:
                                        // occupied 7, width 10 and carry 5 give excess 2, so the
                                        // new figure carries 3 and this one keeps 2.
                                        if (cell3.occupied + this.carryAmount <= cell3.getWidth()) {
                                            final int[] tileCenter = TileBoard.tileCenter(this.targetX, this.targetY);
                                            this.queueWalkTo(tileCenter[0], tileCenter[1], -8);
                                            this.queueRepair(this.carryAmount);
                                            this.queueYield();
                                        }
                                        else {
                                            final int excess = cell3.occupied + this.carryAmount - cell3.getWidth();
                                            final Human helper = new Human();
                                            helper.posX = this.posX;
                                            helper.posY = this.posY;
                                            helper.facing = this.facing;
                                            helper.animFrame = 0;
                                            helper.category = 0;
                                            helper.targetX = this.targetX;
                                            helper.targetY = this.targetY;
                                            helper.carryAmount = this.carryAmount - excess;
                                            final int[] tileCenter = TileBoard.tileCenter(this.targetX, this.targetY);
                                            helper.queueWalkTo(tileCenter[0], tileCenter[1], -8);
                                            helper.queueRepair(helper.carryAmount);
                                            helper.queueYield();
                                            helper.setState(1);
                                            // The new figure is added to world.humans, where the
                                            // update loops and line checks see it.
                                            Human.world.humans.addElement(helper);
                                            this.carryAmount = excess;
                                            this.queueCooldown(10);
                                        }
                                    }
                                }
                                else if (this.category == 2 && this.actionKind == 2) {
                                    this.setState(4);
                                }
                                if (this.queue.size() > 0) {
                                    this.queue.removeElementAt(0);
                                }
                                continue;
                            }
                            // Moves up one place only when no figure at this tile holds the place
                            // just ahead; every figure behind then moves up too, keeping the steps
                            // contiguous. At most one place is gained per tick, because the
                            // command stays at the head.
                            boolean canAdvance = true;
                            for (int j = 0; j < Human.world.humans.size(); ++j) {
                                final Human other = (Human)Human.world.humans.elementAt(j);
                                if (other.actionCol == this.actionCol && other.actionRow == this.actionRow && other.actionStep == this.actionStep - 1) {
                                    canAdvance = false;
                                }
                            }
                            if (canAdvance) {
                                for (int k = 0; k < Human.world.humans.size(); ++k) {
                                    final Human other = (Human)Human.world.humans.elementAt(k);
                                    if (other.actionCol == this.actionCol && other.actionRow == this.actionRow && other.actionStep > this.actionStep) {
                                        --other.actionStep;
                                    }
                                }
                                --this.actionStep;
                            }
                            else if (array[1] != -1 && --array[1] <= 0) {
                                this.resetIfHuman();
                            }
                        }
                    }
                    else {
                        this.resetIfHuman();
                    }
                }
                else if (op == 13) {
                    // Op 13 applies resetIfHuman, which acts only on category 2 figures.
                    this.resetIfHuman();
                    this.queue.removeElementAt(0);
                    continue;
                }
                else if (op == 18) {
                    // Op 18 sets the state and goes straight on to the next command, unlike op 4.
                    this.setState(array[1]);
                    this.queue.removeElementAt(0);
                    continue;
                }
                else if (op == 21) {
                    // Ops 21 and 22 are removed with no other effect.
                    this.queue.removeElementAt(0);
                    continue;
                }
                else if (op == 22) {
                    this.queue.removeElementAt(0);
                    continue;
                }
                else if (op == 23) {
                    // Op 23 adds array[1] to player amount 2 and, when array[2] is 0, shows it 32
                    // pixels above the figure.
                    Human.world.player.addAmount(2, (long)array[1]);
                    if (array[2] == 0) {
                        Human.world.queueMoneyPopup(array[1], (int)this.posX, (int)this.posY - 32);
                    }
                    this.queue.removeElementAt(0);
                    continue;
                }
                else if (op == 24) {
                    // Op 24 clears the action fields.
                    this.resetAction();
                    this.queue.removeElementAt(0);
                    continue;
                }
                else if (op == 25) {
                    this.mode = (byte)array[1];
                    this.queue.removeElementAt(0);
                    continue;
                }
                else if (op == 26) {
                    // Op 26 plans a build from its arguments, clearing the previous action only
                    // when array[6] is 0.
                    this.planBuild(array[1], array[2], array[3], array[4], (byte)array[5], array[6] == 0);
                    this.queue.removeElementAt(0);
                    continue;
                }
                else if (op == 27) {
                    // Op 27 settles a visit at the hover cell of the last visited point. The cell
                    // counts one more collection, the figure pays the cell's getAttack(false) from
                    // resources into incomePending, and one unit and one town visit are counted.
                    // Animation 7, the payment popup, a 10-tick wait and the field resets follow
                    // in the queue.
                    final Point point2 = (Point)this.visited.lastElement();
                    final int col = Human.world.board.cells[point2.y][point2.x].hoverCol;
                    final int row = Human.world.board.cells[point2.y][point2.x].hoverRow;
                    ++Human.world.board.cells[row][col].collected;
                    final Cell cell5 = Human.world.board.cells[row][col];
                    this.resources -= cell5.getAttack(false);
                    cell5.incomePending += cell5.getAttack(false);
                    --this.unitsLeft;
                    ++Human.world.towns[this.playerIndex].visits;
                    this.queueAnimation(7);
                    this.queueEffect(cell5.getAttack(false));
                    this.queueCooldown(10);
                    this.queueRecount();
                    this.queueResetStep();
                    // tryAssignJob queues state 0, and possibly op 29, before any state 3 queued
                    // here, so a figure without a new job passes through state 0 and ends in state
                    // 3.
                    if (this.unitsLeft <= 0 || this.resources <= 0) {
                        this.queueSetState(3);
                    }
                    else if (!this.tryAssignJob()) {
                        // With no new job, the figure may also show effect 36, 37 or 38 for 20
                        // ticks if no effect is already showing.
                        if (this.effectAnim == -1 && GameState.random(100) <= 30) {
                            final int[] array3 = { 36, 37, 38 };
                            this.effectAnim = array3[GameState.random(array3.length)];
                            this.effectTimer = 20;
                        }
                        this.queueSetState(3);
                    }
                    this.queue.removeElementAt(0);
                    continue;
                }
                else if (op == 29) {
                    // Op 29 starts a job at cell (array[1], array[2]). It records the target,
                    // queues a walk to the neighbour's spawn point on the path toward the cell's
                    // free tile, then op 28. With no free tile the task is abandoned instead.
                    final int n13 = array[1];
                    final int n14 = array[2];
                    this.resetTarget();
                    final int[] screenToTile3 = TileBoard.screenToTile((int)this.posX, (int)this.posY);
                    final Cell cell7 = Human.world.board.cells[n14][n13];
                    final Point freeCell = cell7.findFreeCell();
                    if (freeCell == null) {
                        this.abandonTask();
                    }
                    else {
                        int[][][] array4;
                        if (screenToTile3[0] == freeCell.x && screenToTile3[1] == freeCell.y) {
                            array4 = Human.world.board.findPathNoRetry(screenToTile3[0], screenToTile3[1]);
                        }
                        else {
                            array4 = Human.world.board.findPath(screenToTile3[0], screenToTile3[1], freeCell.x, freeCell.y);
                        }
                        final int[] neighbor = GameState.findLowestNeighbor(array4, freeCell.x, freeCell.y);
                        this.targetKind = cell7.getType().kind;
                        this.targetCol = n13;
                        this.targetRow = n14;
                        this.targetSlot = -1;
                        this.targetStep = -1;
                        if (neighbor != null && neighbor[4] != -1) {
                            this.queueMoveTo(Human.world.board.cells[neighbor[3]][neighbor[2]].nextSpawnPos(), 0);
                            // Targets of kind 10 add a final step to 16 pixels left of and 8 below
                            // the free tile's pixel position.
                            if (this.targetKind == 10) {
                                final Point gridToPixel = Cell.gridToPixel(freeCell.x, freeCell.y);
                                this.queueMove(gridToPixel.x - 16, gridToPixel.y + 8, 2);
                            }
                        }
                        this.queue.addElement(new int[] { 28 });
                    }
                    this.queue.removeElementAt(0);
                    continue;
                }
                else if (op == 28) {
                    // Op 28 waits in a line at the target. A kind-10 target with no getMaxHp, a
                    // kind-5 target that is not full, kind 8 with no unit slots or kind 6 with no
                    // waitTicks is unusable; such a target, or one that changed kind, is
                    // animating, has a route or is kind 0, is abandoned.
                    this.curStep = 0;
                    final Cell target = Human.world.board.cells[this.targetRow][this.targetCol];
                    final int bgm = target.getType().kind;
                    this.curStep = 1;
                    boolean unusable = bgm == 10 && target.getMaxHp() <= 0;
                    if (bgm == 5 && !target.isFull()) {
                        unusable = true;
                    }
                    if (bgm == 8 && target.unitSlots.size() <= 0) {
                        unusable = true;
                    }
                    if (bgm == 6 && target.waitTicks <= 0) {
                        unusable = true;
                    }
                    if (target.getType().kind == this.targetKind && !target.isAnimating() && !target.hasRoute() && bgm != 0 && !unusable) {
                        this.curStep = 2;
                        if (this.targetSlot == -1) {
                            if (this.targetKind != 10) {
                                int count = 0;
                                int slot = -1;
                                // Picks the lowest-indexed of three slots whose owner value equals
                                // the smallest count found, starting from 0; this loops until some
                                // slot matches, so countHumansAt must eventually return each
                                // increasing count for some slot.
                                while (slot < 0) {
                                    for (int l = 0; l < 3; ++l) {
                                        if (Human.world.countHumansAt(this.targetCol, this.targetRow, l) == count && slot < 0) {
                                            slot = l;
                                        }
                                    }
                                    ++count;
                                }
                                this.targetSlot = slot;
                            }
                            else {
                                this.targetSlot = 0;
                            }
                        }
                        if (this.targetStep == -1) {
                            this.targetStep = Human.world.slotLevelAt(this.targetCol, this.targetRow, this.targetSlot) + 1;
                        }
                        // Except for kind 10, only steps 0 and 1 may wait, so a figure that would
                        // be third or later in its slot gives up.
                        if (this.targetKind != 10 && 2 <= this.targetStep) {
                            this.abandonTask();
                        }
                        else {
                            this.curStep = 3;
                            final Point freeCell = target.findFreeCell();
                            final int[] slotTarget = Human.world.findSlotPosition(freeCell.x, freeCell.y, this.targetSlot, this.targetStep, this.targetKind != 10);
                            this.curStep = 4;
                            this.curStep = 5;
                            // On arrival the figure faces 3. At step 0 it enters state 4 and
                            // removes op 28; otherwise it advances as in op 12, but only among
                            // category 2 figures in the same slot.
                            final boolean arrived = this.steerTo(slotTarget[0], slotTarget[1], slotTarget[2]);
                            this.curStep = 6;
                            if (arrived) {
                                this.facing = 3;
                                if (this.posZ == 0.0f) {
                                    this.animFrame = 0;
                                }
                                if (this.targetStep == 0) {
                                    this.setState(4);
                                    if (this.queue.size() > 0) {
                                        this.queue.removeElementAt(0);
                                    }
                                    continue;
                                }
                                boolean canAdvance = true;
                                for (int j = 0; j < Human.world.humans.size(); ++j) {
                                    final Human other = (Human)Human.world.humans.elementAt(j);
                                    if (other.category == 2 && other.targetCol == this.targetCol && other.targetRow == this.targetRow && other.targetSlot == this.targetSlot && other.targetStep == this.targetStep - 1) {
                                        canAdvance = false;
                                    }
                                }
                                if (canAdvance) {
                                    for (int k = 0; k < Human.world.humans.size(); ++k) {
                                        final Human other = (Human)Human.world.humans.elementAt(k);
                                        if (other.category == 2 && other.targetCol == this.targetCol && other.targetRow == this.targetRow && other.targetSlot == this.targetSlot && other.targetStep > this.targetStep) {
                                            --other.targetStep;
                                        }
                                    }
                                    --this.targetStep;
                                }
                            }
                        }
                    }
                    else {
                        this.abandonTask();
                    }
                }
                else if (op == 30) {
                    // Op 30 clears the target fields, which also takes the figure out of its line.
                    this.resetTarget();
                    this.queue.removeElementAt(0);
                    continue;
                }
                else if (op == 31) {
                    // Build step is assigned once from the current slot count; step 0 queues state
                    // 5 instead of advancing.
                    if (this.buildStep == -1) {
                        this.buildStep = Human.world.maxRankAt(this.targetCol, this.targetRow) + 1;
                    }
                    if (this.buildStep == 0) {
                        this.queueSetState(5);
                        this.queue.removeElementAt(0);
                        continue;
                    }
                    // The line does not move at all while any category 2 figure at this target is
                    // in state 5.
                    boolean lineMoves = true;
                    for (int j = 0; j < Human.world.humans.size(); ++j) {
                        final Human other = (Human)Human.world.humans.elementAt(j);
                        if (other.category == 2 && other.targetCol == this.targetCol && other.targetRow == this.targetRow && other.state == 5) {
                            lineMoves = false;
                            break;
                        }
                    }
                    if (lineMoves) {
                        boolean canAdvance = true;
                        for (int j = 0; j < Human.world.humans.size(); ++j) {
                            final Human other = (Human)Human.world.humans.elementAt(j);
                            if (other.category == 2 && other.targetCol == this.targetCol && other.targetRow == this.targetRow && other.buildStep == this.buildStep - 1) {
                                canAdvance = false;
                                break;
                            }
                        }
                        if (canAdvance) {
                            for (int j = 0; j < Human.world.humans.size(); ++j) {
                                final Human other = (Human)Human.world.humans.elementAt(j);
                                if (other.category == 2 && other.targetCol == this.targetCol && other.targetRow == this.targetRow && other.buildStep > this.buildStep) {
                                    --other.buildStep;
                                }
                            }
                            --this.buildStep;
                        }
                        // Op 31 always ends this tick without removing itself, so it is re-run
                        // every tick until step 0 turns it into state 5.
                        return result;
                    }
                    return result;
                }
                else if (op == 32) {
                    // Op 32 writes array[1] into aiState[0] of the target's neighbour only while
                    // the target is unchanged and usable; otherwise abandonTask clears the queue
                    // and starts over.
                    final Cell cell9 = Human.world.board.cells[this.targetRow][this.targetCol];
                    this.curStep = 1;
                    if (cell9.getType().kind == this.targetKind && !cell9.isAnimating() && !cell9.hasRoute() && cell9.getType().kind != 0) {
                        Human.world.board.cells[this.targetRow][this.targetCol].getNeighbor().aiState[0] = array[1];
                        this.queue.removeElementAt(0);
                        continue;
                    }
                    this.abandonTask();
                }
                else if (op == 33) {
                    // Op 33 writes the same value without checking the target.
                    Human.world.board.cells[this.targetRow][this.targetCol].getNeighbor().aiState[0] = array[1];
                    this.queue.removeElementAt(0);
                    continue;
                }
                else if (op == 34) {
                    // Op 34 adds carryAmount to the current town's debt when there is a current
                    // town.
                    final Town activeTown = Human.world.player.getCurrentTown();
                    if (activeTown != null) {
                        activeTown.debt += this.carryAmount;
                    }
                    this.queue.removeElementAt(0);
                    continue;
                }
                else if (op == 35) {
                    // Op 35 adds to the occupied count of the targetX/targetY cell, capped at
                    // getWidth().
                    final Cell cell10 = Human.world.board.cells[this.targetY][this.targetX];
                    cell10.occupied += array[1];
                    if (cell10.getWidth() < cell10.occupied) {
                        cell10.occupied = cell10.getWidth();
                    }
                    this.queue.removeElementAt(0);
                    continue;
                }
                else if (op == 36) {
                    // Op 36 sets the occupied count outright.
                    Human.world.board.cells[this.targetY][this.targetX].occupied = array[1];
                    this.queue.removeElementAt(0);
                    continue;
                }
                else if (op == 37) {
                    // Op 37 buys one unit at the target shop. Up to 200 random slots below
                    // player.slotCount are tried for one with a unit id and stock left; failing
                    // that, a scan of all targetSlots keeps the last valid one. A purchase pays
                    // the price into incomePending, takes one from stock, shows the price, and
                    // inserts op 38 at the head so the unit's experience is credited in the same
                    // tick.
                    final Cell shop = Human.world.board.cells[this.targetRow][this.targetCol];
                    int tries = 0;
                    int slot;
                    while (true) {
                        ++tries;
                        slot = GameState.random(Human.world.player.slotCount);
                        final int[] entry = shop.targetSlots[slot];
                        if (entry[0] != Integer.MIN_VALUE && entry[1] > 0) {
                            break;
                        }
                        if (200 < tries) {
                            slot = Integer.MIN_VALUE;
                            break;
                        }
                    }
                    if (slot == Integer.MIN_VALUE) {
                        for (int i = 0; i < shop.targetSlots.length; ++i) {
                            final int[] entry = shop.targetSlots[i];
                            if (entry[0] != Integer.MIN_VALUE && entry[1] > 0) {
                                slot = i;
                            }
                        }
                    }
                    this.queue.removeElementAt(0);
                    if (slot != Integer.MIN_VALUE) {
                        final int[] entry = shop.targetSlots[slot];
                        this.queueEffect(Human.world.units[entry[0]].price);
                        this.resources -= Human.world.units[entry[0]].price;
                        shop.incomePending += Human.world.units[entry[0]].price;
                        --entry[1];
                        ++Human.world.player.bonusCount;
                        final int exp = Human.world.units[entry[0]].exp;
                        this.queue.insertElementAt(new int[] { 38, 0, exp }, 0);
                    }
                    continue;
                }
                else if (op == 38) {
                    // Op 38 credits array[1] coins and array[2] experience to the figure and to
                    // its character's delay and frameCount, and records the target's sheetId for
                    // op 41.
                    final Town town3 = Human.world.towns[this.playerIndex];
                    final Character sprite = this.getSprite();
                    sprite.delay += array[1];
                    sprite.frameCount += array[2];
                    this.earnedCoins += array[1];
                    this.earnedExp += array[2];
                    final Cell cell14 = Human.world.board.cells[this.targetRow][this.targetCol];
                    this.drops.addElement(new int[] { cell14.getType().sheetId });
                    this.queue.removeElementAt(0);
                    // Experience reaching the hitRange threshold starts rollBonus() type-1 effects
                    // and raises the threshold by the town's levelStep, capped at 500000; only one
                    // crossing is handled per command.
                    if (sprite.hitRange <= sprite.frameCount) {
                        sprite.frameCount -= sprite.hitRange;
                        sprite.hitRange += town3.levelStep;
                        if (500000 < sprite.hitRange) {
                            sprite.hitRange = 500000;
                        }
                        final int rollBonus = town3.rollBonus();
                        for (int n35 = 0; n35 < rollBonus; ++n35) {
                            // The counter starts at minus 25 times the list size, so effects fire
                            // 25 updates apart; from size 6 the byte cast wraps, for example -150
                            // becomes 106.
                            this.effects.addElement(new byte[] { 1, (byte)(this.effects.size() * -25) });
                        }
                    }
                    // Coins reaching moveSpeed queue one type-0 effect and raise that threshold by
                    // rankStep, capped at 10000000.
                    if (sprite.moveSpeed <= sprite.delay) {
                        sprite.delay -= sprite.moveSpeed;
                        this.effects.addElement(new byte[] { 0, (byte)(this.effects.size() * -25) });
                        sprite.moveSpeed += town3.rankStep;
                        if (10000000 < sprite.moveSpeed) {
                            sprite.moveSpeed = 10000000;
                        }
                    }
                    continue;
                }
                else if (op == 41) {
                    if (this.drops.size() > 0) {
                        for (int n36 = 0; n36 < this.drops.size(); ++n36) {
                            this.drops.elementAt(n36);
                        }
                        // Op 41 passes earnedExp to the town with the sheetId of a random drop;
                        // with no drops nothing is passed.
                        final int[] obj = (int[])this.drops.elementAt(GameState.random(this.drops.size()));
                        Human.world.towns[this.playerIndex].addExperience(this.earnedExp, obj[0]);
                    }
                    this.queue.removeElementAt(0);
                    continue;
                }
                // Reached by any command that needs more ticks and by unknown op codes, which
                // therefore stay at the head.
                break;
            }
            return result;
        }
        catch (Exception ex) {
            // Marks the figure for toString before rethrowing.
            this.failed = true;
            throw ex;
        }
    }

    /**
     * Sends the figure to a free tile inside the first type-9 cell and ends with a yield, so it
     * finishes there. On arrival, category 0 adds its load to the town's debt and category 2 hands
     * in experience. It acts only in mission state 0 and returns false otherwise, and callers then
     * fall back to queueSeekStorage.
     */
    private boolean queueReturnHome() {
        boolean b;
        if (Human.world.player.missionState == 0) {
            this.resetAction();
            this.setState(3);
            final Cell cell = (Cell)Human.world.board.cellsOfType(9).elementAt(0);
            final Point emptyCell = cell.getType().findEmptyCell();
            this.tileCol = cell.col + emptyCell.x;
            this.tileRow = cell.row + emptyCell.y;
            final Point point = new Point(TileBoard.tileCenter(this.tileCol, this.tileRow));
            this.queueWalkTo(point.x, point.y, 0);
            // Item 69 is shown when GameState.random(100) is below 30.
            if (GameState.random(100) < 30) {
                this.queueSpawnItem(69);
            }
            if (this.category == 0) {
                this.queue.addElement(new int[] { 34 });
            }
            if (this.category == 2) {
                this.queue.addElement(new int[] { 41 });
            }
            this.queueYield();
            b = true;
        }
        else {
            b = false;
        }
        return b;
    }

    /**
     * Sets state 2 and lines up as actionKind 1 on side 3 of a free tile in the first type-7 cell,
     * with end-offset multiplier 4. A type-7 cell must exist, since elementAt(0) throws on an
     * empty Vector.
     */
    private void queueSeekStorage() {
        this.setState(2);
        final Cell cell = (Cell)Human.world.board.cellsOfType(7).elementAt(0);
        final Point emptyCell = cell.getType().findEmptyCell();
        this.queueBuild(1, cell.col + emptyCell.x, cell.row + emptyCell.y, 4, (byte)3);
    }

    /**
     * Drops every queued command; the action and target fields stay as they are.
     */
    private void clearActions() {
        this.mode = 0;
        this.overrideAnim = Integer.MIN_VALUE;
        this.queue.removeAllElements();
    }

    /**
     * Op 5 marks the end of a figure's run; see runQueue.
     */
    private void queueYield() {
        this.queue.addElement(new int[] { 5 });
    }

    /**
     * Op 24 clears the action fields when it is reached.
     */
    private void queueRecount() {
        this.queue.addElement(new int[] { 24 });
    }

    /**
     * Op 30 clears the target fields when it is reached.
     */
    private void queueResetStep() {
        this.queue.addElement(new int[] { 30 });
    }

    private void resetAction() {
        this.actionKind = -1;
        this.tileKind = -1;
        this.actionCol = -1;
        this.actionRow = -1;
        this.actionDir = -1;
        this.actionStep = -1;
    }

    private void resetTarget() {
        this.targetKind = -1;
        this.targetCol = -1;
        this.targetRow = -1;
        this.targetSlot = -1;
        this.targetStep = -1;
        this.buildStep = -1;
    }

    /**
     * Used when the target is no longer usable: clears the target and the queue, then tries a new
     * job and goes home when none is found.
     */
    private void abandonTask() {
        this.resetTarget();
        this.clearActions();
        if (!this.tryAssignJob()) {
            this.queueReturnHome();
        }
    }

    /**
     * Only category 2 figures are reset; for other categories the caller's command stays queued.
     */
    private void resetIfHuman() {
        if (this.category == 2) {
            this.resetTarget();
            this.resetAction();
            this.clearActions();
            if (!this.tryAssignJob()) {
                this.queueReturnHome();
            }
        }
    }

    public final void animate() {
        // Each call overwrites the oldest of the two samples, so the display position follows the
        // last two calls.
        this.history[this.historyIndex][0] = this.posX;
        this.history[this.historyIndex][1] = this.posY;
        ++this.historyCount;
        if (this.historyCount > this.history.length) {
            this.historyCount = this.history.length;
        }
        this.historyIndex = (this.historyIndex + 1) % this.history.length;
    }

    public final void setBaseAnim(final int baseAnim) {
        this.baseAnim = baseAnim;
    }

    /**
     * Entry layout is {x, y, sprite, frame, kind, x, y, delay}: kind 0 draws from figure sprites,
     * 1 from effect sprites, and 2 draws a glow at x, y.
     */
    public final void addSprite(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        final int[] obj = { n4, n5, n2, n3, n, n4, n5, n6 };
        this.overlays.addElement(obj);
    }

    /**
     * Field order must match write exactly; category decides which tail follows.
     */
    public final void read(final InputStream inputStream) {
        // Appends the saved commands to the existing queue, so it expects a new Human. Category 0
        // then reads targetX, targetY and carryAmount. Category 2 reads a partner flag (0 means a
        // nested Human follows), its counters, visited points, target fields, effects and drops,
        // replacing those vectors.
        this.typeId = DataStreams.readInt(inputStream);
        this.category = DataStreams.readInt(inputStream);
        this.posX = DataStreams.readFloat(inputStream);
        this.posY = DataStreams.readFloat(inputStream);
        this.posZ = DataStreams.readFloat(inputStream);
        this.moveX = DataStreams.readFloat(inputStream);
        this.moveZ = DataStreams.readFloat(inputStream);
        this.moveY = DataStreams.readFloat(inputStream);
        this.facing = DataStreams.readInt(inputStream);
        this.animFrame = DataStreams.readInt(inputStream);
        this.baseAnim = DataStreams.readInt(inputStream);
        this.speed = DataStreams.readFloat(inputStream);
        this.name = DataStreams.readString(inputStream);
        this.terrainState = DataStreams.readByte(inputStream);
        this.tileCol = DataStreams.readInt(inputStream);
        this.tileRow = DataStreams.readInt(inputStream);
        this.mode = DataStreams.readByte(inputStream);
        this.state = DataStreams.readInt(inputStream);
        this.prevTarget = DataStreams.readInt(inputStream);
        this.effectTimer = DataStreams.readInt(inputStream);
        this.effectAnim = DataStreams.readInt(inputStream);
        for (int int1 = DataStreams.readInt(inputStream), i = 0; i < int1; ++i) {
            this.queue.addElement(DataStreams.readIntArray(inputStream));
        }
        this.tileKind = DataStreams.readInt(inputStream);
        this.actionKind = DataStreams.readInt(inputStream);
        this.actionCol = DataStreams.readInt(inputStream);
        this.actionRow = DataStreams.readInt(inputStream);
        this.actionDir = DataStreams.readInt(inputStream);
        this.actionStep = DataStreams.readInt(inputStream);
        if (this.category == 0) {
            this.targetX = DataStreams.readInt(inputStream);
            this.targetY = DataStreams.readInt(inputStream);
            this.carryAmount = DataStreams.readInt(inputStream);
        }
        else if (this.category == 2) {
            final int int2 = DataStreams.readInt(inputStream);
            if (int2 == 0) {
                (this.partner = new Human()).read(inputStream);
            }
            this.resources = DataStreams.readInt(inputStream);
            this.unitsLeft = DataStreams.readInt(inputStream);
            this.playerIndex = DataStreams.readInt(inputStream);
            final int int3 = DataStreams.readInt(inputStream);
            this.visited = new Vector();
            for (int j = 0; j < int3; ++j) {
                this.visited.addElement(Point.read(inputStream));
            }
            this.targetKind = DataStreams.readInt(inputStream);
            this.targetCol = DataStreams.readInt(inputStream);
            this.targetRow = DataStreams.readInt(inputStream);
            this.targetSlot = DataStreams.readInt(inputStream);
            this.targetStep = DataStreams.readInt(inputStream);
            this.buildStep = DataStreams.readInt(inputStream);
            this.buildingIndex = DataStreams.readInt(inputStream);
            this.nextEffectAnim = DataStreams.readInt(inputStream);
            this.earnedCoins = DataStreams.readInt(inputStream);
            this.earnedExp = DataStreams.readInt(inputStream);
            this.effects = new Vector();
            for (int int4 = DataStreams.readInt(inputStream), k = 0; k < int4; ++k) {
                final byte byte1 = DataStreams.readByte(inputStream);
                final byte byte2 = DataStreams.readByte(inputStream);
                this.effects.addElement(new byte[] { byte1, byte2 });
            }
            this.drops = new Vector();
            for (int int5 = DataStreams.readInt(inputStream), l = 0; l < int5; ++l) {
                final int int6 = DataStreams.readInt(inputStream);
                this.drops.addElement(new int[] { int6 });
            }
        }
    }

    public final void write(final OutputStream outputStream) throws IOException {
        DataStreams.writeInt(outputStream, this.typeId);
        DataStreams.writeInt(outputStream, this.category);
        DataStreams.writeFloat(outputStream, this.posX);
        DataStreams.writeFloat(outputStream, this.posY);
        DataStreams.writeFloat(outputStream, this.posZ);
        DataStreams.writeFloat(outputStream, this.moveX);
        DataStreams.writeFloat(outputStream, this.moveZ);
        DataStreams.writeFloat(outputStream, this.moveY);
        DataStreams.writeInt(outputStream, this.facing);
        DataStreams.writeInt(outputStream, this.animFrame);
        DataStreams.writeInt(outputStream, this.baseAnim);
        DataStreams.writeFloat(outputStream, this.speed);
        DataStreams.writeString(outputStream, this.name);
        DataStreams.writeByte(outputStream, this.terrainState);
        DataStreams.writeInt(outputStream, this.tileCol);
        DataStreams.writeInt(outputStream, this.tileRow);
        DataStreams.writeByte(outputStream, this.mode);
        DataStreams.writeInt(outputStream, this.state);
        DataStreams.writeInt(outputStream, this.prevTarget);
        DataStreams.writeInt(outputStream, this.effectTimer);
        DataStreams.writeInt(outputStream, this.effectAnim);
        DataStreams.writeInt(outputStream, this.queue.size());
        for (int i = 0; i < this.queue.size(); ++i) {
            DataStreams.writeIntArray(outputStream, (int[])this.queue.elementAt(i));
        }
        DataStreams.writeInt(outputStream, this.tileKind);
        DataStreams.writeInt(outputStream, this.actionKind);
        DataStreams.writeInt(outputStream, this.actionCol);
        DataStreams.writeInt(outputStream, this.actionRow);
        DataStreams.writeInt(outputStream, this.actionDir);
        DataStreams.writeInt(outputStream, this.actionStep);
        if (this.category == 0) {
            DataStreams.writeInt(outputStream, this.targetX);
            DataStreams.writeInt(outputStream, this.targetY);
            DataStreams.writeInt(outputStream, this.carryAmount);
        }
        else if (this.category == 2) {
            // A category 2 figure writes -1 for no partner, or 0 followed by the partner's own
            // full record.
            if (this.partner == null) {
                DataStreams.writeInt(outputStream, -1);
            }
            else {
                DataStreams.writeInt(outputStream, 0);
                this.partner.write(outputStream);
            }
            DataStreams.writeInt(outputStream, this.resources);
            DataStreams.writeInt(outputStream, this.unitsLeft);
            DataStreams.writeInt(outputStream, this.playerIndex);
            DataStreams.writeInt(outputStream, this.visited.size());
            for (int j = 0; j < this.visited.size(); ++j) {
                Point.write(outputStream, (Point)this.visited.elementAt(j));
            }
            DataStreams.writeInt(outputStream, this.targetKind);
            DataStreams.writeInt(outputStream, this.targetCol);
            DataStreams.writeInt(outputStream, this.targetRow);
            DataStreams.writeInt(outputStream, this.targetSlot);
            DataStreams.writeInt(outputStream, this.targetStep);
            DataStreams.writeInt(outputStream, this.buildStep);
            DataStreams.writeInt(outputStream, this.buildingIndex);
            DataStreams.writeInt(outputStream, this.nextEffectAnim);
            DataStreams.writeInt(outputStream, this.earnedCoins);
            DataStreams.writeInt(outputStream, this.earnedExp);
            DataStreams.writeInt(outputStream, this.effects.size());
            for (int k = 0; k < this.effects.size(); ++k) {
                final byte[] array = (byte[])this.effects.elementAt(k);
                DataStreams.writeByte(outputStream, array[0]);
                DataStreams.writeByte(outputStream, array[1]);
            }
            DataStreams.writeInt(outputStream, this.drops.size());
            for (int l = 0; l < this.drops.size(); ++l) {
                DataStreams.writeInt(outputStream, ((int[])this.drops.elementAt(l))[0]);
            }
        }
    }

    public final void drawOverlays(final Colors colors) {
        for (int i = 0; i < this.overlays.size(); ++i) {
            final int[] array = (int[])this.overlays.elementAt(i);
            // Entries with a delay above 0 are skipped.
            if (array[7] <= 0) {
                if (array[4] == 0) {
                    if (array[2] == 49 || array[2] == 50) {
                        // Sprites 49 and 50 get four trailing copies 8 to 32 pixels to the right.
                        // Their setBlend values come from n = 255 - (j+1)*48, which is 63 for the
                        // farthest copy and 207 for the nearest, and the blend is restored after
                        // each copy.
                        for (int j = 3; j >= 0; --j) {
                            final int n = 255 - (j + 1) * 48;
                            colors.setBlend(1, n, 255 - n);
                            Human.world.figureSprites.draw(colors, array[0] + (j + 1) * 8, array[1], array[2], array[3]);
                            colors.setBlend(0, 255, 0);
                        }
                    }
                    Human.world.figureSprites.draw(colors, array[0], array[1], array[2], array[3]);
                }
                if (array[4] == 1) {
                    Human.world.effectSprites.draw(colors, array[0], array[1], array[2], array[3]);
                }
                if (array[4] == 2) {
                    GameState.drawGlow(colors, array[0], array[1]);
                }
            }
        }
    }

    public final void drawLayer(final Colors colors, final int n) {
        // Draws the current animation (the override, or baseAnim) lowered by n pixels at the
        // smoothed position.
        Human.world.characters[this.typeId].draw(colors, this.getAnimIndex(), this.getDisplayX() + 0, this.getDisplayY() + n, this.animFrame);
    }

    public final void draw(final Colors colors, final int n, final int n2) {
        // Draws the walking animation for facing, or the override, at an offset from the smoothed
        // position.
        final int n3 = this.levelOffset() + this.facing;
        int n4;
        if (this.overrideAnim != Integer.MIN_VALUE) {
            n4 = this.overrideAnim;
        }
        else {
            n4 = n3;
        }
        Human.world.characters[this.typeId].draw(colors, n4, this.getDisplayX() + n, this.getDisplayY() + n2, this.animFrame);
    }

    public final void setOverrideAnim(final int overrideAnim) {
        // Restarts the frame so the override plays from its beginning.
        this.animFrame = 0;
        this.overrideAnim = overrideAnim;
    }

    public final void draw(final Colors colors) {
        // Category 2 draws effect sprite 11 for each type-0 effect: behind the figure while the
        // counter is 0 to 21, and in front from 22 on; negative counters are not drawn yet.
        if (this.category == 2) {
            final int n = this.levelOffset() + this.facing;
            int n2;
            if (this.overrideAnim != Integer.MIN_VALUE) {
                n2 = this.overrideAnim;
            }
            else {
                n2 = n;
            }
            // During animation 11, a frame whose first part has -9 in element 1 also draws the
            // facility at that part's offsets, and frame 30 starts nextEffectAnim for 20 ticks.
            // This happens while drawing, so it depends on draw running on that frame.
            if (n2 == 11) {
                final int[] a = Human.world.figureSprites.sprites[11].getPart(this.animFrame, 0);
                if (a[1] == -9) {
                    final Facility facility = Human.world.facilities[this.buildingIndex];
                    final int n3 = this.getDisplayX() + a[6];
                    final int n4 = this.getDisplayY();
                    facility.draw(colors, n3, a[7] + n4);
                }
                if (this.animFrame == 30) {
                    this.effectAnim = this.nextEffectAnim;
                    this.effectTimer = 20;
                }
            }
            for (int i = 0; i < this.effects.size(); ++i) {
                final byte[] array = (byte[])this.effects.elementAt(i);
                if (array[1] >= 0 && array[1] < 22 && array[0] == 0) {
                    Human.world.effectSprites.draw(colors, this.getDisplayX(), this.getDisplayY(), 11, array[1]);
                }
            }
            Human.world.characters[this.typeId].draw(colors, n2, this.getDisplayX(), this.getDisplayY(), this.animFrame);
            for (int j = 0; j < this.effects.size(); ++j) {
                final byte[] array2 = (byte[])this.effects.elementAt(j);
                if (22 <= array2[1] && array2[0] == 0) {
                    Human.world.effectSprites.draw(colors, this.getDisplayX(), this.getDisplayY(), 11, array2[1]);
                }
            }
        }
        // The remaining categories only pick a drawing source: -1 the character with baseAnim, -2
        // map sprite 10, -3 the overlay animation and -4 an indexed sprite.
        if (this.category == -1) {
            Human.world.characters[this.typeId].draw(colors, this.baseAnim, this.getDisplayX(), this.getDisplayY(), this.animFrame);
        }
        if (this.category == -2) {
            Human.world.mapSprites.draw(colors, this.getDisplayX(), this.getDisplayY(), 10, this.animFrame);
        }
        if (this.category == -3) {
            Human.world.overlayAnims[this.typeId].draw(colors, this.getDisplayX(), this.getDisplayY(), this.baseAnim, this.animFrame);
        }
        if (this.category == -4) {
            GameState.drawIndexedSprite(colors, this.typeId, this.getDisplayX(), this.getDisplayY(), this.baseAnim);
        }
    }

    // Average of recent positions; after a jump of more than 5 pixels the current position is used.
    public final int getDisplayX() {
        // Example: samples 100 and 104 average 102; with posX 105 the gap is 3, so 102 is drawn,
        // but with posX 110 the gap is 8 and 110 is drawn. With no samples the average is 0, so
        // any posX beyond 5 is drawn unchanged.
        int n = 0;
        for (int i = 0; i < this.historyCount; ++i) {
            n = (int)(n + this.history[(this.historyIndex + this.history.length - i - 1) % this.history.length][0]);
        }
        if (this.historyCount > 0) {
            n /= this.historyCount;
        }
        final int n2 = n - (int)this.posX;
        int n3;
        if (n2 < -5 || 5 < n2) {
            n3 = (int)this.posX;
        }
        else {
            n3 = n;
        }
        return n3;
    }

    public final int getDisplayY() {
        // Same averaging as getDisplayX, on the y samples.
        int n = 0;
        for (int i = 0; i < this.historyCount; ++i) {
            n = (int)(n + this.history[(this.historyIndex + this.history.length - i - 1) % this.history.length][1]);
        }
        if (this.historyCount > 0) {
            n /= this.historyCount;
        }
        final int n2 = n - (int)this.posY;
        int n3;
        if (n2 < -5 || 5 < n2) {
            n3 = (int)this.posY;
        }
        else {
            n3 = n;
        }
        return n3;
    }

    public final void setState(final int state) {
        // Every state change restarts the animation.
        this.state = state;
        this.animFrame = 0;
    }

    /**
     * Op 6 waits n ticks; see runQueue.
     */
    public final void queueCooldown(final int n) {
        this.queue.addElement(new int[] { 6, n });
    }

    public final boolean advanceAnim() {
        // Advances the current animation and every overlay frame by one, each wrapping at its own
        // frame count; category -3 counts frames in its overlay animation set. Returns true and
        // clears the override when the figure's animation wraps to 0.
        boolean b = false;
        final Sprite t = (this.category == -3) ? Human.world.overlayAnims[this.typeId].sprites[this.getAnimIndex()] : Human.world.figureSprites.sprites[this.getAnimIndex()];
        this.animFrame = (this.animFrame + 1) % t.getFrameCount();
        for (int i = 0; i < this.overlays.size(); ++i) {
            final int[] array = (int[])this.overlays.elementAt(i);
            if (array[4] == 0) {
                array[3] = (array[3] + 1) % Human.world.figureSprites.sprites[array[2]].getFrameCount();
            }
            if (array[4] == 1) {
                array[3] = (array[3] + 1) % Human.world.effectSprites.sprites[array[2]].getFrameCount();
            }
        }
        if (this.animFrame == 0) {
            this.overrideAnim = Integer.MIN_VALUE;
        }
        if (this.animFrame == 0) {
            b = true;
        }
        return b;
    }

    /**
     * Op 8 shows effect n for 20 ticks.
     */
    public final void queueSpawnItem(final int n) {
        this.queue.addElement(new int[] { 8, n, 20 });
    }

    public final boolean advanceFrame() {
        // Advances one frame in the figure sprite set, clearing the override and returning true
        // when the frame wraps to 0.
        final Sprite t = Human.world.figureSprites.sprites[this.getAnimIndex()];
        this.animFrame = (this.animFrame + 1) % t.getFrameCount();
        if (this.animFrame == 0) {
            this.overrideAnim = Integer.MIN_VALUE;
        }
        return this.animFrame == 0;
    }

    public final boolean advanceSpecial() {
        // Same step as advanceFrame: one frame forward, with the override cleared and true
        // returned on wrap.
        final Sprite t = Human.world.figureSprites.sprites[this.getAnimIndex()];
        this.animFrame = (this.animFrame + 1) % t.getFrameCount();
        if (this.animFrame == 0) {
            this.overrideAnim = Integer.MIN_VALUE;
        }
        return this.animFrame == 0;
    }

    public final int getAnimIndex() {
        int n;
        // Override first, then baseAnim.
        if (this.overrideAnim != Integer.MIN_VALUE) {
            n = this.overrideAnim;
        }
        else {
            n = this.baseAnim;
        }
        return n;
    }

    public final Character getSprite() {
        return Human.world.characters[this.typeId];
    }

    public final boolean update() {
        // Runs one tick: effect timers and popups, terrainState, event 32, the queue, the walking
        // frame, state checks, facing and finally the position. Returns true only when the queue
        // has reached a yield; in that case frame, facing and position are left untouched for the
        // tick.
        if (this.effectAnim != -1 && --this.effectTimer <= 0) {
            this.effectAnim = -1;
        }
        // Walks backward so removals do not skip entries. A type-1 effect fires queueMessage once
        // its counter passes 0; a type-0 effect raises the town population once its counter passes
        // the last frame of effect sprite 11, and may start effect 39.
        for (int n2 = this.effects.size() - 1; n2 >= 0; --n2) {
            final byte[] array = (byte[])this.effects.elementAt(n2);
            ++array[1];
            if (array[0] == 1 && array[1] > 0) {
                GameState.queueMessage(this.playerIndex, this.getDisplayX(), this.getDisplayY());
                this.effects.removeElementAt(n2);
            }
            if (array[0] == 0 && Human.world.effectSprites.sprites[11].getFrameCount() - 1 < array[1]) {
                Human.world.towns[this.playerIndex].increasePopulation();
                this.effects.removeElementAt(n2);
                if (this.effectAnim == -1) {
                    if (GameState.random(100) <= 30) {
                        this.effectAnim = 39;
                        this.effectTimer = 20;
                    }
                }
            }
        }
        int progress;
        int onRoad;
        int inPhase;
        // In mission state 1, progress is how far across a type-9 cell the figure's column lies,
        // in percent of getStartY(): column 12, hoverCol 10 and getStartY() 8 give 25.
        if (Human.world.player.missionState == 1) {
            final int[] screenToTile = TileBoard.screenToTile((int)this.posX, (int)this.posY);
            Stage type;
            if (Human.world.board.isInBounds(screenToTile[0], screenToTile[1]) && (type = Human.world.board.cells[screenToTile[1]][screenToTile[0]].getType()).kind == 9) {
                final Cell cell = Human.world.board.cells[screenToTile[1]][screenToTile[0]];
                progress = (screenToTile[0] - cell.hoverCol) * 100 / type.getStartY();
                onRoad = 1;
                inPhase = 1;
            }
            else {
                progress = 0;
                onRoad = 0;
                inPhase = 1;
            }
        }
        else {
            progress = 0;
            onRoad = 0;
            inPhase = 0;
        }
        if (onRoad != 0) {
            this.terrainState = 2;
        }
        else {
            this.terrainState = 0;
        }
        if (this.category == 2) {
            // A category 2 figure within the first 30 percent of a type-9 cell raises event 32
            // when none is pending.
            if (!GameState.hasPendingEvent(32)) {
                final int[] screenToTile = TileBoard.screenToTile((int)this.posX, (int)this.posY);
                if (Human.world.board.isInBounds(screenToTile[0], screenToTile[1])) {
                    final Stage type = Human.world.board.cells[screenToTile[1]][screenToTile[0]].getType();
                    final Cell cell = Human.world.board.cells[screenToTile[1]][screenToTile[0]];
                    if (type.kind == 9 && (screenToTile[0] - cell.hoverCol) * 100 / type.getStartY() <= 30) {
                        Human.world.addPendingEvent(32, "");
                    }
                }
            }
        }
        if (this.runQueue()) {
            return true;
        }
        // Category 2 loops the walking animation while moving and holds frame 0 when still, except
        // in states 4 and 5, where queued animations set the frame.
        if (this.category == 2) {
            if (this.moveX == 0.0f && this.moveZ == 0.0f) {
                if (this.state != 4 && this.state != 5) {
                    this.animFrame = 0;
                }
            }
            else {
                this.animFrame = (this.animFrame + 1) % Human.world.figureSprites.sprites[this.levelOffset() + this.facing].getFrameCount();
            }
        }
        // Category 0 walks with figure sprites 0 to 3 chosen by facing, with the frame clamped to
        // the last one.
        if (this.category == 0) {
            if (this.moveX == 0.0f && this.moveZ == 0.0f) {
                this.animFrame = 0;
            }
            else {
                this.animFrame = (this.animFrame + 1) % Human.world.figureSprites.sprites[this.facing + 0].getFrameCount();
            }
            if (Human.world.figureSprites.sprites[this.facing + 0].getFrameCount() - 1 < this.animFrame) {
                this.animFrame = Human.world.figureSprites.sprites[this.facing + 0].getFrameCount() - 1;
            }
        }
        if (this.state == 1) {
            // State 1: a category 0 job ends when its producer cell is gone or is not a stage.
            final Cell cell = Human.world.board.cellAt(this.targetX, this.targetY);
            if (cell == null || !cell.isStage()) {
                this.clearActions();
            }
        }
        else if (this.state == 2) {
            // State 2: a category 0 figure leaves for work as soon as production cells exist; this
            // returns before movement is applied.
            if (this.category == 0 && Human.world.board.productionCells.size() > 0) {
                this.resetAction();
                this.clearActions();
                this.startWork();
                return false;
            }
        }
        else if (this.state == 3) {
            // In mission state 1, both branches send a state-3 figure to storage; queueSeekStorage
            // sets state 2, so this happens once.
            if (onRoad != 0 && progress <= 30) {
                this.clearActions();
                this.queueSeekStorage();
            }
            else if (inPhase != 0) {
                this.clearActions();
                this.queueSeekStorage();
            }
        }
        // Projects the movement onto the two board axes, a = moveX + 2*moveZ and b = moveZ -
        // moveX/2. The larger magnitude decides the facing, and a tie keeps it: moveX 2 and moveZ
        // 1 give a = 4, b = 0, so facing 1.
        if (this.moveX != 0.0f || this.moveZ != 0.0f) {
            final float n18 = this.moveX + this.moveZ * 30.0f / 15.0f;
            final float n19 = this.moveZ - this.moveX * 15.0f / 30.0f;
            float n20;
            if (n18 >= 0.0f) {
                n20 = n18;
            }
            else {
                n20 = -n18;
            }
            float n21;
            if (n19 >= 0.0f) {
                n21 = n19;
            }
            else {
                n21 = -n19;
            }
            if (n20 > n21) {
                if (n18 < 0.0f) {
                    this.facing = 3;
                }
                else {
                    this.facing = 1;
                }
            }
            else if (n20 < n21) {
                if (n19 < 0.0f) {
                    this.facing = 0;
                }
                else {
                    this.facing = 2;
                }
            }
        }
        // moveZ moves posY and moveY moves posZ. The deltas are then zeroed, so steerTo must set
        // them again on every tick of a walk.
        this.posX += this.moveX;
        this.posY += this.moveZ;
        this.posZ += this.moveY;
        if (this.posZ < 0.0f) {
            this.posZ = 0.0f;
        }
        this.lastMoveX = this.moveX;
        this.lastMoveZ = this.moveZ;
        this.moveX = 0.0f;
        this.moveZ = 0.0f;
        this.moveY = 0.0f;
        return false;
    }

    public final void think() {
        // Refills an empty queue based on state; while commands remain, only the target check
        // runs. A category 2 target that changed kind, is animating, has a route, is kind 0, or is
        // unusable (kind 10 without getMaxHp, kind 5 not full, kind 8 without unit slots) is
        // abandoned first.
        if (this.category == 2 && Human.world.board.isInBounds(this.targetCol, this.targetRow)) {
            final Cell cell = Human.world.board.cells[this.targetRow][this.targetCol];
            final int bgm = cell.getType().kind;
            final boolean b = bgm == 10 && cell.getMaxHp() <= 0;
            final boolean b2 = bgm == 5 && !cell.isFull();
            final boolean b3 = b2 || b;
            final boolean b4 = bgm == 8 && cell.unitSlots.size() <= 0;
            final boolean b5 = b4 || b3;
            if (bgm != this.targetKind || cell.isAnimating() || cell.hasRoute() || bgm == 0 || b5) {
                this.abandonTask();
            }
        }
        if (this.queue.size() <= 0) {
            // State 1 restarts work, state 2 goes home, and states 3 and 0 go home or, failing
            // that, to storage.
            if (this.state == 1) {
                this.startWork();
            }
            else if (this.state == 2) {
                this.queueReturnHome();
            }
            else if (this.state == 3 || this.state == 0) {
                this.resetAction();
                this.clearActions();
                if (!this.queueReturnHome()) {
                    this.queueSeekStorage();
                }
            }
            else if (this.state == 4) {
                // State 4 works at the target's neighbour. Tiles other than kind 10 wait 20 ticks,
                // may show an item and play a work animation, then queue the payout from
                // getDist(0) and getDist(1) and op 31 to hold the line. Kind 10 runs a fixed
                // sequence of waits, aiState values 45, 44 and 46, animation 10 and the op 37
                // purchase before the payout and state 5.
                final Cell neighbor = Human.world.board.cells[this.targetRow][this.targetCol].getNeighbor();
                if (neighbor.getType().kind != 10) {
                    this.queueCooldown(20);
                    // Kind 8 takes its item from the drop table of a random unit slot, or from the
                    // stage objectives when there are no slots, each behind a check of
                    // GameState.random(100) against 50.
                    if (neighbor.getType().kind == 8) {
                        if (neighbor.unitSlots.size() > 0) {
                            final int[] array = (int[])neighbor.unitSlots.elementAt(GameState.random(neighbor.unitSlots.size()));
                            final int[] dropTable = Human.world.battlers[array[0]].dropTable;
                            if (GameState.random(100) <= 50 && dropTable.length > 0) {
                                this.queueSpawnItem(dropTable[GameState.random(dropTable.length)]);
                            }
                        }
                        else {
                            final int[] objectives = Human.world.stages[Human.world.board.cells[neighbor.row][neighbor.col].typeIndex].objectives;
                            if (GameState.random(100) <= 50 && objectives.length > 0) {
                                this.queueSpawnItem(objectives[GameState.random(objectives.length)]);
                            }
                        }
                        final int[] array2 = { 6, 5, 8 };
                        if (GameState.random(100) <= 100) {
                            this.queueAnimation(array2[GameState.random(array2.length)]);
                        }
                        else {
                            this.queueCooldown(20);
                        }
                    }
                    else if (neighbor.getType().kind == 6) {
                        // Kind 6 shows the facility from workerIndex during animation 11 and uses
                        // up one waitTicks, never going below 0; the item chosen here appears at
                        // frame 30 of that animation.
                        this.buildingIndex = neighbor.workerIndex;
                        --neighbor.waitTicks;
                        if (neighbor.waitTicks < 0) {
                            neighbor.waitTicks = 0;
                        }
                        this.queueAnimation(11);
                        final int[] objectives2 = Human.world.stages[Human.world.board.cells[neighbor.row][neighbor.col].typeIndex].objectives;
                        this.nextEffectAnim = -1;
                        if (GameState.random(100) <= 50 && objectives2.length > 0) {
                            this.nextEffectAnim = objectives2[GameState.random(objectives2.length)];
                        }
                    }
                    else {
                        final int[] array3 = { 6, 5 };
                        final int[] objectives3 = Human.world.stages[Human.world.board.cells[neighbor.row][neighbor.col].typeIndex].objectives;
                        final Stage stage = Human.world.stages[Human.world.board.cells[neighbor.row][neighbor.col].typeIndex];
                        // For stage kind 5, no item is shown in slot 0.
                        if (GameState.random(100) <= 50 && objectives3.length > 0 && (stage.kind != 5 || (stage.kind == 5 && this.targetSlot != 0))) {
                            this.queueSpawnItem(objectives3[GameState.random(objectives3.length)]);
                        }
                        if (GameState.random(100) <= 100) {
                            this.queueAnimation(array3[GameState.random(array3.length)]);
                        }
                        else {
                            this.queueCooldown(20);
                        }
                    }
                    this.queueGather(neighbor.getDist(0), neighbor.getDist(1));
                    this.queue.addElement(new int[] { 31 });
                }
                else {
                    this.queueCooldown(10);
                    this.queueSetFrame(45);
                    this.queueCooldown(8);
                    this.queueAnimation(10);
                    this.queue.addElement(new int[] { 37 });
                    this.queueSetFrame(44);
                    this.queueCooldown(7);
                    this.queue.addElement(new int[] { 33, 46 });
                    this.queueGather(neighbor.getDist(0), neighbor.getDist(1));
                    this.queueSetState(5);
                }
            }
            if (this.state == 5) {
                // Checked separately, so it runs only when the state was already 5 on entry.
                // Kind-10 targets settle here directly; others walk to a spot 46 pixels left of
                // and 23 below the free tile's spawn point, face 3 and settle through op 27.
                final Cell neighbor2 = Human.world.board.cells[this.targetRow][this.targetCol].getNeighbor();
                if (neighbor2.getType().kind != 10) {
                    final Point freeCell = Human.world.board.cells[this.targetRow][this.targetCol].findFreeCell();
                    final Point spare = Human.world.board.cells[freeCell.y][freeCell.x].nextSpawnPos();
                    final int n = spare.x - 50 + 4;
                    final int n2 = spare.y + 21 + 2;
                    this.targetStep = Integer.MIN_VALUE;
                    this.queueMove(n, n2, 2);
                    this.queue.addElement(new int[] { 3, 3 });
                    this.queue.addElement(new int[] { 27, 0, 0 });
                }
                else {
                    final Point spare2 = Human.world.board.cells[neighbor2.row + 2][neighbor2.col + 1].nextSpawnPos();
                    this.targetStep = Integer.MIN_VALUE;
                    this.queueMove(spare2.x, spare2.y, 2);
                    ++Human.world.board.cells[this.targetRow][this.targetCol].collected;
                    --this.unitsLeft;
                    ++Human.world.towns[this.playerIndex].visits;
                    this.queueRecount();
                    this.queueResetStep();
                    // Queues state 3 when units run out (below zero here, at or below zero in
                    // op 27) or resources are gone.
                    if (this.unitsLeft < 0 || this.resources <= 0) {
                        this.queueSetState(3);
                    }
                    else if (!this.tryAssignJob()) {
                        if (this.effectAnim == -1 && GameState.random(100) <= 30) {
                            final int[] array4 = { 36, 37, 38 };
                            this.effectAnim = array4[GameState.random(array4.length)];
                            this.effectTimer = 20;
                        }
                        this.queueSetState(3);
                    }
                }
            }
        }
    }

    // True once the queue has reached a yield (op 5), where update() returns true: the unit is done.
    public final boolean isFinished() {
        return this.queue.size() > 0 && ((int[])this.queue.firstElement())[0] == 5;
    }

    public final void startWork() {
        // Only category 0 acts: it reserves the nearest producer that accepts carryAmount, enters
        // state 1 and lines up beside it on the side the path gives. With no producer it goes home
        // or to storage.
        if (this.category == 0) {
            final Point adjacentFree = Human.world.board.takeNearestProducer((int)this.posX, (int)this.posY, this.carryAmount);
            if (adjacentFree != null) {
                this.setState(1);
                this.targetX = adjacentFree.x;
                this.targetY = adjacentFree.y;
                this.queueBuild(0, adjacentFree.x, adjacentFree.y, 0, (byte)(-1));
            }
            else if (!this.queueReturnHome()) {
                this.queueSeekStorage();
            }
        }
    }

    public final void queueSetMode() {
        // Op 25 resets mode to 0 when it is reached.
        this.queue.addElement(new int[] { 25, 0 });
    }

    public final boolean tryAssignJob() {
        // Queues op 29 toward a ready cell and records a free obstacle-grid tile of that cell in
        // visited, returning true in that case.
        boolean assigned = false;
        // State 0 is queued even when no job is found.
        this.queueSetState(0);
        final Vector vector = Human.world.board.listReadyCells();
        if (vector.size() > 0) {
            Cell primary = null;
            // A figure with units left tries the weighted table first. With none left or none
            // found, it tries the second table and then a shuffled scan of kind 10 and 6 cells, as
            // long as unitsLeft is not negative.
            if (this.unitsLeft > 0) {
                primary = this.findTarget(vector, new int[][] { { 8, 50 }, { 5, 30 }, { 1, 30 }, { 6, 10 } });
            }
            Cell fallback = null;
            search: {
                if (this.unitsLeft >= 0 && primary == null) {
                    fallback = this.findTarget(vector, new int[][] { { 10, 50 }, { 6, 50 } });
                    if (fallback == null) {
                        // shuffledRange includes its bound, so size minus one gives every ready
                        // cell once, in random order.
                        final int[] shuffledIndices = GameState.shuffledRange(vector.size() - 1);
                        for (int i = 0; i < shuffledIndices.length; ++i) {
                            final Cell candidate = (Cell)vector.elementAt(shuffledIndices[i]);
                            if (candidate.getType().kind == 10 || candidate.getType().kind == 6) {
                                final Point freeCell = candidate.findFreeCell();
                                // The same visited-point and crowding tests as in findTarget.
                                boolean free = true;
                                for (int j = 0; j < this.visited.size(); ++j) {
                                    final Point point = (Point)this.visited.elementAt(j);
                                    if (freeCell != null && freeCell.x - 1 == point.x && freeCell.y + 1 == point.y) {
                                        free = false;
                                    }
                                }
                                if (free && Human.world.countUnitsAt(candidate.col, candidate.row) < 5) {
                                    fallback = candidate;
                                    break search;
                                }
                            }
                        }
                    }
                }
            }
            Cell chosen = fallback;
            if (primary != null) {
                chosen = primary;
            }
            if (chosen != null) {
                final int[][] rules = Human.world.stages[chosen.typeIndex].obstacles;
                // Picks a random zero entry of the stage's obstacle grid; after 100 tries it gives
                // up and returns false with only state 0 queued.
                if (rules.length > 0 && rules[0].length > 0) {
                    int tries = 0;
                    int ruleCol;
                    int ruleRow;
                    do {
                        if (100 < ++tries) {
                            return assigned;
                        }
                        ruleCol = GameState.random(rules[0].length);
                        ruleRow = GameState.random(rules.length);
                    } while (rules[ruleRow][ruleCol] != 0);
                    // The visited point is the grid position offset by the cell's column and row;
                    // ops 12 and 27 later read its hover cell.
                    this.visited.addElement(new Point(ruleCol + chosen.col, ruleRow + chosen.row));
                    final int col = chosen.col;
                    final int row = chosen.row;
                    this.queue.addElement(new int[] { 29, col, row });
                    assigned = true;
                }
            }
        }
        return assigned;
    }

    @Override
    public final String toString() {
        // Formats as Human:category,state,curOp,curStep,failed, for example Human:2,4,28,6,false.
        return String.valueOf(String.valueOf(String.valueOf(String.valueOf(String.valueOf(String.valueOf("Human:").concat(String.valueOf(this.category))).concat(String.valueOf(",")).concat(String.valueOf(this.state))).concat(String.valueOf(",")).concat(String.valueOf(this.curOp))).concat(String.valueOf(",")).concat(String.valueOf(this.curStep))).concat(String.valueOf(",")).concat(String.valueOf(this.failed)));
    }

    static {
        // Created once and shared by all steerTo calls.
        Human.scratchVec = new Vector3();
    }
}
