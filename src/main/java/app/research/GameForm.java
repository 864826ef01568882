/*
 * Runs the main play screen, which has a board view in modes 0, 3 and 5 (isometric tiles 30 by 15
 * pixels) and a map view in modes 1 and 4 (tiles 20 by 10). update() calls runFrame one or two
 * times per tick; runFrame reads keys, moves the cursor and camera through updateCamera, opens
 * menus and steps the simulation. render() draws the world at world scale into an offscreen image,
 * then scales that image by zoom onto the screen, and draws the top bar, side panel and HUD around
 * it. acceptsEvent() turns touch input into pans, taps, flings and zoom. cameraPos, the cursor
 * points game.player.seats and counter, and the caches all use 4096 fixed point, and setMode()
 * must be called to switch views so sizes and caches are reset.
 */
package app.research;

import app.combat.Cell;
import app.combat.Human;
import app.combat.SaveData;
import game.core.GameState;
import app.data.Event;
import app.data.Request;
import app.data.Stage;
import app.data.Town;
import stage.EffectManager;
import stage.InputPanel;

import java.io.IOException;
import java.util.Vector;

import ralrarex.android.anim.ToggleTimer;
import ralrarex.android.geom.Point;
import ralrarex.android.geom.Rect2;
import ralrarex.android.math2.MathUtils;
import ralrarex.android.input.InputEvent;
import ralrarex.android.input.Skins;
import ralrarex.android.math.Vector3;
import ralrarex.android.motion.Easing;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.Colors;
import ralrarex.android.ui.Display;
import ralrarex.android.ui.Sprite;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.io.StringList;
import ralrarex.config.GameConfig;

public final class GameForm extends GameScreen {
    /**
     * Each row holds two indexes into GameState.MENU_LABELS, applied on mode entry. Rows are
     * looked up by mode number, so the array length must cover every mode value passed to setMode.
     */
    private static final int[][] modeLabels = {{7, 8}, {19, 3}, {0, 0}, {0, 3}, {0, 0}, {0, 0}};
    /**
     * Viewport sizes for the board modes (panelX, panelY) and the map modes (sideX, sideY).
     * render() rewrites them from the screen size on every frame, and setMode() copies them into
     * screenRect when a mode is entered.
     */
    public static int panelX = 240;
    public static int panelY = 218;
    public static int sideX = 240;
    public static int sideY = 164;
    /**
     * One 30-step bob cycle that rises from 0 to 3, falls to -3 and returns. blinkA, blinkB and
     * blinkC each step through it modulo its length, one step per drawn frame, so the notice icons
     * drawn by drawHints move up and down by a few pixels.
     */
    public static final int[] wobbleOffsets = {0, 0, 1, 1, 1, 2, 2, 3, 3, 3, 2, 2, 1, 1, 1, 0, 0, -1, -1, -1, -2, -2, -3, -3, -3,
            -2, -2, -1, -1, -1};
    /**
     * Count of consecutive frames with directional input. updateCamera resets it to 0 on a frame
     * without input and uses it to pick one of three scroll speeds.
     */
    public int stillFrames;
    /**
     * Frames since the last input. The cursor icon, hint frames and captions are drawn only while
     * it is below 32, so setting it to 100 hides them at once, as when a menu opens or a fling
     * glides.
     */
    public int idleTicks;
    /**
     * Set to 1 when updateSwap starts asking for the first cell and back to 0 once a swap is done.
     */
    public byte swapState;
    /**
     * dragging is true from touch-down until the finger lifts or pinches, and only then do moves
     * pan the camera. tapped marks a touch-down on the cursor tile in mode 3, which starts the
     * hold used for edge scrolling.
     */
    protected boolean dragging;
    protected boolean tapped;
    /**
     * Current view: 0 board, 1 map, 3 swap selection, 4 town updates with the map, 5 pending
     * scripts. Change it only through setMode so screenRect, the bounds and the caches follow.
     */
    public int mode;
    /**
     * x position of the travel gauge marker in 4096 fixed point. It eases one eighth of the way
     * toward its target on each frame, and 0 means no gauge has started yet.
     */
    private int gaugeAnim;
    /**
     * Stage of the swap flow in updateSwap: 0 shows the first prompt, 1 waits for the source cell,
     * 2 waits for the destination cell.
     */
    private int selectStep;
    /**
     * Cell picked first during a swap. While it is non-null the hint frames and notice icons are
     * not drawn.
     */
    private Cell swapTarget;
    /**
     * Prompt panel drawn below the viewport while mode is 3. updateSwap replaces it at each stage.
     */
    private MenuScreen messageBox;
    private int holdTicks;
    /**
     * Indexes into wobbleOffsets for the request, event and visit notice icons.
     */
    private int blinkA;
    private int blinkB;
    private int blinkC;
    public Vector messages;
    /**
     * Progress markers set all through update and render; phase -1 means the last pass ended
     * normally. toString reports them together with mode.
     */
    public int phase;
    public int step;
    /**
     * Zoom in percent, so 100 is one screen pixel per world pixel and 200 halves the visible world
     * width. zoomTarget collects pinch steps before they are mapped to a zoom.
     */
    public int zoom;
    public int zoomTarget;
    /**
     * canceled blocks the mode-3 edge scroll. touchX and touchY hold where the touch started.
     * moved stays true until the finger first leaves a 4-pixel box around that point. pulse counts
     * frames for the fade of the edge-scroll arrows.
     */
    public boolean canceled;
    public int touchX;
    public int touchY;
    public boolean moved;
    public int pulse;
    public boolean dragged;
    /**
     * lastTime is the clock reading of the previous pass. elapsed is the clamped gap to it and
     * feeds zoomScale in updateCamera.
     */
    protected long lastTime;
    protected long elapsed;
    // Positions below are fixed-point values scaled by 4096.
    public Point cameraPos = new Point();
    public Point viewPos = new Point();
    /**
     * cursorPos is the board tile under the cursor in every mode except 1, and cursorTile is the
     * map tile in mode 1. Both are recomputed from the cursor point by updateCamera and centerOn.
     */
    public Point cursorPos = new Point();
    public Point cursorTile = new Point();
    /**
     * Viewport on the screen, starting 22 pixels down below the top bar. While render draws into
     * the offscreen image its width and height are swapped for the world-sized view and restored
     * in a finally block.
     */
    public Rect2 screenRect = new Rect2();
    /**
     * 0 while browsing, 1 while the cursor follows selectedUnit. In subState 1 runFrame fits the
     * camera itself, so updateCamera does not refit it.
     */
    public int subState = 0;
    public Human selectedUnit = null;
    public byte layer = 1;
    /**
     * Grows or shrinks by one on each tick a direction input is held; update() writes it.
     */
    private Point scrollVel = new Point();
    private Point scrollTarget = new Point();
    boolean capWarned = false;
    public int extraCount = 0;
    /**
     * Frame-time factor from GameState.speedScale(elapsed / 50), used to scale the scroll speeds
     * and frame thresholds.
     */
    public float zoomScale = 1.0F;
    private boolean lockA = false;
    private boolean lockB = false;
    public boolean showHud = true;
    /**
     * Blink timer; the supply icon is drawn while it is on when supply is under 10 percent.
     */
    private ToggleTimer hudTimer = new ToggleTimer(10);
    /**
     * Forces the next drawTopBar to repaint even when no shown value changed. drawTopBar clears it
     * once it paints.
     */
    public boolean forceRedraw = false;
    /**
     * Last values drawn in the top bar. The MIN_VALUE starting values cannot match real data, so
     * the first drawTopBar always repaints.
     */
    private int cachedYear = Integer.MIN_VALUE;
    private int cachedMonth = Integer.MIN_VALUE;
    private int cachedWeek = Integer.MIN_VALUE;
    private long cachedMoney = -2147483648L;
    private int cachedTickBand = Integer.MIN_VALUE;
    /**
     * Marks the side panel for a repaint. drawSidePanel clears it after painting unless the call
     * was forced.
     */
    public boolean redrawNeeded = true;
    /**
     * Last town progress percent drawn in the side panel; a change forces a repaint.
     */
    private int cachedLevel = Integer.MIN_VALUE;
    /**
     * Blink timer for the player dot on the minimap.
     */
    private ToggleTimer tapHold = new ToggleTimer(10);
    private boolean enabled = true;
    /**
     * Scroll limits of the cursor in world pixels, filled by computeBounds. The starting corners
     * are inverted (MAX for the minimum, MIN for the maximum) so the first cell checked replaces
     * them.
     */
    private Rect2 mapBounds = new Rect2(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE,
            Integer.MIN_VALUE);
    /**
     * Blink timer for the building preview drawn at the cursor while a swap target is picked.
     */
    private ToggleTimer selectHold = new ToggleTimer(5);
    /**
     * Camera positions used for the last ground redraw into the back buffer. The MAX and MIN
     * sentinels never equal a real camera position, so resetDrawCache forces a full redraw on the
     * next frame.
     */
    public int lastDrawX = Integer.MAX_VALUE;
    public int lastDrawY = Integer.MAX_VALUE;
    public Point lastSnap = new Point(Integer.MIN_VALUE, Integer.MIN_VALUE);
    /**
     * Strips to repaint after a scroll, each as x, y, width and height. There are two rows because
     * one horizontal and one vertical strip can be uncovered at once.
     */
    private int[][] clipRects;
    /**
     * Fling velocity, using x for horizontal and z for vertical. prevVel keeps the fraction of a
     * pixel left over between glide frames.
     */
    protected Vector3 cameraVel;
    protected Vector3 prevVel;
    /**
     * Recent drag deltas, newest at index 0, at most five entries.
     */
    protected StringList touchHistory;
    /**
     * Current zoom limits, filled by setZoom as {minZoom(), 200}.
     */
    private int[] zoomRange;
    private float pinchX;
    private float pinchY;
    /**
     * Copy of the cursor point taken at touch-down in modes 0 and 1. While it is set, mapPointer,
     * townPointer and pointerTile return it instead of the live cursor, and lifting the finger
     * clears it.
     */
    private Point focusOverride;
    private Point focusTile;
    private boolean touchHeld;
    private boolean tapPending;
    private GameState game;
    private Display input;
    private EngineManager engine;

    /**
     * Takes the shared GameState, Display and EngineManager instances once, sets up room for two
     * clip strips and a two-value zoom range, and leaves the pinch and touch fields at rest.
     */
    public GameForm() {
        super(2);
        clipRects = new int[2][4];
        cameraVel = new Vector3();
        prevVel = new Vector3();
        touchHistory = new StringList();
        zoomRange = new int[2];
        pinchX = 0.0F;
        pinchY = 0.0F;
        focusOverride = null;
        focusTile = null;
        touchHeld = false;
        tapPending = false;
        game = GameState.getInstance();
        input = Display.getInstance();
        engine = EngineManager.getInstance();
    }

    /**
     * Draws background animation 0 with frame frameIdx at zoom 100, which always takes the
     * unscaled path in drawSprites where the strip repeats every 240 pixels.
     */
    private void drawRow(Colors g, int dstX, int dstY, int frameIdx) {
        drawSprites(g, game.backgroundSprites, 0, dstX, dstY, frameIdx, 100);
    }

    /**
     * Draws a strip repeated across the viewport. The first test moves the strip down until its
     * bottom (bounds[3]) reaches the viewport bottom. The second then caps dstY at screenRect.y,
     * so the strip top never starts below the viewport top; because it runs last, it wins when
     * both apply.
     */
    private void drawSprites(Colors g, SpriteSet sheet, int animId, int dstX, int dstY, int frameIdx, int zoom) {
        int[] bounds = sheet.sprites[animId].getBounds();
        if (bounds[3] + dstY < screenRect.y + screenRect.height) {
            dstY += screenRect.y + screenRect.height - (bounds[3] + dstY);
        }
        if (screenRect.y < dstY) {
            dstY = screenRect.y;
        }
        // At zoom 100 or more the strip repeats every 240 pixels starting at or left of x 0.
        // Example: dstX 100 gives wrapX 100, moved to -140, so copies are drawn at -140, 100, 340
        // and so on until the viewport width is passed.
        if (100 <= zoom) {
            int wrapX = dstX % 240;
            if (wrapX > 0) {
                wrapX -= 240;
            }
            for (; wrapX < screenRect.width; wrapX += 240) {
                sheet.draw(g, wrapX, dstY, animId, frameIdx);
            }
        } else {
            // Below zoom 100 one repeat spans 24000 / zoom screen pixels, so zoom 60 gives 400.
            // Each part is scaled by 100 / zoom with one extra pixel so rounding leaves no gaps,
            // and x moves on by the scaled part width. The loop moves forward only over parts with
            // row[1] >= 0 and non-zero width, so the frame needs at least one such part.
            int stride = 24000 / zoom;
            int tile = dstX % stride;
            if (tile > 0) {
                tile -= stride;
            }
            if (tile > 0) {
                tile = 0;
            }
            while (tile < screenRect.width) {
                int[][] frameRows = sheet.sprites[animId].getParts(frameIdx);
                for (int col = 0; col < frameRows.length; col++) {
                    int[] row = frameRows[col];
                    if (row[1] >= 0) {
                        g.drawRegionScaled(sheet.images[row[1]], tile, dstY, row[4] * 100 / zoom + 1, row[5] * 100 / zoom + 1, row[2],
                                row[3], row[4], row[5]);
                        tile += row[4] * 100 / zoom;
                    }
                }
            }
        }
    }

