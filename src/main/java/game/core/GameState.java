/*
 * Holds the single shared game state and the drawing helpers built on it. getInstance creates it
 * once and sets up resource access, keys, the engine task and the player. After that, loadAll (or
 * loadStartData, for three tables) fills the master tables by parsing, line by line, the packed
 * entries that scr.inf names. saveGame and loadGame write and read game slots blob by blob in one
 * fixed order, while the system record keeps settings, money and slot summaries. Each frame,
 * callers fill actionQueue and queuedDraws, which the sort, update and draw methods then consume.
 * Many static helpers read instance, so getInstance must run first.
 */
package game.core;

import app.combat.Cell;
import app.combat.Combatant;
import app.combat.Human;
import app.combat.Player;
import app.combat.SaveData;
import app.combat.Skill;
import app.combat.TileBoard;
import app.data.Animation;
import app.data.Battler;
import app.data.Character;
import app.data.Event;
import app.data.EventGroup;
import app.data.Facility;
import app.data.Item;
import app.data.Item2;
import app.data.Party;
import app.data.Pattern;
import app.data.Request;
import app.data.ScriptRunner;
import app.data.Stage;
import app.data.StageInfo;
import app.data.Town;
import app.data.Unit;
import effect.AnimCache;
import app.research.EngineManager;
import app.research.GameForm;
import app.research.GameScreen;
import app.research.MenuScreen;
import research.ResearchFlow;
import research.ScreenState;
import app.research.Task;
import research.Timer;
import stage.GameScene;
import stage.InputPanel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import ralrarex.android.anim.SpriteAnimation;
import ralrarex.android.assets.Assets;
import ralrarex.android.geom.Bezier;
import ralrarex.android.engine.Entity;
import ralrarex.android.geom.Point;
import ralrarex.android.geom.Rect2;
import ralrarex.android.math2.MathUtils;
import ralrarex.android.storage.CryptoKeys;
import ralrarex.android.storage.NetworkClient;
import ralrarex.android.storage.ResourceLocator;
import ralrarex.android.storage.ResourceRoot;
import ralrarex.android.ui.Colors;
import ralrarex.android.ui.Display;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.Screen;
import ralrarex.android.ui.ScreenManager;
import ralrarex.android.ui.Sprite;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.util.BitUtils;
import ralrarex.android.io.DataStreams;
import ralrarex.android.util.KeyLoader;
import ralrarex.android.io.ResourceFile;
import ralrarex.android.util.SaveSlots;
import ralrarex.android.io.StringUtil;
import ralrarex.android.io.StringUtils;
import ralrarex.config.GameConfig;

import net.pelratra.android.starkairo_ja.Main;

/** Process-wide game state: master data, save slots, draw queues and shared drawing helpers. */
public final class GameState {

    /** Directional offsets (top, down, left, right). */
    public static final Point[] DIRS = { new Point(0, -1), new Point(0, 1), new Point(-1, 0), new Point(1, 0) };
    /** Human-readable directions. */
    public static final String[] DIR_NAMES = { "top", "down", "left", "right" };
    /** Yes / no answers. */
    public static final String[] YES_NO = { "yes", "no" };
    /** Sequential data names. */
    public static String[] DATA_NAMES
            = { "data1", "data2", "data3", "data4", "data5", "data6", "data7" };
    public static int[] CHAPTER_STARTS = { 0, 3, 7, 10, 15, 16, 18 };
    /** Resource group names; the second group is registered at start-up. */
    public static final String[][] RESOURCE_GROUPS
            = { { "system", "save1", "save2", "auto1", "auto2" },
                { "com", "body", "head", "ralrarex_ex", "enemy", "client", "bg", "event", "effect", "ralrarex", "game", "space", "battle", "title", "sound", "chip", "battlebg", "battleobj", "xls" } };
    public static final int[] LEVEL_TABLE = { 0, 1, 2, 3, 3, 2, 1, 0, 0, 0, 0 };
    /** Sound indices treated as background music. */
    public static final int[] BGM_IDS = { 0, 1, 2, 3, 4, 5, 6 };
    /**
     * Ids 7 to 37 continue where BGM_IDS stops, so the two tables together cover all 38 flags of
     * playedThisFrame.
     */
    public static final int[] EFFECT_SOUND_IDS = { 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19,
                    20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35,
                    36, 37 };

    /** Sounds played in the current frame; Main clears them after each frame. */
    public static boolean[] playedThisFrame = new boolean[38];

    /** Soft-key labels; compared against the labels currently shown on the display. */
    public static final String[] MENU_LABELS
            = new String[] { "", "決定", "終了", "戻る", "はい", "いいえ", "確認", "セーブ", "メニュー", "ｻｲﾄ", "宇宙", "ｺﾛﾆｰ", "撤去", "農業", "設定", "次ﾍﾟｰｼﾞ", "外す", "進む", "先頭", "一覧" };

    /**
     * resetSaveData passes this as the first SaveSlots argument, so the system record starts with
     * none.
     */
    public static final SaveSlots[] EMPTY_SLOTS = {};

    /**
     * Default ints of the system record, installed by resetSaveData. This class reads: 10, the
     * selected slot; 6 and 7, the dates of manual slots 0 and 1; 8 and 9, those of the auto slots,
     * where -1 means no save, as clearAutoSave writes; 13, which skips restoreProgress when it is
     * 1; and 15, the message speed setting, where 3 also clears finished lines.
     */
    public static final int[] DEFAULT_VALUES = new int[] { 100, 0, 0,
                    3, 3, 0, -1, -1, -1, -1, 0, 1, 1, 1, 0, 3, 1, -1, 0, 1 };

    /**
     * Default longs of the system record: money, best money, play time and high score, in the
     * order their getters read them.
     */
    public static final long[] ZERO_LONGS = new long[] { 0L, 0L, 0L, 0L };

    /**
     * Default strings of the system record. saveGame writes rank names to 2+slot (manual) and
     * 6+slot (auto), and scores to 4+slot and 8+slot. The score entries therefore start as the
     * text 500000 and the rank entries start empty.
     */
    public static final String[] DEFAULT_STRINGS = new String[] { "記録がありません",
                    "記録がありません", "", "", "500000", "500000", "", "", "500000", "500000", "" };

    /**
     * Five empty blobs for the system record. restoreProgress stops when blob 0 is empty, so a
     * fresh record restores nothing until storeProgress has filled blobs 0 to 4.
     */
    public static final byte[][] EMPTY_BYTES = new byte[5][0];

    /**
     * This array and the next four are the defaults loadGame hands to the slot SaveSlots before
     * loading a record over it. The 17 blobs of DEFAULT_BLOBS reach the highest blob index
     * saveGame writes, 16.
     */
    public static final SaveSlots[] DEFAULT_SLOTS = new SaveSlots[] { new SaveSlots() };

    public static final int[] DEFAULT_COUNTS = new int[] { 1, 4, 1, 0, 0, 0 };

    public static final long[] DEFAULT_LONGS = new long[] { 500000L };

    public static final String[] DEFAULT_NAMES = new String[] { "", "", "", "", "該当 無し", "該当 無し" };

    public static final byte[][] DEFAULT_BLOBS = new byte[17][0];

    /**
     * Pixels the arrow buttons move outward. Entries 0 to 11 are 0 and entries 12 to 23 are 1, so
     * as shakeIndex runs through the table the arrows jump out by one pixel for half of it.
     */
    public static final int[] SHAKE_TABLE = new int[] { 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };

    public static boolean soundOn = true;

    /**
     * Outward shift of the selection arrows. drawSelectArrows steps one entry per call, so over
     * eight calls the arrows swing 0, 0, 1, 1, 2, 1, 1, 0 pixels.
     */
    private static int[] bounceTable = new int[] { 0, 0, 1, 1, 2, 1, 1, 0 };
    /**
     * Shared generator behind random, randomSigned and randomRange, and through them behind
     * randomTier and shuffledRange.
     */
    private static Random random = new Random();
    /**
     * Bob offset of the cursor arrow: four calls at 0, then four at 1.
     */
    private static final int[] arrowBobTable = new int[] { 0, 0, 0, 0, 1, 1, 1, 1 };

    /**
     * Up, right, down, left, with y growing downward. findLowestNeighbor checks neighbours in this
     * order, and findSlotTarget uses its dir argument as an index into this table.
     */
    public static final int[][] DIRS_A = new int[][] { { 0, -1 }, { 1, 0 }, { 0, 1 }, { -1, 0 } };
    /**
     * The same four directions, starting at right, in the same clockwise turn as DIRS_A.
     */
    public static final int[][] DIRS_B = new int[][] { { 1, 0 }, { 0, 1 }, { -1, 0 }, { 0, -1 } };
    public static final int[][] DIRS_C = new int[][] { { 0, 1 }, { 0, -1 }, { 1, 0 }, { -1, 0 } };
    public static final int[][] DIRS_D = new int[][] { { 1, 0 } };

    /** Rise offsets of the floating money and number popups, per frame. */
    public static final int[] riseOffsets = new int[] { 2, 3, 4, 5, 6, 6, 6, 5, 4, 3, 2, 1, 0, 0, 0, 0, 0, 0 };
    /** Bounce offsets of counting digits. */
    private static final int[] bounceOffsets = new int[] { 0, 3, 5, 7, 8, 8, 7, 5, 3, 1, 1, 2, 3, 2, 1 };
    /** Bounce offsets of the large counting digits. */
    private static final int[] bounceOffsetsLarge = new int[] { 0, 6, 8, 10, 11, 11, 10, 8, 6, 2, 1, 2, 3, 2, 1 };

    /**
     * Offsets that findSlotTarget picks by step when dir is not 3; steps past the end reuse the
     * last entry.
     */
    public static final int[][] STEP_A = new int[][] { { 0, -1 }, { 0, 0 }, { 0, 1 }, { 0, 2 } };
    /**
     * Offsets for dir 3 in findSlotTarget: thirteen steps, with the last reused for higher steps.
     */
    public static final int[][] STEP_B = new int[][] { { 0, 2 }, { 0, 1 }, { 1, 1 }, { -1, 1 }, { -1, 0 },
                    { 0, 0 }, { 1, 0 }, { 1, -1 }, { 0, -1 }, { -1, -1 }, { -1, -2 }, { 0, -2 }, { 1, -2 } };
    /**
     * Offsets that findSlotPosition picks by k1 for the layout where p is true; higher k1 values
     * reuse the last entry.
     */
    public static final int[][] STEP_C = new int[][] { { 0, 0 }, { 1, 0 } };
    /**
     * Offsets for findSlotPosition when p is false: four steps, one unit apart along x.
     */
    public static final int[][] STEP_D = new int[][] { { 0, 0 }, { 1, 0 }, { 2, 0 }, { 3, 0 } };

    private static int[][][] gradientColors = new int[][][] { { new int[0] },
                    { { Colors.rgb(105, 23, 1), Colors.rgb(143, 22, 9), Colors.rgb(73, 27, 4),
                                    Colors.rgb(73, 27, 4), Colors.rgb(41, 21, 11), Colors.rgb(41, 21, 11) },
                      { Colors.rgb(92, 204, 38), Colors.rgb(180, 253, 90), Colors.rgb(100, 243, 0),
                                    Colors.rgb(56, 245, 0), Colors.rgb(92, 204, 38), Colors.rgb(88, 163, 41) } },
                    { { Colors.rgb(181, 249, 136), Colors.rgb(223, 255, 179), Colors.rgb(162, 254, 120),
                                    Colors.rgb(115, 251, 82), Colors.rgb(85, 248, 57), Colors.rgb(73, 240, 45),
                                    Colors.rgb(25, 221, 25) } } };

    /**
     * The seven column colors of drawPaletteBar, so the bar is seven pixels wide.
     */
    private static final int[] PALETTE = new int[] { Colors.rgb(182, 249, 136), Colors.rgb(223, 255, 179),
                    Colors.rgb(162, 254, 120), Colors.rgb(115, 251, 82), Colors.rgb(85, 248, 57),
                    Colors.rgb(73, 240, 45), Colors.rgb(50, 221, 25) };

    /** Shared result of {@link #moveListCursor}: index and scroll. */
    private static int[] listCursor = new int[2];
    /**
     * Shared result of stepTowards. Each call overwrites it, so a caller that keeps a velocity
     * must copy x and y.
     */
    private static Point headingScratch = new Point();

    /**
     * Sounds indexed by sound id; playSound, playSoundOnce, playBgm and stopBgm all index its
     * sounds array.
     */
    public SpriteSet soundSet;
    /**
     * loadAll rebuilds the master tables from here on, each from the scr.inf entry it names.
     * loadStartData rebuilds only characters, battlers and patterns.
     */
    public Party[] parties;
    public Item[] items;
    public TileBoard board;
    /**
     * Map tiles indexed [row][col]. loadAll sets each tile's isometric screen position, and
     * loadGame and saveGame read and write every tile.
     */
    public SaveData[][] grid;
    public Town[] towns;
    public Animation[] animations;
    public Stage[] stages;
    public Battler[] battlers;
    public Pattern[] patterns;
    public Unit[] units;
    public Character[] characters;
    public Facility[] facilities;
    public Request[] requests;
    public EventGroup[] eventGroups;
    public Skill[] skills;
    public Combatant[] combatants;
    public ScriptRunner[] scriptRunners;
    public String[] eventNames;
    public StageInfo[] stageInfos;
    public Event[] events;
    public Item2[] researches;
    public String[] names;
    /**
     * For each names entry, the portraitSprites image that drawIndexedSprite uses in place of each
     * part's own image.
     */
    public int[] indices;
    public String[] messageLines;
    /**
     * Four integers per labels entry, read from the same line.
     */
    public int[][] stats;
    public String[] labels;
    public Player player;
    public int[] counts;
    public String[] counterNames;
    public int[] ranks;
    /**
     * Value of the microedition.platform property, read once by getInstance.
     */
    public String platform;
    /**
     * hintCounts, hintNames and hintValues are parallel arrays, one entry per line of scr.inf
     * entry 10.
     */
    public int[] hintCounts;
    public String[] hintNames;
    public int[] hintValues;

    /** Index into {@link #SHAKE_TABLE} used by the arrow buttons. */
    public static int shakeIndex;
    public static int cursorSlot;

    /** Frame of the selection-arrow bounce. */
    static private int blinkIndex;

    /** Frame of the cursor-arrow bob. */
    static private int frameCounter;

    /** Index of the save slot currently selected for saving/loading. */
    public static int saveSlot;

    /**
     * System record, stored as record 0 of store 0. It holds settings, money, play time and the
     * summaries shown for each slot.
     */
    public SaveSlots saveData;
    /**
     * Game slot data. Only loadGame assigns it here, and saveGame fills its blobs, so a slot must
     * have been loaded before saving.
     */
    public SaveSlots loadedSaveData;

    public byte saveFormat = 0;
    public int[] counters = new int[19];
    // Sprite sets, by the ids their callers draw: uiSprites the common ui (title bar, banner,
    // digit fonts, gauges, arrows, panel corners, cursors, the town cursor and swap marks);
    // mapSprites the board chips and map animations; iconSprites the board effects (kind 7);
    // figureSprites the character animations (residents, carriers, lane figures, kind 3 and 8);
    // effectSprites the effects of queueEffect, the notice and the resident effect clips;
    // spaceSprites the world-map town marks; portraitSprites, enemySprites and vehicleSprites;
    // statusSprites the battle status marks; backgroundSprites the town background strip.
    public SpriteSet uiSprites = null;
    public SpriteSet mapSprites = null;
    public SpriteSet iconSprites = null;
    public SpriteSet cursorSprites = null;
    public SpriteSet spaceSprites = null;
    public SpriteSet fontSprites = null;
    public SpriteSet vehicleSprites = null;
    public SpriteSet portraitSprites = null;
    public SpriteSet statusSprites = null;
    public SpriteSet figureSprites = null;
    public SpriteSet enemySprites = null;
    public SpriteSet effectSprites = null;
    public SpriteSet dialogSprites = null;
    public SpriteSet backgroundSprites = null;
    public SpriteSet labelSprites = null;
    /** Sprite sets of the figures of category -3, one per character type. */
    public SpriteSet[] overlayAnims = null;
    /**
     * Menus produced by running scripts or by pushDialog; runPendingScripts opens the oldest one
     * per call.
     */
    public Vector pendingItems = new Vector();
    /**
     * MenuScreens added by addPendingEvent; an id other than 0 appears at most once.
     */
    public Vector pendingEvents = new Vector();
    /**
     * Human objects on the map. Action kind 3 stores an index into this vector, so removing an
     * element shifts the indices already queued.
     */
    public Vector humans = new Vector();
    /**
     * Effect arrays whose first element is the kind: 0 sprite effect, 1 money popup, 2 number
     * popup, 3 and 4 counting digits, 5 battler on a curve. updateEffects advances and removes
     * them, and drawEffects draws them.
     */
    public Vector queuedDraws = new Vector();
    public Vector dialogs = null;
    public int pageCursor = 0;
    public int pageOffset = 0;
    /**
     * Each element is Object[] { String, int[] { y } }, where y is the line's offset inside the
     * message box, 16 pixels per line.
     */
    public Vector messages = new Vector();
    public Point screenOffset = new Point(0, 0);
    public boolean dirtyFlag = false;
    /**
     * Draw actions of eight ints each, stored by queueAction in parameter order: kind, x, y,
     * width, height, layer, style, flags. drawPendingActions reads them per kind. For example,
     * kind 0 takes its cell from x, packed as row * 1000 + column, and several kinds take their
     * screen position from width and height.
     */
    public int[][] actionQueue = new int[400][8];
    /**
     * Number of rows queueAction has filled; the next action goes to this row.
     */
    public int actionCount;
    public int queueFlag = 0;
    public int brightness = 255;
    public int lastSelected = -1;
    public int lastTarget2 = -1;
    /** Set each town frame; anything that changes the ground clears it, so the ground is drawn afresh. */
    public boolean groundCached = false;
    /** Battle view: the scroll target in pixels; screenOffset.x follows it in 1/4096 units. */
    public int scrollX;
    /** Battle view: the base x of each side's lanes (0 own side, 1 foe side). */
    public int[] cameraPos = new int[2];
    /** Stat arrays of the enemies defeated in the current battle. */
    public Vector dropQueue = new Vector();
    /** Screen size the town buffers were last laid out for. */
    public int lastViewW;
    public int lastViewH;
    /** Seed handed to the engine at start-up. */
    public long seed = System.currentTimeMillis();

