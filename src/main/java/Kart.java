/*
 * Simulates and draws the player's kart one frame at a time. update reads the inputMask bits into
 * speed, steering and nitro changes, then calls updateMovement. updateMovement turns the headings
 * and speed into a fixed-point candidate position, resolves walls and actors against it, commits
 * it, and handles item, tow and station pickups; updateHeat runs after it. Scores, money, lives,
 * the three headings and several level flags are static, so every instance and every other class
 * sees the same values. setTuning must run before driving because it fills the speed tables and
 * cruiseSpeed, and resetForLevel must run before any popup because it allocates popupData; draw
 * and drawPopup then render the trail, smoke, turbo flame, clock text and score popups from the
 * state those steps leave.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

public class Kart extends Sprite {
    /**
     * When nonzero, checkLevelGoal moves raceStart forward by nowMillis minus this value and
     * clears it, so the paused span is not counted as race time.
     */
    public static long pauseTime = 0;
    /**
     * Outcome passed to owner.endRace once a finished kart has rolled to a stop. resetForLevel
     * stores (byte) 255, which reads back as -1; checkLevelGoal writes 0 for success, or 3 or 5
     * when sirenOn is false.
     */
    public static byte resultCode = 0;
    /**
     * Used as both width and height of the box that hitsActor hands to Sprite.touches.
     */
    public byte hitMargin = 10;
    /**
     * Item currently carried. It is set on pickup, its start point is moved when the kart stops at
     * a kind-7 decoration, and it is cleared when the item is delivered.
     */
    public Sprite towed;
    public boolean towing;
    final byte cornerLimit = 6;
    final byte boostLimit = 15;
    final byte brakeForce = 7;
    final byte frictionRate = 20;
    /**
     * setTuning sets it to 8 + handling - power and resetForLevel puts it back to 8;
     * updateMovement compares it with the absolute heading difference.
     */
    byte slipLimit; // heading difference above which the kart skids
    /**
     * -1 means nitro has not been fired. Firing sets 30 frames and each turbo frame counts down;
     * it then rests at 0, and overheating or damage also force it to 0. update only fires while it
     * is -1, and in this class only resetForLevel sets it back to -1.
     */
    public short turboTimer = -1;
    /**
     * setTuning makes it cruiseSpeed - 64, e.g. -416 when cruiseSpeed is -352; accelerate clamps
     * to it only while turbo runs.
     */
    public short minSpeed; // speed limit while turbo is active
    /**
     * setTuning sets it to 192. It caps reverse speed in brake and is the off-track limit in
     * updateMovement; off track, the accelerate input is skipped once forward speed reaches
     * -speedCap.
     */
    public short speedCap; // speed limit
    public static byte lives;
    public static byte[] savedLives = {3, 3};
    public static int money;
    public static int moneyBase;
    public static int[] savedMoney = {100, 100};
    public static int pointsTotal = 0; //accumulative total score
    public static int scoreBase = 0;
    public static int[] savedPoints = {0, 0};
    /**
     * Slots 0 to 4 are per-type sums from addScore, slot 5 is twice the largest single type-0
     * award, and slot 6 is the sum of all; resetForLevel clears all seven. checkLevelGoal judges
     * level type 4 on slot 0.
     */
    public static int[] pointsByType = {0, 0, 0, 0, 0, 0, 0}; // score by type array
    public static short driftScore = 0; // drift score
    public static short bestDrift = 0; // best drift
    public static short comboScore = 0; // combo score
    public static short bestCombo = 0; // best combo
    /**
     * Index 0 is the power level and index 1 the handling level given to setTuning. Index 2 is the
     * nitro count, spent one per boost in update and capped at 4 by pickups.
     */
    public byte[] upgrades = {0, 0, 0};
    public byte[] upgradesAtStart = {0, 0, 0};
    public int[] prices = {500, 250, 50};
    public byte[] savedLevels = {1, 11};
    public byte[] maxLevels = {1, 11};
    public byte[] savedUpgrades = {0, 0, 0, 0, 0, 0};
    boolean offTrack = false;
    /**
     * Length of the smoke arrays, and in draw also the age at which a particle dies.
     */
    byte particleCount = 6;
    short[] smokeX; // smoke particle x
    short[] smokeY; // smoke particle y
    byte[] smokeLife; // smoke particle life
    byte[] smokeFrames;
    /**
     * Added to each new smoke particle's x and negated after every spawn, so particles alternate 8
     * px to either side.
     */
    byte shakeDir = 8;
    public static byte steerMax = 15; // max turn rate
    public static byte steerStep = 6; // turn rate step
    /**
     * Indexed by speedGear(); setTuning fills both from power and handling. Being static, they are
     * shared by every Kart.
     */
    public static byte[] accelTable = {0, 0, 0};
    public static byte[] brakeTable = {0, 0, 0};
    /**
     * Frame of the damage icon drawn over the kart. At the first draw step only values below 3 are
     * drawn, so the random 3 to 6 chosen while merely damaged hides it there.
     */
    byte smokeFrame = 0;
    boolean lowDamage = false;
    boolean wrecked = false;
    /**
     * engineHeat starts at maxHeat and updateHeat drains it each frame. A cooling station adds
     * coolStep while it is below coolLimit, and the station charge is computed from coolStep /
     * maxHeat.
     */
    final int maxHeat = 100000;
    final int coolLimit = 98000;
    final int coolStep = 5000;
    public final int fullBoost = 128;
    /**
     * Indexed directly by a heading in degrees; rotate can return 360, so an entry at index 360 is
     * needed. computeCorners multiplies an entry by a speed to get a fixed-point step, and
     * updateMovement divides a cosTable entry by 128 to scale speed.
     */
    public static final int[] sinTable = {0, 2, 4, 6, 8, 11, 13, 15, 17, 20, 22, 24, 26, 28, 30, 33, 35, 37, 39, 41, 43, 45,
            47, 50, 52, 54, 56, 58, 60, 62, 63, 65, 67, 69, 71, 73, 75, 77, 78, 80, 82, 83, 85, 87, 88, 90, 92, 93, 95,
            96, 98, 99, 100, 102, 103, 104, 106, 107, 108, 109, 110, 111, 113, 114, 115, 116, 116, 117, 118, 119, 120,
            121, 121, 122, 123, 123, 124, 124, 125, 125, 126, 126, 126, 127, 127, 127, 127, 127, 127, 127, 128, 127,
            127, 127, 127, 127, 127, 127, 126, 126, 126, 125, 125, 124, 124, 123, 123, 122, 121, 121, 120, 119, 118,
            117, 116, 116, 115, 114, 113, 111, 110, 109, 108, 107, 106, 104, 103, 102, 100, 99, 98, 96, 95, 93, 92, 90,
            88, 87, 85, 83, 82, 80, 78, 77, 75, 73, 71, 69, 67, 65, 63, 62, 60, 58, 56, 54, 52, 50, 47, 45, 43, 41, 39,
            37, 35, 33, 30, 28, 26, 24, 22, 20, 17, 15, 13, 11, 8, 6, 4, 2, 0, -2, -4, -6, -8, -11, -13, -15, -17, -20,
            -22, -24, -26, -28, -30, -33, -35, -37, -39, -41, -43, -45, -47, -50, -52, -54, -56, -58, -60, -62, -64,
            -65, -67, -69, -71, -73, -75, -77, -78, -80, -82, -83, -85, -87, -88, -90, -92, -93, -95, -96, -98, -99,
            -100, -102, -103, -104, -106, -107, -108, -109, -110, -111, -113, -114, -115, -116, -116, -117, -118, -119,
            -120, -121, -121, -122, -123, -123, -124, -124, -125, -125, -126, -126, -126, -127, -127, -127, -127, -127,
            -127, -127, -128, -127, -127, -127, -127, -127, -127, -127, -126, -126, -126, -125, -125, -124, -124, -123,
            -123, -122, -121, -121, -120, -119, -118, -117, -116, -116, -115, -114, -113, -111, -110, -109, -108, -107,
            -106, -104, -103, -102, -100, -99, -98, -96, -95, -93, -92, -90, -88, -87, -85, -83, -82, -80, -78, -77,
            -75, -73, -71, -69, -67, -65, -64, -62, -60, -58, -56, -54, -52, -50, -47, -45, -43, -41, -39, -37, -35,
            -33, -30, -28, -26, -24, -22, -20, -17, -15, -13, -11, -8, -6, -4, -2, 0};
    /**
     * Read with the same angle as sinTable in computeCorners, giving the x part of each step.
     */
    public static final int[] cosTable = {128, 127, 127, 127, 127, 127, 127, 127, 126, 126, 126, 125, 125, 124, 124, 123,
            123, 122, 121, 121, 120, 119, 118, 117, 116, 116, 115, 114, 113, 111, 110, 109, 108, 107, 106, 104, 103,
            102, 100, 99, 98, 96, 95, 93, 92, 90, 88, 87, 85, 83, 82, 80, 78, 77, 75, 73, 71, 69, 67, 65, 64, 62, 60,
            58, 56, 54, 52, 50, 47, 45, 43, 41, 39, 37, 35, 33, 30, 28, 26, 24, 22, 20, 17, 15, 13, 11, 8, 6, 4, 2, 0,
            -2, -4, -6, -8, -11, -13, -15, -17, -20, -22, -24, -26, -28, -30, -33, -35, -37, -39, -41, -43, -45, -47,
            -50, -52, -54, -56, -58, -60, -62, -63, -65, -67, -69, -71, -73, -75, -77, -78, -80, -82, -83, -85, -87,
            -88, -90, -92, -93, -95, -96, -98, -99, -100, -102, -103, -104, -106, -107, -108, -109, -110, -111, -113,
            -114, -115, -116, -116, -117, -118, -119, -120, -121, -121, -122, -123, -123, -124, -124, -125, -125, -126,
            -126, -126, -127, -127, -127, -127, -127, -127, -127, -128, -127, -127, -127, -127, -127, -127, -127, -126,
            -126, -126, -125, -125, -124, -124, -123, -123, -122, -121, -121, -120, -119, -118, -117, -116, -116, -115,
            -114, -113, -111, -110, -109, -108, -107, -106, -104, -103, -102, -100, -99, -98, -96, -95, -93, -92, -90,
            -88, -87, -85, -83, -82, -80, -78, -77, -75, -73, -71, -69, -67, -65, -64, -62, -60, -58, -56, -54, -52,
            -50, -47, -45, -43, -41, -39, -37, -35, -33, -30, -28, -26, -24, -22, -20, -17, -15, -13, -11, -8, -6, -4,
            -2, 0, 2, 4, 6, 8, 11, 13, 15, 17, 20, 22, 24, 26, 28, 30, 33, 35, 37, 39, 41, 43, 45, 47, 50, 52, 54, 56,
            58, 60, 62, 64, 65, 67, 69, 71, 73, 75, 77, 78, 80, 82, 83, 85, 87, 88, 90, 92, 93, 95, 96, 98, 99, 100,
            102, 103, 104, 106, 107, 108, 109, 110, 111, 113, 114, 115, 116, 116, 117, 118, 119, 120, 121, 121, 122,
            123, 123, 124, 124, 125, 125, 126, 126, 126, 127, 127, 127, 127, 127, 127, 127, 128};
    /**
     * Heading the body points at, in degrees 0 to 360; updateMovement derives the sprite frame
     * from it each step.
     */
    public static short targetHeading = 90;
    /**
     * Follows targetHeading by at most 15 degrees a frame at the end of updateMovement.
     */
    public static short smoothHeading = 90;
    /**
     * Direction the kart actually moves in. It equals targetHeading while gripping and lags behind
     * it while skidding.
     */
    public static short travelDirection = 90;
    /**
     * Ring size in points. trailPoints holds 4 shorts per point; xSlot and ySlot pick the side
     * (first or second pair) and the coordinate, giving index point * 4 + side * 2 + coord.
     */
    byte trailLength = 20;
    byte xSlot = 0;
    byte ySlot = 1;
    short trailPoints[] = null; // drift mark position array
    byte trailHead = 0; // last point
    byte trailTail = 0; // first point
    /**
     * Bits 1 and 2 steer, bit 4 accelerates, bit 8 brakes, and 0x10 fires nitro. Any nonzero value
     * lets update process input.
     */
    public static byte inputMask = 0;
    public GameScreen owner;
    /**
     * Starts at maxHeat and only falls while driving. At 0 the engine is overheated, which blocks
     * acceleration, cancels turbo and stalls the kart once it stops.
     */
    int engineHeat;
    /**
     * Acts as the kart's health: takeDamage subtracts, repair adds 12 a step up to 1000, below 300
     * smoke shows, and at 0 the kart is wrecked and update ignores input.
     */
    public short fuel;
    boolean stalled = false;
    boolean crashSoundPlayed = false;
    boolean exploding = false;
    boolean airborne = false;
    /**
     * Corner 1 to 6 that last hit a wall or decoration, or -1. update uses it to choose the
     * direction of the standstill nudge, and resolveWallCollision uses it to choose the deflection
     * side.
     */
    byte blockedCorner;
    /**
     * Per-frame turn applied to targetHeading. It ramps by steerStep while a steer bit is held and
     * returns to 0 without input.
     */
    public short steerAngle = 0;
    public boolean reversing = false;
    public static short arrowDir = 0;
    boolean decelerating = false;
    byte explodeCounter = 0;
    boolean trailPending = false;
    boolean trailActive = false;
    /**
     * Forced rotation still to apply, in degrees; updateMovement spends at most spinLimit of it
     * per frame.
     */
    public static short spinVelocity = 0;
    final byte lapCount = 7;
    /**
     * Seven sample points of the kart outline. 0 is the origin offset from the centre, 1 to 4 come
     * from frame values, 5 is the midpoint of 2 and 3, and 6 is the midpoint of 1 and 4. The
     * collision loops test only 1 to 6.
     */
    int[] cornerX = {0, 0, 0, 0, 0, 0, 0};
    int[] cornerY = {0, 0, 0, 0, 0, 0, 0};
    /**
     * Candidate position from the last computeCorners call, in fixed point (posX2) and in whole
     * pixels (cellX); updateMovement commits whichever candidate was computed last.
     */
    int posX2;
    int posY2;
    short cellX;
    short cellY;
    public static short spinLimit = 0;
    public final byte turnRate = 2;
    /**
     * Counts frames over the off-track limit, and a correction runs when it passes 2. It is reset
     * to 2 on track, so the first over-limit frame off track acts at once.
     */
    public byte stuckCounter = 2; // stuck counter
    public byte stabilityTimer = 2;
    /**
     * Slide strength set from speed on touching a kind-13 item. It decays by 20 a frame and is
     * paid once into comboScore and spinVelocity.
     */
    public short slideAmount = 0;
    boolean sliding = false;
    boolean slideApplied = false;
    /**
     * Degrees travelDirection swings per frame while skidding; tightTurn is used instead during a
     * slide. setTuning derives both from handling.
     */
    short turnAngle = 7;
    short tightTurn = 3;
    /**
     * Off-track speed limit while turbo runs; setTuning sets it to 224.
     */
    public short nitroSpeed = 0;
    public final byte accelDir = 1;
    public final byte brakeDir = 0;
    public final byte maxSpin = 2;
    public final byte driftLevel = 3;
    public String popupText; // text to be displayed
    /**
     * [0] x and [1] y in world pixels, [2] frames left, [3] RGB colour. Only resetForLevel
     * allocates the array.
     */
    public int[] popupData; // position, duration and color
    public final byte popupFrames = 20;
    public final boolean isPlayer = true;
    public final boolean isCpu = false;
    public final boolean isVisible = true;
    public static byte steerSpeed = 7;
    /**
     * When false at the finish, checkLevelGoal reports 3 or 5 instead of 0. resetForLevel turns it
     * on for level types 0, 3 and 6 and for type 2 outside level 6; picking up certain items turns
     * it on too.
     */
    public static boolean sirenOn = false;
    /**
     * Set while the kart uses a station; update charges repairSteps and coolingSteps once the kart
     * moves again.
     */
    public static boolean chargePending = false;
    public static short repairSteps = 0;
    public static short coolingSteps = 0;
    public static boolean showTimer = false; // true = show timer
    boolean finished = false;
    /**
     * Set to 30 when the kart is wrecked. draw counts it down to 1, and update ends the race with
     * code 2 when it reads 1 and the kart has stopped.
     */
    public short respawnTimer = 0;
    /**
     * Set by takeDamage. It blocks drift points until the kart grips again or stops while
     * spinning.
     */
    public boolean recentlyHit = false;
    boolean blinking = false;
    boolean needsRedraw = false;
    boolean damaged = false;
    byte iconFrame = 0;
    /**
     * Number of points that addTrailPoint keeps the tail behind the head.
     */
    public byte trailSpacing = 7;

    /**
     * Allocates the trail ring (4 shorts per point) and the smoke arrays, and marks every smoke
     * slot dead with -1 so that draw can find a free one. popupData is left for resetForLevel.
     */
    public Kart(byte kind, GameScreen owner) {
        super(kind, (byte) (kind - 1), (short) 0, (short) 0);
        this.owner = owner;
        trailPoints = new short[trailLength * 4];
        smokeX = new short[particleCount];
        smokeY = new short[particleCount];
        smokeLife = new byte[particleCount];
        smokeFrames = new byte[particleCount];
        for(byte i = 0; i < particleCount; i++) {
            smokeLife[i] = -1; // smoke dead
        }
    }

    //reset player data before new level is loaded
    public void resetForLevel(short startX, short startY, short startAngle) {
        // Restarts the pre-race countdown and the race clock; checkLevelGoal holds raceStart at
        // nowMillis while the countdown is above 0.
        GameScreen.countdown = 20;
        GameScreen.raceStart = GameScreen.nowMillis;
        speed = 0;
        super.direction = startAngle;
        travelDirection = super.direction;
        targetHeading = super.direction;
        smoothHeading = startAngle;
        super.posX = startX;
        super.posY = startY;
        super.startX = startX;
        super.startY = startY;
        // The fixed-point copies carry 13 fractional bits, so pixel 100 becomes 819200.
        super.fixedY = super.startY << 13;
        super.fixedX = super.startX << 13;
        visible = 1;
        trailHead = 0;
        lowDamage = false;
        wrecked = false;
        fuel = 1000;
        engineHeat = maxHeat;
        trailActive = false;
        driftScore = 0;
        bestDrift = 0;
        comboScore = 0;
        bestCombo = 0;
        crashSoundPlayed = false;
        stalled = false;
        turboTimer = -1;
        // Every trail point starts at the spawn, so drawTrail never links to stale points from the
        // previous level.
        for(byte i = 0; i < trailLength; i++) {
            trailPoints[i * 4 + xSlot * 2 + xSlot] = super.posX;
            trailPoints[i * 4 + xSlot * 2 + ySlot] = super.posY;
            trailPoints[i * 4 + ySlot * 2 + xSlot] = super.posX;
            trailPoints[i * 4 + ySlot * 2 + ySlot] = super.posY;
        }
        exploding = false;
        sirenOn = false;
        // && binds tighter than ||, so the level != 6 test applies only to type 2.
        if(GameScreen.levelTypes[GameScreen.levelIndex] == 0 || GameScreen.levelTypes[GameScreen.levelIndex] == 6 || GameScreen.levelTypes[GameScreen.levelIndex] == 3 || GameScreen.levelTypes[GameScreen.levelIndex] == 2 && GameScreen.level != 6) {
            sirenOn = true;
        }
        finished = false;
        // 255 stored in a byte is -1.
        resultCode = (byte) 255;
        repairSteps = 0;
        coolingSteps = 0;
        chargePending = false;
        slipLimit = 8;
        towed = null;
        towing = false;
        for(byte i = 0; i < 7; i++) {
            pointsByType[i] = 0; // clear score
        }
        explodeCounter = 0;
        pauseTime = 0L;
        // A fresh array also clears any popup left over from the last level.
        popupData = new int[4];
    }

    //sets start values for new game
    public void newGame() {
        lives = 3;
        money = 100;
        fuel = 1000;
        pointsTotal = 0;
        engineHeat = maxHeat;
        upgrades[0] = 0;
        upgrades[1] = 0;
        upgrades[2] = 0;
    }

    //sets start values with the upgrades of the car chosen for a single race
    public void newGameWithCar() {
        // Same as newGame, except that all three upgrade slots, the nitro count included, take
        // chosenCar.
        lives = 3;
        money = 100;
        fuel = 1000;
        pointsTotal = 0;
        engineHeat = maxHeat;
        upgrades[0] = GameScreen.chosenCar;
        upgrades[1] = GameScreen.chosenCar;
        upgrades[2] = GameScreen.chosenCar;
    }

    //overheat logic
    public void updateHeat() {
        // The drain grows with speed: at speed -352, -352 >> 2 is -88, so 89 units go per frame
        // and a full engine lasts about 1124 frames.
        engineHeat -= Math.abs(speed >> 2) + 1;
        // Overheated: the crash sound plays once per overheat, turbo stops, and the kart coasts
        // down by 1 a frame until it is under 32, then halts. stalled is set only once speed is
        // already 0.
        if(engineHeat < 0) {
            engineHeat = 0;
            if(turboTimer > 0) turboTimer = 0;
            if(!crashSoundPlayed) {
                GameScreen.playSound((byte) 10);
                crashSoundPlayed = true;
            }
            if(speed != 0) {
                if(speed > 0) speed--;
                else if(speed < 0) speed++;
                if(Math.abs(speed) < 32) speed = 0;
            } else { stalled = true; }
        } else { crashSoundPlayed = false; stalled = false; }
    }

    //count actors in state 2 or 5 and collide each of them
    public byte collectTargets() {
        byte count = 0;
        // Scans actor slots 0 to 10; every actor in state 2 or 5 is passed to stunActor and
        // counted. Callers turn the count into a 500-point bonus or a 10-money penalty per actor.
        for(short i = 0; i < 11; i++) {
            if(GameScreen.actors[i] != null)
                if(GameScreen.actors[i].state == 2 || GameScreen.actors[i].state == 5) {
                    count++;
                    GameScreen.stunActor(GameScreen.actors[i], null);
                }
        }
        return count;
    }

    //control logic
    public void update() {
        decelerating = false;
        boolean hasInput = false;
        // Input is ignored once the kart is finished, wrecked (fuel 0) or exploding, and steering
        // then drops to 0.
        if(!finished && inputMask != 0 && fuel > 0 && !exploding) {
            // Accelerate bit. With a working engine it is skipped off track at a forward speed of
            // speedCap or more. Overheated, it only acts while reversing, where accelerate slows
            // the kart.
            if((inputMask & 4) > 0) {
                if(engineHeat > 0) {
                    if(offTrack && speed <= -speedCap) ;
                    else accelerate();
                } else if(speed > 0) accelerate();
            } else if((inputMask & 8) > 0) {
                // Brake bit, ignored once reversing is set. When braking takes forward motion to 0
                // or past it, speed is pinned at 0 and reversing is set, so the frame ends at a
                // standstill instead of rolling backwards. Overheated, braking only slows forward
                // motion.
                if(engineHeat > 0) {
                    if(!reversing) {
                        boolean wasForward = false;
                        if(speed < 0) wasForward = true;
                        if(offTrack && speed >= speedCap) ;
                        else brake();
                        if(speed >= 0 && wasForward) {
                            speed = 0;
                            reversing = true;
                        }
                    }
                } else if(speed < 0) brake();
            }
            // Steering from near standstill needs some motion, so the speed jumps to 32. A last
            // blocked corner of 1 or 2 starts the kart backwards; any other value starts it
            // forwards.
            if(engineHeat > 0 && Math.abs(speed) < 16 && ((inputMask & 1) > 0 || (inputMask & 2) > 0) && (inputMask & 8) == 0) {
                if(blockedCorner != 1 && blockedCorner != 2) speed = -32;
                else speed = 32;
            }
            // Which bit lowers steerAngle depends on the sign of speed, so the controls swap in
            // reverse. A held bit first zeroes any opposite steer, then adds steerStep while under
            // steerMax: with step 6 and max 15 it goes 6, 12, 18 and stops.
            if(speed < 0 && (inputMask & 2) > 0 || speed > 0 && (inputMask & 1) > 0) {
                hasInput = true;
                if(steerAngle > 0) steerAngle = 0;
                else if(steerAngle > -steerMax) steerAngle -= steerStep;
            } else if(speed < 0 && (inputMask & 1) > 0 || speed > 0 && (inputMask & 2) > 0) {
                hasInput = true;
                if(steerAngle < 0) steerAngle = 0;
                else if(steerAngle < steerMax) steerAngle += steerStep;
            }
            // Nitro needs a stored charge, an unfired turbo (-1), a working engine and a kart that
            // is not reversing; it lasts 30 frames.
            if((inputMask & 0x10) > 0 && upgrades[2] > 0 && turboTimer == -1 && engineHeat > 0 && speed <= 0) {
                upgrades[2]--;
                turboTimer = 30;
                GameScreen.playSound((byte) 11); // use nitro sound
            }
            if(!hasInput) steerAngle = 0;
        } else steerAngle = 0;
        // Without control the kart coasts to 0: brake slows forward motion, accelerate slows
        // reverse motion, and any overshoot past zero is clipped.
        if(exploding || finished || fuel <= 0) {
            if(speed < 0) {
                brake();
                if(speed > 0) speed = 0;
            }
            if(speed > 0) {
                accelerate();
                if(speed < 0) speed = 0;
            }
            // Once stopped, the pending ending is handled. A finish reports resultCode, a wreck
            // waits for draw to count respawnTimer down to 1, and an explosion runs its 21-frame
            // sequence.
            if(speed == 0) {
                if(finished) owner.endRace(resultCode);
                else if(fuel <= 0) {
                    if(respawnTimer == 1) {
                        respawnTimer = 0;
                        owner.endRace((byte) 2);
                    }
                } else if(exploding) {
                    // First stopped frame of an explosion: 10 money per targeted actor is lost
                    // (scaled by levelTier in addMoney), one of three messages appears, and a
                    // negative balance ends the race with code 6.
                    if(explodeCounter == 0) {
                        addMoney(collectTargets() * -10);
                        GameScreen.showMessage(GameScreen.getText(26 + Math.abs(GameScreen.random.nextInt()) % 3));
                        if(money < 0) owner.endRace((byte) 6);
                    }
                    explodeCounter++;
                    // After 21 frames every actor in state 2 is released into state 3 with
                    // cruiseSpeed -224, and the explosion ends.
                    if(explodeCounter > 20) {
                        for(short i = 0; i < 11; i++) {
                            if(GameScreen.actors[i] != null && GameScreen.actors[i].state == 2) {
                                GameScreen.actors[i].stunned = true;
                                GameScreen.actors[i].turnTargetX = 0;
                                GameScreen.actors[i].turning = false;
                                GameScreen.actors[i].state = 3;
                                GameScreen.actors[i].cruiseSpeed = -224;
                            }
                        }
                        exploding = false;
                        explodeCounter = 0;
                        GameScreen.stepIndex = 0;
                    }
                }
            }
        }

        // Turbo forces acceleration every frame, whatever the input.
        if(turboTimer > 0) {
            accelerate();
            turboTimer--;
        } else {
            // Past top forward speed the kart eases back by 2 a frame; from the turbo limit -416
            // back to cruiseSpeed -352 takes 32 frames.
            if(Math.abs(speed) > Math.abs(super.cruiseSpeed)) speed += 2;
        }
        if(chargePending)
            if(speed != 0) {
                // Settles station use once the kart moves off. Example: 10 repair steps cost 10 *
                // 12 * 40 / 1000 = 4 (integer division), and each cooling step costs 5000 * 20 /
                // 100000 = 1. addMoney then applies levelTier.
                addMoney(-(repairSteps * 12 * 40 / 1000));
                addMoney(-(coolingSteps * coolStep * 20 / maxHeat));
                chargePending = false;
                repairSteps = 0;
                coolingSteps = 0;
            }
        // Movement runs before heat, so the heat drain uses the speed left after collisions.
        updateMovement();
        updateHeat();
        // Gives 50 silent type-4 points for every frame spent exactly at minSpeed; accelerate pins
        // speed there only while turbo runs.
        if(speed == minSpeed) addScore(50, (byte) 4);
    }

    byte findBlockedCorner() {
        // isBlocked recomputes offTrack during this scan, so it reflects only the corners examined
        // before the first blocked one.
        offTrack = false;
        for(byte i = 1; i < 7; i++)
            if(isBlocked(cornerX[i], cornerY[i])) return i;
        // Next, each decoration with visible == 1 blocks a corner lying strictly inside its box,
        // which starts at posX, posY and spans frame values 2 and 3.
        for(int j = 0; j < GameScreen.decorCount; j++) {
            Sprite deco = (Sprite) GameScreen.decorations.elementAt(j);
            for(byte i = 1; i < 7; i++)
                if(deco.visible == 1 && cornerY[i] > deco.posY && cornerY[i] < deco.posY + Sprite.getFrameValue(deco.kind, (byte) 0, (byte) 3) && cornerX[i] > deco.posX && cornerX[i] < deco.posX + Sprite.getFrameValue(deco.kind, (byte) 0, (byte) 2))
                    return i;
        }
        return -1;
    }

    public boolean isBlocked(int x, int y) {
        // Anything outside the map counts as a wall.
        if(y < GameScreen.mapHeightPx && y >= 0 && x < GameScreen.mapWidthPx && x >= 0) {
            byte tile = GameScreen.getTile(GameScreen.tileAt(x, y));
            // A negative tile id is ground that sets offTrack without blocking; a tile whose
            // solidFlags entry is 32 blocks.
            if(tile >= 0) {
                if(GameScreen.solidFlags[tile] == 32) return true;
            } else
                offTrack = true;
            return false;
        } else return true;
    }

    short checkActorCollision() {
        short impact = 0;
        Sprite hitActor = null;
        byte i;
        // i is kept after the loop, and the spin code below uses it to pick the spin direction
        // from the corner that hit.
        for(i = 1; i < 7; i++) {
            hitActor = GameScreen.findHitActor(this, cornerX[i], cornerY[i]);
            if(hitActor != null) break;
        }
        if(hitActor != null) {
            short dirToActor = GameScreen.directionTo(hitActor.posX, hitActor.posY, super.posX, super.posY);
            // When reversing (speed > 0), the facing used for the tests is travelDirection turned
            // by 180.
            short heading = travelDirection;
            if(this.speed > 0) heading = rotate(travelDirection, 180);
            // sameWay is true when the actor's direction is within 90 degrees of that facing.
            boolean sameWay = Math.abs(angleDiff(heading, hitActor.direction)) < 90;
            int angIncr = -90;
            boolean overlapping = true;
            short step = 0;
            // Search for a nearby spot clear of the hit actor. Each step tries, in this order,
            // less speed straight ahead (0), more speed straight ahead (180), and less speed
            // turned +90 and -90, each 64 units further. It gives up after 32 steps. Spots faster
            // than the top speed |cruiseSpeed| are skipped.
            while(overlapping && step < 32) {
                switch(angIncr) {
                    case -90:
                        step++;
                        angIncr = 0;
                        break;
                    case 0:
                        angIncr = 180;
                        break;
                    case 90:
                        angIncr = -90;
                        break;
                    case 180:
                        angIncr = 90;
                        break;
                }
                int testSpeed;
                short testDir;
                if(angIncr == 180) {
                    testSpeed = this.speed + step * 64;
                    testDir = travelDirection;
                } else {
                    testSpeed = this.speed - step * 64;
                    testDir = rotate(travelDirection, angIncr);
                }
                // Each spot within the speed limit goes through computeCorners, which overwrites
                // posX2 and posY2. The last spot tried is therefore the candidate that
                // updateMovement commits, clear or not.
                if(Math.abs(testSpeed) <= Math.abs(super.cruiseSpeed)) {
                    computeCorners(testSpeed, testDir);
                    overlapping = false;
                    for(byte j = 1; j < 7; j++) {
                        // A spot is clear when pointInBox finds none of corners 1 to 6 inside the
                        // actor's bodyBox.
                        if(!GameScreen.pointInBox(cornerX[j], cornerY[j], hitActor.bodyBox, hitActor.heading)) continue;
                        overlapping = true;
                        break;
                    }
                }
            }

            // Three outcomes. If the actor lies ahead along the heading, both are pushed by 32 and
            // 64 units. If the two only face the same way, the kart is slowed by 64 and the actor
            // given 64. In a head-on hit the kart bounces back at a quarter of its speed and the
            // actor's targetSpeed is cleared.
            boolean actorAhead = Math.abs(angleDiff(heading, dirToActor)) < 90;
            if(actorAhead) {
                impact = (short) Math.abs(this.speed);
                if(this.speed < 0) this.speed -= 32;
                else this.speed += 32;
                hitActor.speed += 64;
            } else if(sameWay) {
				impact = (short)Math.abs(speed >> 2);
				if(speed < 0) { speed += 64; }
				else { speed -= 64; }
				hitActor.speed -= 64;
			} else {
				impact = (short)(Math.abs(speed) + Math.abs(hitActor.speed));
				speed = (short)(-(speed >> 2));
				hitActor.targetSpeed = 0;
			}
			// A kart that is not airborne is spun by the hit: corners 1, 4 and 6 give positive
			// spin, and 2, 3 and 5 negative. The size comes from the speed left after the outcome;
			// a head-on bounce from -352 leaves 88, 88 / 32 = 2, << 4 = 32, capped to 30, spent 12
			// a frame.
			if(!airborne) {
				if(i == 4 || i == 1 || i == 6) {
					spinVelocity = (short)Math.abs((speed / 32) << 4);
					if(spinVelocity > 30) { spinVelocity = 30; }
					spinLimit = 12;
				}
				if(i == 3 || i == 2 || i == 5) {
					spinVelocity = (short)(-Math.abs((speed / 32) << 4));
					if(spinVelocity < -30) { spinVelocity = -30; }
					spinLimit = 12;
				}
			}
        }
        return impact;
    }

    /**
     * Returns true when any corner at the new position hits a wall tile or a visible
     * decoration. The speed is then stepped toward zero in units of 32 until the kart fits. After
     * that the kart tries one 24-step sprite angle either side of the current one, and if both are
     * blocked it keeps the original angle.
     */
    boolean resolveWallCollision() {
        // fitSpeed is shortened toward 0 until the current facing fits. Here reverse only means
        // speed is 0 or positive, so 32 is subtracted instead of added.
        int fitSpeed = this.speed;
        boolean reverse = fitSpeed >= 0;
        // Tests the candidate that updateMovement computed just before this call.
        byte corner = findBlockedCorner();
        if(corner >= 0) {
            trailActive = true;
            boolean stepping = true;
            blockedCorner = corner;
            moveForward(fitSpeed);
            corner = findBlockedCorner();
            // Example: a fitSpeed of 100 tries 68, 36 and 4, then -28, which is clipped to 0 and
            // ends the search.
            while(corner >= 0 && stepping) {
                if(reverse) {
                    fitSpeed -= 32;
                    if(fitSpeed <= 0) {
                        fitSpeed = 0;
                        stepping = false;
                    }
                } else {
                    fitSpeed += 32;
                    if(fitSpeed >= 0) {
                        fitSpeed = 0;
                        stepping = false;
                    }
                }
                blockedCorner = corner;
                if(fitSpeed != 0) {
                    moveForward(fitSpeed);
                    corner = findBlockedCorner();
                }
            }
            // Then probes the next sprite angle at full speed along that angle's heading. The
            // second probe steps two back, to one below the original, and the third adjustment
            // restores the original angle.
            super.angle = (byte) ((super.angle + 1) % 24);
            computeCorners(this.speed, Sprite.toDegrees(super.angle));
            if(findBlockedCorner() >= 0) {
                super.angle = (byte) ((super.angle + 24 - 2) % 24);
                computeCorners(this.speed, Sprite.toDegrees(super.angle));
                if(findBlockedCorner() >= 0) {
                    super.angle = (byte) ((super.angle + 1) % 24);
                    // No fit at the original facing either, so an escape is sought along 0, 90,
                    // 180 or 270 degrees.
                    if(fitSpeed == 0) {
                        short freeHeading = -1;
                        boolean wasReverse = this.speed > 0;
                        this.speed = 0;
                        // Speed grows by 64 a round, keeping the sign the kart had, while it is
                        // within twice |cruiseSpeed|; with cruiseSpeed -352 that is at most 12
                        // rounds, the last at 768. Within a round the clear probe closest to
                        // targetHeading wins.
                        while(freeHeading == -1 && Math.abs(this.speed) <= Math.abs(super.cruiseSpeed << 1)) {
                            if(wasReverse) this.speed += 64;
                            else this.speed -= 64;
                            int bestDiff = 360;
                            for(short probe = 0; probe <= 270; probe += 90) {
                                int diff = Math.abs(angleDiff(targetHeading, probe));
                                if(diff < bestDiff) {
                                    // moveForward reads travelDirection, so the probe direction is
                                    // swapped in and then restored.
                                    short savedDirection = travelDirection;
                                    travelDirection = probe;
                                    moveForward(this.speed);
                                    travelDirection = savedDirection;
                                    if(findBlockedCorner() < 0) {
                                        bestDiff = diff;
                                        freeHeading = probe;
                                    }
                                }
                            }

                        }
                        // The escape move stays in posX2 and posY2 either way. travelDirection
                        // keeps the probe only if its sprite angle matches the kart's, and then
                        // targetHeading takes it too; speed ends at 0.
                        if(freeHeading != -1) {
                            short savedDirection = travelDirection;
                            travelDirection = freeHeading;
                            moveForward(this.speed);
                            if(Sprite.toDirection(travelDirection) != super.angle) travelDirection = savedDirection;
                            else targetHeading = travelDirection;
                        } else {
                            // moveForward(0) puts the candidate back on the current position.
                            moveForward(0);
                        }
                        this.speed = 0;
                    } else {
                        // Deflection in degrees is proportional to the share of top speed.
                        // Example: speed -352 with cruiseSpeed -352 turns the kart by 99 degrees, and
                        // half that speed turns it by 49.
                        short deflection = (short)((this.speed * 99) / super.cruiseSpeed);
                        // Corners 1, 4 and 6 deflect one way, and 2, 3 and 5 the other.
                        switch(blockedCorner) {
                            case 1:
                            case 4:
                            case 6:
                                travelDirection = rotate(travelDirection, deflection);
                                break;
                            case 2:
                            case 3:
                            case 5:
                                travelDirection = rotate(travelDirection, -deflection);
                                break;
                        }
						// Bounces back at half speed, while the position uses the fitted distance.
						speed = (short)(-(speed >> 1));
                        moveForward(fitSpeed);
                    }
                } else {
                    // A neighbouring sprite angle fits: the body snaps to it and speed halves.
                    targetHeading = Sprite.toDegrees(super.angle);
                    this.speed >>= 1;
                    moveForward(this.speed);
                }
            } else {
                targetHeading = Sprite.toDegrees(super.angle);
                this.speed >>= 1;
                moveForward(this.speed);
            }

            return true;
        } else return false;
    }

    public void moveForward(int val) {
        // Every candidate position goes through here or through computeCorners directly; nothing
        // moves until updateMovement copies posX2 and posY2.
        computeCorners(val, travelDirection);
    }

    //positions are fixed point with 13 fractional bits
    public void computeCorners(int distance, short angle) {
        // Table entries are scaled by 128 and positions carry 13 fraction bits, so a speed of 64
        // against an entry of 128 moves 64 * 128 = 8192 = 1 << 13, one pixel.
        posX2 = super.fixedX + cosTable[angle] * distance;
        posY2 = super.fixedY + sinTable[angle] * distance;
        cellX = (short) (posX2 >> 13);
        cellY = (short) (posY2 >> 13);
        cornerX[0] = cellX - Sprite.getFrameValue(super.kind, super.angle, (byte) 4);
        cornerY[0] = cellY - Sprite.getFrameValue(super.kind, super.angle, (byte) 5);
        cornerX[1] = cornerX[0] + Sprite.getFrameValue(super.kind, super.angle, (byte) 6);
        cornerY[1] = cornerY[0] + Sprite.getFrameValue(super.kind, super.angle, (byte) 7);
        cornerX[2] = cornerX[0] + Sprite.getFrameValue(super.kind, super.angle, (byte) 8);
        cornerY[2] = cornerY[0] + Sprite.getFrameValue(super.kind, super.angle, (byte) 9);
        cornerX[3] = cornerX[0] + Sprite.getFrameValue(super.kind, super.angle, (byte) 10);
        cornerY[3] = cornerY[0] + Sprite.getFrameValue(super.kind, super.angle, (byte) 11);
        cornerX[4] = cornerX[0] + Sprite.getFrameValue(super.kind, super.angle, (byte) 12);
        cornerY[4] = cornerY[0] + Sprite.getFrameValue(super.kind, super.angle, (byte) 13);
        // + binds tighter than >>, so these two points are midpoints.
        cornerX[5] = cornerX[2] + cornerX[3] >> 1;
        cornerY[5] = cornerY[2] + cornerY[3] >> 1;
        cornerX[6] = cornerX[1] + cornerX[4] >> 1;
        cornerY[6] = cornerY[1] + cornerY[4] >> 1;
    }

    public boolean slides(int kartSpeed, int headingDiff) {
        if(sliding) return true;
        // headingDiff >> 1 drops the low bit, so a difference of 1 adds nothing. Example: speed
        // -352 and diff 12 give |-704 * 6| = 4224 > 4000, a skid; diff 10 gives 3520, no skid,
        // though the 3000 added off track tips it.
        int slip = Math.abs((kartSpeed << 1) * (headingDiff >> 1));
        if(offTrack) slip += 3000;
        if(slip > 4000) return true;
        return false;
    }

    public void setTuning(byte power, byte handling) {
        upgrades[0] = power;
        upgrades[1] = handling;
        // Example for power 0, handling 0 and kind not 6: turnAngle 4, tightTurn 1, slipLimit 8,
        // steerStep 6, steerMax 9, cruiseSpeed -352, minSpeed -416, accelTable 5, 2, 1, brakeTable
        // 6, 6, 6.
        turnAngle = (byte) (4 + handling);
        tightTurn = (byte) (turnAngle - 3);
        slipLimit = (byte) (8 + handling - power);
        // + binds tighter than >>, so the sum of handling and power is halved; steerStep stops at
        // 8.
        steerStep = (byte) Math.min(8, 6 + (handling + power >> 1));
        steerMax = (byte) (9 + (handling + power >> 1));
        // Each power level adds 16 to top speed; kind 6 starts from 448 instead of 352.
        if(super.kind == 6) super.cruiseSpeed = (short) (-(448 + (upgrades[0] * 32 >> 1)));
        else super.cruiseSpeed = (short) (-(352 + (upgrades[0] * 32 >> 1)));
        speedCap = 192;
        nitroSpeed = 224;
        minSpeed = (short) (super.cruiseSpeed - 64);
        accelTable[0] = (byte) (5 + power);
        accelTable[1] = (byte) (2 + power);
        accelTable[2] = (byte) (1 + power);
        brakeTable[0] = (byte) (6 + handling);
        brakeTable[1] = (byte) (6 + handling);
        brakeTable[2] = (byte) (6 + handling);
    }

    /**
     * Values are multiplied by levelTier. Type 0 also records twice the value as a best in slot
     * 5. Slot 6 is the running total. Types 3, 4 and 5 add silently, with no popup.
     */
    public void addScore(int value, byte type) {
        if(value == 0) return;
        // Example: value 50 at levelTier 2 adds 100 to pointsTotal and to the type slot.
        value *= GameScreen.levelTier;
        pointsTotal += value;
        // The best is compared after the levelTier scaling.
        if(type == 0 && value * 2 > pointsByType[5]) pointsByType[5] = value * 2;
        pointsByType[type] += value;
        pointsByType[6] += value;
        if(type == 5 || type == 3 || type == 4) return;
        String text;
        if(value > 0) text = "+" + value;
        else text = Integer.toString(value);
        showPopup((byte) 0, text, 0xffff00);
    }

    /**
     * Also multiplied by levelTier. Losses are shown as "-$" followed by the absolute amount.
     */
    public void addMoney(int value) {
        if(value == 0) return;
        // Example: collectTargets returning 3 at levelTier 2 gives -30 * 2 = -60, shown as "-$60".
        value *= GameScreen.levelTier;
        money += value;
        String text;
        if(value > 0) text = "+$" + value;
        else text = "-$" + Math.abs(value);
        showPopup((byte) 0, text, 0xff00);
    }

    public void showPopup(byte type, String text, int color) {
        popupText = text;
        // popupData must already exist, since resetForLevel allocates it. The position is stored
        // in world pixels, and drawPopup subtracts the view offset.
        popupData[2] = popupFrames;
        popupData[0] = super.posX;
        popupData[1] = super.posY;
        popupData[3] = color;
    }

    public boolean updateMovement() {
        // Cleared each frame, so the wall and standstill logic see only this frame's hit.
        blockedCorner = -1;
        // A pending spin turns the body by at most spinLimit a frame. Example: spinVelocity 30
        // with spinLimit 12 turns 12, 12, then the last 6, which also clears slide, drift and
        // airborne. A stopped kart drops its spin at once.
        if(spinVelocity != 0) {
            if(speed != 0) {
                short spinStep;
                if(spinVelocity > spinLimit) {
                    spinStep = spinLimit;
                    spinVelocity -= spinLimit;
                } else if(spinVelocity < -spinLimit) {
                    spinStep = (short) -spinLimit;
                    spinVelocity += spinLimit;
                } else {
                    spinStep = spinVelocity;
                    spinVelocity = 0;
                    slideAmount = 0;
                    driftScore = 0;
                    airborne = false;
                }
                // steerAngleTo may return a wall-safe angle in place of the full step.
                targetHeading = steerAngleTo(targetHeading, spinStep);
            } else {
                spinVelocity = 0;
                slideAmount = 0;
                driftScore = 0;
                recentlyHit = false;
                airborne = false;
            }
        } else airborne = false;
        // The sprite frame follows the body heading before the new turn is tried.
        super.angle = Sprite.toDirection(targetHeading);
        if(speed != 0) {
            // Steering is tried first and is only accepted if it leaves the body within 100
            // degrees of travelDirection.
            short steered = steerAngleTo(targetHeading, steerAngle);
            short diff = angleDiff(travelDirection, steered);
            short turnSize = (short) Math.abs(diff);
            if(turnSize < 100) {
                targetHeading = steered;
                // Past 60 degrees, drift points build each frame: speed -352 adds 12 * 11 = 132,
                // minus 10 while turboTimer is still -1, plus 10 per remaining turbo frame.
                if(turnSize > 60) if(!recentlyHit) driftScore += 12 * Math.abs(speed / 32) + turboTimer * 10;
                // Drift is banked once the body is back within 30 degrees of travel, and only when
                // it is over 20.
                if(turnSize < 30 && driftScore > 0) {
                    if(driftScore > 20) {
                        addScore(driftScore, (byte) 0);
                        if(bestDrift < driftScore) bestDrift = driftScore;
                    }
                    driftScore = 0;
                }
                // Combo points are banked once a slide has ended, and only when they are over 60.
                if(!sliding && comboScore > 0) {
                    if(comboScore > 60) {
                        addScore(comboScore, (byte) 0);
                        if(bestCombo < comboScore) bestCombo = comboScore;
                    }
                    comboScore = 0;
                }
            } else {
                // A turn of 100 degrees or more spins the kart out, unless it is off track and no
                // faster than speedCap. Negating speed and turning travelDirection by 180 keeps
                // the kart moving the same way while its reference flips.
                if(!offTrack || Math.abs(speed) > speedCap) {
                    driftScore = 0;
                    comboScore = 0;
                    speed = (short) (-speed);
                    travelDirection = rotate(travelDirection, 180);
                    // Spin size is |speed| >> 4 plus 80: 352 gives 22 and a spin of 102 in the
                    // sign of diff. Outside a slide, spinLimit becomes at least 25; in a slide,
                    // steering against the spin adds steerAngle * 5 to it.
                    short spin = (short) (Math.abs(speed) >> 4);
                    if(!sliding) spinLimit = (short) Math.max(25, spin);
                    else if((spinVelocity < 0 && steerAngle > 0) || (spinVelocity > 0 && steerAngle < 0)) spinVelocity += steerAngle * 5;
                    spin += 80;
                    if(diff < 0) spinVelocity += -spin;
                    else spinVelocity += spin;
                }
                // Spinning out while airborne triggers the explosion.
                if(airborne) exploding = true;
            }
        }
        short headingDiff = angleDiff(targetHeading, travelDirection);
        // Gripping: travel snaps to the body heading and the skid effects stop.
        if(!slides(speed, headingDiff) && !airborne) {
            travelDirection = targetHeading;
            trailActive = false;
            recentlyHit = false;
            GameScreen.resetSkid();
        } else {
            short diffAbs = (short) Math.abs(headingDiff);
            short turn = headingDiff;
            trailActive = false;
            // A difference above slipLimit is a skid. Travel swings toward the body by turnAngle
            // (tightTurn while sliding), and a slide's strength is paid once into comboScore and
            // into spinVelocity, with the sign set by the side of the skid.
            if(diffAbs > slipLimit) {
                if(!offTrack) GameScreen.playSound((byte) 9);
                trailActive = true;
                short turnDelta;
                if(headingDiff < 0) {
                    if(sliding && !slideApplied) {
                        slideApplied = true;
                        comboScore += slideAmount * Math.abs(speed / 32);
                        spinVelocity += slideAmount;
                    }
                    if(sliding) turnDelta = tightTurn;
                    else turnDelta = turnAngle;
                } else {
                    if(sliding && !slideApplied) {
                        slideApplied = true;
                        comboScore += slideAmount * Math.abs(speed / 32);
                        spinVelocity -= slideAmount;
                    }
                    if(sliding) turnDelta = (short) -tightTurn;
                    else turnDelta = (short) -turnAngle;
                }
                // Speed is multiplied by the cosTable entry at a quarter of the skid angle and
                // divided by 128; a 40 degree skid reads index 10, and integer division truncates
                // toward zero.
                speed = (short) (speed * cosTable[diffAbs >> 2] / 128);
                travelDirection = steerAngleTo(travelDirection, turnDelta);
                // With no steering held, the body also swings back toward travel by steerSpeed a
                // frame, and snaps onto it when closer than that.
                if(steerAngle == 0) {
                    if(headingDiff < 0) {
                        targetHeading = steerAngleTo(targetHeading, (short) -steerSpeed);
                        if(Math.abs(angleDiff(travelDirection, targetHeading)) < steerSpeed) targetHeading = travelDirection;
                    } else {
                        targetHeading = steerAngleTo(targetHeading, (short) steerSpeed);
                        if(Math.abs(angleDiff(travelDirection, targetHeading)) < steerSpeed) targetHeading = travelDirection;
                    }
                }
            } else {
                // Within slipLimit, travel catches the body in one step, subject to the wall check
                // in steerAngleTo.
                GameScreen.resetSkid();
                travelDirection = steerAngleTo(travelDirection, turn);
            }
        }
        // A slide lasts while slideAmount stays at or above 0; 203 losing 20 a frame goes negative
        // on the 11th frame.
        if(sliding) {
            trailActive = true;
            slideAmount -= 20;
            if(slideAmount < 0) {
                if(!offTrack) GameScreen.playSound((byte) 9);
                slideAmount = 0;
                sliding = false;
                slideApplied = false;
            }
        }
        // Candidate at the resulting speed. Walls are resolved first, and actors are checked only
        // when no wall was hit.
        moveForward(speed);
        if(resolveWallCollision()) {
            // Damage uses the speed left after the wall response, which the response usually
            // halves or zeroes.
            takeDamage((short) Math.abs(speed >> 1));
            if(airborne) exploding = true;
        } else {
            short impact = checkActorCollision();
            if(impact > 0) takeDamage(impact);
        }
        // The skid trail also shows while decelerating is set, or while turbo runs below top
        // forward speed.
        if(decelerating || turboTimer > 0 && speed > super.cruiseSpeed) trailActive = true;
        // Off track, drift and combo end. Above speedCap (nitroSpeed under turbo), every third
        // frame applies brake or accelerate to pull speed toward 0.
        if(offTrack) {
            driftScore = 0;
            comboScore = 0;
            GameScreen.resetSkid();
            short limit = this.speedCap;
            if(turboTimer > 0) limit = nitroSpeed;
            if(Math.abs(speed) > limit) {
                stuckCounter++;
                if(stuckCounter > 2) {
                    stuckCounter = 0;
                    if(speed < 0) brake();
                    else accelerate();
                }
            }
        } else stuckCounter = 2;
        // Corners 4 and 3 are recorded every frame as the trail's two tracks.
        addTrailPoint((short) cornerX[4], (short) cornerY[4], (short) cornerX[3], (short) cornerY[3]);
        // Commits whichever candidate was computed last; the collision routines may have replaced
        // the one from moveForward(speed).
        super.fixedX = posX2;
        super.fixedY = posY2;
        super.posX = cellX;
        super.posY = cellY;
        // Drop-off needs the kart towing, stopped within the 20 px box of a kind-7 decoration,
        // with the towed item's start not already within 50 px of it. The item's start becomes the
        // decoration's start 10 px lower, the item appears 5 px beside the kart away from the
        // decoration, and moveBack then walks it home for delivery.
        for(int j = 0; j < GameScreen.decorCount; j++) {
            Sprite deco = (Sprite) GameScreen.decorations.elementAt(j);
            if(deco.kind == 7 && towed != null && speed == 0 && Sprite.touches(deco, super.posX, super.posY, (byte) 20, (byte) 20)
                    && !Sprite.touches(deco, towed.startX, towed.startY, (byte) 50, (byte) 50)) {
                towed.startX = deco.startX;
                towed.startY = (short) (deco.startY + 10);
                towed.posY = super.posY;
                if(super.posX < deco.posX) towed.posX = (short) (super.posX - 5);
                else towed.posX = (short) (super.posX + 5);
                towing = false;
            }
        }
        // Items are only collected while the kart is not wrecked.
        if(fuel > 0) {
            for(int j = 0; j < GameScreen.itemCount; j++) {
                Sprite item = (Sprite) GameScreen.items.elementAt(j);
                switch(item.kind) {
                    case 11:
                    case 12:
                        // Towed items are parked at y -100, so this branch skips them until a
                        // drop-off brings them back onto the map; items marked with angle 6 are
                        // skipped too.
                        if(item.angle != 6 && item.posY > 0) {
                            if(item.state == 0 && Sprite.touches(item, super.posX, super.posY, (byte) 20, (byte) 20)) {
                                // Pickup needs a stopped kart with nothing in tow. attract drags
                                // the item one pixel per axis a frame until it touches.
                                if(speed == 0 && towed == null) {
                                    if(attract(item)) {
                                        // Variants 1, 3, 5, 7 and 11 turn sirenOn on, 2, 4, 6 and
                                        // 8 unlock bonus slots 0 to 3, and 9 and 10 set the nitro
                                        // count to 4.
                                        switch(item.variant) {
                                            case 1:
                                                sirenOn = true;
                                                GameScreen.showMessage(GameScreen.getText(5));
                                                break;
                                            case 2:
                                                GameScreen.showMessage(GameScreen.getText(6) + GameScreen.getText(17));
                                                GameScreen.bonusUnlocked[0] = true;
                                                break;
                                            case 3:
                                                sirenOn = true;
                                                GameScreen.showMessage(GameScreen.getText(7));
                                                break;
                                            case 4:
                                                GameScreen.showMessage(GameScreen.getText(8) + GameScreen.getText(17));
                                                GameScreen.bonusUnlocked[1] = true;
                                                break;
                                            case 5:
                                                sirenOn = true;
                                                GameScreen.showMessage(GameScreen.getText(9));
                                                break;
                                            case 6:
                                                GameScreen.showMessage(GameScreen.getText(10) + GameScreen.getText(17));
                                                GameScreen.bonusUnlocked[2] = true;
                                                break;
                                            case 7:
                                                sirenOn = true;
                                                GameScreen.showMessage(GameScreen.getText(11));
                                                break;
                                            case 8:
                                                GameScreen.showMessage(GameScreen.getText(12) + GameScreen.getText(17));
                                                GameScreen.bonusUnlocked[3] = true;
                                                break;
                                            case 9:
                                            case 10:
                                                GameScreen.showMessage(GameScreen.getText(14));
                                                upgrades[2] = 4;
                                                break;
                                            case 11:
                                                sirenOn = true;
                                                GameScreen.showMessage(GameScreen.getText(15));
                                                break;
                                        }
                                        addScore(1000, (byte) 2);
                                        towed = item;
                                        towing = true;
                                        // y -100 parks the item off the map, and state 1 marks it
                                        // as towed.
                                        item.posY = -100;
                                        item.state = 1;
                                        GameScreen.playSound((byte) 3);
                                    }
                                    break;
                                }
                                // A moving kart that hits the item marks it with angle 6 and loses
                                // 5000 type-2 points.
                                if(hitsActor(item)) {
                                    item.angle = 6;
                                    addScore(-5000, (byte) 2);
                                    GameScreen.showMessage(owner.formatMessage(GameScreen.getText(39), new String[]{GameScreen.getText(41 + (item.variant - 1))}));
                                }
                                break;
                            }
                            // A towed item (state 1) whose walk back has ended is delivered
                            // for 5000 points and removed.
                            boolean moving = moveBack(item);
                            if(item.state == 1 && !moving) {
                                addScore(5000, (byte) 2);
                                GameScreen.playSound((byte) 5);
                                // Each removal decrements j and itemCount together so that the
                                // element sliding into this index is not skipped.
                                GameScreen.items.removeElementAt(j);
                                GameScreen.itemCount--;
                                j--;
                                towed = null;
                            }
                            break;
                        }
                        // Items marked by a hit are removed once their visible flag reaches 0.
                        if(item.angle == 6 && item.visible == 0) {
                            GameScreen.items.removeElementAt(j);
                            GameScreen.itemCount--;
                            j--;
                        }
                        break;
                    case 13:
                        // Touching a kind-13 item starts a slide unless one is already running.
                        if(Sprite.touches(item, super.posX, super.posY, (byte) 0, (byte) 0) && !sliding) {
                            sliding = true;
                            // Example: speed -352 gives 123904 / 610 = 203, and spinLimit becomes
                            // 10 + 203 / 24 = 18.
                            slideAmount = (short) (speed * speed / 610);
                            spinLimit = (short) (10 + slideAmount / 24);
                        }
                        break;
                    case 14: {
                        // Stations only serve a stopped kart: attract drags the station sprite in,
                        // and each frame it touches does one step. When service ends or the kart
                        // is not stopped, moveBack returns the sprite.
                        if(Sprite.touches(item, super.posX, super.posY, (byte) 20, (byte) 20)) {
                            if(speed == 0) {
                                chargePending = true;
                                // A station with direction 100 repairs; any other value cools
                                // the engine. Each step only proceeds if money left after the
                                // running charge stays above zero, and the charge is settled in
                                // update once the kart moves again.
                                if(item.direction == 100) {
                                    // Cost check at levelTier 1: the fourth repair step needs
                                    // money above 4 * 480 / 1000 = 1, while each cooling step adds
                                    // 1 to the charge.
                                    if(fuel < 1000 && money - (repairSteps + 1) * 12 * 40 / 1000 * GameScreen.levelTier > 0) {
                                        if(attract(item)) {
                                            repair();
                                            GameScreen.playSound((byte) 12);
                                            repairSteps++;
                                        }
                                        break;
                                    }
                                    moveBack(item);
                                    break;
                                }
                                stalled = false;
                                // Cooling stops at coolLimit, and stalled is cleared before the
                                // check.
                                if(engineHeat < coolLimit && money - (coolingSteps + 1) * coolStep * 20 / maxHeat * GameScreen.levelTier > 0) {
                                    if(attract(item)) {
                                        coolEngine();
                                        coolingSteps++;
                                        GameScreen.playSound((byte) 13);
                                    }
                                    break;
                                }
                                moveBack(item);
                            }
                            break;
                        }
                        moveBack(item);
                        break;
                    }
                    // Kind 15 adds one nitro, up to 4. Each collected item is removed with j and
                    // itemCount decremented, so the next element is not skipped.
                    case 15:
                        if(Sprite.touches(item, super.posX, super.posY, (byte) 4, (byte) 4)) {
                            if(upgrades[2] < 4) upgrades[2]++;
                            GameScreen.items.removeElementAt(j);
                            GameScreen.itemCount--;
                            j--;
                            GameScreen.playSound((byte) 2);
                        }
                        break;
                    // Kind 16 pays 20 money and 200 silent type-3 points.
                    case 16:
                        if(Sprite.touches(item, super.posX, super.posY, (byte) 4, (byte) 4)) {
                            addMoney(20);
                            addScore(200, (byte) 3);
                            GameScreen.playSound((byte) 0);
                            GameScreen.items.removeElementAt(j);
                            GameScreen.itemCount--;
                            j--;
                        }
                        break;
                    // Kind 17 adds a life.
                    case 17:
                        if(Sprite.touches(item, super.posX, super.posY, (byte) 4, (byte) 4)) {
                            GameScreen.playSound((byte) 1);
                            lives++;
                            GameScreen.items.removeElementAt(j);
                            GameScreen.itemCount--;
                            j--;
                        }
                        break;
                }
            }
        }
        // An overheated kart that has stopped ends the race with code 1.
        if(stalled) owner.endRace((byte) 1);
        // Example: a 40 degree gap closes by 15, then 15, then snaps the last 10.
        short smoothDiff = angleDiff(smoothHeading, targetHeading);
        if(Math.abs(smoothDiff) > 15) {
            if(smoothDiff < 0) smoothHeading = rotate(smoothHeading, -15);
            else smoothHeading = rotate(smoothHeading, 15);
        } else smoothHeading = targetHeading;
        return false;
    }

    /**
     * Slow contact (|speed| < 64) never counts. Within 15 px horizontally the item is nudged one
     * pixel away. The hit box is hitMargin pixels.
     */
    public boolean hitsActor(Sprite other) {
        if(Math.abs(speed) < 64) return false;
        // The nudge runs before the touch test, so the item moves even when no hit is reported.
        if(Math.abs(super.posX - other.posX) < 15) {
            if(super.posX > other.posX) other.posX--;
            else if(super.posX < other.posX) other.posX++;
        }
        if(Sprite.touches(other, super.posX, super.posY, hitMargin, hitMargin)) return true;
        return false;
    }

    public void checkLevelGoal() {
        if(finished) return;
        long timeLeft = 0L;
        // A limit of 0 means no clock. timeLeft then stays 0, so level types 2, 3 and 5 end with
        // code 4 and type 4 is judged at once; those types need a limit.
        if(GameScreen.timeLimits[GameScreen.levelIndex] != 0) {
            showTimer = true;
            // The clock is held still during the countdown.
            if(GameScreen.countdown > 0) GameScreen.raceStart = GameScreen.nowMillis;
            if(pauseTime > 0L) {
                GameScreen.raceStart += GameScreen.nowMillis - pauseTime;
                pauseTime = 0L;
            }
            long elapsed = GameScreen.nowMillis - GameScreen.raceStart;
            GameScreen.menuBuffer.delete(0, GameScreen.menuBuffer.length());
            long shown;
            // A negative limit counts down: -90 after 30.5 s shows 90 - 30 = 60 as "1:00".
            if(GameScreen.timeLimits[GameScreen.levelIndex] < 0) {
                shown = -GameScreen.timeLimits[GameScreen.levelIndex] - elapsed / 1000L;
            } else {
                // A positive limit counts up behind an "11:" prefix; 600 at the start shows 3000
                // seconds as "11:50:00".
                shown = 3600 - GameScreen.timeLimits[GameScreen.levelIndex] + elapsed / 1000L;
                GameScreen.menuBuffer.append("11:");
            }
            GameScreen.menuBuffer.append(shown / 60L);
            GameScreen.menuBuffer.append(":");
            int seconds = (int) (shown % 60L);
            if(seconds < 10) GameScreen.menuBuffer.append("0");
            GameScreen.menuBuffer.append(seconds);
            // timeLeft ignores the sign of the limit.
            timeLeft = Math.abs(GameScreen.timeLimits[GameScreen.levelIndex]) - elapsed / 1000L;
        } else showTimer = false;
        // Level type 3 is driven in reverse: it fails on driving forward faster than 128 and finishes
        // at the top edge (y < 64). Type 5 finishes at the bottom edge instead. Type 4 is judged on
        // type-0 score when time runs out.
        if(GameScreen.levelTypes[GameScreen.levelIndex] == 3) {
            if(speed < -128) owner.endRace((byte) 7);
            else if(speed < 0 && GameScreen.popupIdle) GameScreen.showMessage(GameScreen.getText(35));
            if(super.posY < 64) {
                finished = true;
                resultCode = 0;
            }
            if(timeLeft <= 0L) owner.endRace((byte) 4);
        } else if(GameScreen.levelTypes[GameScreen.levelIndex] == 2) {
            if(timeLeft <= 0L) owner.endRace((byte) 4);
            else if(super.posY < 64) {
                // Type 2 finishing at the top earns 500 type-1 points per targeted actor; without
                // sirenOn the result is 5.
                addScore((short) (collectTargets() * 500), (byte) 1);
                finished = true;
                if(sirenOn) resultCode = 0;
                else resultCode = 5;
            }
        } else if(GameScreen.levelTypes[GameScreen.levelIndex] == 4) {
            // Type 4 passes at 30000 type-0 points and fails with code 8 otherwise.
            if(timeLeft <= 0L) {
                if(pointsByType[0] >= 30000) owner.endRace((byte) 0);
                else owner.endRace((byte) 8);
            }
        } else if(GameScreen.levelTypes[GameScreen.levelIndex] == 5) {
            if(super.posY > GameScreen.mapHeightPx - 64) {
                finished = true;
                addScore((short) (collectTargets() * 500), (byte) 1);
                resultCode = 0;
            }
            if(timeLeft <= 0L) owner.endRace((byte) 4);
        } else if(super.posY < 64) {
            finished = true;
            if(GameScreen.levelTypes[GameScreen.levelIndex] == 1) {
                if(sirenOn) resultCode = 0;
                else resultCode = 5;
            } else if(GameScreen.levelTypes[GameScreen.levelIndex] == 6) {
                if(sirenOn) resultCode = 0;
                else resultCode = 3;
            } else if(sirenOn) resultCode = 0;
            else resultCode = 3;
            addScore((short) (collectTargets() * 500), (byte) 1);
        }
    }

    //pulls the sprite one step towards the kart, true once it touches
    public boolean attract(Sprite item) {
        // Reach on each axis is the larger absolute offset of corner 1 or corner 4 from corner 0.
        byte reachX = (byte) Math.max(Math.abs(Sprite.getFrameValue(super.kind, super.angle, (byte) 6)), Math.abs(Sprite.getFrameValue(super.kind, super.angle, (byte) 12)));
        byte reachY = (byte) Math.max(Math.abs(Sprite.getFrameValue(super.kind, super.angle, (byte) 7)), Math.abs(Sprite.getFrameValue(super.kind, super.angle, (byte) 13)));
        if(Sprite.touches(item, super.posX, super.posY, reachX, reachY)) return true;
        // Otherwise the item moves one pixel per axis toward the kart.
        if(super.posX > item.posX) item.posX++;
        else if(super.posX < item.posX) item.posX--;
        if(super.posY > item.posY) item.posY++;
        else if(super.posY < item.posY) item.posY--;
        return false;
    }

    //moves the sprite one step back to its start position, true while it moved
    public boolean moveBack(Sprite item) {
        // Moves one pixel per axis per call. false means the item is already at its start, which
        // updateMovement treats as the delivery moment for towed items.
        boolean moved = false;
        if(item.startX > item.posX) {
            item.posX++;
            moved = true;
        } else if(item.startX < item.posX) {
            item.posX--;
            moved = true;
        }
        if(item.startY > item.posY) {
            item.posY++;
            moved = true;
        } else if(item.startY < item.posY) {
            item.posY--;
            moved = true;
        }
        return moved;
    }

    public boolean coolEngine() {
        // Each station step adds 5000, and the return value reports that maxHeat was reached.
        engineHeat += coolStep;
        if(engineHeat > maxHeat) {
            engineHeat = maxHeat;
            return true;
        }
        return false;
    }

    public void repair() {
        // At 12 per step, a wreck at 0 needs 84 steps for a full repair, costing 84 * 480 / 1000 =
        // 40 at levelTier 1.
        fuel += 12;
        if(fuel > 300) lowDamage = false;
        if(fuel > 1000) fuel = 1000;
    }

    public void takeDamage(int impact) {
        // Any hit ends the drift and combo runs, stops turbo and blocks new drift points.
        driftScore = 0;
        if(turboTimer > 0) turboTimer = 0;
        comboScore = 0;
        recentlyHit = true;
        if(impact > 128) {
            // && binds tighter than ||. Outside level types 5 and 6, or when twice the impact is
            // under |cruiseSpeed|, the loss is (impact / 32) << 4, so 200 costs 96. On those
            // types, impact 176 with cruiseSpeed -352 fails the test and costs 500.
            if(GameScreen.levelTypes[GameScreen.levelIndex] != 6 && GameScreen.levelTypes[GameScreen.levelIndex] != 5 || Math.abs(impact << 1) < Math.abs(super.cruiseSpeed)) {
                fuel -= impact / 32 << 4;
            } else {
                fuel -= 500;
            }
            damaged = true;
            if(fuel > 0) GameScreen.playSound((byte) 6);
        } else {
            // Light touches of 128 or less cost 3.
            fuel -= 3;
            GameScreen.playSound((byte) 7);
        }
        // Below 300 the damage smoke starts.
        if(fuel < 300) {
            lowDamage = true;
            smokeFrame = 3;
        }
        // At 0 the kart is wrecked; draw counts respawnTimer down from 30 before update ends the
        // race.
        if(fuel <= 0) {
            wrecked = true;
            smokeFrame = 0;
            fuel = 0;
            respawnTimer = 30;
            GameScreen.playSound((byte) 8);
        }
    }

    public static void drawIcon(Graphics graphics, int x, int y, byte frame) {
        // Frames 0 to 3 are the 10 px cells of the first image row; any frame above 3 uses the
        // first cell of the second row.
        byte column = frame;
        int row = 0;
        if(frame > 3) {
            column = 0;
            row = 1;
        }
        int srcX = x - column * 10;
        int srcY = y - row * 10;
        graphics.setClip(x, y, 10, 10);
        // The image is shifted so the chosen cell lands in the 10 x 10 clip; anchor 20 is TOP |
        // LEFT.
        graphics.drawImage(GameScreen.images[1], srcX, srcY, 20);
    }

    public void draw(Graphics graphics, DirectGraphics directGraphics, int offsetX, int offsetY) {
        // Draw order: trail, damage smoke, turbo flame, kart, wreck icon on top, older smoke, then
        // the clock.
        drawTrail(graphics, offsetX, offsetY);
        int iconX = 0;
        int iconY = 0;
        byte slot = 9;
        boolean redrawIcon = false;
        // damaged lasts one frame, while lowDamage keeps smoke going every frame.
        if(damaged || lowDamage) {
            damaged = false;
            // The icon sits 7 px up and left of the mean of corners 0 to 2, in screen coordinates.
            iconX = (cornerX[0] + cornerX[1] + cornerX[2]) / 3 - 7 - offsetX;
            iconY = (cornerY[0] + cornerY[1] + cornerY[2]) / 3 - 7 - offsetY;
            if(smokeFrame < 3) drawIcon(graphics, iconX, iconY, smokeFrame);
            // A wreck shows frames 0 and 1, then on reaching 2 switches to blinking, which steps
            // on until frame 3 clears it.
            if(wrecked) {
                smokeFrame = (byte) ((smokeFrame + 1) % 5);
                redrawIcon = true;
                if(smokeFrame == 2) {
                    smokeFrame = 0;
                    wrecked = false;
                    blinking = true;
                }
            } else if(!blinking) {
                // Plain damage picks a frame from 3 to 6, which the first drawIcon call above
                // skips.
                smokeFrame = (byte) (3 + (GameScreen.random.nextInt() & 3));
            } else {
                if(smokeFrame == 3) blinking = false;
                smokeFrame = (byte) ((smokeFrame + 1) % 5);
                redrawIcon = true;
            }
            // Takes the first slot whose life is -1.
            for(slot = 0; smokeLife[slot] != -1; slot++) {}
            // Particle coordinates are stored in world pixels, so they stay put as the view
            // scrolls.
            smokeX[slot] = (short) (iconX + offsetX + shakeDir);
            smokeY[slot] = (short) (iconY + offsetY);
            smokeFrames[slot] = (byte) (3 + (GameScreen.random.nextInt() & 3));
            smokeLife[slot] = 0;
            drawIcon(graphics, iconX, iconY, smokeFrames[slot]);
            needsRedraw = true;
            shakeDir = (byte) -shakeDir;
        }
        // Turbo flame between corners 3 and 4, alternating frames 0 and 1.
        if(turboTimer > 0) {
            drawIcon(graphics, (cornerX[3] + cornerX[4]) / 2 - offsetX - 5, (cornerY[3] + cornerY[4]) / 2 - offsetY - 5, iconFrame);
            iconFrame = (byte) ((iconFrame + 1) % 2);
        }
        // The kart is drawn over the trail, smoke and flame, and the wreck icon is drawn again
        // after it.
        Sprite.draw(this, graphics, directGraphics);
        if(redrawIcon) drawIcon(graphics, iconX, iconY, smokeFrame);
        // needsRedraw stays set while any particle lives.
        if(needsRedraw) {
            needsRedraw = false;
            // Older particles age by one a frame and reroll their frame on even ages; the slot
            // just spawned is skipped. A particle dies when its age reaches particleCount - 1, so
            // with 6 slots it shows for 4 frames after spawning.
            for(byte i = 0; i < particleCount; i++) {
                if(smokeLife[i] != -1 && slot != i) {
                    needsRedraw = true;
                    if(smokeLife[i] % 2 == 0) smokeFrames[i] = (byte) (3 + (GameScreen.random.nextInt() & 3));
                    smokeLife[i]++;
                    if(smokeLife[i] < particleCount - 1) drawIcon(graphics, smokeX[i] - offsetX, smokeY[i] - offsetY, smokeFrames[i]);
                    else smokeLife[i] = -1;
                }
            }
        }
        // The clip is reset to the 96 x 65 view for later drawing.
        graphics.setClip(0, 0, 96, 65);
        // The wreck delay is counted in draw frames.
        if(respawnTimer > 1) respawnTimer--;
        // The clock text is drawn black 1 px down and right, then white on top; anchor 17 is TOP |
        // HCENTER.
        if(showTimer) {
            graphics.setColor(0);
            graphics.drawString(GameScreen.menuBuffer.toString(), 50, 11, 17);
            graphics.setColor(16777215);
            graphics.drawString(GameScreen.menuBuffer.toString(), 49, 10, 17);
        }
    }

    public void drawPopup(Graphics graphics, int offsetX, int offsetY) {
        // Counts down frames. A popup whose screen position falls outside x 30 to 66 or y 10 to 35
        // is pinned to that edge and shown one last time.
        if(popupData[2] > 0) {
            popupData[2]--;
            int x = popupData[0] - offsetX;
            int y = popupData[1] - offsetY;
            if(x < 30) {
                x = 30;
                popupData[2] = 0;
            } else if(x > 66) {
                x = 66;
                popupData[2] = 0;
            }
            if(y < 10) {
                y = 10;
                popupData[2] = 0;
            } else if(y > 35) {
                y = 35;
                popupData[2] = 0;
            }
            graphics.setColor(0);
            graphics.drawString(popupText, x + 1, y + 1, 17);
            graphics.setColor(popupData[3]);
            graphics.drawString(popupText, x, y, 17);
        }
    }

    void addTrailPoint(short x1, short y1, short x2, short y2) {
        // The head slot is overwritten every frame, so while the trail is inactive its end just
        // follows the kart.
        trailPoints[trailHead * 4 + xSlot * 2 + xSlot] = x1;
        trailPoints[trailHead * 4 + xSlot * 2 + ySlot] = y1;
        trailPoints[trailHead * 4 + ySlot * 2 + xSlot] = x2;
        trailPoints[trailHead * 4 + ySlot * 2 + ySlot] = y2;
        // The head advances only while the trail is active.
        if(trailActive) {
            // The first active frame after a pause moves the tail to the head, so the new trail
            // does not join the old one.
            if(trailPending) {
                trailPending = false;
                trailTail = trailHead;
            }
            trailHead = (byte) ((trailHead + 1) % trailLength);
            // The tail follows the head so that the visible trail stays about trailSpacing points
            // long. When the head has wrapped below the tail, the gap is taken as head +
            // trailLength - tail.
            if(trailHead < trailTail) {
                // Example with trailLength 20, spacing 7 and tail 17: head 4 gives 7 and the tail
                // stays; head 5 gives 8 and the tail moves to 18.
                if(trailHead + trailLength - trailTail > trailSpacing) trailTail++;
            } else if(trailHead - trailSpacing > trailTail) trailTail++;
            trailTail %= trailLength;
        } else trailPending = true;
    }

    void drawTrail(Graphics graphics, int offsetX, int offsetY) {
        // Points from the tail up to head - 1 are linked, because the head slot is the one still
        // being written; count wraps with trailLength.
        byte count = (byte) (trailHead - this.trailTail);
        if(count < 0) count += trailLength;
        graphics.setColor(GameScreen.trailColor);
        graphics.setClip(0, 0, 96, 65);
        byte from = this.trailTail;
        byte to = (byte) ((this.trailTail + 1) % trailLength);
        // Two lines per step, one for each side.
        for(byte i = 1; i < count; i++) {
            graphics.drawLine(trailPoints[from * 4 + xSlot * 2 + xSlot] - offsetX, trailPoints[from * 4 + xSlot * 2 + ySlot] - offsetY,
                    trailPoints[to * 4 + xSlot * 2 + xSlot] - offsetX, trailPoints[to * 4 + xSlot * 2 + ySlot] - offsetY);
            graphics.drawLine(trailPoints[from * 4 + ySlot * 2 + xSlot] - offsetX, trailPoints[from * 4 + ySlot * 2 + ySlot] - offsetY,
                    trailPoints[to * 4 + ySlot * 2 + xSlot] - offsetX, trailPoints[to * 4 + ySlot * 2 + ySlot] - offsetY);
            from = to;
            to = (byte) ((to + 1) % trailLength);
        }
    }

    //signed shortest difference between two angles in degrees
    public static short angleDiff(short from, short to) {
        short diff = (short) Math.min(Math.abs(Math.min(from, to) + 360 - Math.max(from, to)),
                Math.abs(Math.min(from, to) - Math.max(from, to)));
        // Positive when to lies diff degrees past from. Example: 350 to 10 gives 20, since 370
        // wraps to 10; 10 to 350 gives -20. Both inputs are expected in 0 to 360.
        short sum = (short) (diff + from);
        if(sum >= 360) sum %= 360;
        if(sum != to) diff = (short) -diff;
        return diff;
    }

    public short steerAngleTo(short from, short delta) {
        // Tests the turned heading at the current speed with the sprite frame briefly matched to
        // it, then restores the frame. posX2 is left from this test, and updateMovement later
        // replaces it via moveForward(speed).
        short turned = rotate(from, delta);
        byte savedAngle = super.angle;
        super.angle = Sprite.toDirection(turned);
        computeCorners(speed, turned);
        super.angle = savedAngle;
        if(findBlockedCorner() < 0) return turned;
        short corrected;
        // Blocked: the result becomes the current sprite angle's heading plus 7 degrees in the
        // turn direction.
        if(angleDiff(from, turned) > 0) corrected = rotate(Sprite.toDegrees(super.angle), 7);
        else corrected = rotate(Sprite.toDegrees(super.angle), -7);
        return corrected;
    }

    public static short rotate(short angle, int delta) {
        if(delta == 0) return angle;
        short result = (short) (angle + delta);
        // A single +360 handles sums down to -360, and 360 itself is returned as is: 10 - 20 gives
        // 350, 350 + 20 gives 10, and 180 + 180 gives 360.
        if(result < 0) result += 360;
        else if(result > 360) result %= 360;
        return result;
    }

    /**
     * Gear 0 up to 200, gear 1 up to 390, gear 2 above. It selects the entry of brakeTable and
     * accelTable.
     */
    public byte speedGear() {
        short absSpeed = (short) Math.abs(speed);
        if(absSpeed > 390) return 2;
        if(absSpeed > 200) return 1;
        return 0;
    }

    /**
     * Forward means more negative. Each step is 32 * table >> 3, i.e. 4 * table. Example:
     * accelTable[0] = 7 gives 28 per frame. The result is clamped to the top speed, or to minSpeed
     * while turbo runs.
     */
    public void accelerate() {
        // In reverse this is a brake step: brakeTable 6 removes 24, which may cross zero, and
        // callers that need it clip.
        if(speed > 0) {
            speed -= 32 * brakeTable[speedGear()] >> 3;
        } else {
            if(turboTimer > 0) {
                speed -= 32 * accelTable[speedGear()] >> 3;
                if(speed < minSpeed) speed = minSpeed;
            } else if(speed > super.cruiseSpeed) {
                speed -= 32 * accelTable[speedGear()] >> 3;
                if(speed < super.cruiseSpeed) speed = super.cruiseSpeed;
            }
            // A forward speed between -192 and 0 after the step sets decelerating, which shows the
            // skid trail.
            if(speed > -192) decelerating = true;
        }
    }

    /**
     * In forward motion this slows by 4 * brakeTable per frame. From standstill or reverse it
     * speeds up backwards by 4 * (brakeTable + 4) until speedCap 192.
     */
    public void brake() {
        if(speed < 0) {
            byte gear = speedGear();
            // Braking in gear 0 sets decelerating.
            speed += 32 * brakeTable[gear] >> 3;
            if(gear == 0) decelerating = true;
        } else if(speed < speedCap) {
            // The reverse step is 32 * (accelTable[gear] + 4) >> 3, so power 0 in gear 0 gives 9 *
            // 4 = 36 a frame. The cap is checked before adding, so 180 can become 216.
            speed += 32 * (accelTable[speedGear()] + 4) >> 3;
        }
    }
}