    /**
     * Moves the cursor and fits the camera to it, and returns true when direction input moved the
     * cursor in this call. With allowScroll false it reads no movement and applies no glide; it
     * only clamps the cursor to mapBounds, updates the tile under it and refits the camera. It
     * sets gameState on first use.
     */
    private boolean updateCamera(boolean allowScroll) {
        if (gameState == null) {
            gameState = GameState.getInstance();
        }
        zoomScale = GameState.speedScale(this.elapsed / 50.0F);
        // Scroll speed grows the longer the cursor keeps moving.
        int diagonal;
        int dx;
        // Example with zoomScale 1: for the first 3 moving frames the step is 3 pixels (4
        // diagonal), up to frame 20 it is 6 (8), and after that 12 (10).
        if (stillFrames <= (int) (3.0F / zoomScale)) {
            dx = (int) (3.0F * zoomScale);
            diagonal = (int) (4.0F * zoomScale);
        } else if (stillFrames <= (int) (20.0F / zoomScale)) {
            dx = (int) (6.0F * zoomScale);
            diagonal = (int) (8.0F * zoomScale);
        } else {
            dx = (int) (12.0F * zoomScale);
            diagonal = (int) (10.0F * zoomScale);
        }
        boolean up = input.isDown(131072);
        boolean down = input.isDown(524288);
        boolean left = input.isDown(65536);
        boolean right = input.isDown(262144);
        // When a direction is held in the board or map view and the cursor is not where the camera
        // expects it, panBy(0, 0) first puts the cursor back at the view centre, so scrolling
        // starts from the middle of the screen.
        if (GameState.isFocused(this) && (mode == 0 || mode == 1) && (up || down || left || right)) {
            Point target = mode == 0 ? game.player.seats : game.player.counter;
            Point fitted = new Point();
            Colors.fit(fitted, target, screenRect.width, screenRect.height, 100);
            if (fitted.x != cameraPos.x || fitted.y != cameraPos.y) {
                panBy(0, 0);
            }
        }
        boolean edgeScroll;
        // Edge scrolling in mode 3: only with screen feature 17, no direction input, not canceled
        // and a press held on the cursor tile. A pointer within 24 pixels of an edge sets that
        // direction. The bottom band is measured 22 pixels above the viewport bottom.
        if (!up && !down && !left && !right && mode == 3 && screen.hasFeature(17) && !canceled && tapped) {
            int px = screen.pointerX;
            int py = screen.pointerY;
            int pw = screenRect.width;
            int ph = screenRect.height - 22;
            if (py < screenRect.y + 24) {
                up = true;
            }
            if (px > screenRect.x + pw - 24) {
                right = true;
            }
            if (py > screenRect.y + ph - 24) {
                down = true;
            }
            if (px < screenRect.x + 24) {
                left = true;
            }
            edgeScroll = up || right || down || left;
        } else {
            edgeScroll = false;
        }
        int dy;
        // Diagonals move diagonal pixels across and half that vertically, which follows the 2:1
        // shape of the 30 by 15 tiles. Straight vertical moves reuse the step chosen for dx and
        // then set dx to 0.
        if (right && up) {
            dx = diagonal / 1;
            dy = -diagonal / 2;
        } else if (right && down) {
            dx = diagonal / 1;
            dy = diagonal / 2;
        } else if (left && up) {
            dx = -diagonal / 1;
            dy = -diagonal / 2;
        } else if (left && down) {
            dx = -diagonal / 1;
            dy = diagonal / 2;
        } else if (up) {
            dy = -dx;
            dx = 0;
        } else if (down) {
            dy = dx;
            dx = 0;
        } else if (right) {
            dy = 0;
        } else if (left) {
            dy = 0;
            dx = -dx;
        } else {
            dy = 0;
            dx = 0;
        }
        boolean scrolled;
        // Edge scrolling moves the camera itself, clamps it, then puts the cursor under the
        // pointer, converted to world pixels as camera + pointer * 100 / zoom. It returns false so
        // runFrame keeps the unit selection.
        if (edgeScroll) {
            idleTicks = 0;
            stillFrames++;
            cameraVel.set(0.0F, 0.0F, 0.0F);
            cameraPos.x += dx * 4096;
            cameraPos.y += dy * 4096;
            Colors.clamp(cameraPos, viewWidth(), viewHeight());
            int nx = cameraPos.x / 4096 + screen.pointerX * 100 / zoom;
            int ny = cameraPos.y / 4096 + screen.pointerY * 100 / zoom;
            game.player.seats.x = nx * 4096;
            game.player.seats.y = ny * 4096;
            centerOn(game.player.seats.x, game.player.seats.y);
            scrolled = false;
        } else {
            if (allowScroll) {
                // With no direction input the cursor stays put. A leftover fling glides instead:
                // velocity is divided by 1.75 each frame and a component under 0.5 drops to 0.
                // Example: a velocity of 10 pans 10 pixels, then 5.71 pans 5 and keeps 0.71 in
                // prevVel, then the next 3.27 adds up to 3.98 and pans 3. It returns early without
                // clamping or refitting.
                if (dx == 0 && dy == 0) {
                    idleTicks++;
                    stillFrames = 0;
                    if (cameraVel.x != 0.0F || cameraVel.z != 0.0F) {
                        idleTicks = 100;
                        prevVel.add(cameraVel.x, cameraVel.y, cameraVel.z);
                        cameraVel.set(cameraVel.x / 1.75F, cameraVel.y / 1.75F, cameraVel.z / 1.75F);
                        if (Math.abs(cameraVel.x) < 0.5F) {
                            cameraVel.x = 0.0F;
                        }
                        if (Math.abs(cameraVel.z) < 0.5F) {
                            cameraVel.z = 0.0F;
                        }
                        int pdx = (int) prevVel.x;
                        int pdy = (int) prevVel.z;
                        prevVel.add(-pdx, 0.0F, -pdy);
                        panBy(pdx, pdy);
                    }
                    return false;
                }
                idleTicks = 0;
                stillFrames++;
                cameraVel.set(0.0F, 0.0F, 0.0F);
            }
            // The board moves game.player.seats on 30 by 15 tiles with a 30-pixel bottom margin.
            // The map moves game.player.counter on 20 by 10 tiles with a 20-pixel margin.
            Point target = game.player.seats;
            int bottomMargin = 30;
            int tileW = 30;
            int tileH = 15;
            if (mode == 1) {
                bottomMargin = 20;
                target = game.player.counter;
                tileW = 20;
                tileH = 10;
            }
            if (allowScroll) {
                target.x = dx * 4096 + target.x;
                target.y = dy * 4096 + target.y;
            }
            // The cursor is clamped to mapBounds, 12 pixels inside the right edge and bottomMargin
            // pixels above the bottom edge.
            if (target.x / 4096 < mapBounds.x) {
                target.x = mapBounds.x * 4096;
            }
            if (mapBounds.x + mapBounds.width - 12 < target.x / 4096) {
                target.x = (mapBounds.x + mapBounds.width - 12) * 4096;
            }
            if (target.y / 4096 < mapBounds.y) {
                target.y = mapBounds.y * 4096;
            }
            if (mapBounds.y + mapBounds.height - bottomMargin < target.y / 4096) {
                target.y = (mapBounds.y + mapBounds.height - bottomMargin) * 4096;
            }
            if (mode == 1) {
                GameState.screenToTile(target.x / 4096, target.y / 4096, cursorTile, tileW, tileH);
                // Map tiles are clamped to the game.grid grid, so cursorTile always indexes a
                // real tile.
                if (cursorTile.x < 0) {
                    cursorTile.x = 0;
                }
                if (cursorTile.y < 0) {
                    cursorTile.y = 0;
                }
                if (game.grid[0].length - 1 < cursorTile.x) {
                    cursorTile.x = game.grid[0].length - 1;
                }
                if (game.grid.length - 1 < cursorTile.y) {
                    cursorTile.y = game.grid.length - 1;
                }
            } else {
                GameState.screenToTile(target.x / 4096, target.y / 4096, cursorPos, tileW, tileH);
            }
            // The camera is refitted except on the board while a unit is followed (subState 1),
            // where runFrame fits it around the unit.
            if (mode == 1) {
                Colors.fit(cameraPos, target, screenRect.width, screenRect.height, 100);
            } else if (subState == 0) {
                Colors.fit(cameraPos, target, screenRect.width, screenRect.height, 100);
            }
            // The fitted camera is then moved up by the viewport's top offset in world pixels.
            cameraPos.y -= screenRect.y * 4096;
            scrolled = (up || down || left || right) && allowScroll;
        }
        return scrolled;
    }

    /**
     * Draws the cursor hint frame and icon for what lies under the pointer tile, then the bobbing
     * notice icons. The two fixed markers next to game.board.cursor, checked by fitHasMarker at
     * row offsets 0 and 4, come before any cell. Nothing in the first part is drawn during a swap
     * or once idleTicks reaches 32.
     */
    private void drawHints(Colors g) {
        if (fitHasMarker(0)) {
            // Isometric placement: a tile at column c and row r sits at x = c * 30 - r * 30 and y
            // = c * 15 + r * 15. The marker uses the tile one column right of the board cursor.
            int mx = (game.board.cursor.x + 1) * 30 - game.board.cursor.y * 30;
            int my = game.board.cursor.y * 15 + (game.board.cursor.x + 1) * 15;
            if (swapTarget == null && idleTicks < 32) {
                game.uiSprites.draw(g, mx, my, 1);
                int[] region = game.uiSprites.sprites[1].getPart(0, 0);
                game.iconSprites.draw(g, mx + region[4] / 2 + region[6], region[5] / 2 + my + region[7] - 8, 68, 1);
            }
        } else if (fitHasMarker(4)) {
            int mx = (game.board.cursor.x + 1) * 30 - (game.board.cursor.y + 3) * 30;
            int my = (game.board.cursor.y + 3) * 15 + (game.board.cursor.x + 1) * 15;
            if (swapTarget == null && idleTicks < 32) {
                game.uiSprites.draw(g, mx, my, 1);
                int[] region = game.uiSprites.sprites[1].getPart(0, 0);
                game.iconSprites.draw(g, mx + region[4] / 2 + region[6], region[5] / 2 + my + region[7] - 8, 68, 5);
            }
        } else {
            int icon = -1;
            Cell cell = game.cellAt(pointerTile().x, pointerTile().y);
            if (cell != null) {
                int tx = pointerTile().x;
                int ty = pointerTile().y;
                int frameId = 1;
                // Only stage types with cursorMode 0 get a frame. The pointer tile is replaced by
                // the building's origin tile, and the icon follows the kind: 2 for kind 0, 3 for
                // kinds 5, 1 and 6 and 4 for kind 3, the last two only when the building is idle
                // (progressMax 0 and no pointerPos).
                if (game.stages[cell.typeIndex].cursorMode == 0) {
                    Point origin = game.board.originOf(tx, ty);
                    if (origin != null) {
                        tx = origin.x;
                        ty = origin.y;
                        if (game.stages[cell.typeIndex].kind == 0) {
                            icon = 2;
                        }
                        int kind = game.stages[cell.typeIndex].kind;
                        if (cell.progressMax == 0 && cell.pointerPos == null) {
                            if (kind == 5 || kind == 1 || kind == 6) {
                                icon = 3;
                            }
                            if (kind == 3) {
                                icon = 4;
                            }
                        }
                        // A multi-tile layout uses frame 3, drawn 30 pixels further left. Kind 2
                        // has two single-tile spots at offsets (1, 0) and (1, 3) from its origin
                        // with their own icons. Example: a pointer at origin + (1, 3) gives icon 5
                        // and frame 1 at that tile, while any other tile of the building uses icon
                        // 0 with frame 3 one row down.
                        if (1 < game.stages[cell.typeIndex].layout.length) {
                            frameId = 3;
                            if (game.stages[cell.typeIndex].kind == 2) {
                                int dx = pointerTile().x - tx;
                                int dy = pointerTile().y - ty;
                                if (dx == 1 && dy == 0) {
                                    icon = 1;
                                    tx++;
                                    frameId = 1;
                                } else if (dx == 1 && dy == 3) {
                                    icon = 5;
                                    tx++;
                                    ty += 3;
                                    frameId = 1;
                                } else {
                                    icon = 0;
                                    ty++;
                                    frameId = 3;
                                }
                            }
                        }
                    }
                } else {
                    icon = -1;
                    frameId = -1;
                }
                int mx = tx * 30 - ty * 30;
                int my = tx * 15 + ty * 15;
                if (frameId == 3) {
                    mx -= 30;
                }
                if (frameId >= 0 && swapTarget == null && idleTicks < 32) {
                    game.uiSprites.draw(g, mx, my, frameId);
                    int[] region = game.uiSprites.sprites[frameId].getPart(0, 0);
                    if (icon != -1) {
                        game.iconSprites.draw(g, mx + region[4] / 2 + region[6], region[5] / 2 + my + region[7] - 8, 68, icon);
                    }
                }
            }
        }
        // Each notice icon advances its own bob index only on frames where it is drawn, so hidden
        // icons resume from where they stopped.
        if (swapTarget == null) {
            boolean hasRequest = false;
            for (int i = 0; i < game.requests.length; i++) {
                // A request counts when its status and locked fields are both 0.
                if (game.requests[i].status == 0 && game.requests[i].locked == 0) {
                    hasRequest = true;
                }
            }
            if (hasRequest) {
                blinkA = (blinkA + 1) % wobbleOffsets.length;
                int px = (game.board.cursor.x + 1) * 30 - game.board.cursor.y * 30;
                int py = game.board.cursor.y * 15 + (game.board.cursor.x + 1) * 15;
                int[] region = game.uiSprites.sprites[1].getPart(0, 0);
                game.iconSprites.draw(g, px + region[4] / 2 + region[6] - 14, py + region[5] / 2 + region[7] - 8 - 28 + wobbleOffsets[blinkA], 58);
            }
            boolean hasEvent = false;
            // An event in the current town counts when its status is 0, its kind is 0 or 2 and
            // progress is 0; the icon sits one row below the board cursor.
            Town currentStage = game.player.getCurrentTown();
            if (currentStage != null) {
                for (int i = 0; i < currentStage.getFacilities().length; i++) {
                    Event event = currentStage.getFacilities()[i];
                    if (event.status == 0 && (event.kind == 0 || event.kind == 2) && event.progress == 0) {
                        hasEvent = true;
                    }
                }
                if (hasEvent) {
                    blinkB = (blinkB + 1) % wobbleOffsets.length;
                    int px = game.board.cursor.x * 30 - (game.board.cursor.y + 1) * 30;
                    int py = (game.board.cursor.y + 1) * 15 + game.board.cursor.x * 15;
                    int[] region = game.uiSprites.sprites[3].getPart(0, 0);
                    game.iconSprites.draw(g, px + region[4] / 2 + region[6] - 28 - 12 - 2, py + region[5] / 2 + region[7] - 8 - 28 + wobbleOffsets[blinkB], 58);
                }
            }
            boolean hasVisit = false;
            // A visit counts when the town's grid tile has state 0, the town is not blocked, its
            // districtId is not 0 and visitState is 1. The first match ends the search.
            for (int i = 0; i < game.towns.length; i++) {
                Town town = game.towns[i];
                if (game.grid[town.tileY][town.tileX].state == 0 && town.blocked == 0 && town.districtId != 0 && town.visitState == 1) {
                    hasVisit = true;
                    break;
                }
            }
            if (hasVisit) {
                blinkC = (blinkC + 1) % wobbleOffsets.length;
                int px = (game.board.cursor.x + 1) * 30 - (game.board.cursor.y + 3) * 30;
                int py = (game.board.cursor.y + 3) * 15 + (game.board.cursor.x + 1) * 15;
                int[] region = game.uiSprites.sprites[3].getPart(0, 0);
                game.iconSprites.draw(g, px + region[4] / 2 + region[6] - 28 - 12 - 2, py + region[5] / 2 + region[7] - 8 - 28 + wobbleOffsets[blinkC] - 12 - 2, 58);
            }
        }
    }