    private int[] lastStats = new int[4];

    public Image offscreen;
    public Colors offscreenCanvas;
    public Image backBuffer;
    public Colors backCanvas;
    public ScreenState eventScreen;
    public Timer timer;
    public GameForm gameForm;
    public Task task;
    /**
     * Tiles of the running screen transition, each Object[] { SpriteAnimation, int[] { frame A,
     * frame B, x, y, group } }; null while no transition runs.
     */
    public Vector transitionTiles;
    private static GameState instance = null;
    /**
     * Set by getInstance; moveListCursor and isMenuKeyPressed read keys through it.
     */
    private static Display display = null;
    /**
     * Shared results of findSlotPosition and findSlotTarget respectively; copy them before the
     * next call.
     */
    private int[] posOut = new int[3];
    private int[] posScratch = new int[3];

    /**
     * Angle in degrees fed to MathUtils.sin. updateShake adds 36 per frame, so one swing takes ten
     * frames.
     */
    private int shakeAngle;

    /**
     * Shake strength times 100; updateShake keeps 95 percent of it each frame.
     */
    private int shakeStrength;
    public int viewOffsetY;
    /**
     * Scratch tile coordinate for townAt.
     */
    private Point pointScratch = new Point();
    private boolean pending = false;
    /**
     * Set by startMessageScroll when the speed setting is 3; updateMessages then empties the box
     * once the lines stop moving. addMessage clears it.
     */
    private boolean finishPending = false;
    /**
     * Pixels the message lines rise per updateMessages call.
     */
    public int speed = 2;
    /**
     * Gate of the second transition group in updateFadeIn: 0 before the first group has opened, -1
     * once the second group may open.
     */
    private int groupDelay = 0;
    /**
     * Eighteen vertical offsets for drawMarker, each held for four calls.
     */
    private int[] bobOffsets = new int[] { 0, 1, 1, 2, 2, 2, 2, 1, 1, 0,
                    -1, -1, -2, -2, -2, -2, -1, -1 };
    private int bobIndex = 0;
    /**
     * Shared result of splitRange.
     */
    private int[] rangeOut = new int[2];
    /**
     * Shared result of tileToScreen.
     */
    private int[] screenPoint = new int[2];

    /**
     * Does nothing; getInstance fills the shared objects after construction.
     */
    public GameState() {
    }

    /** Load the character, battler and pattern tables only. */
    public static void loadStartData() {
        // Reads the whole packed data block (index 18 from locator 1) into memory and closes the
        // locator before parsing, so the locator is free while the tables are built.
        byte[] card = ResourceLocator.open(1).read(18);
        ResourceLocator.close();
        ResourceFile res = null;
        try {
            res = new ResourceFile(card);
            // scr.inf lists entry names. loadAll uses the same indices: 11 characters, 7 battlers,
            // 8 patterns.
            String[] scrinf = StringUtil.readLines(res, "scr.inf", true);

            String[] chars = StringUtil.split(new String(
                            DataStreams.decode(res.getEntry(scrinf[11]))), "\n");
            // Writes into instance, so getInstance must have run before this static method.
            instance.characters = new Character[chars.length];
            for (int i = 0; i < chars.length; i++) {
                instance.characters[i] = Character.parse(chars[i]);
            }
            String[] paths = StringUtil.split(new String(
                            DataStreams.decode(res.getEntry(scrinf[7]))), "\n");
            instance.battlers = new Battler[paths.length];
            for (int i = 0; i < paths.length; i++) {
                instance.battlers[i] = Battler.parse(paths[i], i);
            }
            String[] patLines = StringUtil.split(new String(
                            DataStreams.decode(res.getEntry(scrinf[8]))), "\n");
            instance.patterns = new Pattern[patLines.length];
            for (int i = 0; i < patLines.length; i++) {
                instance.patterns[i] = Pattern.parse(patLines[i]);
            }
        } catch (Throwable e) {
            // On any failure, the resource file is closed and memory collected before the error is
            // rethrown; the same steps follow success.
            if (res != null) {
                res.close();
            }
            gc();
            throw e;
        }
        res.close();
        gc();
    }

    /**
     * Creating a throwaway object of each class forces the classes to load and run their static
     * initializers now rather than on first use during play.
     */
    public static void initStaticClasses() {
        new MenuScreen();
        new ResearchFlow();
        new AnimCache();
        new Screen();
        new Human();
        new Cell();
        new Task();
        new TileBoard();
        new Town();
        new SaveData();
        new Animation();
        new Stage();
        new Battler();
        new Pattern();
        new Unit();
        new Character();
        new Facility();
        new Request();
        new EventGroup();
        new Skill();
        new Combatant();
        new ScriptRunner();
        new Event();
        new StageInfo();
    }

    /** Advance the player's queued messages and fire the script of each finished one. */
    public static void updateMessageQueue() {
        // Walks backwards so that removeElementAt does not skip the next entry. Entries are {
        // frame, x, y, town } from queueMessage, and frame 0 grows by one per call.
        for (int i = instance.player.messageQueue.size() - 1; i >= 0; i--) {
            int[] queued = (int[]) instance.player.messageQueue.elementAt(i);
            queued[0]++;
            // An entry finishes once its frame passes the last frame of effect sprite 13; with a
            // 10-frame sprite, it goes on the call that makes frame 10. The player then advances,
            // and script 45 is queued with the town's name.
            if (instance.effectSprites.sprites[13].getFrameCount() - 1 < queued[0]) {
                instance.player.advance();
                runScriptText(45, instance.towns[queued[3]].name);
                instance.player.messageQueue.removeElementAt(i);
            }
        }
    }

    /** Draw a random tier between 1 and 4 with weighted probabilities. */
    private static int randomTier() {
        // random(100) returns 0 to 99, so tier 4 takes 11 of the values (0 to 10) and tiers 3 and
        // 2 take ten each, leaving 69 percent for tier 1.
        int roll = random(100);
        if (roll <= 10) return 4;
        if (roll <= 20) return 3;
        if (roll <= 30) return 2;
        return 1;
    }

    /** Clamp the value to the inclusive range [1, 2]. */
    public static float speedScale(float v) {
        // For example, 2.5 gives 2.0 and 0.4 gives 1.0.
        float hi = v > 2.0f ? 2.0f : v;
        return hi < 1.0f ? 1.0f : hi;
    }

    /** Return the larger of the two integers. */
    public static int max(int a, int b) {
        return a >= b ? a : b;
    }

    /** Clamp the value to [min, max]. */
    public static int clamp(int value, int min, int max) {
        // When min exceeds max, min wins: clamp(5, 10, 3) first gives 3, then 10.
        int r = value > max ? max : value;
        return r >= min ? r : min;
    }

    /** Draw a number string with digit sprites; a zero prefix adds the currency mark and comma marks. */
    public static int drawDigits(Colors g, String text, int fontId, int x, int y,
                    int anchor, byte prefix) {
        // The digit cell width is the width of part 0 of frame 0 of the font. Each character c
        // draws frame c - 48, so '0' to '9' are frames 0 to 9.
        int digitW = instance.uiSprites.sprites[fontId].getPart(0, 0)[4];
        // Width counts every character, backslash and commas included, plus two cells for the
        // currency mark when prefix is 0. Anchor bit 2 centres the text on x, and bit 4 makes it
        // end at x.
        int width = ((prefix == 0 ? 2 : 0) + text.length()) * (digitW + 0) + 0;
        int startX = x;
        if ((anchor & 2) != 0) x -= width / 2;
        else if ((anchor & 4) != 0) x -= width;

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Backslash and comma take no cell in this pass. For example, \1,234 with 8-pixel
            // digits draws 1234 over 32 pixels, while width reports (6 + 2) * 8 = 64.
            if (c == '\\' || c == ',') continue;
            instance.uiSprites.draw(g, x - 1, y, fontId, c - 48);
            x += digitW + 0;
        }

