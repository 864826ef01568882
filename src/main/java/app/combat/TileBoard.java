/*
 * Holds an isometric grid of Cell objects and the board-wide logic over it. parse builds the grid
 * from text and places cell (col, row) at pixel (30·(col−row), 15·(col+row)); screenToTile and
 * tileCenter convert with that same mapping. refreshLinks groups same-type footprints into
 * clusters whose top-left cell is the anchor, and records each cell's anchor plus the home (kind
 * 9) and kind 2 anchors; most later scans act only on anchors. computeDistances runs a best-first
 * search for findPath and its variants, steered by pathMode and selectedCol/selectedRow, which
 * findPathChecked resets afterwards. setViewport computes visibleBounds, which drawGround,
 * drawOverlay and drawBuildings then walk to draw directly or queue draw actions through
 * GameState; the static helpers return shared scratch arrays that the next call overwrites.
 */
package app.combat;

import app.data.Animation;
import app.data.Stage;
import app.research.GameForm;
import game.core.GameState;
import ralrarex.android.geom.Point;
import ralrarex.android.geom.Rect2;
import ralrarex.android.graphics.metrics.Metrics;
import ralrarex.android.io.DataStreams;
import ralrarex.android.io.StringUtil;
import ralrarex.android.geom.Bezier;
import ralrarex.android.ui.Sprite;
import ralrarex.android.ui.Colors;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class TileBoard {
    /**
     * Half of the scaled width, computed in floating point and truncated to int only after the
     * division.
     */
    public static final int SCALED_HALF_WIDTH = (int) (Metrics.scale(1125.0F) / 2.0);
    /**
     * Highest cell level seen by any parse call. It is static and never lowered here, so it
     * carries over from earlier boards.
     */
    public static int maxUnitLevel = 0;
    /**
     * Shared result buffer of screenToTile that every call overwrites. The other helpers use
     * separate buffers, so directionTo can hold a screenToTile result and a tileCenter result at
     * the same time.
     */
    private static int[] scratchPoint = new int[2];
    /**
     * Shared result buffer of tileCenter, overwritten on each call.
     */
    private static int[] scratchPixel = new int[2];
    private static int[] scratchBuffer1 = new int[2];
    private static int[] scratchBuffer2 = new int[2];
    /**
     * Shared result buffer of projectTile; callers receive this array itself, so they must read it
     * before the next call.
     */
    private static int[] scratchOffset = new int[2];
    /**
     * Shared result of projectTileMatrix: row 0 holds the inverted projection and row 1 the plain
     * one.
     */
    private static int[][] scratchMatrix = new int[2][2];
    public static final int[][] EDGE_VARIANTS = {{0, 4, 4, 4}, {0, 9, 2, 5}, {0, 6, 8, 10}, {0, 1, 7, 3}};
    public int[][][] cacheTable = null;
    public Cell[][] cells;
    /**
     * Sum of getGoldRate over settled kind 5 anchors, rebuilt by update and recountPopulation.
     */
    public int collectedTotal;
    /**
     * Seven ints per rule: the blockState each of the up, down, left and right neighbours must
     * have, then a column and row offset for where the frame is queued, then the frame passed as
     * the seventh queueAction argument. drawOverlay uses these rules for cells that are blocked or
     * have no tileState. Example: rule 0 matches a blocked cell whose up and left neighbours are
     * open (0) and whose down and right neighbours are blocked (1); it queues frame 13 at the cell
     * itself.
     */
    private int[][] edgeRules = {{0, 1, 0, 1, 0, 0, 13}, {1, 0, 0, 1, 0, 0, 15}};
    /**
     * Returned by takeNearestProducer, so its coordinates change on the next call.
     */
    private Point tmpPosition = new Point();
    /**
     * Returned by originOf and overwritten on each call.
     */
    private Point tmpPositionAlt = new Point();

    /**
     * Expects a first line "columns,rows" followed by one line per row, with cells separated by
     * "|"; each segment goes to Cell.load. Lines after the last row are ignored. A missing line or
     * too few segments makes the array indexing throw.
     */
    public static TileBoard parse(String data) {
        TileBoard board = new TileBoard();
        String[] lines = StringUtil.split(data, "\n");
        String[] dims = StringUtil.splitTrimmed(lines[0], ",");

        int columns = Integer.parseInt(dims[0]);
        int rows = Integer.parseInt(dims[1]);
        board.cells = new Cell[rows][columns];

        for (int row = 0; row < rows; row++) {
            String[] segments = StringUtil.splitTrimmed(lines[row + 1], "|");
            for (int col = 0; col < columns; col++) {
                Cell cell = Cell.load(segments[col]);
                cell.col = col;
                cell.row = row;
                // Isometric placement: each column step moves 30 right and 15 down, and each row
                // step moves 30 left and 15 down. Example: col 2, row 1 gives posX 30 and posY 45.
                cell.posX = col * 30 - row * 30;
                cell.posY = row * 15 + col * 15;
                // Level 0 cells are forced open, whatever blockState Cell.load gave them.
                if (cell.level == 0) {
                    cell.blockState = 0;
                }
                // The maximum is only ever raised, so it also reflects boards parsed earlier.
                if (maxUnitLevel < cell.level) {
                    maxUnitLevel = cell.level;
                }
                board.cells[row][col] = cell;
            }
        }
        // Must run after the cells exist, because it sizes the edge-variant tables from the
        // board's column and row counts.
        board.randomizeTerrain();
        return board;
    }

    /**
     * Maps both points into a sheared space (col2 = 2·row + col, row2 = row − col/2) and combines
     * one point's values with the other's, returning the shared scratchOffset. Example: tile (4,
     * 1) with origin (2, 3) gives col2 6, row2 −1, originCol2 8 and originRow2 2. The plain result
     * is then (6/2 − 2, (3 + 2)/2) = (1, 2), and the inverted one is (8/2 + 1, (−1 + 4)/2) = (5,
     * 1). Java division truncates toward zero, so odd negative intermediates round up, not down.
     */
    public static int[] projectTile(int col, int row, int originCol, int originRow, boolean inverted) {
        int col2 = row * 2 + col;
        int row2 = row - col / 2;
        int originCol2 = originRow * 2 + originCol;
        int originRow2 = originRow - originCol / 2;

        if (inverted) {
            scratchOffset[0] = originCol2 / 2 - row2;
            scratchOffset[1] = (row2 + originCol2 / 2) / 2;
        } else {
            scratchOffset[0] = col2 / 2 - originRow2;
            scratchOffset[1] = (col2 / 2 + originRow2) / 2;
        }
        return scratchOffset;
    }

    /**
     * Computes both projectTile variants in one pass; with the inputs of the projectTile example
     * it yields {{5, 1}, {1, 2}}.
     */
    public static int[][] projectTileMatrix(int col, int row, int originCol, int originRow) {
        int col2 = row * 2 + col;
        int row2 = row - col / 2;
        int originCol2 = originRow * 2 + originCol;
        int originRow2 = originRow - originCol / 2;

        scratchMatrix[0][0] = originCol2 / 2 - row2;
        scratchMatrix[0][1] = (row2 + originCol2 / 2) / 2;
        scratchMatrix[1][0] = col2 / 2 - originRow2;
        scratchMatrix[1][1] = (col2 / 2 + originRow2) / 2;
        return scratchMatrix;
    }

    /**
     * Inverts the parse placement. Doubling screenY and adding screenX isolates 60·col, and
     * screenY minus half of screenX isolates 30·row, each with a half-tile bias. The +3000 and
     * +1500 offsets (100 units each after division) keep the first division working on
     * non-negative numbers for points somewhat beyond the top-left of the grid, and the −100
     * removes them again. Example: the center (60, 60) of tile (2, 1) gives 3150/30 − 100 = 5,
     * then 5/2 = 2, and 1545/15 − 100 = 3, then 3/2 = 1, so the result is (2, 1).
     */
    public static int[] screenToTile(int screenX, int screenY) {
        scratchPoint[0] = screenY * 30 / 15 + screenX - 30 + 3000;
        scratchPoint[1] = screenY - screenX * 15 / 30 + 15 + 1500;
        scratchPoint[0] = (scratchPoint[0] / 30 - 100) / 2;
        scratchPoint[1] = (scratchPoint[1] / 15 - 100) / 2;
        return scratchPoint;
    }

    /**
     * Pixel center of a tile: its parse position plus half a tile (30, 15). Example: (2, 1) gives
     * (60, 60), which screenToTile maps back to (2, 1).
     */
    public static int[] tileCenter(int col, int row) {
        scratchPixel[0] = col * 30 - row * 30 + 30;
        scratchPixel[1] = row * 15 + col * 15 + 15;
        return scratchPixel;
    }

    /**
     * Anchor of the home (kind 9) building, set by refreshLinks. It stays (0, 0) until then, yet
     * setViewport, drawBuildings and the launch and landing methods all index cells with it.
     */
    public Point homePosition = new Point();
    /**
     * Anchor of the kind 2 building, set by refreshLinks.
     */
    public Point cursor = new Point();
    /**
     * Range of visible cells set by setViewport. Left and top are inclusive, right and bottom
     * exclusive, as the draw loops use them. All fields are zero until setViewport runs, so the
     * draw loops cover nothing before that.
     */
    public android.graphics.Rect visibleBounds = new android.graphics.Rect();
    /**
     * Cost model for the next search. Mode 0 allows only idle cells and penalises turns. Mode 1
     * allows any tiled cell, weighted by its speed. Mode 3 and any other value charge 10 per tiled
     * cell. findPathChecked puts it back to 0 after each search.
     */
    public int pathMode;
    /**
     * Cell the search always lets in at cost 10, even in mode 0 when the cell is not idle; reset
     * to −1 after each findPathChecked.
     */
    public int selectedCol;
    public int selectedRow;
    /**
     * Sum of getWidth over settled kind 5 anchors, rebuilt by update and recountPopulation.
     */
    public int populationTotal;
    /**
     * Written first by write and restored by read. refreshLinks passes it to applyStageLayout to
     * choose the stage for idle kind 4 cells.
     */
    public int stageValue = 0;
    /**
     * Per-kind anchor counts indexed by kind 0 to 10; null until update or countOfType fills it.
     */
    public int[] typeCounts = null;
    /**
     * Kind 5 anchors with spare capacity, rebuilt by update. takeNearestProducer removes entries
     * as it uses up their capacity.
     */
    public Vector productionCells = new Vector();
    /**
     * Anchors that update places in neither of the other two lists, including routed or animating
     * ones of any kind.
     */
    public Vector miscCells = new Vector();
    /**
     * Settled kind 1 anchors, rebuilt by update.
     */
    public Vector roadCells = new Vector();
    public boolean dirty = false;
    /**
     * Per-cell search records, allocated at the first search with the board's size and reused
     * afterwards. Each search overwrites the table it returned before.
     */
    private int[][][] searchState;
    /**
     * Ring buffer of open nodes kept in ascending order of estimated total (entry 1), with
     * queueHead at the lowest. It has 256 slots.
     */
    private int[][] searchQueue = new int[256][];
    private int queueHead;
    private int queueSize;
    /**
     * Same seven-int layout as edgeRules. drawOverlay uses these rules for open cells that have a
     * tileState, and for them off-grid neighbours count as matching.
     */
    private int[][] adjacentRules =
            {{1, 0, 1, 0, -1, -1, 2}, {0, 1, 1, 0, -1, 1, 5}, {1, 0, 0, 1, 1, -1, 8},
                    {0, 1, 0, 1, 1, 1, 11}};
    /**
     * Scratch flags reused by applyStageLayout for each kind 4 cell.
     */
    private boolean[] neighborFlags = new boolean[4];
    private int[] scratchPair = new int[2];
    /**
     * Singleton captured when the board is created; stages, sprites, the player and the draw queue
     * are all reached through it.
     */
    private GameState game = GameState.getInstance();

    // Best-first search; each entry of searchState is
    // [cost, cost + estimate, col, row, parentCol, parentRow, closed, inQueue]
    private int[][][] computeDistances(int startCol, int startRow, int destCol, int destRow) {
        // Local copy, read after the loop; the loop itself reads the field, which does not change
        // during the call.
        int pathMode = this.pathMode;
        int columns = columnCount();
        int rows = cells.length;

        // Allocated only once, so the board must keep its size between searches.
        if (searchState == null) {
            searchState = new int[rows][columns][8];
        }

        // Every node starts unreached (both costs MAX_VALUE), with no parent (−1), and neither
        // closed nor queued.
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                int[] info = searchState[row][col];
                info[0] = Integer.MAX_VALUE;
                info[1] = Integer.MAX_VALUE;
                info[2] = col;
                info[3] = row;
                info[4] = -1;
                info[5] = -1;
                info[6] = 0;
                info[7] = 0;
            }
        }

        // The start has cost 0 and is the only queued node.
        searchState[startRow][startCol][0] = 0;
        searchState[startRow][startCol][1] = 0;
        queueHead = 0;
        searchQueue[queueHead] = searchState[startRow][startCol];
        queueSize = 1;

        // Pops the node with the lowest estimated total and marks it closed and no longer queued.
        while (queueSize > 0) {
            int[] current = searchQueue[queueHead];
            queueHead = (queueHead + 1) % searchQueue.length;
            queueSize--;
            current[7] = 0;
            current[6] = 1;

            // A popped node whose cost is still unreached ends the search.
            if (current[0] == Integer.MAX_VALUE) {
                break;
            }

            // Reaching the destination returns at once, leaving the rest of the table partly
            // filled. With destCol −1 no cell matches, so the search runs until the queue empties
            // and the table holds costs to every reachable cell.
            if (destCol == current[2] && destRow == current[3]) {
                return searchState;
            }

            for (int dir = 0; dir < GameState.DIRS_A.length; dir++) {
                int nc = current[2] + GameState.DIRS_A[dir][0];
                int nr = current[3] + GameState.DIRS_A[dir][1];

                // Neighbours outside the grid are skipped. The offsets come from
                // GameState.DIRS_A.
                if (nc < 0 || columns <= nc || nr < 0 || rows <= nr) {
                    continue;
                }

                Cell cell = cells[nr][nc];
                Animation sprite = cell.tileState;
                int cost = Integer.MAX_VALUE;

                // A neighbour without a tileState keeps cost MAX_VALUE and is skipped as
                // impassable in every mode.
                if (sprite != null) {
                    cost = current[0];

                    // The selected cell, and every tiled cell in mode 3, costs a flat 10. This
                    // lets a path end on a cell that mode 0 would otherwise refuse.
                    if (this.pathMode != 3 && (nc != selectedCol || nr != selectedRow)) {
                        switch (this.pathMode) {
                            case 0:
                                // Mode 0 refuses cells that are not idle.
                                if (!cell.isIdle()) {
                                    cost = Integer.MAX_VALUE;
                                } else {
                                    // The start has parent −1, so its first step is never charged
                                    // for a turn. After that, a step that changes direction costs
                                    // 11 instead of 10. Example: from (3, 3) with parent (2, 3),
                                    // stepping to (4, 3) costs 10 but stepping to (3, 4) costs 11.
                                    if (current[4] != -1 && current[5] != -1) {
                                        if (nc - current[2] != current[2] - current[4] ||
                                                nr - current[3] != current[3] - current[5]) {
                                            cost++;
                                        }
                                    }
                                    cost = cost + 10;
                                }
                                break;
                            case 1:
                                // Mode 1 crosses any tiled cell and charges by its speed; a speed
                                // of 2 makes the step cost 30.
                                cost += sprite.speed * 10 + 10;
                                break;
                            default:
                                cost += 10;
                        }
                    } else {
                        cost += 10;
                    }
                }

                if (cost == Integer.MAX_VALUE) {
                    continue;
                }

                // Manhattan distance to the destination times 10, the cost of one plain step. It
                // is 0 when there is no destination, so nodes are then ordered by cost alone.
                int heuristic = 0;
                if (destCol != -1) {
                    heuristic = (Math.abs(nc - destCol) + Math.abs(nr - destRow)) * 10;
                }

                int[] next = searchState[nr][nc];
                // The comparison uses the estimated total, not the cost alone, and ties also pass,
                // so an equal route re-parents the node. The closed flag is not consulted here, so
                // a closed node can be updated and queued again.
                if (cost + heuristic <= next[1]) {
                    next[4] = current[2];
                    next[5] = current[3];
                    next[0] = cost;
                    next[1] = cost + heuristic;

                    // Insertion from the tail: each entry with a larger estimate moves one slot
                    // toward the tail until an entry with an equal or smaller estimate is found.
                    // Ties therefore keep arrival order.
                    if (next[7] == 0) {
                        int idx;
                        for (idx = queueSize - 1; idx >= 0; idx--) {
                            int[] other = searchQueue[(queueHead + idx) % searchQueue.length];
                            if (next[1] >= other[1]) {
                                break;
                            }
                            searchQueue[(queueHead + idx + 1) % searchQueue.length] = other;
                        }
                        // idx is the last slot that stays in place, or −1 if every entry moved, so
                        // the new node lands just after it.
                        searchQueue[(idx + queueHead + 1) % searchQueue.length] = next;
                        queueSize++;
                        next[7] = 1;
                    }
                }
            }
        }

        // Reached only when the queue empties without hitting the destination. In mode 0, a start
        // cell that is not idle then gets its cost set back to MAX_VALUE in the returned table.
        if (pathMode == 0 && !cells[startRow][startCol].isIdle()) {
            searchState[startRow][startCol][0] = Integer.MAX_VALUE;
        }
        return searchState;
    }

    /**
     * Compares a point with the center of the tile it falls in, along the sheared axes x + 2y and
     * y − x/2. Returns 1 or 3 when the first difference is larger (1 if positive), 2 or 0 when the
     * second is larger (2 if positive), and −1 when both have the same size, as at the exact
     * center. Example: point (70, 60) lies in tile (2, 1), whose center is (60, 60); the
     * differences are 10 and −5, so the result is 1.
     */
    public static int directionTo(int worldX, int worldY) {
        int[] tile = screenToTile(worldX, worldY);
        int[] center = tileCenter(tile[0], tile[1]);
        int diffX = (worldY * 2 + worldX) - (center[0] + center[1] * 2);
        int diffY = (worldY - worldX / 2) - (center[1] - center[0] / 2);
        int absX = Math.abs(diffX);
        int absY = Math.abs(diffY);

        if (absX > absY) {
            return diffX <= 0 ? 3 : 1;
        } else {
            return absX < absY ? (diffY > 0 ? 2 : 0) : -1;
        }
    }

    /**
     * Clears the flag floodFill uses, so the next grouping pass starts fresh.
     */
    private void clearVisited() {
        for (int row = 0; row < cells.length; row++) {
            for (int col = 0; col < cells[row].length; col++) {
                cells[row][col].visited = false;
            }
        }
    }

    /**
     * Recursive depth-first fill over the four grid neighbours. It appends each reached cell that
     * has the given typeIndex and is not yet visited, and marks that cell visited. A negative
     * typeIndex collects nothing. The visited flags must be clear for the region beforehand, and
     * the recursion depth can reach the size of the region.
     */
    private void floodFill(Vector vector, int typeIndex, int col, int row) {
        int dir = 0;
        Cell cell = cells[row][col];
        if (typeIndex < 0 || cell.typeIndex != typeIndex || cell.visited) {
            return;
        }
        cell.visited = true;
        vector.addElement(cell);
        // Neighbours off the grid stay null and are skipped; the recursive call re-checks the type
        // of the others.
        Cell[] neighbors = new Cell[]{null, null, null, null};
        if (row - 1 >= 0) {
            neighbors[0] = cells[row - 1][col];
        }
        if (row + 1 < cells.length) {
            neighbors[1] = cells[row + 1][col];
        }
        if (col - 1 >= 0) {
            neighbors[2] = cells[row][col - 1];
        }
        if (col + 1 < cells[row].length) {
            neighbors[3] = cells[row][col + 1];
        }
        while (dir < neighbors.length) {
            if (neighbors[dir] != null && !neighbors[dir].visited) {
                switch (dir) {
                    case 0:
                        floodFill(vector, typeIndex, col, row - 1);
                        break;
                    case 1:
                        floodFill(vector, typeIndex, col, row + 1);
                        break;
                    case 2:
                        floodFill(vector, typeIndex, col - 1, row);
                        break;
                    case 3:
                        floodFill(vector, typeIndex, col + 1, row);
                        break;
                }
            }
            ++dir;
        }
    }

    /**
     * Adds getHp of every open anchor, so each building is counted once however large its
     * footprint.
     */
    public final int getUpkeep() {
        int total = 0;
        for (int row = 0; row < cells.length; row++) {
            for (int j = 0; j < cells[row].length; j++) {
                Cell cell = cells[row][j];
                if (cell.blockState != 0 || cell.clusterId == Integer.MIN_VALUE) {
                    continue;
                }
                total += cell.getHp();
            }
        }
        return total;
    }

    /**
     * Scores the cells whose level equals homeType: each such cell that is a building of kind 0,
     * 1, 3, 5, 6, 8 or 10 adds a point, and one more point is added when these cells reach further
     * left than any currently open cell. With apply, it also opens those cells. In the
     * further-left case it additionally re-stamps the home layout and places extra buildings
     * beside the kind 2 anchor, then rebuilds links.
     */
    public final int expandTerritory(int homeType, boolean apply) {
        int leftFree = Integer.MAX_VALUE;
        int rightFree = Integer.MAX_VALUE;
        for (int row = 0; row < cells.length; row++) {
            for (int col = 0; col < cells[row].length; col++) {
                // Leftmost column of any open cell anywhere, measured before apply opens anything.
                // Example: open cells in columns 5 to 9 give 5.
                rightFree = cells[row][col].blockState == 0 && col < rightFree ? col : rightFree;
            }
        }
        int score = 0;
        for (int row = 0; row < cells.length; row++) {
            for (int col = 0; col < cells[row].length; col++) {
                Cell cell = cells[row][col];
                if (cell.level != homeType) {
                    continue;
                }
                if (apply) {
                    cell.blockState = 0;
                }
                if (cell.isBuilding()) {
                    int kind = cell.getType().kind;
                    if (kind == 1 || kind == 6 || kind == 3 || kind == 8 || kind == 5
                            || kind == 10 || kind == 0) {
                        score++;
                    }
                }
                // Leftmost column among the homeType cells. Continuing the example, homeType cells
                // starting at column 2 give 2, which passes the test below.
                leftFree = col < leftFree ? col : leftFree;
            }
        }

        // The homeType cells lie left of every open cell, which earns one extra point.
        if (leftFree < rightFree) {
            score++;
        }

        // Assumes some cluster anchor with kind 2 exists. home stays null otherwise.
        if (leftFree < rightFree && apply) {
            // Finds the first kind 2 anchor in row-major order and uses that anchor's own stage as
            // the layout to stamp.
            int row = 0;
            int col = 0;
            Stage home = null;
            search:
            for (int r = 0; r < this.cells.length; r++) {
                for (int c = 0; c < this.cells[r].length; c++) {
                    Cell cell = this.cells[r][c];
                    if (cell.clusterId != Integer.MIN_VALUE && cell.getType().kind == 2) {
                        home = game.stages[cell.typeIndex];
                        row = r;
                        col = c;
                        break search;
                    }
                }
            }

            // Each layout cell gets the stage's sheetId, is re-initialised with its layout entry
            // and is opened.
            for (int dy = 0; dy < home.getRowCount(); dy++) {
                for (int dx = 0; dx < home.getColumnCount(); dx++) {
                    // The home layout is stamped starting three columns left of the kind 2 anchor,
                    // so that anchor must be at least 3 columns from the left edge and the layout
                    // must fit inside the grid.
                    Cell cell = this.cells[row + dy][col + dx - 3];
                    cell.typeIndex = home.sheetId;
                    cell.init(this, home.layout[dy][dx]);
                    cell.blockState = 0;
                }
            }

            // Building ids by offset from the anchor, rows down and columns right; −1 places
            // nothing. Id 4 goes to the anchor, the cell to its right, and the two cells three
            // rows below those; id 0 goes to the cell one row below the anchor. Each placement
            // uses weather 1 and no construction timer.
            int[][] anchorOffsets = new int[][]{{4, 4}, {0, -1}, {-1, -1}, {4, 4}};
            for (int dy = 0; dy < anchorOffsets.length; dy++) {
                for (int dx = 0; dx < anchorOffsets[dy].length; dx++) {
                    if (anchorOffsets[dy][dx] >= 0) {
                        placeBuilding(cells[row + dy][col + dx], anchorOffsets[dy][dx], 1, false, false);
                    }
                }
            }
        }

        if (apply) {
            // Rebuilds clusters and anchors only when cells were actually changed.
            refreshLinks(false);
        }
        return score;
    }

    /**
     * Returns null instead of throwing outside the grid.
     */
    public final Cell cellAt(int col, int row) {
        return row >= 0 && row < cells.length && col >= 0 && col < cells[row].length ? cells[row][col] : null;
    }

    /**
     * Collects anchors of the given kind that are not blocked (blockState 1), not moving
     * (pointerPos null) and not animating. A blockState other than 0 or 1 does not exclude a cell
     * here.
     */
    public final Vector cellsOfType(int kind) {
        Vector vector = new Vector();
        for (int row = 0; row < cells.length; row++) {
            for (int col = 0; col < cells[row].length; col++) {
                Cell cell = cells[row][col];
                if (cell.blockState == 1 || cell.clusterId == Integer.MIN_VALUE || cell.pointerPos != null ||
                        cell.isAnimating() || cell.getType().kind != kind) {
                    continue;
                }
                vector.addElement(cell);
            }
        }
        return vector;
    }

    /**
     * Among productionCells with spare capacity, picks the one whose center (posX + 30, posY + 15)
     * is nearest to the world point by squared distance, and returns its grid position in the
     * shared tmpPosition. When its spare minus reserve is 0 or less, it is removed from the list
     * so later calls skip it. Example: spare 3 with reserve 3 removes it, while spare 4 keeps it.
     * Returns null when no cell has spare capacity.
     */
    public final Point takeNearestProducer(int worldX, int worldY, int reserve) {
        int bestIndex = 0;
        int bestRemaining = 0;
        int bestDist = Integer.MAX_VALUE;

        // Scans from the end with a strict comparison, so on equal distances the cell with the
        // higher index wins.
        for (int idx = productionCells.size() - 1; idx >= 0; idx--) {
            Cell cell = (Cell) productionCells.elementAt(idx);
            // bestRemaining is overwritten for every cell scanned, which is why it is read again
            // for the winner below.
            bestRemaining = cell.getSpare();
            if (bestRemaining <= 0) {
                continue;
            }
            int dx = cell.posX + 30 - worldX;
            int dy = cell.posY + 15 - worldY;
            int dist = dx * dx + dy * dy;
            if (dist < bestDist) {
                bestDist = dist;
                tmpPosition.x = cell.col;
                tmpPosition.y = cell.row;
                bestIndex = idx;
            }
        }

        Point result;
        if (bestDist != Integer.MAX_VALUE) {
            bestRemaining = ((Cell) productionCells.elementAt(bestIndex)).getSpare();
        }
        if (bestDist != Integer.MAX_VALUE && bestRemaining > 0) {
            if (bestRemaining - reserve <= 0) {
                productionCells.removeElementAt(bestIndex);
            }
            result = tmpPosition;
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Last viewport used. The MAX_VALUE start values make the first setViewport call compute the
     * bounds.
     */
    private int viewX = Integer.MAX_VALUE;
    private int viewY = Integer.MAX_VALUE;
    private int viewWidth = Integer.MAX_VALUE;
    private int viewHeight = Integer.MAX_VALUE;

    /**
     * Recomputes visibleBounds when the view changed or the home anchor's cameraState is not 0. A
     * cell counts as visible when its position lies within the view widened by 60 pixels
     * horizontally and 30 vertically. The found range then gains one column on the left and one
     * row on the top, while right and bottom become exclusive bounds clamped to the grid.
     */
    public final void setViewport(GameForm form, int worldX, int worldY, int width, int height) {
        if (cells[homePosition.y][homePosition.x].cameraState == 0
                && this.viewX == worldX && this.viewY == worldY
                && this.viewWidth == width && this.viewHeight == height) {
            return;
        }

        this.viewX = worldX;
        this.viewY = worldY;
        this.viewWidth = width;
        this.viewHeight = height;
        this.visibleBounds.left = Integer.MAX_VALUE;
        this.visibleBounds.top = Integer.MAX_VALUE;
        this.visibleBounds.right = Integer.MIN_VALUE;
        this.visibleBounds.bottom = Integer.MIN_VALUE;
        GameForm.maxZoom();
        int zoom = form.zoom;

        for (int row = 0; row < this.cells.length; row++) {
            for (int col = 0; col < this.cells[row].length; col++) {
                Cell cell = this.cells[row][col];
                int x = cell.posX;
                int y = cell.posY;

                // Cells whose position lies outside the widened view are left out of the range.
                if (worldX - 60 > x || x > worldX + width + 60 ||
                        worldY - 30 > y || y > worldY + height + 30) {
                    continue;
                }

                if (col < this.visibleBounds.left) {
                    this.visibleBounds.left = col;
                }
                if (this.visibleBounds.right < col) {
                    this.visibleBounds.right = col;
                }
                if (row < this.visibleBounds.top) {
                    this.visibleBounds.top = row;
                }
                if (this.visibleBounds.bottom < row) {
                    this.visibleBounds.bottom = row;
                }
            }
        }

        // Example: visible columns 3 to 7 give left 2 and right 8, so the draw loops cover columns
        // 2 to 7. If no cell was visible, left stays near MAX_VALUE and right near MIN_VALUE, so
        // the loops draw nothing.
        this.visibleBounds.left--;
        if (this.visibleBounds.left < 0) {
            this.visibleBounds.left = 0;
        }
        this.visibleBounds.top--;
        if (this.visibleBounds.top < 0) {
            this.visibleBounds.top = 0;
        }
        this.visibleBounds.right++;
        if (this.cells[0].length <= this.visibleBounds.right) {
            this.visibleBounds.right = this.cells[0].length;
        }
        this.visibleBounds.bottom++;
        if (this.cells.length <= this.visibleBounds.bottom) {
            this.visibleBounds.bottom = this.cells.length;
        }
    }

    /**
     * Puts the cell's whole footprint under construction. drawBuildings treats a non-zero
     * progressMax as building in progress; here it is set to 500 with progress 0. The cell must be
     * the anchor so that the footprint stays inside the grid.
     */
    public final void clearCell(Cell cell) {
        int col = cell.col;
        int row = cell.row;
        cell.stageIndex = 0;

        for (int dy = 0; dy < cell.getType().getRowCount(); dy++) {
            for (int dx = 0; dx < cell.getType().getColumnCount(); dx++) {
                this.cells[row + dy][col + dx].progressMax = 500;
                this.cells[row + dy][col + dx].progress = 0;
            }
        }
    }

    /**
     * With moveAction, starts a move animation: pointerPos holds the target corner and side
     * points. Otherwise, assigns the stage matching buildId and weather to the whole footprint
     * starting at anchor. If several stages match, the last one in game.stages wins, and at
     * least one must match. immediate additionally starts construction over buildTime × 250 ticks.
     */
    public final void placeBuilding(Cell anchor, int buildId, int weather, boolean immediate, boolean moveAction) {
        if (moveAction) {
            anchor.facing = 1;
            // Nine ints. Entries 0 and 1 hold gridToPixel of the footprint's last tile plus (30,
            // 15). Entries 2 and 3 hold gridToPixel of the tile one row below the anchor, which
            // becomes the first move target.
            anchor.pointerPos = new int[9];
            int dx = anchor.getType().getColumnCount() - 1;
            int dy = anchor.getType().getRowCount() - 1;
            Point corner = Cell.gridToPixel(dx + anchor.col, dy + anchor.row);
            anchor.pointerPos[0] = corner.x + 30;
            anchor.pointerPos[1] = corner.y + 15;
            Point side = Cell.gridToPixel(anchor.col, anchor.row + 1);
            anchor.pointerPos[2] = side.x;
            anchor.pointerPos[3] = side.y;
            anchor.moveTowards(anchor.pointerPos[2], anchor.pointerPos[3]);
        } else {
            Stage matched = null;
            for (int i = 0; i < game.stages.length; i++) {
                if (game.stages[i].kind == buildId &&
                        game.stages[i].weather == weather) {
                    matched = game.stages[i];
                }
            }

            anchor.typeIndex = matched.sheetId;
            int homeCol = anchor.col;
            int homeRow = anchor.row;
            for (int dy = 0; dy < anchor.getType().getRowCount(); dy++) {
                for (int dx = 0; dx < anchor.getType().getColumnCount(); dx++) {
                    if (dx == 0 && dy == 0) {
                        anchor.init(this, matched.layout[dy][dx]);
                        anchor.typeIndex = matched.sheetId;
                    } else {
                        this.cells[homeRow + dy][homeCol + dx].typeIndex = matched.sheetId;
                        this.cells[homeRow + dy][homeCol + dx].init(this, matched.layout[dy][dx]);
                    }

                    // Without immediate, the cells keep their current progress values.
                    if (!immediate) {
                        continue;
                    }
                    // Example: buildTime 4 gives progressMax 1000.
                    this.cells[homeRow + dy][homeCol + dx].progressMax = matched.buildTime * 250;
                    this.cells[homeRow + dy][homeCol + dx].progress = 0;
                }
            }
        }
    }

    /**
     * Reads cells in the same row-major order write uses, then rebuilds links, because
     * clusters and hover positions are not stored.
     */
    public final void read(InputStream stream) {
        // stageValue comes first, then each cell's state in row-major order, mirroring write. The
        // board must already have the saved board's size, because cells are read into the existing
        // objects.
        stageValue = DataStreams.readInt(stream);
        for (int row = 0; row < cells.length; row++) {
            for (int col = 0; col < cells[row].length; col++) {
                cells[row][col].readState(this, stream);
            }
        }
        refreshLinks(false);
    }

    public final void write(OutputStream stream) {
        // This layout must stay in step with read: stageValue, then the cells row by row.
        DataStreams.writeInt(stream, stageValue);
        for (int row = 0; row < cells.length; row++) {
            for (int col = 0; col < cells[row].length; col++) {
                cells[row][col].writeState(stream);
            }
        }
    }

    /**
     * Draws the borders of the playable area over the visible range. Some parts are queued through
     * queueAction with action 7, and edge tiles are drawn straight to the canvas. For each cell it
     * first tries the neighbour rules. Then, for open cells with a tileState, it draws the top,
     * left, right and bottom edges wherever the neighbour on that side is blocked, has a negative
     * spriteId or lies off the grid.
     */
    public final void drawOverlay(Colors canvas) {
        Cell[][] layout = cells;
        // Carries over from cell to cell; see where it is set in the second phase.
        int level = 0;

        for (int row = visibleBounds.top; row < visibleBounds.bottom; row++) {
            for (int col = visibleBounds.left; col < visibleBounds.right; col++) {
                Cell cell = layout[row][col];
                boolean hasUp = row - 1 >= 0;
                boolean hasDown = row + 1 < cells.length;
                boolean hasLeft = col - 1 >= 0;
                boolean hasRight = col + 1 < cells[0].length;
                boolean invert = false;
                int[][] patterns;

                // Blocked or tile-less cells use edgeRules and treat off-grid neighbours as
                // mismatches; open tiled cells use adjacentRules and treat them as matches.
                if (cell.tileState == null || cell.blockState != 0) {
                    patterns = edgeRules;
                } else {
                    invert = true;
                    patterns = adjacentRules;
                }

                for (int ruleIndex = 0; ruleIndex < patterns.length; ruleIndex++) {
                    boolean upMatch;
                    boolean downMatch;
                    boolean leftMatch;
                    boolean rightMatch;
                    // Counts neighbours that are blocked or off the grid. When all four are, no
                    // further rule is tried for this cell.
                    int mismatchCount = 0;

                    if (hasUp) {
                        upMatch = cells[row - 1][col].blockState == patterns[ruleIndex][0];
                        if (cells[row - 1][col].blockState == 1) {
                            mismatchCount++;
                        }
                    } else {
                        upMatch = invert;
                        mismatchCount++;
                    }

                    if (hasDown) {
                        downMatch = cells[row + 1][col].blockState == patterns[ruleIndex][1];
                        if (cells[row + 1][col].blockState == 1) {
                            mismatchCount++;
                        }
                    } else {
                        downMatch = invert;
                        mismatchCount++;
                    }

                    if (hasLeft) {
                        leftMatch = cells[row][col - 1].blockState == patterns[ruleIndex][2];
                        if (cells[row][col - 1].blockState == 1) {
                            mismatchCount++;
                        }
                    } else {
                        leftMatch = invert;
                        mismatchCount++;
                    }

                    if (hasRight) {
                        rightMatch = cells[row][col + 1].blockState == patterns[ruleIndex][3];
                        if (cells[row][col + 1].blockState == 1) {
                            mismatchCount++;
                        }
                    } else {
                        rightMatch = invert;
                        mismatchCount++;
                    }

                    if (mismatchCount == 4) {
                        break;
                    }
                    // A rule applies only when all four neighbours match it, except at cell (0,
                    // 0), where the match test is skipped.
                    if ((col != 0 || row != 0) &&
                            (!upMatch || !downMatch || !leftMatch || !rightMatch)) {
                        continue;
                    }

                    // For blocked or tile-less cells, the first rule that applies queues its frame
                    // at the rule's offset from the cell and ends the rule search.
                    if (cell.tileState == null || cell.blockState != 0) {
                        int rightCol = col + patterns[ruleIndex][4];
                        int rightRow = row + patterns[ruleIndex][5];
                        int screenY = rightRow * 15 + rightCol * 15;
                        game.queueAction(7, 0, screenY + 2,
                                rightCol * 30 - rightRow * 30,
                                screenY, 10, patterns[ruleIndex][6], 0);
                        break;
                    }
                    // Open cells with a drawable sprite, other than kind 2, queue the frame and
                    // then draw the row or column edge tiles the rule calls for. Other open cells
                    // go on to try later rules.
                    if (cell.tileState.spriteId >= 0 && cell.getType().kind != 2) {
                        int offsetCol = patterns[ruleIndex][4];
                        int offsetRow = patterns[ruleIndex][5];
                        // For kind 9 cells, rules 2 and 3 anchor on the cell's own column.
                        if (cell.getType().kind == 9 && (ruleIndex == 2 || ruleIndex == 3)) {
                            offsetCol = 0;
                        }
                        int screenX = (col + offsetCol) * 30 - (row + offsetRow) * 30;
                        int screenY = (offsetRow + row) * 15 + (offsetCol + col) * 15;
                        game.queueAction(7, 0, screenY + 2, screenX, screenY,
                                10, patterns[ruleIndex][6], 0);
                        // Rules 1 and 3 draw the row's variant from Animation.tiles[1]; rules 2
                        // and 3 draw the column's variant from Animation.tiles[0], shifted one
                        // tile right. These go straight to the canvas rather than to the queue.
                        if (ruleIndex == 1) {
                            game.iconSprites.draw(canvas, screenX, screenY + 15,
                                    Animation.tiles[1][row], 0);
                        }
                        if (ruleIndex == 2) {
                            game.iconSprites.draw(canvas, screenX + 30,
                                    screenY + 15 - 1, Animation.tiles[0][col], 1);
                        }
                        if (ruleIndex == 3) {
                            game.iconSprites.draw(canvas, screenX, screenY + 15,
                                    Animation.tiles[1][row], 0);
                            game.iconSprites.draw(canvas, screenX + 30,
                                    screenY + 15 - 1, Animation.tiles[0][col], 1);
                        }
                        break;
                    }
                }

                // Second phase: edges of open tiled cells.
                if (cell.tileState != null && cell.blockState == 0) {
                    if (cell.clusterId != Integer.MIN_VALUE && cell.getType().kind == 9) {
                        // level persists across later cells in the loop. It holds the home status
                        // of the last kind 9 anchor reached and decides whether corner caps are
                        // drawn.
                        level = cell.cameraState;
                    }
                    boolean upExists = row - 1 >= 0;
                    boolean downExists = row + 1 < cells.length;
                    boolean leftExists = col - 1 >= 0;
                    boolean rightExists = col + 1 < cells[0].length;

                    // Right side check
                    if (rightExists && cells[row][col + 1].blockState == 1) {
                        boolean upFree = upExists && cells[row - 1][col + 1].blockState == 0;
                        boolean downFree = downExists && cells[row + 1][col + 1].blockState == 0;
                        if (upFree || downFree) {
                            continue;
                        }
                    }
                    // Left side check
                    if (leftExists && cells[row][col - 1].blockState == 1) {
                        boolean upFree = upExists && cells[row - 1][col - 1].blockState == 0
                                && cells[row - 1][col - 1].getType().kind != 2;
                        boolean downFree = downExists && cells[row + 1][col - 1].blockState == 0
                                && cells[row + 1][col - 1].getType().kind != 2;
                        if (upFree || downFree) {
                            continue;
                        }
                    }
                    // Top side checks
                    if (upExists && cells[row - 1][col].blockState == 1) {
                        boolean leftFree = leftExists && cells[row - 1][col - 1].blockState == 0;
                        boolean rightFree = rightExists && cells[row - 1][col + 1].blockState == 0;
                        if (leftFree || rightFree) {
                            continue;
                        }
                    }
                    // Bottom side checks
                    if (downExists && cells[row + 1][col].blockState == 1) {
                        boolean leftFree = leftExists && cells[row + 1][col - 1].blockState == 0;
                        boolean rightFree = rightExists && cells[row + 1][col + 1].blockState == 0;
                        if (leftFree || rightFree) {
                            continue;
                        }
                    }

                    // Top edge
                    if (row == 0 || row - 1 >= 0 && (cells[row - 1][col].blockState == 1
                            || cells[row - 1][col].tileState.spriteId < 0)) {
                        if (cell.getType().kind == 9) {
                            int[] tile = screenToTile(cell.posX, cell.posY);
                            // Home tiles get this edge only when screenToTile of the cell's
                            // position gives a column of at least homePosition.x − 2, the same
                            // test drawBuildings uses.
                            if (homePosition.x - 2 <= tile[0]) {
                                game.queueAction(7, 0, cell.posY - 15,
                                        cell.posX + 30, cell.posY - 15, 10,
                                        col % 2, 0);
                            }
                            // The corner cap is considered when the cell is in the last column,
                            // its right neighbour is blocked, or the up-right cell has a negative
                            // spriteId. Frame 8 is queued only while level is 0, but the column
                            // tile is drawn either way.
                            if (col == cells[row].length - 1 || col + 1 < cells[row].length
                                    && (cells[row][col + 1].blockState == 1
                                    || row > 0 && cells[row - 1][col + 1].tileState != null
                                    && cells[row - 1][col + 1].tileState.spriteId < 0)) {
                                if (level == 0) {
                                    game.queueAction(7, 0,
                                            cell.posY - 15 + 4,
                                            cell.posX + 30, cell.posY - 15,
                                            10, 8, 0);
                                }
                                game.iconSprites.draw(canvas,
                                        cell.posX + 30 + 30,
                                        cell.posY + 15 - 1 - 15,
                                        Animation.tiles[0][col], 1);
                            }
                        } else if (cell.tileState.spriteId >= 0 && cell.getType().kind != 2) {
                            int screenY = (row - 1) * 15 + col * 15;
                            game.queueAction(7, 0, screenY, col * 30 - (row - 1) * 30,
                                    screenY, 10, col % 2, 0);
                        }
                    }

                    // Left edge
                    if ((col == 0 || col - 1 >= 0 && (cells[row][col - 1].blockState == 1
                            || cells[row][col - 1].tileState.spriteId < 0))
                            && cell.tileState.spriteId >= 0 && cell.getType().kind != 2) {
                        int screenY = row * 15 + (col - 1) * 15;
                        game.queueAction(7, 0, screenY, (col - 1) * 30 - row * 30,
                                screenY, 10, row % 2 + 3, 0);
                    }

                    // Right edge
                    if ((col == cells[row].length - 1 || col + 1 < cells[row].length
                            && (cells[row][col + 1].blockState == 1
                            || cells[row][col + 1].tileState.spriteId < 0))
                            && cell.tileState.spriteId >= 0) {
                        int screenX = (col + 1) * 30 - row * 30;
                        int screenY = row * 15 + (col + 1) * 15;
                        if (cell.getType().kind != 7) {
                            game.queueAction(7, 0, screenY, screenX, screenY, 10,
                                    col % 2 + 9, 0);
                        } else {
                            screenX = col * 30 - row * 30;
                            screenY = row * 15 + col * 15;
                        }
                        if (cell.getType().kind != 9) {
                            game.iconSprites.draw(canvas, screenX + 30,
                                    screenY + 15 - 1, Animation.tiles[0][col], 1);
                        } else {
                            game.iconSprites.draw(canvas, cell.posX + 30,
                                    cell.posY + 15 - 1, Animation.tiles[0][col], 1);
                        }
                    }

                    // Bottom edge
                    if (row == layout.length - 1 || row + 1 < layout.length
                            && (layout[row + 1][col].blockState == 1
                            || layout[row + 1][col].tileState.spriteId < 0)) {
                        if (cell.tileState.spriteId >= 0) {
                            int screenX = col * 30 - (row + 1) * 30;
                            int screenY = (row + 1) * 15 + col * 15;
                            if (cell.getType().kind == 9) {
                                int[] tile = screenToTile(cell.posX, cell.posY);
                                if (homePosition.x - 2 <= tile[0]) {
                                    game.queueAction(7, 0, cell.posY + 15,
                                            cell.posX - 30, cell.posY + 15, 10,
                                            col % 2 + 6, 0);
                                    game.iconSprites.draw(canvas, cell.posX - 30,
                                            cell.posY + 15 + 15,
                                            Animation.tiles[1][row], 0);
                                }
                            } else {
                                if (cell.getType().kind != 2) {
                                    game.queueAction(7, 0, screenY, screenX, screenY, 10,
                                            col % 2 + 6, 0);
                                } else {
                                    screenX = col * 30 - row * 30;
                                    screenY = row * 15 + col * 15;
                                }
                                game.iconSprites.draw(canvas, screenX,
                                        screenY + 15, Animation.tiles[1][row], 0);
                            }
                        }
                        // Home cells also get a bottom-right cap, with frame 11 queued only while
                        // level is 0.
                        if (cell.getType().kind == 9 && (col == layout[row].length - 1
                                || col + 1 < layout[row].length
                                && (layout[row][col + 1].blockState == 1
                                || row + 1 < layout.length && layout[row + 1][col + 1].tileState != null
                                && layout[row + 1][col + 1].tileState.spriteId < 0))) {
                            if (level == 0) {
                                game.queueAction(7, 0,
                                        cell.posY + 15 + 4,
                                        cell.posX - 30, cell.posY + 15, 10, 11,
                                        0);
                            }
                            game.iconSprites.draw(canvas,
                                    cell.posX + 30 - 30,
                                    cell.posY + 15 - 1 + 15, Animation.tiles[0][col],
                                    1);
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds grouping from scratch. Each connected same-type region, cut to the footprint of its
     * first cell in row-major scan order (same-kind buildings side by side), gets one groupId.
     * That cell (its top-left) gets clusterId and becomes the anchor.
     * Every kind 4 cell is its own one-cell cluster. With reinit, every footprint cell is
     * re-initialised from the stage layout.
     */
    public final void refreshLinks(boolean reinit) {
        // Resets every cell's position fields, visited flag and both ids, so cells that lost their
        // type end up with no cluster.
        for (int row = 0; row < cells.length; row++) {
            for (int col = 0; col < cells[row].length; col++) {
                cells[row][col].col = col;
                cells[row][col].row = row;
                cells[row][col].visited = false;
                cells[row][col].clusterId = Integer.MIN_VALUE;
                cells[row][col].groupId = Integer.MIN_VALUE;
            }
        }
        int groupCounter = 0;
        for (int row = 0; row < cells.length; row++) {
            for (int col = 0; col < cells[row].length; col++) {
                Cell cell = cells[row][col];
                // Cells with a negative typeIndex are not grouped.
                if (cell.typeIndex >= 0) {
                    Stage stage = game.stages[cell.typeIndex];
                    if (!cell.visited && stage.kind != 4) {
                        Vector group = new Vector();
                        floodFill(group, cell.typeIndex, col, row);
                        for (int i = group.size() - 1; i >= 0; i--) {
                            Cell member = (Cell) group.elementAt(i);
                            // Keeps only the part of the region inside this cell's footprint
                            // rectangle. Trimmed cells are marked unvisited so they can start
                            // their own cluster later in the scan. Example: two same-type 2×2
                            // buildings side by side in columns 0 to 3. The fill from (0, 0)
                            // reaches 8 cells and keeps 4, and when the scan reaches column 2 it
                            // groups the other 4.
                            if (member.col < col || member.row < row || col + stage.getColumnCount() <= member.col || row + stage.getRowCount() <= member.row) {
                                member.visited = false;
                                group.removeElementAt(i);
                            }
                        }
                        for (int i = 0; i < group.size(); i++) {
                            Cell member = (Cell) group.elementAt(i);
                            // floodFill appends the scanning cell first and trimming keeps the
                            // order, so index 0 is always the scanning cell, which becomes the
                            // anchor.
                            if (i == 0) {
                                member.clusterId = groupCounter;
                            }
                            member.groupId = groupCounter;
                        }
                        groupCounter++;
                    } else if (!cell.visited && stage.kind == 4) {
                        cell.visited = true;
                        cell.clusterId = groupCounter;
                        groupCounter++;
                    }
                }
            }
        }
        // Flags are cleared so that later floodFill calls and scans start fresh.
        clearVisited();
        for (int row = 0; row < cells.length; row++) {
            for (int col = 0; col < cells[row].length; col++) {
                Cell cell = cells[row][col];
                if (cell.clusterId != Integer.MIN_VALUE) {
                    Stage stage = cell.getType();
                    if (stage.kind == 9) {
                        // If several anchors have kind 9 (or kind 2), the last one in scan order is
                        // recorded.
                        homePosition.x = col;
                        homePosition.y = row;
                    }
                    if (stage.kind == 2) {
                        cursor.x = col;
                        cursor.y = row;
                    }
                    // Every footprint cell records its anchor in hoverCol/hoverRow and inherits
                    // the anchor's typeIndex. originOf relies on this.
                    for (int dy = 0; dy < stage.getRowCount(); dy++) {
                        for (int dx = 0; dx < stage.getColumnCount(); dx++) {
                            cells[row + dy][col + dx].hoverCol = col;
                            cells[row + dy][col + dx].hoverRow = row;
                            if (dx == 0 && dy == 0) {
                                if (reinit) {
                                    cell.init(this, stage.layout[dy][dx]);
                                }
                            } else {
                                cells[row + dy][col + dx].typeIndex = cell.typeIndex;
                                if (reinit) {
                                    cells[row + dy][col + dx].init(this, stage.layout[dy][dx]);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Re-skins idle kind 4 cells after every rebuild, using the saved stageValue.
        applyStageLayout(stageValue);
    }

    /**
     * Re-skins idle kind 4 cells with the stage for buildId. The frame is chosen from which of the
     * up, down, left and right neighbours exist and are idle. Example: idle neighbours on all four
     * sides give frame 10; left and right only give 1; no idle neighbour leaves -1; up alone or up
     * and down give 0.
     */
    public final void applyStageLayout(int buildId) {
        // findStageByEvent must return a stage whenever some idle kind 4 cell exists, since its
        // sheetId and layout are read.
        Stage stage = GameState.findStageByEvent(buildId);
        for (int row = 0; row < this.cells.length; row++) {
            for (int col = 0; col < this.cells[row].length; col++) {
                // The kind is read from the cell's type before the cell is re-skinned.
                if (this.cells[row][col].isIdle() && this.cells[row][col].getType().kind == 4) {
                    this.cells[row][col].typeIndex = stage.sheetId;
                    this.cells[row][col].init(this, stage.layout[0][0]);
                    Animation anim = this.cells[row][col].tileState;
                    // Neighbours are read from the board held by the game, which can differ
                    // from this one.
                    Cell[][] layout = this.game.board.cells;

                    for (int i = 0; i < neighborFlags.length; i++) {
                        neighborFlags[i] = false;
                    }

                    // Flag indices 0 to 3 are up, down, left and right, and must line up with
                    // GameState.DIRS[i] in the check below.
                    if (row - 1 >= 0) neighborFlags[0] = true;
                    if (row + 1 < layout.length) neighborFlags[1] = true;
                    if (col - 1 >= 0) neighborFlags[2] = true;
                    if (col + 1 < layout[row].length) neighborFlags[3] = true;

                    for (int i = 0; i < neighborFlags.length; i++) {
                        if (neighborFlags[i] && !layout[row + GameState.DIRS[i].y]
                                [col + GameState.DIRS[i].x].isIdle()) {
                            neighborFlags[i] = false;
                        }
                    }

                    // −1 stays when no neighbour is flagged. Down alone gives 0, like up alone,
                    // and left or right alone gives 1.
                    int tileIndex = -1;
                    if (neighborFlags[0] && neighborFlags[1] && neighborFlags[2] && neighborFlags[3]) {
                        tileIndex = 10;
                    } else if (neighborFlags[2] && neighborFlags[3] && neighborFlags[1]) {
                        tileIndex = 9;
                    } else if (neighborFlags[0] && neighborFlags[1] && neighborFlags[3]) {
                        tileIndex = 7;
                    } else if (neighborFlags[0] && neighborFlags[1] && neighborFlags[2]) {
                        tileIndex = 6;
                    } else if (neighborFlags[2] && neighborFlags[3] && neighborFlags[0]) {
                        tileIndex = 8;
                    } else if (neighborFlags[0] && neighborFlags[3]) {
                        tileIndex = 3;
                    } else if (neighborFlags[2] && neighborFlags[1]) {
                        tileIndex = 4;
                    } else if (neighborFlags[3] && neighborFlags[1]) {
                        tileIndex = 5;
                    } else if (neighborFlags[0] && neighborFlags[2]) {
                        tileIndex = 2;
                    } else if (!neighborFlags[0] && !neighborFlags[1]) {
                        if (neighborFlags[2] || neighborFlags[3]) {
                            tileIndex = 1;
                        }
                    } else {
                        tileIndex = 0;
                    }

                    anim.frame = tileIndex;
                    this.cells[row][col].tileVariant = -100;
                }
            }
        }
    }

    /**
     * Draws the home footprint directly, then queues each visible building's sprite along with the
     * extras that go with its kind. These extras include construction frames, waiting bubbles,
     * move pointers, markers, trigger effects, units, crowds and timers. Cells without a type or
     * blocked cells are skipped, and every extra after the main sprite is drawn only for anchors
     * other than kind 4.
     */
    public final void drawBuildings(Colors canvas) {
        // The home footprint is drawn first and clipped to columns no more than 2 left of the home
        // anchor. The main loop skips kind 9 so it is not drawn twice.
        Cell inner = cells[homePosition.y][homePosition.x];
        int[][] layout = inner.getType().layout;

        for (int row = 0; row < layout.length; row++) {
            for (int col = 0; col < layout[row].length; col++) {
                Cell cell = this.cells[inner.row + row][inner.col + col];
                // The cell's own position, not its center, is converted, so the column comes out
                // one less for columns from 1 on. Example: cell (5, 3) at (60, 120) maps to (4,
                // 3).
                int[] tile = screenToTile(cell.posX, cell.posY);

                if (homePosition.x - 2 <= tile[0]) {
                    cell.draw(canvas);
                }
            }
        }

        // Any exception while queueing is printed and ends this pass over the remaining cells.
        try {
            for (int row = visibleBounds.top; row < visibleBounds.bottom; row++) {
                for (int col = visibleBounds.left; col < visibleBounds.right; col++) {
                    Cell cell = this.cells[row][col];

                    if (cell.typeIndex < 0 || cell.blockState == 1) {
                        continue;
                    }

                    int kind = cell.getType().kind;
                    if (kind == 9) {
                        continue;
                    }

                    // Sort value for the cell's sprite, shifted by its tileVariant.
                    int drawY = cell.posY + cell.tileVariant;

                    // Under construction
                    if (cell.progressMax != 0) {
                        int level = 0;
                        int percent = cell.progress * 100 / cell.progressMax;

                        if (35 <= percent) {
                            level = 1;
                        }
                        if (70 <= percent) {
                            level = 2;
                        }

                        this.game.queueAction(7, 0, drawY, cell.posX, cell.posY, level + 6, 0, 0);

                        if (cell.clusterId != Integer.MIN_VALUE) {
                            drawY += 2;
                            this.game.queueAction(7, 0, drawY, cell.posX, cell.posY, cell.animId, cell.animTick, 0);

                            if (cell.waitTimer > 0) {
                                // The bubble bobs with waitTimer here, and at 12/20 of that rate
                                // for finished buildings further down.
                                int bob = Cell.bobTable[cell.waitTimer % Cell.bobTable.length];
                                this.game.queueAction(11, 0, cell.posY + 40, cell.posX + 20 + 12,
                                        bob + cell.posY + 20 + 8 - 20, 0, cell.mode, 0);
                            }
                        }
                        continue;
                    }

                    // The key is unique per cell while the grid has fewer than 1000 columns.
                    int key = row * 1000 + col;

                    // Cells that are not idle are always queued here, with kind 10 lifted by 3 in
                    // sort order. Idle cells are queued only when part 0's value at index 5 is 30
                    // or more, or when the ground is not cached. drawGround draws idle cells below
                    // 30 directly.
                    if (!cell.isIdle()) {
                        if (kind == 10) {
                            drawY -= 3;
                            this.game.queueAction(0, key, drawY, cell.posX, cell.posY, cell.tileState.spriteId, cell.tileState.frame, 0);
                        } else {
                            this.game.queueAction(0, key, drawY, cell.posX, cell.posY, cell.tileState.spriteId, cell.tileState.frame, 0);
                        }
                    } else if (30 <= this.game.mapSprites.sprites[cell.tileState.spriteId].getPart(0, 0)[5]) {
                        drawY -= 6;
                        this.game.queueAction(0, key, drawY, cell.posX, cell.posY, cell.tileState.spriteId, cell.tileState.frame, 0);
                    } else if (!this.game.groundCached) {
                        drawY -= 6;
                        this.game.queueAction(0, key, drawY, cell.posX, cell.posY, cell.tileState.spriteId, cell.tileState.frame, 0);
                    }

                    // Everything after this applies to anchors only, and not to kind 4.
                    if (cell.clusterId == Integer.MIN_VALUE || kind == 4) {
                        continue;
                    }

                    if (cell.waitTimer > 0) {
                        int bob = Cell.bobTable[cell.waitTimer * 12 / 20 % Cell.bobTable.length];
                        this.game.queueAction(11, 0, cell.posY + 40, cell.posX + 20 + 12,
                                bob + cell.posY + 20 + 8 - 20, 0, cell.mode, 0);
                    }

                    // A moving building queues its pointer sprite from pointerPos 6 and 7. From
                    // pointerPos[8] of 3 on, the sort value depends on where the pointer sits
                    // relative to the anchor. Exactly one tile down-right gives −950; two or more
                    // tiles away on either axis gives −9000.
                    if (cell.pointerPos != null) {
                        int[] pointer = cell.pointerPos;
                        int depth = pointer[1] + 3;

                        if (3 <= pointer[8]) {
                            int[] pointerTile = screenToTile(pointer[0] + 24, pointer[1] - 12);
                            int dx = pointerTile[0] - cell.col;
                            int dy = pointerTile[1] - cell.row;

                            if (dx == 1 && dy == 1) {
                                depth = -950;
                            }
                            if (2 <= Math.abs(dx) || 2 <= Math.abs(dy)) {
                                depth = -9000;
                            }
                        }

                        this.game.queueAction(7, 0, depth, pointer[0], pointer[1] + 3, pointer[6], pointer[7], 0);
                    }

                    boolean unlearned = false;

                    // A marker appears one tile down-right of the anchor while the player's flag
                    // for this kind is still 0. Flag 0 is used for kind 1, 1 for kind 5, 2 for
                    // kind 3, 3 for kind 6 and 4 for kind 8; kind 2 uses flag 5 and a spot two
                    // rows down.
                    if (cell.pointerPos == null && (kind == 1 && this.game.player.flags[0] == 0
                            || kind == 6 && this.game.player.flags[3] == 0
                            || kind == 3 && this.game.player.flags[2] == 0
                            || kind == 8 && this.game.player.flags[4] == 0
                            || kind == 5 && this.game.player.flags[1] == 0)) {
                        int markCol = cell.col + 1;
                        int markRow = cell.row + 1;
                        // Tile center of the marker tile. Example: anchor (2, 1) marks tile (3,
                        // 2), centered at (60, 90).
                        int isoX = markCol * 30 - markRow * 30 + 30;
                        int isoY = markCol * 15 + markRow * 15 + 15;
                        int color = this.game.player.levelBase();
                        this.game.queueAction(7, 0, isoY + 10 - 1 - 8, isoX + 1, isoY - 1, color, 0, 0);
                        this.game.queueAction(7, 0, isoY - 7 - 1 - 1 - 8 - 4, isoX + 1, isoY - 1, color, 1, 0);
                        // Also switches the trigger effects below to their alternate offsets.
                        unlearned = true;
                    }

                    if (kind == 2 && this.game.player.flags[5] == 0) {
                        int markCol = cell.col + 1;
                        int markRow = cell.row + 2;
                        int isoX = markCol * 30 - markRow * 30 + 30;
                        int isoY = markCol * 15 + markRow * 15 + 15;
                        int color = this.game.player.levelBase();
                        this.game.queueAction(7, 0, isoY + 10 - 1 - 8, isoX + 1, isoY - 1, color, 0, 0);
                        this.game.queueAction(7, 0, isoY - 7 - 1 - 1 - 8 - 4, isoX + 1, isoY - 1, color, 1, 0);
                        unlearned = true;
                    }

                    // Trigger effects per footprint tile
                    if (cell.getType().triggerId >= 0) {
                        int[][] triggerLayout = cell.getType().layout;

                        for (int dy = 0; dy < triggerLayout.length; dy++) {
                            for (int dx = 0; dx < triggerLayout[dy].length; dx++) {
                                // The index uses the layout's row count as its stride. For a 2×2
                                // footprint the tiles are 0 (top-left), 1 (top-right), 2
                                // (bottom-left) and 3 (bottom-right); tiles past index 3 get no
                                // frames.
                                int index = triggerLayout.length * dy + dx;
                                int effectX = (col + dx) * 30 - (row + dy) * 30;
                                int effectY = (row + dy) * 15 + (col + dx) * 15;

                                int topX = 0;
                                int bottomX = 0;
                                int topY = 0;
                                int bottomY = 0;
                                int topFrame = -1;
                                int bottomFrame = -1;

                                Animation triggerAnim = this.game.animations[cell.getType().triggerId];
                                boolean bottomFromSprite;
                                boolean topFromSprite;
                                int topShift;

                                // Index 0 takes one offset pair when loopIndex is 0 or 1 and zeros
                                // otherwise. It always draws both frames, with heights taken from
                                // the sprite.
                                if (index == 0) {
                                    if (triggerAnim.loopIndex == 0) {
                                        topX = -4;
                                        topY = -13;
                                        bottomX = 29;
                                        bottomY = -13;
                                    } else {
                                        bottomY = 0;
                                        topY = 0;
                                        bottomX = 0;
                                        topX = 0;
                                    }
                                    if (triggerAnim.loopIndex == 1) {
                                        topX = -4;
                                        topY = -15;
                                        bottomX = 29;
                                        bottomY = -15;
                                    }
                                    bottomFromSprite = true;
                                    bottomFrame = 1;
                                    topFrame = 0;
                                    topFromSprite = true;
                                    topShift = 0;
                                } else if (index == 1) {
                                    // Index 1 draws only a top frame when unlearned with loopIndex
                                    // 0, and both frames otherwise. With a loopIndex other than 0
                                    // or 1, its frames stay −1 and nothing is drawn.
                                    if (triggerAnim.loopIndex == 0) {
                                        if (unlearned) {
                                            topX = 24;
                                            topY = -14;
                                            bottomX = 27;
                                            bottomY = 3;
                                            topFrame = 1;
                                            bottomFrame = -1;
                                        } else {
                                            topX = 34;
                                            topY = -9;
                                            bottomX = 34;
                                            bottomY = 7;
                                            topFrame = 1;
                                            bottomFrame = 3;
                                        }
                                    } else {
                                        topX = 0;
                                    }
                                    if (triggerAnim.loopIndex == 1) {
                                        if (unlearned) {
                                            topX = 27;
                                            topY = -16;
                                            bottomX = 27;
                                            bottomY = 0;
                                        } else {
                                            topX = 33;
                                            topY = -13;
                                            bottomX = 33;
                                            bottomY = 3;
                                        }
                                        bottomFrame = 3;
                                        topFrame = 1;
                                    }
                                    bottomFromSprite = false;
                                    topFromSprite = true;
                                    topShift = 0;
                                } else if (index == 2) {
                                    // Index 2 draws frames 0 and 2 in every case; only the offsets
                                    // depend on loopIndex.
                                    if (triggerAnim.loopIndex == 0) {
                                        topX = -10;
                                        topY = -10;
                                        bottomX = -10;
                                        bottomY = 6;
                                    } else {
                                        bottomY = 0;
                                        topY = 0;
                                        bottomX = 0;
                                        topX = 0;
                                    }
                                    if (triggerAnim.loopIndex == 1) {
                                        topX = -8;
                                        topY = -13;
                                        bottomX = -8;
                                        bottomY = 3;
                                    }
                                    bottomFromSprite = false;
                                    bottomFrame = 2;
                                    topFrame = 0;
                                    topFromSprite = true;
                                    topShift = 0;
                                } else if (index == 3) {
                                    // Index 3 with loopIndex 0 shifts the top frame's sort value
                                    // by −4 and drops the bottom frame when unlearned. With
                                    // loopIndex 1 it draws both frames with fixed heights. Any
                                    // other value draws nothing.
                                    if (triggerAnim.loopIndex == 0) {
                                        topShift = -4;
                                        if (unlearned) {
                                            topX = -11;
                                            topY = 7;
                                            bottomX = 22;
                                            bottomY = 6;
                                            topFrame = 2;
                                            bottomFrame = -1;
                                        } else {
                                            topX = -4;
                                            topY = 9;
                                            bottomX = 29;
                                            bottomY = 9;
                                            topFrame = 2;
                                            bottomFrame = 3;
                                        }
                                    } else {
                                        bottomX = 0;
                                        topShift = 0;
                                    }
                                    if (triggerAnim.loopIndex == 1) {
                                        if (unlearned) {
                                            topX = -10;
                                            topY = 2;
                                            bottomX = 23;
                                            bottomY = 2;
                                        } else {
                                            topX = -4;
                                            topY = 5;
                                            bottomX = 29;
                                            bottomY = 5;
                                        }
                                        bottomFromSprite = false;
                                        bottomFrame = 3;
                                        topFromSprite = false;
                                        topFrame = 2;
                                    } else {
                                        bottomFromSprite = false;
                                        topFromSprite = false;
                                    }
                                } else {
                                    bottomFromSprite = false;
                                    bottomFrame = -1;
                                    bottomY = 0;
                                    bottomX = 0;
                                    topShift = 0;
                                    topY = 0;
                                    topFrame = -1;
                                    topFromSprite = false;
                                }

                                int labelY = 0;
                                if (index == 0) {
                                    labelY = 4;
                                }
                                // Index 0 raises the top frame's sort value by 4, and index 2 by
                                // 2.
                                int topLift = index == 2 ? 2 : labelY;

                                if (topFrame >= 0) {
                                    int[] frame = this.game.mapSprites.sprites[triggerAnim.spriteId].getPart(topFrame, 0);
                                    // The sort base comes from the sprite part's value at index 5
                                    // minus 12, or from a fixed 15 for the top frame and 14 for
                                    // the bottom frame.
                                    int base = topFromSprite ? frame[5] - 12 : 15;
                                    this.game.queueAction(6, 0, base + effectY + topY - 7 + topLift + topShift,
                                            effectX + topX, effectY + topY, cell.getType().triggerId, topFrame, 0);
                                }
                                if (bottomFrame >= 0) {
                                    int[] frame = this.game.mapSprites.sprites[triggerAnim.spriteId].getPart(bottomFrame, 0);
                                    int base = bottomFromSprite ? frame[5] - 12 : 14;
                                    this.game.queueAction(6, 0, base + effectY + bottomY - 7,
                                            effectX + bottomX, effectY + bottomY, cell.getType().triggerId, bottomFrame, 0);
                                }
                            }
                        }
                    }

                    // Routed kind 5 anchors queue their figure one tile down-right of the anchor,
                    // using spawnState 0 and 1. When the figure is 82 and the part's index 1 is
                    // −9, a unit is also queued at that part's offset.
                    if (kind == 5 && cell.hasRoute()) {
                        Point pixel = Cell.gridToPixel(cell.col + 1, cell.row + 1);
                        this.game.queueAction(8, 0, pixel.y - 4, pixel.x + 8, pixel.y - 4,
                                cell.spawnState[0], cell.spawnState[1], 0);

                        if (cell.spawnState[0] == 82) {
                            int[] frame = this.game.figureSprites.sprites[82].getPart(cell.spawnState[1], 3);
                            if (frame[1] == -9) {
                                int baseY = pixel.y - 4;
                                this.game.queueAction(9, cell.spawnState[4], pixel.y - 4 + frame[7] + 8 + 8 + 20,
                                        pixel.x + 8 + frame[6], frame[7] + baseY - 2, 0, 0, 0);
                            }
                        }
                    }

                    if (kind == 1) {
                        // progressAcc is 12-bit fixed point, so dividing by 4096 gives the frame.
                        if (cell.routeState == 1 && cell.routeIndex == 0) {
                            this.game.queueAction(7, 0, cell.posY + 15 + 2, cell.posX, cell.posY, 37, cell.progressAcc / 4096, 0);
                        }

                        // While tickCounter is non-zero, every part of the body sprite with a
                        // negative index 1 gets icon 33 at that part's offset.
                        if (cell.tickCounter != 0) {
                            int[][] bodyFrames = this.game.mapSprites.sprites[cell.tileState.spriteId].getParts(0);

                            for (int i = 0; i < bodyFrames.length; i++) {
                                int[] frame = bodyFrames[i];
                                if (frame[1] < 0) {
                                    int[] burst = this.game.iconSprites.sprites[33].getPart(0, 0);
                                    int x = cell.posX + frame[6];
                                    int y = frame[7] + cell.posY - burst[7];
                                    this.game.queueAction(7, 0, Integer.MAX_VALUE, x, y, 33, cell.tickCounter, 0);
                                }
                            }
                        }

                        if (cell.queue != null) {
                            for (int i = 0; i < cell.queue.size(); i++) {
                                int[] entry = (int[]) cell.queue.elementAt(i);

                                // Queue entries hold 12-bit fixed-point positions, and entry 3
                                // picks the effect: 10 gives 2, 5 gives 1, anything else 0.
                                // Example: entry 1 of 40960 and entry 2 of 8192 draw at y = 12
                                // with sort value 10 − 2 − 6 = 2.
                                int effectType = 0;
                                if (entry[3] == 10) {
                                    effectType = 2;
                                }
                                if (entry[3] == 5) {
                                    effectType = 1;
                                }

                                int depth = entry[1] / 4096 - entry[2] / 4096 - 6;
                                this.game.queueAction(7, 0, depth, entry[0] / 4096,
                                        entry[2] / 4096 + entry[1] / 4096, 38, effectType, 0);
                            }
                        }
                    }

                    if (kind == 6) {
                        // The carrier from walkState is queued first when there is one. Then
                        // footprint members that show frame 3 or have a drop in progress are drawn
                        // as workers.
                        int[] carry = cell.walkState;

                        if (carry != null) {
                            carry = cell.walkState;
                            this.game.queueAction(8, 0, carry[1] / 4096 - 4, carry[0] / 4096, carry[1] / 4096, carry[4], carry[5], 0);
                        }

                        Vector members = cell.getCells();
                        boolean carrying = false;
                        for (int i = 0; i < members.size(); i++) {
                            Cell member = (Cell) members.elementAt(i);
                            if (member.tileState.frame != 3 && member.dropTimer <= 0) {
                                continue;
                            }

                            int x = member.posX + 30 - 8;
                            int y = member.posY + 15 - 8 + 0 - 8 + member.driftPos;
                            int bob;
                            int depth;

                            if (member.dropTimer > 0 && carry != null) {
                                // dropTimer runs in 12-bit fixed point up to 4096. Past 2048
                                // (the midpoint of the arc) the item sorts in front, and from 4092
                                // it is treated as landed.
                                carrying = 2048 < member.dropTimer;
                                int[] point = new int[2];
                                long startX = x;
                                long startY = y;
                                x -= 13;
                                y -= 68;
                                // Moves the item along a curve from the member toward the carry
                                // anchor, at parameter dropTimer.
                                Bezier.interpolate(startX, startY, x, y, carry[0] / 4096 - 18,
                                        carry[1] / 4096 - 32 + 6, member.dropTimer, point);
                                x = point[0];
                                y = point[1];
                                bob = 0;
                                depth = Integer.MAX_VALUE;
                            } else {
                                // Members that are not being dropped hop by happyTicks, changing
                                // step every 8 ticks. A drifting member sorts at MAX_VALUE.
                                bob = Cell.hopTable[member.happyTicks / 8 % Cell.hopTable.length];
                                if (member.driftPos == 0) {
                                    depth = y + bob + 16;
                                } else {
                                    depth = Integer.MAX_VALUE;
                                }
                            }

                            if (carrying) {
                                depth = y + bob + 32;
                            }
                            if (4092 <= member.dropTimer) {
                                depth = y + bob + 16;
                            }

                            // Every worker's sort value ends up 4 lower.
                            depth -= 4;
                            this.game.queueAction(9, member.workerIndex, depth, x, y + bob, 0, 0, 0);
                        }
                    }

                    // Kind 3 anchors with a pending target show a remaining-work bar in bossState
                    // 0. In bossState 1 they show the boss frame and, when set, its sliding sprite
                    // at a 12-bit fixed-point offset.
                    if (kind == 3 && cell.pendingY != Integer.MIN_VALUE) {
                        if (cell.bossState == 0) {
                            // Bar shows what remains. Example: buildCurrent 30 of buildMax 120 gives 75.
                            // buildMax must not be 0 here.
                            int percent = 100 - cell.buildCurrent * 100 / cell.buildMax;
                            if (cell.flickerCount > 0) {
                                this.game.queueAction(7, 0, Integer.MAX_VALUE, cell.posX, cell.posY, 9, cell.bobTick, 0);
                            }
                            this.game.queueAction(10, 0, Integer.MAX_VALUE, cell.posX - 4, cell.posY + 24, 33, percent, 0);
                        }

                        if (cell.bossState == 1) {
                            this.game.queueAction(7, 0, Integer.MAX_VALUE - 10, cell.posX, cell.posY, 31, cell.bossFrame, 1);
                            if (cell.slideOffset != null) {
                                int sx = cell.posX + cell.slideOffset.x / 4096;
                                int sy = cell.posY + cell.slideOffset.y / 4096;
                                this.game.queueAction(7, 0, Integer.MAX_VALUE, sx, sy, 32, 0, 0);
                            }
                        }
                    }

                    // Kind 2 always queues icon 35 with crowdFrame below the anchor. It then
                    // queues one action per part of each crowd entry's sprite frame, positioned at
                    // entries 3 and 4.
                    if (kind == 2) {
                        int x = cell.posX - 20 + 8;
                        int y = cell.posY + 40 + 4 + 2;
                        this.game.queueAction(7, 0, y, x, y, 35, cell.crowdFrame, 0);

                        if (cell.crowd == null) {
                            continue;
                        }
                        for (int i = 0; i < cell.crowd.length; i++) {
                            int[] entry = cell.crowd[i];
                            int[][] frames = this.game.iconSprites.sprites[entry[0]].getParts(entry[1]);

                            for (int j = 0; j < frames.length; j++) {
                                this.game.queueAction(7, 0, entry[4] + 2,
                                        entry[3], entry[4], entry[0], entry[1], j);
                            }
                        }
                    }

                    if (kind == 8) {
                        if (cell.unitSlots == null) {
                            continue;
                        }
                        for (int i = 0; i < cell.unitSlots.size(); i++) {
                            int[] entry = (int[]) cell.unitSlots.elementAt(i);

                            // Slot positions are 12-bit fixed-point offsets from the anchor: entry
                            // 5 is horizontal and entry 4 vertical.
                            int xx = cell.posX + entry[5] / 4096;
                            int yy = cell.posY + entry[4] / 4096;
                            this.game.queueAction(5, entry[0], yy - 9, xx, yy, entry[2], entry[1], 0);
                        }
                    }

                    // Kind 10 anchors that are not moving and have an aiState queue the aiState
                    // icon while aiState[2] is 0. Its sort value is 10 below its y, except for
                    // icon 51. Two frames of icon 47 follow.
                    if (kind == 10 && cell.pointerPos == null && cell.aiState != null) {
                        int[] aiState = cell.aiState;

                        int rcX = cell.posX + 32 - 8 + 4 + 1;
                        int rcY = cell.posY + 30 + 4 + 2 - 1 - 2 - 2 + 1;
                        if (aiState[2] == 0) {
                            int ty = rcY - 10;
                            if (aiState[0] == 51) {
                                ty = rcY;
                            }
                            this.game.queueAction(7, 0, ty, rcX, rcY, aiState[0], aiState[1], 0);
                        }

                        int timerX = rcX + 4 + 2;
                        int timerY = rcY + 4 + 2 - 1 + 2 - 1;
                        this.game.queueAction(7, 0, timerY - 6 - 2 - 1, timerX, timerY, 47, 1, 0);
                        this.game.queueAction(7, 0, cell.posY + 60 + 4 - 10, cell.posX + 30 + 2 + 2,
                                cell.posY + 60 - 1, 47, 0, 0);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Resets the home anchors that cellsOfType accepts, so blocked, moving or animating ones are
     * left alone.
     */
    public final void resetHomes() {
        Vector homes = cellsOfType(9);
        for (int i = 0; i < homes.size(); i++) {
            ((Cell) homes.elementAt(i)).reset();
        }
    }

    public final boolean isInBounds(int col, int row) {
        return row >= 0 && row < cells.length && col >= 0 && col < cells[row].length;
    }

    /**
     * launch, beginLanding, isLanded and isLaunched all act on the home anchor found by the last
     * refreshLinks.
     */
    public final void launch() {
        cells[homePosition.y][homePosition.x].startRetreat();
    }

    public final void beginLanding() {
        cells[homePosition.y][homePosition.x].startSlide();
    }

    public final boolean isLanded() {
        return cells[homePosition.y][homePosition.x].canMove();
    }

    /**
     * With no destination, the table ends with costs to every reachable cell, and there is no
     * retry in mode 1.
     */
    public final int[][][] findPathNoRetry(int startCol, int startRow) {
        return findPathChecked(startCol, startRow, -1, -1, false);
    }

    /**
     * With a destination, the search stops once it is reached and may retry in mode 1.
     */
    public final int[][][] findPath(int startCol, int startRow, int destCol, int destRow) {
        return findPathChecked(startCol, startRow, destCol, destRow, true);
    }

    // Retries with terrain-weighted costs when the destination is unreachable in the default mode.
    public final int[][][] findPathChecked(int startCol, int startRow, int destCol, int destRow, boolean freeAlc) {
        int[][][] computed;

        try {
            computed = computeDistances(startCol, startRow, destCol, destRow);

            // When findLowestNeighbor finds nothing for the destination in the first table, the
            // search runs again in mode 1. Both runs fill the same searchState array.
            if (freeAlc && destCol != -1 && destRow != -1 && GameState.findLowestNeighbor(computed, destCol, destRow) == null) {
                pathMode = 1;
                computed = computeDistances(startCol, startRow, destCol, destRow);
            }
        } finally {
            // The finally block makes pathMode and the selected cell apply to one search only,
            // even when the search throws, so callers set them right before each call.
            pathMode = 0;
            selectedCol = -1;
            selectedRow = -1;
        }
        return computed;
    }

    public final boolean isLaunched() {
        return cells[homePosition.y][homePosition.x].canAct();
    }

    /**
     * Closes the income period for every anchor. For kind 6 it shows the previous type's gold,
     * wrapping to the last entry when counters[3] is below 2, and clears the current type's entry.
     * counters[3] must therefore be at least 1.
     */
    public final void onMonthChange() {
        boolean applied = false;
        for (int row = 0; row < this.cells.length; row++) {
            for (int col = 0; col < this.cells[row].length; col++) {
                Cell cell = this.cells[row][col];
                if (cell.clusterId == Integer.MIN_VALUE) {
                    continue;
                }
                // The period's income is what was pending minus getHp.
                cell.incomeAcc = cell.incomePending - cell.getHp();
                cell.incomePending = 0;
                // A cell whose refreshTargets returns true gets aiState set to icon 44, frame 0,
                // so such a cell needs an aiState array.
                if (cell.refreshTargets()) {
                    cell.aiState[1] = 0;
                    cell.aiState[0] = 44;
                    applied = true;
                }
                if (cell.getType().kind == 6) {
                    // Example: calendar[3] of 1 shows the last entry and clears entry 0;
                    // calendar[3] of 4 shows entry 2 and clears entry 3.
                    if (game.player.calendar[3] - 2 < 0) {
                        cell.goldShown = cell.goldByType[cell.goldByType.length - 1];
                    } else {
                        cell.goldShown = cell.goldByType[game.player.calendar[3] - 2];
                    }
                    cell.goldByType[game.player.calendar[3] - 1] = 0;
                }
            }
        }

        // One event is posted however many cells were refreshed.
        if (applied) {
            game.addPendingEvent(0, "商品が補充されました");
        }
    }

    /**
     * Clears each anchor's yearly collected amount and gold total.
     */
    public final void onYearChange() {
        for (int row = 0; row < this.cells.length; row++) {
            for (int col = 0; col < this.cells[row].length; col++) {
                Cell cell = this.cells[row][col];
                if (cell.clusterId == Integer.MIN_VALUE) {
                    continue;
                }
                cell.collected = 0;
                cell.goldTotal = 0;
            }
        }
    }

    /**
     * Counts open anchors of kinds 0, 1, 3, 5, 6, 8 and 10, the same kinds expandTerritory scores.
     */
    public final int countOccupied() {
        int count = 0;
        for (int row = 0; row < cells.length; row++) {
            for (int col = 0; col < cells[row].length; col++) {
                Cell cell = cells[row][col];
                if (cell.clusterId == Integer.MIN_VALUE || cell.blockState != 0) {
                    continue;
                }
                int type = cell.getType().kind;
                if (type == 1 || type == 6 || type == 3 || type == 8 || type == 5
                        || type == 10 || type == 0) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * One random edge-tile variant (4 or 5) per column and per row. drawOverlay indexes these by
     * col and row, so they must match the board size.
     */
    public final void randomizeTerrain() {
        // Replaces the shared static tables, so they follow the most recently randomised board.
        Animation.tiles = new int[2][];
        Animation.tiles[0] = new int[cells[0].length];
        Animation.tiles[1] = new int[cells.length];
        for (int i = 0; i < Animation.tiles.length; i++) {
            for (int j = 0; j < Animation.tiles[i].length; j++) {
                Animation.tiles[i][j] = GameState.random(100) <= 50 ? 4 : 5;
            }
        }
    }

    /**
     * Rebuilds all per-kind tallies and worklists in one pass. typeCounts has 11 slots, so kind
     * values must be 0 to 10. Counting only covers settled anchors that are not kind 4.
     */
    public final void update() {
        this.collectedTotal = 0;
        this.populationTotal = 0;
        this.productionCells.removeAllElements();
        this.miscCells.removeAllElements();
        this.roadCells.removeAllElements();
        game.player.totalValue = 0;
        if (this.typeCounts == null) {
            this.typeCounts = new int[11];
        }
        for (int j = 0; j < this.typeCounts.length; j++) {
            this.typeCounts[j] = 0;
        }
        for (int i = 0; i < this.cells.length; i++) {
            for (int j = 0; j < this.cells[i].length; j++) {
                Cell cell = this.cells[i][j];
                // Skips untyped cells, cells that are not open, cells that are not anchors, and
                // kind 4.
                if (cell.typeIndex < 0 || cell.blockState != 0 || cell.clusterId == Integer.MIN_VALUE || cell.getType().kind == 4) {
                    continue;
                }
                int typeBgm = cell.getType().kind;
                // Routed anchors still add to totalValue but not to typeCounts.
                if (!cell.hasRoute()) {
                    this.typeCounts[typeBgm]++;
                }
                game.player.totalValue += cell.getMaxHp();
                if (!cell.isAnimating() && !cell.hasRoute()) {
                    // Kind 5 is reset before its gold rate and width are read; kind 1 and the
                    // remaining kinds are reset after the scan.
                    if (typeBgm == 5) {
                        cell.reset();
                        this.collectedTotal += cell.getGoldRate();
                        this.populationTotal += cell.getWidth();
                        // Only kind 5 anchors with spare capacity become producers for
                        // takeNearestProducer.
                        if (cell.getSpare() > 0) {
                            this.productionCells.addElement(cell);
                        }
                    } else if (typeBgm == 1) {
                        this.roadCells.addElement(cell);
                    } else {
                        this.miscCells.addElement(cell);
                    }
                } else {
                    this.miscCells.addElement(cell);
                }
            }
        }
        for (int i = 0; i < this.roadCells.size(); i++) {
            ((Cell) this.roadCells.elementAt(i)).reset();
        }
        for (int i = 0; i < this.miscCells.size(); i++) {
            ((Cell) this.miscCells.elementAt(i)).reset();
        }
    }

    /**
     * Like update's totals, but it leaves the worklists and typeCounts untouched.
     */
    public final void recountPopulation() {
        collectedTotal = 0;
        populationTotal = 0;
        for (int i = 0; i < cells.length; i++) {
            for (int j = 0; j < cells[i].length; j++) {
                Cell cell = cells[i][j];
                // Uses the same exclusions as update does for the totals, including routed and
                // animating anchors, but resets nothing.
                if (cell.typeIndex < 0 || cell.blockState != 0 ||
                        cell.clusterId == Integer.MIN_VALUE || cell.getType().kind == 4 ||
                        cell.isAnimating() || cell.hasRoute()) {
                    continue;
                }
                int typeBgm = cell.getType().kind;
                if (typeBgm == 5) {
                    collectedTotal += cell.getGoldRate();
                    populationTotal += cell.getWidth();
                }
            }
        }
    }

    /**
     * Finished open anchors of kinds 1, 3, 5, 6, 8 and 10. Unlike countOccupied, kind 0 is left
     * out, and construction in progress excludes a cell.
     */
    public final Vector swappableCells() {
        Vector vector = new Vector();
        for (int row = 0; row < this.cells.length; row++) {
            for (int col = 0; col < this.cells[row].length; col++) {
                Cell cell = this.cells[row][col];
                if (cell.progressMax == 0 && cell.blockState == 0 && cell.clusterId != Integer.MIN_VALUE) {
                    int type = cell.getType().kind;
                    if (type == 1 || type == 6 || type == 3 || type == 8 || type == 5 || type == 10) {
                        vector.addElement(cell);
                    }
                }
            }
        }
        return vector;
    }

    /**
     * Finished open anchors whose isReady returns true.
     */
    public final Vector listReadyCells() {
        Vector vector = new Vector();
        for (int row = 0; row < this.cells.length; row++) {
            for (int col = 0; col < this.cells[row].length; col++) {
                Cell cell = this.cells[row][col];
                if (cell.progressMax == 0 && cell.blockState == 0 && cell.clusterId != Integer.MIN_VALUE && cell.isReady()) {
                    vector.addElement(cell);
                }
            }
        }
        return vector;
    }

    /**
     * Reads the board held by the game rather than this one, and keeps open kind 5 anchors with a
     * positive gold rate.
     */
    public final Vector listUpgradable() {
        Vector vector = new Vector();
        for (int row = 0; row < game.board.cells.length; row++) {
            for (int col = 0; col < game.board.cells[row].length; col++) {
                Cell cell = game.board.cells[row][col];
                if (cell.typeIndex < 0 || cell.blockState != 0 || cell.clusterId == Integer.MIN_VALUE || cell.getType().kind == 4 ||
                        cell.getType().kind != 5 || cell.getGoldRate() <= 0) {
                    continue;
                }
                vector.addElement(cell);
            }
        }
        return vector;
    }

    /**
     * Returns the anchor recorded for the cell by refreshLinks, in the shared tmpPositionAlt, or
     * null off the grid or for a blocked cell.
     */
    public final Point originOf(int col, int row) {
        Point result = null;
        if (row >= 0 && cells.length > row && col >= 0 && cells[row].length > col && cells[row][col].blockState != 1) {
            tmpPositionAlt.x = cells[row][col].hoverCol;
            tmpPositionAlt.y = cells[row][col].hoverRow;
            result = tmpPositionAlt;
        }
        return result;
    }

    /**
     * Counts lazily only when typeCounts is null. Once update has filled it, update's values are
     * returned as they are.
     */
    public final int countOfType(int buildType) {
        if (this.typeCounts == null) {
            this.typeCounts = new int[11];
            for (int row = 0; row < cells.length; row++) {
                for (int col = 0; col < cells[row].length; col++) {
                    Cell cell = this.cells[row][col];
                    // The lazy count differs from update: it includes kind 4 and routed anchors
                    // and has no typeIndex check. buildType must be 0 to 10.
                    if (!cell.isAnimating() && cell.pointerPos == null &&
                            cell.blockState == 0 &&
                            cell.clusterId != Integer.MIN_VALUE) {
                        this.typeCounts[cell.getType().kind]++;
                    }
                }
            }
        }
        return this.typeCounts[buildType];
    }

    /**
     * Needs at least one row, because cells[0] is read.
     */
    public final int columnCount() {
        return cells[0].length > 0 ? cells[0].length : 0;
    }

    public final int rowCount() {
        return cells.length;
    }

    /**
     * Draws ground straight to the canvas, not through the queue. Idle cells whose part 0 has an
     * index-5 value below 30 are drawn whole. Some kinds that are not idle draw one or more tiles
     * clipped to a 60 by 30 box: kinds 0, 5, 6 and 10 draw every footprint tile, and kind 9 is
     * skipped.
     */
    public final void drawGround(Colors canvas) {
        for (int row = visibleBounds.top; row < visibleBounds.bottom; row++) {
            for (int col = visibleBounds.left; col < visibleBounds.right; col++) {
                Cell cell = this.cells[row][col];
                if (cell.typeIndex == -1 || cell.blockState == 1) {
                    continue;
                }
                Stage type = cell.getType();
                if (type == null) {
                    continue;
                }
                int typeBgm = type.kind;
                if (typeBgm == 9) {
                    continue;
                }
                if (cell.isIdle()) {
                    if (30 > game.mapSprites.sprites[cell.tileState.spriteId].getPart(0, 0)[5]) {
                        cell.draw(canvas);
                    }
                } else if (cell.tileState.spriteId >= 0) {
                    boolean closeBuild = typeBgm == 5 || typeBgm == 0 || typeBgm == 10;
                    if (typeBgm == 6) {
                        closeBuild = true;
                    }
                    if (typeBgm == 1) {
                        // Kind 1 draws only tiles on the anchor's row, and kind 8 only the tile
                        // diagonally below-right of its anchor.
                        closeBuild = row - cell.hoverRow == 0;
                    }
                    if (typeBgm == 8) {
                        int dx = col - cell.hoverCol;
                        int dy = row - cell.hoverRow;
                        closeBuild = dx == 1 && dy == 1;
                    }
                    if (closeBuild) {
                        int[] frame = game.mapSprites.sprites[cell.tileState.spriteId].getPart(0, 0);
                        int left = cell.posX + frame[6];
                        int top = cell.posY + frame[7];
                        // The clip box starts at the sprite's left offset, and its top is 30 above
                        // the part's index-5 value measured from the top offset. Example: posY 45,
                        // offset −40 and value 70 put the box top at 45. pushClip and popClip must
                        // stay paired.
                        Sprite.pushClip(left, frame[5] - 30 + top, 60, 30);
                        cell.draw(canvas);
                        Sprite.popClip();
                    }
                }
            }
        }
    }
}
