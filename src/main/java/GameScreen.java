/*
 * Runs a small top-down driving game on a 96x65 full-screen canvas: paint draws the current screen
 * and then queues run through callSerially, so each paint and run pair forms one tick of the loop,
 * and screenState picks what a tick does (0 race, 1 intro loading, 2 menus, 3 loading screen).
 * Menus are static byte tables of four-byte rows that keyPressed walks and edits, while openScreen
 * and restoreMenu keep a back stack in savedMenu. During a race, run moves the non-player actors
 * with updateActors and moveActor over the tile map built by loadLevel, then moves the camera and
 * spawns traffic, and paint draws tiles, sprites, the HUD and popups. Text comes from lang.dat
 * through loadStrings and getText and sounds from s.dat, and settings, high scores and career
 * progress live in two record stores. Most state is static and shared with Kart and Sprite, so the
 * loaders, init and loadLevel must run before anything reads player, images, actors or the tile
 * arrays.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The canvas doubles as the Runnable handed to callSerially at the end of every paint and as the
 * listener attached to each loaded Sound; its instance fields hold menu layout and selection,
 * while game, level and score data are static.
 */
public class GameScreen extends FullCanvas implements Runnable, SoundListener {
	
	/**
	 * Owning midlet, used for its display's callSerially queue and for quit.
	 */
	private Game midlet;
	/**
	 * Small monospace font shared by the HUD, the popup and, through font, all menu drawing; every
	 * menu size computed in init derives from its height.
	 */
	public static Font gameFont = Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL );
	public Font font;
	/**
	 * Created in init and read by most static methods, so nothing that touches the race, the
	 * garage or the unlock checks may run before init.
	 */
	public static Kart player;
	
	/**
	 * Eased by 3 per camera update toward camShakeTarget; the targets used (-30 while a chaser is
	 * active, -51 on level type 3, 0 otherwise) are multiples of 3, so the value settles exactly
	 * instead of stepping back and forth.
	 */
	public static byte camShakeCur = 0;
	public static byte camShakeTarget = 0;
	/**
	 * Race start countdown in ticks; while it is non-zero the actors do not move, and the digit
	 * shown is countdown / 10 + 1, so 29 shows 3 and 9 shows 1.
	 */
	public static byte countdown = 0;
	/**
	 * Time stamp taken at the start of each run tick; key timing and the blinking marker in
	 * drawActor read it instead of asking the clock again.
	 */
	public static long nowMillis = 0L;
	
	public static long raceStart = 0L;
	/**
	 * When the race-failed countdown last ticked; drawTextBox decrements timer once this is more
	 * than a second old.
	 */
	long hitTime;
	public static long lastSecond = 0L;
	/**
	 * Seconds left on the race-failed screen, set to 9 by endRace; going below 0 ends the game.
	 */
	byte timer;
	/**
	 * Set at the end of init; showNotify only restarts the music after this, when the sounds
	 * exist.
	 */
	boolean started = false;
	/**
	 * Menus are drawn only while this is false; key presses and held-key scrolling clear it to
	 * force one redraw.
	 */
	public static boolean menuDrawn = false;
	boolean skipRepaint;
	boolean sceneDirty;
	
	/**
	 * Menu palette; several names share one RGB value, so editing one name changes only that
	 * name's uses, not the others with the same colour.
	 */
	protected final int colorRed = 0xff2600;
	protected final int colorOrange = 0xff8b00;
	protected final int colorCrimson = 0xff2600;
	protected final int colorBrown = 0xd51600;
	protected final int colorMaroon = 0x931700;
	protected final int colorAmber = 0xff8b00;
	protected final int colorYellow = 0xffff00;
	protected final int colorNone = 0x000000;
	protected final int colorGray = 0x666666;
	protected final int colorTan = 0xd51600;
	protected final int colorRust = 0xff2600;
	
	protected final byte defaultOne = 1;
	protected final byte defaultTwo = 1;
	protected final byte defaultThree = 1;
	protected final byte defaultFive = 5;
	
	// menu layout
	protected int margin;
	/**
	 * Height of the soft label bar at the bottom: one font line plus 2 pixels.
	 */
	protected int softKeyHeight;
	/**
	 * Bottom reserve used when sizing the list: font height plus a third of it plus 1.
	 */
	protected int bottomBarHeight;
	protected int halfMargin;
	/**
	 * Left indent in pixels for left-aligned labels in field and choice rows.
	 */
	protected int textInset;
	/**
	 * Font height plus 2; set in the constructor together with scrollBarWidth, whose final field
	 * can only be assigned there.
	 */
	protected int rowHeight;
	/**
	 * Rows that fit in the list area; recomputed by drawMenuBackground on every menu draw and used
	 * by the key handler to scroll.
	 */
	protected int visibleRows;
	/**
	 * Index of the first table row drawn below the title; it starts at 1 because row 0 of every
	 * menu table is its title.
	 */
	protected int scrollOffset;
	protected int columnX;
	protected int listTop;
	/**
	 * Screen width; the rest of the code uses the literals 96 and 65 for the screen size.
	 */
	protected final int viewWidth = 96;
	protected int listHeight;
	protected int titleX;
	protected int titleY;
	protected final int boxWidth = 96;
	protected int titleHeight;
	protected int softLeftX;
	protected int softBarY;
	protected int softRightX;
	protected int softKeyAreaHeight;
	protected int scrollBarX;
	protected int scrollBarTop;
	/**
	 * Half the font height, fixed for the life of the canvas.
	 */
	protected final int scrollBarWidth;
	protected int scrollBarHeight;
	protected int thumbX;
	protected int thumbY;
	protected int thumbWidth;
	protected int thumbHeight;
	/**
	 * Total pixel height of the wrapped dialog text, set by drawTextBox and used by scrollDown as
	 * its lower bound.
	 */
	protected int textHeight;
	/**
	 * Whole font lines that fit in the current text box, set on every drawTextBox call.
	 */
	protected int visibleLines;
	protected int scrollLine;
	/**
	 * Pixel scroll of the text box, moved by one font height per step and reset to 0 whenever a
	 * new text is built.
	 */
	protected int textScroll;
	protected int textBoxLeft;
	protected int textBoxTop;
	protected int textBoxWidth;
	protected int textBoxHeight;
	/**
	 * Letter picker codes run from 65 to 92: 'A' to 'Z' plus the two extra codes handled in
	 * drawCharGrid; letter is the highlighted code.
	 */
	protected int minLetter = 0;
	protected int letter = 0;
	/**
	 * Picker layout computed by drawLetterPicker from the box size; the key handler uses
	 * gridColumns to move by a row and scrollRow as the first visible picker row.
	 */
	protected int gridColumns = 0;
	protected int gridRows = 0;
	protected int charWidthMax = 0;
	protected int charHeight = 0;
	protected int scrollRow = 0;
	protected int gridRowCount = 0;
	protected final int cellGapX = 2;
	protected final int cellGapY = 2;
	/**
	 * Entered name in three slots; '_' marks an empty slot, and the confirmed name ends at the
	 * first '_'.
	 */
	protected char[] nameChars = new char[3];
	/**
	 * Next slot to fill, 0 to 3; 3 means the name is full.
	 */
	protected byte nameCursor = 0;
	/**
	 * Widths of the three blocks of a plain row; init sets the last so that blocks plus 1-pixel
	 * gaps span the screen: 6 + 1 + 8 + 1 + 80 = 96.
	 */
	protected short[] rowSegments = new short[] { 6, 8, 158 };
	/**
	 * Widths of a choice row: side block, left arrow, middle, right arrow, side block; init makes
	 * the middle 96 - 12 - 16 - 4 = 64, so five blocks and four gaps fill 96 pixels.
	 */
	protected short[] choiceSegments = new short[] { 6, 8, 140, 8, 6 };
	/**
	 * Shared by the two arrows in drawChoiceRow: the left arrow leaves its final half-height here
	 * and the right arrow shrinks from it.
	 */
	protected byte arrowSize = 0;
	/**
	 * Slot geometry written by drawUpgradeRow and read by drawLabel to centre a price under each
	 * slot, so the upgrade row must be drawn before the price row in the same pass.
	 */
	protected short slotWidth = 0;
	protected short[] slotLeft = new short[] { 0, 0, 0 };
	/**
	 * Text id drawn as the only line of the loading screen (state 3).
	 */
	protected byte pendingState = 0;
	/**
	 * False while enterLevel loads; the state 3 tick waits for it before switching to the race.
	 */
	protected boolean ready = false;
	/**
	 * Time of the last key press; text auto scrolling starts once a key has been held more than
	 * 500 ms after it.
	 */
	public long lastKeyTime = 0L;
	/**
	 * Set by start; until then paint only requeues run and run does nothing but collect garbage.
	 */
	protected static boolean running = false;
	
	/**
	 * Menu tables use four bytes per row: text id, row type, and for choice rows the highest text
	 * id and the current offset from the row id; row 0 is the title. Only types 1 and 2 can be
	 * selected. The arrays are static and mutable, so offsets and the slots other code writes into
	 * survive between visits unless openScreen resets them.
	 */
	private static final byte[] menuStart = new byte[]
			{ (byte) 0xA3, 0x03, 0, 0,
					(byte) 0x8A, 0x01, 0, 0,
					(byte) 0x8B, 0x01, 0, 0,
					(byte) 0x8E, 0x01, 0, 0,
					(byte) 0x9F, 0x01, 0, 0,
					(byte) 0x90, 0x01, 0, 0,
					(byte) 0x8F, 0x01, 0, 0 };
	
	private static final byte[] menuPause = new byte[]
			{ (byte) 0xEA, 0x03, 0, 0,
					(byte) 0x8D, 0x01, 0, 0,
					(byte) 0x1E, 0x01, 0, 0,
					(byte) 0x98, 0x01, 0, 0,
					(byte) 0x99, 0x01, 0, 0,
					(byte) 0x90, 0x01, 0, 0,
					(byte) 0xA3, 0x01, 0, 0 };
	
	private static final byte[] menuOptions = new byte[]
			{ (byte) 0x9F, 0x03, 0, 0,
					(byte) 0x98, 0x01, 0, 0,
					(byte) 0x99, 0x01, 0, 0 };
	
	/**
	 * Level and car choice rows; getChoiceLevel reads the offsets in bytes 7 and 11 as level and
	 * car number minus one.
	 */
	private static final byte[] menuSingleRace = new byte[]
			{ (byte) 0x8B, 0x03, 0, 0,
					(byte) 0xA6, 0x02, (byte) 0xB9, 0,
					(byte) 0xBA, 0x02, (byte) 0xBD, 0 };
	
	/**
	 * Byte 3, the title row's spare value slot, holds the text id of the chosen cup and is
	 * compared with -66 by getChoiceLevel.
	 */
	private static final byte[] menuCupChoice = new byte[]
			{ (byte) 0xA5, 0x03, 0, 0,
					(byte) 0xBE, 0x02, (byte) 0xBF, 0 };
	
	private static final byte[] menuCareer = new byte[]
			{ (byte) 0xA4, 0x03, 0, 0,
					(byte) 0xA2, 0x01, 0, 0,
					(byte) 0xBE, 0x01, 0, 0,
					(byte) 0xBF, 0x01, 0, 0 };
	
	private static final byte[] menuLevelIntro = new byte[]
			{ (byte) 0xA6, 0x03, 0, 0,
					(byte) 0xC1, 0x04, 0, 0 };
	
	private static final byte[] menuAbout = new byte[]
			{ (byte) 0x8F, 0x03, 0, 0,
					(byte) 0x87, 0x04, 0, 0 };
	
	private static final byte[] menuInstructions = new byte[]
			{ (byte) 0x90, 0x03, 0, 0,
					(byte) 0xA0, 0x04, 0, 0 };
	
	private static final byte[] menuUpgrade = new byte[]
			{ (byte) 0xD5, 0x03, 0, 0,
					(byte) 0xD7, 0x01, 0, 0,
					(byte) 0xD6, 0x01, 0, 0 };
	
	private static final byte[] menuRaceFailed = new byte[]
			{ (byte) 0xD8, 0x03, 0, 0,
					(byte) 0xD9, 0x04, 0, 0 };
	
	private static final byte[] menuResults = new byte[]
			{ (byte) 0xDA, 0x03, 0, 0,
					(byte) 0xDB, 0x04, 0, 0 };
	
	private static final byte[] menuLevelComplete = new byte[]
			{ (byte) 0xDC, 0x03, 0, 0,
					(byte) 0xF1, 0x04, 0, 0 };
	
	/**
	 * Garage table: the type 5 row draws the three upgrade slots from image 4, and byte 11 holds
	 * the chosen slot's text id, -33 for slot 0 and upward.
	 */
	private static final byte[] menuUpgradeShop = new byte[]
			{ (byte) 0xDD, 0x03, 0, 0,
					(byte) 0xDE, 0x03, 0, 0,
					(byte) 0x80, 0x05, 4, (byte) 0xDF,
					(byte) 0xE2, 0x03, 0, 0,
					(byte) 0xDF, 0x02, (byte) 0xE1, 0 };
	
	private static final byte[] menuFinish = new byte[]
			{ (byte) 0xE3, 0x03, 0, 0,
					(byte) 0xF1, 0x04, 0, 0 };
	
	private static final byte[] menuLose = new byte[]
			{ (byte) 0x9C, 0x03, 0, 0,
					(byte) 0xE5, 0x04, 0, 0 };
	
	/**
	 * Name entry: a type 8 row showing the name and a type 7 letter picker.
	 */
	private static final byte[] menuEnterName = new byte[]
			{ (byte) 0xED, 0x03, 0, 0,
					(byte) 0xEC, 0x08, 0, 0,
					(byte) 0x80, 0x07, 0, 0 };
	
	/**
	 * Byte 7 is the choice offset picking the table and byte 11 the text id the text box builds
	 * from, -118 for career scores or -117 for single race records.
	 */
	private static final byte[] menuHighScores = new byte[]
			{ (byte) 0xEE, 0x03, 0, 0,
					(byte) 0x8A, 0x02, (byte) 0x8B, 0,
					(byte) 0x8E, 0x04, 0, (byte) 0x8A };
	
	/**
	 * Set by endRace; a lost bonus level leaves it false.
	 */
	public boolean raceFailed;
	/**
	 * True in career mode and false in single race; it picks the score table, whether progress is
	 * saved and how a retry works.
	 */
	public static boolean hasSave;
	/**
	 * Soft label tables: left label text id, right label text id, and a third byte that keyPressed
	 * sets to the last key action and keyReleased clears, read by run for held-key scrolling.
	 */
	private static final byte[] menuLabelsSelectExit = new byte[] { (byte) 0x82, (byte) 0x84, 0 };
	private static final byte[] menuLabelsSelectBack = new byte[] { (byte) 0x82, (byte) 0x83, 0 };
	private static final byte[] menuLabelsBack = new byte[] { (byte) 0x80, (byte) 0x83, 0 };
	private static final byte[] menuLabelsStartBack = new byte[] { (byte) 0x81, (byte) 0x83, 0 };
	private static final byte[] menuLabelsRetryGiveUp = new byte[] { (byte) 0xE6, (byte) 0xE7, 0 };
	private static final byte[] menuLabelsContinue = new byte[] { (byte) 0xE8, (byte) 0x80, 0 };
	private static final byte[] menuLabelsBuyContinue = new byte[] { (byte) 0xE9, (byte) 0xE8, 0 };
	private static final byte[] menuLabelsContinueRight = new byte[] { (byte) 0x80, (byte) 0xE8, 0 };
	private static final byte[] menuLabelsSelectDone = new byte[] { (byte) 0x82, (byte) 0xEB, 0 };
	/**
	 * Current menu and label tables, compared by identity throughout.
	 */
	public byte[] menuItems;
	public byte[] menuLabels;
	/**
	 * Back stack with four bytes per entry (menu id, labels id, selected row, scroll offset),
	 * newest entry first; null when empty.
	 */
	public byte[] savedMenu;
	public byte introDone = 0;
	byte pendingFlag = 0;
	public static byte resetFlag = 0;
	public static byte[] defaultState = { 1, 0, 0, 0, 0 };
	/**
	 * Selected row index in menuItems.
	 */
	public byte selected = 1;
	public byte stateFlag = 0;
	/**
	 * Time left in the 60 ms race frame after drawing, slept away at the end of paint; a 15 ms
	 * draw leaves 45.
	 */
	public static long frameDelay = 0L;
	/**
	 * Counts intro ticks in state 1: tick 0 loads the splash, tick 1 loads all assets and tick 216
	 * opens the main menu.
	 */
	public short introFrame = 0;
	/**
	 * 0 race, 1 intro, 2 menu, 3 loading screen; changed through setState, which also loads and
	 * frees resources.
	 */
	public static byte screenState = 0;
	public static byte stepIndex = 0;
	/**
	 * Camera rectangle in map pixels; updateCamera recomputes cameraRight and cameraBottom, and
	 * savedScrollX and savedScrollY keep the previous tick's corner.
	 */
	public static int savedScrollX = 0, savedScrollY = 0, cameraX = 0, cameraY = 0,
			cameraRight = cameraX + 96, cameraBottom = cameraX + 65;
	public static byte errorFlag = 1;
	/**
	 * The HUD warning switches colour every fourth draw.
	 */
	private static boolean blinkOn = false;
	private static byte blinkTick = 0;
	public DirectGraphics directGraphics;
	static boolean splashPending = true;
	String dialogText = null;
	String lastText = null;
	
	/**
	 * Scrolling popup: popupLimit is its lifetime in frames, popupStep the frames shown so far and
	 * popupX the text's left edge, moved 3 pixels left per frame.
	 */
	public static short popupLimit = -150, popupStep, popupX = -200;
	public static boolean popupIdle = true;
	public static String popupMessage = "";
	public final byte codeA = 12;
	public final byte codeB = 13;
	public final byte codeC = 50;
	public final byte codeD = 72;
	/**
	 * Cumulative thresholds on a roll of 0 to 100 in spawnEnemy: below 40 picks waveTable row 0,
	 * below 85 row 1, the rest row 2, so 40, 45 and 16 of the 101 values.
	 */
	public final static byte[] spawnWeights = { 40, 85, 100 };
	/**
	 * Per spawned kind: sprite kind minus one, cruise speed in steps of 32, acceleration, braking
	 * and rate, as copied by createActor.
	 */
	public static final byte[][] waveTable = {
			{ 1, -7, 10, 4, 6 },
			{ 3, -6, 8, 2, 4 },
			{ 5, -7, 12, 4, 6 }
	};
	/**
	 * Cruise speed left by a crashed state 1 actor; updateActors hands it to the first stopped,
	 * off-screen level kart and clears it.
	 */
	public static short pendingRecoil = 0;
	public static final Random random = new Random( System.currentTimeMillis() );
	public static byte level, levelIndex;	// current level (numbering starts from 1)
	public static byte chosenCar;
	/**
	 * Winning one of these levels pays 100 money and losing one does not count as a failure;
	 * nextLevel skips them unless the matching bonusUnlocked entry is set.
	 */
	public static final byte[] bonusLevels = { 4, 8, 14, 18 };
	public static final boolean[] bonusUnlocked = {
			false, false, false, false
	};
	/**
	 * Thresholds per car, first cup then second cup: car n + 2 unlocks once a cup's highest level
	 * passes entry n or n + 3, and the level-complete text mentions it.
	 */
	public static final byte[] extraLevels = {
			2,
			5,
			9,
			12,
			15,
			19,
	};
	public static byte levelTier = 1;	// current tier of level
	/**
	 * -1 during a race and 0 for success; other values pick text 18 + result - 1 on the result
	 * screens.
	 */
	public static byte raceResult = -1;
	/**
	 * Indexed by levelIndex: type 3 pulls the camera look-ahead in, type 4 hides the water line
	 * and type 5 puts it near the map bottom.
	 */
	public static final byte[] levelTypes = { 0, 0, 1, 3, 0, 2, 1, 4, 0, 0, 0, 0, 1, 5, 0, 2, 1, 6, 2, 0 };
	public static final byte[] timeLimits = { 0, 0, 0, -60, 0, 90, 0, -120, 0, 0, 0, 0, 0, -60, 0, 90, 0, 0, 120, 0 };
	/**
	 * Upgrade slot raised by one after finishing that levelIndex in career, -1 for none.
	 */
	public static final byte[] upgradeSlot = { -1, 0, -1, -1, -1, 1, -1, -1, -1, -1, -1, 1, -1, -1, -1, 0, -1, -1, -1, -1 };
	/**
	 * Base prices picked by the parity of the owned count and multiplied by levelTier in
	 * updateGaragePrices.
	 */
	public final static short[] enginePrices = { 100, 140 };
	public final static short[] handlingPrices = { 80, 100 };
	/**
	 * Maps each 256-tile block of the map (tile position >> 8) to a row of tileData, so repeated
	 * blocks share one row.
	 */
	public static byte[] columnMap;
	/**
	 * 39 rows of frameW tile codes read from lp.dat.
	 */
	public static byte[] tileData;
	public static short gridUnitX = 32;
	public static short gridUnitY = 32;
	public static short spriteW = 16;
	public static short spriteH = 16;
	public static Image shadowImage;
	public static short tileStepY = 16;
	/**
	 * tileAt packs 16 tiles per map row as x / 16 + (y / 16 << 4); (40, 50) gives 2 + 48 = 50, and
	 * tileX and tileY turn 50 back into 32 and 48.
	 */
	public static short tileShift = 4, tileMask = 15;
	public static short mapCols;
	/**
	 * Level header values; mapWidthPx and mapHeightPx bound the camera and the actors.
	 */
	public static short levelW, levelH, frameW, frameH, rowPixels, mapSize, mapWidthPx, mapHeightPx;
	/**
	 * One flag per tile code from td.dat; a flag of 32 makes an actor crash when its body centre
	 * is on that tile.
	 */
	public static byte[] solidFlags;
	/**
	 * Static scenery of kinds up to 10 from the level file; decorCount caches its size for the
	 * draw and collision loops.
	 */
	public static Vector decorations;
	public static byte decorCount;
	/**
	 * The remaining level objects; itemCount caches their number.
	 */
	public static Vector items;
	public static byte itemCount;
	public static byte kartCount;
	public static byte activeKarts;
	/**
	 * Eleven moving actors: slot 0 holds the level's kart if it has one, spawnEnemy fills slots
	 * from 1, and null marks a free slot.
	 */
	public static Sprite[] actors;
	/**
	 * Wanted actor count for spawn point types 21 to 23.
	 */
	public final static byte[] spawnKinds = {
			2,
			3,
			4,
	};
	/**
	 * Spawn points per 256-tile block, at most five each, as {x, y, wanted count}.
	 */
	public static short[][][] spawnPoints;
	/**
	 * Per level, which of the three colour and texture sets (1-based) loadLevel uses.
	 */
	public static byte[] levelSetIndex = new byte[] {
			1, 3, 2, 1, 2,
			3, 2, 1, 1, 1,
			3, 1, 2, 3, 1,
			3, 2, 1, 1, 1
	};
	/**
	 * Colour sets indexed by levelSetIndex minus one.
	 */
	public final static int[] skyColors = { 34816, 11176021, 14544622 };
	public final static int[] roadColors = { 8947848, 10053171, 12312029 };
	public final static int[] wallColors = { 14518306, 6697728, 10070700 };
	public final static int[] lineColors = { 15658734, 10053171, 16777215 };
	public final static int[] trailColors = { 2105376, 8605485, 11124671 };
	public static int skyColor, groundColor, wallColor, lineColor, trailColor;
	/**
	 * Block of the top-left visible tile, written by drawWorld and read by spawnWave on the next
	 * tick.
	 */
	public static byte tileRow = 0;
	static final short[] levelSizes = {	// used to skip to current level
			413, 587, 780, 498, 740, 448, 738, 177, 540, 823,
			483, 858, 822, 286, 907, 490, 766, 857, 326
	};
	// drawPixels manipulation for the four rotations of the plain tile
	private static final int[] tileTransforms = { 0, 24576, 16384, 8192 };
	/**
	 * Pixels of the generated 16x16 diagonal tile in 4-4-4 format, drawn rotated through
	 * tileTransforms.
	 */
	private static short[] tilePixels16;
	/**
	 * Pixels of the 64x32 texture sheet: two rows of four 16-pixel tiles.
	 */
	private static short[] tilePixels64;
	private static Image tileCanvas;
	/**
	 * Map y at which drawWorld draws the shadow strip; set per level.
	 */
	public static int waterLine = 0;
	public static int carSheetWidth, carSheetHeight;
	/**
	 * Five HUD icons in images[3], four bytes each: source x, source y, width and height.
	 */
	public static final byte[] clipRects =
			new byte[] { 0, 0, 7, 9, 7, 0, 9, 9,
					16, 0, 7, 9, 23, 0, 7, 9,
					30, 0, 9, 9 };
	/**
	 * Per sprite kind shown by a text tag, which images entry holds it; kinds on sheet 0 are shown
	 * with frame 6.
	 */
	public static final byte[] iconImageIndex =
			new byte[] { 0, 0, 0, 0, 0, 0, 0, 2,
					2, 2, 2, 2, 2, 2, 2, 1, 1, 1 };
	/**
	 * Stored as the first two booleans of the score record.
	 */
	public static boolean soundOn = true;
	public static boolean musicOn = true;
	/**
	 * High score table: score, mode, level within its cup and name; recordNames and recordScores
	 * hold one single race record per level.
	 */
	public static int[] scores;
	public static byte[] scoreStars, scoreLevels;
	public static String[] scoreNames;
	public static String[] recordNames;
	public static int[] recordScores;
	/**
	 * Opened and closed inside each score load or save.
	 */
	private static RecordStore recordStore;
	private static byte scoreCount;
	private static byte extraCount;
	private static String recordName;
	/**
	 * Slot 0 car sheet, 1 and 2 sprite sheets, 3 HUD icons, 4 the upgrade image that exists only
	 * while menus are shown.
	 */
	public static Image[] levelImages;
	public static Image[] images;
	public static Image splashImage, logoImage;
	/**
	 * Splash size, used as the size of text tag 99.
	 */
	private static short splashW, splashH;
	private static byte currentSound = -1;
	public static Sound[] sounds;
	/**
	 * False from a play until the listener reports the sound stopped or stopAllSounds runs;
	 * playSound ignores requests meanwhile.
	 */
	public static boolean soundReady = true;
	public static boolean soundStopped = false;
	/**
	 * String pools: dialogBuffer holds the strings kept at all times and langText the rest when
	 * loaded; string k spans offsets k to k + 1 of the matching offset array.
	 */
	private static StringBuffer dialogBuffer;
	private static StringBuffer langText;
	private static short[] langOffsets;
	private static short[] langOffsetsAlt;
	/**
	 * Scratch buffer reused by buildScoreText.
	 */
	public static StringBuffer menuBuffer = new StringBuffer();
	
	/**
	 * Only the font-dependent sizes are set here; the rest of the layout waits for init, once the
	 * assets exist.
	 */
	public GameScreen( Game m ) {
		midlet = m;
		font = gameFont;
		rowHeight = font.getHeight() + 2;
		scrollBarWidth = font.getHeight() >> 1;
	}
	
	/**
	 * Sizes the menu layout for the 96x65 screen and creates the player; run calls it on intro
	 * tick 1 after loadSounds, which attachSoundListener depends on.
	 */
	public void init() {
		player = new Kart( (byte) 1, this );
		margin = 2;
		softKeyHeight = font.getHeight() + 2;
		bottomBarHeight = font.getHeight() + font.getHeight() / 3 + 1;
		halfMargin = margin >> 1;
		softLeftX = 0;
		softKeyAreaHeight = softKeyHeight;
		softBarY = 65 - softKeyAreaHeight;
		softRightX = 96;
		titleX = 0;
		titleY = margin + 1;
		titleHeight = rowHeight;
		columnX = 0;
		// With a 10-pixel font: bottom bar 14, title 12, list 65 - 14 - 2 - 12 - 2 + 1 = 36
		// pixels.
		listHeight = 65 - bottomBarHeight - margin - titleHeight - 2 + 1;
		textInset = 25;
		scrollBarX = 95 - scrollBarWidth;
		scrollBarTop = margin + titleHeight + scrollBarWidth;
		scrollBarHeight = listHeight - ( scrollBarWidth << 1 );
		thumbWidth = scrollBarWidth - 2;
		thumbX = scrollBarX + 1;
		textBoxLeft = 1;
		textBoxTop = margin + titleHeight + 2;
		textBoxWidth = 96 - textBoxLeft - scrollBarWidth - 2;
		textBoxHeight = listHeight - 2 - 1;
		charWidthMax = maxCharWidth();
		charHeight = font.getHeight();
		minLetter = 65;
		letter = 65;
		choiceSegments[2] = (short) ( 96 - ( choiceSegments[0] << 1 ) - ( choiceSegments[1] << 1 ) - 4 );
		rowSegments[2] = (short) ( 96 - rowSegments[0] - rowSegments[1] - 2 );
		player.setTuning( (byte) 0, (byte) 0 );
		started = true;
		menuDrawn = false;
		attachSoundListener();
	}
	
	/**
	 * Called once; after this single direct run, paint keeps requeuing run.
	 */
	public void start() {
		running = true;
		setState( (byte) 1 );
		introFrame = 0;
		run();
	}
	
	/**
	 * Switches screen state and manages what each state needs: entering menus starts the looping
	 * music and loads the upgrade image and the full string set; entering a race drops the image,
	 * stops sound and reloads strings without the menu-only ones. Load errors are swallowed,
	 * leaving the resource missing.
	 */
	public void setState( byte state ) {
		screenState = state;
		if( screenState == 2 ) {
			playSound( (byte) 19 );
			if( images[4] == null ) {
				try {
					images[4] = Image.createImage( "/ups.png" );
				} catch( IOException e ) {
				}
			}
			if( langText == null ) {
				try {
					loadStrings( false );
				} catch( Exception e ) {
				}
			}
		} else if( screenState == 0 ) {
			images[4] = null;
			stopAllSounds();
			if( langText != null ) {
				try {
					loadStrings( true );
				} catch( Exception e ) {
				}
			}
		}
		System.gc();
	}
	
	/**
	 * Starts a level. A fresh entry is a retry and rolls points, money and upgrades back to the
	 * snapshot; a non-fresh entry takes a new snapshot, so a retry never keeps what the failed
	 * attempt earned.
	 */
	public void enterLevel( byte lvl, boolean fresh ) {
		if( fresh ) {
			Kart.pointsTotal = Kart.scoreBase;
			Kart.money = Kart.moneyBase;
			for( int i = 0; i < player.upgrades.length; i++ ) {
				player.upgrades[i] = player.upgradesAtStart[i];
			}
		} else {
			Kart.scoreBase = Kart.pointsTotal;
			Kart.moneyBase = Kart.money;
			for( int i = 0; i < player.upgrades.length; i++ ) {
				player.upgradesAtStart[i] = player.upgrades[i];
			}
		}
		ready = false;
		// Menu strings are dropped before the level data is loaded.
		try {
			loadStrings( true );
		} catch( Exception e ) {
		}
		loadLevel( lvl );
		stepIndex = 0;
		savedScrollX = cameraX;
		savedScrollY = cameraY;
		// Places the camera before the first frame so drawWorld and spawnWave see the new level.
		updateCamera( Kart.smoothHeading );
		try {
			// Career progress is saved on every level entry; failures are ignored.
			if( hasSave ) {
				saveGame( player, lvl );
			}
		} catch( Exception e ) {
		}
		// Lets the loading screen tick hand over to the race.
		ready = true;
		// A career retry shows a popup that a life was spent.
		if( hasSave && fresh ) {
			player.showPopup( (byte) 0, "-1 " + getText( 38 ), 0xffff );
		}
		System.gc();
	}
	
	/**
	 * Ends a race, result 0 meaning success. It sets the tier used for garage prices and upgrade
	 * caps from the next level, then opens the race-failed screen if lives remain or the results
	 * screen otherwise.
	 */
	public void endRace( byte result ) {
		raceResult = result;
		int bonus = 0;
		for( byte i = 0; i < bonusLevels.length; i++ ) {
			if( level == bonusLevels[i] ) {
				bonus = 1;
				break;
			}
		}
		raceFailed = result != 0;
		if( bonus != 0 ) {
			if( !raceFailed ) {
				player.addMoney( 100 );
			} else {
				raceFailed = false;
			}
		}
		levelTier = 1;
		// After level 5 the next is 6, tier 2; after 10 the next is 11, tier 1; from 15 on it
		// stays 2.
		if( level + 1 <= 10 && level + 1 >= 6 || level + 1 >= 16 ) {
			levelTier = 2;
		}
		// The race-failed screen counts down nine seconds, driven by drawTextBox.
		if( raceFailed && Kart.lives > 0 ) {
			openScreen( (byte) 11, (byte) 25, true, true );
			hitTime = System.currentTimeMillis();
			timer = 9;
		} else {
			openScreen( (byte) 12, (byte) 24, true, true );
		}
		openMenu( true );
	}
	
	/**
	 * Enters the menu state with row 1 selected; with a running timer the pause time is recorded.
	 */
	public void openMenu( boolean playMusic ) {
		if( playMusic ) {
			playSound( (byte) 19 );
		}
		setState( (byte) 2 );
		selected = 1;
		introDone = 1;
		if( Kart.showTimer ) {
			Kart.pauseTime = nowMillis;
		}
	}
	
	/**
	 * Handles a key in the race and in menus. In a race it sets bits in Kart.inputMask; in menus
	 * the key becomes a game action and is dispatched on the selected row or on the label of the
	 * pressed side.
	 */
	public void keyPressed( int key ) {
		lastKeyTime = nowMillis;
		// Stores the key as a game action in byte 2 of the shared label table for run's held-key
		// scrolling.
		if( menuLabels != null ) {
			int action = key;
			if( action < 0 ) {
				action = getGameAction( key );
			}
			menuLabels[2] = (byte) action;
		}
		if( screenState == 0 ) {
			// Raw codes -20, -21, -6 and -7 pause the race; any other negative code becomes a game
			// action so arrows and digits share the switch below.
			if( key != -20 && key != -21 && key != -6 && key != -7 ) {
				if( key < 0 ) {
					key = getGameAction( key );
				}
			} else {
				openScreen( (byte) 2, (byte) 20, true, true );
				openMenu( true );
			}
			// Bits: 0x01 right, 0x02 left, 0x04 up, 0x08 down, 0x10 fire; the diagonal digits set
			// two bits, so '1' sets up and left.
			switch( key ) {
				case Canvas.UP:
				case '2':
					Kart.inputMask |= 0x04;
					break;
				case Canvas.LEFT:
				case '4':
					Kart.inputMask |= 0x02;
					break;
				case Canvas.RIGHT:
				case '6':
					Kart.inputMask |= 0x01;
					break;
				case Canvas.DOWN:
				case '8':
					Kart.inputMask |= 0x08;
					break;
				case Canvas.FIRE:
				case '5':
					Kart.inputMask |= 0x10;
					break;
				case '1':
					Kart.inputMask |= 0x06;
					break;
				case '3':
					Kart.inputMask |= 0x05;
					break;
				case '7':
					Kart.inputMask |= 0x0A;
					break;
				case '9':
					Kart.inputMask |= 0x09;
					break;
				default:
					break;
			}
		} else if( screenState == 2 ) {
			menuDrawn = false;
			// Fields of the selected row: byte 0 text id, byte 1 type.
			byte itemId = menuItems[selected << 2];
			byte itemType = menuItems[( selected << 2 ) + 1];
			// Raw -20, -21 and -5 act as FIRE; -6 and -7 stay raw so they reach their own cases,
			// and other negative codes become game actions.
			if( key != -20 && key != -21 && key != -5 ) {
				if( key != -6 && key != -7 && key < 0 ) {
					key = getGameAction( key );
				}
			} else {
				key = Canvas.FIRE;
			}
			// With a text box row, up and down scroll the text instead of moving the selection.
			boolean textBox = hasInputRow( menuItems );
			switch( key ) {
				// Right label: the action depends on the right label's text id.
				case -7:
					switch( menuLabels[1] ) {
						// From the pause menu it resumes the race; elsewhere it pops the back
						// stack.
						case -125:
							if( menuItems == menuPause ) {
								setState( (byte) 0 );
								break;
							}
							restoreMenu();
							break;
						case -124:
							stopAllSounds();
							midlet.quit();
							break;
						// Giving up sets lives to -10, which later screens read as a game over.
						case -25:
							Kart.lives = -10;
							openScreen( (byte) 12, (byte) 24, true, true );
							break;
						case -24:
							if( menuItems == menuUpgradeShop ) {
								openScreen( (byte) 7, (byte) 22, false, true );
							}
							break;
						// Confirms a name: it ends at the first '_', an empty one becomes "---",
						// and levels 11 to 20 store mode 1. The -1000 passed on afterwards is
						// below the default scores of 0, so no new slot is offered and the score
						// table opens.
						case -21:
							if( menuItems == menuEnterName ) {
								int len;
								for( len = 0; len < nameChars.length && nameChars[len] != '_'; len++ ) {
								}
								String name = new String( nameChars, 0, len );
								int mode = 0;
								if( name.length() == 0 ) {
									name = "---";
								}
								if( level >= 11 && level <= 20 ) {
									mode = 1;
								}
								addScore( hasSave, Kart.pointsTotal, (byte) mode, level, name );
								// In single race the points are cleared once recorded.
								if( !hasSave ) {
									Kart.pointsTotal = 0;
								}
								confirmSelection( -1000, true, hasSave );
							}
							break;
						default:
							break;
					}
					break;
				// Left label or FIRE: the action depends on the left label's text id.
				case -6:
				case Canvas.FIRE:
				case '5':
					switch( menuLabels[0] ) {
						case -127:
							// Starts the level from its intro; single race first sets up a new
							// game with the chosen car, and setPendingState paints the loading
							// screen before the blocking load.
							if( menuItems == menuLevelIntro ) {
								if( !hasSave ) {
									player.newGameWithCar();
								}
								stopAllSounds();
								setPendingState( (byte) -105 );
								enterLevel( level, false );
							}
							break;
						case -126:
							switch( itemId ) {
								// Career: a save with progress past a cup's first level opens the
								// career menu; otherwise the cup choice opens with -66, the first
								// cup, preselected.
								case -118: {
									hasSave = true;
									byte saved;
									try {
										saved = loadGame( player );
									} catch( Exception e ) {
										e.printStackTrace();
										saved = -1;
									}
									if( saved > -1 ) {
										openScreen( (byte) 5, (byte) 20, false, true );
										break;
									}
									menuCupChoice[3] = -66;
									openScreen( (byte) 6, (byte) 20, false, true );
									getChoiceLevel( hasSave );
									break;
								}
								case -117: {
									// Single race reads the save only for its unlock data; a
									// missing save is ignored.
									hasSave = false;
									try {
										loadGame( player );
									} catch( Exception e ) {
									}
									// openScreen resets the choice values, keep the previous picks
									byte levelChoice = menuSingleRace[7];
									byte carChoice = menuSingleRace[11];
									openScreen( (byte) 4, (byte) 20, false, true );
									menuSingleRace[7] = levelChoice;
									menuSingleRace[11] = carChoice;
									updateSingleRaceLabels();
									break;
								}
								case -115:
									setState( (byte) 0 );
									break;
								// Shows the career high scores, since -1000 is below the stored
								// default scores and no entry slot is offered.
								case -114:
									confirmSelection( -1000, false, true );
									break;
								case -113:
									openScreen( (byte) 8, (byte) 21, false, true );
									break;
								case -112:
									openScreen( (byte) 9, (byte) 21, false, true );
									break;
								// Setting toggles are written at once with the score record.
								case -104:
									soundOn = !soundOn;
									saveScores();
									break;
								case -103:
									musicOn = !musicOn;
									saveScores();
									if( !musicOn ) {
										stopAllSounds();
										break;
									}
									playSound( (byte) 19 );
									break;
								case -97:
									openScreen( (byte) 3, (byte) 20, false, true );
									break;
								case -94:
									menuCupChoice[3] = -66;
									openScreen( (byte) 6, (byte) 20, false, true );
									getChoiceLevel( hasSave );
									break;
								case -93:
									openScreen( (byte) 1, (byte) 19, true, true );
									break;
								case -40:
									openScreen( (byte) 11, (byte) 25, true, true );
									break;
								// Retry from the pause menu. In career it needs a life, reloads
								// the save and its snapshot, then spends the life; in single race
								// it resets fuel, points and money.
								case 30:
									if( hasSave ) {
										if( Kart.lives == 0 ) {
											break;
										}
										try {
											loadGame( player );
										} catch( Exception e ) {
										}
										restoreProgress();
										Kart.lives--;
									} else {
										player.fuel = 1000;
										Kart.pointsTotal = 0;
										Kart.money = 0;
									}
									stopAllSounds();
									setPendingState( (byte) -105 );
									enterLevel( level, true );
									break;
								// Rows without their own id: the name picker edits the name, and
								// the three choice menus start a race.
								default:
									if( menuItems != menuCupChoice && menuItems != menuSingleRace
											&& menuItems != menuCareer ) {
										if( menuItems == menuEnterName ) {
											// Code 92 deletes the last letter; any other code
											// fills the next empty slot, 91 giving a space.
											if( letter == 92 ) {
												nameCursor = (byte) ( nameCursor > 0 ? nameCursor - 1 : 0 );
												nameChars[nameCursor] = '_';
											} else if( nameCursor < 3 && nameChars[nameCursor] == '_' ) {
												char ch = (char) letter;
												if( letter == 91 ) {
													ch = ' ';
												}
												nameChars[nameCursor] = ch;
												nameCursor = (byte) ( nameCursor + 1 >= 3 ? 3 : nameCursor + 1 );
											}
										}
										break;
									}
									// In the career menu ids -66 and -65 continue a cup; single
									// race starts only when getChoiceLevel accepts the choice; the
									// cup choice starts a new career.
									if( itemId != -66 && itemId != -65 || menuItems != menuCareer ) {
										if( menuItems == menuSingleRace ) {
											if( getChoiceLevel( hasSave ) > -1 ) {
												openScreen( (byte) 7, (byte) 22, false, true );
											}
											break;
										}
										player.newGame();
										openScreen( (byte) 7, (byte) 22, false, true );
										break;
									}
									// -66 continues the first cup, -65 the second, at the saved
									// level.
									level = itemId == -66 ? player.savedLevels[0] : player.savedLevels[1];
									levelIndex = (byte) ( level - 1 );
									restoreProgress();
									openScreen( (byte) 7, (byte) 22, false, true );
									break;
							}
							break;
						// Retry after a failed race costs a life.
						case -26:
							Kart.lives--;
							stopAllSounds();
							setPendingState( (byte) -105 );
							enterLevel( level, true );
							setState( (byte) 0 );
							break;
						case -24:
							// Leaving the results screen.
							if( menuItems == menuResults ) {
								// Career success: ordinary levels go to level complete and grant
								// that level's upgrade; levels 10 and 20 end the cup and save the
								// cup's first level (1 or 11). Single race goes on to score entry.
								if( !raceFailed && Kart.lives >= 0 ) {
									if( hasSave ) {
										if( level != 10 && level != 20 ) {
											openScreen( (byte) 13, (byte) 24, true, true );
											if( upgradeSlot[levelIndex] != -1 ) {
												player.upgrades[upgradeSlot[levelIndex]]++;
											}
											break;
										}
										openScreen( (byte) 15, (byte) 24, true, true );
										int saveLevel = 1;
										if( level == 20 ) {
											saveLevel = 11;
										}
										try {
											if( hasSave ) {
												saveGame( player, (byte) saveLevel );
											}
										} catch( Exception e ) {
										}
										break;
									}
									confirmSelection( Kart.pointsTotal, true, hasSave );
									break;
								}
								// A career loss not given up shows the lose screen; otherwise
								// score entry follows.
								if( hasSave && Kart.lives != -10 ) {
									openScreen( (byte) 16, (byte) 24, true, true );
									break;
								}
								confirmSelection( Kart.pointsTotal, true, hasSave );
								break;
							}
							if( menuItems != menuLose && menuItems != menuFinish ) {
								// After level complete: advance and open the garage, or finish the
								// cup on levels 10 and 20.
								if( menuItems == menuLevelComplete ) {
									if( level != 10 && level != 20 ) {
										nextLevel();
										openScreen( (byte) 14, (byte) 26, true, true );
										// Preselects slot 0 (text id -33) and refreshes prices and
										// labels.
										menuUpgradeShop[11] = -33;
										updateGaragePrices();
									} else {
										openScreen( (byte) 15, (byte) 24, true, true );
									}
								}
								break;
							}
							confirmSelection( Kart.pointsTotal, true, hasSave );
							break;
						case -23:
							if( menuItems == menuUpgradeShop ) {
								// Slot from the chosen text id: -33 gives 0, -32 gives 1, -31
								// gives 2.
								byte slot = (byte) ( menuItems[11] - -33 );
								// Cap: 4 charges in tier 2 or for slot 2, otherwise 2.
								int maxCharges = Math.max( 2, levelTier != 2 && slot != 2 ? 2 : 4 );
								// Buys only when the money covers the price and the slot is under
								// its cap.
								if( Kart.money - player.prices[slot] >= 0
										&& player.upgrades[slot] < maxCharges ) {
									Kart.money -= player.prices[slot];
									player.upgrades[slot]++;
								}
								updateGaragePrices();
							}
							break;
						default:
							break;
					}
					break;
				case Canvas.UP:
				case '2':
					if( textBox ) {
						scrollUp();
						break;
					}
					if( menuItems == menuEnterName ) {
						// Picker: one row up, clamped at 'A'; scrolls when the new row is above
						// the visible ones.
						letter = letter - gridColumns < 65 ? 65 : letter - gridColumns;
						if( ( letter - 65 ) / gridColumns < scrollRow ) {
							scrollRow--;
						}
						break;
					}
					if( menuItems != menuUpgradeShop ) {
						// Moves to the previous selectable row, wrapping to the last; after a wrap
						// the list scrolls so the last row shows, e.g. six rows under the title
						// with 4 visible gives offset 6 - 4 + 1 = 3.
						selected = prevSelectable( selected, (byte) ( selected - 1 ), menuItems );
						if( selected == ( menuItems.length >> 2 ) - 1 ) {
							scrollOffset = ( menuItems.length - 4 >> 2 ) - visibleRows <= 0 ? 1
									: ( menuItems.length - 4 >> 2 ) - visibleRows + 1;
							break;
						}
						if( selected < scrollOffset ) {
							scrollOffset--;
						}
					}
					break;
				case Canvas.LEFT:
				case '4':
					// Choice rows step back, wrapping from offset 0 to the last (highest id minus
					// row id); some menus then copy the shown text id into a slot other code
					// reads.
					if( itemType == 2 ) {
						byte maxValue = menuItems[( selected << 2 ) + 2];
						byte value = menuItems[( selected << 2 ) + 3];
						menuItems[( selected << 2 ) + 3] = (byte) ( itemId + value - 1 < itemId ? maxValue - itemId
								: value - 1 );
						if( menuItems == menuCupChoice ) {
							// The cup choice keeps the chosen id in byte 3 and recomputes the
							// level.
							menuItems[3] = (byte) ( itemId + menuItems[( selected << 2 ) + 3] );
							getChoiceLevel( hasSave );
							break;
						}
						if( menuItems == menuHighScores ) {
							// High scores switch tables through byte 11 and rewind the text.
							menuItems[11] = (byte) ( itemId + menuItems[( selected << 2 ) + 3] );
							textScroll = 0;
							break;
						}
						if( menuItems == menuUpgradeShop ) {
							menuItems[11] = (byte) ( itemId + menuItems[( selected << 2 ) + 3] );
							updateGaragePrices();
							break;
						}
						if( menuItems == menuSingleRace ) {
							updateSingleRaceLabels();
						}
						break;
					}
					if( menuItems == menuEnterName ) {
						letter = letter - 1 < 65 ? 65 : letter - 1;
						if( ( letter - 65 ) / gridColumns < scrollRow ) {
							scrollRow--;
						}
					}
					break;
				case Canvas.RIGHT:
				case '6':
					// Choice rows step forward, wrapping to 0 once the id would pass the highest
					// id in byte 2.
					if( itemType == 2 ) {
						byte maxValue = menuItems[( selected << 2 ) + 2];
						byte value = menuItems[( selected << 2 ) + 3];
						menuItems[( selected << 2 ) + 3] = (byte) ( itemId + value + 1 > maxValue ? 0
								: value + 1 );
						if( menuItems == menuCupChoice ) {
							menuItems[3] = (byte) ( itemId + menuItems[( selected << 2 ) + 3] );
							getChoiceLevel( hasSave );
							break;
						}
						if( menuItems == menuHighScores ) {
							menuItems[11] = (byte) ( itemId + menuItems[( selected << 2 ) + 3] );
							textScroll = 0;
							break;
						}
						if( menuItems == menuUpgradeShop ) {
							menuItems[11] = (byte) ( itemId + menuItems[( selected << 2 ) + 3] );
							updateGaragePrices();
							break;
						}
						if( menuItems == menuSingleRace ) {
							updateSingleRaceLabels();
						}
						break;
					}
					if( menuItems == menuEnterName ) {
						// Picker: one step right, capped at 92; scrolls when the new row is below
						// the window, e.g. 7 columns, 2 visible rows, scrollRow 0 and letter 79
						// give row 2, so scrollRow becomes 1.
						letter = letter + 1 >= 93 ? 92 : letter + 1;
						int row = ( letter - 65 ) / gridColumns;
						if( row > gridRows - 1 && row > scrollRow + gridRows - 1 ) {
							scrollRow++;
						}
					}
					break;
				case Canvas.DOWN:
				case '8':
					if( textBox ) {
						scrollDown();
						break;
					}
					if( menuItems == menuEnterName ) {
						// One row down, capped at the last code.
						letter = letter + gridColumns >= 93 ? 92 : letter + gridColumns;
						int row = ( letter - 65 ) / gridColumns;
						if( row > gridRows - 1 && row > scrollRow + gridRows - 1 ) {
							scrollRow++;
						}
						break;
					}
					if( menuItems != menuUpgradeShop ) {
						// Moves to the next selectable row; wrapping to row 1 scrolls to the top,
						// otherwise the list scrolls by one when the selection passes the last
						// visible row.
						selected = nextSelectable( selected, (byte) ( selected + 1 ), menuItems );
						if( selected == 1 ) {
							scrollOffset = 1;
							break;
						}
						if( selected >= scrollOffset + visibleRows && selected - visibleRows <= scrollOffset ) {
							scrollOffset++;
						}
					}
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Clears the key's input bits; it runs in every state, so the label byte and the reversing
	 * flag are cleared in menus too. Releasing fire also resets turboTimer.
	 */
	public void keyReleased( int key ) {
		if( menuLabels != null ) {
			menuLabels[2] = 0;
		}
		if( player == null ) {
			return;
		}
		player.reversing = false;
		if( key < 0 ) {
			key = getGameAction( key );
		}
		switch( key ) {
			case Canvas.UP:
			case '2':
				Kart.inputMask &= ~0x04;
				break;
			case Canvas.LEFT:
			case '4':
				Kart.inputMask &= ~0x02;
				break;
			case Canvas.RIGHT:
			case '6':
				Kart.inputMask &= ~0x01;
				break;
			case Canvas.DOWN:
			case '8':
				Kart.inputMask &= ~0x08;
				break;
			case Canvas.FIRE:
			case '5':
				Kart.inputMask &= ~0x10;
				player.turboTimer = -1;
				break;
			case '1':
				Kart.inputMask = (byte) ( Kart.inputMask & ~0x04 & ~0x02 );
				break;
			case '3':
				Kart.inputMask = (byte) ( Kart.inputMask & ~0x04 & ~0x01 );
				break;
			case '7':
				Kart.inputMask = (byte) ( Kart.inputMask & ~0x08 & ~0x02 );
				break;
			case '9':
				Kart.inputMask = (byte) ( Kart.inputMask & ~0x08 & ~0x01 );
				break;
			default:
				break;
		}
	}
	
	/**
	 * Draws the side panels of the race screen; the playfield lies between x 12 and 83. The bars
	 * scale speed so cruiseSpeed is 60 pixels, engineHeat so 100000 is 20, and fuel so 1000 is 20.
	 */
	public void drawHud( Graphics g ) {
		g.setClip( 0, 0, 96, 65 );
		g.setColor( 0xcccccc );
		g.fillRect( 0, 0, 11, 65 );
		g.fillRect( 85, 0, 11, 65 );
		g.setColor( 0x000000 );
		g.drawLine( 11, 0, 11, 65 );
		g.drawLine( 84, 0, 84, 65 );
		// Speed at half of cruiseSpeed gives a 30-pixel bar starting at y 42.
		int value = player.speed * 60 / player.cruiseSpeed;
		g.setColor( 0x00ff00 );
		g.fillRect( 86, 12 + ( 60 - value ), 9, value );
		
		value = player.engineHeat * 20 / 100000;
		g.setColor( 0xff7700 );
		g.fillRect( 1, 12 + ( 20 - value ), 9, value );
		
		value = player.fuel * 20 / 1000;
		g.setColor( colorYellow );
		g.fillRect( 1, 45 + ( 20 - value ), 9, value );
		g.setFont( gameFont );
		// Warning below 15 percent, i.e. engineHeat under 15000: text -16 at zero and -17
		// otherwise, drawn over a black shadow one pixel down and right.
		value = player.engineHeat * 100 / 100000;
		if( value < 15 ) {
			String msg;
			if( value == 0 ) {
				msg = getText( -16 );
			} else {
				msg = getText( -17 );
			}
			g.setColor( 0x000000 );
			g.drawString( msg, 49, 23, 17 );
			if( !blinkOn ) {
				g.setColor( 0xff0000 );
			} else {
				g.setColor( 0x00ff00 );
			}
			blinkTick++;
			if( blinkTick > 3 ) {
				blinkOn = !blinkOn;
				blinkTick = 0;
			}
			g.drawString( msg, 48, 22, 17 );
		}
		
		String points = Integer.toString( Kart.pointsTotal );
		g.setColor( 0 );
		g.drawString( points, 14, 1, 20 );
		g.drawString( "$" + Integer.toString( Kart.money ), 82, 1, 24 );
		int x = 87;
		int y = 2;
		// Each icon is cut from images[3] by clipping to its size and shifting the sheet left by
		// its source x.
		g.setClip( x, y, clipRects[10], clipRects[11] );
		g.drawImage( images[3], x - clipRects[8], y, 20 );
		
		x = 2;
		y = 2;
		g.setClip( x, y, clipRects[2], clipRects[3] );
		g.drawImage( images[3], x - clipRects[0], y, 20 );
		
		x = 1;
		y = 35;
		g.setClip( x, y, clipRects[6], clipRects[7] );
		g.drawImage( images[3], x - clipRects[4], y, 20 );
		
		if( player.towing ) {
			x = 14;
			y = 55;
			g.setClip( x, y, clipRects[14], clipRects[15] );
			g.drawImage( images[3], x - clipRects[12], y, 20 );
		}
		
		// One icon per slot 2 charge, placed leftward from x 84 in steps of the icon height plus
		// 1.
		for( byte i = 0; i < player.upgrades[2]; i++ ) {
			x = 84 - ( clipRects[19] + 1 ) * ( i + 1 );
			y = 55;
			g.setClip( x, y, clipRects[18], clipRects[19] );
			g.drawImage( images[3], x - clipRects[16], y, 20 );
		}
		
		g.setClip( 0, 0, 96, 65 );
		// Turbo gauge, 2 pixels per turbo tick.
		if( player.turboTimer > 0 ) {
			g.setColor( 0x77ff );
			g.fillRect( 90, 65 - ( player.turboTimer << 1 ), 2, player.turboTimer << 1 );
		}
	}
	
	/**
	 * Draws the current state and always ends by queueing run, so paint and run alternate as the
	 * game loop; race frames are padded to 60 ms by sleeping here.
	 */
	public synchronized void paint( Graphics g ) {
		directGraphics = DirectUtils.getDirectGraphics( g );
		frameDelay = 0L;
		if( running ) {
			if( screenState == 0 ) {
				long startMillis = System.currentTimeMillis();
				drawWorld( g, directGraphics );
				g.setColor( 0x000000 );
				// Draw order: tiles, decorations, items, player, actors with their effect icons,
				// the player's popup, HUD, countdown label, message.
				for( short i = 0; i < decorCount; i++ ) {
					Sprite s = (Sprite) decorations.elementAt( i );
					if( s.visible == 1 ) {
						drawActor( g, directGraphics, s );
					}
				}
				for( short i = 0; i < itemCount; i++ ) {
					Sprite s = (Sprite) items.elementAt( i );
					if( s.visible == 1 && s.posY > 0 ) {
						drawActor( g, directGraphics, s );
					}
				}
				player.draw( g, directGraphics, cameraX, cameraY );
				for( short i = 0; i < 11; i++ ) {
					if( actors[i] != null && actors[i].visible == 1 ) {
						drawActor( g, directGraphics, actors[i] );
						if( actors[i].effectFrame > -1 ) {
							Kart.drawIcon( g, actors[i].posX - cameraX, actors[i].posY - cameraY,
									(byte) actors[i].effectFrame );
						}
					}
				}
				player.drawPopup( g, cameraX, cameraY );
				drawHud( g );
				// With one level kart, a per-level label floats 20 pixels above it during the
				// countdown.
				if( countdown > 0 && kartCount == 1 ) {
					int cx = actors[0].posX - cameraX;
					int cy = actors[0].posY - cameraY - 20;
					g.setColor( 0 );
					g.drawString( getText( 52 + levelIndex ), cx + 1, cy + 1, 17 );
					g.setColor( colorYellow );
					g.drawString( getText( 52 + levelIndex ), cx, cy, 17 );
				}
				drawMessage( g );
				
				frameDelay = 60L - ( System.currentTimeMillis() - startMillis );
				if( frameDelay > 0L ) {
					try {
						Thread.sleep( frameDelay );
					} catch( InterruptedException ignored ) {
					}
				}
			} else if( screenState == 1 ) {
				// The splash is drawn once and its images released; later intro ticks leave the
				// screen as it is.
				if( splashPending ) {
					g.setColor( colorOrange );
					g.fillRect( 0, 0, 96, 65 );
					g.setColor( colorRed );
					g.fillRect( 0, 0, 96, 12 );
					g.drawLine( 0, 14, 96, 14 );
					g.drawImage( splashImage, 48, 32 + ( 2 + logoImage.getHeight() >> 1 ),
							Graphics.HCENTER | Graphics.VCENTER );
					g.drawImage( logoImage, 48, 2, Graphics.TOP | Graphics.HCENTER );
					splashPending = false;
					splashImage = null;
					logoImage = null;
					System.gc();
				}
			} else if( screenState == 2 && !menuDrawn ) {
				drawMenuBackground( g );
				drawMenuItems( g );
				drawMenuLabels( g );
				menuDrawn = true;
			} else if( screenState == 3 ) {
				drawMenuBackground( g );
				drawTitleRow( g, pendingState, 0, 48 );
				menuDrawn = false;
			}
		}
		// Queues run, closing the loop.
		midlet.display.callSerially( this );
	}
	
	/**
	 * Marks objects within 32 pixels outside the camera rectangle as visible; drawing and
	 * collisions skip the others.
	 */
	public static void updateVisibility( Vector objects ) {
		for( short i = 0; i < objects.size(); i++ ) {
			Sprite o = (Sprite) objects.elementAt( i );
			if( o.posY > cameraY - 32 && o.posY < cameraBottom + 32
					&& o.posX > cameraX - 32 && o.posX < cameraRight + 32 ) {
				o.visible = 1;
			} else {
				o.visible = 0;
			}
		}
	}
	
	/**
	 * Kinds below 7 go through Sprite.draw; kind 5 also gets a 5x5 marker that, in states 2 and 5,
	 * alternates blue and red within a 511 ms cycle. Higher kinds are cut from their sheet with
	 * frame values 0 and 1 as source offset and 2 and 3 as size, the clip trimmed at the left and
	 * top screen edges.
	 */
	private void drawActor( Graphics g, DirectGraphics dgf, Sprite s ) {
		if( s.kind < 7 ) {
			if( s.kind == 5 ) {
				int color = 0xffffff;
				if( s.state == 2 || s.state == 5 ) {
					if( ( nowMillis + 128L ) % 511L >= 255L ) {
						color = 0x88ff;
					} else {
						color = 0xff3333;
					}
				}
				g.setColor( color );
				g.fillRect( s.posX - cameraX - 2, s.posY - cameraY - 2, 5, 5 );
			}
			Sprite.draw( s, g, dgf );
		} else {
			short w = Sprite.getFrameValue( s.kind, s.angle, (byte) 2 );
			short h = Sprite.getFrameValue( s.kind, s.angle, (byte) 3 );
			int x = s.posX - cameraX;
			int y = s.posY - cameraY;
			int clipW = w;
			int clipH = h;
			int tx = x;
			int ty = y;
			if( x < 0 ) {
				clipW += x;
				x = 0;
			}
			if( y < 0 ) {
				clipH += y;
				y = 0;
			}
			g.setClip( x, y, clipW, clipH );
			g.drawImage( images[s.imageIndex],
					tx - Sprite.getFrameValue( s.kind, s.angle, (byte) 0 ),
					ty - Sprite.getFrameValue( s.kind, s.angle, (byte) 1 ),
					Graphics.TOP | Graphics.LEFT );
		}
		g.setClip( 0, 0, 96, 65 );
	}
	
	/**
	 * Puts the player at screen (48, 32) minus a look-ahead along heading of 24 + shake pixels
	 * across and 16 + shake down, using 8-bit fixed-point cos and sin; px 200, shake 0 and a table
	 * value of 256 give cameraX 200 - 48 - 24 = 128. Both axes are then clamped to the map.
	 */
	private static void updateCamera( int heading ) {
		if( levelTypes[levelIndex] == 3 ) {
			camShakeTarget = -51;
		}
		if( camShakeTarget > camShakeCur ) {
			camShakeCur += 3;
		} else if( camShakeTarget < camShakeCur ) {
			camShakeCur -= 3;
		}
		short px = player.posX;
		short py = player.posY;
		cameraX = px - 48 - ( ( 24 + camShakeCur ) * Kart.cosTable[heading] >> 8 );
		if( cameraX < 0 ) {
			cameraX = 0;
		}
		if( player.turboTimer > 20 ) {
			// Strong turbo jitters the view by 1 pixel on odd ticks.
			cameraX += player.turboTimer % 2;
		}
		cameraRight = cameraX + 96;
		if( cameraRight > mapWidthPx ) {
			cameraRight = mapWidthPx;
			cameraX = cameraRight - 96;
		}
		
		cameraY = py - 32 - ( ( 16 + camShakeCur ) * Kart.sinTable[heading] >> 8 );
		if( cameraY < 0 ) {
			cameraY = 0;
		}
		cameraBottom = cameraY + 65;
		if( cameraBottom > mapHeightPx ) {
			cameraBottom = mapHeightPx;
			cameraY = cameraBottom - 65;
		}
	}
	
	public void showNotify() {
		if( started ) {
			playSound( (byte) 19 );
		}
	}
	
	/**
	 * Leaving the screen mid-race opens the pause menu without music.
	 */
	public void hideNotify() {
		if( screenState == 0 ) {
			openScreen( (byte) 2, (byte) 20, true, true );
			openMenu( false );
		}
		stopAllSounds();
	}
	
	/**
	 * One tick of the loop, queued by paint: race physics, intro loading, held-key scrolling or
	 * the loading-screen hand-over, depending on screenState.
	 */
	public void run() {
		if( running ) {
			// Requests the next paint first; it runs after this tick returns.
			repaint();
			nowMillis = System.currentTimeMillis();
			if( lastSecond + 1000L < nowMillis ) {
				lastSecond = nowMillis;
			}
			if( screenState == 0 ) {
				if( countdown == 0 ) {
					// Actors move against the player's old position, then the player, then the
					// camera, and spawning and visibility use the new camera.
					updateActors( player );
					player.update();
					savedScrollX = cameraX;
					savedScrollY = cameraY;
					updateCamera( Kart.smoothHeading );
					spawnWave();
					updateVisibility( decorations );
					updateVisibility( items );
				} else {
					// A countdown of 25 shows 3; when it reaches 0 the start text replaces the
					// digit.
					showMessage( "" + ( countdown / 10 + 1 ) );
					countdown--;
					if( countdown == 0 ) {
						showMessage( getText( 16 ) );
					}
				}
				// The level goal is checked every tick, countdown included.
				player.checkLevelGoal();
			} else if( screenState == 1 ) {
				try {
					// An exception leaves introFrame unchanged, so the same step is retried next
					// tick. Tick 1 loads sounds before init, which attaches the listener, and
					// strings before anything draws text.
					if( introFrame == 0 ) {
						splashImage = Image.createImage( "/ir.png" );
						logoImage = Image.createImage( "/t.png" );
					} else if( introFrame == 1 ) {
						loadSounds();
						playSound( (byte) 19 );
						loadStrings( false );
						loadImages();
						loadSpriteData();
						loadTileFlags();
						init();
					} else if( introFrame == 216 ) {
						openScreen( (byte) 1, (byte) 19, true, true );
						introDone = 0;
						setState( (byte) 2 );
					}
					introFrame++;
				} catch( Exception e ) {
				}
			} else if( screenState == 2 ) {
				// keep scrolling text while a key is held down
				if( hasInputRow( menuItems ) && menuLabels != null
						&& System.currentTimeMillis() - lastKeyTime > 500L ) {
					menuDrawn = false;
					switch( menuLabels[2] ) {
						case Canvas.UP:
						case '2':
							scrollUp();
							break;
						case Canvas.DOWN:
						case '8':
							scrollDown();
							break;
						default:
							break;
					}
				}
				try {
					// Short sleep between menu ticks.
					Thread.sleep( 25L );
				} catch( Exception e ) {
				}
			} else if( screenState == 3 && ready ) {
				// Switches to the race once enterLevel has finished.
				setState( (byte) 0 );
			}
		}
		System.gc();
	}
	
	/**
	 * Draws the two soft labels, left and right aligned, centred vertically in the bar.
	 */
	public void drawMenuLabels( Graphics g ) {
		if( menuLabels != null ) {
			g.setFont( font );
			g.setClip( 0, 0, 96, 65 );
			g.setColor( colorMaroon );
			int y = softBarY + ( softKeyAreaHeight >> 1 ) - ( font.getHeight() >> 1 );
			int x = softLeftX + 2;
			g.drawString( getText( menuLabels[0] ), x, y, Graphics.TOP | Graphics.LEFT );
			g.drawString( getText( menuLabels[1] ), softRightX - 2, y, Graphics.TOP | Graphics.RIGHT );
		}
	}
	
	/**
	 * Draws a type 4 text box. Its text is rebuilt when dialogText is null (after openScreen,
	 * restoreMenu or a race-failed tick) and on every high score draw, so switching tables shows
	 * the new one; other texts stay cached with their measured height.
	 */
	private void drawTextBox( Graphics g, int x, int y, int w, int h, byte textId ) {
		visibleLines = ( h - 1 ) / font.getHeight();
		g.setColor( colorRed );
		g.setClip( x, y, w, h );
		g.fillRect( x, y, w, h );
		g.setClip( 0, 0, 96, 65 );
		if( dialogText == null || menuItems == menuHighScores ) {
			switch( textId ) {
				case -118:
				case -117:
					dialogText = buildScoreText( textId == -118 );
					break;
				case -63:
					// Per-level intro text: id -63 plus levelIndex.
					dialogText = getText( (byte) ( textId + levelIndex ) );
					textScroll = 0;
					break;
				case -39:
					dialogText = getText( textId );
					// Placeholders: %0 result text, %1 seconds left, %2 lives.
					dialogText = formatMessage( dialogText,
							new String[] { getText( 18 + ( raceResult - 1 ) ),
									Integer.toString( timer ), Integer.toString( Kart.lives ) } );
					textScroll = 0;
					break;
				case -37:
					dialogText = getText( textId );
					// Points per category and the total fill %0 to %7.
					dialogText = formatMessage( dialogText, new String[] {
							String.valueOf( Kart.pointsByType[0] ),
							String.valueOf( Kart.pointsByType[5] ),
							String.valueOf( Kart.pointsByType[3] ),
							String.valueOf( Kart.pointsByType[4] ),
							String.valueOf( Kart.pointsByType[1] ),
							String.valueOf( Kart.pointsByType[2] ),
							String.valueOf( Kart.pointsByType[6] ),
							String.valueOf( Kart.pointsTotal ),
					} );
					textScroll = 0;
					break;
				case -27:
					dialogText = getText( 18 + ( raceResult - 1 ) ) + "\n"
							+ getText( textId );
					textScroll = 0;
					break;
				case -15:
					// Per-level completion text; lost bonus levels show bonus text 31 + i instead,
					// and extra levels append text 40 with car name -69 + n, where n drops by 3 in
					// the second cup, e.g. level 12 is extraLevels[3], so n is 0.
					dialogText = getText( (byte) ( textId + levelIndex ) );
					for( byte i = 0; i < bonusLevels.length; i++ ) {
						if( level == bonusLevels[i] && raceResult != 0 ) {
							dialogText = getText( 18 + ( raceResult - 1 ) )
									+ "\n" + getText( (byte) ( 31 + i ) );
							break;
						}
					}
					for( byte i = 0; i < extraLevels.length; i++ ) {
						if( level == extraLevels[i] ) {
							byte n = i;
							if( i >= 3 ) {
								n = (byte) ( i - 3 );
							}
							if( n == 0 && ( level == extraLevels[0] || level == extraLevels[3] )
									|| n == 1 && ( level == extraLevels[1] || level == extraLevels[4] )
									|| n == 2 && ( level == extraLevels[2] || level == extraLevels[5] ) ) {
								dialogText = dialogText + formatMessage( getText( 40 ),
										new String[] { getText( -69 + n ) } );
							}
						}
					}
					textScroll = 0;
					break;
				default:
					dialogText = getText( textId );
					textScroll = 0;
					break;
			}
			// The height is measured only when the text is rebuilt.
			textHeight = measureWrapped( g, dialogText, w - 1 );
		}
		g.setColor( colorMaroon );
		// Centres the text block vertically by halving the leftover height.
		int top = y + ( h - visibleLines * font.getHeight() >> 1 );
		int textH = visibleLines * font.getHeight();
		drawWrappedText( g, dialogText, x + 1, top, w - 1, textH,
				visibleLines * font.getHeight(), textScroll );
		drawScrollBar( g, scrollBarX, y, scrollBarWidth, h, textH, textHeight, textScroll + textH );
		// Race-failed screen: once a second the text is rebuilt with the new count; below 0 the
		// game is over.
		if( menuItems == menuRaceFailed && System.currentTimeMillis() - hitTime > 1000L ) {
			hitTime = System.currentTimeMillis();
			dialogText = null;
			timer--;
			if( timer < 0 ) {
				Kart.lives = -10;
				openScreen( (byte) 12, (byte) 24, true, true );
			}
		}
	}
	
	/**
	 * Sizes the picker grid; a box 80 wide with widest letter 7 gives 80 / 11 = 7 columns, and 28
	 * codes need 27 / 7 + 1 = 4 rows.
	 */
	private void drawLetterPicker( Graphics g, int x, int y, int w, int h, int selectedLetter ) {
		gridColumns = w / ( charWidthMax + 4 );
		gridRows = h / ( charHeight + 4 );
		gridRowCount = 27 / gridColumns + 1;
		g.setColor( colorRed );
		g.setClip( x, y, w, h );
		g.fillRect( x, y, w, h );
		g.setColor( colorMaroon );
		drawCharGrid( g, x, y, w, h, selectedLetter );
		drawScrollBar( g, scrollBarX, y, scrollBarWidth, h, gridRows, gridRowCount, scrollRow + gridRows );
	}
	
	/**
	 * Thumb height is shown / total of the track and its bottom sits at position / total, both as
	 * percentages. Visible 30, total 90, position 60 and track 30 give a 9-pixel thumb ending at
	 * 19, top at y + 11, drawn 7 high. With total 0 the thumb fills the track.
	 */
	private void drawScrollBar( Graphics g, int x, int y, int w, int h, int visible, int total,
			int position ) {
		g.setClip( x, y, w, h );
		int pos = Math.min( Math.max( position, visible ), total );
		int shown = Math.min( visible, total );
		int posPercent = total > 0 ? pos * 100 / total : 100;
		thumbHeight = ( total > 0 ? shown * 100 / total : 100 ) * h / 100;
		thumbY = y + posPercent * h / 100 - thumbHeight + 1;
		thumbHeight = Math.max( thumbHeight - 2, 1 );
		g.setColor( colorRed );
		g.fillRect( x, y, w, h );
		g.setColor( colorMaroon );
		g.fillRect( thumbX, thumbY, thumbWidth, thumbHeight );
	}
	
	/**
	 * Measures the table in rows: a text box or picker takes the rest of the list, an image row
	 * its height plus 3 (89 for image 99), other rows rowHeight + 1. visibleRows is the smaller of
	 * what fits and what is needed, listTop centres that block; the garage has no title bar and
	 * the loading screen shifts up a title height.
	 */
	private void drawMenuBackground( Graphics g ) {
		int totalHeight = 0;
		if( menuItems != null ) {
			for( int i = 1; i < menuItems.length >> 2; i++ ) {
				switch( menuItems[( i << 2 ) + 1] ) {
					case 4:
					case 7:
						totalHeight += listHeight - totalHeight + 1;
						break;
					case 5: {
						byte imageId = menuItems[( i << 2 ) + 2];
						if( imageId == 99 ) {
							totalHeight += 89;
							break;
						}
						totalHeight += images[imageId].getHeight() + 2 + 1;
						break;
					}
					default:
						totalHeight += rowHeight + 1;
						break;
				}
			}
			totalHeight--;
			totalHeight /= rowHeight;
		}
		visibleRows = Math.min( listHeight / ( rowHeight + 1 ), totalHeight );
		if( menuItems == menuUpgradeShop ) {
			listTop = titleY + ( listHeight - visibleRows * ( rowHeight + 1 ) >> 1 );
		} else {
			listTop = titleY + titleHeight + 1 + ( listHeight - ( visibleRows * ( rowHeight + 1 ) - 1 ) >> 1 );
		}
		if( screenState == 3 ) {
			listTop -= titleHeight;
		}
		g.setColor( colorOrange );
		g.fillRect( 0, 0, 96, 65 );
		if( screenState != 3 ) {
			g.setColor( colorRed );
			g.fillRect( 0, 65 - softKeyHeight, 96, 65 - softKeyHeight );
		}
	}
	
	/**
	 * Draws the title and up to visibleRows rows from scrollOffset; a text box or picker takes the
	 * height of all remaining visible rows and moves y to its bottom, and an image row moves y by
	 * its height.
	 */
	private void drawMenuItems( Graphics g ) {
		g.setColor( colorRed );
		g.setClip( columnX, listTop, 96, listHeight );
		int y = listTop;
		if( menuItems != menuUpgradeShop ) {
			drawTitleRow( g, menuItems[0], titleX, titleY );
		}
		for( int i = 0; i < visibleRows && i < menuItems.length - 4 >> 2; i++ ) {
			int index = scrollOffset + i;
			int x = columnX;
			byte type = menuItems[( index << 2 ) + 1];
			byte id = menuItems[index << 2];
			if( type == 1 ) {
				drawFieldRow( g, id, y, index == selected );
			} else if( type == 2 ) {
				drawChoiceRow( g, (byte) ( id + menuItems[( index << 2 ) + 3] ), y, index == selected );
			} else if( type == 3 ) {
				drawTitleRow( g, id, x, y );
			} else if( type == 4 ) {
				if( menuItems == menuHighScores ) {
					id = menuItems[( index << 2 ) + 3];
				}
				// Three visible rows, box at i 1 and a 10-pixel font: 2 * 12 - 1 = 23 pixels.
				int boxHeight = ( visibleRows - i ) * ( font.getHeight() + 2 ) - 1;
				drawTextBox( g, x, y, textBoxWidth, boxHeight, id );
				y = y + boxHeight - rowHeight;
			} else if( type == 5 ) {
				y += drawUpgradeRow( g, menuItems[( index << 2 ) + 2], menuItems[( index << 2 ) + 3], x, y )
						- rowHeight + 2;
			} else if( type == 8 ) {
				drawTitleRow( g, id, x, y );
			} else if( type == 7 ) {
				int boxHeight = ( visibleRows - i ) * ( font.getHeight() + 2 ) - 1;
				drawLetterPicker( g, x + 1, y, textBoxWidth, boxHeight, letter );
				y = y + boxHeight - rowHeight;
			}
			y = y + rowHeight + 1;
		}
		g.setClip( 0, 0, 96, 65 );
	}
	
	/**
	 * Widest glyph among codes 65 to 92, used as the picker cell width.
	 */
	private int maxCharWidth() {
		int w = 0;
		for( int c = 'A'; c < 93; c++ ) {
			int chWidth = font.charWidth( (char) c );
			if( chWidth > w ) {
				w = chWidth;
			}
		}
		return w;
	}
	
	/**
	 * Draws picker cells from the first visible row, centred in the box, stopping when the next
	 * row would not fit; the highlighted code gets a filled cell.
	 */
	private int drawCharGrid( Graphics g, int x, int y, int w, int h, int selectedLetter ) {
		g.setClip( x, y, w, h );
		int extraW = w - gridColumns * ( charWidthMax + 4 );
		int extraH = h - Math.min( gridRowCount, gridRows ) * ( charHeight + 4 );
		int cursorX = x + 2 + ( extraW >> 1 );
		int cursorY = y + 2 + ( extraH >> 1 );
		g.setFont( font );
		for( int c = 'A' + scrollRow * gridColumns; c < 93 && cursorY + charHeight + 4 < y + h; c++ ) {
			if( c == selectedLetter ) {
				g.setColor( colorBrown );
				g.fillRect( cursorX - 1, cursorY - 1, charWidthMax + 2, charHeight + 2 );
				g.setColor( colorOrange );
			} else {
				g.setColor( colorMaroon );
			}
			// the two codes after 'Z' stand for space and delete
			int ch = c;
			if( c == 91 ) {
				ch = ' ';
			} else if( c == 92 ) {
				ch = '<';
			}
			g.drawChar( (char) ch, cursorX + ( charWidthMax >> 1 ), cursorY + font.getBaselinePosition(),
					Graphics.HCENTER | Graphics.BASELINE );
			cursorX += charWidthMax + 4;
			// Wraps to the next row once the cursor passes the right edge less the centring
			// margin.
			if( cursorX + ( extraW >> 1 ) > x + w ) {
				cursorY += charHeight + 4;
				cursorX = x + 2 + ( extraW >> 1 );
			}
		}
		return scrollRow + gridColumns * gridRows;
	}
	
	/**
	 * Draws wrapped text shifted up by scroll and clipped to the box. Lines come from wrapText
	 * starting at the beginning, so lines above the window are still measured. The marks
	 * backslash-l, backslash-c and backslash-r split a line into left, centred and right parts,
	 * and a line with a <n> tag shows sprite kind n, or the splash for 99, centred.
	 */
	private void drawWrappedText( Graphics g, String s, int x, int y, int w, int h, int visible,
			int scroll ) {
		int lineTop = 0;
		int start = 0;
		int drawY = y - scroll;
		g.setClip( x, y, w, h );
		short rightMark = -1;
		short centerMark = -1;
		short leftMark = -1;
		while( lineTop < scroll + visible ) {
			String line = wrapText( g, s, start, w );
			int lineH = measureLine( line );
			short newline = (short) line.indexOf( '\n' );
			if( rightMark == -1 ) {
				rightMark = (short) line.indexOf( "\\r" );
			}
			if( centerMark == -1 ) {
				centerMark = (short) line.indexOf( "\\c" );
			}
			if( leftMark == -1 ) {
				leftMark = (short) line.indexOf( "\\l" );
			}
			// A line is drawn if its top or bottom lies in the window or it spans the whole
			// window.
			if( lineTop >= scroll && lineTop < scroll + visible
					|| lineTop + lineH > scroll && lineTop + lineH < scroll + visible
					|| lineTop <= scroll && lineTop + lineH >= scroll + visible ) {
				int tag;
				if( ( tag = parseTag( line ) ) > -1 ) {
					int frame = 0;
					// Kinds on sheet 0 are shown with frame 6.
					if( tag != 99 && iconImageIndex[tag] == 0 ) {
						frame = 6;
					}
					short imgH;
					short imgW;
					if( tag == 99 ) {
						imgH = splashH;
						imgW = splashW;
					} else {
						imgH = Sprite.getFrameValue( (byte) tag, (byte) frame, (byte) 3 );
						imgW = Sprite.getFrameValue( (byte) tag, (byte) frame, (byte) 2 );
					}
					short clipW = imgW;
					short clipH = imgH;
					// Centres the image and trims the clip to the box on each side.
					int clipX = x + ( w >> 1 ) - ( imgW >> 1 );
					int clipY = drawY;
					int imgX = clipX;
					int imgY = clipY;
					if( clipX < x ) {
						clipW -= x - clipX;
						clipX = x;
					}
					if( clipY < y ) {
						clipH -= y - clipY;
						clipY = y;
					}
					if( clipX + clipW > x + w ) {
						clipW -= imgX + imgW - ( x + w );
					}
					if( clipY + clipH > y + h ) {
						clipH -= imgY + imgH - ( y + h );
					}
					g.setClip( clipX, clipY, clipW, clipH );
					if( tag == 99 ) {
						g.drawImage( splashImage, imgX, imgY, 20 );
					} else {
						short offX = Sprite.getFrameValue( (byte) tag, (byte) frame, (byte) 0 );
						short offY = Sprite.getFrameValue( (byte) tag, (byte) frame, (byte) 1 );
						g.drawImage( images[iconImageIndex[tag]], imgX - offX, imgY - offY, 20 );
					}
					g.setClip( x, y, w, h );
				} else if( rightMark > -1 && centerMark > -1 && leftMark > -1 ) {
					g.drawString( stripMarkup( line.substring( leftMark, centerMark ), true ), x, drawY,
							Graphics.TOP | Graphics.LEFT );
					String middle = line.substring( centerMark, rightMark );
					int anchor = Graphics.LEFT;
					int middleX = x + ( w >> 1 ) - ( font.getHeight() >> 1 );
					g.drawString( stripMarkup( middle, true ), middleX, drawY, Graphics.TOP | anchor );
					g.drawString( stripMarkup( line.substring( rightMark, line.length() ), true ), x + w,
							drawY, Graphics.TOP | Graphics.RIGHT );
				} else if( rightMark > -1 && leftMark > -1 ) {
					g.drawString( stripMarkup( line.substring( leftMark, rightMark ), true ), x, drawY,
							Graphics.TOP | Graphics.LEFT );
					g.drawString( stripMarkup( line.substring( rightMark, line.length() ), true ), x + w,
							drawY, Graphics.TOP | Graphics.RIGHT );
				} else {
					int anchor;
					int textX;
					// A single mark sets the whole line's alignment.
					if( rightMark > -1 && rightMark < start + line.length() ) {
						anchor = Graphics.RIGHT;
						textX = x + w;
					} else if( centerMark > -1 && centerMark < start + line.length() ) {
						anchor = Graphics.HCENTER;
						textX = x + ( w >> 1 );
					} else {
						textX = x;
						anchor = Graphics.LEFT;
					}
					g.drawString( stripMarkup( line, true ), textX, drawY, Graphics.TOP | anchor );
				}
			}
			if( newline >= -1 ) {
				centerMark = -1;
				rightMark = -1;
				leftMark = -1;
			}
			start += line.length();
			lineTop += lineH;
			drawY += lineH;
		}
	}
	
	/**
	 * Switches to menu menuId with labels labelsId. Unless root, the current menu is pushed onto
	 * savedMenu; root discards the history. Name entry is reset, and with resetSelection every
	 * choice offset is zeroed and the first selectable row selected.
	 */
	protected void openScreen( byte menuId, byte labelsId, boolean root, boolean resetSelection ) {
		// The finish text shows the splash through tag 99, so it is loaded with its size.
		if( menuId == 15 ) {
			try {
				splashImage = Image.createImage( "/ir.png" );
				splashW = (short) splashImage.getWidth();
				splashH = (short) splashImage.getHeight();
			} catch( Exception e ) {
			}
		}
		dialogText = null;
		byte[] history = null;
		int i = 0;
		// push the current menu so that restoreMenu() can go back to it
		if( !root ) {
			if( savedMenu != null && savedMenu.length > 0 ) {
				history = new byte[4 + savedMenu.length];
				history[i++] = menuIdOf( menuItems );
				history[i++] = menuIdOf( menuLabels );
				history[i++] = selected;
				history[i++] = (byte) scrollOffset;
				for( int j = 0; j < savedMenu.length; j++ ) {
					history[i + j] = savedMenu[j];
				}
			} else {
				history = new byte[4];
				history[i++] = menuIdOf( menuItems );
				history[i++] = menuIdOf( menuLabels );
				history[i++] = selected;
				history[i++] = (byte) scrollOffset;
			}
		}
		savedMenu = history;
		menuItems = menuForId( menuId );
		menuLabels = menuForId( labelsId );
		nameCursor = 0;
		letter = 65;
		if( resetSelection ) {
			for( byte j = 0; j < menuItems.length >> 2; j++ ) {
				if( menuItems[( j << 2 ) + 1] == 2 ) {
					menuItems[( j << 2 ) + 3] = 0;
				}
			}
			// A table holding only a title and a text box ends back at row 0.
			selected = nextSelectable( (byte) 0, (byte) 1, menuItems );
			scrollOffset = 1;
		}
	}
	
	/**
	 * Pops one back stack entry; with an empty or malformed stack the current menu stays, but the
	 * menu state is still entered and the text reset.
	 */
	protected void restoreMenu() {
		byte[] history = null;
		if( savedMenu != null && savedMenu.length > 0 && savedMenu.length % 4 == 0 ) {
			history = new byte[savedMenu.length - 4];
			menuItems = menuForId( savedMenu[0] );
			menuLabels = menuForId( savedMenu[1] );
			selected = savedMenu[2];
			scrollOffset = savedMenu[3];
			for( int j = 0; j < savedMenu.length - 4; j++ ) {
				history[j] = savedMenu[j + 4];
			}
		}
		savedMenu = history;
		setState( (byte) 2 );
		dialogText = null;
		scrollLine = 0;
		textScroll = 0;
	}
	
	/**
	 * Inverse of menuForId by identity; unknown arrays give 0, which menuForId maps to null.
	 */
	private byte menuIdOf( byte[] arr ) {
		if( arr == menuStart ) {
			return 1;
		}
		if( arr == menuOptions ) {
			return 3;
		}
		if( arr == menuPause ) {
			return 2;
		}
		if( arr == menuLabelsSelectExit ) {
			return 19;
		}
		if( arr == menuLabelsSelectBack ) {
			return 20;
		}
		if( arr == menuLabelsBack ) {
			return 21;
		}
		if( arr == menuSingleRace ) {
			return 4;
		}
		if( arr == menuLabelsStartBack ) {
			return 22;
		}
		if( arr == menuCupChoice ) {
			return 6;
		}
		if( arr == menuCareer ) {
			return 5;
		}
		if( arr == menuLevelIntro ) {
			return 7;
		}
		if( arr == menuAbout ) {
			return 8;
		}
		if( arr == menuInstructions ) {
			return 9;
		}
		if( arr == menuUpgrade ) {
			return 10;
		}
		if( arr == menuLabelsRetryGiveUp ) {
			return 25;
		}
		if( arr == menuLabelsContinue ) {
			return 24;
		}
		if( arr == menuLabelsBuyContinue ) {
			return 26;
		}
		if( arr == menuRaceFailed ) {
			return 11;
		}
		if( arr == menuResults ) {
			return 12;
		}
		if( arr == menuLevelComplete ) {
			return 13;
		}
		if( arr == menuUpgradeShop ) {
			return 14;
		}
		if( arr == menuFinish ) {
			return 15;
		}
		if( arr == menuLose ) {
			return 16;
		}
		if( arr == menuEnterName ) {
			return 17;
		}
		if( arr == menuLabelsSelectDone ) {
			return 27;
		}
		if( arr == menuHighScores ) {
			return 18;
		}
		if( arr == menuLabelsContinueRight ) {
			return 28;
		}
		return 0;
	}
	
	private byte[] menuForId( byte id ) {
		byte[] arr;
		switch( id ) {
			case 1:
				arr = menuStart;
				break;
			case 2:
				arr = menuPause;
				break;
			case 3:
				arr = menuOptions;
				break;
			case 4:
				arr = menuSingleRace;
				break;
			case 5:
				arr = menuCareer;
				break;
			case 6:
				arr = menuCupChoice;
				break;
			case 7:
				arr = menuLevelIntro;
				break;
			case 8:
				arr = menuAbout;
				break;
			case 9:
				arr = menuInstructions;
				break;
			case 10:
				arr = menuUpgrade;
				break;
			case 11:
				arr = menuRaceFailed;
				break;
			case 12:
				arr = menuResults;
				break;
			case 13:
				arr = menuLevelComplete;
				break;
			case 14:
				arr = menuUpgradeShop;
				break;
			case 15:
				arr = menuFinish;
				break;
			case 16:
				arr = menuLose;
				break;
			case 17:
				arr = menuEnterName;
				break;
			case 18:
				arr = menuHighScores;
				break;
			case 19:
				arr = menuLabelsSelectExit;
				break;
			case 20:
				arr = menuLabelsSelectBack;
				break;
			case 21:
				arr = menuLabelsBack;
				break;
			case 22:
				arr = menuLabelsStartBack;
				break;
			case 24:
				arr = menuLabelsContinue;
				break;
			case 25:
				arr = menuLabelsRetryGiveUp;
				break;
			case 26:
				arr = menuLabelsBuyContinue;
				break;
			case 27:
				arr = menuLabelsSelectDone;
				break;
			case 28:
				arr = menuLabelsContinueRight;
				break;
			default:
				arr = null;
				break;
		}
		return arr;
	}
	
	/**
	 * With imageId 4, draws the three garage slots from an image holding three icons of width w
	 * side by side. Slots are w + 15 apart and the first starts at 48 - w - 15 - w / 2, centring
	 * the middle slot on 48. Each bar holds four 3-pixel ticks of owned charges; in tier 1 the
	 * upper two ticks of slots 0 and 1 are grey. The chosen slot (text id -33 + i) is framed.
	 * Returns the image height, 0 otherwise.
	 */
	private int drawUpgradeRow( Graphics g, byte imageId, byte selectedId, int x, int y ) {
		int h = 0;
		int top = y + 1;
		if( imageId == 4 ) {
			Image image = images[imageId];
			int w = image.getWidth() / 3;
			h = image.getHeight();
			short step = (short) ( w + 20 - 5 );
			int slotX = x + 48 - w - 20 - ( w >> 1 ) + 5;
			int barY = top + 13;
			int barX = slotX + 2;
			int tick = 3;
			int barH = 1;
			int color = g.getColor();
			slotWidth = (short) ( w + 10 );
			for( int i = 0; i < 3; i++ ) {
				// Stored for drawLabel's price row.
				slotLeft[i] = (short) ( slotX - 5 );
				g.setClip( slotX, top, w, h );
				g.setColor( 0 );
				g.fillRect( barX, barY, tick * 4, barH );
				g.setColor( colorYellow );
				int charges;
				if( i != 2 ) {
					charges = Math.min( player.upgrades[i], levelTier > 1 ? 4 : 2 );
				} else {
					charges = Math.min( player.upgrades[i], 4 );
				}
				g.fillRect( barX, barY, tick * charges, barH );
				if( levelTier == 1 && i < 2 ) {
					g.setColor( colorGray );
					g.fillRect( barX + tick * 2, barY, tick * 2, barH );
				}
				g.setColor( color );
				g.drawImage( image, slotX - w * i, top, Graphics.TOP | Graphics.LEFT );
				if( selectedId == -33 + i ) {
					g.setClip( slotX - 5, top - 1, w + 10 + 1, h + 2 + 1 );
					g.drawRect( slotX - 5, top - 1, w + 10, h + 2 );
				}
				slotX += step;
				barX += step;
			}
		}
		g.setClip( 0, 0, 96, 65 );
		return h;
	}
	
	/**
	 * Draws the three blocks of a field row, the middle one darker when focused, then its label.
	 */
	private void drawFieldRow( Graphics g, byte id, int y, boolean focused ) {
		int x = columnX;
		for( int i = 0; i < rowSegments.length; i++ ) {
			if( focused ) {
				if( i > 0 && i < rowSegments.length - 1 ) {
					g.setColor( colorMaroon );
				} else {
					g.setColor( colorBrown );
				}
			} else {
				g.setColor( colorRed );
			}
			g.fillRect( x, y, rowSegments[i], rowHeight );
			x += rowSegments[i] + 1;
		}
		drawLabel( g, id, y, focused );
	}
	
	/**
	 * Saves and restores the caller's clip, since drawMenuItems draws rows inside its own clip.
	 */
	private void drawTitleRow( Graphics g, byte id, int x, int y ) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		g.setClip( x, y, 96, titleHeight );
		g.setColor( colorRed );
		g.fillRect( x, y, 96, titleHeight );
		drawLabel( g, id, y, false );
		g.setClip( clipX, clipY, clipW, clipH );
	}
	
	/**
	 * Resolves a row's text and colour. Special ids add the sound or music state, the level name
	 * on the intro, the saved level in the career menu, the money or the entered name; locked
	 * single race choices and the retry row without lives are dimmed. The -30 row prints one price
	 * under each garage slot, '-' when unavailable. Backslash-c or backslash-r picks centred or
	 * right alignment.
	 */
	private void drawLabel( Graphics g, byte id, int y, boolean focused ) {
		String str;
		switch( id ) {
			case -104:
				if( soundOn ) {
					str = getText( id ) + getText( -102 );
					break;
				}
				str = getText( id ) + getText( -101 );
				break;
			case -103:
				if( musicOn ) {
					str = getText( id ) + getText( -102 );
					break;
				}
				str = getText( id ) + getText( -101 );
				break;
			case -90:
				str = getText( id );
				if( menuItems == menuLevelIntro ) {
					str = getText( id + levelIndex );
				}
				break;
			case -66:
			case -65:
				str = getText( id );
				if( menuItems == menuCareer ) {
					// Second cup levels count from 1: saved level 13 shows [L3].
					String suffix = " [L" + String.valueOf( player.savedLevels[1] - 11 + 1 ) + "]";
					if( id == -66 ) {
						suffix = " [L" + String.valueOf( player.savedLevels[0] ) + "]";
					}
					str = str + suffix;
				}
				break;
			case -34:
				str = formatMessage( getText( id ), new String[] { Integer.toString( Kart.money ) } );
				break;
			case -20:
				str = "\\c" + new String( nameChars );
				break;
			default:
				str = getText( id );
				break;
		}
		int color = colorMaroon;
		if( focused ) {
			color = colorOrange;
		}
		if( menuItems == menuSingleRace && id >= -90 && id <= -71 ) {
			str = "\\c" + str;
			if( !isLevelOpen( (byte) ( menuSingleRace[7] + 1 ) ) ) {
				color = colorBrown;
				if( focused ) {
					color = colorRed;
				}
			}
		}
		if( menuItems == menuPause && id == 30 && player != null && Kart.lives == 0 ) {
			color = colorBrown;
			if( focused ) {
				color = colorRed;
			}
		}
		if( menuItems == menuSingleRace && id >= -70 && id <= -67 ) {
			str = "\\c" + str;
			if( !isCarOpen( (byte) ( menuSingleRace[11] + 1 ) ) ) {
				color = colorBrown;
				if( focused ) {
					color = colorRed;
				}
			}
		}
		int align = Graphics.LEFT;
		int x = columnX + textInset;
		if( str.indexOf( "\\c" ) > -1 ) {
			align = Graphics.HCENTER;
			x = columnX + 48;
		} else if( str.indexOf( "\\r" ) > -1 ) {
			align = Graphics.RIGHT;
			x = columnX + 96;
		}
		g.setColor( color );
		g.setFont( font );
		if( id != -30 ) {
			g.drawString( stripMarkup( str, false ), x, y + 1 + font.getBaselinePosition() - 1,
					Graphics.BASELINE | align );
		} else {
			for( int i = 0; i < slotLeft.length; i++ ) {
				g.drawString( str + ( player.prices[i] > 0 ? Integer.toString( player.prices[i] ) : "-" ),
						slotLeft[i] + ( slotWidth >> 1 ), y + 1 + font.getBaselinePosition() - 1,
						Graphics.HCENTER | Graphics.BASELINE );
			}
		}
	}
	
	/**
	 * Draws a choice row. The left arrow grows one pixel of half-height per column up to half the
	 * row height and the right arrow shrinks from there, mirroring it: with a 12-pixel row the
	 * left arrow draws half-heights 0 to 5 and the right 5 down to 0.
	 */
	private void drawChoiceRow( Graphics g, byte id, int y, boolean focused ) {
		int x = columnX;
		int color = colorRed;
		for( int i = 0; i < choiceSegments.length; i++ ) {
			if( focused ) {
				if( i != 1 && i != choiceSegments.length - 2 ) {
					color = colorBrown;
				} else {
					color = colorMaroon;
				}
			}
			g.setColor( color );
			if( i == 1 ) {
				// left arrow
				int startX = x;
				arrowSize = 0;
				int mid = y + ( rowHeight >> 1 );
				for( int j = 0; arrowSize < rowHeight >> 1 && j < choiceSegments[i]; j++ ) {
					g.drawLine( x, mid - arrowSize, x, mid + arrowSize );
					arrowSize++;
					x++;
				}
				arrowSize--;
				x = startX;
			} else if( i == choiceSegments.length - 2 ) {
				// right arrow
				int startX = x;
				int mid = y + ( rowHeight >> 1 );
				for( int j = 0; arrowSize >= 0 && j < choiceSegments[i]; j++ ) {
					g.drawLine( x, mid - arrowSize, x, mid + arrowSize );
					arrowSize--;
					x++;
				}
				x = startX;
			} else {
				g.fillRect( x, y, choiceSegments[i], rowHeight );
			}
			x = x + choiceSegments[i] + 1;
		}
		drawLabel( g, id, y, focused );
	}
	
	/**
	 * Scrolls one line up while not at the top.
	 */
	private void scrollUp() {
		if( textScroll > 0 ) {
			textScroll -= font.getHeight();
		}
	}
	
	/**
	 * Scrolls down while another line lies below: text 100 high, 10-pixel lines and 3 visible move
	 * from 60 to 70, then stop since 70 + 40 > 100.
	 */
	private void scrollDown() {
		if( textScroll + ( visibleLines + 1 ) * font.getHeight() <= textHeight ) {
			textScroll += font.getHeight();
		}
	}
	
	/**
	 * True when the table has a type 4 text box row.
	 */
	private boolean hasInputRow( byte[] rows ) {
		int len = rows.length >> 2;
		for( int i = 0; i < len; i++ ) {
			if( rows[( i << 2 ) + 1] == 4 ) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Sums the heights of the lines wrapText cuts from s at width w.
	 */
	protected int measureWrapped( Graphics g, String s, int w ) {
		int h = 0;
		int length = s.length();
		String wrapped;
		for( int start = 0; start < length; start += wrapped.length() ) {
			wrapped = wrapText( g, s, start, w );
			h += measureLine( wrapped );
		}
		return h;
	}
	
	/**
	 * Returns the next line from start, including its trailing space or newline so start plus its
	 * length lands on the next word. Words are added while they fit, a newline ends the line, a
	 * tag before both the next space and newline ends it right after the tag, and a word wider
	 * than w is cut by characters. With w 60, space 4 and words 25 and 30, x reaches 29 then 63,
	 * overflowing only by the space, so the line ends after the second word.
	 */
	public String wrapText( Graphics g, String text, int start, int w ) {
		int x = 0;
		int idx = start;
		int sp = idx;
		boolean done = false;
		int textLen = text.length();
		int begin = idx;
		int spaceWidth = font.charWidth( ' ' );
		do {
			int prevSp = sp;
			int l = text.indexOf( '\n', idx );
			int r = text.indexOf( ' ', idx );
			int b = text.indexOf( '<', idx );
			int c;
			if( b > -1 && b < r && b < l && ( c = text.indexOf( '>', b + 1 ) ) > -1 ) {
				idx = c + 1;
				break;
			}
			if( l > 0 && r > 0 ) {
				if( r < l ) {
					sp = r;
				} else {
					sp = l;
					done = true;
				}
			} else if( l > 0 ) {
				sp = l;
				done = true;
			} else if( r > 0 ) {
				sp = r;
			} else {
				sp = text.length();
			}
			String word = stripMarkup( text.substring( idx, sp ), true );
			x += font.stringWidth( word ) + spaceWidth;
			idx = sp + 1;
			// Overflows even without its trailing space: the word moves to the next line, or is
			// cut by characters when it starts the line.
			if( x > w && x - spaceWidth > w ) {
				if( prevSp <= start ) {
					// a single word wider than the line is cut by characters
					int width = 0;
					int i = start;
					do {
						char ch = text.charAt( i++ );
						if( ch == '\n' ) {
							break;
						}
						width += font.charWidth( ch );
					} while( width < w );
					idx = i;
					break;
				}
				idx = prevSp;
				break;
			}
			// Overflows only by the trailing space: the word stays and the line ends.
			if( x > w && x - spaceWidth < w ) {
				done = true;
			}
			// End of text reached.
			if( sp < 0 || sp >= textLen ) {
				idx = sp;
				break;
			}
		} while( !done );
		return text.substring( begin, idx );
	}
	
	/**
	 * Tag lines take whole font lines, image height / font height + 1 of them; a 20-pixel image
	 * with a 10-pixel font takes 30.
	 */
	private int measureLine( String wrappedText ) {
		int tag;
		int lineHeight;
		if( ( tag = parseTag( wrappedText ) ) != -1 ) {
			short height;
			if( tag == 99 ) {
				height = splashH;
			} else {
				height = Sprite.getFrameValue( (byte) tag, (byte) 0, (byte) 3 );
			}
			lineHeight = ( height / font.getHeight() + 1 ) * font.getHeight();
		} else {
			lineHeight = font.getHeight();
		}
		return lineHeight;
	}
	
	/**
	 * If score earns an entry, opens name entry as a root screen; otherwise shows the matching
	 * score table, first resetting history to the main menu when toMain.
	 */
	private void confirmSelection( int score, boolean toMain, boolean career ) {
		if( findScoreSlot( career, level, score ) != -1 ) {
			resetCursor();
			openScreen( (byte) 17, (byte) 27, true, true );
		} else {
			if( toMain ) {
				openScreen( (byte) 1, (byte) 19, true, true );
			}
			openScreen( (byte) 18, (byte) 21, false, true );
			// Career tables use choice offset 0 and text id -118, single race 1 and -117.
			menuHighScores[7] = (byte) ( career ? 0 : 1 );
			menuHighScores[11] = career ? (byte) -118 : (byte) -117;
			textScroll = 0;
		}
	}
	
	/**
	 * Number between the first '<' and the next '>', or -1 when absent or not a number.
	 */
	private int parseTag( String str ) {
		int result = -1;
		int tagIndexA = str.indexOf( '<', 0 );
		int tagIndexB = str.indexOf( '>', tagIndexA + 1 );
		if( tagIndexA > -1 && tagIndexB > -1 ) {
			try {
				result = Integer.parseInt( str.substring( tagIndexA + 1, tagIndexB ) );
			} catch( Exception e ) {
				result = -1;
			}
		}
		return result;
	}
	
	/**
	 * Removes the first of each alignment mark and the first <...> tag, then trims if asked.
	 */
	private String stripMarkup( String str, boolean trim ) {
		String s = str;
		int b = s.indexOf( "\\r" );
		if( b > -1 ) {
			s = s.substring( 0, b ) + s.substring( b + 2, s.length() );
		}
		b = str.indexOf( "\\c" );
		if( b > -1 ) {
			s = s.substring( 0, b ) + s.substring( b + 2, s.length() );
		}
		b = str.indexOf( "\\l" );
		if( b > -1 ) {
			s = s.substring( 0, b ) + s.substring( b + 2, s.length() );
		}
		int tagIndexA = s.indexOf( '<' );
		if( tagIndexA > -1 ) {
			int tagIndexB = s.indexOf( '>', tagIndexA + 1 );
			s = s.substring( 0, tagIndexA ) + s.substring( tagIndexB + 1, s.length() );
		}
		if( trim ) {
			s = s.trim();
		}
		return s;
	}
	
	/**
	 * Searches forward from y for a row of type 1 or 2, wrapping past the end to 0 and stopping if
	 * it comes back to currentIndex, which is then returned.
	 */
	private byte nextSelectable( byte currentIndex, byte y, byte[] rows ) {
		if( y != currentIndex && rows != null ) {
			if( y >= rows.length >> 2 ) {
				return nextSelectable( currentIndex, (byte) 0, rows );
			}
			byte type = rows[( y << 2 ) + 1];
			if( type != 1 && type != 2 ) {
				return nextSelectable( currentIndex, (byte) ( y + 1 ), rows );
			}
			return y;
		}
		return y;
	}
	
	/**
	 * Backward mirror of nextSelectable; stepping to 0 or below wraps to the last row, so the
	 * title row is returned only as currentIndex.
	 */
	private byte prevSelectable( byte currentIndex, byte y, byte[] rows ) {
		if( y != currentIndex && rows != null ) {
			if( y <= 0 ) {
				return prevSelectable( currentIndex, (byte) ( ( rows.length >> 2 ) - 1 ), rows );
			}
			byte type = rows[( y << 2 ) + 1];
			if( type != 1 && type != 2 ) {
				return prevSelectable( currentIndex, (byte) ( y - 1 ), rows );
			}
			return y;
		}
		return y;
	}
	
	/**
	 * Fills the name with '_'; openScreen resets the cursor itself.
	 */
	private void resetCursor() {
		for( int i = 0; i < nameChars.length; i++ ) {
			nameChars[i] = '_';
		}
	}
	
	/**
	 * Replaces %0, %1, ... with toks in order, each search starting at the previous replacement,
	 * so placeholders must appear in ascending order; "%0 of %1" with 3 and 5 gives "3 of 5".
	 */
	public String formatMessage( String s, String[] toks ) {
		String result = s;
		int idx = 0;
		for( int i = 0; i < toks.length; i++ ) {
			String tok = "%" + i;
			idx = result.indexOf( tok, idx );
			if( idx > -1 ) {
				result = result.substring( 0, idx ) + toks[i]
						+ result.substring( idx + tok.length(), result.length() );
			}
		}
		return result;
	}
	
	/**
	 * Sets level from the current choice menu and returns it, or -1 when a single race level or
	 * car is locked; the cup choice gives level 1 for -66 and 11 otherwise, and levelIndex follows
	 * whenever a level is returned.
	 */
	private int getChoiceLevel( boolean career ) {
		if( menuItems == menuCupChoice && career ) {
			level = 11;
			if( menuItems[3] == -66 ) {
				level = 1;
			}
		} else if( menuItems == menuSingleRace && !career ) {
			byte lvl = (byte) ( menuSingleRace[7] + 1 );
			byte type = (byte) ( menuSingleRace[11] + 1 );
			if( !isLevelOpen( lvl ) ) {
				return -1;
			}
			level = lvl;
			if( !isCarOpen( type ) ) {
				return -1;
			}
			chosenCar = type;
		}
		levelIndex = (byte) ( level - 1 );
		return level;
	}
	
	/**
	 * Loads the snapshot of the current cup: levels from 11 use slot 1 and saved upgrades 3 to 5.
	 */
	public void restoreProgress() {
		if( level >= 11 ) {
			Kart.lives = Kart.savedLives[1];
			Kart.money = Kart.savedMoney[1];
			Kart.pointsTotal = Kart.savedPoints[1];
			player.upgrades[0] = player.savedUpgrades[3];
			player.upgrades[1] = player.savedUpgrades[4];
			player.upgrades[2] = player.savedUpgrades[5];
		} else {
			Kart.lives = Kart.savedLives[0];
			Kart.money = Kart.savedMoney[0];
			Kart.pointsTotal = Kart.savedPoints[0];
			player.upgrades[0] = player.savedUpgrades[0];
			player.upgrades[1] = player.savedUpgrades[1];
			player.upgrades[2] = player.savedUpgrades[2];
		}
	}
	
	/**
	 * A cup's levels are open up to one past its highest reached level; maxLevels[0] of 3 opens
	 * levels 1 to 4.
	 */
	public boolean isLevelOpen( byte value ) {
		return value >= 1 && value <= 10 && value <= player.maxLevels[0] + 1
				|| value >= 11 && value <= 20 && value <= player.maxLevels[1] + 1;
	}
	
	/**
	 * Car 1 is always open; car 2 needs a highest level past extraLevels[0] in the first cup or
	 * extraLevels[3] in the second, i.e. 3 or 13, and cars 3 and 4 use the next pairs.
	 */
	public boolean isCarOpen( byte type ) {
		return type == 2 && ( player.maxLevels[0] > extraLevels[0] || player.maxLevels[1] > extraLevels[3] )
				|| type == 3 && ( player.maxLevels[0] > extraLevels[1] || player.maxLevels[1] > extraLevels[4] )
				|| type == 4 && ( player.maxLevels[0] > extraLevels[2] || player.maxLevels[1] > extraLevels[5] )
				|| type == 1;
	}
	
	/**
	 * Advances one level; levels 6 and 16 set engine and handling to 2, and a locked bonus level
	 * is skipped, so 3 goes to 5 while bonusUnlocked[0] is false.
	 */
	public void nextLevel() {
		level++;
		if( level == 6 || level == 16 ) {
			player.upgrades[0] = 2;
			player.upgrades[1] = 2;
		}
		for( byte i = 0; i < bonusLevels.length; i++ ) {
			if( level == bonusLevels[i] && !bonusUnlocked[i] ) {
				level++;
			}
		}
		levelIndex = (byte) ( level - 1 );
	}
	
	/**
	 * repaint plus serviceRepaints paints the loading screen at once, before the caller's blocking
	 * load.
	 */
	private void setPendingState( byte state ) {
		pendingState = state;
		setState( (byte) 3 );
		repaint();
		serviceRepaints();
	}
	
	/**
	 * Select is offered only when both the level and the car are open.
	 */
	public void updateSingleRaceLabels() {
		byte lvl = (byte) ( menuSingleRace[7] + 1 );
		if( isCarOpen( (byte) ( menuSingleRace[11] + 1 ) ) && isLevelOpen( lvl ) ) {
			menuLabels = menuLabelsSelectBack;
		} else {
			menuLabels = menuLabelsBack;
		}
	}
	
	/**
	 * Prices alternate by owned count parity and scale with levelTier, e.g. tier 2 with 3 engine
	 * upgrades costs 140 * 2 = 280; a slot at its cap (4, or 2 for slots 0 and 1 in tier 1) gets
	 * -1. The buy label shows only when the selected slot is affordable.
	 */
	public void updateGaragePrices() {
		player.prices[0] = enginePrices[player.upgrades[0] % 2] * levelTier;
		player.prices[1] = handlingPrices[player.upgrades[1] % 2] * levelTier;
		player.prices[2] = 50 * levelTier;
		player.prices[0] = player.upgrades[0] < 4 && ( player.upgrades[0] < 2 || levelTier >= 2 )
				? player.prices[0] : -1;
		player.prices[1] = player.upgrades[1] < 4 && ( player.upgrades[1] < 2 || levelTier >= 2 )
				? player.prices[1] : -1;
		player.prices[2] = player.upgrades[2] >= 4 ? -1 : player.prices[2];
		byte sel = (byte) ( menuItems[11] - -33 );
		if( player.prices[sel] > 0 && player.prices[sel] <= Kart.money ) {
			menuLabels = menuLabelsBuyContinue;
		} else {
			menuLabels = menuLabelsContinueRight;
		}
	}
	
	/**
	 * Starts a popup lasting 2 frames per character; short texts start mid-screen, long ones at
	 * 24. Five characters run 10 frames with x going from 48 to 21.
	 */
	public static void showMessage( String s ) {
		popupMessage = s;
		if( s.length() < 10 ) {
			popupX = 48;
		} else {
			popupX = 24;
		}
		popupLimit = (short) ( s.length() * 2 );
		popupStep = 0;
	}
	
	/**
	 * Draws and advances the popup; popupIdle tells other code whether one is showing.
	 */
	public void drawMessage( Graphics g ) {
		if( screenState == 0 && popupStep < popupLimit && popupMessage != null ) {
			g.setColor( 0x000000 );
			g.fillRect( 13, 51, 70, 11 );
			g.setColor( 0xffffff );
			g.drawRect( 12, 50, 71, 12 );
			g.setColor( colorYellow );
			g.setClip( 13, 51, 70, 11 );
			g.setFont( gameFont );
			g.drawString( popupMessage, popupX, 53, Graphics.TOP | Graphics.LEFT );
			popupX -= 3;
			popupStep++;
			popupIdle = false;
		} else {
			popupIdle = true;
		}
	}
	
	/**
	 * Resolves two overlapping actors, o being the lower one on the map. Within 8 pixels
	 * vertically o stops, unless only o heads at 90, when other stops. Else, with both at 90 and
	 * under 16 apart, both at 45, or both at 135 with a small diagonal gap, o follows other at its
	 * speed clamped to cruiseSpeed; since && binds tighter than ||, the 16-pixel test covers only
	 * the 90 pair and the gap test only the 135 pair. Anything else stops o.
	 */
	public static void resolveCollision( Sprite o, Sprite other ) {
		if( o.posY - other.posY < 8 ) {
			if( other.heading == 90 ) {
				o.targetSpeed = 0;
				o.blocked = true;
			} else if( o.heading == 90 ) {
				other.targetSpeed = 0;
				other.blocked = true;
			} else {
				o.targetSpeed = 0;
				o.blocked = true;
			}
		} else if( o.heading == 90 && other.heading == 90 && Math.abs( o.posX - other.posX ) < 16
				|| o.heading == 45 && other.heading == 45
				|| o.heading == 135 && other.heading == 135
						&& Math.abs( o.posY - other.posY ) - Math.abs( o.posX - other.posX ) < 8 ) {
			// drive behind the other one at its speed
			o.leader = other;
			o.targetSpeed = other.speed;
			if( o.targetSpeed < o.cruiseSpeed ) {
				o.targetSpeed = o.cruiseSpeed;
			}
			o.speed = o.targetSpeed;
			o.blocked = true;
		} else {
			o.targetSpeed = 0;
			o.blocked = true;
		}
	}
	
	/**
	 * An actor that is not blocked resumes: a follower takes its leader's speed capped at its own
	 * cruise magnitude and drops the leader, others return to cruise.
	 */
	public static void releaseTarget( Sprite s ) {
		if( !s.blocked ) {
			if( s.leader != null ) {
				s.targetSpeed = s.leader.speed;
				if( Math.abs( s.targetSpeed ) > Math.abs( s.cruiseSpeed ) ) {
					s.targetSpeed = s.cruiseSpeed;
				}
				s.speed = s.targetSpeed;
				s.leader = null;
			} else {
				s.targetSpeed = s.cruiseSpeed;
			}
		}
	}
	
	/**
	 * Starts a sideways move of amount pixels when not turning or strafing, the tile there is a
	 * straight lane code (20, 21, 22, 29) and no actor is 16 pixels ahead or behind in it.
	 */
	public static boolean nudgeActor( Sprite s, byte amount ) {
		if( !s.turning && s.strafe == 0 ) {
			byte tile = getTile( tileAt( s.posX + amount, s.posY ) );
			if( ( tile == 21 || tile == 29 || tile == 22 || tile == 20 )
					&& !anyActorAt( (short) ( s.posX + amount ), (short) ( s.posY + 16 ) )
					&& !anyActorAt( (short) ( s.posX + amount ), (short) ( s.posY - 16 ) ) ) {
				s.strafe = amount;
				return true;
			}
		}
		return false;
	}
	
	/**
	 * If the tile 20 pixels to the right, or else the left, is solid, starts a diagonal turn
	 * toward it with a target x, halving speed unless the actor is in state 2.
	 */
	public static boolean tryTurnAside( Sprite s ) {
		if( isSolidTile( getTile( tileAt( s.posX + 20, s.posY ) ) ) ) {
			s.turning = true;
			s.turnTargetX = (short) ( s.posX + 16 - 4 );
			if( s.state != 2 ) {
				s.targetSpeed = (short) ( s.cruiseSpeed >> 1 );
			}
			s.heading = 135;
			return true;
		}
		if( isSolidTile( getTile( tileAt( s.posX - 20, s.posY ) ) ) ) {
			s.turning = true;
			s.turnTargetX = (short) ( s.posX - 16 - 4 );
			if( s.state != 2 ) {
				s.targetSpeed = (short) ( s.cruiseSpeed >> 1 );
			}
			s.heading = 45;
			return true;
		}
		return false;
	}
	
	/**
	 * A blocked actor not turning, and not yet passed unless the player holds bit 0x08, rotates 45
	 * degrees toward a solid side whose lane is free, within 0 to 180.
	 */
	public static void updateRoute( Sprite s ) {
		if( s.blocked && !s.turning && ( !s.passed || ( Kart.inputMask & 0x08 ) > 0 ) ) {
			if( isSolidTile( getTile( tileAt( s.posX + 20, s.posY ) ) ) && s.heading != 45
					&& !anyActorAt( (short) ( s.posX + 16 ), (short) ( s.posY + 16 ) )
					&& !anyActorAt( (short) ( s.posX + 16 ), (short) ( s.posY - 16 ) ) ) {
				s.turning = true;
				s.turnTargetX = (short) ( s.posX + 8 );
				s.heading += 45;
				if( s.heading > 180 ) {
					s.heading = 180;
				}
			} else if( isSolidTile( getTile( tileAt( s.posX - 20, s.posY ) ) ) && s.heading != 135
					&& !anyActorAt( (short) ( s.posX - 16 ), (short) ( s.posY + 16 ) )
					&& !anyActorAt( (short) ( s.posX - 16 ), (short) ( s.posY - 16 ) ) ) {
				s.turning = true;
				s.turnTargetX = (short) ( s.posX - 8 );
				s.heading -= 45;
				if( s.heading < 0 ) {
					s.heading = 0;
				}
			}
		}
	}
	
	/**
	 * Stuns an actor and flags the kart, if given, as exploding.
	 */
	public static void stunActor( Sprite o, Kart kart ) {
		if( kart != null ) {
			kart.exploding = true;
		}
		o.stunned = true;
		o.state = 5;
		o.turnTargetX = 0;
		o.turning = false;
	}
	
	/**
	 * Updates all actors for one tick in four passes: movement with crashes against tiles and
	 * scenery, pairwise collisions, speed and lane control of level karts, and the chase logic of
	 * kind 5 actors. A box around the player, reaching further at speed, stops or diverts actors
	 * that enter it.
	 */
	public static void updateActors( Kart p ) {
		Sprite[] list = actors;
		// Reach is half the player's speed, at least 256; 256 with a table value of 256 gives 256
		// * 256 >> 11 = 32 pixels, and each half-size is at least 8.
		int reach = Math.abs( p.speed >> 1 );
		if( reach < 256 ) {
			reach = 256;
		}
		short dx = (short) Math.abs( Kart.cosTable[Kart.travelDirection] * reach >> 11 );
		short dy = (short) Math.abs( Kart.sinTable[Kart.travelDirection] * reach >> 11 );
		if( dx < 8 ) {
			dx = 8;
		}
		if( dy < 8 ) {
			dy = 8;
		}
		short l = (short) ( p.posX - dx );
		short t = (short) ( p.posY - dy );
		short r = (short) ( p.posX + dx );
		short btm = (short) ( p.posY + dy );
		
		for( short j = 0; j < 11; j++ ) {
			if( list[j] != null ) {
				Sprite a = list[j];
				if( a.posY > cameraY - 32 && a.posY < cameraBottom + 32
						&& a.posX > cameraX - 32 && a.posX < cameraRight + 32 ) {
					a.visible = 1;
				} else {
					a.visible = 0;
				}
				// Crash effect frames loop through 3 to 5.
				if( a.effectFrame > -1 ) {
					a.effectFrame++;
					if( a.effectFrame > 5 ) {
						a.effectFrame = 3;
					}
				}
				if( a.cruiseSpeed != 0 || a.knockSpeed != 0 ) {
					moveActor( a );
					a.blocked = false;
					short ca = (short) ( a.hitbox[0] + a.hitbox[2] >> 1 );
					short cb = (short) ( a.hitbox[1] + a.hitbox[3] >> 1 );
					// In the player box a state 2 actor below the player is marked passed;
					// anything else stops.
					if( ca > l && ca < r && cb > t && cb < btm ) {
						if( a.state == 2 && a.posY > p.posY ) {
							a.blocked = true;
							a.passed = true;
						} else {
							a.targetSpeed = 0;
							a.blocked = true;
						}
					}
					// A strafing state 3 actor gives back 16 pixels of strafe when its leading
					// side enters the box.
					if( a.state == 3 && a.strafe != 0 ) {
						short cax = a.hitbox[0];
						short cay = (short) ( a.hitbox[1] + a.hitbox[7] >> 1 );
						short cbx = a.hitbox[2];
						short cby = (short) ( a.hitbox[3] + a.hitbox[5] >> 1 );
						if( a.strafe < 0 && cax > l && cax < r && cay > t && cay < btm ) {
							a.strafe += 16;
						} else if( a.strafe > 0 && cbx > l && cbx < r && cby > t && cby < btm ) {
							a.strafe -= 16;
						}
					}
					boolean crashed = false;
					// Crash when the body centre is on a tile flagged 32.
					if( a.visible == 1 && a.effectFrame < 0 ) {
						short pcx = (short) ( a.bodyBox[0] + a.bodyBox[2] >> 1 );
						short pcy = (short) ( a.bodyBox[1] + a.bodyBox[3] >> 1 );
						if( pcy > 0 && pcx > 0 ) {
							byte tile = getTile( tileAt( pcx, pcy ) );
							if( tile >= 0 && solidFlags[tile] == 32 ) {
								crashed = true;
							}
						}
					}
					// Kind 10 scenery: touching it is a crash; having it ahead within twice its
					// height makes the actor try to turn aside, or stop.
					for( int i = 0; i < decorCount; i++ ) {
						Sprite b = (Sprite) decorations.elementAt( i );
						if( b.kind == 10 ) {
							if( a.visible == 1 && a.effectFrame < 0 && a.posY >= b.posY
									&& a.posY <= b.posY + Sprite.getFrameValue( b.kind, (byte) 0, (byte) 3 )
									&& a.posX >= b.posX
									&& a.posX <= b.posX + Sprite.getFrameValue( b.kind, (byte) 0, (byte) 2 ) ) {
								crashed = true;
							}
							if( !a.turning && cb >= b.posY
									&& cb <= b.posY + ( Sprite.getFrameValue( b.kind, (byte) 0, (byte) 3 ) << 1 )
									&& ca >= b.posX
									&& ca <= b.posX + Sprite.getFrameValue( b.kind, (byte) 0, (byte) 2 )
									&& !tryTurnAside( a ) ) {
								a.targetSpeed = 0;
								a.blocked = true;
							}
						}
					}
					// A crashing state 1 actor leaves its cruise speed in pendingRecoil; the
					// effect frame depends on speed, and every crash stops the actor and knocks it
					// back along the reversed direction. A chaser that crashes becomes traffic and
					// pays 500 points.
					if( crashed ) {
						if( a.state == 1 ) {
							pendingRecoil = a.cruiseSpeed;
							a.effectFrame = 3;
						} else if( a.speed >= 128 ) {
							a.effectFrame = 3;
						} else if( a.speed >= a.cruiseSpeed ) {
							a.effectFrame = 0;
						}
						a.cruiseSpeed = 0;
						a.knockSpeed = a.speed;
						a.knockAngle = Kart.rotate( a.direction, 180 );
						if( a.state == 2 || a.state == 5 ) {
							a.state = 3;
							p.addScore( 500, (byte) 1 );
							showMessage( getText( 29 ) );
						}
					}
				}
			}
		}
		// Each pair is checked once (j < k): apart, both may resume unless they are chasers more
		// than 32 pixels above the player; overlapping, the lower one yields.
		for( short j = 0; j < 10; j++ ) {
			if( list[j] != null ) {
				Sprite a = list[j];
				if( a.cruiseSpeed != 0 || a.knockSpeed != 0 ) {
					for( short k = (short) ( j + 1 ); k < 11; k++ ) {
						if( list[k] != null ) {
							Sprite b = list[k];
							boolean hit1 = hitsActor( a, b );
							boolean hit2 = hitsActor( b, a );
							if( !hit1 && !hit2 ) {
								if( a.state != 2 || a.posY >= p.posY - 32 ) {
									releaseTarget( a );
								}
								if( b.state != 2 || b.posY >= p.posY - 32 ) {
									releaseTarget( b );
								}
							} else if( a.posY > b.posY ) {
								resolveCollision( a, b );
							} else {
								resolveCollision( b, a );
							}
						}
					}
				}
			}
		}
		// Level karts sidestep the player box, then take a target from their distance to the
		// player: with cruise -224, v = (kart y - player y) >> 3 and the clamps keep the target
		// between -336 and -112, so 80 pixels below gives -234.
		for( int i = 0; i < kartCount; i++ ) {
			Sprite a = list[i];
			if( a.posX - 16 > l && a.posX - 16 < r && a.posY > t && a.posY < btm ) {
				nudgeActor( a, (byte) -16 );
			}
			if( a.posX + 16 > l && a.posX + 16 < r && a.posY > t && a.posY < btm ) {
				nudgeActor( a, (byte) 16 );
			}
			short v = (short) ( (short) ( a.posY - p.posY ) >> 3 );
			a.targetSpeed = (short) ( a.cruiseSpeed - v );
			if( a.targetSpeed > a.cruiseSpeed >> 1 ) {
				a.targetSpeed = (short) ( a.cruiseSpeed >> 1 );
			}
			if( a.targetSpeed < a.cruiseSpeed + ( a.cruiseSpeed >> 1 ) ) {
				a.targetSpeed = (short) ( a.cruiseSpeed + ( a.cruiseSpeed >> 1 ) );
			}
			updateRoute( a );
			// Near the top of the map the kart stops and the siren goes off.
			if( a.posY < 64 ) {
				Kart.sirenOn = false;
				a.targetSpeed = 0;
			}
			// A stopped, off-screen kart restarts with the speed left by the last state 1 crash.
			if( a.cruiseSpeed == 0 && a.visible == 0 ) {
				a.cruiseSpeed = pendingRecoil;
				a.targetSpeed = a.cruiseSpeed;
				a.effectFrame = -1;
				pendingRecoil = 0;
			}
		}
		// Kind 5 actors: in state 3 they wait and start chasing (state 2, cruise -320) when the
		// player speeds past just above them or hits them; state 5 returns to waiting once the
		// player stops exploding; in state 2 they stun on contact, give up beyond 128 pixels for
		// 500 points, match speed when ahead and steer toward the player.
		boolean chasing = false;
		for( short j = 0; j < 10; j++ ) {
			Sprite a = list[j];
			if( a != null && a.kind == 5 && a.cruiseSpeed != 0 ) {
				if( a.state == 3 ) {
					// A slow player lets a stunned waiting actor recover.
					if( p.speed < p.cruiseSpeed >> 2 ) {
						a.stunned = false;
					}
					int shift = 0;
					// Player direction over 105 widens the side window to 64 pixels; under 75 it
					// closes it.
					if( p.direction > 105 ) {
						shift = 32;
					}
					if( p.direction < 75 ) {
						shift = -32;
					}
					if( !a.stunned && a.posY > p.posY && a.posY < p.posY + 16
							&& a.posX > p.posX - ( 32 + shift )
							&& a.posX < p.posX + ( 32 + shift ) && p.speed < -288 ) {
						a.state = 2;
						a.cruiseSpeed = -320;
						a.targetSpeed = a.cruiseSpeed;
					}
					if( a.hit && !a.stunned ) {
						a.state = 2;
						a.cruiseSpeed = -320;
						playSound( (byte) 18 );
					}
				} else if( a.state == 5 ) {
					chasing = true;
					if( !p.exploding ) {
						a.state = 3;
						a.cruiseSpeed = -224;
					}
				} else if( a.state == 2 ) {
					chasing = true;
					if( p.exploding ) {
						stunActor( a, p );
					}
					if( a.posY > p.posY - 64 && a.posY < p.posY + 16
							&& a.posX > p.posX - 16 && a.posX < p.posX + 16
							&& Math.abs( p.speed ) < Math.abs( p.cruiseSpeed >> 2 ) ) {
						stunActor( a, p );
					} else if( a.posY < p.posY - 128 || a.posY > p.posY + 128
							|| a.posX < p.posX - 128 || a.posX > p.posX + 128 ) {
						a.state = 3;
						a.cruiseSpeed = -224;
						a.targetSpeed = a.cruiseSpeed;
						p.addScore( 500, (byte) 1 );
						showMessage( getText( 29 ) );
					}
					if( a.state == 2 && a.posY < p.posY ) {
						// Ahead of the player the target rises to the player's speed plus 128, or
						// to 0 when that is not negative.
						short k = (short) ( p.speed + 128 );
						if( k > a.targetSpeed ) {
							if( k < 0 ) {
								a.targetSpeed = k;
							} else {
								a.targetSpeed = 0;
							}
						}
						if( Math.abs( k ) < p.cruiseSpeed >> 2 && a.posY > p.posY
								&& a.posX > p.posX - 32 && a.posX < p.posX + 32 ) {
							stunActor( a, p );
						}
					}
					if( a.heading == 90 ) {
						if( a.posX < p.posX ) {
							nudgeActor( a, (byte) 16 );
						}
						if( p.posX < a.posX ) {
							nudgeActor( a, (byte) -16 );
						}
					}
					updateRoute( a );
					if( ( !a.blocked || a.passed ) && !a.turning && !a.hit ) {
						// steer towards the player
						short mid = (short) ( Math.abs( p.posX - a.posX ) / 16 );
						// Heading 90 plus 15 degrees per 16 pixels of lateral distance, at most
						// 45; 40 pixels to the left gives 2 steps, heading 60.
						if( Math.abs( p.posY - a.posY ) < 16 ) {
							mid = 1;
						}
						if( mid > 3 ) {
							mid = 3;
						}
						if( p.posX < a.posX ) {
							mid = (short) -mid;
						}
						a.heading = (short) ( 90 + mid * 15 );
					}
				}
			}
		}
		// Any active chaser pulls the camera offset target to -30.
		if( chasing ) {
			camShakeTarget = -30;
		} else {
			camShakeTarget = 0;
		}
	}
	
	/**
	 * Moves an actor in fixed point with 13 fractional bits (posX = fixedX >> 13); with a table
	 * value of 256 a speed of -224 moves 7 pixels a tick. The tile under the actor sets its
	 * heading and a lane offset toward the lane centre, knock-back adds a push, and nothing moves
	 * while the cruise speed is 64 or less in size.
	 */
	public static void moveActor( Sprite a ) {
		int laneOffset = 0;
		int nX = a.fixedX + Kart.cosTable[a.direction] * a.speed;
		int nY = a.fixedY + Kart.sinTable[a.direction] * a.speed;
		// Knock-back halves each tick and ends at 16 or less.
		if( Math.abs( a.knockSpeed ) > 16 ) {
			nX += Kart.cosTable[a.knockAngle] * a.knockSpeed;
			nY += Kart.sinTable[a.knockAngle] * a.knockSpeed;
			a.knockSpeed >>= 1;
		} else {
			a.knockSpeed = 0;
		}
		a.tilePos = tileAt( a.posX, a.posY );
		byte tc = getTile( a.tilePos );
		short tx = tileX( a.tilePos );
		short ty = tileY( a.tilePos );
		// Tile steering applies unless turning, or in state 2 on a solid tile.
		if( !a.turning && ( a.state != 2 || !isSolidTile( tc ) ) ) {
			switch( tc ) {
				case 10:
				case 11:
				case 14:
				case 15:
					a.strafe = 0;
					a.heading = 135;
					break;
				case 19:
				case 31:
					laneOffset = ( nY >> 13 ) - ty - ( ( nX >> 13 ) - tx );
					// falls through to set the heading
				case 12:
				case 13:
				case 16:
				case 17:
					a.strafe = 0;
					a.heading = 45;
					break;
				case 18:
				case 30:
					laneOffset = tx + 16 - ( nX >> 13 ) - ( ( nY >> 13 ) - ty );
					a.strafe = 0;
					a.heading = 135;
					break;
				case 20:
				case 21:
				case 22:
				case 29:
					a.heading = 90;
					// Straight lanes pull toward 8 pixels into the tile.
					laneOffset = 8 - ( ( nX >> 13 ) - tx );
					break;
				case 23:
					if( a.heading == 45 ) {
						a.heading = 0;
						break;
					}
					a.heading = 180;
					break;
				case 25:
				case 26:
				case 27:
				case 28:
					a.heading = 90;
					break;
				default:
					// Off the lanes: state 3 stops and uses its body box as hitbox; states 1 and 2
					// head for a wall tile found 16 or 64 pixels to either side, stop otherwise,
					// and crawl at a quarter of cruise.
					if( a.state == 3 ) {
						a.cruiseSpeed = 0;
						a.targetSpeed = 0;
						a.hitbox = a.bodyBox;
					}
					if( a.state != 1 && a.state != 2 ) {
						break;
					}
					if( a.posY >= mapHeightPx || a.posY < 0 || a.posX >= mapWidthPx || a.posX < 0 ) {
						a.cruiseSpeed = 0;
						a.targetSpeed = 0;
						a.hitbox = a.bodyBox;
					}
					if( isWallTile( getTile( tileAt( a.posX + 16, a.posY ) ) ) ) {
						a.heading = 180;
					} else if( isWallTile( getTile( tileAt( a.posX - 16, a.posY ) ) ) ) {
						a.heading = 0;
					} else if( isWallTile( getTile( tileAt( a.posX + 64, a.posY ) ) ) ) {
						a.heading = 180;
					} else if( isWallTile( getTile( tileAt( a.posX - 64, a.posY ) ) ) ) {
						a.heading = 0;
					} else {
						a.cruiseSpeed = 0;
						a.targetSpeed = 0;
						a.hitbox = a.bodyBox;
					}
					a.targetSpeed = (short) ( a.cruiseSpeed >> 2 );
					break;
			}
		} else {
			// While turning, state 3 runs at half cruise unless blocked; the turn ends within 4
			// pixels of its target x or beyond 32.
			if( !a.blocked && a.state == 3 ) {
				a.targetSpeed = (short) ( a.cruiseSpeed >> 1 );
			}
			if( Math.abs( a.turnTargetX - a.posX ) < 4 || Math.abs( a.turnTargetX - a.posX ) > 32 ) {
				a.turning = false;
			}
			if( a.posY >= mapHeightPx || a.posY < 0 || a.posX >= mapWidthPx || a.posX < 0 ) {
				a.cruiseSpeed = 0;
				a.targetSpeed = 0;
				a.hitbox = a.bodyBox;
			}
		}
		// Slows to three quarters of cruise while heading and direction differ, except in state 2.
		if( a.heading != a.direction && a.state != 2 ) {
			a.targetSpeed = (short) ( a.cruiseSpeed - ( a.cruiseSpeed >> 2 ) );
		}
		if( a.state == 5 ) {
			a.targetSpeed = 0;
		}
		if( Math.abs( a.cruiseSpeed ) > 64 ) {
			int rnd = random.nextInt();
			// Random lane change, on average one tick in 32 (low five bits zero); the sign picks
			// the side.
			if( a.strafe == 0 && ( rnd & 0x1f ) == 0 ) {
				if( rnd > 0 ) {
					nudgeActor( a, (byte) 16 );
				} else {
					nudgeActor( a, (byte) -16 );
				}
			}
			if( a.strafe == 0 ) {
				int step = 1;
				// Lane centring moves 1 pixel a tick when the offset is 2 to 8.
				if( Math.abs( a.speed ) > 0 && Math.abs( laneOffset ) >= 2 && Math.abs( laneOffset ) <= 8 ) {
					if( laneOffset > 0 ) {
						nX += step << 13;
					} else {
						nX -= step << 13;
					}
				}
			} else {
				int step = 1;
				// Strafing moves 1 pixel a tick, 2 at speed 128 or more, and ends when less than a
				// step remains.
				if( Math.abs( a.speed ) >= 128 ) {
					step = 2;
				}
				if( Math.abs( a.speed ) > 0 ) {
					if( a.strafe > 0 ) {
						nX += step << 13;
						a.strafe -= step;
						if( a.strafe < step ) {
							a.strafe = 0;
						}
					} else {
						nX -= step << 13;
						a.strafe += step;
						if( a.strafe > -step ) {
							a.strafe = 0;
						}
					}
				}
			}
			Sprite.stepDirection( a );
			Sprite.stepSpeed( a );
			// The position is committed only while the new y is positive; otherwise the actor is
			// hidden in place.
			if( nY > 0 ) {
				a.posX = (short) ( nX >> 13 );
				a.posY = (short) ( nY >> 13 );
				a.fixedX = nX;
				a.fixedY = nY;
				// Hitbox of half-size 18 by 6 around the actor; the smaller body box is offset by
				// frame values 4 and 5.
				buildHitbox( a.hitbox, (short) 18, (short) 6, a.posX, a.posY, a.heading );
				buildHitbox( a.bodyBox, (short) 7, (short) 1,
						a.posX - Sprite.getFrameValue( a.kind, a.angle, (byte) 4 ),
						a.posY - Sprite.getFrameValue( a.kind, a.angle, (byte) 5 ), a.heading );
			} else {
				a.visible = 0;
			}
		}
	}
	
	/**
	 * True when the midpoint of a's first two hitbox corners lies in b's box.
	 */
	public static boolean hitsActor( Sprite a, Sprite b ) {
		return pointInBox( (short) ( a.hitbox[0] + a.hitbox[2] >> 1 ), (short) ( a.hitbox[1] + a.hitbox[3] >> 1 ),
				b.hitbox, b.heading );
	}
	
	/**
	 * Whether a point lies in any actor's hitbox.
	 */
	public static boolean anyActorAt( short x, short y ) {
		for( int i = 0; i < 11; i++ ) {
			if( actors[i] != null && pointInBox( x, y, actors[i].hitbox, actors[i].heading ) ) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Writes four corners as x, y pairs into points for a box of half-sizes halfW and halfH around
	 * (x, y). Straight headings give a rectangle whose short side is extended 2 pixels each way (0
	 * and 180 wide, others upright); 45 and 135 give a rotated box. Corner order differs per
	 * heading to match pointInBox. With halfW 18, halfH 6 at (100, 200) and heading 90: x 92 to
	 * 108, y 182 to 218.
	 */
	public static void buildHitbox( short[] points, short halfW, short halfH, int x, int y, short heading ) {
		switch( heading ) {
			case 0:
				points[2] = (short) ( x - halfW );
				points[3] = (short) ( y - halfH - 2 );
				points[4] = (short) ( points[2] + ( halfW << 1 ) );
				points[5] = points[3];
				points[6] = points[4];
				points[7] = (short) ( points[5] + ( halfH << 1 ) + 4 );
				points[0] = points[2];
				points[1] = points[7];
				break;
			case 45:
				points[0] = (short) ( x - halfW );
				points[1] = (short) ( y - halfH );
				points[2] = (short) ( x - halfH );
				points[3] = (short) ( y - halfW );
				points[4] = (short) ( x + halfW );
				points[5] = (short) ( y + halfH );
				points[6] = (short) ( x + halfH );
				points[7] = (short) ( y + halfW );
				break;
			case 135:
				points[0] = (short) ( x + halfH );
				points[1] = (short) ( y - halfW );
				points[2] = (short) ( x + halfW );
				points[3] = (short) ( y - halfH );
				points[4] = (short) ( x - halfH );
				points[5] = (short) ( y + halfW );
				points[6] = (short) ( x - halfW );
				points[7] = (short) ( y + halfH );
				break;
			case 180:
				points[6] = (short) ( x - halfW );
				points[7] = (short) ( y - halfH - 2 );
				points[0] = (short) ( points[6] + ( halfW << 1 ) );
				points[1] = points[7];
				points[2] = points[0];
				points[3] = (short) ( points[1] + ( halfH << 1 ) + 4 );
				points[4] = points[6];
				points[5] = points[3];
				break;
			default:
				points[0] = (short) ( x - halfH - 2 );
				points[1] = (short) ( y - halfW );
				points[2] = (short) ( points[0] + ( halfH << 1 ) + 4 );
				points[3] = points[1];
				points[4] = points[2];
				points[5] = (short) ( points[3] + ( halfW << 1 ) );
				points[6] = points[0];
				points[7] = points[5];
				break;
		}
	}
	
	/**
	 * Strict inside test against a box from buildHitbox: straight headings compare coordinate
	 * ranges, while 45 and 135 compare against the four corners along 45-degree lines, with the
	 * sign flipped for 45.
	 */
	public static boolean pointInBox( int x, int y, short[] points, short heading ) {
		boolean result = false;
		int sign = 1;
		if( heading != 90 && heading != 0 ) {
			if( heading == 45 ) {
				sign = -1;
			}
			if( heading != 45 && heading != 135 ) {
				if( heading == 180 ) {
					if( x > points[6] && x < points[2] && y > points[1] && y < points[5] ) {
						result = true;
					}
				} else if( x > points[0] && x < points[4] && y > points[3] && y < points[7] ) {
					result = true;
				}
			} else {
				// diagonal box: test against the four edges
				short x1 = (short) ( ( x - points[0] ) * sign );
				short y1 = (short) ( ( y - points[1] ) * sign );
				short x2 = (short) ( ( x - points[2] ) * sign );
				short y2 = (short) ( ( y - points[3] ) * sign );
				short x3 = (short) ( ( x - points[4] ) * sign );
				short y3 = (short) ( ( y - points[5] ) * sign );
				short x4 = (short) ( ( x - points[6] ) * sign );
				short y4 = (short) ( ( y - points[7] ) * sign );
				if( x1 < y1 && x3 > y3 && x2 < -y2 && x4 > -y4 ) {
					result = true;
				}
			}
		} else if( x > points[0] && x < points[4] && y > points[3] && y < points[7] ) {
			result = true;
		}
		return result;
	}
	
	/**
	 * One of four diagonal directions from the position of b relative to (x, y).
	 */
	public static short directionTo( int x, int y, int bX, int bY ) {
		if( bX > x ) {
			if( bY > y ) {
				return 225;
			}
			return 135;
		}
		if( bY > y ) {
			return 315;
		}
		return 45;
	}
	
	/**
	 * Returns the first visible actor whose body box holds the hit point, flagging it hit and
	 * knocking it away at half the kart's speed, at least 128. Other actors are blocked; a state 2
	 * actor instead sends the kart airborne and spinning at |speed / 32 << 4|, so speed -320 gives
	 * 160, negated when the actor is left of the kart.
	 */
	public static Sprite findHitActor( Kart kart, int hitX, int hitY ) {
		for( short j = 0; j < 11; j++ ) {
			if( actors[j] != null ) {
				Sprite a = actors[j];
				if( a.visible == 1 ) {
					if( pointInBox( (short) hitX, (short) hitY, a.bodyBox, a.heading ) ) {
						a.hit = true;
						a.knockAngle = directionTo( kart.posX, kart.posY, a.posX, a.posY );
						a.knockSpeed = (short) -Math.abs( kart.speed >> 1 );
						if( Math.abs( a.knockSpeed ) < 128 ) {
							a.knockSpeed = -128;
						}
						a.leader = null;
						if( a.state != 2 ) {
							a.blocked = true;
						} else {
							kart.airborne = true;
							Kart.spinVelocity = (short) Math.abs( kart.speed / 32 << 4 );
							Kart.spinLimit = 30;
							if( a.posX < kart.posX ) {
								Kart.spinVelocity = (short) -Kart.spinVelocity;
							}
						}
						return a;
					}
					a.hit = false;
				}
			}
		}
		return null;
	}
	
	/**
	 * Keeps traffic near the view. Spawn points of block tileRow lying 16 to 96 pixels above the
	 * view feed wantA, those below feed wantB; once a point within 64 pixels sideways is found,
	 * later points outside that range stop counting. Each tick removes at most one far state 3
	 * actor per side when over quota and spawns at most one per side while fewer than ten are
	 * counted.
	 */
	public static void spawnWave() {
		short row = tileRow;
		if( spawnPoints[row] != null ) {
			byte wantA = 0;
			byte wantB = 0;
			byte hasA = 0;
			byte hasB = 0;
			short camCY = (short) ( cameraY + cameraBottom >> 1 );
			for( short j = 0; j < 11; j++ ) {
				if( actors[j] != null ) {
					if( actors[j].posY > camCY ) {
						hasB++;
					} else {
						hasA++;
					}
				}
			}
			short spawnAX = -1;
			short spawnAY = -1;
			short spawnBX = -1;
			short spawnBY = -1;
			boolean inViewA = false;
			boolean inViewB = false;
			for( short j = 0; j < 5 && spawnPoints[row][j] != null; j++ ) {
				short px = (short) ( spawnPoints[row][j][0] + 8 );
				short py = (short) ( spawnPoints[row][j][1] + 8 );
				if( py > cameraY - 96 && py < cameraY - 16 ) {
					if( px > cameraX - 64 && px < cameraRight + 64 ) {
						inViewA = true;
						wantA += spawnPoints[row][j][2];
						spawnAX = px;
						spawnAY = py;
					}
					if( !inViewA ) {
						wantA += spawnPoints[row][j][2];
						spawnAX = px;
						spawnAY = py;
					}
				}
				if( py > cameraBottom + 16 && py < cameraBottom + 96 ) {
					if( px > cameraX - 64 && px < cameraRight + 64 ) {
						inViewB = true;
						wantB += spawnPoints[row][j][2];
						spawnBX = px;
						spawnBY = py;
					}
					if( !inViewB ) {
						wantB += spawnPoints[row][j][2];
						spawnBX = px;
						spawnBY = py;
					}
				}
			}
			if( wantB < hasB ) {
				for( byte j = 1; j < 11; j++ ) {
					if( actors[j] != null && actors[j].state == 3 && actors[j].posY > cameraBottom + 96 ) {
						actors[j] = null;
						activeKarts--;
						hasB--;
						break;
					}
				}
			}
			if( wantA < hasA ) {
				for( byte j = 1; j < 11; j++ ) {
					if( actors[j] != null && actors[j].state == 3 && actors[j].posY < cameraY - 96 ) {
						actors[j] = null;
						activeKarts--;
						hasA--;
						break;
					}
				}
			}
			// Above ten wanted, both quotas jump to 20, so only the total limit holds spawning
			// back.
			if( wantA + wantB > 10 ) {
				wantA = 20;
				wantB = 20;
			}
			if( spawnAX != -1 && wantA > hasA && hasA + hasB < 10 ) {
				spawnEnemy( spawnAX, spawnAY );
				hasA++;
			}
			if( spawnBX != -1 && wantB > hasB && hasA + hasB < 10 ) {
				spawnEnemy( spawnBX, spawnBY );
				hasB++;
			}
		}
	}
	
	/**
	 * Puts a rolled kind into the first free slot from 1, shifting right by 16 pixels past any
	 * actor; if that spot is not a wall tile it retries one tile lower, and it spawns only on a
	 * wall tile code (10 to 31).
	 */
	public static void spawnEnemy( short x, short y ) {
		byte free;
		for( free = 1; actors[free] != null; free++ ) {
		}
		// A value from 0 to 100 inclusive.
		byte roll = (byte) ( Math.abs( random.nextInt() + nowMillis ) % 101L );
		int kind;
		if( roll < spawnWeights[0] ) {
			kind = 0;
		} else if( roll < spawnWeights[1] ) {
			kind = 1;
		} else {
			kind = 2;
		}
		short startX = x;
		for( ; anyActorAt( x, y ); x += 16 ) {
		}
		if( !isWallTile( getTile( tileAt( x, y ) ) ) ) {
			y += 16;
			for( x = startX; anyActorAt( x, y ); x += 16 ) {
			}
		}
		if( isWallTile( getTile( tileAt( x, y ) ) ) ) {
			actors[free] = createActor( (byte) kind, x, y, (short) 90 );
			activeKarts++;
		}
	}
	
	/**
	 * Builds a state 3 actor from waveTable row idx. variance is (nextInt() % 2 - 1) * 32, i.e.
	 * -64, -32 or 0, and the target adds it a second time, so row 0 with -32 gives cruise -256 and
	 * target -288.
	 */
	public static Sprite createActor( byte idx, short x, short y, short direction ) {
		byte kind = waveTable[idx][0];
		Sprite a = new Sprite( (byte) ( kind + 1 ), (byte) 0, x, y );
		a.hitbox = new short[8];
		a.bodyBox = new short[8];
		short variance = (short) ( ( random.nextInt() % 2 - 1 ) * 32 );
		a.cruiseSpeed = (short) ( waveTable[idx][1] * 32 + variance );
		a.targetSpeed = (short) ( a.cruiseSpeed + variance );
		a.state = 3;
		a.speed = a.targetSpeed;
		a.acceleration = waveTable[idx][2];
		a.braking = waveTable[idx][3];
		a.rate = waveTable[idx][4];
		a.direction = direction;
		a.heading = a.direction;
		a.angle = Sprite.toDirection( a.direction );
		return a;
	}
	
	/**
	 * Codes 10 to 31 count as wall tiles; solid tiles are the subset 14 to 31.
	 */
	public static boolean isWallTile( byte code ) {
		return code >= 10 && code <= 31;
	}
	
	public static boolean isSolidTile( byte code ) {
		return code >= 14 && code <= 31;
	}
	
	public static short tileAt( int x, int y ) {
		return (short) ( x / 16 + ( y / 16 << tileShift ) );
	}
	
	public static short tileX( short v ) {
		return (short) ( ( v & tileMask ) * 16 );
	}
	
	public static short tileY( short v ) {
		return (short) ( ( v >> tileShift ) * 16 );
	}
	
	/**
	 * td.dat: a length byte, then one flag per tile code.
	 */
	public static void loadTileFlags() throws Exception {
		InputStream in = new Object().getClass().getResourceAsStream( "/td.dat" );
		DataInputStream din = new DataInputStream( in );
		byte len = din.readByte();
		solidFlags = new byte[len];
		for( short i = 0; i < len; i++ ) {
			solidFlags[i] = din.readByte();
		}
		din.close();
		din = null;
	}
	
	/**
	 * sd.dat: a kind count, then per kind a frame count and per frame source x, y, width and
	 * height; kind 0 adds five more pairs per frame, a 14-short stride, read later as frame values
	 * 4 and up.
	 */
	public static void loadSpriteData() throws Exception {
		InputStream in = new Object().getClass().getResourceAsStream( "/sd.dat" );
		DataInputStream din = new DataInputStream( in );
		byte kinds = din.readByte();
		Sprite.frameTable = new short[12][];
		for( short i = 0; i < kinds; i++ ) {
			byte frames = (byte) din.readShort();
			int stride = i == 0 ? 14 : 4;
			Sprite.frameTable[i] = new short[frames * stride];
			for( int j = 0; j < frames; j++ ) {
				Sprite.frameTable[i][j * stride + 0] = din.readShort();
				Sprite.frameTable[i][j * stride + 1] = din.readShort();
				Sprite.frameTable[i][j * stride + 2] = din.readShort();
				Sprite.frameTable[i][j * stride + 3] = din.readShort();
				if( i == 0 ) {
					for( int k = 0; k < 5; k++ ) {
						Sprite.frameTable[i][j * 14 + 4 + k * 2] = din.readShort();
						Sprite.frameTable[i][j * 14 + 5 + k * 2] = din.readShort();
					}
				}
			}
		}
		din.close();
		din = null;
	}
	
	/**
	 * Loads level lvl: frees the previous level, builds the plain tile, reads the map header and
	 * object records from l.dat and the tile rows from lp.dat, then turns tile images into pixel
	 * arrays. Returns true only when all of it completed; failures set errorFlag.
	 */
	public static boolean loadLevel( byte lvl ) {
		images[4] = null;
		levelImages[0] = null;
		levelImages[1] = null;
		shadowImage = null;
		decorations = null;
		items = null;
		spawnPoints = null;
		actors = null;
		System.gc();
		// Colours come from levelIndex as the caller set it, before level is updated below.
		skyColor = skyColors[levelSetIndex[levelIndex] - 1];
		groundColor = roadColors[levelSetIndex[levelIndex] - 1];
		wallColor = wallColors[levelSetIndex[levelIndex] - 1];
		lineColor = lineColors[levelSetIndex[levelIndex] - 1];
		trailColor = trailColors[levelSetIndex[levelIndex] - 1];
		raceResult = -1;
		level = lvl;
		levelIndex = (byte) ( level - 1 );
		boolean done = false;
		if( level > 20 ) {
			return false;
		}
		try {
			System.gc();
			levelImages[0] = Image.createImage( 16, 16 );
			Graphics g = levelImages[0].getGraphics();
			g.setColor( skyColor );
			g.fillRect( 0, 0, 16, 16 );
			g.setColor( groundColor );
			// The generated tile: sky in the upper-left triangle, ground in the lower-right, the
			// wall colour on the diagonal.
			for( int i = 1; i < 16; i++ ) {
				g.drawLine( i, 15, 15 + i, 0 );
			}
			g.setColor( wallColor );
			g.drawLine( 0, 15, 15, 0 );
			// Levels are stored back to back; the first lvl - 1 are skipped by their sizes, while
			// level 20 reads the tenth entry.
			byte skipN = (byte) ( lvl - 1 );
			if( lvl == 20 ) {
				skipN = 9;
			}
			InputStream mapTiles = new Object().getClass().getResourceAsStream( "/l.dat" );
			DataInputStream din = new DataInputStream( mapTiles );
			for( byte i = 0; i < skipN; i++ ) {
				din.skip( levelSizes[i] );
			}
			mapCols = din.readShort();
			levelW = din.readShort();
			levelH = din.readShort();
			gridUnitX = din.readByte();
			gridUnitY = din.readByte();
			columnMap = new byte[mapCols];
			din.read( columnMap, 0, mapCols );
			
			InputStream mapPixels = new Object().getClass().getResourceAsStream( "/lp.dat" );
			DataInputStream pin = new DataInputStream( mapPixels );
			frameW = pin.readShort();
			frameH = pin.readShort();
			rowPixels = pin.readShort();
			gridUnitX = pin.readByte();
			gridUnitY = pin.readByte();
			tileStepY = (short) ( frameH / gridUnitX );
			tileData = new byte[frameW * 39];
			// Rows are separated by 8 bytes; the read loops because one read may return fewer
			// bytes.
			for( int row = 0; row < 39; row++ ) {
				if( row > 0 ) {
					pin.skipBytes( 8 );
				}
				int off = 0;
				int increment;
				do {
					increment = pin.read( tileData, row * frameW + off, frameW - off );
					off += increment;
				} while( increment != -1 && off < frameW );
			}
			mapSize = (short) ( mapCols * frameW );
			// levelH 640, gridUnitY 32 and rowPixels 256 give 20 * 256 >> 1 = 2560 pixels.
			mapHeightPx = (short) ( levelH / gridUnitY * rowPixels >> 1 );
			mapWidthPx = (short) ( levelW / gridUnitX * frameH >> 1 );
			decorations = new Vector();
			items = new Vector();
			spawnPoints = new short[32][][];
			kartCount = 0;
			activeKarts = 0;
			actors = new Sprite[11];
			System.gc();
			try {
				// Object records come grouped per block; coordinates are halved, and block j is
				// placed mapCols - j - 1 blocks down, so the first block read is the bottom one.
				for( int j = 0; j < mapCols; j++ ) {
					short count = din.readShort();
					for( short i = 0; i < count; i++ ) {
						byte type = din.readByte();
						short px = (short) ( din.readShort() >> 1 );
						short py = (short) ( din.readShort() + ( mapCols - j - 1 ) * rowPixels >> 1 );
						byte pw = (byte) ( din.readByte() >> 1 );
						byte ph = (byte) ( din.readByte() >> 1 );
						// Types 1 and 7 are player starts.
						if( type - 1 != 0 && type - 1 != 6 ) {
							if( type >= 1 && type <= 5 ) {
								if( type - 1 == 4 ) {
									Sprite a = new Sprite( type, (byte) 0, (short) ( px + 8 ), py );
									a.hitbox = new short[8];
									a.bodyBox = new short[8];
									a.state = 1;
									// The stored speed is read to keep the record aligned; the
									// kart starts at rest.
									a.speed = din.readShort();
									a.speed = 0;
									a.cruiseSpeed = (short) ( din.readByte() * -32 );
									a.targetSpeed = a.cruiseSpeed;
									a.acceleration = din.readByte();
									a.braking = din.readByte();
									a.rate = din.readByte();
									a.direction = din.readShort();
									a.heading = a.direction;
									a.angle = Sprite.toDirection( a.direction );
									// Only the first level kart is kept, in slot 0.
									if( kartCount < 1 ) {
										actors[kartCount] = a;
										kartCount++;
									}
								}
							} else if( type > 20 && type < 30 ) {
								byte col = (byte) ( mapCols - j - 1 );
								if( spawnPoints[col] == null ) {
									spawnPoints[col] = new short[5][];
								}
								byte k;
								for( k = 0; spawnPoints[col][k] != null; k++ ) {
								}
								spawnPoints[col][k] = new short[3];
								spawnPoints[col][k][0] = px;
								spawnPoints[col][k][1] = py;
								spawnPoints[col][k][2] = spawnKinds[type - 21];
							} else if( type > 50 && type < 60 ) {
								int image = 2;
								// Types 51 to 59 become kinds 8 to 16; kinds 11 and 12 read a
								// variant byte and move to their anchor. Kinds up to 10 are
								// scenery, the rest items, and kinds 8 and 9 also add a kind 14
								// item at their left or right edge.
								Sprite a = new Sprite( (byte) ( type - 51 + 8 ), (byte) image, px, py );
								a.cruiseSpeed = -1;
								if( a.kind == 12 || a.kind == 11 ) {
									a.variant = din.readByte();
									a.posX += 18;
									a.posY += 12;
									a.startX = a.posX;
									a.startY = a.posY;
									a.state = 0;
								}
								if( a.kind != 7 && a.kind != 8 && a.kind != 9 && a.kind != 10 ) {
									items.addElement( a );
								} else {
									decorations.addElement( a );
									if( a.kind == 9 || a.kind == 8 ) {
										short xshift = (short) ( px + 2 );
										if( a.kind == 9 ) {
											xshift = (short) ( px + pw - 2 );
										}
										Sprite b = new Sprite( (byte) ( type - 51 + 8 ), (byte) image, xshift,
												(short) ( py + ( ph >> 1 ) ) );
										b.cruiseSpeed = -1;
										b.kind = 14;
										b.state = 0;
										b.direction = 0;
										if( a.kind == 9 ) {
											b.direction = 100;
										}
										b.angle = 0;
										b.startX = b.posX;
										b.startY = b.posY;
										items.addElement( b );
									}
								}
							} else if( type > 80 && type < 90 ) {
								// Types 81 to 89 become item kinds 16 to 24.
								Sprite a = new Sprite( (byte) ( type - 81 + 11 + 5 ), (byte) 1, px, py );
								a.posX += 5;
								a.posY += 5;
								a.cruiseSpeed = -1;
								items.addElement( a );
							}
						} else {
							// player start
							if( !hasSave ) {
								if( chosenCar <= 2 ) {
									type = 1;
								} else {
									type = 7;
								}
							}
							if( type - 1 == 0 ) {
								player.imageIndex = 0;
								player.kind = 0;
							} else {
								player.imageIndex = 0;
								player.kind = 6;
							}
							short dir = din.readShort();
							player.resetForLevel( (short) ( px + 8 ), py, dir );
							player.angle = Sprite.toDirection( player.direction );
							player.setTuning( player.upgrades[0], player.upgrades[1] );
						}
						System.gc();
					}
				}
				// Texture sheet of the level's set.
				levelImages[1] = Image.createImage( "/t" + levelSetIndex[lvl - 1] + ".png" );
				tileCanvas = Image.createImage( 16, 16 );
				Graphics tg = tileCanvas.getGraphics();
				tg.drawImage( levelImages[0], 0, 0, 20 );
				DirectGraphics dg = DirectUtils.getDirectGraphics( tg );
				tilePixels16 = new short[256];
				// Tiles are kept as 16-bit pixel arrays for drawPixels and the source images are
				// released right away.
				dg.getPixels( tilePixels16, 0, 16, 0, 0, 16, 16, DirectGraphics.TYPE_USHORT_444_RGB );
				levelImages[0] = null;
				tileCanvas = null;
				System.gc();
				tileCanvas = Image.createImage( 64, 32 );
				tg = tileCanvas.getGraphics();
				tg.drawImage( levelImages[1], 0, 0, 20 );
				dg = DirectUtils.getDirectGraphics( tg );
				tilePixels64 = new short[2048];
				dg.getPixels( tilePixels64, 0, 64, 0, 0, 64, 32, DirectGraphics.TYPE_USHORT_444_RGB );
				levelImages[1] = null;
				tileCanvas = null;
				System.gc();
				done = true;
			} catch( Exception e ) {
				e.printStackTrace();
				errorFlag = 1;
				throw new Exception();
			} finally {
				mapPixels.close();
				din.close();
			}
			// Shadow strip of 2x2 dark squares on alternating rows; the water line sits 64 pixels
			// above the bottom on type 5 levels and at 64 otherwise.
			if( shadowImage == null ) {
				shadowImage = Image.createImage( 16, 4 );
				Graphics sg = shadowImage.getGraphics();
				sg.setColor( 0xffffff );
				sg.fillRect( 0, 0, mapWidthPx, 10 );
				sg.setColor( 0 );
				int half = shadowImage.getWidth() / 2;
				for( int i = 0; i < half; i++ ) {
					sg.fillRect( i * 2, i % 2 * 2, 2, 2 );
				}
				if( levelTypes[levelIndex] == 5 ) {
					waterLine = mapHeightPx - 64;
				} else {
					waterLine = 64;
				}
			}
			decorCount = (byte) decorations.size();
			itemCount = (byte) items.size();
		} catch( Exception e ) {
			errorFlag = 1;
		}
		System.gc();
		return done;
	}
	
	/**
	 * Block pos >> 8 selects a tileData row through columnMap and the low byte the tile in it; 300
	 * gives block 1, tile 44.
	 */
	public static byte getTile( short pos ) {
		return tileData[( columnMap[pos >> 8] << 8 ) + ( pos & 0xff )];
	}
	
	/**
	 * Draws the tiles covering the playfield, x 12 to 83. Codes below 2 are sky, codes 2 to 9 come
	 * from the texture sheet (row (code - 2) >> 2, column (code - 2) & 3), codes 10 to 13 are the
	 * rotated plain tile, and higher codes are flat road with edge and lane lines.
	 */
	public static void drawWorld( Graphics g, DirectGraphics dgf ) {
		g.setColor( groundColor );
		g.fillRect( 12, 0, 72, 65 );
		short first = tileAt( cameraX + 12, cameraY );
		short startX = (short) ( tileX( first ) - cameraX );
		short y = (short) ( tileY( first ) - cameraY );
		short bx = startX;
		// Recorded for spawnWave.
		tileRow = (byte) ( first >> 8 );
		for( ; y < 65; y += 16 ) {
			byte run;
			for( short x = bx; x < 84; x += run * 16 ) {
				short pos = tileAt( x + cameraX, y + cameraY );
				byte tc = (byte) ( getTile( pos ) - 2 );
				run = 1;
				if( tc >= 0 ) {
					boolean textured = true;
					if( tc >= 8 ) {
						textured = false;
						tc -= 8;
					}
					byte texRow = (byte) ( tc >> 2 );
					byte texCol = (byte) ( tc - ( texRow << 2 ) );
					if( textured ) {
						// draw neighbouring tiles of the same strip in one call
						for( ; run < 4 - texCol && pos + run < mapSize && getTile( (short) ( pos + run ) ) - 2 == tc + run
								&& x + run * 16 < cameraRight; run++ ) {
						}
					}
					if( !textured && tc < 4 ) {
						dgf.drawPixels( tilePixels16, false, 0, 16, x, y, 16, 16, tileTransforms[tc],
								DirectGraphics.TYPE_USHORT_444_RGB );
					} else if( textured ) {
						// Codes 2, 3 and 4 side by side give run 3 and one 48-pixel draw from
						// sheet column 0.
						dgf.drawPixels( tilePixels64, false, texRow * 64 * 16 + texCol * 16, 64, x, y, run * 16, 16,
								0, DirectGraphics.TYPE_USHORT_444_RGB );
					} else {
						// The shadow strip marks the water line on the flat tiles it crosses,
						// except on type 4 levels; type 5 shows it when the view reaches down to
						// the line, other types when the view top is above it.
						if( levelTypes[levelIndex] != 4 && ( levelTypes[levelIndex] != 5 && cameraY < waterLine
								|| levelTypes[levelIndex] == 5 && cameraBottom > waterLine ) ) {
							int lineY = waterLine - cameraY;
							if( lineY >= y && lineY <= y + 16 ) {
								g.drawImage( shadowImage, x, lineY, 20 );
							}
						}
						byte kind = (byte) ( tc + 10 );
						g.setColor( wallColor );
						// Left edge line for codes 14, 20 and 25, right edge for 17, 22 and 28.
						if( kind != 20 && kind != 14 && kind != 25 ) {
							if( kind == 22 || kind == 17 || kind == 28 ) {
								g.drawLine( x + 16 - 1, y, x + 16 - 1, y + 16 );
							}
						} else {
							g.drawLine( x, y, x, y + 16 );
						}
						g.setColor( lineColor );
						// Lane marks for codes 29 to 31.
						switch( getTile( pos ) ) {
							case 29: {
								int lx = x + 16;
								int y1 = y + 8 + 3;
								int y2 = y + 8 - 3;
								g.drawLine( lx, y1, lx, y2 );
								g.drawLine( lx - 1, y1, lx - 1, y2 );
								break;
							}
							case 30: {
								short lx = x;
								int my = y + 8;
								g.drawLine( lx - 2, my + 2, lx + 2, my - 2 );
								g.drawLine( lx - 2, my + 3, lx + 2, my - 2 + 1 );
								break;
							}
							case 31: {
								int lx = x + 16;
								int my = y + 8;
								g.drawLine( lx + 2, my + 2, lx - 2, my - 2 );
								g.drawLine( lx + 2, my + 3, lx - 2, my - 2 + 1 );
								break;
							}
							default:
								break;
						}
					}
				} else {
					g.setColor( skyColor );
					g.fillRect( x, y, 16, 16 );
				}
			}
		}
	}
	
	/**
	 * Loads the sprite sheets; slot 4 and the level images are filled later.
	 */
	public static void loadImages() throws IOException {
		images = new Image[5];
		images[0] = Image.createImage( "/a.png" );
		carSheetWidth = images[0].getWidth();
		carSheetHeight = images[0].getHeight();
		images[2] = Image.createImage( "/s1.png" );
		images[1] = Image.createImage( "/b.png" );
		images[3] = Image.createImage( "/bs.png" );
		images[4] = null;
		levelImages = new Image[2];
	}
	
	/**
	 * s.dat holds 20 tone sequences back to back; soundLens gives each length, read in order.
	 */
	public static void loadSounds() throws Exception {
		short[] soundLens = {
				30, 18, 34, 24, 28, 22, 25, 24, 22, 36,
				51, 58, 104, 25, 55, 35, 33, 30, 16, 105
		};
		Object s = new Object();
		sounds = new Sound[20];
		InputStream in = s.getClass().getResourceAsStream( "/s.dat" );
		for( int i = 0; i < 20; i++ ) {
			byte[] loaded = new byte[soundLens[i]];
			in.read( loaded, 0, soundLens[i] );
			sounds[i] = new Sound( loaded, Sound.FORMAT_TONE );
			sounds[i].setGain( 50 );
		}
		in.close();
		in = null;
		s = null;
	}
	
	/**
	 * Stops sound 9 if it is the current one and records that it ended.
	 */
	public static void resetSkid() {
		if( currentSound == 9 ) {
			sounds[9].stop();
		}
		soundStopped = true;
	}
	
	/**
	 * A stopped sound frees the channel for playSound.
	 */
	public void soundStateChanged( Sound sound, int event ) {
		if( event == Sound.SOUND_STOPPED ) {
			soundReady = true;
		}
	}
	
	/**
	 * Plays sound id after stopping the others; ignored when sound is off, the last sound has not
	 * ended or id is out of range. Sound 9 clears soundStopped.
	 */
	public static void playSound( byte id ) {
		if( soundOn && soundReady && id > -1 && id < sounds.length ) {
			stopAllSounds();
			// sound 19 is the looping menu music
			if( id == 19 ) {
				sounds[id].play( 0 );
			} else {
				sounds[id].play( 1 );
			}
			soundReady = false;
			currentSound = id;
			if( id == 9 ) {
				soundStopped = false;
			}
		}
	}
	
	/**
	 * Stops all 20 sounds and frees the channel; does nothing before loadSounds.
	 */
	public static void stopAllSounds() {
		for( int i = 0; sounds != null && i < 20; i++ ) {
			sounds[i].stop();
		}
		currentSound = -1;
		soundReady = true;
	}
	
	/**
	 * Reads every UTF string of lang.dat, string i having id i - 128. Ids -17, -16 and from 5 on
	 * always go to dialogBuffer, the rest to langText only when skipMissing is false. Primary
	 * indexes: ids -128 to -18 map to 0 to 110, -15 to 4 to 111 to 130; secondary: -17 to 0, -16
	 * to 1, id 5 to 2 onward.
	 */
	public static void loadStrings( boolean skipMissing ) throws Exception {
		langText = null;
		langOffsets = null;
		dialogBuffer = null;
		langOffsetsAlt = null;
		System.gc();
		InputStream in = new Object().getClass().getResourceAsStream( "/lang.dat" );
		DataInputStream din = new DataInputStream( in );
		int count = din.readInt();
		if( !skipMissing ) {
			langOffsets = new short[1 + count - 69];
			langOffsets[0] = 0;
			langText = new StringBuffer();
		}
		langOffsetsAlt = new short[70];
		langOffsetsAlt[0] = 0;
		dialogBuffer = new StringBuffer();
		for( short i = 0; i < count; i++ ) {
			String str = din.readUTF();
			short d = (short) ( i - 128 );
			short fix = i;
			// strings -17, -16 and from 5 on are always kept, the rest only when not skipped
			if( d != -17 && d != -16 && d < 5 ) {
				if( !skipMissing ) {
					if( d > -16 ) {
						fix = (short) ( i - 2 );
					}
					langOffsets[fix + 1] = (short) ( langOffsets[fix] + str.length() );
					langText.append( str );
				}
			} else {
				if( d >= -17 ) {
					fix = (short) ( i - 111 );
				}
				if( d >= 5 ) {
					fix = (short) ( i - 131 );
				}
				langOffsetsAlt[fix + 1] = (short) ( langOffsetsAlt[fix] + str.length() );
				dialogBuffer.append( str );
			}
		}
		din.close();
		in = null;
		din = null;
		System.gc();
	}
	
	/**
	 * Finds text id index with the mapping of loadStrings: -20 reads primary 108, 0 primary 126,
	 * -16 secondary 1, 16 secondary 13. Primary ids can be read only after a load with skipMissing
	 * false.
	 */
	public static String getText( int index ) {
		short i = (short) ( index + 128 );
		char[] buf;
		if( index != -17 && index != -16 && index < 5 ) {
			if( index > -16 ) {
				i = (short) ( index + 128 - 2 );
			}
			short from = langOffsets[i];
			short to = langOffsets[i + 1];
			buf = new char[to - from];
			langText.getChars( from, to, buf, 0 );
		} else {
			if( index >= -17 ) {
				i = (short) ( index + 128 - 111 );
			}
			if( index >= 5 ) {
				i = (short) ( index + 128 - 131 );
			}
			short from = langOffsetsAlt[i];
			short to = langOffsetsAlt[i + 1];
			buf = new char[to - from];
			dialogBuffer.getChars( from, to, buf, 0 );
		}
		return new String( buf );
	}
	
	/**
	 * Sets the table sizes and the record store name, then loads.
	 */
	public static void initScores( String filename, byte count, byte recordCount ) {
		recordName = filename;
		scoreCount = count;
		scores = new int[scoreCount];
		scoreStars = new byte[scoreCount];
		scoreLevels = new byte[scoreCount];
		scoreNames = new String[scoreCount];
		extraCount = recordCount;
		recordScores = new int[extraCount];
		recordNames = new String[extraCount];
		loadScores();
	}
	
	/**
	 * Reads record 1, writing defaults first when the store is empty: the sound and music flags,
	 * count entries of score 0 with bytes i % 2 and 10 - i and name "---", and recordCount single
	 * race records. Errors leave the arrays as they are.
	 */
	private static void loadScores() {
		try {
			recordStore = RecordStore.openRecordStore( recordName, true );
			if( recordStore.getNumRecords() == 0 ) {
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream( bout );
				out.writeBoolean( soundOn );
				out.writeBoolean( musicOn );
				for( byte i = 0; i < scoreCount; i++ ) {
					out.writeInt( 0 );
					out.writeByte( i % 2 );
					out.writeByte( 10 - i );
					out.writeUTF( "---" );
				}
				for( byte i = 0; i < extraCount; i++ ) {
					out.writeInt( 0 );
					out.writeUTF( "---" );
				}
				byte[] bb = bout.toByteArray();
				recordStore.addRecord( bb, 0, bb.length );
				out.close();
				bout.close();
			}
			byte[] bb = recordStore.getRecord( 1 );
			ByteArrayInputStream bin = new ByteArrayInputStream( bb );
			DataInputStream in = new DataInputStream( bin );
			soundOn = in.readBoolean();
			musicOn = in.readBoolean();
			for( byte i = 0; i < scoreCount; i++ ) {
				scores[i] = in.readInt();
				scoreLevels[i] = in.readByte();
				scoreStars[i] = in.readByte();
				scoreNames[i] = in.readUTF();
			}
			for( byte i = 0; i < extraCount; i++ ) {
				recordScores[i] = in.readInt();
				recordNames[i] = in.readUTF();
			}
			in.close();
			bin.close();
			recordStore.closeRecordStore();
		} catch( Exception ex ) {
		}
	}
	
	/**
	 * Rewrites record 1 in the layout loadScores reads; errors are ignored.
	 */
	public static void saveScores() {
		ByteArrayOutputStream bout = null;
		DataOutputStream out = null;
		try {
			recordStore = RecordStore.openRecordStore( recordName, true );
			bout = new ByteArrayOutputStream();
			out = new DataOutputStream( bout );
			out.writeBoolean( soundOn );
			out.writeBoolean( musicOn );
			for( byte i = 0; i < scoreCount; i++ ) {
				out.writeInt( scores[i] );
				out.writeByte( scoreLevels[i] );
				out.writeByte( scoreStars[i] );
				out.writeUTF( scoreNames[i] );
			}
			for( byte i = 0; i < extraCount; i++ ) {
				out.writeInt( recordScores[i] );
				out.writeUTF( recordNames[i] );
			}
			byte[] bb = bout.toByteArray();
			recordStore.setRecord( 1, bb, 0, bb.length );
			recordStore.closeRecordStore();
		} catch( Exception ex ) {
		} finally {
			try {
				out.close();
				bout.close();
				out = null;
				bout = null;
			} catch( Exception ex ) {
				out = null;
				bout = null;
			}
		}
	}
	
	/**
	 * Career: the first position with a lower score, so scores 500, 300, 0 and k 400 give 1.
	 * Single race: lvl when k reaches that level's record. -1 otherwise.
	 */
	public static int findScoreSlot( boolean fromScores, byte lvl, int k ) {
		if( fromScores ) {
			for( byte i = 0; i < scoreCount; i++ ) {
				if( scores[i] < k ) {
					return i;
				}
			}
		} else if( recordScores[lvl - 1] <= k ) {
			return lvl;
		}
		return -1;
	}
	
	/**
	 * Career: inserts k at the first position it reaches, shifting the rest down and dropping the
	 * last, with scoreStars holding the level within its cup (11 becomes 1). Single race:
	 * overwrites level lvl's record. Each change is saved.
	 */
	public static void addScore( boolean fromScores, int k, byte levelSet, byte lvl, String name ) {
		if( fromScores ) {
			for( int i = 0; i < scoreCount; i++ ) {
				if( k >= scores[i] ) {
					for( byte j = (byte) ( scoreCount - 1 ); j > i; j-- ) {
						scores[j] = scores[j - 1];
						scoreLevels[j] = scoreLevels[j - 1];
						scoreStars[j] = scoreStars[j - 1];
						scoreNames[j] = scoreNames[j - 1];
					}
					scores[i] = k;
					scoreLevels[i] = levelSet;
					scoreStars[i] = lvl;
					if( lvl >= 11 ) {
						scoreStars[i] = (byte) ( lvl - 11 + 1 );
					}
					scoreNames[i] = name;
					saveScores();
					return;
				}
			}
		} else {
			recordNames[lvl - 1] = name;
			recordScores[lvl - 1] = k;
			saveScores();
		}
	}
	
	/**
	 * Builds score text with backslash-l and backslash-r marks so drawWrappedText shows names left
	 * and scores right; single race adds each level's name line above its record.
	 */
	public static String buildScoreText( boolean high ) {
		menuBuffer.delete( 0, menuBuffer.length() );
		byte count = high ? scoreCount : extraCount;
		for( int i = 0; i < count; i++ ) {
			if( high ) {
				menuBuffer.append( "\\l" );
				menuBuffer.append( scoreNames[i] );
				menuBuffer.append( " \\r" );
				menuBuffer.append( scores[i] );
				menuBuffer.append( "\n" );
			} else {
				menuBuffer.append( "\\l" );
				menuBuffer.append( getText( (byte) ( -90 + i ) ) );
				menuBuffer.append( "\n" );
				menuBuffer.append( "\\l" );
				menuBuffer.append( recordNames[i] );
				menuBuffer.append( " \\r" );
				menuBuffer.append( recordScores[i] );
				menuBuffer.append( "\n" );
			}
		}
		String bb = menuBuffer.toString();
		menuBuffer.delete( 0, menuBuffer.length() );
		return bb;
	}
	
	/**
	 * Copies lives, money, points and upgrades into the snapshot of lvl's cup (slot 1 from level
	 * 11), updates the saved and highest levels, and writes record 1 of "gamedata": two life
	 * bytes, points and money as ints, the upgrade bytes, then the saved and highest levels.
	 */
	public static void saveGame( Kart p, byte lvl ) throws Exception {
		RecordStore store = RecordStore.openRecordStore( "gamedata", true );
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream( bout );
		if( lvl >= 11 ) {
			Kart.savedLives[1] = Kart.lives;
			Kart.savedMoney[1] = Kart.money;
			Kart.savedPoints[1] = Kart.pointsTotal;
			p.savedUpgrades[3] = p.upgrades[0];
			p.savedUpgrades[4] = p.upgrades[1];
			p.savedUpgrades[5] = p.upgrades[2];
		} else {
			Kart.savedLives[0] = Kart.lives;
			Kart.savedMoney[0] = Kart.money;
			Kart.savedPoints[0] = Kart.pointsTotal;
			p.savedUpgrades[0] = p.upgrades[0];
			p.savedUpgrades[1] = p.upgrades[1];
			p.savedUpgrades[2] = p.upgrades[2];
		}
		out.writeByte( Kart.savedLives[0] );
		out.writeByte( Kart.savedLives[1] );
		out.writeInt( Kart.savedPoints[0] );
		out.writeInt( Kart.savedPoints[1] );
		out.writeInt( Kart.savedMoney[0] );
		out.writeInt( Kart.savedMoney[1] );
		for( int i = 0; i < p.savedUpgrades.length; i++ ) {
			out.writeByte( p.savedUpgrades[i] );
		}
		if( lvl <= 10 ) {
			p.savedLevels[0] = lvl;
		} else {
			p.savedLevels[1] = lvl;
		}
		out.writeByte( p.savedLevels[0] );
		out.writeByte( p.savedLevels[1] );
		p.maxLevels[0] = (byte) Math.max( p.savedLevels[0], p.maxLevels[0] );
		p.maxLevels[1] = (byte) Math.max( p.savedLevels[1], p.maxLevels[1] );
		out.writeByte( p.maxLevels[0] );
		out.writeByte( p.maxLevels[1] );
		byte[] bb = bout.toByteArray();
		if( store.getNumRecords() == 0 ) {
			store.addRecord( bb, 0, bb.length );
		} else {
			store.setRecord( 1, bb, 0, bb.length );
		}
		out.close();
		bout.close();
		store.closeRecordStore();
	}
	
	/**
	 * Reads the save written by saveGame into the snapshots and level data; returns 0 when a cup
	 * has progress past its first level, -1 otherwise or without a record.
	 */
	public static byte loadGame( Kart p ) throws Exception {
		RecordStore store = RecordStore.openRecordStore( "gamedata", true );
		int result = -1;
		if( store.getNumRecords() > 0 ) {
			byte[] b = store.getRecord( 1 );
			ByteArrayInputStream bin = new ByteArrayInputStream( b );
			DataInputStream in = new DataInputStream( bin );
			Kart.savedLives[0] = in.readByte();
			Kart.savedLives[1] = in.readByte();
			Kart.savedPoints[0] = in.readInt();
			Kart.savedPoints[1] = in.readInt();
			Kart.savedMoney[0] = in.readInt();
			Kart.savedMoney[1] = in.readInt();
			for( int i = 0; i < p.savedUpgrades.length; i++ ) {
				p.savedUpgrades[i] = in.readByte();
			}
			p.savedLevels[0] = in.readByte();
			p.savedLevels[1] = in.readByte();
			p.maxLevels[0] = in.readByte();
			p.maxLevels[1] = in.readByte();
			// a save counts only once a level past the first of a cup was reached
			if( p.savedLevels[0] > 1 || p.savedLevels[1] > 11 ) {
				result = 0;
			}
			in.close();
			bin.close();
		}
		store.closeRecordStore();
		return (byte) result;
	}
	
	/**
	 * Registers this canvas as listener on each sound; errors are ignored.
	 */
	public void attachSoundListener() {
		try {
			for( int i = 0; i < 20; i++ ) {
				sounds[i].setSoundListener( this );
			}
		} catch( Exception ex ) {
		}
	}
}