    /**
     * Runs one pass of game logic and returns true when a screen was opened or a script took over,
     * which makes update() stop its passes for this tick. frameNo is the pass index, and the
     * camera reads movement only on pass 0, so a tick with two passes steps the simulation twice
     * but scrolls once.
     */
    private boolean runFrame(int frameNo) throws IOException {
        phase = 1;
        step = 0;
        if (mode == 0 || mode == 1) {
            // In the board and map views pending scripts run first. The first queued event panel
            // scrolls, and it leaves the queue once updateScroll reports it is done.
            if (GameState.runPendingScripts(targetMode)) {
                return true;
            }
            if (game.pendingEvents.size() > 0) {
                MenuScreen menu = (MenuScreen) game.pendingEvents.elementAt(0);
                if (menu.updateScroll()) {
                    game.pendingEvents.removeElement(menu);
                }
            }
        }
        step = 2;
        game.updateShake();
        step = 3;
        step = 4;
        // elapsed is measured on every pass, so the second pass of a tick sees the short gap since
        // the first.
        long now = System.currentTimeMillis();
        elapsed = GameState.clampDelta(now - lastTime);
        lastTime = now;
        // Board view: set the soft-key labels, run script 0, then handle the menu keys before the
        // cursor.
        if (mode == 0) {
            int[] offsets = modeLabels[mode];
            int first = offsets[0];
            int second = offsets[1];
            input.setLabels(GameState.MENU_LABELS[first], GameState.MENU_LABELS[second]);
            step = 5;
            step = 6;
            step = 7;
            if (GameState.runScriptText(0, "")) {
                return true;
            }
            step = 8;
            if (GameState.isMenuKeyPressed(8)) {
                // Builds the command menu from fixed tables. RESEARCH is added only when type-3
                // buildings exist and townFlags[4] is 0. actionsEntry[1] is shared static state and is
                // rebuilt on every open.
                step = 9;
                Vector menu = new Vector<>();
                game.player.getCurrentTown();
                new Vector<>().addElement(new int[]{MenuScreen.POST});
                menu.addElement(MenuScreen.colonyEntry);
                Vector options = new Vector<>();
                options.addElement(new int[]{MenuScreen.SPACE});
                options.addElement(new int[]{MenuScreen.PATROL});
                boolean hasItems = game.board.cellsOfType(3).size() > 0;
                if (game.player.townFlags[4] == 0 && hasItems) {
                    options.addElement(new int[]{MenuScreen.RESEARCH});
                }
                if (options.size() > 0) {
                    MenuScreen.actionsEntry[1] = new int[options.size()];
                    for (int i = 0; i < options.size(); i++) {
                        int[] option = (int[]) options.elementAt(i);
                        MenuScreen.actionsEntry[1][i] = option[0];
                    }
                    menu.addElement(MenuScreen.actionsEntry);
                }
                step = 15;
                menu.addElement(MenuScreen.infoEntry);
                menu.addElement(MenuScreen.upgradesEntry);
                menu.addElement(MenuScreen.systemEntry);
                // Hides the cursor and hints while the command menu is open.
                idleTicks = 100;
                step = 16;
                return openScreen(MenuScreen.createFromEntries(menu));
            }
            // Menu key 7 opens the save screen.
            if (GameState.isMenuKeyPressed(7)) {
                return openScreen(MenuScreen.create(MenuScreen.SAVE));
            }
            step = 17;
            // On pass 0 a scroll drops the unit selection and refits the camera without further
            // input.
            if (frameNo == 0 && updateCamera(true)) {
                selectedUnit = null;
                subState = 0;
                updateCamera(false);
            } else if (subState == 0) {
                // While the cursor is shown, the hover test picks the last unit of category 2 in
                // game.humans whose hit box (the first part of figure sprite 0, placed at the unit
                // position) holds the cursor. When no unit is hit, selectedUnit keeps its earlier
                // value.
                if (idleTicks < 32) {
                    int tx = game.player.seats.x / 4096;
                    int ty = game.player.seats.y / 4096;
                    int[] region = game.figureSprites.sprites[0].getPart(0, 0);
                    for (int i = game.humans.size() - 1; i >= 0; i--) {
                        Human unit = (Human) game.humans.elementAt(i);
                        if (unit.category == 2) {
                            int hitX = (int) unit.posX + region[6];
                            int hitY = (int) unit.posY + region[7];
                            int hitW = region[4];
                            int hitH = region[5];
                            if (hitX <= tx && tx < hitX + hitW && hitY <= ty && ty < hitY + hitH) {
                                selectedUnit = unit;
                                break;
                            }
                        }
                    }
                }
                if (selectedUnit != null && input.isPressed(1048576)) {
                    subState = 1;
                }
            } else if (subState == 1) {
                // While a unit is followed, the cursor sits 26 pixels above it (-52 + 8 + 18) and
                // the camera is fitted with 200 in place of the 100 used in updateCamera. Input
                // 1048576 opens the unit's screen.
                if (selectedUnit != null) {
                    game.player.seats.x = (int) selectedUnit.posX * 4096;
                    game.player.seats.y = ((int) selectedUnit.posY - 52 + 8 + 18) * 4096;
                    Colors.fit(cameraPos, game.player.seats, viewWidth(), viewHeight(), 200);
                    if (input.isPressed(1048576)) {
                        return openScreen(MenuScreen.createFromUnit(selectedUnit));
                    }
                } else {
                    selectedUnit = null;
                    subState = 0;
                    updateCamera(false);
                }
            }
            step = 18;
            // Input 1048576 acts on the cursor: the fixed markers first, then the building under
            // the cursor. A building with pointerPos set and one still under construction
            // (progressMax not 0) each show a fixed message, the second naming the building title.
            if (input.isPressed(1048576)) {
                if (fitHasMarker(0)) {
                    return openScreen(MenuScreen.createPost());
                }
                if (fitHasMarker(4)) {
                    try {
                        MenuScreen.openMenu(MenuScreen.SPACE, (MenuScreen) null);
                    } catch (Exception e) {}
                } else {
                    int tx = cursorPos.x;
                    int ty = cursorPos.y;
                    step = 19;
                    Cell cell = game.cellAt(tx, ty);
                    step = 20;
                    MenuScreen made = null;
                    select: {
                        if (cell != null) {
                            step = 21;
                            Point base = game.board.originOf(tx, ty);
                            step = 22;
                            if (base != null) {
                                step = 23;
                                Stage type = game.board.cells[base.y][base.x].getType();
                                Cell building = game.board.cells[base.y][base.x];
                                step = 24;
                                if (building.pointerPos != null) {
                                    made = MenuScreen.createOption("\u64a4\u53bb\u4e2d\u3067\u3059\n\u5b8c\u4e86\u307e\u3067\u304a\u307e\u3061\u304f\u3060\u3055\u3044",
                                            0);
                                } else {
                                    step = 25;
                                    if (building.progressMax != 0) {
                                        made = MenuScreen.createOption(GameState.formatText("<0>\u3092\n\u5efa\u7bc9\u4e2d\u3067\u3059", building.getType().title), 0);
                                    } else {
                                        step = 26;
                                        // Building kinds 0, 5 and 6 open their own screens. Kind 2
                                        // handles its two single-tile spots; elsewhere on it a
                                        // patrol screen opens only when both board totals are
                                        // positive, and script 54 runs otherwise. Kind 2 matches
                                        // none of the later kind tests, so that path opens
                                        // nothing.
                                        if (type.kind == 0) {
                                            made = MenuScreen.createBuild(building);
                                        } else if (type.kind == 5) {
                                            made = MenuScreen.createHousing(building);
                                        } else if (type.kind == 6) {
                                            made = MenuScreen.createField(building);
                                        } else {
                                            if (type.kind == 2) {
                                                int dx = tx - base.x;
                                                int dy = ty - base.y;
                                                if (dx == 1 && dy == 0) {
                                                    made = MenuScreen.createPost();
                                                    break select;
                                                }
                                                if (dx == 1 && dy == 3) {
                                                    MenuScreen.openMenu(MenuScreen.SPACE, (MenuScreen) null);
                                                    break select;
                                                }
                                                if (game.board.collectedTotal > 0 && game.board.populationTotal > 0) {
                                                    made = MenuScreen.createPatrol();
                                                    break select;
                                                }
                                                GameState.runScriptText(54, "");
                                            }
                                            if (type.kind == 3) {
                                                made = MenuScreen.createLab(building);
                                            } else if (type.kind == 8) {
                                                made = MenuScreen.createRanch(building);
                                            } else if (type.kind == 1) {
                                                made = MenuScreen.createFactory(building);
                                            } else if (type.kind == 10) {
                                                made = MenuScreen.createShop(building);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (made != null) {
                        return openScreen(made);
                    }
                }
            }
        } else if (mode == 1) {
            // Map view: scroll on pass 0 only. Key 3 returns to the board and key 19 opens the
            // current town. Input 1048576 opens the town under the cursor, found by
            // findHoveredTile.
            step = 27;
            if (frameNo == 0) {
                updateCamera(true);
            }
            step = 28;
            if (GameState.isMenuKeyPressed(3)) {
                setMode(0);
                return true;
            }
            if (GameState.isMenuKeyPressed(19)) {
                return openScreen(MenuScreen.createFromTown(game.player.getCurrentTown()));
            }
            step = 29;
            if (input.isPressed(1048576)) {
                step = 30;
                SaveData hovered = findHoveredTile();
                if (hovered != null) {
                    return openScreen(MenuScreen.createFromTown(game.towns[hovered.townIndex]));
                }
                step = 31;
            }
        } else if (mode != 2) {
            // Mode 3 stays in the swap flow until updateSwap reports it is done or canceled. Mode
            // 4 only updates the towns, and mode 5 only runs pending scripts.
            if (mode == 3) {
                if (updateSwap()) {
                    setMode(0);
                }
            } else if (mode == 4) {
                for (int i = 0; i < game.towns.length; i++) {
                    game.towns[i].update();
                }
            } else if (mode == 5) {
                if (GameState.runPendingScripts(targetMode)) {
                    return true;
                }
            }
        }
        // Simulation order for the board and map: effects, board, tutorial check, player, towns,
        // then every unit thinks before any unit updates.
        if (mode == 0 || mode == 1) {
            step = 32;
            game.updateEffects();
            step = 33;
            game.board.update();
            step = 331;
            // The tutorial step advances once the year and month pass their thresholds (calendar[4]
            // above 15, calendar[3] at least 4). The save flag and step are cleared before triggering, so
            // the event fires only once.
            if (game.player.isTutorialActive() && game.player.tutorialStep == 1 && 15 < game.player.calendar[4] && 4 <= game.player.calendar[3]) {
                game.saveData.ints[13] = 0;
                game.player.tutorialStep = 0;
                if (GameState.runScriptText(28, "15")) {
                    return true;
                }
            }
            step = 34;
            game.player.update();
            step = 35;
            for (int i = 0; i < game.towns.length; i++) {
                game.towns[i].update();
            }
            step = 36;
            for (int i = game.humans.size() - 1; i >= 0; i--) {
                ((Human) game.humans.elementAt(i)).think();
            }
            step = 37;
            for (int i = game.humans.size() - 1; i >= 0; i--) {
                ((Human) game.humans.elementAt(i)).update();
            }
            // Finished units are removed walking backwards, so removeElementAt does not shift
            // entries still to be checked. A removed unit is dropped from the selection first so
            // no stale reference is kept.
            step = 38;
            for (int i = game.humans.size() - 1; i >= 0; i--) {
                Human unit = (Human) game.humans.elementAt(i);
                if (unit.isFinished()) {
                    if (selectedUnit == unit) {
                        selectedUnit = null;
                    }
                    game.humans.removeElementAt(i);
                }
            }
            step = 39;
            GameState.updateMessageQueue();
            // capWarned re-arms whenever collectedTotal is below populationTotal. The cap message
            // is then shown once each time collectedTotal reaches populationTotal.
            if (capWarned && game.board.populationTotal > 0 && game.board.collectedTotal > 0 && game.board.collectedTotal == game.board.populationTotal) {
                capWarned = false;
                game.addPendingEvent(0,
                        "\u30ab\u30a4\u30ed\u304f\u3093\u306e\u6570\u304c\u6700\u5927\u306b\u306a\u308a\u307e\u3057\u305f\u3002");
            } else if (game.board.populationTotal > 0 && game.board.collectedTotal != game.board.populationTotal) {
                capWarned = true;
            }
            step = 40;
        }
        return false;
    }

    /**
     * Scales a coordinate laid out for a 240-pixel panel to the visible panel width. Example:
     * width 320 and margin 0 give 320 * 100 / 240 = 133 in integer division, so 64 becomes 133 *
     * 64 / 100 = 85.
     */
    private int scaleWidth(int value) {
        return (screen.getViewWidth() - screen.sideMargin() * 2) * 100 / 240 * value / 100;
    }

    /**
     * Keeps a coordinate at the same distance from the right edge as in the 240-pixel layout.
     * Example: a visible width of 320 turns 167 into 320 - 73 = 247; at width 240 it is returned
     * as it is.
     */
    private int alignRight(int x) {
        int visible = screen.getViewWidth() - screen.sideMargin() * 2;
        return visible != 240 ? visible - (240 - x) : x;
    }

    /**
     * Moves the camera by whole world pixels, clamps it to the limits set by computeBounds, then
     * puts the cursor at the view centre (lowered by screenRect.y), so the cursor always follows a
     * pan.
     */
    private void panBy(int dx, int dy) {
        cameraPos.x += dx * 4096;
        cameraPos.y += dy * 4096;
        Colors.clamp(cameraPos, viewWidth(), viewHeight());
        centerOn(cameraPos.x + viewWidth() / 2 * 4096, cameraPos.y + viewHeight() / 2 * 4096 + screenRect.y * 4096);
    }

    /**
     * Clamps the zoom to minZoom()..200 and pans by half the change in view size so the centre
     * stays fixed. Example on a 240-pixel view: 100 to 200 shrinks the width from 240 to 120 and
     * pans right by 60. The ground cache is reset because the scale changed.
     */
    private void setZoom(int value) {
        zoomRange[0] = minZoom();
        zoomRange[1] = 200;
        int clamped = GameState.clamp(value, zoomRange[0], zoomRange[1]);
        if (clamped != zoom) {
            int oldWidth = viewWidth();
            int oldHeight = viewHeight();
            zoom = clamped;
            panBy(-(viewWidth() - oldWidth) / 2, -(viewHeight() - oldHeight) / 2);
            resetDrawCache();
        }
    }

    /**
     * Tests whether the town pointer lies in a 55 by 58 box whose corner is 10 pixels right of and
     * 42 above the isometric spot one column right and edge rows down from the board cursor.
     */
    private boolean fitHasMarker(int edge) {
        int bx = (game.board.cursor.x + 1) * 30 - (game.board.cursor.y + edge) * 30;
        int by = (game.board.cursor.y + edge) * 15 + (game.board.cursor.x + 1) * 15;
        return MathUtils.isInsideInclusive(townPointer().x / 4096, townPointer().y / 4096, bx + 10, by - 42, 55, 58);
    }

    public static int maxZoom() {
        return 200;
    }

    private int minZoom() {
        // Smallest zoom: 75 on screens wider than 240 pixels and 60 otherwise. render sizes the
        // offscreen images for zoom 60, which covers the largest world area either limit can show.
        return screen.getViewWidth() > 240 ? 75 : 60;
    }

    private int viewWidth() {
        // World pixels visible across the viewport. Example: a 240-pixel view at zoom 120 shows
        // 240 * 100 / 120 = 200 world pixels.
        return (screen.getViewWidth() - screenRect.x) * 100 / zoom;
    }

    private int viewHeight() {
        return (screen.getViewHeight() - screenRect.y) * 100 / zoom;
    }

    /**
     * During a touch in modes 0 and 1 these return the point captured at touch-down instead of the
     * live cursor, so hit tests and hints stay where the finger went down.
     */
    private Point mapPointer() {
        return focusOverride != null ? focusOverride : game.player.counter;
    }

    private Point townPointer() {
        return focusOverride != null ? focusOverride : game.player.seats;
    }

    private Point pointerTile() {
        return focusTile != null ? focusTile : cursorPos;
    }

    /**
     * Returns the unit of category 2 whose hit box holds the board cursor, using the same box as
     * the hover test in runFrame. It searches from the end of game.humans, so later entries win
     * when boxes overlap.
     */
    private Human findUnitAt() {
        int tx = game.player.seats.x / 4096;
        int ty = game.player.seats.y / 4096;
        int[] region = game.figureSprites.sprites[0].getPart(0, 0);
        for (int i = game.humans.size() - 1; i >= 0; i--) {
            Human unit = (Human) game.humans.elementAt(i);
            if (unit.category == 2) {
                int hitX = (int) unit.posX + region[6];
                int hitY = (int) unit.posY + region[7];
                int hitW = region[4];
                int hitH = region[5];
                if (hitX <= tx && tx < hitX + hitW && hitY <= ty && ty < hitY + hitH) {
                    return unit;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first grid tile, row by row, whose town sprite box holds the map pointer. Only
     * tiles with state 0 and a town with spriteIndex >= 0 count. The box is widened by a quarter
     * of the sprite size on each side and offset by (-10, -5) like the drawn sprite. Example: a 40
     * by 20 sprite gives a 60 by 30 box.
     */
    private SaveData findHoveredTile() {
        for (int ty = 0; ty < game.grid.length; ty++) {
            for (int tx = 0; tx < game.grid[ty].length; tx++) {
                SaveData tile = game.grid[ty][tx];
                if (tile.state == 0) {
                    Town town = game.towns[tile.townIndex];
                    if (town.spriteIndex >= 0) {
                        int[] region = game.mapSprites.sprites[2].getPart(town.spriteIndex, 0);
                        int padX = region[4] / 4;
                        int padY = region[5] / 4;
                        int left = town.posX + region[6] - 10 - padX;
                        int headY = town.posY + region[7];
                        int top = town.offsetY + headY - 5 - padY;
                        int width = padX * 2 + region[4];
                        int height = region[5] + padY * 2;
                        if (MathUtils.isInsideInclusive(mapPointer().x / 4096, mapPointer().y / 4096, left, top, width, height)) {
                            return tile;
                        }
                    }
                }
            }
        }
        return null;
    }

    @Override
    public final int resolveRange(int high, int low) {
        return super.resolveRange(high, low);
    }

    /**
     * Switches the view and resets per-mode state: draw caches, selection, swap state, prompt and
     * soft-key labels. mode is set before screenRect, computeBounds and updateCamera because all
     * three branch on it, and computeBounds runs before updateCamera because the clamp reads
     * mapBounds.
     */
    public final void setMode(int newMode) {
        lastDrawX = Integer.MAX_VALUE;
        lastDrawY = Integer.MAX_VALUE;
        lastSnap = new Point(Integer.MIN_VALUE, Integer.MIN_VALUE);
        redrawNeeded = true;
        selectedUnit = null;
        selectStep = 0;
        swapTarget = null;
        messageBox = null;
        int[] row = modeLabels[newMode];
        if (row != null) {
            int first = row[0];
            int second = row[1];
            input.setLabels(GameState.MENU_LABELS[first], GameState.MENU_LABELS[second]);
        }
        int oldMode = mode;
        mode = newMode;
        if (mode == 0 || mode == 3 || mode == 5) {
            screenRect.set(0, 22, panelX, panelY + 0);
        }
        if (mode == 1 || mode == 4) {
            screenRect.set(0, 22, sideX, sideY);
        }
        computeBounds();
        updateCamera(true);
        // Coming back from the map, the cursor goes to the next spawn spot of the cell one row
        // below the first type-2 cell, so at least one such cell must exist. Entering the map puts
        // its cursor on the player's position. Both paths refresh the bars and change the music.
        if (mode == 0 && oldMode == 1) {
            Cell home = (Cell) game.board.cellsOfType(2).elementAt(0);
            Point anchor = game.board.cells[home.row + 1][home.col].nextSpawnPos();
            game.player.seats.x = anchor.x * 4096;
            game.player.seats.y = anchor.y * 4096;
            updateCamera(false);
            game.gameForm.refresh(false);
            game.playBgm(mode);
        } else if (mode == 1) {
            game.player.counter.x = game.player.position.x;
            game.player.counter.y = game.player.position.y;
            updateCamera(false);
            game.gameForm.refresh(false);
            game.playBgm(mode);
        }
        game.board.setViewport(this, cameraPos.x / 4096, (cameraPos.y + game.viewOffsetY * 4096) / 4096, screenRect.width, screenRect.height);
        resetDrawCache();
    }

    /**
     * Draws one frame. World content goes into gameState.offscreenCanvas at world scale, and that
     * region is then scaled by zoom into screenRect. The board and map views each have their own
     * branch, and both restore screenRect and blit in a finally block even if drawing throws.
     */
    @Override
    public final void render(Colors g) {
        phase = 2;
        step = 0;
        super.render(g);
        if (mode == 0 || mode == 3 || mode == 5) {
            panelX = screen.getViewWidth() + 0;
            panelY = screen.getViewHeight() - 22 + 0;
            screenRect.set(0, 22, panelX, panelY);
        } else if (mode == 1 || mode == 4) {
            sideX = screen.getViewWidth() + 0;
            sideY = screen.getViewHeight() - 22;
            screenRect.set(0, 22, sideX, sideY);
        }
        // A zoom outside minZoom()..240, as after a screen resize, is pulled back through setZoom,
        // which also applies its own 200 cap.
        int clampedZoom = GameState.clamp(zoom, minZoom(), 240);
        if (clampedZoom != zoom) {
            setZoom(clampedZoom);
        }
        try {
            // Both images cover the view at zoom 60 plus one pixel. Example: 240 by 320 gives 401
            // by 534. They are made again together when the size changes, cleared to black, and
            // the ground cache is reset since the back buffer's content is gone.
            int bufferW = screen.getViewWidth() * 100 / 60 + 1;
            int bufferH = screen.getViewHeight() * 100 / 60 + 1;
            if (gameState.offscreen == null || gameState.offscreen.getWidth() != bufferW || gameState.offscreen.getHeight() != bufferH) {
                if (gameState.offscreen != null) {
                    gameState.offscreenCanvas.dispose();
                    gameState.offscreen.dispose();
                    gameState.backCanvas.dispose();
                    gameState.backBuffer.dispose();
                }
                gameState.offscreen = Image.create(bufferW, bufferH);
                gameState.offscreenCanvas = gameState.offscreen.getGraphics();
                gameState.offscreenCanvas.setColor(0, 0, 0);
                gameState.offscreenCanvas.fillRect(0.0F, 0.0F, bufferW, bufferH);
                gameState.backBuffer = Image.create(bufferW, bufferH);
                gameState.backCanvas = gameState.backBuffer.getGraphics();
                gameState.backCanvas.setColor(0, 0, 0);
                gameState.backCanvas.fillRect(0.0F, 0.0F, bufferW, bufferH);
                resetDrawCache();
            }
            if (mode == 0 || mode == 3 || mode == 5) {
                if (GameState.isFocused(this) || mode == 3) {
                    if (screen.hasFeature(17)) {
                        InputPanel.drawBackground(g, 17, -1000, -1000, 2000, 2000, 0, Skins.standard().alpha(40));
                    } else {
                        InputPanel.drawBackground(g, 17, screenRect.x, screenRect.y, screenRect.width, screenRect.height, 0, Skins.standard());
                    }
                    if (mode == 0) {
                        InputPanel.drawBackground(g, 4, screenRect.x, -200, screenRect.width, screenRect.y + 200 + 10, 22, Skins.sized(32));
                    }
                }
                step = 1;
                boolean resized;
                // onEnter sets lastViewW and lastViewH to -1, so the first frame after entering
                // always takes this branch, refits the cursor and repaints both bars.
                if (gameState.lastViewW == screen.getViewWidth() && gameState.lastViewH == screen.getViewHeight()) {
                    resized = false;
                } else {
                    gameState.lastViewW = screen.getViewWidth();
                    gameState.lastViewH = screen.getViewHeight();
                    panBy(0, 0);
                    resized = true;
                }
                // The host clears the screen before every frame, so the bars are repainted each frame.
                forceRedraw = true;
                redrawNeeded = true;
                drawTopBar(g, game.transitionTiles != null || resized);
                drawSidePanel(g, false, game.transitionTiles != null || resized);
                // screenRect holds the screen size outside this block and the world-sized view
                // inside it. The saved values are put back in the finally block before the scaled
                // blit.
                int blitW = screenRect.width;
                int blitH = screenRect.height;
                Colors canvas = g;
                try {
                    canvas = renderer.begin(gameState.offscreenCanvas);
                    screenRect.width = viewWidth();
                    screenRect.height = viewHeight();
                    step = 2;
                    canvas.setClip((float) screenRect.x, (float) screenRect.y, (float) screenRect.width, (float) (screenRect.height + 0));
                    step = 3;
                    // Without a cached ground the far background is drawn straight into the frame.
                    // It moves at one sixth of the camera speed across and one third vertically;
                    // its y is held at -136 or more, then shifted by game.player.smoothedDir and
                    // capped at -44. Example: camera x 1000 gives (-1000 - 510) / 6 = -251 before
                    // subtracting progressPoint.
                    if (!game.groundCached) {
                        if (game.saveData.ints[14] == 0) {
                            int farX = (-(cameraPos.x / 4096) - 510) / 6;
                            int farY = (-(cameraPos.y / 4096) - 40) / 3;
                            int offX = farX - game.player.progressPoint.x / 4096;
                            int offY = farY - game.player.progressPoint.y / 4096;
                            int sx = offX * 100 / zoom;
                            int sy = offY * 100 / zoom;
                            int clampedY = sy < -136 ? -136 : sy;
                            int sky = game.player.smoothedDir / 4096;
                            int rowY = clampedY + screenRect.y - sky;
                            if (-44 < rowY) {
                                rowY = -44;
                            }
                            drawRow(canvas, screenRect.x + sx % 240, rowY, 0);
                            drawRow(canvas, screenRect.x + sx % 240, rowY, 1);
                        } else {
                            canvas.setColor(29, 41, 118);
                            canvas.fillRect(screenRect.x, screenRect.y, screenRect.width, screenRect.height);
                        }
                    }
                    step = 4;
                    canvas.resetClip();
                    game.board.setViewport(this, cameraPos.x / 4096, (cameraPos.y + game.viewOffsetY * 4096) / 4096, screenRect.width, screenRect.height);
                    // With saveData.ints[14] at 0 the whole back buffer (background row plus
                    // ground) is redrawn only when the camera moved since the last redraw, and
                    // then copied into the frame.
                    if (game.saveData.ints[14] == 0) {
                        if (game.groundCached) {
                            if (lastDrawX != cameraPos.x || lastDrawY != cameraPos.y) {
                                lastDrawX = cameraPos.x;
                                lastDrawY = cameraPos.y;
                                Colors.clearOrigin(canvas);
                                if (game.saveData.ints[14] == 0) {
                                    int farX = (-(cameraPos.x / 4096) - 510) / 6;
                                    int farY = (-(cameraPos.y / 4096) - 40) / 3;
                                    int offX = farX - game.player.progressPoint.x / 4096;
                                    int offY = farY - game.player.progressPoint.y / 4096;
                                    int clampedY = offY < -136 ? -136 : offY;
                                    Colors back = gameState.backCanvas;
                                    int left = screenRect.x;
                                    drawRow(back, offX % 240 + left, clampedY + screenRect.y - game.player.smoothedDir / 4096, 0);
                                } else {
                                    gameState.backCanvas.setColor(29, 41, 118);
                                    gameState.backCanvas.fillRect(screenRect.x, screenRect.y, screenRect.width, screenRect.height);
                                }
                                Colors.setOrigin(cameraPos.x, cameraPos.y + game.viewOffsetY * 4096);
                                Colors.applyOrigin(gameState.backCanvas);
                                game.board.drawGround(gameState.backCanvas);
                                Colors.clearOrigin(gameState.backCanvas);
                            }
                            Colors.clearOrigin(canvas);
                            canvas.drawRegion(gameState.backBuffer, 0.0F, screenRect.y, screenRect.x, screenRect.y, screenRect.width, screenRect.height);
                        }
                    } else {
                        // In the other setting the ground is updated in strips. lastSnap is
                        // invalidated whenever the top screen is not in mode 2 or the ground is
                        // not cached, which forces a full repaint on the next cached frame.
                        if (engine.top().getMode() != 2) {
                            lastSnap.x = Integer.MIN_VALUE;
                            lastSnap.y = Integer.MIN_VALUE;
                        }
                        if (!game.groundCached) {
                            lastSnap.x = Integer.MIN_VALUE;
                            lastSnap.y = Integer.MIN_VALUE;
                        } else {
                            // Only the strips uncovered by scrolling are redrawn into the back buffer.
                            int[][] rects = clipRects;
                            int count;
                            if (lastSnap.x == Integer.MIN_VALUE && lastSnap.y == Integer.MIN_VALUE) {
                                Colors.clearOrigin(gameState.backCanvas);
                                gameState.backCanvas.setColor(Colors.rgb(29, 41, 118));
                                gameState.backCanvas.fillRect(screenRect.x, screenRect.y, screenRect.width, screenRect.height);
                                rects[0][0] = screenRect.x;
                                rects[0][1] = screenRect.y;
                                rects[0][2] = screenRect.width;
                                rects[0][3] = screenRect.height;
                                count = 1;
                            } else {
                                // shift is the old camera position minus the new one in whole
                                // pixels. The existing image is moved by that amount and only the
                                // strip it uncovers is repainted. Example: the camera moving 5
                                // pixels right gives shiftX -5, and the strip is the 5-pixel
                                // column at the right edge.
                                int shiftX = lastSnap.x / 4096 - cameraPos.x / 4096;
                                int shiftY = lastSnap.y / 4096 - (cameraPos.y + game.viewOffsetY * 4096) / 4096;
                                if (shiftX != 0 || shiftY != 0) {
                                    Colors.clearOrigin(gameState.backCanvas);
                                    gameState.backCanvas.copyArea(GameState.max(screenRect.x - shiftX, screenRect.x), GameState.max(screenRect.y - shiftY, screenRect.y),
                                            GameState.min(screenRect.width - shiftX, screenRect.width), GameState.min(screenRect.height - shiftY, screenRect.height), shiftX, shiftY);
                                }
                                if (shiftX > 0) {
                                    rects[0][0] = screenRect.x;
                                    rects[0][1] = screenRect.y;
                                    rects[0][2] = shiftX;
                                    rects[0][3] = screenRect.height;
                                    count = 1;
                                } else if (shiftX < 0) {
                                    rects[0][0] = screenRect.x + screenRect.width + shiftX;
                                    rects[0][1] = screenRect.y;
                                    rects[0][2] = -shiftX;
                                    rects[0][3] = screenRect.height;
                                    count = 1;
                                } else {
                                    count = 0;
                                }
                                if (shiftY > 0) {
                                    rects[count][0] = screenRect.x;
                                    rects[count][1] = screenRect.y;
                                    rects[count][2] = screenRect.width;
                                    rects[count][3] = shiftY;
                                    count++;
                                } else if (shiftY < 0) {
                                    rects[count][0] = screenRect.x;
                                    rects[count][1] = screenRect.y + screenRect.height + shiftY;
                                    rects[count][2] = screenRect.width;
                                    rects[count][3] = -shiftY;
                                    count++;
                                }
                            }
                            Colors.clearOrigin(gameState.backCanvas);
                            for (int i = 0; i < count; i++) {
                                int[] rect = rects[i];
                                gameState.backCanvas.setClip((float) rect[0], (float) rect[1], (float) rect[2], (float) rect[3]);
                                gameState.backCanvas.setColor(Colors.rgb(29, 41, 118));
                                gameState.backCanvas.fillRect(screenRect.x, screenRect.y, screenRect.width, screenRect.height);
                                Colors.setOrigin(cameraPos.x, cameraPos.y + game.viewOffsetY * 4096);
                                Colors.applyOrigin(gameState.backCanvas);
                                game.board.drawGround(gameState.backCanvas);
                                Colors.clearOrigin(gameState.backCanvas);
                                gameState.backCanvas.resetClip();
                            }
                            lastSnap.x = cameraPos.x;
                            lastSnap.y = cameraPos.y + game.viewOffsetY * 4096;
                            Colors.clearOrigin(canvas);
                            canvas.drawRegion(gameState.backBuffer, 0.0F, screenRect.y, screenRect.x, screenRect.y, screenRect.width, screenRect.height);
                        }
                    }
                    // From here on drawing uses world coordinates with the camera as origin.
                    // Buildings and overlay go first, then the queued unit and message draws,
                    // which sortActionQueue orders before drawPendingActions.
                    Colors.setOrigin(cameraPos.x, cameraPos.y + game.viewOffsetY * 4096);
                    Colors.applyOrigin(canvas);
                    step = 5;
                    game.resetActionQueue();
                    step = 13;
                    step = 14;
                    game.board.drawBuildings(canvas);
                    game.board.drawOverlay(canvas);
                    step = 15;
                    for (int i = 0; i < game.humans.size(); i++) {
                        Human unit = (Human) game.humans.elementAt(i);
                        unit.animate();
                        // Only units in mode 0 are queued. Categories 0 and 2 pass their display y
                        // minus 10 and their animation frame, and an effect overlay is queued 26
                        // pixels up with Integer.MAX_VALUE in that same y slot.
                        if (unit.mode == 0) {
                            if (unit.category != 0 && unit.category != 2) {
                                game.queueAction(5, i, unit.getDisplayY(), unit.getDisplayX(), unit.getDisplayY(), 0, unit.typeId, -1);
                            } else {
                                int frameOffset = unit.animFrame + 0;
                                game.queueAction(3, i, unit.getDisplayY() - 10, unit.getDisplayX(), unit.getDisplayY(), frameOffset, unit.typeId, -1);
                                if (unit.effectAnim >= 0) {
                                    game.queueAction(11, 0, Integer.MAX_VALUE, unit.getDisplayX(), unit.getDisplayY() - 26, 0, unit.effectAnim, -1);
                                }
                            }
                        }
                    }
                    game.queueMessageDraws();
                    step = 16;
                    game.sortActionQueue();
                    step = 17;
                    game.drawPendingActions(canvas);
                    step = 18;
                    if (mode == 0) {
                        drawHints(canvas);
                        // The selected unit gets a marker 44 pixels above its display point (-52 +
                        // 8); otherwise the cursor icon is drawn while the cursor is shown.
                        if (selectedUnit != null) {
                            game.iconSprites.draw(canvas, selectedUnit.getDisplayX() - 4, selectedUnit.getDisplayY() - 52 + 8, 19);
                        } else if (idleTicks < 32 || mode == 5) {
                            game.iconSprites.draw(canvas, townPointer().x / 4096, townPointer().y / 4096, 9);
                        }
                    } else if (mode == 3) {
                        // In swap mode every swappable cell except the first pick gets a frame.
                        // The picked building blinks as a preview at the cursor, and the cursor
                        // frame and icon are always drawn.
                        Vector cells = gameState.board.swappableCells();
                        for (int i = 0; i < cells.size(); i++) {
                            Cell cell = (Cell) cells.elementAt(i);
                            if (swapTarget != cell) {
                                int px = cell.col * 30 - cell.row * 30;
                                int py = cell.col * 15 + cell.row * 15;
                                game.uiSprites.draw(canvas, px - 30, py, 3);
                            }
                        }
                        if (swapTarget != null && selectHold.isOn()) {
                            int cursorX = cursorPos.x * 30 - cursorPos.y * 30;
                            int cursorY = cursorPos.y * 15 + cursorPos.x * 15;
                            swapTarget.getType().draw(canvas, cursorX, cursorY - 30);
                        }
                        int cpx = cursorPos.x * 30 - cursorPos.y * 30;
                        int cpy = cursorPos.y * 15 + cursorPos.x * 15;
                        game.uiSprites.draw(canvas, cpx, cpy, 1);
                        game.iconSprites.draw(canvas, game.player.seats.x / 4096, game.player.seats.y / 4096, 9);
                    }
                    step = 21;
                    game.drawEffects(canvas);
                    step = 22;
                    canvas.resetClip();
                    Colors.clearOrigin(canvas);
                } finally {
                    renderer.end(canvas);
                    screenRect.width = blitW;
                    screenRect.height = blitH;
                    g.resetClip();
                    // Scales the world-sized region of the offscreen image into the screen
                    // viewport. Example: at zoom 120 a 200-pixel-wide region fills 240 screen
                    // pixels.
                    g.drawRegionScaled(gameState.offscreen, screenRect.x, screenRect.y, screenRect.width, screenRect.height, screenRect.x, screenRect.y, viewWidth(), viewHeight());
                }
                g.setClip((float) screenRect.x, (float) screenRect.y, (float) screenRect.width, (float) (screenRect.height + 0));
                // While an edge-scroll hold is active, arrows around the cursor tile stay opaque
                // for 20 frames and then fade through Easing.interpolate from 255 to 0. The edge
                // bands drawn below match the 24-pixel bands tested in updateCamera, with the
                // bottom band 22 pixels higher.
                if (mode == 3 && screen.hasFeature(17) && !canceled && tapped) {
                    pulse++;
                    int vx = screenRect.x;
                    int vy = screenRect.y;
                    int vw = screenRect.width;
                    int vh = screenRect.height;
                    int blinkAlpha = 255;
                    if (pulse > 20) {
                        blinkAlpha = Easing.interpolate(255, 0, 20, pulse - 20, 0);
                    }
                    if (blinkAlpha > 0) {
                        g.setAlpha(1, blinkAlpha);
                        int[] tile = {cursorPos.x, cursorPos.y};
                        int[] tilePos = gameState.tileToScreen(tile[0], tile[1]);
                        // Converts the tile's world position to screen pixels: subtract the
                        // camera, scale by zoom / 100 and add the viewport corner.
                        int tx = vx + (tilePos[0] + 30 - cameraPos.x / 4096) * zoom / 100;
                        int ty = vy + (tilePos[1] + 15 - cameraPos.y / 4096) * zoom / 100;
                        gameState.uiSprites.draw(g, tx + 60, ty - 30, 54, 0);
                        gameState.uiSprites.draw(g, tx + 60, ty + 30, 54, 1);
                        gameState.uiSprites.draw(g, tx - 60, ty + 30, 54, 2);
                        gameState.uiSprites.draw(g, tx - 60 - 2, ty - 30 - 7, 54, 3);
                        g.resetAlpha();
                    }
                    int pointerX = screen.pointerX;
                    int pointerY = screen.pointerY;
                    int maxH = vh - 22;
                    if (pointerY < vy + 24) {
                        GameState.drawSpriteSized(g, vx, vy, gameState.uiSprites.sprites[56], 0, vw, -1);
                        gameState.uiSprites.draw(g, vw / 2 + vx, vy, 55, 0);
                    }
                    if (pointerX > vx + vw - 24) {
                        GameState.drawSpriteSized(g, vx + vw, vy, gameState.uiSprites.sprites[56], 1, -1, maxH);
                        gameState.uiSprites.draw(g, vx + vw, maxH / 2 + vy, 55, 1);
                    }
                    if (pointerY > vy + maxH - 24) {
                        GameState.drawSpriteSized(g, vx, vy + maxH, gameState.uiSprites.sprites[56], 2, vw, -1);
                        gameState.uiSprites.draw(g, vw / 2 + vx, vy + maxH, 55, 2);
                    }
                    if (pointerX < vx + 24) {
                        GameState.drawSpriteSized(g, vx, vy, gameState.uiSprites.sprites[56], 3, -1, maxH);
                        gameState.uiSprites.draw(g, vx, maxH / 2 + vy, 55, 3);
                    }
                }
                g.resetClip();
                step = 23;
                // Captions the building under the pointer with its title. Kind 2 uses a fixed
                // caption at its (1, 0) spot.
                if (idleTicks < 32) {
                    Point originTile = game.board.originOf(pointerTile().x, pointerTile().y);
                    if (originTile != null && game.stages[game.board.cells[originTile.y][originTile.x].typeIndex].cursorMode == 0) {
                        String hint = game.board.cells[originTile.y][originTile.x].getType().title;
                        if (game.board.cells[originTile.y][originTile.x].getType().kind == 2) {
                            int hdx = pointerTile().x - originTile.x;
                            int hdy = pointerTile().y - originTile.y;
                            if (hdx == 1 && hdy == 0) {
                                hint = "\u30dd\u30b9\u30c8";
                            }
                        }
                        GameState.drawCaption(g, hint, screenRect.y);
                    }
                }
                step = 24;
                if (showHud) {
                    try {
                        // The HUD keeps a 240-pixel layout shifted to the right edge of the
                        // screen.
                        g.translate(screen.getViewWidth() - 240, 0);
                        if (game.saveData.ints[14] == 0) {
                            g.setBlend(1, 255, 48);
                        }
                        game.iconSprites.draw(g, 147.0F, screenRect.y, 48, 0);
                        if (game.saveData.ints[14] == 0) {
                            g.setBlend(0, 255, 0);
                        }
                        // The supply icon is drawn steadily at 10 percent of 2000 or more (supply
                        // 200 and up) and blinks below that. Example: supply 150 is 7 percent, so
                        // it shows only while hudTimer is on.
                        if (10 <= game.player.supply * 100 / 2000 || hudTimer.isOn()) {
                            game.iconSprites.draw(g, 151.0F, 23.0F, 49, 0);
                        }
                        // Below 1000 the two totals fit with a separator icon and a trailing icon;
                        // from 1000 on they shift right and the trailing icon is dropped.
                        if (game.board.populationTotal < 1000) {
                            game.drawNumber(g, 25, (long) game.board.collectedTotal, 195, 26, 4);
                            game.iconSprites.draw(g, 197.0F, 26.0F, 25, 13);
                            game.drawNumber(g, 25, (long) game.board.populationTotal, 227, 26, 4);
                            game.iconSprites.draw(g, 228.0F, 26.0F, 50);
                        } else {
                            game.drawNumber(g, 25, (long) game.board.collectedTotal, 200, 26, 4);
                            game.iconSprites.draw(g, 202.0F, 26.0F, 25, 13);
                            game.drawNumber(g, 25, (long) game.board.populationTotal, 239, 26, 4);
                        }
                        if (game.saveData.ints[14] == 0) {
                            g.setBlend(1, 255, 48);
                        }
                        game.iconSprites.draw(g, 147.0F, 41.0F, 48, 1);
                        if (game.saveData.ints[14] == 0) {
                            g.setBlend(0, 255, 0);
                        }
                        // Funds are capped at seven digits before drawing so the counter fits its
                        // box. The cap is written back to game.player.funds.
                        if (9999999 < game.player.funds) {
                            game.player.funds = 9999999;
                        }
                        game.drawNumber(g, 30, (long) game.player.funds, 235, 44, 4);
                        // The currency icon sits left of the funds, 10 pixels further for each
                        // digit.
                        game.iconSprites.draw(g, 223 - (int) GameState.digitCount((long) game.player.funds) * 10 - 5, 43.0F, 72);
                    } finally {
                        g.translate(0, 0);
                    }
                }
                step = 26;
                step = 27;
            } else if (mode == 1 || mode == 4) {
                if (GameState.isFocused(this)) {
                    if (screen.hasFeature(17)) {
                        InputPanel.drawBackground(g, 17, -1000, -1000, 2000, 2000, 0, Skins.standard().alpha(40));
                    } else {
                        InputPanel.drawBackground(g, 17, screenRect.x, screenRect.y, screenRect.width, screenRect.height, 0, Skins.standard());
                    }
                    if (mode == 0) {
                        InputPanel.drawBackground(g, 4, screenRect.x, -200, screenRect.width, screenRect.y + 200 + 10, 22, Skins.sized(32));
                    }
                }
                g.setColor(0, 0, 0);
                g.fillRect(screenRect.x, screenRect.y, screen.getViewWidth(), screen.getViewHeight());
                Colors.clearOrigin(g);
                boolean resized = false;
                if (gameState.lastViewW != screen.getViewWidth() || gameState.lastViewH != screen.getViewHeight()) {
                    gameState.lastViewW = screen.getViewWidth();
                    gameState.lastViewH = screen.getViewHeight();
                    panBy(0, 0);
                    resized = true;
                }
                drawTopBar(g, resized);
                int blitW = screenRect.width;
                int blitH = screenRect.height;
                Colors canvas = g;
                try {
                    canvas = renderer.begin(gameState.offscreenCanvas);
                    screenRect.width = viewWidth();
                    screenRect.height = viewHeight();
                    canvas.setClip((float) screenRect.x, (float) screenRect.y, (float) screenRect.width, (float) screenRect.height);
                    canvas.setColor(0, 0, 64);
                    canvas.fillRect(screenRect.x, screenRect.y, screenRect.width, screenRect.height);
                    int farX = (-(cameraPos.x / 4096) - 510) / 6;
                    int farY = (-(cameraPos.y / 4096) - 40) / 8;
                    int offX = GameState.min(farX, 0);
                    int offY = GameState.min(farY, 0);
                    drawSprites(canvas, game.mapSprites, 6, screenRect.x + offX % 240, offY + screenRect.y, 0, zoom);
                    Colors.setOrigin(cameraPos.x, cameraPos.y);
                    Colors.applyOrigin(canvas);
                    game.resetActionQueue();
                    for (int ty = 0; ty < game.grid.length; ty++) {
                        for (int tx = 0; tx < game.grid[ty].length; tx++) {
                            SaveData tile = game.grid[ty][tx];
                            game.mapSprites.draw(canvas, tile.posX, tile.posY, 15);
                        }
                    }
                    SaveData hovered = findHoveredTile();
                    if (hovered != null) {
                        Town town = game.towns[hovered.townIndex];
                        // The highlight uses the map's 20 by 10 isometric spacing, x = col * 20 -
                        // row * 20 and y = col * 10 + row * 10.
                        int ox = town.tileX * 20 - town.tileY * 20;
                        int rowY = town.tileY * 10;
                        int oy = town.tileX * 10 + rowY;
                        game.mapSprites.draw(canvas, ox, oy, 14);
                    }
                    for (int ty = 0; ty < game.grid.length; ty++) {
                        for (int tx = 0; tx < game.grid[ty].length; tx++) {
                            SaveData tile = game.grid[ty][tx];
                            Town town = game.towns[tile.townIndex];
                            if (town.spriteIndex >= 0) {
                                // Tiles with state 0 show the town sprite, plus an overlay when
                                // its mood is 1; other tiles show the alternate frame of sprite
                                // 13.
                                if (tile.state == 0) {
                                    game.mapSprites.draw(canvas, town.posX - 10, town.posY + town.offsetY - 5, 2, town.spriteIndex);
                                    if (town.getMood() == 1) {
                                        game.mapSprites.draw(canvas, town.posX - 10, town.posY + town.offsetY - 5, 13, 1);
                                    }
                                } else {
                                    game.mapSprites.draw(canvas, town.posX - 10, town.posY + town.offsetY - 5, 13, 0);
                                }
                            }
                        }
                    }
                    game.sortActionQueue();
                    game.drawPendingActions(canvas);
                    game.mapSprites.draw(canvas, game.player.position.x / 4096 - 8, game.player.position.y / 4096 - 19, 9);
                    if (idleTicks < 32 || mode == 4) {
                        game.iconSprites.draw(canvas, mapPointer().x / 4096, mapPointer().y / 4096, 9);
                    }
                    canvas.resetClip();
                    Colors.clearOrigin(canvas);
                } finally {
                    renderer.end(canvas);
                    screenRect.width = blitW;
                    screenRect.height = blitH;
                    g.resetClip();
                    g.drawRegionScaled(gameState.offscreen, screenRect.x, screenRect.y, screenRect.width, screenRect.height, screenRect.x, screenRect.y, viewWidth(), viewHeight());
                }
                // The minimap is drawn over the blit at (1, 22) and clipped to its frame. World
                // positions shrink by 75/1000 across and 150/1000 down, then move by (27, 25).
                // Example: a town at x 400 lands at 400 * 75 / 1000 + 27 = 57.
                g.setBlend(1, 159, 96);
                game.mapSprites.draw(g, 1.0F, 22.0F, 11);
                g.setBlend(0, 255, 0);
                int[] mapRegion = game.mapSprites.sprites[11].getPart(0, 0);
                g.setClip(1.0F, 22.0F, mapRegion[4], mapRegion[5]);
                for (int ty = 0; ty < game.grid.length; ty++) {
                    for (int tx = 0; tx < game.grid[ty].length; tx++) {
                        SaveData tile = game.grid[ty][tx];
                        if (game.towns[tile.townIndex].spriteIndex >= 0) {
                            g.setColor(255, 21, 170);
                            g.fillRect(tile.posX * 75 / 1000 + 27, tile.posY * 150 / 1000 + 25, 2.0F, 2.0F);
                        }
                    }
                }
                // The player's dot blinks with tapHold. The cursor dot is always drawn with a
                // 15-pixel square around it.
                if (tapHold.isOn()) {
                    int sx = game.player.position.x / 4096 * 75 / 1000 + 27 - 2;
                    int sy = game.player.position.y / 4096 * 150 / 1000 + 25 - 2;
                    g.setColor(187, 255, 185);
                    g.fillRect(sx, sy, 4.0F, 4.0F);
                    g.setColor(36, 255, 5);
                    g.fillRect(sx, sy, 2.0F, 2.0F);
                }
                int cx = game.player.counter.x / 4096 * 75 / 1000 + 27;
                int cy = game.player.counter.y / 4096 * 150 / 1000 + 25;
                g.setColor(113, 198, 243);
                g.fillRect(cx, cy, 2.0F, 2.0F);
                g.setColor(128, 128, 255);
                g.drawRect(cx - 6 + 1 - 2, cy - 6 + 1 - 2, 15.0F, 15.0F);
                drawSidePanel(g, false, true);
            }
            // The first queued event panel and the swap prompt are drawn just below the viewport.
            if ((mode == 0 || mode == 1) && game.pendingEvents.size() > 0) {
                ((MenuScreen) game.pendingEvents.elementAt(0)).drawPanel(g, screen.sideMargin(), screenRect.y + screenRect.height + 0, screen.getViewWidth() - screen.sideMargin());
            }
            if (mode == 3 && messageBox != null) {
                messageBox.drawPanel(g, screen.sideMargin(), screenRect.y + screenRect.height + 0, screen.getViewWidth() - screen.sideMargin());
            }
            game.drawTransition(g);
        } catch (Exception ex) {
            throw ex;
        }
        phase = -1;
    }

    /**
     * Repaints the top bar only when a shown stat, the money or the calendar[0]/25 band changed, or
     * when forced. The middle frame part is tiled to fill whatever width the two end caps leave.
     */
    public final void drawTopBar(Colors g, boolean force) {
        boolean redraw = force || forceRedraw;
        if (mode == 0) {
            InputPanel.drawFrame(g, 4, 0, 0, screen.getViewWidth(), 22, 22);
        }
        // While another screen is on top (targetMode not 2) the bar repaints on every frame.
        boolean changed = engine.top().targetMode != 2 ? true : redraw;
        if (cachedYear != game.player.calendar[4] || cachedMonth != game.player.calendar[3] || cachedWeek != game.player.calendar[2]
                || cachedMoney != game.player.getMoney() || cachedTickBand != game.player.calendar[0] / 25 || changed) {
            // The cache is updated before drawing, so the next call skips the repaint unless a
            // value changes again.
            forceRedraw = false;
            cachedYear = game.player.calendar[4];
            cachedMonth = game.player.calendar[3];
            cachedWeek = game.player.calendar[2];
            cachedMoney = game.player.getMoney();
            cachedTickBand = game.player.calendar[0] / 25;
            Sprite bar = game.iconSprites.sprites[1];
            int boxA = bar.getPart(0, 0)[4];
            int boxB = bar.getPart(1, 0)[4];
            int boxC = bar.getPart(2, 0)[4];
            // End caps 0 and 2 keep their widths, and part 1 is repeated in slices of boxB pixels
            // over what remains, with the last slice trimmed. Example: a 320-pixel screen with
            // 40-pixel caps and a 30-pixel middle leaves 240, or eight slices.
            int remain = screen.getViewWidth() - boxA - boxC;
            Image[] images = game.iconSprites.images;
            int[] cols = {0, 1, 2};
            int x = 0;
            for (int col = 0; col < cols.length; col++) {
                int[] region = game.iconSprites.sprites[1].getPart(cols[col], 0);
                if (cols[col] != 0 && cols[col] != 2) {
                    int srcW;
                    for (; remain > 0; remain -= srcW) {
                        if (remain - boxB < 0) {
                            srcW = remain;
                        } else {
                            srcW = boxB;
                        }
                        if (region[4] < srcW) {
                            srcW = region[4];
                        }
                        g.drawRegion(images[region[1]], x + 0 + region[6], region[7] + 0, region[2], region[3], srcW, region[5]);
                        x += srcW;
                    }
                } else {
                    int srcW = region[4];
                    g.drawRegion(images[region[1]], x + 0 + region[6], region[7] + 0, region[2], region[3], srcW, region[5]);
                    x += srcW;
                }
            }
            game.iconSprites.draw(g, 40.0F, 3.0F, 31, 0);
            game.iconSprites.draw(g, 71.0F, 3.0F, 31, 1);
            game.iconSprites.draw(g, 96.0F, 3.0F, 31, 2);
            game.drawNumber(g, 32, (long) game.player.calendar[4], 39, 4, 4);
            game.drawNumber(g, 32, (long) game.player.calendar[3], 69, 4, 4);
            game.drawNumber(g, 32, (long) game.player.calendar[2], 95, 4, 4);
            g.setColor(230, 246, 255);
            g.drawString(GameState.formatMoney(game.player.getMoney()), screen.getViewWidth() - 240 + 221, 4, 4);
            // A 2 by 2 marker moves down one pixel for each 25 steps of calendar[0]. Example:
            // calendar[0] 60 puts it at y 7.
            g.fillRect(111.0F, game.player.calendar[0] / 25 + 5, 2.0F, 2.0F);
        }
    }

    /**
     * Draws the 240-pixel-high panel at the bottom of the screen: hover details in the map view,
     * or the current town and travel gauge in the board view and when forced. force2 is forced on
     * while another screen is on top, which keeps repaints going under it.
     */
    public final void drawSidePanel(Colors g, boolean force, boolean force2) {
        if (engine.top().targetMode != 2) {
            force2 = true;
        }
        g.resetClip();
        int panelTop = screen.getViewHeight() - 240;
        int screenW = screen.getViewWidth();
        int margin = screen.sideMargin();
        try {
            int barW = screenW - margin * 2;
            int panelW = barW - 240;
            if (mode != 0 && !force) {
                if (mode == 1) {
                    g.translate(0, panelTop);
                    int[] strip = game.mapSprites.sprites[3].getPart(0, 0);
                    // On screens wider than 240 pixels both side margins are filled one pixel
                    // column at a time from the first column of the panel strip before the strip
                    // itself is drawn.
                    if (240 < screen.getViewWidth()) {
                        int x = 0;
                        for (int side = 0; side < 2; side++) {
                            int left = screen.sideMargin();
                            while (left > 0) {
                                int next = left - 1 < 0 ? 1 : left;
                                g.drawRegion(game.mapSprites.images[strip[1]], x, 240 - strip[5], 0, 0, 1, strip[5]);
                                left = next - 1;
                                x++;
                            }
                            x = screen.getViewWidth() - screen.sideMargin();
                        }
                    }
                    GameState.drawStrip(g, screen.sideMargin(), 240 - strip[5], screen.getViewWidth() - screen.sideMargin() * 2, game.mapSprites.sprites[3]);
                    g.translate(screen.sideMargin(), panelTop);
                    SaveData hovered = findHoveredTile();
                    int[] marker = game.mapSprites.sprites[9].getPart(0, 0);
                    int progressX = game.player.position.x / 4096;
                    int markerX = marker[6] + progressX;
                    int progressY = game.player.position.y / 4096;
                    int markerY = marker[7] + progressY;
                    int markerW = marker[4];
                    int markerH = marker[5];
                    // When the map pointer is on the player marker, the panel shows the player's
                    // state at the target town; otherwise it shows a hovered town with state 0,
                    // subject to the blocked and mood test.
                    if (MathUtils.isInsideInclusive(mapPointer().x / 4096, mapPointer().y / 4096, markerX, markerY, markerW, markerH)) {
                        g.setClip(2.0F, 188.0F, 57.0F, 50.0F);
                        game.drawMarker(g, 13, 193);
                        g.resetClip();
                        Town current = game.towns[game.player.targetIndex];
                        g.setColor(255, 255, 255);
                        int textX = scaleWidth(64);
                        if (game.player.missionState == 0) {
                            g.drawString(GameState.formatText("<0>\u306b\u6ede\u5728\u4e2d", current.name), textX, 194.0F);
                        } else if (game.player.missionState == 1) {
                            g.drawString(GameState.formatText("<0>\u3078\u79fb\u52d5\u4e2d", current.name), textX, 194.0F);
                        }
                    } else if (hovered != null && hovered.state == 0) {
                        Town town = game.towns[hovered.townIndex];
                        if ((town.blocked != 0 || town.getMood() != 1) && town.blocked == 0 && town.getMood() == 0) {
                            int originX = g.getTranslateX();
                            int originY = g.getTranslateY();
                            g.translate((barW * 100 / 240 * 52 / 100 - 52) / 2 + originX, originY);
                            g.setClip(5.0F, 190.0F, 52.0F, 47.0F);
                            if (town.spriteIndex >= 0) {
                                game.mapSprites.draw(g, 2.0F, 215.0F, 2, town.spriteIndex);
                            }
                            g.resetClip();
                            g.setColor(255, 255, 255);
                            int visitors = 0;
                            // Counts ready requests whose secondTarget is this town's districtId.
                            for (int i = 0; i < game.requests.length; i++) {
                                Request request = game.requests[i];
                                visitors = request.isReady() && request.secondTarget == town.districtId ? visitors + 1 : visitors;
                            }
                            game.iconSprites.draw(g, 8.0F, 221.0F, 87);
                            game.drawNumber(g, 25, (long) visitors, 41, 225, 4);
                            game.iconSprites.draw(g, 43.0F, 225.0F, 51);
                            g.translate(originX, originY);
                            int textX = scaleWidth(64);
                            g.drawString(town.name, textX, 194.0F);
                            game.iconSprites.draw(g, scaleWidth(62), 216.0F, 52, 1);
                            // The progress gauge gets a marker once the town reaches 100 percent.
                            // The level line and one line for each facility of kind 4 or kind 3
                            // whose status is not 1 stay right-aligned through alignRight.
                            GameState.drawGauge(g, 53, scaleWidth(96), 219, town.getProgressPercent());
                            if (100 <= town.getProgressPercent()) {
                                game.iconSprites.draw(g, scaleWidth(114), 217.0F, 83);
                            }
                            int iconX = alignRight(167);
                            game.iconSprites.draw(g, alignRight(167), 189.0F, 34, 0);
                            g.setColor(255, 255, 255);
                            g.drawString(GameState.formatCount("\u6587\u5316Lv.<0>", town.getStageNumber()), alignRight(185), 191.0F);
                            Event[] facilities = town.getFacilities();
                            for (int i = 0; i < facilities.length; i++) {
                                if (facilities[i].status != 1) {
                                    if (facilities[i].kind == 4) {
                                        game.iconSprites.draw(g, iconX, 205.0F, 34, 2);
                                        g.setColor(255, 255, 255);
                                        g.drawString("\uff7a\uff9b\uff86\uff70\u5f37\u5316", alignRight(185), 207.0F);
                                    }
                                    if (facilities[i].kind == 3) {
                                        game.iconSprites.draw(g, iconX, 222.0F, 34, 1);
                                        g.setColor(255, 255, 255);
                                        g.drawString(facilities[i].name, alignRight(185), 224.0F);
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                g.translate(screen.sideMargin(), panelTop);
                if (game.player.missionState == 1 && !force) {
                    redrawNeeded = true;
                    if (game.player.missionState == 1) {
                        // While traveling, the gauge marker eases toward progress * 215 / 100
                        // pixels, one eighth of the gap per frame, starting at the target on the
                        // first frame. Example: progress 50 gives 107 pixels, and 880640 is the
                        // 215-pixel cap in fixed point.
                        int gaugeTarget = game.player.missionProgress() * 215 / 100 * 4096;
                        if (gaugeAnim == 0) {
                            gaugeAnim = gaugeTarget;
                        }
                        int current = gaugeAnim;
                        gaugeAnim = (gaugeTarget - gaugeAnim) / 8 + current;
                        if (215 < gaugeAnim / 4096) {
                            gaugeAnim = 880640;
                        }
                    } else {
                        gaugeAnim = 0;
                    }
                    game.uiSprites.draw(g, 0.0F, 216.0F, 43);
                    game.mapSprites.draw(g, 105.0F, 219.0F, 10);
                    if (game.player.lastTarget != Integer.MIN_VALUE) {
                        Town destination = game.towns[game.player.lastTarget];
                        game.mapSprites.draw(g, 3.0F, 218.0F, 8, destination.iconFrame);
                    }
                    Town current = game.towns[game.player.targetIndex];
                    game.mapSprites.draw(g, 220.0F, 218.0F, 8, current.iconFrame);
                    game.mapSprites.draw(g, gaugeAnim / 4096 + 5, 220.0F, 9);
                } else {
                    Town mate = game.towns[game.player.targetIndex];
                    if (mate.getProgressPercent() != cachedLevel) {
                        cachedLevel = mate.getProgressPercent();
                        redrawNeeded = true;
                    }
                    // The town bar is repainted when its progress changed, when redrawNeeded was
                    // set, or when forced; after a forced paint redrawNeeded stays true so the
                    // next frame paints again.
                    if (redrawNeeded || force || force2) {
                        redrawNeeded = false;
                        if (force || force2) {
                            redrawNeeded = true;
                        }
                        gaugeAnim = 0;
                        int[] region = game.uiSprites.sprites[43].getPart(0, 0);
                        g.drawRegionScaled(game.uiSprites.images[region[1]], 0.0F, 216.0F, barW, region[5], 0, 0, region[4], region[5]);
                        g.setColor(255, 255, 255);
                        if (game.player.missionState == 2) {
                            g.drawString(GameState.formatText("<0>\u306b\u7740\u9678\u4e2d", mate.name), 28.0F, 223.0F);
                        } else {
                            g.drawString(mate.name, 28.0F, 223.0F);
                        }
                        game.mapSprites.draw(g, 3.0F, 218.0F, 8, mate.iconFrame);
                        // A forced paint shows fame at the right; otherwise an idle player
                        // (missionState 0) sees the town's progress gauge.
                        if (force) {
                            game.uiSprites.draw(g, panelW + 160, 203.0F, 52);
                            game.drawNumber(g, 55, (long) game.player.fame, panelW + 205, 226, 2);
                        } else if (game.player.missionState == 0) {
                            game.iconSprites.draw(g, 134.0F, 223.0F, 52, 1);
                            GameState.drawGauge(g, 81, 168, 224, mate.getProgressPercent());
                            if (100 <= mate.getProgressPercent()) {
                                game.iconSprites.draw(g, 187.0F, 223.0F, 83);
                            }
                        }
                    }
                }
            }
            if (mode == 4) {
                game.mapSprites.draw(g, 0.0F, screenRect.y + screenRect.height, 3);
            }
        } finally {
            g.translate(0, 0);
        }
    }

    /**
     * Starts the screen at zoom 100 with a zoom target of 120, forces the resize path and a full
     * ground redraw on the first render, enters the board view and applies the stored setting.
     * capWarned starts false so the cap message waits until the totals first differ.
     */
    @Override
    public final boolean onEnter() throws IOException {
        super.onEnter();
        zoom = 100;
        zoomTarget = 120;
        input.reset();
        gameState.lastViewH = -1;
        gameState.lastViewW = -1;
        lastDrawX = Integer.MAX_VALUE;
        lastDrawY = Integer.MAX_VALUE;
        lastSnap = new Point(Integer.MIN_VALUE, Integer.MIN_VALUE);
        setMode(0);
        messages = new Vector<>();
        app.applySetting(gameState.saveData.ints[17]);
        onKey(393216, super.resolveRange(393216, 0));
        updateCamera(false);
        capWarned = false;
        return true;
    }

    /**
     * Handles touch events from source 17 and returns false for them; any other source returns
     * true. Positions are turned into world pixels as camera + screen * 100 / zoom, and deltas are
     * scaled the same way.
     */
    @Override
    public final boolean acceptsEvent(InputEvent evt) {
        boolean forward = false;
        if (evt.info.source == 17) {
            int type = evt.action;
            int worldX = cameraPos.x / 4096 + evt.x * 100 / zoom;
            int worldY = cameraPos.y / 4096 + evt.y * 100 / zoom;
            float dx = evt.dx * 100 / zoom;
            float dy = evt.dy * 100 / zoom;
            tapPending = false;
            switch (type) {
                case 0:
                    {
                        // Touch-down clears the fling and drag history and arms a new drag; only
                        // modes 0, 1 and 3 go further.
                        touchHistory.clear();
                        cameraVel.set(0.0F, 0.0F, 0.0F);
                        dragging = true;
                        tapped = false;
                        holdTicks = 40;
                        touchX = evt.x;
                        touchY = evt.y;
                        canceled = false;
                        moved = true;
                        pulse = 0;
                        if (mode != 0 && mode != 1 && mode != 3) {
                            break;
                        }
                        if (mode == 0 || mode == 1) {
                            centerOn(worldX * 4096, worldY * 4096);
                        }
                        idleTicks = 0;
                        if (mode == 0) {
                            Human hit = findUnitAt();
                            if (hit != null) {
                                EffectManager.getInstance().spawn(screen, 2, 0, 0, null, null).payload = hit;
                            }
                        } else if (mode == 3) {
                            tapped = false;
                            Point tile = new Point();
                            GameState.screenToTile(worldX, worldY, tile, 30, 15);
                            if (cursorPos.x == tile.x && cursorPos.y == tile.y) {
                                tapped = true;
                                dragging = false;
                                renderer.pushKey(1048576);
                                touchHistory.add(new int[]{0, 0});
                            }
                        }
                        if (mode != 0 && mode != 1) {
                            break;
                        }
                        // After centerOn has moved the cursor to the touched point, that point and
                        // its tile are captured as the override used while the finger is down.
                        focusOverride = new Point();
                        focusTile = new Point();
                        Point target;
                        if (mode == 0) {
                            target = game.player.seats;
                        } else {
                            target = game.player.counter;
                        }
                        focusOverride.set(target.x, target.y);
                        if (mode == 1) {
                            GameState.screenToTile(target.x / 4096, target.y / 4096, focusTile, 20, 10);
                            break;
                        }
                        GameState.screenToTile(target.x / 4096, target.y / 4096, focusTile, 30, 15);
                        break;
                    }
                case 1:
                    // On release after a drag, the fling velocity is this event's delta minus the
                    // newest stored delta; updateCamera then glides with it. The pointer override
                    // is cleared either way.
                    if (touchHistory.size > 0 && dragging) {
                        int[] last = (int[]) touchHistory.items[0];
                        cameraVel.set((int) dx - last[0], 0.0F, (int) dy - last[1]);
                        prevVel.set(0.0F, 0.0F, 0.0F);
                        centerOn(worldX * 4096, worldY * 4096);
                    }
                    idleTicks = 0;
                    focusOverride = null;
                    focusTile = null;
                    dragging = false;
                    break;
                case 5:
                    // A tap counts only when no drag was recorded. In mode 0 a tap on a unit
                    // selects it and a second tap on it sends input 1048576. A tap on another unit
                    // drops the selection and sends the input, and so does a tap on empty ground.
                    if (touchHistory.size == 0) {
                        if (tapped) {
                            centerOn(game.player.seats.x, game.player.seats.y);
                            renderer.pushKey(1048576);
                            break;
                        }
                        if (mode == 0) {
                            centerOn(worldX * 4096, worldY * 4096);
                            Human hit = findUnitAt();
                            if (hit != null) {
                                if (subState == 0) {
                                    subState = 1;
                                    selectedUnit = hit;
                                    break;
                                }
                                if (subState == 1) {
                                    if (hit != selectedUnit) {
                                        selectedUnit = null;
                                        subState = 0;
                                    }
                                    renderer.pushKey(1048576);
                                }
                                break;
                            }
                            selectedUnit = null;
                            subState = 0;
                            renderer.pushKey(1048576);
                            break;
                        }
                        if (mode == 1) {
                            centerOn(worldX * 4096, worldY * 4096);
                            renderer.pushKey(1048576);
                            break;
                        }
                        // In mode 3 a tap opens the swap screen for the board cell under the
                        // finger.
                        if (mode == 3) {
                            Point tile = new Point();
                            GameState.screenToTile(worldX, worldY, tile, 30, 15);
                            Cell cell = game.board.cellAt(tile.x, tile.y);
                            if (cell != null) {
                                engine.top().openScreen(MenuScreen.createSwapTap(cell.posX, cell.posY));
                            }
                        }
                    }
                    break;
                case 8:
                    {
                        // Moves are ignored until the finger first leaves a 4-pixel box around the
                        // touch-down point; after that every move counts.
                        if (moved && Math.abs(touchX - evt.x) < 4 && Math.abs(touchY - evt.y) < 4) {
                            break;
                        }
                        moved = false;
                        if (dragging) {
                            // 625 is 25 squared, so dragged is set once a single move exceeds 25
                            // world pixels. The camera pans against the finger, and in modes 0 and
                            // 1 the unit selection is dropped.
                            if (dx * dx + dy * dy > 625.0F) {
                                dragged = true;
                            }
                            holdTicks = 0;
                            if (mode != 0 && mode != 1) {
                                if (mode == 3) {
                                    panBy(-(int) dx, -(int) dy);
                                }
                            } else {
                                idleTicks = 0;
                                panBy(-(int) dx, -(int) dy);
                                selectedUnit = null;
                                subState = 0;
                            }
                        }
                        // During a mode-3 hold the cursor follows the finger.
                        if (tapped) {
                            tapPending = true;
                            game.player.seats.x = worldX * 4096;
                            game.player.seats.y = worldY * 4096;
                            centerOn(game.player.seats.x, game.player.seats.y);
                        }
                        int[] delta;
                        // The history keeps the newest five deltas at index 0. Once full, the
                        // oldest array is reused for the new delta instead of allocating another.
                        if (touchHistory.size < 5) {
                            delta = new int[]{(int) dx, (int) dy};
                        } else {
                            delta = (int[]) touchHistory.lastElement();
                            delta[0] = (int) dx;
                            delta[1] = (int) dy;
                            touchHistory.removeAt(touchHistory.size - 1);
                        }
                        touchHistory.insertAt(delta, 0);
                        break;
                    }
                case 12:
                    {
                        // A pinch adds evt.scale to zoomTarget within minZoom()..240. Targets
                        // above 100 are lowered by 40 with 100 as the floor, which leaves a
                        // resting band at 100. Example: a target of 130 gives zoom 100, and 180
                        // gives 140.
                        tapped = false;
                        zoomTarget = GameState.clamp(zoomTarget + evt.scale, minZoom(), 240);
                        int wantZoom = zoomTarget;
                        if (wantZoom > 100) {
                            wantZoom -= 40;
                            wantZoom = GameState.max(wantZoom, 100);
                        }
                        setZoom(wantZoom);
                        dragging = false;
                        break;
                    }
                default:
                    break;
            }
        } else {
            forward = true;
        }
        return forward;
    }

    /**
     * Has the top bar and the side panel repainted on the next render; all also drops the
     * cached ground.
     */
    public final void refresh(boolean all) {
        forceRedraw = true;
        redrawNeeded = true;
        if (all) {
            resetDrawCache();
        }
    }

    /**
     * The sentinels differ from any real camera position, so both ground paths in render redraw
     * everything on the next frame.
     */
    public final void resetDrawCache() {
        lastDrawX = Integer.MAX_VALUE;
        lastDrawY = Integer.MAX_VALUE;
        lastSnap = new Point(Integer.MIN_VALUE, Integer.MIN_VALUE);
    }

    @Override
    public final void onKey(int type, int charCode) {
        // The low 16 bits are dropped before matching. Two codes open the post screen or the space
        // menu, and every other code goes to the base class already masked.
        int code = ~0xffff & type;
        if (code == 2359296) {
            openScreen(MenuScreen.createPost());
        } else if (code == 2424832) {
            try {
                MenuScreen.openMenu(MenuScreen.SPACE, (MenuScreen) null);
            } catch (Exception e) {}
        } else {
            super.onKey(code, charCode);
        }
    }

    /**
     * Puts the cursor of the current view at (cx, cy) in fixed point and recomputes its tile. In
     * mode 1 the tile is clamped into game.grid, and on the board it goes to cursorPos without a
     * clamp.
     */
    public final void centerOn(int cx, int cy) {
        Point focus = game.player.seats;
        int tileW = 30;
        int tileH = 15;
        if (mode == 1) {
            focus = game.player.counter;
            tileW = 20;
            tileH = 10;
        }
        focus.x = cx;
        focus.y = cy;
        if (mode == 1) {
            GameState.screenToTile(focus.x / 4096, focus.y / 4096, cursorTile, tileW, tileH);
            if (cursorTile.x < 0) {
                cursorTile.x = 0;
            }
            if (cursorTile.y < 0) {
                cursorTile.y = 0;
            }
            if (game.grid[0].length - 1 < cursorTile.x) {
                cursorTile.x = game.grid[0].length - 1;
            }
            if (game.grid.length - 1 < cursorTile.y) {
                cursorTile.y = game.grid.length - 1;
            }
        } else {
            GameState.screenToTile(focus.x / 4096, focus.y / 4096, cursorPos, tileW, tileH);
        }
    }

    @Override
    public final boolean update() throws IOException, InterruptedException {
        int pass = 0;
        super.update();
        if (input.isDown(131072)) {
            scrollVel.y--;
        }
        if (input.isDown(524288)) {
            scrollVel.y++;
        }
        if (input.isDown(65536)) {
            scrollVel.x--;
        }
        if (input.isDown(262144)) {
            scrollVel.x++;
        }
        GameConfig.tick();
        int passes = game.saveData.ints[11] == 0 ? 2 : 1;
        phase = 1;
        step = 0;
        // Set on every tick, so render takes the cached-ground paths from the first frame after an
        // update.
        game.groundCached = true;
        if (game.updateFadeOut()) {
            game.advanceTime(5);
            for (; pass < passes; pass++) {
                if (runFrame(pass)) {
                    return true;
                }
            }
            phase = -1;
        }
        return true;
    }

    @Override
    public final boolean isFinished() {
        return true;
    }

    public final boolean refreshCamera() {
        return updateCamera(true);
    }

    /**
     * Moves the board cursor to the centre of the freshly computed bounds and refits the camera.
     */
    public final void focusHome() {
        computeBounds();
        game.player.seats.x = (mapBounds.x + mapBounds.width / 2) * 4096;
        game.player.seats.y = (mapBounds.y + mapBounds.height / 2) * 4096;
        updateCamera(true);
    }

    /**
     * Recomputes mapBounds for the current view and passes them to Colors.setLimits, which bounds
     * later camera clamps. width and height hold the largest coordinates until they are turned
     * into sizes after the loops.
     */
    public final void computeBounds() {
        mapBounds.set(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
        int marginY;
        int marginX;
        if (mode != 1 && mode != 4) {
            Cell[][] cells = game.board.cells;
            for (int ty = 0; ty < cells.length; ty++) {
                for (int tx = 0; tx < cells[ty].length; tx++) {
                    // On the board only cells with blockState 0 and a type kind other than 9
                    // count. Each one widens the box by 120 pixels on the left, 240 up, 30 on the
                    // right and 240 down.
                    if (cells[ty][tx].blockState == 0 && cells[ty][tx].getType().kind != 9) {
                        if (cells[ty][tx].posX - 120 < mapBounds.x) {
                            mapBounds.x = cells[ty][tx].posX - 120;
                        }
                        if (cells[ty][tx].posY - 240 < mapBounds.y) {
                            mapBounds.y = cells[ty][tx].posY - 240;
                        }
                        if (mapBounds.width < cells[ty][tx].posX + 30) {
                            mapBounds.width = cells[ty][tx].posX + 30;
                        }
                        if (mapBounds.height < cells[ty][tx].posY + 240) {
                            mapBounds.height = cells[ty][tx].posY + 240;
                        }
                    }
                }
            }
            marginY = 30;
            marginX = 60;
        } else {
            for (int ty = 0; ty < game.grid.length; ty++) {
                for (int tx = 0; tx < game.grid[ty].length; tx++) {
                    if (game.grid[ty][tx].posX < mapBounds.x) {
                        mapBounds.x = game.grid[ty][tx].posX;
                    }
                    if (game.grid[ty][tx].posY < mapBounds.y) {
                        mapBounds.y = game.grid[ty][tx].posY;
                    }
                    if (mapBounds.width < game.grid[ty][tx].posX) {
                        mapBounds.width = game.grid[ty][tx].posX;
                    }
                    if (mapBounds.height < game.grid[ty][tx].posY) {
                        mapBounds.height = game.grid[ty][tx].posY;
                    }
                }
            }
            // On the map the box of all grid tiles gets 320 pixels of padding left and right and
            // 152 above and below.
            mapBounds.x -= 320;
            mapBounds.y -= 152;
            mapBounds.width += 640;
            mapBounds.height += 304;
            marginY = 19;
            marginX = 40;
        }
        mapBounds.width -= mapBounds.x;
        mapBounds.height -= mapBounds.y;
        // Margins: the board moves x left by 30 and y up by 45, then adds 120 to width and 120 to
        // height. The map moves 20 and 28 and adds 80 and 76.
        mapBounds.x -= marginX / 2;
        mapBounds.y -= marginY * 15 / 10;
        mapBounds.width = marginX * 2 + mapBounds.width;
        mapBounds.height = marginY * 4 + mapBounds.height;
        // Bounds narrower or shorter than the viewport are grown to its size and centred on the
        // old box.
        if (mapBounds.width < screenRect.width) {
            mapBounds.x -= (screenRect.width - mapBounds.width) / 2;
            mapBounds.width = screenRect.width;
        }
        if (mapBounds.height < screenRect.height) {
            mapBounds.y -= (screenRect.height - mapBounds.height) / 2;
            mapBounds.height = screenRect.height;
        }
        Colors.setLimits(mapBounds.x, mapBounds.y, mapBounds.x + mapBounds.width, mapBounds.y + mapBounds.height);
    }

    /**
     * Steps the two-pick swap of 2 by 2 buildings and returns true when it is done or canceled
     * with menu key 3, after which runFrame returns to mode 0. A pick counts only when the
     * neighbor of the cell under the cursor has a kind listed in Stage.LEVEL_STEPS.
     */
    public final boolean updateSwap() {
        if (selectStep == 0) {
            messageBox = MenuScreen.createMessage(0, "\u4ea4\u63db\u5143\u3092\u9078\u629e\u3057\u3066\u304f\u3060\u3055\u3044");
            messageBox.finished = true;
            swapState = 1;
            selectStep = 1;
        } else if (selectStep == 1) {
            messageBox.updateScroll();
            if (GameState.isMenuKeyPressed(3)) {
                swapTarget = null;
                return true;
            }
            updateCamera(true);
            if (input.isPressed(1048576)) {
                Cell cell = game.cellAt(cursorPos.x, cursorPos.y);
                if (cell != null) {
                    Cell origin = cell.getNeighbor();
                    boolean eligible = false;
                    for (int i = 0; i < Stage.LEVEL_STEPS.length; i++) {
                        if (origin.getType().kind == Stage.LEVEL_STEPS[i]) {
                            eligible = true;
                        }
                    }
                    if (eligible) {
                        messageBox = MenuScreen.createMessage(0, "\u4ea4\u63db\u5148\u3092\u9078\u629e\u3057\u3066\u304f\u3060\u3055\u3044");
                        messageBox.finished = true;
                        // The first pick is stored as the neighbor of the eligible cell's
                        // neighbor.
                        swapTarget = origin.getNeighbor();
                        selectStep = 2;
                    }
                }
            }
        } else if (selectStep == 2) {
            messageBox.updateScroll();
            if (GameState.isMenuKeyPressed(3)) {
                swapTarget = null;
                return true;
            }
            updateCamera(true);
            if (input.isPressed(1048576)) {
                Cell cell = game.cellAt(cursorPos.x, cursorPos.y);
                if (cell != null) {
                    Cell origin = cell.getNeighbor();
                    boolean eligible = false;
                    for (int i = 0; i < Stage.LEVEL_STEPS.length; i++) {
                        if (origin.getType().kind == Stage.LEVEL_STEPS[i]) {
                            eligible = true;
                        }
                    }
                    // An ineligible second pick keeps the flow waiting, and picking the same slot
                    // again does nothing.
                    if (!eligible) {
                        return false;
                    }
                    if (swapTarget.col != origin.col || swapTarget.row != origin.row) {
                        int fromPosX = swapTarget.posX;
                        int fromPosY = swapTarget.posY;
                        int toPosX = origin.posX;
                        int toPosY = origin.posY;
                        int fromX = swapTarget.col;
                        int fromY = swapTarget.row;
                        int toX = origin.col;
                        int toY = origin.row;
                        // Swap the 2x2 block of cells and keep each slot's pixel position.
                        for (int y = 0; y < 2; y++) {
                            for (int x = 0; x < 2; x++) {
                                // first is read before its slot is overwritten, which lets it go
                                // into the other slot afterwards. Each moved cell takes the
                                // position, column and row of its new slot, with hoverCol and
                                // hoverRow set to that block's top-left tile.
                                Cell first = game.board.cells[fromY + y][fromX + x];
                                int firstPosX = first.posX;
                                int firstPosY = first.posY;
                                Cell second = game.board.cells[toY + y][toX + x];
                                int secondPosX = second.posX;
                                int secondPosY = second.posY;
                                game.board.cells[fromY + y][fromX + x] = game.board.cells[toY + y][toX + x];
                                game.board.cells[fromY + y][fromX + x].posX = firstPosX;
                                game.board.cells[fromY + y][fromX + x].posY = firstPosY;
                                game.board.cells[fromY + y][fromX + x].col = fromX + x;
                                game.board.cells[fromY + y][fromX + x].row = fromY + y;
                                game.board.cells[fromY + y][fromX + x].hoverCol = fromX;
                                game.board.cells[fromY + y][fromX + x].hoverRow = fromY;
                                // A kind-6 building's walkState holds two fixed-point points that
                                // move with it. Example: moving from posX 30 to a slot at posX 90
                                // adds 60 * 4096 to walk[0] and walk[2].
                                if (y == 0 && x == 0 && game.board.cells[fromY + y][fromX + x].getType().kind == 6) {
                                    int[] walk = game.board.cells[fromY + y][fromX + x].walkState;
                                    if (walk != null) {
                                        int shiftX = (fromPosX - toPosX) * 4096;
                                        int shiftY = (fromPosY - toPosY) * 4096;
                                        walk[0] += shiftX;
                                        walk[1] += shiftY;
                                        walk[2] = shiftX + walk[2];
                                        walk[3] = shiftY + walk[3];
                                    }
                                }
                                game.board.cells[toY + y][toX + x] = first;
                                game.board.cells[toY + y][toX + x].posX = secondPosX;
                                game.board.cells[toY + y][toX + x].posY = secondPosY;
                                game.board.cells[toY + y][toX + x].col = toX + x;
                                game.board.cells[toY + y][toX + x].row = toY + y;
                                game.board.cells[toY + y][toX + x].hoverCol = toX;
                                game.board.cells[toY + y][toX + x].hoverRow = toY;
                                if (y == 0 && x == 0 && game.board.cells[toY + y][toX + x].getType().kind == 6) {
                                    int[] walk = game.board.cells[toY + y][toX + x].walkState;
                                    if (walk != null) {
                                        int shiftX = (toPosX - fromPosX) * 4096;
                                        int shiftY = (toPosY - fromPosY) * 4096;
                                        walk[0] += shiftX;
                                        walk[1] += shiftY;
                                        walk[2] = shiftX + walk[2];
                                        walk[3] = shiftY + walk[3];
                                    }
                                }
                            }
                        }
                        swapState = 0;
                        swapTarget = null;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Reports mode, phase and step, which together show how far the last update or render got.
     */
    @Override
    public final String toString() {
        return "GameForm:" + mode + "," + phase + "," + step;
    }
}