        // In the second pass only the comma marks (frame 11) are drawn, raised 6 pixels. x starts
        // again where the digits started, so each mark falls between its digits.
        if (prefix == 0) {
            // Frame 12 goes right after the last digit. In the second pass x advances only on
            // digits, so the comma of \1,234 lands at start + 8 - 1, between the 1 and the 2.
            instance.uiSprites.draw(g, x, y, fontId, 12);
            x = startX;
            width = (text.length() + 2) * (digitW + 0) + 0;
            if ((anchor & 2) != 0) x -= width / 2;
            else if ((anchor & 4) != 0) x -= width;

            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == '\\') continue;
                if (c == ',') {
                    instance.uiSprites.draw(g, x - 1, y + 6 - 1, fontId, 11);
                    continue;
                }
                x += digitW + 0;
            }
        }
        // Returns the width used for anchoring, not the pixels actually covered.
        return width;
    }

    /** Clamp the value to [0, 1000]. */
    public static long clampDelta(long v) {
        // For example, 1500 gives 1000 and -3 gives 0.
        long hi = v > 1000L ? 1000L : v;
        return hi >= 0L ? hi : 0L;
    }

    /** Return the smaller of the two longs. */
    public static long minLong(long a, long b) {
        return a > b ? b : a;
    }

    /** Return the localized default name ("天の川ひつじ"). */
    public static String getTitle() {
        return StringUtils.localize("天の川ひつじ");
    }

    /** Localize the template and insert the count. */
    public static String formatCount(String template, int count) {
        return StringUtil.fillPlaceholders(StringUtils.localize(template),
                        String.valueOf(count));
    }

    /** Project a screen point into an isometric grid tile coordinate. */
    public static Point screenToTile(int x, int y, Point out, int w, int h) {
        // A null out gets a new Point; otherwise out is overwritten and returned.
        if (out == null) {
            out = new Point();
        }
        // With w and h as the tile steps, the x/w and y/h terms give the column and row sums.
        // Adding 100 tiles' worth keeps the numerator positive so the first division floors, and
        // then 100 is taken away. For example, (0, 0) with 20 by 10: x gives 1980 / 20 - 100 = -1,
        // then -1 / 2 = 0; y gives 1010 / 10 - 100 = 1, then 0; so tile (0, 0).
        out.x = (y * w / h + x - w + w * 100);
        out.y = (y - x * h / w + h + h * 100);
        out.x = (out.x / w - 100) / 2;
        out.y = (out.y / h - 100) / 2;
        return out;
    }

    /** Draw a soft glow of nested ovals around the point. */
    public static void drawGlow(Colors g, int x, int y) {
        // Draws five filled ovals, 6 to 24 pixels across, smallest first, all in the blend set
        // here. The final setBlend(0, 255, 0) is the same reset drawIconButton uses, so later
        // drawing is unaffected.
        g.setBlend(1, 200, 255);
        g.setColor(Colors.rgb(48, 48, 32));
        g.fillOval(x - 3, y - 3, 6.0F, 6.0F);
        g.setColor(Colors.rgb(32, 32, 24));
        g.fillOval(x - 4, y - 4, 8.0F, 8.0F);
        g.setColor(Colors.rgb(24, 24, 18));
        g.fillOval(x - 6, y - 6, 12.0F, 12.0F);
        g.setColor(Colors.rgb(24, 24, 18));
        g.fillOval(x - 10, y - 10, 20.0F, 20.0F);
        g.setColor(Colors.rgb(12, 12, 8));
        g.fillOval(x - 12, y - 12, 24.0F, 24.0F);
        g.setBlend(0, 255, 0);
    }

    /** Draw the left and right arrow buttons on both sides of the given width. */
    public static void drawArrowButtons(Colors g, int x, int y, int n) {
        int[] table = SHAKE_TABLE;
        // Draws the left arrow (frame 0) at x and the right arrow (frame 1) at x + n, both moved
        // outward by the SHAKE_TABLE entry and down 4 pixels. They carry codes 16 and 18, the same
        // codes drawSelectArrows gives its touch areas.
        InputPanel.addButton(g, 1, x - table[shakeIndex], y + 4,
                        instance.uiSprites.sprites[40], 0, 16,
                        Assets.getInstance().getArea(16));
        InputPanel.addButton(g, 1, table[shakeIndex] + (x + n), y + 4,
                        instance.uiSprites.sprites[40], 1, 18,
                        Assets.getInstance().getArea(18));
    }

    /** Draw the left and right arrow buttons tagged with the given id. */
    public static void drawArrowButtonsWithId(Colors g, int x, int y, int n,
                    int midCount) {
        int[] table = SHAKE_TABLE;
        // The tag packs 26 (left) or 27 (right) above bit 16 and midCount below it. For example,
        // midCount 3 gives 26 << 16 | 3 = 1703939, so midCount must fit in 16 bits to stay
        // separable.
        InputPanel.addButton(g, 23, x - table[shakeIndex], y + 4,
                        instance.uiSprites.sprites[40], 0,
                        26 << 16 | midCount,
                        Assets.getDefaultArea(1));
        InputPanel.addButton(g, 23, table[shakeIndex] + (x + n), y + 4,
                        instance.uiSprites.sprites[40], 1,
                        27 << 16 | midCount,
                        Assets.getDefaultArea(1));
    }

    /** Draw a two-line rectangle frame, blue for side 0 and red for side 1. */
    public static void drawFrameRect(Colors g, int x, int y, int w, int h,
                    int side) {
        // Sides other than 0 and 1 draw with whatever color is already set.
        if (side == 0) {
            g.setColor(73, 165, 204);
        }
        if (side == 1) {
            g.setColor(255, 56, 56);
        }
        // The outer line covers w by h pixels, and the inner one is inset by one on each side,
        // giving a two-pixel border.
        g.drawRect(x, y, w - 1, h - 1);

        if (side == 0) {
            g.setColor(176, 215, 239);
        }
        if (side == 1) {
            g.setColor(255, 144, 144);
        }
        g.drawRect(x + 1, y + 1, w - 1 - 2, h - 1 - 2);
    }

    /** Draw the sprite's first frame stretched to the given width. */
    public static void drawStrip(Colors g, int x, int y, int w,
                    Sprite sprite) {
        // Passes -1 for the source, so each part keeps its own source rectangle but is stretched
        // to w; a 10-pixel part with w 100 is drawn ten times wider.
        drawStretchedRegion(g, x, y, w, sprite, -1, -1);
    }

    /** Draw the sprite's first frame; -1 keeps a part's own size or source value. */
    public static void drawStretchedRegion(Colors g, int x, int y, int w,
                    Sprite sprite, int sx, int sw) {
        // Part layout as read here: [1] image index (negative means no image), [2] and [3] source
        // x and y, [4] and [5] width and height, [6] and [7] offset from the draw point.
        SpriteSet set = sprite.getSet();
        int[][] parts = sprite.getParts(0);
        for (int i5 = 0; i5 < parts.length; i5++) {
            int[] rect = parts[i5];
            if (rect[1] < 0) continue;
            // w sets the destination width, and sx and sw replace the source x and width; heights
            // always come from the part.
            int w2 = (w == -1) ? rect[4]
                            : w;
            int h2 = rect[5];
            int w3 = (sx == -1) ? rect[2]
                            : sx;
            int h3 = rect[3];
            int w4 = (sw == -1) ? rect[4]
                            : sw;
            int h4 = rect[5];
            g.drawRegionScaled(set.images[rect[1]],
                            rect[6] + x, rect[7] + y, w2, h2, w3, h3,
                            w4, h4);
        }
    }

    /** Draw bouncing selection arrows on both sides, optionally with touch areas. */
    public static void drawSelectArrows(Colors g, int x, int y, int w, boolean r) {
        // The frame advances once per call, so calling this twice in a frame doubles the swing
        // speed.
        blinkIndex = (blinkIndex + 1) % bounceTable.length;
        instance.uiSprites.draw(g, x - bounceTable[blinkIndex], y, 40,
                        0);
        instance.uiSprites.draw(g, x + w + bounceTable[blinkIndex], y,
                        40, 1);
        if (r) {
            // Touch areas are 80 by 60 and centred vertically on y. The left one spans x - 70 to x
            // + 10, and the right one spans x + w - 5 to x + w + 75.
            InputPanel.addArea(g, 4, x - 80 + 10, y - 30, 80, 60, 16);
            InputPanel.addArea(g, 4, x + w - 5, y - 30, 80, 60, 18);
        }
    }

    /** Draw a sprite frame; -1 keeps a part's own width or height. */
    public static void drawSpriteSized(Colors g, int x, int y, Sprite sprite,
                    int frame, int w, int h) {
        SpriteSet set = sprite.getSet();
        int[][] parts = sprite.getParts(frame);
        for (int i5 = 0; i5 < parts.length; i5++) {
            int[] rect = parts[i5];
            if (rect[1] < 0) continue;
            // -1 keeps the part's own size; any other value stretches the whole part to that size.
            int w2 = w == -1 ? rect[4]
                            : w;
            int h2 = h == -1 ? rect[5]
                            : h;
            g.drawRegionScaled(set.images[rect[1]],
                            rect[6] + x, rect[7] + y, w2, h2, rect[2],
                            rect[3], rect[4], rect[5]);
        }
    }

    /** Draw the icon button, in its pressed form with a highlight when pressed. */
    public static void drawIconButton(Colors g, boolean pressed, int x, int y,
                    int offset) {
        // When pressed, frame 1 of icon sprite 48 is drawn part by part: only part 1 uses blend
        // (1, 64, 255), and only part 2 is moved down by offset. When not pressed, the whole of
        // frame 0 is moved by offset.
        if (pressed) {
            int[][] parts = instance.iconSprites.sprites[48].getParts(1);
            for (int part = 0; part < parts.length; part++) {
                int[] ff = parts[part];
                Image img = instance.iconSprites.images[ff[1]];
                if (part == 1) {
                    g.setBlend(1, 64, 255);
                }
                int offsetY = 0;
                if (part == 2) offsetY = offset;
                g.drawRegion(img, ff[6] + x, offsetY
                                + (ff[7] + y),
                                ff[2], ff[3], ff[4], ff[5]);
                if (part == 1) {
                    g.setBlend(0, 255, 0);
                }
            }
        } else {
            instance.iconSprites.draw(g, x, y + offset, 48, 0);
        }
    }

    /** Draw a centered dialog window with title bar and an inner panel chosen by style. */
    public static void drawDialog(Colors g, int style, String title, int width,
                    int height, int rows, boolean arrows) {
        Sprite frame = instance.uiSprites.sprites[0];
        // Height of the title bar frame, reserved at the top of the window.
        int n4 = instance.uiSprites.sprites[0].getBounds()[3];
        boolean sound = soundOn;
        InputPanel pl = InputPanel.getInstance();
        // The view is treated as at least 240 by 240 when centring the window.
        int n6 = pl.getViewWidth() < 240 ? 240 : pl.getViewWidth();
        int n7 = pl.getViewHeight() < 240 ? 240 : pl.getViewHeight();
        int[] a = Colors.align(width, height - n4 + n4, 0, 0, n6, n7, 2);
        int n8 = a[0];
        int n9 = a[1];
        g.setColor(26, 99, 89);
        g.drawRect(n8, n9, width, height);
        int n10 = frame.getBounds()[2];
        int n11 = frame.getBounds()[3];
        // The title bar is tiled: n12 whole tiles of width n10, then the remainder n13 drawn one
        // pixel narrower. For example, width 200 with 48-pixel tiles gives four tiles and a
        // 7-pixel piece.
        int n12 = width / n10;
        int n13 = width - n12 * n10;
        Image img = instance.uiSprites.images[frame
                        .getPart(0, 0)[1]];
        for (int i = 0; i < n12; i++) {
            g.drawRegion(img, n8 + 1 + img.getWidth() * i, n9 + 2, 0, 0, n10,
                            n11);
        }
        if (n13 != 0) {
            g.drawRegion(img, n8 + 1 + n12 * img.getWidth(), n9 + 2, 0, 0,
                            n13 - 1, n11);
        }
        g.setColor(30, 30, 30);
        g.drawTitle(title, n8, n9 + 6, width);
        if (arrows) {
            drawArrowButtons(g, n8 + 20, n9 + 6, width - 40);
        }
        g.setColor(178, 209, 93);
        g.drawRect(n8 + 1, n9 + 1, width - 2, height - 2);
        g.setColor(159, 196, 56);
        g.drawRect(n8 + 2, n9 + 2 + n4, width - 4, height - 4 - n4);
        g.setColor(233, 255, 221);
        g.fillRect(n8 + 3, n9 + 3 + n4, width - 5, height - 5 - n4);
        // For styles 0, 1 and 5, each row reserves 18 pixels below the inner panel. Styles 2, 3
        // and 4 use fixed panel sizes and ignore rows.
        int n14 = rows * 18;
        if (style == 0) {
            drawPanel(g, n8 + 7 - 1, n9 + 6 - 1 + n4, width - 12, height - 12
                            - n4 - n14);
        }
        if (style == 5) {
            drawPanel(g, n8 + 7 - 1, n9 + 6 - 1 + n4, width - 12 - 6, height - 12
                            - n4 - n14);
        }
        if (style == 1) {
            drawPanel(g, n8 + 11, n9 + n4 + 12, width - 22, height - n4
                            - n14 - 26 + 3);
        }
        if (style == 2) {
            drawPanel(g, n8 + 9 + 1, n9 + n4 + 10 + 10 + 1, 201, 107);
        }
        if (style == 3) {
            drawPanel(g, n8 + 9 + 1, n9 + n4 + 10 + 10 + 1, 209, 107);
        }
        if (style == 4) {
            drawPanel(g, n8 + 7 - 1, n9 + n4 + 37, 176, 124);
        }
        // Recomputes the same alignment as above to hand the window origin to Colors.finishFrame.
        int[] a2 = Colors.align(width, height - n4 + n4, 0, 0, n6, n7, 2);
        Colors.finishFrame(g, a2[0], a2[1]);
    }

    /** Draw prefix, number and suffix with digit sprites, honoring spacing and anchor. */
    private void drawNumberText(Colors g, int fontId, String prefix, long value, String suffix,
                    int x, int y, int spacing, int anchor) {
        // f is the digit cell width; spacing is added between cells.
        int f = uiSprites.sprites[fontId].getPart(0, 0)[4];
        long abs = Math.abs(value);
        long divisor = 1L;
        long digits = 1L;
        // Counts the digits of |value| and builds divisor = 10^(digits - 1). For example, 4072
        // gives 4 digits and divisor 1000, and the digit loop below draws 4, 0, 7, 2 by dividing
        // and keeping the remainder. No minus sign is drawn.
        while (abs / 10L > 0L) {
            abs /= 10L;
            divisor = 10L * divisor;
            digits = 1L + digits;
        }
        // Total width is the cell count times (cell + spacing), minus one spacing, since no gap
        // follows the last cell. Anchor bit 2 centres and bit 4 right-aligns.
        long total = (prefix.length() + digits + suffix.length()) * (f + spacing) - spacing;
        if (BitUtils.has(anchor, 2)) {
            x = (int) (x - total / 2L);
        } else if (BitUtils.has(anchor, 4)) {
            x = (int) (x - total);
        }
        for (int i = 0; i < prefix.length(); i++) {
            char char1 = prefix.charAt(i);
            // A space leaves an empty cell; any other character draws frame c - 48.
            if (char1 != ' ') {
                uiSprites.sprites[fontId].draw(g, x, y, uiSprites.images,
                                char1 - 48);
            }
            x += f + spacing;
        }
        long rest = Math.abs(value);
        for (int i = 0; i < digits; i++) {
            uiSprites.sprites[fontId].draw(g, x, y, uiSprites.images,
                            (int) (rest / divisor));
            rest %= divisor;
            divisor /= 10L;
            x += f + spacing;
        }
        for (int i = 0; i < suffix.length(); i++) {
            char char1 = suffix.charAt(i);
            if (char1 != ' ') {
                uiSprites.sprites[fontId].draw(g, x, y, uiSprites.images,
                                char1 - 48);
            }
            x += f + spacing;
        }
    }

    /** Draw a banner stretched to the string's width with the string centered on it. */
    public static void drawCaption(Colors g, String s, int y) {
        // The banner always starts at x 0. It has a 44-pixel left cap, a middle piece copied from
        // source x 44 as wide as the text, and a 44-pixel right cap from source x 191. The text is
        // centred on the total, so text 100 pixels wide is centred at 94.
        int width = g.getFont().stringWidth(s);
        int[] r = instance.uiSprites.sprites[10].getPart(0, 0);
        Image img = instance.uiSprites.images[r[1]];
        g.drawRegion(img, 0.0F, y, 0, 0, 44, r[5]);
        g.drawRegion(img, 44.0F, y, 44, 0, width, r[5]);
        g.drawRegion(img, width + 44, y, 191, 0, 44, r[5]);
        g.setColor(255, 255, 255);
        g.drawString(s, (float) ((width + 88) / 2), (float) (y + 4), 2);
    }

    /** Draw digits centered at x, each raised by the table entry of its index. */
    public static void drawBouncingDigits(Colors g, String str, int fontId, int x, int y,
                    int[] offsets, int startIndex) {
        int[] infos = instance.uiSprites.sprites[fontId].getPart(0, 0);
        // The string is centred on x by its full length, spaces included.
        int startX = x - (str.length() * (infos[4] + 0) + 0) / 2;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c != ' ') {
                // Character i uses offsets[startIndex - i], or 0 outside the table. For example,
                // startIndex 5 on "123" raises 1 by offsets[5], 2 by offsets[4] and 3 by
                // offsets[3], so raising startIndex each frame moves the bounce rightward.
                int yOffset = startIndex >= 0 && startIndex < offsets.length ? offsets[startIndex] : 0;
                instance.uiSprites.draw(g, startX, y - yOffset, fontId,
                                c - 48);
                startX += infos[4] + 0;
            }
            // Spaces neither draw nor advance x, but still use up one table index.
            startIndex--;
        }
    }

    /** Draw a sprite of the set scaled uniformly by the percentage. */
    public static void drawScaledSet(Colors g, SpriteSet set, int id, int scale, int frame,
                    int x, int y) {
        drawScaledSetXY(g, set, id, scale, scale, frame, x, y);
    }

    /** Draw a sprite of the set scaled by separate percentages. */
    public static void drawScaledSetXY(Colors g, SpriteSet set, int id, int scaleX,
                    int scaleY, int frame, int x, int y) {
        int[][] parts = set.sprites[id].getParts(frame);
        for (int i5 = 0; i5 < parts.length; i5++) {
            int[] rect = parts[i5];
            if (rect[1] < 0) continue;
            // Parts are drawn at x, y without their own offsets, each scaled by percent. For
            // example, a 40 by 20 part at scaleX 50 and scaleY 100 becomes 20 by 20.
            g.drawRegionScaled(set.images[rect[1]],
                            x, y, rect[4] * scaleX / 100,
                            rect[5] * scaleY / 100,
                            rect[2], rect[3], rect[4],
                            rect[5]);
        }
    }

    /** Draw the default cursor arrow beside the sprite. */
    public static void drawCursorFor(Colors g, Sprite sprite, int x, int y) {
        drawCursorForSprite(g, sprite, x, y, 3, true, 100);
    }

    /** Draw a cursor arrow beside the sprite's first part. */
    public static void drawCursorForSprite(Colors g, Sprite sprite, int x, int y,
                    int style, boolean visible, int scale) {
        if (visible) {
            int[] r = sprite.getPart(0, 0);
            // The arrow is placed using only part 0 of frame 0. scale changes the width and height
            // used, not the offset.
            int rx = x + r[6];
            int ry = r[7] + y;
            int w2 = r[4] * scale / 100;
            int h2 = r[5] * scale / 100;
            // Style 2 places the arrow 5 pixels left of the right edge (w2 + 10 - 3 - 5 - 5 - 2),
            // and style 3 places it 13 pixels left of the part; both sit 3 pixels above the
            // vertical centre. Other styles use the part's corner unchanged.
            if (style == 2) {
                rx += w2;
                rx += 10;
                rx -= 3;
                rx -= 5;
                rx -= 5;
                rx -= 2;
                ry += h2 / 2;
                ry -= 3;
            }
            if (style == 3) {
                rx -= 4;
                rx -= 10;
                rx += 3;
                rx -= 2;
                ry += h2 / 2;
                ry -= 3;
            }
            drawCursorArrow(g, style, rx, ry);
        }
    }

    /** Draw a cursor arrow beside the given rectangle. */
    public static void drawCursorAt(Colors g, boolean visible, int x, int y, int w,
                    int h, int style) {
        if (visible) {
            // Same placement as drawCursorForSprite: style 2 at x + w - 5, style 3 at x - 13, both
            // at y + h / 2 - 3.
            if (style == 2) {
                x += w;
                x += 10;
                x -= 3;
                x -= 5;
                x -= 5;
                x -= 2;
                y += h / 2;
                y -= 3;
            }
            if (style == 3) {
                x -= 4;
                x -= 10;
                x += 3;
                x -= 2;
                y += h / 2;
                y -= 3;
            }
            drawCursorArrow(g, style, x, y);
        }
    }

    /** Draw a cursor arrow beside the rectangle {x, y, w, h}. */
    public static void drawCursorAtRect(Colors g, boolean visible, int[] rect,
                    int style) {
        drawCursorAt(g, visible, rect[0], rect[1], rect[2],
                        rect[3], style);
    }

    /** Quick-sort the rows between l and r by the given column. */
    private static void sortRows(int[][] arr, int l, int r, int c) {
        // Sorts rows in place by column c in ascending order, recursing on the left part and
        // looping on the right. Rows with equal keys may change order.
        while (l != r) {
            int i = l + 1;
            // Finds the first row whose key differs from row l; if none does, the whole range is
            // equal and sorting ends.
            while (i <= r && arr[l][c] == arr[i][c]) {
                ++i;
            }
            if (i > r) {
                i = -1;
            } else if (arr[l][c] >= arr[i][c]) {
                i = l;
            }
            if (i == -1) {
                l = r;
            } else {
                i = arr[i][c];
                int j = r;
                int k;
                // Moves keys below the pivot to the left and the rest to the right by swapping row
                // references. For example, keys 5, 5, 3: the pivot is 5, one swap gives 3, 5, 5,
                // the left range [3] returns at once, and the right range is all equal.
                for (k = l; k <= j; ++k, --j) {
                    while (k <= r && arr[k][c] < i) {
                        ++k;
                    }
                    while (j >= l && arr[j][c] >= i) {
                        --j;
                    }
                    if (k > j) {
                        break;
                    }
                    int[] temp = arr[k];
                    arr[k] = arr[j];
                    arr[j] = temp;
                }
                sortRows(arr, l, k - 1, c);
                l = k;
            }
        }
    }

    /** Check whether a soft key showing the given label is pressed. */
    public static boolean isMenuKeyPressed(int item) {
        boolean b = false;
        // item indexes MENU_LABELS; for example, 1 is the label 決定. The left soft key (0x200000)
        // and the right soft key (0x400000) count only when they currently show that label.
        String d1 = display.getLeftLabel();
        String d2 = display.getRightLabel();
        if (d1.equals(MENU_LABELS[item])
                        && display.isPressed(0x200000)) {
            b = true;
        } else if (display.isPressed(0)) {
            b = true;
        } else if (d2.equals(MENU_LABELS[item])
                        && display.isPressed(0x400000)) {
            b = true;
        } else if (display.isPressed(0)) {
            b = true;
        }
        return b;
    }

    /** Run the first script runner with the given id. */
    public static boolean runScript(int item, int evt, String str) {
        boolean b = false;
        // Only the first runner whose priorityLevel equals item is tried. The loop breaks after it
        // whatever run returns, so other runners with that level are never reached. Returns false
        // when none matches.
        for (int i = 0; i < instance.scriptRunners.length; i++) {
            if (instance.scriptRunners[i].priorityLevel != item) {
                continue;
            }
            if (instance.scriptRunners[i].run(evt, str)) {
                b = true;
            }
            break;
        }
        return b;
    }

    /** Trigger the first script runner with the given id with a text argument. */
    public static boolean runScriptText(int item, String str) {
        boolean b = false;
        // Same selection as runScript, but the text is queued with queueScript instead of run at
        // once.
        for (int i = 0; i < instance.scriptRunners.length; i++) {
            if (instance.scriptRunners[i].priorityLevel != item) {
                continue;
            }
            if (instance.scriptRunners[i].queueScript(null, -1, str)) {
                b = true;
            }
            break;
        }
        return b;
    }

    /** Return true when the given entity is the currently focused entity. */
    public static boolean isFocused(Entity e) {
        return e == EngineManager.getInstance()
                        .getFocused();
    }

    /** True when the index lies inside the array. */
    public static boolean inRange(int[] ff, int index) {
        return index >= 0 && index < ff.length;
    }

    /** True when the index lies inside the array. */
    public static boolean isValidIndex(Object[] ff, int index) {
        return index >= 0 && index < ff.length;
    }

    /** Send a request with the optional parameters and append the version line to the response. */
    public static byte[] requestUnit(String id, String special) {
        // Query parts are appended to GameConfig.apiUrl after &ver=100, and a null id or special
        // adds nothing. For example, id 7 with a null special gives ...&ver=100&cm=7.
        String cm = param("&cm=", id);
        String r = param("&r=", special);
        byte[] resp = NetworkClient.get(GameConfig.apiUrl
                        + "&ver=100" + cm + r, null,
                        true);
        // The response is decoded with the platform charset, a line holding 100 is appended, and
        // the text is encoded again.
        return ((new String(resp)) + "\n" + 100).getBytes();
    }

    /** Return the neighbouring cell with the lowest first value, or null. */
    public static int[] findLowestNeighbor(int[][][] map, int x, int y) {
        int[] result = null;

        // Neighbours are tried in DIRS_A order (up, right, down, left) with a strict comparison,
        // so ties keep the earlier direction. The map is indexed [y][x], and its width is taken
        // from row 0. Returns the neighbour's own array, or null when no neighbour is inside the
        // map or every one holds Integer.MAX_VALUE.
        int min = Integer.MAX_VALUE;
        for (int j = 0; j < DIRS_A.length; j++) {
            int nx = x + DIRS_A[j][0];
            int ny = y + DIRS_A[j][1];
            if (ny >= 0 && map.length > ny && nx >= 0
                            && map[0].length > nx
                            && map[ny][nx][0] < min) {
                min = map[ny][nx][0];
                result = map[ny][nx];
            }
        }
        return result;
    }

    /** Return a random int in (-bound, bound). */
    public static int randomSigned(int x) {
        // Java's % keeps the sign of nextInt, so the result lies strictly between -x and x. x must
        // not be 0, since % by zero throws ArithmeticException.
        return random.nextInt() % x;
    }

    /** Return the smaller of the two integers. */
    public static int min(int a, int b) {
        return a <= b ? a : b;
    }

    /** Draw a comma-separated number right-aligned at x; returns the start x. */
    public static int drawCommaNumber(Colors g, int fontId, long value, int x, int y) {
        int digitW = instance.uiSprites.sprites[fontId].getPart(0, 0)[4];
        // Width counts the characters of the plain number, not the commas, so the digits end
        // exactly at x.
        int width = ("" + value).length() * digitW;
        String text = formatWithCommas(value);
        int startX = x - width;
        int px = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch != ',') {
                instance.uiSprites.draw(g, startX + px, y, fontId, ch - 48);
                px += digitW;
            }
        }
        // Each comma is drawn 5 pixels below y, one pixel left of where the following digit
        // begins. For example, 12,345 with 8-pixel digits puts the comma at startX + 15.
        int sepX = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == ',') {
                instance.uiSprites.draw(g, startX - 1 + sepX, y + 6 - 1, fontId, 11);
            } else {
                sepX += digitW;
            }
        }
        return startX;
    }

    /** Return the localized default name ("森野ｸﾏｯｸｽ"). */
    public static String getDefaultName() {
        return StringUtils.localize("森野ｸﾏｯｸｽ");
    }

    /** Format the signed integer with a thousands separator. */
    public static String formatWithCommas(long value) {
        // Builds the text from the last digit back, putting a comma before every third digit
        // counted from the right. For example, -1234567 gives -1,234,567 and 999 gives 999.
        boolean negative = value < 0L;
        String digits = "" + (negative ? -value : value);
        String result = "";
        int count = 0;
        for (int i = digits.length() - 1; i >= 0; i--) {
            if (count > 0 && count % 3 == 0) result = "," + result;
            result = digits.charAt(i) + result;
            ++count;
        }
        return negative ? "-" + result : result;
    }

    public static String localize(String raw) {
        return StringUtils.localize(raw);
    }

    /** Localize the template and insert the value. */
    public static String formatText(String template, String value) {
        return StringUtil.fillPlaceholders(StringUtils.localize(template), value);
    }

    /** Compute a velocity of the given speed towards the target, or zero when already close. */
    public static Point stepTowards(int speed, int fromX, int fromY, int toX, int toY) {
        // Positions are fixed point, 4096 units per pixel. Distances are scaled down to whole
        // pixels before squaring, which keeps dx * dx + dy * dy inside int range; raw fixed-point
        // values would overflow beyond about 11 pixels.
        int dx = (toX - fromX) / 4096;
        int dy = (toY - fromY) / 4096;
        int dist = dx * dx + dy * dy;

        headingScratch.x = 0;
        headingScratch.y = 0;
        int q = speed / 4096;

        // Produces movement only while the distance exceeds speed in whole pixels; closer targets
        // give (0, 0).
        if (q * q < dist) {
            int mag = (int) MathUtils.sqrt((long) dist);
            // Takes the direction in hundredths to keep precision in integers. For example, speed
            // 8192, dx 30 and dy 40 give mag 50, x = 60 * 8192 / 100 = 4915 and y = 80 * 8192 /
            // 100 = 6553.
            headingScratch.x = dx * 100 / mag * speed / 100;
            headingScratch.y = dy * 100 / mag * speed / 100;
        }

        return headingScratch;
    }

    /** Draw the selection arrows together with their touch areas. */
    public static void drawSelectArrowsWithButtons(Colors g, int x, int y, int w) {
        drawSelectArrows(g, x, y, w, true);
    }

    /** Draw a light green panel with rounded corner sprites. */
    public static void drawPanel(Colors g, int x, int y, int w2, int h2) {
        // Draws a darker outline, a lighter one a pixel outside it and a near-white fill, then
        // frames 0 to 3 of sprite 96 at the top-left, top-right, bottom-right and bottom-left
        // corners.
        g.setColor(195, 220, 196);
        g.drawRect(x, y, w2, h2);
        g.setColor(209, 230, 208);
        g.drawRect(x - 1, y - 1, w2 + 2, h2 + 2);
        g.setColor(253, 254, 250);
        g.fillRect(x + 1, y + 1, w2 - 1, h2 - 1);
        instance.uiSprites.draw(g, x - 1, y - 1, 96, 0);
        instance.uiSprites.draw(g, x + w2 + 2, y - 1, 96, 1);
        instance.uiSprites.draw(g, x + w2 + 2, y + h2 + 2, 96, 2);
        instance.uiSprites.draw(g, x - 1, y + h2 + 2, 96, 3);
    }

    /** Return true when the entity belongs to the current entity of the manager. */
    public static boolean isActive(Entity e) {
        // True when the engine's current entity contains e, as decided by EngineManager.contains.
        EngineManager f = EngineManager.getInstance();
        return f.contains(f.getCurrent(), e);
    }

    /** True when the array is non-empty and the index lies inside it. */
    public static boolean inRangeNonEmpty(int[] ff, int index) {
        return ff != null && ff.length > 0 && index >= 0
                        && index < ff.length;
    }

    /**
     * Move the list cursor with the up/down keys, wrapping or clamping, and
     * keep it inside the visible rows. Returns a shared {index, scroll} array.
     */
    public static int[] moveListCursor(int index, int scroll, int l,
                    int maxRows, boolean clamp) {
        // l is the item count; when l is 0 or less, the input index and scroll come back
        // unchanged.
        listCursor[0] = index;
        listCursor[1] = scroll;
        int[] r;
        if (l <= 0) {
            r = listCursor;
        } else {
            if (!clamp) {
                // Key 0x20000 moves up and 0x80000 moves down, both with repeat. Without clamp the
                // index wraps, so up from 0 with 10 items gives 9; with clamp it stops at 0 and at
                // l - 1.
                if (display.isRepeated(0x20000)) {
                    index = (index - 1 + l) % l;
                } else if (display.isRepeated(0x80000)) {
                    index = (index + 1) % l;
                }
            } else if (display.isRepeated(0x20000)) {
                if (--index < 0) {
                    index = 0;
                }
            } else if (display.isRepeated(0x80000)) {
                index++;
                if (l - 1 < index) {
                    index = l - 1;
                }
            }

            // Scroll moves just enough to show the index, then is pulled back so the last page
            // stays full. With 10 items and 4 rows, index 9 gives scroll 6, and scroll never
            // exceeds l - maxRows when l is at least maxRows.
            if (index >= scroll + maxRows) scroll = index - (maxRows - 1);
            if (index < scroll) scroll = index;
            for (; scroll > 0 && l < scroll + maxRows; scroll--) {
            }

            // The result lives in listCursor, which the next call overwrites.
            listCursor[0] = index;
            listCursor[1] = scroll;
            r = listCursor;
        }
        return r;
    }

    /** Return a random int in [0, bound-1] or 0 when bound is zero. */
    public static int random(int bound) {
        // Math.abs of a remainder in (-bound, bound) gives 0 to |bound| - 1. For example, bound 6
        // yields 0 to 5, and a negative bound behaves like its absolute value.
        if (bound == 0) return 0;
        return Math.abs(random.nextInt() % bound);
    }

    /** Return a random int between the two bounds inclusive. */
    public static int randomRange(int min, int max) {
        // When min is below max the two are swapped, so afterwards min holds the upper bound.
        if (min != max) {
            if (min < max) {
                if (min <= max) {
                    int t = min;
                    min = max;
                    max = t;
                } else {
                    max = 0;
                    min = 0;
                }
            }

            int r;
            // Rejection sampling: values from -|min| to |min| are drawn until one lies between max
            // and min inclusive. For example, randomRange(0, 5) draws from -5 to 5 and keeps 0 to
            // 5. Equal bounds return min without drawing.
            do {
                r = randomSigned(Math.abs(min) + 1);
            } while (max > r || r > min);

            min = r;
        }
        return min;
    }

    /** Draw the bobbing cursor arrow for the style; returns the animation index. */
    public static int drawCursorArrow(Colors g, int style, int x, int y) {
        int dx = 0;
        // frameCounter advances once per call, and the offset is read one entry ahead of it.
        frameCounter = (frameCounter + 1) % arrowBobTable.length;
        int index = (frameCounter + 1) % arrowBobTable.length;
        int dy = arrowBobTable[index];
        // Uses sprite 4 by default, 11 for style 3 and 19 for style 1. Style 1 bobs vertically;
        // the others bob horizontally.
        int id = 4;
        if (style == 3) id = 11;
        if (style == 1) {
            id = 19;
        } else {
            dx = dy;
            dy = 0;
        }

        instance.uiSprites.drawSprite(g, dx + x, dy + y, id);
        return index;
    }

    /** Return the singleton game state, building it on first access. */
    public static GameState getInstance() {
        // Builds on the first call only; later calls return the same object, so the setup below
        // runs once per process.
        if (instance == null) {
            instance = new GameState();

            display = Display.getInstance();

            IApplication.getInstance();
            instance.platform = IApplication
                            .getProperty("microedition.platform");
            IApplication.getInstance();
            IApplication.getProperty("MIDlet-Jar-URL");

            GameConfig.init();
            try {
                // A failed ResourceLocator.init is only printed, and setup continues.
                ResourceLocator.init();
            } catch (Exception e) {
                e.printStackTrace();
            }
            ResourceLocator.setNames(RESOURCE_GROUPS[1]);
            ResourceRoot.setRoot("pelratra/onsen");

            // Each int of keyInts is split into four bytes, lowest byte first, giving the 44 bytes
            // passed to KeyLoader.
            int[] keyInts = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
            byte[] keyBytes = new byte[keyInts.length * 4];
            for (int i = 0; i < keyBytes.length; i++) {
                keyBytes[i] = (byte) (keyInts[i / 4]
                                >> ((i % 4) * 8) & 0xFF);
            }
            KeyLoader.setKey(keyBytes);
            CryptoKeys.setKeys(new long[42]);
            GameScene.initialize();
            instance.eventScreen = new ScreenState();
            instance.timer = new Timer();
            instance.gameForm = new GameForm();
            instance.task = new Task();
            // The task is registered with the engine here, before the player is created.
            EngineManager.getInstance().add(instance.task);
            instance.player = new Player();
        }
        return instance;
    }

    /** Append the value to the prefix when the value is non-null. */
    private static String param(String prefix, String item) {
        if (item == null) {
            return "";
        }
        return prefix + item;
    }

    /** Draw a gauge sprite whose second part is cut to the given percentage. */
    public static void drawGauge(Colors g, int id, int x, int y, int percent) {
        // Part 0 is drawn whole as the background, and part 1 is cut to percent of its width; a
        // 60-pixel bar at 25 shows 15 pixels. Further parts are not drawn.
        int[][] parts = instance.uiSprites.sprites[id].getParts(0);
        Image[] img = instance.uiSprites.images;

        for (int i = 0; i < parts.length; i++) {
            int[] part = parts[i];
            if (i == 0) {
                g.drawRegion(img[part[1]], part[6] + x,
                                part[7] + y, part[2], part[3],
                                part[4], part[5]);
            }
            if (i == 1) {
                int width = part[4] * percent / 100;
                g.drawRegion(img[part[1]], part[6] + x,
                                part[7] + y, part[2], part[3],
                                width, part[5]);
            }
        }
    }

    /** Set the volume of channel 0 or 1 from a 0-5 level; level 0 mutes it. */
    public static void setVolume(int face, int n) {
        // Level n maps to volume n * 51, so levels 0 to 5 cover 0 to 255, and level 0 also mutes.
        // Only channels 0 and 1 are handled.
        boolean b = false;
        ScreenManager burden = ScreenManager.getInstance();
        if (face == 0) {
            burden.setVolume(0, n * 51);
            burden.setMuted(0, n == 0);
        }
        if (face == 1) {
            burden.setVolume(1, n * 51);
            burden.setMuted(1, n == 0 ? true : b);
        }
    }

    /** Draw the icon tile of the unit. */
    public static void drawIcon(Colors g, int index, int x, int y) {
        Unit u = instance.units[index];
        // Icon type 0 uses sheet sprite 66, and other types use sprite 20. The unit's tile pair
        // picks the cell, so tile {2, 1} with 16 by 16 cells reads the source at (32, 16).
        int f = u.getIconType() == 0 ? 66 : 20;
        int[] r = instance.uiSprites.sprites[f].getPart(0, 0);
        g.drawRegion(instance.uiSprites.images[r[1]], x, y,
                        u.tile[0] * r[4], u.tile[1] * r[5],
                        r[4], r[5]);
    }

    public static void drawBlueFrame(Colors g, int x, int y, int w, int h) {
        drawFrameRect(g, x, y, w, h, 0);
    }

    /** Return the values from 0 to amount in random order. */
    public static int[] shuffledRange(int amount) {
        // For a positive amount, returns the amount + 1 values 0 to amount in random order; amount
        // 0 gives { 0 }.
        if (amount == 0) return new int[] { amount };

        int abs = amount < 0 ? amount * -1 : amount;
        abs += 0;
        int[] wip = new int[abs + 1];
        int[] result = new int[abs + 1];

        // rem marks used entries of wip. For positive amounts it is -1, which no value in
        // 0..amount equals.
        int rem = amount > 0 ? -1 : amount - 1;
        int now = 0;

        if (amount > 0) {
            for (int i = 0; i <= amount; i++) {
                wip[now] = i;
                now++;
            }
        } else {
            for (int i = amount; i <= 0; i++) {
                wip[now] = i;
                now++;
            }
        }

        int cnt = 0;
        if (amount > 0) {
            // amount grows by one, so picks run from 0 to amount + 1. A pick not found in wip
            // (only amount + 1) falls back to index 0 and is dropped when that entry is already
            // used.
            if (amount > 0) {
                amount++;
            }
        }

        // Loops until every slot of result is filled. Each successful pick copies the value and
        // marks its wip entry with rem so it is not taken again.
        do {
            int pick = randomRange(0, amount);
            int sel = 0;
            while (true) {
                if (sel >= wip.length) {
                    sel = 0;
                    break;
                }
                if (pick == wip[sel]) {
                    break;
                }
                sel++;
            }

            if (wip[sel] != rem) {
                result[cnt] = wip[sel];
                wip[sel] = rem;
                ++cnt;
            }
        } while (cnt < wip.length);

        return result;
    }

    /** Return the digit count of the given value. */
    public static long digitCount(long value) {
        // Counts the digits of |value|; for example, -450 gives 3 and 0 gives 1.
        long num = Math.abs(value);
        long counter = 1;

        while (num / 10L > 0L) {
            num = num / 10L;
            ++counter;
        }

        return counter;
    }

    /** Draw a vertical bar of the palette colors. */
    public static void drawPaletteBar(Colors g, int x, int y, int h) {
        if (h > 0) {
            for (int i = 0; i < PALETTE.length; i++) {
                g.setColor(PALETTE[i]);
                g.drawLine(x + i, y, x + i, y + h);
            }
        }
    }

    /** Draw a vertical stack of segments, the first ones filled. */
    public static void drawStackBar(Colors g, int x, int y, int n,
                    int filled) {
        // Sprite 65's image holds 8 by 2 pixel pieces: the bottom cap at (0, 2), a filled segment
        // at (8, 0), an empty segment at (8, 2) and the top cap at (0, 0).
        int n2 = 2;
        int i2 = instance.uiSprites.sprites[65].getPart(0, 0)[1];
        Image img = instance.uiSprites.images[i2];
        g.drawRegion(img, x, y, 0, n2, 8, n2);
        // Segments stack upward from 2 pixels above y. For example, n 5 and filled 2 put filled
        // segments at y - 2 and y - 4, empty ones at y - 6 to y - 10, and the top cap at y - 12.
        for (int i3 = 0; i3 < n; i3++) {
            if (i3 < filled) {
                g.drawRegion(img, x, y - n2 - i3 * n2, 8, 0, 8, n2);
            } else {
                g.drawRegion(img, x, y - n2 - i3 * n2, 8, n2, 8, n2);
            }
        }
        g.drawRegion(img, x, y - n2 - n * n2, 0, 0, 8, n2);
    }

    /** Format an amount in the "万円" unit. */
    public static String formatMoney(long amount) {
        return GameScreen.formatAmount("万円", amount);
    }

    /** Draw a hud sprite using the image selected by the index table. */
    public static void drawIndexedSprite(Colors g, int index, int x, int y, int spriteId) {
        int[][] parts = instance.portraitSprites.sprites[spriteId]
                        .getParts(0);
        // The image comes from indices[index] instead of each part's own image index, so one
        // layout can show any portrait.
        Image img = instance.portraitSprites.images[instance.indices[index]];

        for (int i = 0; i < parts.length; i++) {
            int[] part = parts[i];
            // part[8] and part[9] form bits 0 and 1 of a draw mode that is set only for that part
            // and reset to 0 after it.
            int drawMode = 1 * part[8] + 2 * part[9];
            if (drawMode != 0) g.setMode(drawMode);
            g.drawRegion(img, part[6] + x,
                            part[7] + y, part[2], part[3], part[4],
                            part[5]);
            if (drawMode != 0) g.setMode(0);
        }
    }

    /** Return the network error message, or a default hint when there is none. */
    public static String getNetworkError() {
        if (NetworkClient.getError() == null) {
            return "通信を許可し電波状況<br>を確認して下さい";
        }
        return NetworkClient.getError();
    }

    /** Test whether the month lies in the range, which may wrap past 12. */
    public static boolean inMonthRange(int start, int end, int month) {
        // When start is below end, this is a plain inclusive range. Otherwise the range wraps past
        // 12: start 11 and end 2 include 12 and 1 but not 5. Equal start and end include every
        // month.
        boolean inside = true;
        if (start < end) {
            if (start > month || month > end) inside = false;
        } else {
            if ((start > month || month > 12) && month > end) inside = false;
        }
        return inside;
    }

    /** Find the stage of kind 4 bound to the given event. */
    public static Stage findStageByEvent(int event) {
        // Returns the first stage of kind 4 whose triggerId matches, or null when none does.
        Stage stage = null;
        for (int i = 0; i < instance.stages.length; i++) {
            Stage s = instance.stages[i];
            if (s.kind == 4 && s.triggerId == event) {
                stage = s;
                break;
            }
        }
        return stage;
    }

    /** Push an entry onto the player's message queue. */
    public static void queueMessage(int town, int x, int y) {
        // Entries start at frame 0; updateMessageQueue advances and retires them, and
        // queueMessageDraws draws them.
        instance.player.messageQueue
                        .addElement(new int[] { 0, x, y, town });
    }

    /** Run the script runners and hand the next pending item to the engine. */
    public static boolean runPendingScripts(int phase) {
        // Works in three steps: start scripts if none is running, drain the running ones into
        // pendingItems, then open one pending item.
        boolean result = true;
        if (instance.player.runningScripts.size() <= 0) {
            // Runners are checked in table order until one starts; phase 2 passes true both to
            // check and to ScriptRunner.next.
            for (int i = 0; i < instance.scriptRunners.length; ++i) {
                instance.scriptRunners[i].check(phase == 2);
                if (instance.player.runningScripts.size() > 0)
                    break;
            }
        }

        if (instance.player.runningScripts.size() > 0) {
            // Walks backwards so that removing a finished runner does not skip another. Every item
            // a runner yields in this call is queued before its finished flag is tested.
            for (int i = instance.player.runningScripts
                            .size() - 1; i >= 0; --i) {
                ScriptRunner runner = (ScriptRunner) instance.player.runningScripts
                                .elementAt(i);

                MenuScreen item;
                while ((item = ScriptRunner.next(runner, phase == 2)) != null) {
                    instance.pendingItems.addElement(item);
                }

                if (runner.finished == 1) {
                    instance.player.runningScripts.removeElementAt(i);
                }
            }
        }

        // Only the oldest item is opened per call, on the engine's top entity, and the result says
        // whether that item is active under the current entity. With nothing pending the result is
        // false.
        if (instance.pendingItems.size() > 0) {
            MenuScreen item = (MenuScreen) instance.pendingItems
                            .elementAt(0);
            instance.pendingItems.removeElementAt(0);
            EngineManager.getInstance().top().openScreen(item);

            result = isActive(item);
        } else if (instance.pendingItems.size() <= 0) {
            result = false;
        }

        return result;
    }

    /** Return the active units of the given group. */
    public static Vector unitsInGroup(int pid) {
        // Units in state 1 are left out; the rest match when attack equals pid.
        Vector p = new Vector();
        for (int i = 0; i < instance.units.length; i++) {
            Unit u = instance.units[i];
            if (u.state != 1 && u.attack == pid) {
                p.addElement(u);
            }
        }
        return p;
    }

    public static boolean runScriptDefault(int event) {
        return runScript(event, -1, "");
    }

    /** Collect garbage and yield the thread. */
    public static void gc() {
        System.gc();
        Thread.yield();
        try {
            Thread.sleep(0L);
        } catch (Exception e) {
        }
    }

    public static boolean runScriptAlt(int event) {
        return runScript(event, -2, "");
    }

    /** Return true when the first script runner with the given id is running. */
    public static boolean isScriptRunning(int event) {
        boolean b = false;
        // Only the first runner with that priorityLevel is tested; it counts as running while its
        // runDepth is above zero.
        for (int i = 0; i < instance.scriptRunners.length; i++) {
            if (instance.scriptRunners[i].priorityLevel != event) {
                continue;
            }
            if (instance.scriptRunners[i].runDepth > 0) {
                b = true;
            }
            break;
        }
        return b;
    }

    /** Read an integer matrix from the current line; null when the size is negative. */
    public static int[][] nextIntMatrix() {
        // Reads from the tokens set by StringUtil.setTokens: a row count, then each row's length
        // and values. For example, 2 3 1 2 3 1 9 gives { {1, 2, 3}, {9} }, and 0 gives an empty
        // matrix.
        int height = StringUtil.nextInt();
        if (height < 0) {
            return null;
        }
        int[][] result = new int[height][];
        for (int row = 0; row < result.length; row++) {
            result[row] = new int[StringUtil.nextInt()];
            for (int col = 0; col < result[row].length; col++) {
                result[row][col] = StringUtil.nextInt();
            }
        }
        return result;
    }

    /** Read an integer array from the current line; null when the size is negative. */
    public static int[] nextIntArray() {
        // Same token source: a length, then that many values, so 3 4 5 6 gives { 4, 5, 6 }.
        // loadAll reads two such arrays after a name on one line.
        int length = StringUtil.nextInt();
        if (length < 0) {
            return null;
        }
        int[] result = new int[length];
        for (int i = 0; i < result.length; i++) {
            result[i] = StringUtil.nextInt();
        }
        return result;
    }

    /** Remove every entity of type 4 from the engine. */
    public static boolean removeMenuScreens() {
        EngineManager engine = EngineManager.getInstance();
        // Walks backwards because engine.remove shortens the list. Every type 4 entity is cast to
        // MenuScreen, and the method always returns true.
        for (int i = engine.taskCount() - 1; i >= 0; i--) {
            Entity entity = engine.getEntity(i);
            if (entity.type == 4) {
                engine.remove((MenuScreen) entity);
            }
        }

        return true;
    }

    /** Load all master data tables from the packed resource file. */
    public final void loadAll() {
        // The queues are replaced first, which also drops the humans of an earlier game before
        // loadGame appends new ones.
        pendingItems = new Vector();
        pendingEvents = new Vector();
        humans = new Vector();
        queuedDraws = new Vector();
        gc();
        // Same block and locator handling as loadStartData. Each table below is taken from a fixed
        // index of scr.inf, 0 to 27, so changing that list's order would misread every later
        // table.
        byte[] card = ResourceLocator.open(1).read(18);
        ResourceLocator.close();
        ResourceFile res = null;
        try {
            res = new ResourceFile(card);
            String[] scrinf = StringUtil.readLines(res, "scr.inf", true);

            String[] lines = StringUtil.split(
                            new String(DataStreams.decode(res.getEntry(scrinf[0]))), "\n");
            instance.parties = new Party[lines.length];
            for (int i = 0; i < lines.length; ++i) {
                instance.parties[i] = Party.parse(lines[i]);
            }

            lines = StringUtil.split(
                            new String(DataStreams.decode(res.getEntry(scrinf[1]))), "\n");
            instance.items = new Item[lines.length];
            for (int i = 0; i < lines.length; ++i) {
                Item item = new Item();
                // An item line holds sheet id, price, name and description, in that order; tabs in
                // the description become line breaks.
                StringUtil.setTokens(lines[i]);
                item.sheetId = StringUtil.nextInt();
                item.imagePath = "";
                item.price = StringUtil.nextInt();
                item.name = StringUtil.nextString();
                item.description = StringUtil.nextString().replace('\t', '\n');
                StringUtil.clearTokens();
                instance.items[i] = item;
            }

            String text = new String(DataStreams.decode(res.getEntry(scrinf[2])));
            // The board parses the whole entry at once, not line by line.
            instance.board = TileBoard.parse(text);

            lines = StringUtil.split(
                            new String(DataStreams.decode(res.getEntry(scrinf[3]))), "\n");
            // Towns are built before the grid because the grid loop writes each town's tile and
            // screen position.
            instance.towns = new Town[lines.length];
            for (int i = 0; i < lines.length; ++i) {
                instance.towns[i] = Town.parse(lines[i], i);
            }

            lines = StringUtil.split(
                            new String(DataStreams.decode(res.getEntry(scrinf[4]))), "\n");
            String[] size = StringUtil.splitTrimmed(lines[0], ",");
            int columns = Integer.parseInt(size[0]);
            int rows = Integer.parseInt(size[1]);
            instance.grid = new SaveData[rows][columns];
            for (int row = 0; row < rows; ++row) {
                String[] cells = StringUtil.splitTrimmed(lines[row + 1], "|");
                for (int col = 0; col < columns; ++col) {
                    SaveData tile = SaveData.parse(cells[col]);
                    // Each column steps 20 right and 10 down, and each row steps 20 left and 10
                    // down, so column 2, row 1 sits at (20, 30). A town spread over several tiles
                    // keeps the position of the last tile read.
                    int screenX = (col * 20) - (row * 20);
                    int screenY = (row * 10) + (col * 10);
                    tile.posX = screenX;
                    tile.posY = screenY;
                    if (tile.townIndex >= 0) {
                        instance.towns[tile.townIndex].posX = screenX;
                        instance.towns[tile.townIndex].posY = screenY;
                        instance.towns[tile.townIndex].tileX = col;
                        instance.towns[tile.townIndex].tileY = row;
                    }

                    instance.grid[row][col] = tile;
                }
            }

            lines = StringUtil.split(
                            new String(DataStreams.decode(res.getEntry(scrinf[5]))), "\n");
            instance.animations = new Animation[lines.length];
            for (int i = 0; i < lines.length; ++i) {
                instance.animations[i] = Animation.parse(lines[i]);
            }

            lines = StringUtil.split(
                            new String(DataStreams.decode(res.getEntry(scrinf[6]))), "\n");
            instance.stages = new Stage[lines.length];
            for (int i = 0; i < lines.length; ++i) {
                instance.stages[i] = Stage.parse(lines[i]);
            }

            lines = StringUtil.split(
                            new String(DataStreams.decode(res.getEntry(scrinf[7]))), "\n");
            instance.battlers = new Battler[lines.length];
            for (int i = 0; i < lines.length; ++i) {
                instance.battlers[i] = Battler.parse(lines[i], i);
            }

            lines = StringUtil.split(
                            new String(DataStreams.decode(res.getEntry(scrinf[8]))), "\n");
            instance.patterns = new Pattern[lines.length];
            for (int i = 0; i < lines.length; ++i) {
                instance.patterns[i] = Pattern.parse(lines[i]);
            }

            lines = StringUtil.split(
                            new String(DataStreams.decode(res.getEntry(scrinf[9]))), "\n");
            instance.units = new Unit[lines.length];
            for (int i = 0; i < lines.length; ++i) {
                instance.units[i] = Unit.parse(lines[i], i);
            }

            lines = StringUtil.split(
                            new String(DataStreams.decode(res.getEntry(scrinf[10]))), "\n");
            instance.hintCounts = new int[lines.length];
            instance.hintNames = new String[lines.length];
            instance.hintValues = new int[lines.length];
            for (int i = 0; i < lines.length; ++i) {
                // Hint lines hold count, text and value; tabs in the text become line breaks.
                StringUtil.setTokens(lines[i]);
                instance.hintCounts[i] = StringUtil.nextInt();
                instance.hintNames[i] = StringUtil.nextString()
                                .replace('\t', '\n');
                instance.hintValues[i] = StringUtil.nextInt();
            }

            lines = StringUtil.split(
                            new String(DataStreams.decode(res.getEntry(scrinf[11]))), "\n");
            instance.characters = new Character[lines.length];
            for (int i = 0; i < lines.length; ++i) {
                instance.characters[i] = Character.parse(lines[i]);
            }

            lines = StringUtil.split(
                            new String(DataStreams.decode(res.getEntry(scrinf[12]))), "\n");
            instance.labels = new String[lines.length];
            instance.stats = new int[lines.length][];
            for (int i = 0; i < lines.length; ++i) {
                StringUtil.setTokens(lines[i]);
                // A label line holds a name, then four integers.
                instance.labels[i] = StringUtil.nextString();
                instance.stats[i] = new int[4];
                instance.stats[i][0] = StringUtil.nextInt();
                instance.stats[i][1] = StringUtil.nextInt();
                instance.stats[i][2] = StringUtil.nextInt();
                instance.stats[i][3] = StringUtil.nextInt();
            }

            lines = StringUtil.split(
                            new String(DataStreams.decode(res.getEntry(scrinf[13]))), "\n");
            instance.facilities = new Facility[lines.length];
            for (int i = 0; i < lines.length; ++i) {
                instance.facilities[i] = Facility.parse(lines[i], i);
            }

            lines = StringUtil.split(
                            new String(DataStreams.decode(res.getEntry(scrinf[14]))), "\n");
            instance.eventGroups = new EventGroup[lines.length];
            for (int i = 0; i < lines.length; ++i) {
                instance.eventGroups[i] = EventGroup.parse(lines[i]);
            }

            lines = StringUtil.split(
                            new String(DataStreams.decode(res.getEntry(scrinf[15]))), "\n");
            instance.skills = new Skill[lines.length];
            for (int i = 0; i < lines.length; ++i) {
                instance.skills[i] = Skill.parse(lines[i], i);
            }

            lines = StringUtil.split(
                            new String(DataStreams.decode(res.getEntry(scrinf[16]))), "\n");
            instance.combatants = new Combatant[lines.length];
            for (int i = 0; i < lines.length; ++i) {
                instance.combatants[i] = Combatant.parse(lines[i], i);
            }

            lines = StringUtil.split(
                            new String(DataStreams.decode(res.getEntry(scrinf[17]))), "\n");
            instance.counts = new int[lines.length];
            instance.counterNames = new String[lines.length];
            for (int i = 0; i < lines.length; ++i) {
                StringUtil.setTokens(lines[i]);
                // Counter lines hold a number, then a name.
                instance.counts[i] = StringUtil.nextInt();
                instance.counterNames[i] = StringUtil.nextString()
                                .replace('\t', '\n');
            }

            lines = StringUtil.split(
                            new String(DataStreams.decode(res.getEntry(scrinf[18]))), "\n");
            instance.scriptRunners = new ScriptRunner[lines.length];
            for (int i = 0; i < lines.length; ++i) {
                instance.scriptRunners[i] = ScriptRunner.parse(lines[i], i);
            }

            text = new String(DataStreams.decode(res.getEntry(scrinf[19])));
            instance.eventNames = StringUtil.split(text, "\n",
                            false, false);

            lines = StringUtil.split(
                            new String(DataStreams.decode(res.getEntry(scrinf[20]))), "\n");
            instance.events = new Event[lines.length];
            for (int i = 0; i < lines.length; ++i) {
                instance.events[i] = Event.parse(lines[i], i);
            }

            lines = StringUtil.split(
                            new String(DataStreams.decode(res.getEntry(scrinf[21]))), "\n");
            instance.stageInfos = new StageInfo[lines.length];
            for (int i = 0; i < lines.length; ++i) {
                instance.stageInfos[i] = StageInfo.parse(lines[i]);
            }

            lines = StringUtil.split(
                            new String(DataStreams.decode(res.getEntry(scrinf[22]))), "\n");
            Town.kindNames = new String[lines.length];
            Town.districtTable = new int[lines.length][];
            Town.routeTable = new int[lines.length][];
            for (int i = 0; i < lines.length; ++i) {
                // Each line sets one entry of the Town class tables: a name and two arrays read by
                // nextIntArray.
                StringUtil.setTokens(lines[i]);
                Town.kindNames[i] = StringUtil.nextString();
                Town.districtTable[i] = nextIntArray();
                Town.routeTable[i] = nextIntArray();
            }

            lines = StringUtil.split(
                            new String(DataStreams.decode(res.getEntry(scrinf[23]))), "\n");
            instance.names = new String[lines.length];
            instance.indices = new int[lines.length];
            for (int i = 0; i < lines.length; ++i) {
                // A line holds a name, then the image index drawIndexedSprite uses.
                StringUtil.setTokens(lines[i]);
                instance.names[i] = StringUtil.nextString();
                instance.indices[i] = StringUtil.nextInt();
            }

            lines = StringUtil.split(
                            new String(DataStreams.decode(res.getEntry(scrinf[24]))), "\n");
            instance.requests = new Request[lines.length];
            for (int i = 0; i < lines.length; ++i) {
                instance.requests[i] = Request.parse(lines[i], i);
            }

            lines = StringUtil.split(
                            new String(DataStreams.decode(res.getEntry(scrinf[25]))), "\n");
            instance.researches = new Item2[lines.length];
            for (int i = 0; i < lines.length; ++i) {
                instance.researches[i] = Item2.parse(lines[i], i);
            }

            text = new String(DataStreams.decode(res.getEntry(scrinf[26])));
            instance.messageLines = StringUtil.split(text, "\n");
            // Tabs in every message line become line breaks.
            for (int i = 0; i < instance.messageLines.length; ++i) {
                instance.messageLines[i] = instance.messageLines[i]
                                .replace('\t', '\n');
            }

            lines = StringUtil.split(
                            new String(DataStreams.decode(res.getEntry(scrinf[27]))), "\n");
            Combatant.levelScales = new int[lines.length];
            for (int i = 0; i < lines.length; ++i) {
                // One plain integer per line; any other text makes parseInt throw, and the handler
                // below closes the file and passes the error on.
                Combatant.levelScales[i] = Integer.parseInt(lines[i]);
            }

            StringUtil.clearTokens();
        } catch (Throwable e) {
            // On failure the file is closed and memory collected before rethrowing; success does
            // the same after the try.
            if (res != null) {
                res.close();
            }
            gc();
            throw e;
        }
        res.close();
        gc();
    }

    /** Open the transition tiles, first group then second; true once all are open. */
    public final boolean updateFadeIn() {
        // Requires transitionTiles to be set by startTransition; unlike updateFadeOut, this method
        // does not check for null.
        boolean b = true;
        int h = 1;
        for (int i = 0; i < transitionTiles.size(); i++) {
            Object[] from = (Object[]) transitionTiles.elementAt(i);
            SpriteAnimation anim = (SpriteAnimation) from[0];
            // Group 0 tiles are opened and advanced on every call; h stays 1 only while each of
            // them reports state 2.
            if (((int[]) from[1])[4] == 0) {
                anim.open();
                anim.update();
                if (anim.getState() != 2) h = 0;
            }
            // groupDelay goes 0 to 1, then to -1 the next frame, which unlocks group 1.
            if (h != 0 && groupDelay == 0) {
                groupDelay = 1;
            }
        }
        if (groupDelay > 0) {
            --groupDelay;
            if (groupDelay == 0) {
                groupDelay = -1;
            }
        }
        // Group 1 tiles are advanced only on calls where groupDelay is negative and group 0 has
        // fully opened. Returns true only when both groups report state 2 in the same call.
        if (h != 0 && groupDelay < 0) {
            for (int i = 0; i < transitionTiles.size(); i++) {
                Object[] from = (Object[]) transitionTiles.elementAt(i);
                SpriteAnimation anim = (SpriteAnimation) from[0];
                if (((int[]) from[1])[4] == 1) {
                    anim.open();
                    anim.update();
                    if (anim.getState() != 2) h = 0;
                }
            }
            if (h != 0) {
                return b;
            }
        }
        return false;
    }

    /** Close the transition tiles and drop them once all are closed. */
    public final boolean updateFadeOut() {
        // Closes and advances every tile on each call; once all report state 5, the tiles are
        // dropped and true is returned. With no transition it returns true at once.
        boolean b = true;
        if (transitionTiles != null) {
            int h = 1;
            for (int i = 0; i < transitionTiles.size(); i++) {
                SpriteAnimation anim = (SpriteAnimation) ((Object[]) transitionTiles.elementAt(i))[0];
                anim.close();
                anim.update();
                if (anim.getState() != 5) h = 0;
            }
            if (h != 0) transitionTiles = null;
            else b = false;
        }
        return b;
    }

    /** Write the persistent progress tables into the system save data. */
    public final void storeProgress() throws IOException {
        // Fills blobs 0 to 4 of saveData in memory, each starting with the table length: units,
        // combatant state and progress, town ranks, battlers, and character hitRange and
        // frameCount. Nothing is stored until writeSaveData runs, and restoreProgress reads the
        // same layout.
        int i = 0;
        ByteArrayOutputStream stream = null;
        try {
            stream = new ByteArrayOutputStream();
            DataStreams.writeInt(stream, instance.units.length);
            for (int i2 = 0; i2 < instance.units.length; i2++) {
                instance.units[i2].write(stream);
            }
            saveData.blobs[0] = stream.toByteArray();
            stream.close();
            stream = new ByteArrayOutputStream();
            DataStreams.writeInt(stream, instance.combatants.length);
            for (int i2 = 0; i2 < instance.combatants.length; i2++) {
                DataStreams.writeInt(stream, instance.combatants[i2].getState());
                DataStreams.writeInt(stream, instance.combatants[i2].progress);
            }
            saveData.blobs[1] = stream.toByteArray();
            stream.close();
            stream = new ByteArrayOutputStream();
            DataStreams.writeInt(stream, instance.towns.length);
            for (int i2 = 0; i2 < instance.towns.length; i2++) {
                DataStreams.writeInt(stream, instance.towns[i2].rank);
            }
            saveData.blobs[2] = stream.toByteArray();
            stream.close();
            stream = new ByteArrayOutputStream();
            DataStreams.writeInt(stream, instance.battlers.length);
            for (int i2 = 0; i2 < instance.battlers.length; i2++) {
                instance.battlers[i2].write(stream);
            }
            saveData.blobs[3] = stream.toByteArray();
            stream.close();
            stream = new ByteArrayOutputStream();
            DataStreams.writeInt(stream, instance.characters.length);
            for (; i < instance.characters.length; i++) {
                DataStreams.writeInt(stream, instance.characters[i].hitRange);
                DataStreams.writeInt(stream, instance.characters[i].frameCount);
            }
            saveData.blobs[4] = stream.toByteArray();
            stream.close();
        } catch (Throwable t) {
            if (stream != null) stream.close();
            throw t;
        }
        stream.close();
    }

    /** Restore the persistent progress tables from the system save data. */
    public final void restoreProgress() throws IOException {
        int i = 0;
        // Skipped when ints[13] is 1 or blob 0 is empty, as in a fresh record made by
        // resetSaveData.
        if (instance.saveData.ints[13] == 1) return;
        if (saveData.blobs[0].length == 0) return;
        ByteArrayInputStream stream = null;

        try {
            stream = new ByteArrayInputStream(saveData.blobs[0]);
            int n = DataStreams.readInt(stream);
            // Each table reads the smaller of the stored count and its current length, so entries
            // added since the save keep their loaded values. Every blob has its own stream, so
            // entries left unread in one blob do not shift the next table.
            for (int i2 = 0; i2 < n && i2 < instance.units.length; i2++) {
                instance.units[i2].read(stream);
            }
            stream.close();
            stream = new ByteArrayInputStream(saveData.blobs[1]);
            n = DataStreams.readInt(stream);
            for (int i2 = 0; i2 < n && i2 < instance.combatants.length; i2++) {
                instance.combatants[i2].setState(DataStreams.readInt(stream));
                instance.combatants[i2].progress = DataStreams.readInt(stream);
            }
            stream.close();
            stream = new ByteArrayInputStream(saveData.blobs[2]);
            n = DataStreams.readInt(stream);
            for (int i2 = 0; i2 < n && i2 < instance.towns.length; i2++) {
                instance.towns[i2].rank = DataStreams.readInt(stream);
            }
            stream.close();
            stream = new ByteArrayInputStream(saveData.blobs[3]);
            n = DataStreams.readInt(stream);
            for (int i2 = 0; i2 < n && i2 < instance.battlers.length; i2++) {
                instance.battlers[i2].read(stream);
            }
            stream.close();
            stream = new ByteArrayInputStream(saveData.blobs[4]);
            n = DataStreams.readInt(stream);
            for (; i < n && i < instance.characters.length; i++) {
                instance.characters[i].hitRange = DataStreams.readInt(stream);
                instance.characters[i].frameCount = DataStreams.readInt(stream);
            }
            stream.close();
        } catch (Throwable t) {
            if (stream != null) stream.close();
            throw t;
        }
        stream.close();
    }

    /** Queue the draw actions for the player's queued messages. */
    public final void queueMessageDraws() {
        for (int i = instance.player.messageQueue.size() - 1; i >= 0; i--) {
            int[] queued = (int[]) instance.player.messageQueue
                            .elementAt(i);
            // Queues action kind 12 with layer 13 and the entry's frame as style. The entry's x
            // and y go in the width and height slots, where drawPendingActions reads the position
            // for this kind, and y also fills the sort column.
            queueAction(12, 0, queued[2], queued[1],
                            queued[2], 13, queued[0],
                            0);
        }
    }

    /** Queue a counting number effect at the front of the draw queue. */
    public final void queueCountUp(int value, int direction, byte style, int x, int y) {
        // Layout: { 3, x, y, value, step, delay 4, direction, style, shift }. The entry goes to
        // the front, and drawEffects walks from the back, so it is drawn over the other effects.
        // The delay hides it until the fifth updateEffects call.
        queuedDraws.insertElementAt(new int[] { 3, x, y, value, 0, 4,
                        direction, style, 0 }, 0);
    }

    /** Queue a body-sprite effect. */
    public final void queueEffect(int sprite, int x, int y, int anchor) {
        // Layout: { 0, sprite, frame 0, x, y, anchor, 0 }. Anchor bits 0x2 and 0x4 centre or
        // right-align each part, and 0x20 and 0x40 do the same vertically.
        queuedDraws.addElement(
                        new int[] { 0, sprite, 0, x, y, anchor, 0 });
    }

    /** Append a draw action; when the queue is full it is enlarged instead. */
    public final void queueAction(int kind, int x, int y, int width, int height,
                    int layer, int style, int flags) {
        // A negative layer drops the action.
        if (layer >= 0) {
            // When the queue is full it grows by 100 rows before the action is stored.
            if (actionQueue.length - 1 < actionCount + 1) {
                int leng = actionQueue.length + 100;
                int[][] temp = new int[leng][];
                // Rows beyond the old length hold -1, like rows after resetActionQueue, so they
                // are not drawn.
                for (int i3 = 0; i3 < temp.length; i3++) {
                    temp[i3] = new int[8];
                    if (i3 < actionQueue.length)
                        System.arraycopy(actionQueue[i3], 0,
                                        temp[i3], 0, 8);
                    else
                        java.util.Arrays.fill(temp[i3], -1);
                }
                actionQueue = temp;
            }
            SpriteSet local = null;
            if (kind == 0) {
                local = instance.mapSprites;
            }
            if (7 == kind) {
                local = instance.iconSprites;
            }
            if (local != null) {
                local.sprites[layer].getPart(style, flags);
                int mw = Colors.offset.x;
                int mh = Colors.offset.y;
            }
            // Columns keep parameter order; queueMessageDraws, for example, stores x in width and
            // y in height for kind 12.
            actionQueue[actionCount][0] = kind;
            actionQueue[actionCount][1] = x;
            actionQueue[actionCount][2] = y;
            actionQueue[actionCount][3] = width;
            actionQueue[actionCount][4] = height;
            actionQueue[actionCount][5] = layer;
            actionQueue[actionCount][6] = style;
            actionQueue[actionCount][7] = flags;
            ++actionCount;
        }
    }

    /** Load the game from the given slot, or from its auto-save slot. */
    public final void loadGame(int slot, boolean auto) throws IOException {
        ResourceLocator res = null;
        // The chosen slot is written to the system record before the slot is read, so the choice
        // is kept even when loading fails.
        saveSlot = slot;
        saveData.ints[10] = slot;
        writeSaveData();
        ByteArrayInputStream stream = null;
        try {
            System.currentTimeMillis();
            res = ResourceLocator.open(0);
            // Manual saves are records 1 + slot and auto saves are records 3 + slot of store 0,
            // matching saveGame and clearAutoSave.
            byte[] bytes = ResourceLocator.loadRecord(0,
                            (auto ? 3 : 1) + saveSlot);
            // Slot data starts from the defaults and is then overwritten by the record; blobs are
            // read in the order saveGame writes them.
            loadedSaveData = new SaveSlots(DEFAULT_SLOTS,
                            DEFAULT_COUNTS, DEFAULT_LONGS, DEFAULT_NAMES,
                            DEFAULT_BLOBS);
            loadedSaveData.load(bytes);
            stream = new ByteArrayInputStream(loadedSaveData.blobs[0]);
            // Blob 0 holds the player alone, with no count in front.
            instance.player.read(stream);
            stream.close();
            stream = new ByteArrayInputStream(loadedSaveData.blobs[1]);
            int count = DataStreams.readInt(stream);
            // Each table reads the smaller of the stored count and its length, as in
            // restoreProgress.
            for (int i2 = 0; i2 < count && i2 < instance.units.length; i2++) {
                instance.units[i2].read(stream);
            }
            stream.close();
            stream = new ByteArrayInputStream(loadedSaveData.blobs[2]);
            count = DataStreams.readInt(stream);
            for (int i2 = 0; i2 < count && i2 < instance.requests.length; i2++) {
                instance.requests[i2].read(stream);
            }
            stream.close();
            stream = new ByteArrayInputStream(loadedSaveData.blobs[3]);
            count = DataStreams.readInt(stream);
            for (int i2 = 0; i2 < count && i2 < instance.towns.length; i2++) {
                instance.towns[i2].read(stream);
            }
            stream.close();
            stream = new ByteArrayInputStream(loadedSaveData.blobs[4]);
            // The grid blob starts with rows, then columns, the order saveGame writes them; tiles
            // outside the current grid are not read.
            int rows = DataStreams.readInt(stream);
            int columns = DataStreams.readInt(stream);
            for (int i2 = 0; i2 < rows && i2 < instance.grid.length; i2++) {
                for (int i3 = 0; i3 < columns && i3 < instance.grid[i2].length; i3++) {
                    instance.grid[i2][i3].read(stream);
                }
            }
            stream.close();
            stream = new ByteArrayInputStream(loadedSaveData.blobs[5]);
            // Blob 5 holds the whole board, read in one call.
            instance.board.read(stream);
            stream.close();
            stream = new ByteArrayInputStream(loadedSaveData.blobs[6]);
            count = DataStreams.readInt(stream);
            for (int i2 = 0; i2 < count; i2++) {
                // Humans are appended to humans, which loadAll resets; loading twice without
                // that reset would duplicate them.
                Human human = new Human();
                human.read(stream);
                instance.humans.addElement(human);
            }
            stream.close();
            stream = new ByteArrayInputStream(loadedSaveData.blobs[7]);
            count = DataStreams.readInt(stream);
            for (int i2 = 0; i2 < count && i2 < instance.skills.length; i2++) {
                instance.skills[i2].read(stream);
            }
            stream.close();
            stream = new ByteArrayInputStream(loadedSaveData.blobs[8]);
            count = DataStreams.readInt(stream);
            for (int i2 = 0; i2 < count && i2 < instance.facilities.length; i2++) {
                instance.facilities[i2].read(stream);
            }
            stream.close();
            stream = new ByteArrayInputStream(loadedSaveData.blobs[10]);
            count = DataStreams.readInt(stream);
            for (int i2 = 0; i2 < count && i2 < instance.combatants.length; i2++) {
                instance.combatants[i2].read(stream);
            }
            stream.close();
            stream = new ByteArrayInputStream(loadedSaveData.blobs[11]);
            count = DataStreams.readInt(stream);
            for (int i2 = 0; i2 < count && i2 < instance.battlers.length; i2++) {
                instance.battlers[i2].read(stream);
            }
            stream.close();
            stream = new ByteArrayInputStream(loadedSaveData.blobs[12]);
            count = DataStreams.readInt(stream);
            for (int i2 = 0; i2 < count && i2 < instance.scriptRunners.length; i2++) {
                instance.scriptRunners[i2].read(stream);
            }
            stream.close();
            stream = new ByteArrayInputStream(loadedSaveData.blobs[13]);
            count = DataStreams.readInt(stream);
            for (int i2 = 0; i2 < count && i2 < instance.events.length; i2++) {
                instance.events[i2].read(stream);
            }
            stream.close();
            stream = new ByteArrayInputStream(loadedSaveData.blobs[14]);
            count = DataStreams.readInt(stream);
            for (int i2 = 0; i2 < count && i2 < instance.stageInfos.length; i2++) {
                instance.stageInfos[i2].read(stream);
            }
            stream.close();
            stream = new ByteArrayInputStream(loadedSaveData.blobs[16]);
            count = DataStreams.readInt(stream);
            for (int i2 = 0; i2 < count && i2 < instance.researches.length; i2++) {
                instance.researches[i2].read(stream);
            }
            stream.close();
        } finally {
            if (stream != null) {
                stream.close();
            }
            if (res != null) {
                ResourceLocator.close();
            }
        }
    }

    /** Push a status/message string into the scrolling message queue. */
    public final void addMessage(String string) {
        // A new line cancels a pending clear from startMessageScroll.
        finishPending = false;
        // The line is placed 16 pixels below the last one, or at 0 in an empty box.
        int y2 = 0;
        if (messages.size() > 0)
            y2 = ((int[]) ((Object[]) messages
                            .lastElement())[1])[0] + 16;
        messages.addElement(new Object[] { new String(string),
                        new int[] { y2 } });
    }

    /** Render the queued draw actions by kind. */
    public final void drawPendingActions(Colors g) {
        try {
            // Every row is visited, not just the first actionCount. Unused rows must therefore
            // hold a kind that falls through to default, such as -1 after resetActionQueue.
            for (int i = 0; i < actionQueue.length; i++) {
                int[] pool = actionQueue[i];
                switch (pool[0]) {
                    case 0 : {
                        // pool[1] packs the cell as row * 1000 + column, so 2005 is row 2, column
                        // 5.
                        int column = pool[1] % 1000;
                        int row = pool[1] / 1000;
                        Cell cell = instance.board.cells[row][column];
                        // Cells without a valid stage type index are not drawn.
                        if (cell.typeIndex >= 0
                                        && instance.stages.length > cell.typeIndex) {
                            int kind = cell.getType().kind;
                            // Cell types of kind 0, 5 and 10 always use the cut-off clip. Kind 1
                            // uses it only in the row of the hover cell, and kind 8 only for the
                            // tile one column and one row past the hover cell.
                            int clipped = kind != 5 && kind != 0
                                            && kind != 10 ? 0 : 1;
                            if (kind == 1) {
                                int originX = cell.hoverCol;
                                clipped = row - cell.hoverRow == 0
                                                ? 1
                                                : 0;
                            }
                            if (kind == 8) {
                                int dx = column - cell.hoverCol;
                                int dy = row - cell.hoverRow;
                                clipped = dx == 1 && dy == 1 ? 1 : 0;
                            }
                            // The cut-off clip keeps only the upper part of the sprite, the height
                            // minus 30 pixels, and is drawn only while groundCached is set.
                            if (clipped != 0 && instance.groundCached) {
                                int[] rect = instance.mapSprites.sprites[cell.tileState.spriteId]
                                                .getPart(0, 0);
                                Sprite.pushClip(
                                                cell.posX + rect[6],
                                                cell.posY + rect[7],
                                                rect[4], rect[5] - 30);
                                cell.draw(g);
                                Sprite.popClip();
                                break;
                            }
                            cell.draw(g);
                        }
                        break;
                    }
                    case 1 : {
                        // pool[1] is split by the grid's row count: the quotient is the row and
                        // the remainder the column. With 30 rows, 65 gives grid[2][5].
                        int a = pool[1] / instance.grid.length;
                        int b = pool[1] - instance.grid.length * a;
                        SaveData tile = instance.grid[a][b];
                        instance.spaceSprites.draw(g, tile.posX, tile.posY, 2,
                                        instance.towns[tile.townIndex].spriteIndex);
                        break;
                    }
                    case 3 : {
                        Human human = (Human) instance.humans
                                        .elementAt(pool[1]);
                        // Category 2 humans draw themselves. Category 0 uses a figure sprite
                        // picked by facing, with the carried amount shown 36 pixels above when it
                        // is more than 1. Other categories draw nothing.
                        if (human.category == 2) {
                            human.draw(g);
                            break;
                        }
                        if (human.category == 0) {
                            instance.figureSprites.draw(g, human.getDisplayX(),
                                            human.getDisplayY(), human.facing + 0,
                                            human.animFrame);
                            if (1 < human.carryAmount) {
                                drawNumber(g, 29, (long) human.carryAmount, human.getDisplayX(),
                                                human.getDisplayY() - 26 - 10, 2);
                            }
                        }
                        break;
                    }
                    // Kinds 4, 7 and 8 draw sprite pool[5], frame pool[6] of their set at pool[3],
                    // pool[4].
                    case 4 :
                        instance.uiSprites.draw(g, pool[3], pool[4], pool[5], pool[6]);
                        break;
                    case 5 :
                        instance.battlers[pool[1]].drawAt(g, pool[5], pool[6], pool[3], pool[4], true);
                        break;
                    // Kind 6 uses the animation's spriteId, with style and flags as its frame
                    // arguments.
                    case 6 :
                        instance.mapSprites.drawFrame(g, pool[3], pool[4],
                                        instance.animations[pool[5]].spriteId, pool[6], pool[7]);
                        break;
                    case 7 :
                        instance.iconSprites.draw(g, pool[3], pool[4], pool[5], pool[6]);
                        break;
                    case 8 :
                        instance.figureSprites.draw(g, pool[3], pool[4], pool[5], pool[6]);
                        break;
                    case 9 :
                        instance.facilities[pool[1]].draw(g,
                                        pool[3], pool[4]);
                        break;
                    // Kind 10 draws gauge sprite 33 filled to pool[6] percent.
                    case 10 :
                        drawGauge(g, 33, pool[3], pool[4], pool[6]);
                        break;
                    case 11 : {
                        int frame = pool[6];
                        int x = pool[3];
                        int y = pool[4];
                        instance.uiSprites.draw(g, x, y, 23, frame);
                        break;
                    }
                    case 12 :
                        instance.effectSprites.draw(g, pool[3], pool[4], 13, pool[6]);
                        break;
                    default :
                        break;
                }
            }
        } catch (Exception e) {
            // Any exception is printed and ends drawing for this call, so later actions are not
            // drawn.
            e.printStackTrace();
        }
    }

    /** Draw up to four scrolling message lines inside the message box. */
    public final void drawMessages(Colors g, int y) {
        // Lines are clipped to a 226 by 50 box starting 7 pixels from the left and 3 below y; at
        // most four lines are drawn, centred at x 120.
        g.setClip(7.0F, y + 3, 226.0F, 50.0F);
        g.setColor(255, 255, 255);
        for (int i = 0; i < messages.size(); i++) {
            if (i < 4) {
                Object[] line = (Object[]) messages
                                .elementAt(i);
                g.drawString((String) line[0], 120.0F,
                                ((int[]) line[1])[0]
                                                + (y + 6),
                                2);
            }
        }
        g.resetClip();
    }

    /** Draw a number with digit sprites. */
    public final void drawNumber(Colors g, int id, long val, int x, int y) {
        drawNumberText(g, id, "", val, "", x, y, 0, 1);
    }

    /** Draw a number with digit sprites and the given anchor. */
    public final void drawNumber(Colors g, int id, long val, int x, int y, int anchor) {
        drawNumberText(g, id, "", val, "", x, y, 0, anchor);
    }

    /**
     * Draws at the fixed spot (146, 108) with font 79 and one pixel between digits.
     */
    public final void drawTotal(Colors g, long val) {
        drawNumberText(g, 79, "", val, "", 146, 108, 1, 1);
    }

    /** Save the game to the current slot, or to its auto-save slot. */
    public final void saveGame(boolean auto) throws IOException {
        // Every table is written to its own blob of loadedSaveData, each starting with its length,
        // in the order loadGame reads them.
        ByteArrayOutputStream stream = null;
        ResourceLocator res = null;
        try {
            stream = new ByteArrayOutputStream();
            instance.player.write(stream);
            loadedSaveData.blobs[0] = stream.toByteArray();
            stream.close();
            stream = new ByteArrayOutputStream();
            DataStreams.writeInt(stream, instance.units.length);
            for (int i = 0; i < instance.units.length; i++) {
                instance.units[i].write(stream);
            }
            loadedSaveData.blobs[1] = stream.toByteArray();
            stream.close();
            stream = new ByteArrayOutputStream();
            DataStreams.writeInt(stream, instance.requests.length);
            for (int i = 0; i < instance.requests.length; i++) {
                instance.requests[i].write(stream);
            }
            loadedSaveData.blobs[2] = stream.toByteArray();
            stream.close();
            stream = new ByteArrayOutputStream();
            DataStreams.writeInt(stream, instance.towns.length);
            for (int i = 0; i < instance.towns.length; i++) {
                instance.towns[i].write(stream);
            }
            loadedSaveData.blobs[3] = stream.toByteArray();
            stream.close();
            stream = new ByteArrayOutputStream();
            // Writes the row count, then the column count of row 0; loadGame reads the same two
            // numbers.
            DataStreams.writeInt(stream, instance.grid.length);
            DataStreams.writeInt(stream, instance.grid[0].length);
            for (int i = 0; i < instance.grid.length; i++) {
                for (int j = 0; j < instance.grid[i].length; j++) {
                    instance.grid[i][j].write(stream);
                }
            }
            loadedSaveData.blobs[4] = stream.toByteArray();
            stream.close();
            stream = new ByteArrayOutputStream();
            instance.board.write(stream);
            loadedSaveData.blobs[5] = stream.toByteArray();
            stream.close();
            stream = new ByteArrayOutputStream();
            DataStreams.writeInt(stream, instance.humans.size());
            for (int i = 0; i < instance.humans.size(); i++) {
                ((Human) instance.humans.elementAt(i)).write(stream);
            }
            loadedSaveData.blobs[6] = stream.toByteArray();
            stream.close();
            stream = new ByteArrayOutputStream();
            DataStreams.writeInt(stream, instance.skills.length);
            for (int i = 0; i < instance.skills.length; i++) {
                instance.skills[i].write(stream);
            }
            loadedSaveData.blobs[7] = stream.toByteArray();
            stream.close();
            stream = new ByteArrayOutputStream();
            DataStreams.writeInt(stream, instance.facilities.length);
            for (int i = 0; i < instance.facilities.length; i++) {
                instance.facilities[i].write(stream);
            }
            loadedSaveData.blobs[8] = stream.toByteArray();
            stream.close();
            stream = new ByteArrayOutputStream();
            DataStreams.writeInt(stream, instance.combatants.length);
            for (int i = 0; i < instance.combatants.length; i++) {
                instance.combatants[i].write(stream);
            }
            loadedSaveData.blobs[10] = stream.toByteArray();
            stream.close();
            stream = new ByteArrayOutputStream();
            DataStreams.writeInt(stream, instance.battlers.length);
            for (int i = 0; i < instance.battlers.length; i++) {
                instance.battlers[i].write(stream);
            }
            loadedSaveData.blobs[11] = stream.toByteArray();
            stream.close();
            stream = new ByteArrayOutputStream();
            DataStreams.writeInt(stream, instance.scriptRunners.length);
            for (int i = 0; i < instance.scriptRunners.length; i++) {
                instance.scriptRunners[i].write(stream);
            }
            loadedSaveData.blobs[12] = stream.toByteArray();
            stream.close();
            stream = new ByteArrayOutputStream();
            DataStreams.writeInt(stream, instance.events.length);
            for (int i = 0; i < instance.events.length; i++) {
                instance.events[i].write(stream);
            }
            loadedSaveData.blobs[13] = stream.toByteArray();
            stream.close();
            stream = new ByteArrayOutputStream();
            DataStreams.writeInt(stream, instance.stageInfos.length);
            for (int i = 0; i < instance.stageInfos.length; i++) {
                instance.stageInfos[i].write(stream);
            }
            loadedSaveData.blobs[14] = stream.toByteArray();
            stream.close();
            stream = new ByteArrayOutputStream();
            DataStreams.writeInt(stream, instance.researches.length);
            for (int i = 0; i < instance.researches.length; i++) {
                instance.researches[i].write(stream);
            }
            loadedSaveData.blobs[16] = stream.toByteArray();
            stream.close();
            for (int i = 0; i < loadedSaveData.blobs.length; i++) {
            }
            // The whole slot is written as one record: 1 + slot for a manual save, 3 + slot for an
            // auto save.
            res = ResourceLocator.open(0);
            res.writeRecord((auto ? 3 : 1) + saveSlot,
                            loadedSaveData.toBytes());

            // The slot summary goes into the system record: a date packed as calendar[4] * 10000 +
            // calendar[3] * 100 + calendar[2] (3, 12, 25 gives 31225), the score and the rank
            // name. writeSaveData then stores it.
            saveData.ints[12] = 0;
            saveData.ints[(auto ? 8 : 6) + saveSlot] = instance.player.calendar[4] * 100
                            * 100 + instance.player.calendar[3] * 100
                            + instance.player.calendar[2];
            saveData.strings[(auto ? 8 : 4) + saveSlot] = String
                            .valueOf(instance.player.score);
            saveData.strings[(auto ? 6 : 2) + saveSlot] = instance.player.rankName();
            writeSaveData();
        } catch (Throwable e) {
            // On failure the stream and the locator are closed before the error is rethrown.
            if (stream != null) stream.close();
            if (res != null) ResourceLocator.close();
            throw e;
        }
        stream.close();
        if (res != null) ResourceLocator.close();
    }

    /** Compute the screen position of a step beside a neighbouring tile; returns a shared array. */
    public final int[] findSlotTarget(int x, int y, int dir, int step, int facing) {
        // The base point comes from the neighbouring cell in direction dir (DIRS_A), so that cell
        // must be inside the board.
        int x1 = 0;
        int y1 = 0;

        Cell[][] cells = board.cells;
        Point base = board.cells[y + DIRS_A[dir][1]][x
                        + DIRS_A[dir][0]].nextSpawnPos();
        int[] vec;
        // Dir 3 uses the thirteen STEP_B offsets and the other directions use STEP_A; steps past
        // the end reuse the last entry.
        if (dir != 3) {
            vec = STEP_A[min(step, STEP_A.length - 1)];
        } else {
            vec = STEP_B[min(step, STEP_B.length - 1)];
        }

        if (facing < 0) {
            facing = dir;
        }
        // The offset is turned by facing in quarter turns: 0 keeps (x, y), 1 gives (-y, x), 2
        // gives (-x, -y) and 3 gives (y, -x). A negative facing uses dir.
        if (facing == 0) {
            x1 = vec[0];
            y1 = vec[1];
        } else if (facing == 1) {
            x1 = -vec[1];
            y1 = vec[0];
        } else if (facing == 2) {
            x1 = -vec[0];
            y1 = -vec[1];
        } else {
            x1 = vec[1];
            y1 = -vec[0];
        }

        // Offsets are mapped isometrically with scale -5: px moves by (x1 - y1) * -10 and py by
        // (x1 + y1) * -5, and step 0 returns the base point unchanged. For example, dir 0, step 2,
        // facing 0: vec (0, 1) gives px = base.x + 10 and py = base.y - 5.
        int scale = -5;
        if (step == 0) {
            scale = 0;
        }
        int px = base.x + x1 * scale * 2 - y1 * scale * 2;
        int py = scale * y1 + (x1 * scale + base.y);
        posScratch[0] = px;
        posScratch[1] = py;
        posScratch[2] = 0;

        return posScratch;
    }

    /** Compute the screen position of a slot on a tile; returns a shared array. */
    public final int[] findSlotPosition(int x, int y, int r, int k1, boolean p) {
        // p picks the layout: STEP_C with its origin 37 pixels left of the cell point, or STEP_D
        // with its origin 48 left. Each r moves 18 right and 9 up, and each offset x unit adds 8
        // right and 4 down. For example, p true, r 1, k1 1 gives (t.x - 7, t.y + 8).
        Point t = board.cells[y][x].nextSpawnPos();
        int[] dir;
        if (p) {
            dir = STEP_C[min(k1, STEP_C.length - 1)];
        } else {
            dir = STEP_D[min(k1, STEP_D.length - 1)];
        }

        int x1 = dir[0];
        int y1 = dir[1];
        int sx;
        int sy;

        if (p) {
            sx = t.x - 37 + r * 18 + 4;
            sy = t.y + 7 - r * 9 + 4 + 2;
        } else {
            sx = t.x - 60 + r * 18 + 4 + 2 + 2 + 4;
            sy = t.y - r * 9 - 2 - 2;
        }

        int px = sx + x1 * 8 - y1 * 8;
        int py = sy + x1 * 4 + y1 * 4;
        posOut[0] = px;
        posOut[1] = py;
        posOut[2] = 0;

        return posOut;
    }

    /** Queue a floating money popup. */
    public final void queueMoneyPopup(int value, int x, int y) {
        // Layout: { 1, font 25, frame 0, x, y, anchor 2, value }. It is drawn with the currency
        // mark and commas, rising by riseOffsets over 18 frames.
        queuedDraws.addElement(new int[] { 1, 25, 0, x, y, 2,
                        value });
    }

    /** Queue a battler moving along a curve from its position. */
    public final void queueBattlerMove(int battler, int unused, int x, int y) {
        // Layout: { 5, battler, second argument, start x, start y, current x, current y, t }.
        // updateEffects moves t from 0 to 4096 in steps of 128, over 32 updates, along a Bezier
        // curve from the start.
        queuedDraws.addElement(new int[] { 5, battler, unused, x,
                        y, x, y, 0 });
    }

    /** True when an event with the id is waiting in the pending events. */
    public static boolean hasPendingEvent(int id) {
        for (int i = 0; i < instance.pendingEvents.size(); i++) {
            if (((MenuScreen) instance.pendingEvents.elementAt(i)).id == id)
                return true;
        }
        return false;
    }

    /** Queue a menu produced by a running script; runPendingScripts hands it to the engine. */
    public static void pushDialog(MenuScreen item) {
        instance.pendingItems.addElement(item);
    }

    /** Add a pending event; non-zero ids are added only once. */
    public final void addPendingEvent(int id, String string) {
        // Id 0 is always added, so several id-0 events can wait at once.
        if (id == 0) {
            pendingEvents.addElement(MenuScreen.create(id, string));
        } else {
            int found = 0;
            for (int i = 0; i < pendingEvents.size(); i++) {
                if (((MenuScreen) pendingEvents.elementAt(i)).id == id)
                    found++;
            }
            if (found == 0) {
                pendingEvents.addElement(MenuScreen.create(id, string));
            }
        }
    }

    /** Render the queued effects. */
    public final void drawEffects(Colors par) {
        // Walks from the back, so entries near the front are drawn last and end up on top.
        for (int i = queuedDraws.size() - 1; i >= 0; i--) {
            int[] value = (int[]) queuedDraws.elementAt(i);

            if (value[0] == 0) {
                int[][] parts = instance.effectSprites.sprites[value[1]]
                                .getParts(value[2]);
                for (int j = 0; j < parts.length; j++) {
                    int[] part = parts[j];
                    int x = value[3] + part[6];
                    int y = value[4] + part[7];
                    // The position is computed before the negative-image test, which only skips
                    // parts without an image.
                    if ((value[5] & 0x2) != 0) x -= part[4] / 2;
                    else if ((value[5] & 0x4) != 0) x -= part[4];

                    if ((value[5] & 0x20) != 0) y -= part[5] / 2;
                    else if ((value[5] & 0x40) != 0) y -= part[5];

                    if (part[1] < 0) continue;
                    par.drawRegion(instance.effectSprites.images[part[1]],
                                    x, y, part[2], part[3], part[4], part[5]);
                }
            }

            if (value[0] == 1) {
                // Money popups prefix a backslash so that drawDigits adds the currency mark, and
                // value[2] is the frame that picks the rise. Number popups rise twice as far and
                // have no mark.
                drawDigits(par, "\\" + formatWithCommas((long) value[6]), value[1],
                                value[3], value[4] - riseOffsets[value[2]],
                                value[5], (byte) 0);
            }
            if (value[0] == 2) {
                drawDigits(par, "" + value[6], value[1], value[3], value[4] - riseOffsets[value[2]] * 2, value[5], (byte) 1);
            }
            if (value[0] == 3) {
                if (value[5] >= 0) continue;

                int id = 38;
                if (value[0] == 4) {
                    id = 39;
                }
                // Style 0 uses sprite 32 and the larger bounce table, other styles sprite 38.
                // Direction 0 shifts the digits left by shift, and other directions shift them
                // right.
                int shift = value[8];
                int offset = value[6] == 0 ? -shift : shift;
                int[] table = bounceOffsets;
                if (value[7] == 0) {
                    id = 32;
                    table = bounceOffsetsLarge;
                }

                drawBouncingDigits(par, "" + value[3], id, offset + value[1], value[2], table, value[4]);
            }
            // Kind 4 uses sprite 39 with no shift; both counting kinds stay hidden while their
            // delay is 0 or more.
            if (value[0] == 4) {
                if (value[5] >= 0) continue;

                int id = 38;
                if (value[0] == 4) {
                    id = 39;
                }

                drawBouncingDigits(par, "" + value[3], id, value[1], value[2], bounceOffsets, value[4]);
            }

            // The battler is drawn at the curve point that updateEffects last stored.
            if (value[0] == 5)
                instance.battlers[value[1]].drawAt(par, 0, 0, value[5], value[6], false);
        }
    }

    /** Draw the bobbing icon. */
    public final void drawMarker(Colors g, int x, int y) {
        // Each offset is held for four calls, and after 72 calls the index wraps to 0. Sprite 12
        // is also advanced on every call.
        ++bobIndex;

        if (bobOffsets.length - 1 < bobIndex / 4) {
            bobIndex = 0;
        }
        instance.spaceSprites.sprites[12].update();
        instance.spaceSprites.drawSprite(g, x, y - bobOffsets[bobIndex / 4],
                        12);
    }

    /** Queue a floating number popup. */
    public final void queueNumberPopup(int value, int x, int y) {
        // Layout: { 2, font 30, frame 0, x, y, anchor 2, value }.
        queuedDraws.addElement(new int[] { 2, 30, 0, x, y, 2, value });
    }

    public final void setMoney(long val) {
        // Changes the record in memory only; writeSaveData stores it.
        saveData.longs[0] = val;
    }

    /** Draw the transition tiles clipped to their current rectangles. */
    public final void drawTransition(Colors g) {
        if (transitionTiles != null) {
            InputPanel pl = InputPanel.getInstance();
            int n6 = pl.getDisplayWidth() < pl.getDisplayHeight() ? pl
                            .getDisplayHeight() : pl.getDisplayWidth();
            for (int i = 0; i < transitionTiles.size(); i++) {
                Object[] item = (Object[]) transitionTiles
                                .elementAt(i);
                SpriteAnimation anim = (SpriteAnimation) item[0];
                int[] tile = (int[]) item[1];
                // Each tile is clipped to its animation's current rectangle, offset by the tile
                // position, and shows two 24-pixel frames of icon sprite 41 side by side, chosen
                // by randomTier.
                int[] frame = anim.getRect();
                g.setClip(tile[2] + frame[2] + 0,
                                tile[3] + frame[3], frame[4],
                                frame[5]);
                instance.iconSprites
                                .draw(g, tile[2] + 0, tile[3],
                                                41, tile[0]);
                instance.iconSprites
                                .draw(g, tile[2] + 24 + 0, tile[3],
                                                41, tile[1]);
                g.resetClip();
            }
        }
    }

    public final void resetSaveData() {
        saveData = new SaveSlots(EMPTY_SLOTS,
                        DEFAULT_VALUES, ZERO_LONGS, DEFAULT_STRINGS,
                        EMPTY_BYTES);
    }

    /** Queue a counting number effect. */
    public final void queueCounter(int value, int x, int y) {
        // Layout: { 4, x, y, value, step, delay 0 }; with no delay, it shows from the first
        // updateEffects call.
        queuedDraws.addElement(
                        new int[] { 4, x, y, value, 0, 0 });
    }

    public final void setPlayTime(long i) {
        saveData.longs[2] = i;
    }

    /** Add the elapsed units to the play time. */
    public final void advanceTime(int units) {
        setPlayTime(getPlayTime() + units);
    }

    /** Count visitors (category 2) queued at the tile in the given slot. */
    public final int countHumansAt(int x, int y, int tier) {
        int count = 0;
        for (int i = 0; i < humans.size(); i++) {
            Human human = (Human) humans.elementAt(i);
            // Only category 2 humans count, and their target column, row and slot must match
            // exactly.
            if (human.category == 2
                            && x == human.targetCol
                            && y == human.targetRow
                            && human.targetSlot == tier) {
                ++count;
            }
        }
        return count;
    }

    /** Return the board cell at the coordinate, or null when outside or blocked. */
    public final Cell cellAt(int x, int y) {
        // A cell with blockState 1 is reported as absent, just like one outside the board.
        return y >= 0 && this.board.cells.length > y && x >= 0
                        && this.board.cells[y].length > x
                        && this.board.cells[y][x].blockState != 1 ? this.board.cells[y][x]
                                        : null;
    }

    /** Start the background music, stopping any other that is playing. */
    public final void playBgm(int i) {
        // State 2 counts as playing. A track already playing is left alone; otherwise every other
        // playing background track is stopped first.
        if (soundSet.sounds[i].getState() != 2) {
            for (int i2 = 0; i2 < BGM_IDS.length; i2++) {
                if (soundSet.sounds[BGM_IDS[i2]]
                                .getState() == 2) {
                    soundSet.sounds[BGM_IDS[i2]].stop();
                }
            }
            ScreenManager.getInstance().play(soundSet.sounds[i]);
        }
    }

    /** Load the system save data; false when none exists. */
    public final boolean loadSaveData() throws IOException {
        boolean result = false;
        ResourceLocator res = null;
        try {
            res = ResourceLocator.open(0);
            // An empty store returns false and leaves saveData as it was; the finally block still
            // closes the locator.
            if (res.recordCount() == 0) return result;
            byte[] bytes = ResourceLocator.loadRecord(0,
                            0);
            // Defaults are installed before record 0 is loaded over them.
            resetSaveData();
            saveData.load(bytes);
        } finally {
            if (res != null)
                ResourceLocator.close();
        }
        result = true;
        return result;
    }

    /** Return the highest queue step among visitors (category 2) at the tile in the given slot. */
    public final int slotLevelAt(int x, int y, int tier) {
        int best = -1;
        for (int i = 0; i < humans.size(); i++) {
            Human human = (Human) humans.elementAt(i);
            if (human.category == 2
                            && x == human.targetCol
                            && y == human.targetRow && tier == human.targetSlot
                            && best < human.targetStep)
                best = human.targetStep;
        }
        return best;
    }

    /** Return the grid tile at the given coordinate. */
    public final SaveData getGridTile(int x, int y) {
        // Indexed [y][x], with no bounds check.
        return grid[y][x];
    }

    /** Write the system save data. */
    public final void writeSaveData() {
        ResourceLocator res = null;
        try {
            res = ResourceLocator.open(0);
            // Overwrites record 0 of store 0 with the whole system record.
            res.writeRecord(0, saveData.toBytes());
        } finally {
            if (res != null)
                ResourceLocator.close();
        }
    }

    /** Play the sound unless it has already been played in this frame. */
    public final void playSoundOnce(int id) {
        // Plays each id at most once per frame; ids beyond 37 fall outside playedThisFrame.
        if (!playedThisFrame[id]) {
            playedThisFrame[id] = true;
            ScreenManager.getInstance().play(soundSet.sounds[id]);
        }
    }

    /** Return the highest build step among visitors (category 2) at the tile. */
    public final int maxRankAt(int x, int y) {
        int best = -1;
        for (int i = 0; i < humans.size(); i++) {
            Human human = (Human) humans.elementAt(i);
            // Only category 2 humans at the tile count, whatever their slot; returns -1 when none
            // does.
            if (human.category == 2
                            && x == human.targetCol
                            && y == human.targetRow
                            && best < human.buildStep)
                best = human.buildStep;
        }
        return best;
    }

    /** Return the highest line-up step of humans heading to the tile, optionally in one category. */
    public final int maxOrderAt(int x, int y, int state) {
        int best = -1;
        for (int i = 0; i < humans.size(); i++) {
            Human human = (Human) humans.elementAt(i);
            // state -1 accepts every category; returns -1 when no human matches.
            if (x == human.actionCol && y == human.actionRow
                            && (state == -1 || state == human.category)
                            && best < human.actionStep)
                best = human.actionStep;
        }
        return best;
    }

    /** Stop all background music. */
    public final void stopBgm() {
        for (int i = 0; i < BGM_IDS.length; i++) {
            soundSet.sounds[BGM_IDS[i]].stop();
        }
    }

    public final void playSound(int id) {
        // Main.load prepares the sound before playSoundOnce plays it.
        Main.load(soundSet.sounds[id]);
        playSoundOnce(id);
    }

    /** Count visitors (category 2) queued at the tile over all three slots. */
    public final int countUnitsAt(int x, int y) {
        int v = 0;
        // Sums slots 0, 1 and 2.
        for (int f = 0; f < 3; f++) {
            v = v + countHumansAt(x, y, f);
        }
        return v;
    }

    /** Start a shake in the given direction with the given strength. */
    public final void startShake(int by) {
        // A positive by starts the sine at 90 degrees and any other value at 270, so the first
        // offsets point opposite ways. by 0 gives zero strength and no shake.
        if (by > 0) {
            shakeAngle = 90;
        } else {
            shakeAngle = 270;
        }
        shakeStrength = by * 100;
    }

    public final long getMoney() {
        return saveData.longs[0];
    }

    /** Find the town of the tile at the screen position. */
    public final Town townAt(int x, int y) {
        // Uses the 20 by 10 tile steps of loadAll's layout.
        screenToTile(x, y, pointScratch, 20, 10);
        if (pointScratch.y >= 0
                        && pointScratch.y < instance.grid.length
                        && pointScratch.x >= 0
                        && pointScratch.x < instance.grid[pointScratch.y].length) {
            // Assumes the tile has a town; a negative townIndex would index outside the towns array.
            return instance.towns[instance.grid[pointScratch.y][pointScratch.x].townIndex];
        }
        return null;
    }

    public final long getBestMoney() {
        return saveData.longs[1];
    }

    public final void setBestMoney(long val) {
        saveData.longs[1] = val;
    }

    /** Project a grid tile coordinate onto a screen pixel; returns a shared array. */
    public final int[] tileToScreen(int x, int y) {
        // For example, tile (2, 1) gives (30, 45); the next call overwrites the result array.
        screenPoint[0] = x * 30 - y * 30;
        screenPoint[1] = y * 15 + x * 15;
        return screenPoint;
    }

    /** Split the span into two halves and return the bounds of the given part; returns a shared array. */
    public final int[] splitRange(int from, int to, int part) {
        // Leaves a two-unit gap between the halves. From 0 to 100, half is 49, part 0 spans 0 to
        // 49, and part 1 spans 51 to 100.
        int half = (to - from - 2) / 2;
        rangeOut[0] = (half + 2) * part + from;
        rangeOut[1] = half + ((half + 2) * part + from);
        return rangeOut;
    }

    public final long getPlayTime() {
        return saveData.longs[2];
    }

    /** Build the tiles of the screen transition in the given pattern. */
    public final void startTransition(int pattern) {
        // A transition that is already running is left as it is.
        if (transitionTiles == null) {
            transitionTiles = new Vector();
            // Each style gives the animation type and the point passed to SpriteAnimation; pattern
            // must be 0 to 3.
            int[][] styles = { { 3, 8, 8 }, { 2, 4, 2 },
                            { 1, 4, 0 }, { 4, 4, 0 } };
            int[] current = styles[pattern];
            InputPanel pl = InputPanel.getInstance();
            int n6 = pl.getDisplayWidth() < pl.getDisplayHeight() ? pl
                            .getDisplayHeight() : pl.getDisplayWidth();
            // n6 is half the amount by which the longer display side exceeds 240, and it widens
            // the column range. For example, 240 by 320 gives 40, so columns run from -52 to 284
            // in steps of 48 (eight columns), with a row every 40 pixels.
            n6 -= 240;
            n6 /= 2;
            for (int i5 = 0; i5 < pl.getDisplayHeight(); i5 += 40) {
                for (int i6 = -12 - n6; i6 <= n6 + 264; i6 += 48) {
                    int[] rec = new int[5];
                    SpriteAnimation anim = new SpriteAnimation(new Rect2(0, 0, 48, 40), new Point(current[1], current[2]), current[0]);
                    rec[0] = randomTier();
                    rec[1] = randomTier();
                    rec[2] = i6;
                    rec[3] = i5;
                    // The group is the parity of the tile count so far plus the row number; with
                    // an even column count, as in that example, this gives a checkerboard.
                    rec[4] = (transitionTiles.size() + i5 / 40) % 2;
                    transitionTiles.addElement(new Object[] { anim, rec });
                }
            }
        }
    }

    public final long getHighScore() {
        return saveData.longs[3];
    }

    /** Mark the auto-save as cleared and delete its records. */
    public final void clearAutoSave() {
        // Sets flag 1 of ints[1] through BitUtils.set and clears ints[2].
        saveData.ints[1] = BitUtils.set(
                        saveData.ints[1], 1);
        saveData.ints[2] = 0;
        // The auto slots' dates go with their records, so the slot lists show them empty.
        saveData.ints[8] = saveData.ints[9] = -1;

        ResourceLocator service = null;
        try {
            // The auto-save records are records 3 and 4 of store 0; system data is rewritten
            // even if deletion fails.
            service = ResourceLocator.open(0);
            service.deleteRecord(3);
            service.deleteRecord(4);
        } finally {
            if (service != null)
                try {
                    ResourceLocator.close();
                } catch (Exception e) {
                }
            writeSaveData();
        }
    }

    /** Sort the draw actions by their third column. */
    public final void sortActionQueue() {
        // Sorting by column 2, the y given to queueAction, makes drawPendingActions draw lower
        // rows later, over higher ones.
        int[][] queue = this.actionQueue;
        // The whole array is sorted, including the rows beyond actionCount. Those rows hold -1
        // after resetActionQueue, so they sort to the front.
        sortRows(queue, 0, queue.length - 1, 2);
    }

    /** Clear all draw actions. */
    public final void resetActionQueue() {
        // -1 in every column sends each row to the default case of drawPendingActions, and
        // actionCount restarts at row 0.
        for (int i = 0; i < actionQueue.length; i++) {
            for (int k = 0; k < actionQueue[i].length; k++) {
                actionQueue[i][k] = -1;
            }
        }
        actionCount = 0;
        queueFlag = 0;
    }

    /** Advance queued effects and remove completed ones. */
    public final void updateEffects() {
        // Walks backwards so that removals do not skip entries.
        for (int i = queuedDraws.size() - 1; i >= 0; i--) {
            int[] value = (int[]) queuedDraws.elementAt(i);

            if (value[0] == 0) {
                Sprite sprite = instance.effectSprites.sprites[value[1]];
                // Sounds play once, on frame 0 only: sprite 1 plays 15, sprites 5 and 12 play 27,
                // sprite 4 plays 23, and sprite 7 plays 28.
                if (value[2] == 0) {
                    if (value[1] == 1) instance.playSoundOnce(15);

                    if (value[1] == 5 || value[1] == 12)
                        instance.playSoundOnce(27);

                    if (value[1] == 4) instance.playSoundOnce(23);

                    if (value[1] == 7) instance.playSoundOnce(28);
                }
                ++value[2];
                // The effect is removed once its frame passes the sprite's last frame.
                if (sprite.getFrameCount() - 1 < value[2])
                    queuedDraws.removeElementAt(i);
            }
            if (value[0] == 1) {
                ++value[2];
                // Popups live one frame per riseOffsets entry; value[2] also indexes that table
                // when drawing, so the two must stay in step.
                if (riseOffsets.length - 1 < value[2])
                    queuedDraws.removeElementAt(i);
            }
            if (value[0] == 2) {
                ++value[2];
                if (riseOffsets.length - 1 < value[2])
                    queuedDraws.removeElementAt(i);
            }
            if (value[0] == 3) {
                // The delay counts down first; the step advances only once the delay is below
                // zero.
                --value[5];
                if (value[5] >= 0) continue;

                // While the bounce table still lifts the digit at this step, the shift grows as
                // step * 2.
                if (value[4] < bounceOffsets.length
                                && bounceOffsets[value[4]] > 0) {
                    value[8] = (value[4] * 20) / 10;
                }
                ++value[4];
                // The entry ends once step exceeds 15 per digit; 250 has 3 digits and goes after
                // step 45.
                int digit = 1;
                int val = value[3];
                while (val / 10 > 0) {
                    val /= 10;
                    ++digit;
                }
                if (bounceOffsets.length * digit < value[4])
                    queuedDraws.removeElementAt(i);
            }
            if (value[0] == 4) {
                --value[5];
                if (value[5] >= 0) continue;
                ++value[4];
                int digit = 1;
                int val = value[3];
                while (val / 10 > 0) {
                    val /= 10;
                    ++digit;
                }
                if (bounceOffsets.length * digit < value[4])
                    queuedDraws.removeElementAt(i);
            }
            if (value[0] == 5) {
                // Sound 33 plays on the first update. t then grows by 128, clamped at 4096, and
                // the entry is removed on the update after t reaches 4096.
                if (value[7] == 0) {
                    instance.playSoundOnce(33);
                }
                if (value[7] == 4096) {
                    queuedDraws.removeElementAt(i);
                } else {
                    value[7] += 128;
                    if (4096 < value[7])
                        value[7] = 4096;

                    int[] point = new int[2];

                    // The control points lie 40 left and 200 up, and 160 left and 240 down, of the
                    // start. The curve point goes into value[5] and value[6] for drawing.
                    Bezier.interpolate(value[3], value[4],
                                    value[3] - 40, value[4] - 200,
                                    value[3] - 160, value[4] + 240,
                                    value[7], point);
                    value[5] = point[0];
                    value[6] = point[1];
                }
            }
        }
    }

    public final void clearEffects() {
        queuedDraws.removeAllElements();
    }

    /** Return how many body-sprite effects are queued. */
    public final int countSpriteEffects() {
        int cursor = queuedDraws.size() - 1;
        int returnCounter = 0;
        for (int i = cursor; i >= 0; i--) {
            // Counts only kind 0 entries.
            if (((int[]) queuedDraws.elementAt(i))[0] == 0)
                returnCounter++;
        }
        return returnCounter;
    }

    /** Reset the transient message queue. */
    public final void clearMessages() {
        // A new vector replaces the old one; finishPending is not changed.
        messages = new Vector();
        pending = false;
    }

    /**
     * Start scrolling out the queued message lines at the configured speed.
     * Returns true when there is nothing to scroll.
     */
    public final boolean startMessageScroll() {
        boolean b = true;
        // Setting 3 turns on clearing of finished lines. Speed is the setting plus 2, capped at 2,
        // so settings 0 to 3 all give 2 and only negative settings are slower (-1 gives 1).
        boolean a = instance.saveData.ints[15] == 3;

        speed = instance.saveData.ints[15] + 2;
        if (2 < speed) {
            speed = 2;
        }

        finishPending = a;
        // Returns true when there are no lines, since nothing needs to scroll.
        pending = messages.size() != 0;

        return pending ? false : b;
    }

    /**
     * Per-frame scroll advance. Moves the message lines upward, drops lines
     * above the box and snaps the rest into place once fewer than four remain.
     */
    public final void updateMessages() {
        if (messages.size() == 0) {
            pending = false;
        }

        boolean moving;
        // With three lines or fewer and no scroll pending, nothing moves.
        if (3 >= messages.size() && !pending) {
            moving = false;
        } else {
            moving = false;
            for (int i = messages.size() - 1; i >= 0; i--) {
                int[] rect = (int[]) ((Object[]) messages
                                .elementAt(i))[1];
                // Each line rises by speed and is removed once it reaches -16, a full line above
                // the box; with speed 2, a line starting at 0 goes on its eighth step.
                rect[0] -= speed;

                if (rect[0] <= -16) {
                    messages.removeElementAt(i);
                }
                moving = true;
            }
            // Below four lines, the remaining lines snap back to 16-pixel steps, and any snap
            // counts as stopped.
            if (messages.size() < 4) {
                for (int i = messages.size() - 1; i >= 0; i--) {
                    int[] rect = (int[]) ((Object[]) messages
                                    .elementAt(i))[1];
                    if (rect[0] != i * 16) {
                        rect[0] = i * 16;
                        moving = false;
                    }
                }
            }
        }

        // A pending clear empties the box once nothing has moved.
        if (!moving && finishPending) {
            finishPending = false;
            messages.removeAllElements();
        }
    }

    /** Advance the decaying shake offset. */
    public final void updateShake() {
        int b = MathUtils.sin(shakeAngle);

        // 36 degrees per frame gives a full swing every ten frames.
        shakeAngle += 36;
        // strength / 100 is taken before multiplying, so strengths below 100 give no offset.
        viewOffsetY = b * (shakeStrength / 100) / 10000;
        // Integer decay keeps 95 percent each frame, truncated, so strength reaches 0 (1 becomes
        // 0).
        shakeStrength = (shakeStrength * 95) / 100;
        // While strength is non-zero, the ground is marked for redraw every frame.
        if (shakeStrength != 0) {
            groundCached = false;
        }
    }

}
