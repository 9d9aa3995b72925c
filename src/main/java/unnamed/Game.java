/*
 * Runs a skydiving game as a tick-driven state machine. setState enters a numbered state: it picks
 * which sprites stay loaded, resets the per-state tick counter, builds the message strings and, on
 * landing, scores the round. update advances one tick through demo playback, steering, the current
 * state's logic, then descent, drift, wind and the marker-ring check, and paint draws whatever
 * state is current. World positions are 8.8 fixed-point metres, altitude is metres shifted left by
 * 8, heading is degrees shifted left by 8, and the trig tables hold 16.16 values that callers
 * usually shift down to a 1024 scale. setState and paint are both synchronized on the instance,
 * allocateArrays must run before anything touches spriteNeeded, and readState and writeState move
 * the same fields in the same order through the midlet.
 */
package unnamed;

import com.nokia.mid.appl.skyd.SkyDiverMIDlet;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public class Game {
    /**
     * Wind bearing in units of two degrees: every use doubles it before the sine or cosine lookup,
     * and startLevel sets it to randomInt(180) minus 90.
     */
    public byte windDirection;
    /**
     * Wind strength; level 1 always gets 0, and the wind drift in update is proportional to it.
     */
    public byte windSpeed;
    /**
     * Current state number; it is -1 while setState is mid-transition or after a demo ends, and
     * update and paint both return at once while it is -1.
     */
    public byte state = -1;
    /**
     * True for the ring-collecting round that loadLevelParams grants on levels divisible by 3; it
     * switches setupMarkers, the scoring and paint to their bonus variants.
     */
    public boolean bonusMode;
    /**
     * update and paint do nothing while this is false; it is cleared when control passes to the
     * midlet's states 12 and 10.
     */
    public boolean running;
    /**
     * Vertical gap in metres between consecutive marker rings.
     */
    public int descentRate;
    /**
     * Count of marker rings still to create; loadObstacles also uses it as the running index of
     * landing zones before setupMarkers overwrites it.
     */
    public int remaining;
    /**
     * Base points for one ring; the ring's type multiplies it by 1, 2 or 3.
     */
    public int scorePerHit;
    /**
     * World X in 8.8 fixed point, so posX >> 8 is whole metres; paint keeps this point at the
     * screen centre.
     */
    public int posX;
    public int posY;
    /**
     * Height in metres shifted left by 8; touchdown is triggered at 2560, which is 10 metres.
     */
    public int altitude;
    /**
     * Facing in degrees shifted left by 8, kept in [0, 92160) by the modulo in update; paint
     * rotates the world by heading >> 8.
     */
    public int heading;
    /**
     * Body tilt in degrees during free fall, wrapped to -180..180 in update; it picks the diver
     * frame and, through sin times cos, how fast the diver glides along the heading.
     */
    public int yaw;
    /**
     * Sideways lean under the canopy: -90, 0 or 90 while steering, which pushes the diver along
     * world X.
     */
    public int pitch;
    /**
     * Amount subtracted from altitude on each moving tick, in 1/256 metre, so 1200 falls about 4.7
     * metres per tick and 600 about 2.3.
     */
    public int speed;
    /**
     * Whole metres before the last descent step, passed to drawNumber together with the current
     * altitude.
     */
    public int prevAltitude;
    /**
     * One-based level; the level, layout and ring tables are indexed by (level - 1) modulo their
     * length.
     */
    public int level;
    /**
     * Exit point in 8.8 fixed point, copied into posX and posY when the climb ends.
     */
    public int startX;
    public int startY;
    /**
     * Ticks since the last setState, which resets it to 0; update increments it before any state
     * logic, so the first tick of a state sees 1.
     */
    public int frameCount;
    public int score;
    /**
     * Points of the current round: landing, rings and time added together.
     */
    public int roundScore;
    /**
     * Rings hit in the bonus round; 20 of them earn a life.
     */
    public int bonusCount;
    /**
     * Level that last granted a bonus round, so a replay of the same level does not grant another.
     */
    public int lastBonusLevel;
    public int lives;
    /**
     * Result class shown on the result screen: 0 and 1 are failures, 2 is a pass, and in bonus
     * rounds 3 means an extra life was won.
     */
    public int resultGrade;
    /**
     * World metres of the first landing zone placed by loadObstacles, which the HUD arrow and
     * distance refer to.
     */
    public int targetX;
    public int targetY;
    /**
     * Distance in metres from the diver to targetX, targetY, refreshed every fifth tick and
     * recomputed at touchdown.
     */
    public int targetDistance;
    /**
     * Ticks left before both message lines are cleared; 0 means the current messages stay.
     */
    public int messageTimer;
    /**
     * Sprite slot drawn for the diver, used as sprites[phase]; setState(11) also reads it to tell
     * whether the canopy was open, since only free fall uses 0 and 1.
     */
    public int phase;
    /**
     * Index of the current frame's first pixel in the sprite's pixel array, passed to drawSprite;
     * image width times frame height is the start of the second row of frames.
     */
    public int spriteOffsetX;
    /**
     * Two marker rings of four ints each: indices 4 to 7 hold the ring being approached and 0 to 3
     * the one after it, each as x, y, height in metres and (size << 8) + type; -1 in every slot
     * means no ring.
     */
    public int[] markers;
    /**
     * Working copy of the current levelTable row, changed in place for bonus rounds.
     */
    public int[] levelParams;
    /**
     * Points for landing, rings and time, in that order, matching levelParams columns 0 to 2.
     */
    public int[] scoreParts;
    public SkyDiverMIDlet midlet;
    /**
     * Ticks since the demo started, compared with the first-tick and last-tick columns of
     * sequenceTable.
     */
    public int sequenceTimer;
    /**
     * Ticks spent in the playing states 5 to 11; setState(11) turns this into the time bonus.
     */
    public int playTicks;
    /**
     * The current level's row of obstacleTable itself, not a copy, so the random landing zone
     * positions that loadObstacles writes are stored in obstacleTable.
     */
    public short[][] obstacles;
    /**
     * One entry per landing zone, in the order the type-0 rows appear, each holding that zone's
     * rings rotated by its angle; drawShape pairs them with the rows by counting.
     */
    public short[][][] obstacleShapes;
    public int screenWidth;
    public int screenHeight;
    /**
     * Degrees turned per tick under the canopy in state 7, ramping from 4 up to 10 while a turn
     * key is held.
     */
    public int steerStep;
    /**
     * 0 in normal play, otherwise the demo number, where demo - 1 indexes sequenceTable.
     */
    public byte demo;
    /**
     * Key index shown as pressed on the demo keypad overlay; -1 when none.
     */
    public byte lastKeyIndex;
    /**
     * Set when the landing was a crash: either the canopy was never opened or the touchdown speed
     * was above 1000.
     */
    public boolean crashed;
    /**
     * True when the level layout holds a type-7 shape; paint then fills the background with a
     * different colour.
     */
    public boolean hasWater;
    /**
     * Vertical offsets of the five horizontal bands drawn below the horizon in the bonus round; -1
     * marks a band that has not started yet.
     */
    public int[] waveHeights;
    /**
     * Set by startLevel and cleared the first time sound 1 plays in state 4; setState(15) plays
     * sound 1 only when this is false.
     */
    public boolean firstRun;
    /**
     * Whether the screen pixel under the diver matched targetColor when it was last sampled below
     * 100 metres.
     */
    public boolean onTarget;
    /**
     * One-element buffer for the single pixel read by DirectGraphics.getPixels.
     */
    public short[] pixelBuffer;
    /**
     * Colour, in the 4444 ARGB pixel format, that the sampled pixel is compared with.
     */
    public short targetColor;
    /**
     * Text lines for the current state; their count and meaning depend on the state that built
     * them.
     */
    public String[] messages;
    /**
     * Sine of each whole degree from 0 to 359 in 16.16 fixed point, filled once by the
     * constructor.
     */
    public int[] sinTable;
    public int[] cosTable;
    /**
     * Scratch vertex buffers for drawShape; clip writes one slot past the vertex count to close
     * the polygon, so these must hold at least one more than the longest shape.
     */
    public int[] polyX;
    public int[] polyY;
    /**
     * Second pair of scratch buffers; clipping alternates between these and polyX, polyY.
     */
    public int[] clipXBuf;
    public int[] clipYBuf;
    public int centerX;
    public int centerY;
    /**
     * Which sprite slots the current state wants loaded; loadSprites loads the marked slots and
     * drops the rest.
     */
    public boolean[] spriteNeeded;
    /**
     * Pixel arrays of the loaded sprites, null when a slot is unloaded.
     */
    public short[][] sprites;
    /**
     * Width and height of each loaded image, filled by loadSprite; frames are laid out as a grid
     * inside this image.
     */
    public int[][] imageSizes;
    // frame width and height, and image id, of each sprite
    public int[][] frameSizes = {
        {24, 24}, {24, 24}, {32, 40}, {32, 40}, {48, 20}, {32, 40}, {80, 24}, {5, 12}, {80, 47}, {16, 16},
        {16, 16}, {42, 16}, {6, 6}, {100, 80}, {100, 80}, {66, 41}, {24, 24}, {40, 20}, {256, 16}
    };
    /**
     * Image id passed to loadSprite for each sprite slot, in slot order.
     */
    public int[] spriteIds = {1, 2, 3, 4, 6, 8, 0, 7, 9, 10, 13, 14, 15, 16, 18, 19, 20, 21, 24};
    // per level: most landing, ring and time points, points to pass, rings, jump altitude in metres
    public int[][] levelTable = {
        {400, 300, 300, 450, 4, 2000},
        {400, 300, 300, 500, 5, 2200},
        {400, 400, 300, 550, 6, 2400},
        {500, 400, 300, 650, 7, 2600},
        {500, 500, 300, 750, 8, 2800},
        {600, 500, 300, 850, 9, 3000}
    };
    // the landing zone's rings, largest first: {colour type, x1, y1, ...}
    public short[][] shapeTable = {
        {1, 120, 0, 111, 46, 85, 85, 46, 111, 0, 120, -46, 111, -85, 85, -111, 46, -120, 0, -111, -46, -85, -85, -46, -111, 0, -120, 46, -111, 85, -85, 111, -46},
        {2, 70, 0, 65, 27, 49, 49, 27, 65, 0, 70, -27, 65, -49, 49, -65, 27, -70, 0, -65, -27, -49, -49, -27, -65, 0, -70, 27, -65, 49, -49, 65, -27},
        {1, 40, 0, 37, 15, 28, 28, 15, 37, 0, 40, -15, 37, -28, 28, -37, 15, -40, 0, -37, -15, -28, -28, -15, -37, 0, -40, 15, -37, 28, -28, 37, -15},
        {2, 20, 0, 18, 8, 14, 14, 8, 18, 0, 20, -8, 18, -14, 14, -18, 8, -20, 0, -18, -8, -14, -14, -8, -18, 0, -20, 8, -18, 14, -14, 18, -8}
    };
    // per level layout, in drawing order: {0, x, y, rings, angle, xmin, xmax, ymin, ymax} places a
    // landing zone at random in that range; any other shape is {colour type, x1, y1, x2, y2, ...}
    public short[][][] obstacleTable = {
        {
            {6, -900, -300, -650, -450, -350, -380, -250, -150, -420, 20, -780, -20},
            {9, -2000, 150, 2000, 150, 2000, 180, -2000, 180},
            {11, 400, -700, 1000, -700, 1000, -200, 400, -200},
            {10, -300, 1100, -220, 1100, -220, 1180, -300, 1180},
            {0, 0, 0, 4, 0, -400, 400, 400, 900}
        },
        {
            {7, 650, 650, 460, 1110, 0, 1300, -460, 1110, -650, 650, -460, 190, 0, 0, 460, 190},
            {7, -1400, -200, -1100, -300, -1000, 0, -1300, 100},
            {10, -600, 650, -500, 400, -400, 650},
            {0, 0, 0, 4, 30, -250, 250, 450, 850}
        },
        {
            {6, 300, 300, 900, 250, 1200, 700, 900, 1200, 400, 1000},
            {9, -150, -2000, -120, -2000, -120, 2000, -150, 2000},
            {11, -1200, 200, -700, 200, -700, 700, -1200, 700},
            {0, 0, 0, 4, 0, -500, -100, 500, 900},
            {0, 0, 0, 1, 0, -100, 100, 1300, 1500}
        }
    };
    // the points drawn for a marker ring of size 40, 80 and 120
    public int[][] ringPoints = {
        {20, 0, 10, 17, -10, 17, -20, 0, -10, -17, 10, -17},
        {40, 0, 20, 35, -20, 35, -40, 0, -20, -35, 20, -35},
        {60, 0, 30, 52, -30, 52, -60, 0, -30, -52, 30, -52}
    };
    /**
     * Current row of the running demo's sequenceTable entry.
     */
    public int sequenceIndex;
    // the demos' keys: {first tick, last tick, action or -1 for none}, ended by a row of -1
    public static int[][][] sequenceTable = {
        {{5, 20, 2}, {26, 40, 3}, {46, 47, 0}, {90, 91, 1}, {92, 110, -1}, {-1, -1, -1}},
        {{0, 50, -1}, {51, 51, 0}, {60, 60, 1}, {61, 100, -1}, {-1, -1, -1}},
        {{20, 20, 4}, {35, 45, 2}, {50, 60, 3}, {61, 75, -1}, {-1, -1, -1}},
        {{5, 8, 0}, {90, 93, 1}, {110, 110, 4}, {125, 135, 2}, {140, 150, 3}, {160, 170, 4}, {190, 225, 4}, {226, 245, -1}, {-1, -1, -1}}
    };
    /**
     * Ring colours indexed by (type >> 1) & 3, so ring types 0, 2 and 4 take entries 0, 1 and 2.
     */
    public int[] colors = {-655872, -15125249, -655360};
    /**
     * Shape colours: type 5 and above uses palette[type - 5], lower odd types use palette[11] and
     * lower even ones palette[0].
     */
    public int[] palette;
    /**
     * Intersection point written by intersectEdge and read straight afterwards by clipHalfPlane.
     */
    public int clipResultX;
    public int clipResultY;
    /**
     * Clipping rectangle. It reaches one pixel past the screen on three sides, and its top at 10
     * lies inside the 12-pixel status bar that the default paint draws over the shapes.
     */
    public int clipLeft;
    public int clipRight;
    public int clipTop;
    public int clipBottom;

    /**
     * Caches the screen size and centre, fills the trig tables, and allocates the clip buffers,
     * palette and pixel buffer; allocateArrays must still be called before setState.
     */
    public Game(SkyDiverMIDlet midlet) {
        this.midlet = midlet;
        this.screenWidth = midlet.canvas.screenWidth;
        this.screenHeight = midlet.canvas.screenHeight;
        this.centerX = screenWidth >> 1;
        this.centerY = screenHeight >> 1;
        this.sinTable = new int[360];
        this.cosTable = new int[360];
        this.frameCount = 0;
        // angle in degrees converted to 16.16 fixed-point radians
        do {
            // frameCount is borrowed as the loop counter and is left at 360; setState resets it
            // before it is used as a tick count.
            int i = (int) ((frameCount << 16) * 1143L >> 16);
            this.sinTable[frameCount] = computeSin(i);
            this.cosTable[frameCount] = computeCos(i);
        } while (++frameCount < 360);
        // Sized from a table row so the System.arraycopy in loadLevelParams fits exactly.
        this.levelParams = new int[levelTable[0].length];
        polyX = new int[48];
        polyY = new int[48];
        clipXBuf = new int[64];
        clipYBuf = new int[64];
        clipLeft = -1;
        clipRight = screenWidth + 1;
        clipTop = 10;
        clipBottom = screenHeight + 1;
        palette = new int[12];
        pixelBuffer = new short[1];
        palette[0] = -16777216;
        palette[1] = -7483404;
        palette[2] = -12808112;
        palette[3] = -16777216;
        palette[4] = -9934744;
        palette[5] = -1575;
        palette[6] = -14253800;
        palette[7] = -1;
        palette[8] = -7566196;
        palette[9] = -10855846;
        palette[10] = -12808112;
        palette[11] = -22784;
        targetColor = -1842;
    }

    /**
     * Brings the sprite cache in line with spriteNeeded: marked slots that are empty are loaded,
     * unmarked slots are dropped, and then the midlet collects garbage so dropped arrays can go
     * before the next load. Slots already loaded are kept, so repeated calls with growing needs
     * only load the new slots, which is how state 4 spreads its loading over several ticks.
     */
    public final void loadSprites() {
        for (int i = 0; i < spriteNeeded.length; i++) {
            if (spriteNeeded[i]) {
                if (sprites[i] == null) {
                    // A load that throws is ignored and leaves the slot null, so it is tried again
                    // on the next call while the slot stays marked.
                    try {
                        sprites[i] = midlet.loadSprite(spriteIds[i], imageSizes[i], null);
                        // Slots 13 and 14 skip makeTransparent; paint draws them full screen in
                        // state 12 with the boolean argument false, unlike every other sprite.
                        if (i != 13 && i != 14) {
                            midlet.makeTransparent(sprites[i]);
                        }
                    } catch (Exception e) {
                    }
                }
            } else {
                sprites[i] = null;
            }
        }
        midlet.collectGarbage();
    }

    /**
     * Sizes the sprite bookkeeping arrays to one entry per spriteIds slot; this must run before
     * setState, loadSprites or readState.
     */
    public final void allocateArrays() {
        this.spriteNeeded = new boolean[this.spriteIds.length];
        this.sprites = new short[this.spriteIds.length][];
        this.imageSizes = new int[this.spriteIds.length][2];
    }

    /**
     * Restores a saved game. Fields are read in exactly the order writeState writes them, so a new
     * field has to be added to both at the same position.
     */
    public final void readState() {
        this.windDirection = (byte) midlet.readByte();
        this.windSpeed = (byte) midlet.readByte();
        this.state = (byte) midlet.readByte();
        this.bonusMode = midlet.readByte() == 1;
        this.running = midlet.readByte() == 1;
        this.descentRate = midlet.readInt();
        this.remaining = midlet.readInt();
        this.scorePerHit = midlet.readInt();
        this.posX = midlet.readInt();
        this.posY = midlet.readInt();
        this.startX = midlet.readInt();
        this.startY = midlet.readInt();
        this.altitude = midlet.readInt();
        this.heading = midlet.readInt();
        this.yaw = midlet.readInt();
        this.pitch = midlet.readInt();
        this.speed = midlet.readInt();
        this.prevAltitude = midlet.readInt();
        this.level = midlet.readInt();
        this.frameCount = midlet.readInt();
        this.score = midlet.readInt();
        this.roundScore = midlet.readInt();
        this.bonusCount = midlet.readInt();
        this.lastBonusLevel = midlet.readInt();
        this.lives = midlet.readInt();
        this.resultGrade = midlet.readInt();
        this.messageTimer = midlet.readInt();
        this.phase = midlet.readInt();
        this.spriteOffsetX = midlet.readInt();
        this.markers = midlet.readIntArray();
        this.scoreParts = midlet.readIntArray();
        this.levelParams = midlet.readIntArray();

        // Landing-zone data exists only outside bonus rounds, matching writeState.
        if (!this.bonusMode) {
            // loadObstacles picks the layout from the restored level and allocates obstacleShapes,
            // but it also re-randomizes the zone positions and resets remaining, targetX, targetY
            // and hasWater, so each of these is read again afterwards.
            this.loadObstacles();
            this.obstacleShapes = midlet.readShortArrays();
            this.remaining = midlet.readInt();
            // Zone positions are stored only for type-0 rows, two ints each, in row order.
            for (int i = 0; i < this.obstacles.length; i++) {
                if (this.obstacles[i][0] == 0) {
                    this.obstacles[i][1] = (short) this.midlet.readInt();
                    this.obstacles[i][2] = (short) this.midlet.readInt();
                }
            }
            this.hasWater = this.midlet.readByte() == 1;
            this.targetDistance = this.midlet.readInt();
            this.targetX = this.midlet.readInt();
            this.targetY = this.midlet.readInt();
        }

        // Makes states 4 and 15 treat a restored game as not being the first jump when they decide
        // whether to play sound 1.
        this.firstRun = false;
        // Re-enters the saved state and redoes its entry work, so frameCount, spriteOffsetX and
        // messageTimer go back to 0 and messages are rebuilt.
        this.setState(this.state);

        // States 7 to 10 load no sprites on entry and rely on the ones state 6 loaded, so after a
        // restore the canopy set is loaded here.
        if (this.state >= 6 && this.state <= 10) {
            this.spriteNeeded[2] = true;
            this.spriteNeeded[3] = true;
            this.spriteNeeded[5] = true;
            this.spriteNeeded[6] = true;
            this.spriteNeeded[7] = true;
            this.loadSprites();
        }
    }

    /**
     * Saves the game through the midlet in the order readState expects. Outside bonus rounds
     * remaining is written twice, because readState needs it again after loadObstacles has reset
     * it.
     */
    public final void writeState()
    {
        midlet.writeByte( windDirection );
        midlet.writeByte( windSpeed );
        midlet.writeByte( state );
        midlet.writeByte( bonusMode ? 1 : 0 );
        midlet.writeByte( running ? 1 : 0 );
        midlet.writeInt( descentRate );
        midlet.writeInt( remaining );
        midlet.writeInt( scorePerHit );
        midlet.writeInt( posX );
        midlet.writeInt( posY );
        midlet.writeInt( startX );
        midlet.writeInt( startY );
        midlet.writeInt( altitude );
        midlet.writeInt( heading );
        midlet.writeInt( yaw );
        midlet.writeInt( pitch );
        midlet.writeInt( speed );
        midlet.writeInt( prevAltitude );
        midlet.writeInt( level );
        midlet.writeInt( frameCount );
        midlet.writeInt( score );
        midlet.writeInt( roundScore );
        midlet.writeInt( bonusCount );
        midlet.writeInt( lastBonusLevel );
        midlet.writeInt( lives );
        midlet.writeInt( resultGrade );
        midlet.writeInt( messageTimer );
        midlet.writeInt( phase );
        midlet.writeInt( spriteOffsetX );
        midlet.writeIntArray( markers );
        midlet.writeIntArray( scoreParts );
        midlet.writeIntArray( levelParams );
        if ( !bonusMode )
        {
            midlet.writeShortArrays( obstacleShapes );
            midlet.writeInt( remaining );

            for ( int i  = 0; i < obstacles.length; i ++ )
            {
                if ( obstacles[ i ][ 0 ] == 0 )
                {
                    midlet.writeInt( obstacles[ i ][ 1 ] );
                    midlet.writeInt( obstacles[ i ][ 2 ] );
                }
            }
            midlet.writeByte( hasWater ? 1 : 0 );
            midlet.writeInt( targetDistance );
            midlet.writeInt( targetX );
            midlet.writeInt( targetY );
        }
    }

    /**
     * Starts a new game at level 1 with three lives and no score; startLevel then begins the first
     * round.
     */
    public final void resetGame() {
        level = 1;
        bonusMode = false;
        lastBonusLevel = 0;
        lives = 3;
        score = 0;
        roundScore = 0;
    }

    /**
     * Prepares a round (wind, position, obstacles, level parameters and the first two rings) and
     * then enters the level intro, state 0. With no lives left it goes to state 16 instead.
     */
    public final void startLevel()
    {
        int n;
        if ( lives <= 0 )
        {
            setState( (byte) 16 );
            return;
        }

        demo = 0;
        // The climb starts from 4 metres and state 2 raises it to the jump altitude; in bonus
        // rounds loadLevelParams replaces this value.
        altitude = 1024;
        heading = 0;
        windDirection = (byte)( SkyDiverMIDlet.randomInt( 180 ) - 90 );

        if ( level == 1 )
            windSpeed = 0;
        else
            if ( level < 7 )
            {
                // For levels 2 to 6 the speed is the absolute value of randomInt(2 * level) minus
                // level.
                n = SkyDiverMIDlet.randomInt( level << 1 ) - level;
                windSpeed = (byte)( n < 0 ? -n : n );
            }
            else
                windSpeed = (byte) SkyDiverMIDlet.randomInt( 9 );

        yaw = 0;
        pitch = 0;
        prevAltitude = 0;
        roundScore = 0;
        resultGrade = 0;
        playTicks = 0;

        loadObstacles();
        // During the climb the view is centred on the first landing zone; state 2 later moves the
        // diver to startX, startY.
        posX = targetX << 8;
        posY = targetY << 8;

        // The subtraction binds before the shift, so the random offset in metres is scaled to 8.8;
        // at level 2 it is (randomInt(32) - 16) << 8.
        startX = SkyDiverMIDlet.randomInt( level << 4 ) - ( level << 3 ) << 8;
        startY = SkyDiverMIDlet.randomInt( level << 4 ) - ( level << 3 ) << 8;

        // loadLevelParams must come before setupMarkers, which reads levelParams, bonusMode and
        // the startX, startY that bonus rounds reset to 0.
        loadLevelParams();
        setupMarkers();

        crashed = false;
        running = true;
        firstRun = true;
        setState( (byte) 0 );
    }

    /**
     * Loads the layout for the current level, places each landing zone at random within its range,
     * builds each zone's rotated ring polygons and records the first zone as the target.
     */
    public final void loadObstacles()
    {
        int count = 0;

        // Layouts repeat every three levels, so level 4 uses the first layout again.
        obstacles = obstacleTable[(level - 1) % obstacleTable.length];

        for (int k = 0; k < obstacles.length; k++) {
            if (obstacles[k][0] == 0) {
                count++;
            }
        }

        // One slot per landing zone; remaining serves as the fill index below.
        obstacleShapes = new short[count][][];

        remaining = 0;
        // MAX_VALUE marks that no zone has been seen yet, so only the first zone becomes the
        // target.
        targetY = Integer.MAX_VALUE;
        targetX = Integer.MAX_VALUE;

        for (int k = 0; k < obstacles.length; k++) {
            if (obstacles[k][0] == 0) {
                // A random position inside the row's x and y range columns, written back into the
                // shared row.
                obstacles[k][1] = (short) (SkyDiverMIDlet.randomInt(obstacles[k][6] - obstacles[k][5]) + obstacles[k][5]);
                obstacles[k][2] = (short) (SkyDiverMIDlet.randomInt(obstacles[k][8] - obstacles[k][7]) + obstacles[k][7]);

                if (targetX == Integer.MAX_VALUE) {
                    targetX = obstacles[k][1];
                    targetY = obstacles[k][2];
                }

                // Table values are shifted down to a 1024 scale, and the products below are
                // shifted by 10 to undo it.
                int sin = sin(obstacles[k][4]) >> 6;
                int cos = cos(obstacles[k][4]) >> 6;
                obstacleShapes[remaining] = new short[obstacles[k][3]][];
                for (int i = 0; i < obstacleShapes[remaining].length; i++) {
                    // larger rings take the earlier shapes
                    int shape = 4 - obstacles[k][3] + i;
                    // A 4-ring zone takes shapes 0 to 3 (radii 120 down to 20), while a 1-ring
                    // zone takes only shape 3, radius 20. The colour type is copied without
                    // rotation.
                    obstacleShapes[remaining][i] = new short[shapeTable[shape].length];
                    obstacleShapes[remaining][i][0] = shapeTable[shape][0];

                    // Each ring row has 16 points after its type; the subtraction binds before the
                    // shift, so the count is (33 - 1) / 2.
                    for (int j = 0; j < obstacleShapes[remaining][i].length - 1 >> 1; j++) {
                        short sx = shapeTable[shape][(j << 1) + 1];
                        short sy = shapeTable[shape][(j << 1) + 2];

                        // Rotation by the zone's angle. At 30 degrees the scaled sine and cosine
                        // are 511 and 887, so point (120, 0) becomes (120 * 887 >> 10, -120 * 511
                        // >> 10) = (103, -60).
                        int tmpX = sx * cos + sy * sin >> 10;
                        int tmpY = sy * cos - sx * sin >> 10;

                        obstacleShapes[remaining][i][(j << 1) + 1] = (short) tmpX;
                        obstacleShapes[remaining][i][(j << 1) + 2] = (short) tmpY;
                    }
                }

                remaining++;
            }
        }

        hasWater = false;

        // Any type-7 shape in the layout switches paint to the other background colour.
        for (int k = 0; k < obstacles.length; k++) {
            if (obstacles[k][0] == 7) {
                hasWater = true;
                break;
            }
        }
    }

    /**
     * Copies the level's parameters, decides whether this round is a bonus round, and resets the
     * per-round score parts.
     */
    public final void loadLevelParams() {
        System.arraycopy(levelTable[(level - 1) % levelTable.length], 0, levelParams, 0, this.levelParams.length);

        // A bonus round comes on levels divisible by 3, at most once per level. Trace at level 3:
        // the first start grants it and records 3; the next start sees bonusMode true and plays
        // the normal level; a retry after losing a life sees lastBonusLevel 3 and stays normal.
        if ((level % 3) == 0 && !(bonusMode || lastBonusLevel == level)) {
            bonusMode = true;
            lastBonusLevel = level;
        } else {
            bonusMode = false;
        }

        if (bonusMode) {
            bonusCount = 0;
            // Bonus rounds drop from 4500 metres through 20 rings. Column 1 starts at 0 and grows
            // as rings pass, so it ends as the most ring points that were possible.
            levelParams[5] = 4500;
            levelParams[4] = 20;
            levelParams[1] = 0;
            altitude = levelParams[5] << 8;
            startX = 0;
            startY = 0;
            posX = 0;
            posY = 0;
        }

        scoreParts = new int[3];
    }

    /**
     * Sets the ring count, spacing and points per ring, then places the first two rings near the
     * start point with a random type and size each.
     */
    public final void setupMarkers() {
        if (bonusMode) {
            remaining = 20;
            descentRate = 200;
            scorePerHit = 50;
        } else {
            remaining = levelParams[4];
            // Rings are spread evenly from the jump altitude down to 1000 metres. At level 1 they
            // are (2000 - 1000) / 4 = 250 metres apart, the first at 1750 and the second at 1500,
            // worth 300 / 4 = 75 points each.
            descentRate = (levelParams[5] - 1000) / remaining;

            // The two rings placed below are already counted here.
            remaining -= 2;
            scorePerHit = levelParams[1] / levelParams[4];
        }

        markers = new int[8];
        // Each ring centre is offset from the start point by randomInt(level * 16) - level * 8
        // metres on each axis.
        markers[4] = (startX >> 8) + SkyDiverMIDlet.randomInt(level << 4) - (level << 3);
        markers[5] = (startY >> 8) + SkyDiverMIDlet.randomInt(level << 4) - (level << 3);
        markers[6] = levelParams[5] - descentRate;
        int type = randomRingType();
        // Packed as (size << 8) + type, so size 80 with type 2 gives 20482; update reads the
        // radius as >> 9 and the point multiplier from the type bits.
        markers[7] = (randomRingSize(type) << 8) + type;
        markers[0] = (startX >> 8) + SkyDiverMIDlet.randomInt(level << 4) - (level << 3);
        markers[1] = (startY >> 8) + SkyDiverMIDlet.randomInt(level << 4) - (level << 3);
        markers[2] = markers[6] - descentRate;
        int nextType = randomRingType();
        markers[3] = (randomRingSize(nextType) << 8) + nextType;
    }

    /**
     * Returns type 4, 2 or 0. The thresholds fall as the level rises: at level 1 the first draw
     * must exceed 247 for type 4 and the second must exceed 239 for type 2.
     */
    public final int randomRingType() {
        if ((SkyDiverMIDlet.randomInt(255) > 255 - (level << 3))) {
            return 4;
        } else {
            if (SkyDiverMIDlet.randomInt(255) > 255 - (level << 4)) {
                return 2;
            } else {
                return 0;
            }
        }
    }

    /**
     * Picks a ring size of 40, 80 or 120 for a type: type 0 is normally 120, type 2 normally 80
     * and type 4 normally 40. The other size is taken when the draw exceeds 255 - 2 * level.
     */
    public final int randomRingSize(int n) {
        int k = SkyDiverMIDlet.randomInt(255) > 255 - (level << 1) ? 1 : 0;

        if (n == 0) {
            return k != 0 ? 80 : 120;
        } else {
            if (n == 2) {
                return k != 0 ? 40 : 80;
            } else {
                return k != 0 ? 80 : 40;
            }
        }
    }

    public final void stopDemo() {
        demo = 0;
    }

    /**
     * Starts demo n from a fixed setup (level 1 layout, no wind, two fixed rings) and enters free
     * fall directly. Demo 3 starts at 800 metres and 600 metres lower on Y; the other demos start
     * at 2000 metres.
     */
    public final void startDemo( int n ) {
        demo = ( byte ) n;
        sequenceIndex = 0;
        sequenceTimer = 0;
        posX = 0;
        posY = 0;

        altitude = 512000;

        if ( n == 3 ) {
            altitude = 204800;
            posY -= 153600;
        }

        heading = 0;
        windDirection = 0;
        windSpeed = 0;
        yaw = 0;
        pitch = 0;
        prevAltitude = 0;
        roundScore = 0;

        level = 1;
        loadObstacles();
        // The current ring is at 1800 metres with size 120 (30720 = 120 << 8) and the next at 1600
        // metres with size 40, both type 0 at the origin. remaining 0 means no further rings are
        // made.
        markers = new int[]{
          0, 0, 1600, 10240, 0, 0, 1800, 30720
        };
        remaining = 0;
        scoreParts = new int[3];
        running = true;
        setState( (byte) 5 );
    }

    public final void resume() {
        running = true;
    }

    /**
     * Enters newState: clears all sprite needs, marks and loads the new state's sprites, sets its
     * starting values and messages, and in state 11 scores the round. state stays -1 until the
     * end, so update and paint skip the transition.
     */
    public final synchronized void setState(byte newState) {
        int j;

        state = -1;
        frameCount = 0;
        spriteOffsetX = 0;
        messageTimer = 0;
        messages = new String[2];

        // Any state that then calls loadSprites drops every sprite it does not mark; states that
        // do not call it keep whatever is loaded.
        for (j = 0; j < spriteNeeded.length; ++j) {
            spriteNeeded[j] = false;
        }

        switch (newState) {
            // Level intro showing the round kind, the points needed to pass and the lives left.
            case 0:
                spriteNeeded[12] = true;
                spriteNeeded[9] = true;
                loadSprites();
                messages = new String[5];
                messages[0] = midlet.labels[bonusMode ? 0 : 1];
                messages[1] = midlet.labels[2];
                messages[2] = String.valueOf(levelParams[3]);
                messages[3] = midlet.labels[3];
                messages[4] = String.valueOf(lives);
                break;

            case 1:
                spriteNeeded[15] = true;
                loadSprites();
                phase = 15;
                midlet.consumeKeys();
                break;

            case 2:
                spriteNeeded[3] = true;
                spriteNeeded[4] = true;
                spriteNeeded[6] = true;
                spriteNeeded[7] = true;
                loadSprites();
                midlet.consumeKeys();
                break;

            // Exit from the aircraft: speed is 0 until free fall, and the diver uses slot 3 until
            // update switches to slot 0 after tick 39.
            case 4:
                messages[0] = midlet.labels[4];
                speed = 0;
                phase = 3;
                break;

            // Free fall at 1200 per tick in slot 0, which update alternates with slot 1 every
            // tick.
            case 5:
                spriteNeeded[0] = true;
                spriteNeeded[1] = true;
                spriteNeeded[2] = true;
                spriteNeeded[3] = true;
                spriteNeeded[5] = true;
                spriteNeeded[6] = true;
                spriteNeeded[7] = true;
                loadSprites();
                speed = 1200;
                phase = 0;
                break;

            // Canopy opening; yaw 12 makes the shared drift term small but not zero.
            case 6:
                spriteNeeded[2] = true;
                spriteNeeded[3] = true;
                spriteNeeded[5] = true;
                spriteNeeded[6] = true;
                spriteNeeded[7] = true;
                loadSprites();
                yaw = 12;
                phase = 3;
                midlet.playSound(2);
                break;

            // Steering under the canopy, with turns starting at 4 degrees per tick.
            case 7:
                steerStep = 4;
                phase = 2;
                break;

            // Flare: speed drops to 300 and frames come from the second row of slot 2.
            case 8:
                speed = 300;
                phase = 2;
                spriteOffsetX = imageSizes[2][0] * frameSizes[2][1];
                break;

            // Flare held: speed is set to 1200, the message shows for 20 ticks, and the frame is
            // column 2 of the second row.
            case 9:
                speed = 1200;
                messageTimer = 20;
                messages[0] = midlet.labels[5];
                spriteOffsetX = imageSizes[2][0] * frameSizes[2][1] + (frameSizes[2][0] << 1);
                break;

            // Flare released: speed falls from 800 by 20 per tick until state 7 resumes at 600.
            case 10:
                speed = 800;
                spriteOffsetX = imageSizes[2][0] * frameSizes[2][1] + (frameSizes[2][0] << 1);
                break;

            // Touchdown. Slots 0 and 1 mean free fall, so landing with them is a crash; otherwise
            // slot 5 is the landing sprite. Then the landing, ring and time points are computed,
            // and each is rounded and clamped to its column of levelParams.
            case 11: {
                spriteNeeded[6] = true;
                spriteNeeded[7] = true;
                if (phase != 0 && phase != 1) {
                    spriteNeeded[5] = true;
                    phase = 5;
                    spriteOffsetX = 0;
                    crashed = false;
                    midlet.playSound(0);
                } else {
                    spriteNeeded[0] = true;
                    phase = 0;
                    // A crashed diver is drawn flat, facing whichever of 0 or 180 is nearer, using
                    // the same frame formula as free fall.
                    if (yaw <= 90 && yaw >= -90) {
                        yaw = 0;
                    } else {
                        yaw = 180;
                    }

                    int rowOffset = (yaw >= 0 ? imageSizes[0][1] >> 1 : 0) * imageSizes[0][0];
                    int absYaw = yaw < 0 ? -yaw : yaw;
                    // The frame column is yaw * 256 / 6579, about one column per 25.7 degrees: 180
                    // gives column 7 and 90 gives column 3. Non-negative yaw uses the lower half
                    // of the image's rows.
                    spriteOffsetX = rowOffset + frameSizes[0][0] * ((absYaw << 8) / 6579);
                    crashed = true;
                }

                loadSprites();
                prevAltitude = 0;

                // time bonus shrinks between the fastest and slowest expected fall times
                int fastTicks = (levelParams[5] << 8) / 2220;
                // Worked at level 1: the fast bound is 512000 / 2220 = 230 ticks and the slow one
                // 640, a range of 410. 435 play ticks give a factor of 256 - (205 << 8) / 410 =
                // 128, so (300 << 8) * 128 >> 16 = 150 points. Under 230 ticks the factor exceeds
                // 256, and the cap below cuts the result to the maximum.
                int tickRange = (levelParams[5] << 8) / 800 - fastTicks;
                int timeFactor = 256 - (playTicks - fastTicks << 8) / tickRange;

                scoreParts[2] = (levelParams[2] << 8) * timeFactor >> 16;

                // A value that is not a multiple of ten is rounded down and loses one more ten, so
                // 153 becomes 140; a negative result is then clamped to 0.
                if (scoreParts[2] % 10 != 0) {
                    scoreParts[2] -= scoreParts[2] % 10 + 10;
                }

                if (scoreParts[2] < 0) {
                    scoreParts[2] = 0;
                }

                if (scoreParts[2] > levelParams[2]) {
                    scoreParts[2] = levelParams[2];
                }

                // Ring points get the same rounding and clamps as the time points.
                if (scoreParts[1] % 10 != 0) {
                    scoreParts[1] -= scoreParts[1] % 10 + 10;
                }

                if (scoreParts[1] < 0) {
                    scoreParts[1] = 0;
                }

                if (scoreParts[1] > levelParams[1]) {
                    scoreParts[1] = levelParams[1];
                }

                boolean perfect = false;

                // Every zone is checked in layout order, and a later zone that scores overwrites
                // an earlier one. A zone scores only within a radius its rings reach: 20, 40, 70
                // or 120 metres for 1 to 4 rings.
                for (j = 0; j < obstacles.length; ++j) {
                    if (obstacles[j][0] == 0) {
                        short sx = obstacles[j][1];
                        short sy = obstacles[j][2];

                        targetDistance = isqrt((sx - (posX >> 8)) * (sx - (posX >> 8)) + (sy - (posY >> 8)) * (sy - (posY >> 8)));

                        // Within 20 metres of any zone earns the full landing points; on a
                        // single-ring zone it also marks a perfect landing.
                        if (targetDistance <= 20 && obstacles[j][3] >= 1) {
                            scoreParts[0] = levelParams[0];

                            if (obstacles[j][3] == 1) {
                                perfect = true;
                            }
                        } else if (targetDistance <= 40 && obstacles[j][3] >= 2) {
                            // 13/16 of the maximum, so 400 gives 325; the next band gives 10/16
                            // (250) and the outer band half (200).
                            scoreParts[0] = (levelParams[0] << 4) * 13 >> 8;
                        } else if (targetDistance <= 70 && obstacles[j][3] >= 3) {
                            scoreParts[0] = (levelParams[0] << 4) * 10 >> 8;
                        } else if (targetDistance <= 120 && obstacles[j][3] >= 4) {
                            scoreParts[0] = levelParams[0] >> 1;
                        }
                    }
                }

                // Outside every zone, a landing within 300 metres of the first zone still earns a
                // share of half the maximum plus 10, unless the diver landed on a targetColor
                // pixel, which only plays a sound.
                if (scoreParts[0] == 0) {
                    targetDistance = isqrt((targetX - (posX >> 8)) * (targetX - (posX >> 8)) + (targetY - (posY >> 8)) * (targetY - (posY >> 8)));
                    if (targetDistance < 300 && !onTarget) {
                        int limit = 300 - level * 10;

                        if (limit < 120) {
                            limit = 120;
                        }

                        int inner = 40;
                        // Linear falloff between inner and limit. At level 1 the limit is 290, so
                        // at 165 metres the factor is 256 - (125 << 8) / 250 = 128 and the points
                        // are ((400 << 7) * 128 >> 16) + 10 = 110. Beyond the limit the factor
                        // turns negative and the clamp below gives 0.
                        int factor = 256 - (targetDistance - inner << 8) / (limit - inner);

                        scoreParts[0] = ((levelParams[0] << 7) * factor >> 16) + 10;
                    } else if (onTarget) {
                        midlet.playSound(8);
                    }
                }

                // Touchdown speed: above 1000 is a crash that zeroes all three parts, above 660
                // halves the landing points, and above 600 keeps 13/16 of them.
                if (speed > 1000) {
                    scoreParts[0] = 0;
                    crashed = true;
                    scoreParts[1] = 0;
                    scoreParts[2] = 0;
                } else if (speed > 660) {
                    scoreParts[0] = scoreParts[0] >> 1;
                } else if (speed > 600) {
                    scoreParts[0] = (scoreParts[0] << 4) * 13 >> 8;
                }

                if (scoreParts[0] % 10 != 0) {
                    scoreParts[0] -= scoreParts[0] % 10 + 10;
                }

                if (scoreParts[0] < 0) {
                    scoreParts[0] = 0;
                }

                if (scoreParts[0] > levelParams[0]) {
                    scoreParts[0] = levelParams[0];
                }

                // A perfect landing restores all three maximums after every rule above, including
                // the high-speed crash rule.
                if (perfect) {
                    scoreParts[0] = levelParams[0];
                    scoreParts[1] = levelParams[1];
                    scoreParts[2] = levelParams[2];
                }

                roundScore = scoreParts[0] + scoreParts[1] + scoreParts[2];
                break;
            }

            // Shows a full-screen picture for a crash, or for a landing that earned the full
            // landing points and more than 900 in total; any other landing goes straight to the
            // score screen.
            case 12:
                spriteNeeded[5] = true;
                spriteNeeded[6] = true;
                spriteNeeded[7] = true;
                if (crashed) {
                    phase = 13;
                    spriteNeeded[13] = true;
                } else {
                    if (roundScore <= 900 || scoreParts[0] != levelParams[0]) {
                        // The nested call has already set state to 14, and returning keeps the
                        // assignment at the end from replacing it with 12.
                        setState((byte) 14);
                        return;
                    }
                    phase = 14;
                    spriteNeeded[14] = true;
                }

                loadSprites();
                midlet.consumeKeys();
                break;

            // Result screen. Outside bonus rounds, a total at or above the pass mark advances the
            // level; below it a life is lost, with grade 0 under half the mark and grade 1
            // otherwise, and losing the last life shows its own text. update then calls
            // startLevel, which moves to state 16 once lives reach 0.
            case 13:
                spriteNeeded[12] = true;
                spriteNeeded[8] = true;
                loadSprites();
                messages = new String[2];
                if (bonusMode) {
                    // In a bonus round the only message is the extra-life text, shown when state
                    // 14 granted a life.
                    if (resultGrade == 3) {
                        messages[0] = midlet.labels[6];
                    } else {
                        messages[0] = null;
                    }
                } else {
                    messages[0] = midlet.labels[7];
                    resultGrade = 2;

                    if (roundScore < levelParams[3]) {
                        if (roundScore < (levelParams[3] >> 1)) {
                            messages[0] = midlet.labels[8];
                            resultGrade = 0;
                        } else {
                            messages[0] = midlet.labels[9];
                            resultGrade = 1;
                        }

                        lives--;
                        if (lives <= 0) {
                            messages[0] = midlet.labels[10];
                            resultGrade = 0;
                            midlet.playSound(5);
                        }
                    } else {
                        level++;
                    }
                }

                messages[1] = String.valueOf(score);
                midlet.consumeKeys();
                break;

            // Score table, reached from state 12 and followed by state 13; the round's points are
            // added to the total here.
            case 14:
                spriteNeeded[10] = true;
                spriteNeeded[12] = true;
                spriteNeeded[11] = true;
                loadSprites();
                messages = new String[5];
                messages[0] = midlet.labels[bonusMode ? 11 : 12];
                if (!bonusMode) {
                    // Each row reads earned / maximum for landing, rings and time.
                    for (j = 0; j < 3; ++j) {
                        messages[j + 1] = String.valueOf(scoreParts[j]) + '/' + String.valueOf(levelParams[j]);
                    }

                    score += roundScore;
                    messages[4] = String.valueOf(roundScore);
                } else {
                    messages[1] = null;
                    messages[2] = String.valueOf(bonusCount) + '/' + String.valueOf(levelParams[4]);
                    messages[3] = null;

                    // Passing all 20 bonus rings gives a life, up to 3, with grade 3; any other
                    // outcome is grade 1.
                    if (bonusCount == 20) {
                        resultGrade = 1;

                        if (lives < 3) {
                            ++lives;
                            resultGrade = 3;
                        }
                    } else {
                        resultGrade = 1;
                    }

                    score += scoreParts[1];

                    messages[4] = String.valueOf(scoreParts[1]) + '/' + String.valueOf(levelParams[1]);
                }

                midlet.consumeKeys();
                break;

            // Bonus round: loads its sprites, starts the first wave band and uses slot 16 for the
            // diver.
            case 15:
                spriteNeeded[16] = true;
                spriteNeeded[17] = true;
                spriteNeeded[18] = true;
                spriteNeeded[6] = true;
                spriteNeeded[7] = true;
                loadSprites();
                // Band 0 starts at offset 1 and the others wait at -1 until update starts them one
                // by one.
                waveHeights = new int[5];

                for (j = 0; j < waveHeights.length; ++j) {
                    if (j == 0) {
                        waveHeights[j] = 1;
                    } else {
                        waveHeights[j] = -1;
                    }
                }

                phase = 16;
                spriteOffsetX = 0;
                if (!firstRun) {
                    this.midlet.playSound(1);
                }
                break;

            // Stops this object and hands control to the midlet's state 10.
            case 16:
                running = false;
                midlet.setState((byte) 10);
                break;

            default:
                break;
        }

        // Assigned last, so update and paint only ever see a state whose entry work is done.
        state = newState;
    }

    /**
     * Advances one tick: pause key, demo key playback, steering, per-state logic, then descent,
     * drift, wind and the ring check. The local move stays true only in the states where the diver
     * falls under player control.
     */
    public final void update()
    {
        boolean move;

        if ( !running )
            return;

        if ( state == -1 )
            return;

        // Key 12 passes control to the midlet's state 12 and stops this object, except during
        // demos and the exit animation.
        if ( midlet.keyPressed[ 12 ] && demo == 0
                                     && state != 4 )
        {
            running = false;
            midlet.setState( (byte) 12 );
            return;
        }

        frameCount ++;

        // demo playback: replay the recorded key sequence
        if ( demo != 0 )
        {
            lastKeyIndex = -1;
            sequenceTimer++;
            // Demo rows are read as first tick, last tick and key. With demo 1's row {5, 20, 2},
            // key map entry 2 is held on ticks 5 to 20 and released on tick 21, when the row also
            // advances.
            int sequence = demo - 1;

            int start = sequenceTable[sequence][sequenceIndex][0];
            int end = sequenceTable[sequence][sequenceIndex][1];
            int key = sequenceTable[sequence][sequenceIndex][2];

            // the key this row pressed on the last tick is the demo's own, not the player's
            if (key != -1 && sequenceTimer - 1 >= start && sequenceTimer - 1 <= end)
                midlet.keyPressed[ midlet.keyMap[ key ] ] = false;

            // A real key press after the tenth tick stops the demo and calls showHelp; earlier
            // presses are ignored.
            if (midlet.consumeKeys() && sequenceTimer > 10)
            {
                state = -1;
                sequenceTimer = 0;
                midlet.showHelp();
                return;
            }

            if ( sequenceTimer >= start && sequenceTimer <= end
                                        && key != -1 )
                midlet.keyPressed[ midlet.keyMap[ key ] ] = true;

            // Every sequence ends with a row of -1, so advancing never reads past it, and reaching
            // that row ends the demo.
            if (sequenceTimer > end) sequenceIndex++;
            if (sequenceTable[sequence][sequenceIndex][0] == -1)
            {
                state = -1;
                sequenceTimer = 0;
                midlet.showHelp();
                return;
            }
        }

        // Heading turns in every state except the bonus round, which moves the diver sideways
        // instead.
        if ( state != 15 )
        {
            if ( midlet.keyPressed[ midlet.keyMap[ 2 ] ] )
            {
                // Adds the step in degrees, scaled by 256, and the modulo keeps heading in [0,
                // 92160). For example, 355 degrees plus 10 gives 365 << 8, which wraps to 5 << 8.
                heading = ( heading + ( (state == 7 ? steerStep : 10) << 8 ) ) % 92160;

                if ( ( frameCount % 10 ) == 0 && steerStep < 10 )
                    steerStep++;

                if ( demo != 0 )
                    lastKeyIndex = midlet.keyMap[ 2 ];
            }
            else
                if ( midlet.keyPressed[ midlet.keyMap[ 3 ] ] )
                {
                    // Turning the other way adds 360 minus the step, which equals subtracting the
                    // step after the modulo.
                    heading = ( heading + ( ( 360 - ( state == 7 ? steerStep : 10 ) ) << 8 ) ) % 92160;

                    if ( ( frameCount % 5 ) == 0 && steerStep < 10 )
                        steerStep ++;

                    if ( demo != 0 )
                        lastKeyIndex = midlet.keyMap[ 3 ];
                }
                else
                {
                     // With no turn key pressed, the ramp restarts at 4 above 180 metres, while
                     // lower down turns run at the full 10 at once.
                     if ( ( altitude >> 8 ) > 180 )
                        steerStep = 4;
                     else
                        steerStep = 10;
                }
        }

        // When the count reaches 0 both message lines are cleared; a timer that was already 0
        // leaves the messages alone.
        if ( messageTimer > 0 )
        {
            messageTimer --;
            if ( messageTimer == 0 ) {
                messages[ 0 ] = null;
                messages[ 1 ] = null;
            }
        }

        move = true;

        // States that set move to false neither fall nor drift below.
        switch ( state )
        {
            case 0:
                move = false;
                // The intro lasts until a key press or tick 51; bonus rounds skip the animation
                // and the climb and go straight to state 15.
                if (midlet.consumeKeys() || frameCount > 50) {
                    setState(bonusMode ? (byte)15 : (byte)1);
                }
                break;
            case 1:
                move = false;
                if (midlet.consumeKeys() || frameCount > 66) {
                    setState((byte)2);
                }
                break;
            case 2:
                move = false;
                // Climbs 100 metres per tick while turning 6 degrees (1536 = 6 << 8), so at level
                // 1 the 2000 metres take about 20 ticks; a key press skips to the jump altitude.
                altitude += 25600;
                heading = (heading + 1536) % 92160;
                if (midlet.consumeKeys() || altitude >> 8 >= levelParams[5]) {
                    altitude = levelParams[5] << 8;
                    posX = startX;
                    posY = startY;
                    setState((byte)4);
                }
                break;
            case 4:
                move = false;
                // Sprites load in three batches over ticks 1 to 29, adding one group each time so
                // no single tick loads the whole set; loadSprites skips slots that are already
                // loaded.
                if (frameCount < 10) {
                    spriteNeeded[3] = true;
                    spriteNeeded[4] = true;
                    spriteNeeded[6] = true;
                    spriteNeeded[7] = true;
                    spriteNeeded[0] = true;
                    loadSprites();
                }
                else if (frameCount < 20) {
                    spriteNeeded[3] = true;
                    spriteNeeded[4] = true;
                    spriteNeeded[6] = true;
                    spriteNeeded[7] = true;
                    spriteNeeded[0] = true;
                    spriteNeeded[1] = true;
                    spriteNeeded[2] = true;
                    loadSprites();
                }
                else if (frameCount < 30) {
                    spriteNeeded[3] = true;
                    spriteNeeded[4] = true;
                    spriteNeeded[6] = true;
                    spriteNeeded[7] = true;
                    spriteNeeded[0] = true;
                    spriteNeeded[1] = true;
                    spriteNeeded[2] = true;
                    spriteNeeded[5] = true;
                    loadSprites();
                }
                // From tick 40 the diver is drawn with slot 0 instead of 3, and sound 1 plays only
                // on the first jump since startLevel.
                if (frameCount > 39) {
                    if (firstRun) {
                        this.midlet.playSound(1);
                        firstRun = false;
                    }
                    phase = 0;
                }
                if (frameCount > 50) {
                    setState((byte)5);
                }
                break;
            case 5: {
                playTicks++;
                // cheat: the last three keys entered were all 9
                if (midlet.canvas.keyHistory[0] == 9 && midlet.canvas.keyHistory[1] == 9 && midlet.canvas.keyHistory[2] == 9) {
                    scoreParts[0] = levelParams[0];
                    scoreParts[1] = levelParams[1];
                    scoreParts[2] = levelParams[2];
                    roundScore = scoreParts[0] + scoreParts[1] + scoreParts[2];
                    setState((byte)14);
                }
                // Each of the two keys tilts the body by 22 degrees per tick, and the loops keep
                // yaw within -180..180.
                if (midlet.keyPressed[midlet.keyMap[0]]) {
                    yaw += 22;
                    if (demo != 0) {
                        lastKeyIndex = midlet.keyMap[0];
                    }
                }
                if (midlet.keyPressed[midlet.keyMap[1]]) {
                    yaw -= 22;
                    if (demo != 0) {
                        lastKeyIndex = midlet.keyMap[1];
                    }
                }
                while (yaw > 180) {
                    yaw -= 360;
                }
                while (yaw < -180) {
                    yaw += 360;
                }
                int rowOffset = (yaw >= 0 ? imageSizes[0][1] >> 1 : 0) * imageSizes[0][0];
                int absYaw = yaw < 0 ? -yaw : yaw;
                // Same frame formula as the crash pose in setState(11).
                spriteOffsetX = rowOffset + frameSizes[0][0] * ((absYaw << 8) / 6579);
                // Switches between slots 0 and 1 every tick to animate the fall.
                phase = (phase != 0) ? 0 : 1;
                // Below 800 metres the warning blinks: it is set on ticks divisible by 10 and
                // cleared on the other multiples of 5, with sound 3 each time it appears.
                if (altitude >> 8 < 800) {
                    if (messages[0] != null && frameCount % 5 == 0) {
                        messages[0] = null;
                    }
                    if (messages[0] == null && frameCount % 10 == 0) {
                        messages[0] = midlet.labels[13];
                        this.midlet.playSound(3);
                    }
                }
                // The canopy can only be opened below 1200 metres.
                if (midlet.keyPressed[midlet.keyMap[4]] && altitude >> 8 < 1200) {
                    if (demo != 0) {
                        lastKeyIndex = midlet.keyMap[4];
                    }
                    setState((byte)6);
                }
                break;
            }
            case 6:
                playTicks++;
                // Slows by 20 per tick toward 800 while frames 1 and 2 of slot 3's first row play;
                // state 7 follows on tick 3.
                if (speed > 800) {
                    speed -= 20;
                }
                if (frameCount < 3) {
                    spriteOffsetX = frameCount * frameSizes[3][0];
                } else {
                    setState((byte) 7);
                }
                break;
            case 7:
                playTicks++;
                // Speed converges on 600 in steps of 20 from either side.
                if (speed > 600) {
                    speed -= 20;
                }
                if (speed < 600) {
                    speed += 20;
                }
                // Either flare key starts the flare. Otherwise the two turn keys also lean the
                // diver, choosing frame column 2 or 1 of slot 2 and a pitch of -90 or 90.
                if (midlet.keyPressed[midlet.keyMap[4]] || midlet.keyPressed[midlet.keyMap[1]]) {
                    setState((byte)8);
                    if (demo != 0) {
                        lastKeyIndex = midlet.keyMap[4];
                    }
                } else {
                    if (midlet.keyPressed[midlet.keyMap[2]]) {
                        spriteOffsetX = frameSizes[2][0] * 2;
                        pitch = -90;
                        if (demo != 0) {
                            lastKeyIndex = midlet.keyMap[2];
                        }
                    } else if (midlet.keyPressed[midlet.keyMap[3]]) {
                        spriteOffsetX = frameSizes[2][0];
                        pitch = 90;
                        if (demo != 0) {
                            lastKeyIndex = midlet.keyMap[3];
                        }
                    } else {
                        spriteOffsetX = 0;
                        pitch = 0;
                    }
                }
                break;
            case 8:
                playTicks++;
                // The flare frames advance one column every 9 ticks along the second row.
                // Releasing both keys returns to state 7, and holding them to tick 30 reaches
                // state 9.
                if (frameCount < 30) {
                    spriteOffsetX = imageSizes[2][0] * frameSizes[2][1] + frameCount / 9 * frameSizes[2][0];
                } else {
                    setState((byte)9);
                }
                if (midlet.keyPressed[midlet.keyMap[4]] || midlet.keyPressed[midlet.keyMap[1]]) {
                    if (demo != 0) {
                        lastKeyIndex = midlet.keyMap[4];
                    }
                } else {
                    setState((byte)7);
                }
                break;
            case 9:
                playTicks++;
                // Alternates between columns 2 and 3 of the second row while the flare is held.
                spriteOffsetX = imageSizes[2][0] * frameSizes[2][1] + frameSizes[2][0] * ((frameCount & 1) == 1 ? 2 : 3);
                if (!midlet.keyPressed[midlet.keyMap[4]] && !midlet.keyPressed[midlet.keyMap[1]]) {
                    setState((byte)10);
                } else {
                    if (demo != 0) {
                        lastKeyIndex = midlet.keyMap[4];
                    }
                }
                break;
            case 10:
                playTicks++;
                // The frame column falls with speed as (speed - 600) / 70, so 780 gives 2 and 660
                // gives 0, and the state ends at 600.
                speed -= 20;
                if (speed > 600) {
                    spriteOffsetX = imageSizes[2][0] * frameSizes[2][1] + frameSizes[2][0] * ((speed - 600) / 70);
                } else {
                    setState((byte)7);
                }
                break;
            case 11:
                playTicks++;
                move = false;
                // The landing animation plays only for a normal landing: three-tick frames across
                // the first row, then across the second, and state 12 follows after tick 20.
                if (frameCount < 9) {
                    if (!crashed) {
                        spriteOffsetX = frameSizes[5][0] * (frameCount / 3 % 3);
                    }
                } else if (frameCount < 18) {
                    if (!crashed) {
                        spriteOffsetX = imageSizes[5][0] * frameSizes[5][1] + frameSizes[5][0] * ((frameCount / 3 - 3) % 3);
                    }
                } else if (frameCount > 20) {
                    setState((byte) 12);
                }
                break;
            case 12:
                move = false;
                if (midlet.consumeKeys() || frameCount > 60) {
                    setState((byte)14);
                }
                break;
            case 13:
                move = false;
                if (midlet.consumeKeys() || frameCount > 60) {
                    startLevel();
                }
                break;
            case 14:
                move = false;
                if (midlet.consumeKeys() || frameCount > 100) {
                    setState((byte) 13);
                }
                break;
            case 15:
                move = false;
                if (midlet.canvas.keyHistory[0] == 9 && midlet.canvas.keyHistory[1] == 9 && midlet.canvas.keyHistory[2] == 9) {
                    scoreParts[1] = 1000;
                    levelParams[1] = 1000;
                    bonusCount = 20;
                    setState((byte)14);
                }
                // remaining reaches 0 once the twentieth ring has been passed, which ends the
                // round.
                if (remaining <= 0) {
                    setState((byte)14);
                    return;
                }
                // Each active band moves down by a sixteenth of its offset plus 1 per tick, so it
                // speeds up, and past half the screen it restarts at 1. A waiting band starts once
                // the band before it reaches a tenth of the screen height; band 0 never waits, so
                // index -1 is never read.
                for (int i = 0; i < waveHeights.length; ++i) {

                    if (waveHeights[i] >= 0) {
                        waveHeights[i] += (waveHeights[i] >> 4) + 1;
                    }

                    if (waveHeights[i] > screenHeight >> 1) {
                        waveHeights[i] = 1;
                    }

                    if ((waveHeights[i] == -1) && (waveHeights[i - 1] >= screenHeight / 10)) {
                        waveHeights[i] = 1;
                    }
                }

                // Falls 3 * (level / 3) + 3 metres per tick, with the shift applying to the whole
                // sum, so level 3 falls 6 metres per tick.
                altitude -= 3 * ( level / 3 ) + 3 << 8;

                // Each direction key moves the diver 16 metres per tick (4096 = 16 << 8) and sets
                // a small yaw or pitch.
                if ( midlet.keyPressed[ midlet.keyMap[ 2 ] ] )
                {
                    posX -= 4096;
                    yaw = -2;
                }

                if ( midlet.keyPressed[ midlet.keyMap[ 3 ] ] )
                {
                    posX += 4096;
                    yaw = 2;
                }

                if ( midlet.keyPressed[ midlet.keyMap[ 0 ] ] )
                {
                    posY += 4096;
                    pitch = -2;
                }

                if ( midlet.keyPressed[ midlet.keyMap[ 1 ] ] )
                {
                    posY -= 4096;
                    pitch = 2;
                }

                // A four-tick cycle: two frames from the first row of the diver's slot, then two
                // from the second row.
                if ((frameCount % 4) < 2) {
                    spriteOffsetX = frameSizes[phase][0] * (frameCount % 4);
                } else {
                    spriteOffsetX = imageSizes[phase][0] * frameSizes[phase][1] + frameSizes[phase][0] * (frameCount % 4 - 2);
                }
                break;
            default:
                break;
        }

        // drift works out to sin(yaw) * cos(yaw) * 64: 32 at 45 degrees and 0 at 0 or 90, so a
        // tilted body glides along the heading. It is computed in every state but used only when
        // moving.
        int sinYaw = sin( yaw );
        int drift = fixedMul( sinYaw, cos( yaw ) ) >> 10;

        if ( move )
        {
            prevAltitude = altitude >> 8;
            int lean = sinYaw >> 6;
            // A tilted body also falls faster, by up to 1024 (4 metres) per tick.
            altitude -= speed + ( lean < 0 ? -lean : lean );
            // 10 metres counts as touchdown: altitude is clamped and state 11 begins, and its
            // entry scores the round.
            if ( altitude <= 2560 )
            {
                altitude = 2560;

                setState( (byte) 11 );

                move = false;
            }
        }

        // Refreshed every fifth tick for the HUD, in whole metres.
        if ( frameCount % 5 == 0 )
            targetDistance = isqrt( ( targetX - (posX >> 8 ) ) * ( targetX
                              - (posX >> 8 ) ) + ( targetY - (posY >> 8 ) )
                              * ( targetY - (posY >> 8 ) ) );

        if ( move )
        {
            if ( state == 9 || state == 10 )
                drift = 0;

            // Moves along the heading by drift. Heading 0 with drift 32 gives 1024 * 32 >> 3 =
            // 4096, which is 16 metres per tick along Y; this is doubled in state 7 and zero in
            // states 9 and 10.
            posX -= ( sin( heading >> 8 ) >> 6 ) * drift >> ( state == 7 ? 2 : 3 );
            posY += ( cos( heading >> 8 ) >> 6 ) * drift >> ( state == 7 ? 2 : 3 );

            // A lean of 90 shifts X by 65529 >> 9 = 127, about half a metre per tick, in world
            // directions rather than view directions.
            if ( pitch != 0 )
            {
                posX -= sin( pitch ) >> 9;
                posY += cos( pitch ) >> 9;
            }

            // wind
            posX -= windSpeed * ( sin( windDirection << 1 ) >> 6 ) * ( 1 + ( altitude >> 22 ) ) >> ( state == 7 ? 1 : 2 );
            // Wind strength 3 at direction 0 moves Y by 3 * 1024 >> 2 = 768, three metres per
            // tick, doubled in state 7. altitude >> 22 stays 0 below 16384 metres, so that factor
            // is 1 in play.
            posY += windSpeed * ( cos( windDirection << 1 ) >> 6 ) * ( 1 + ( altitude >> 22 ) ) >> ( state == 7 ? 1 : 2 );
        }

        // passing the height of the nearest marker ring
        if ( ( move || state == 15 )
             && markers[ 6 ] != -1 && markers[ 6 ] + 16 > altitude >> 8 )
        {
            // The check fires once the diver is less than 16 metres above the current ring, or
            // below it, and the rings then shift whether the ring was hit or missed. The radius is
            // half the size, so 20482 >> 9 gives 40.
            byte radius = ( byte ) ( markers[ 7 ] >> 9 );
            // Type bits 0, 2 and 4 give 1, 2 and 3 times scorePerHit.
            int points = ( ( markers[ 7 ] >> 1 & 3 ) + 1 ) * scorePerHit;

            // In bonus rounds the most possible ring score grows with every ring passed, hit or
            // not.
            if ( bonusMode )
                levelParams[ 1 ] += points;

            // A square box around the centre decides a hit; corner points outside the circle get a
            // negative accuracy and therefore the lowest percent.
            if ( posX >> 8 <= markers[ 4 ] + radius
                       && posX >> 8 >= markers[ 4 ] - radius
                       && posY >> 8 <= markers[ 5 ] + radius
                       && posY >> 8 >= markers[ 5 ] - radius )
            {
                int dx = markers[ 4 ] - ( posX >> 8 );
                int dy = markers[ 5 ] - ( posY >> 8 );
                // Accuracy is 100 minus the distance as a percent of the radius. With radius 40, a
                // distance of 10 gives (10 << 8) / 40 * 100 >> 8 = 25, so accuracy 75 and 100
                // percent; a distance of 30 gives accuracy 25 and 40 percent.
                int accuracy = 100 - ( ( isqrt( dx * dx + dy * dy ) << 8 ) / radius * 100 >> 8 );

                int percent;
                if ( accuracy < 20 )
                    percent = 20;
                else if ( accuracy < 40 )
                    percent = 40;
                else if ( accuracy < 60 )
                    percent = 60;
                else
                    percent = 100;

                // Worked: 150 points at 40 percent gives (150 << 8) / 100 = 384, and 384 * 40 >> 8
                // = 60.
                int gained = ( points << 8 ) / 100 * percent >> 8;

                scoreParts[ 1 ] += gained;

                if ( bonusMode )
                    bonusCount++;

                messageTimer = 20;

                messages[ 0 ] = midlet.labels[ 14 ];
                messages[ 1 ] = percent + "%";

                midlet.playSound(7);
            }
            else
            {
                messageTimer = 10;
                messages[ 0 ] = midlet.labels[ 15 ];
                messages[ 1 ] = null;
                midlet.playSound(6);
            }

            // The next ring becomes the current one; then either a new next ring is made below it
            // or the slot is cleared when no rings remain.
            markers[ 4 ] = markers[ 0 ];
            markers[ 5 ] = markers[ 1 ];
            markers[ 6 ] = markers[ 2 ];
            markers[ 7 ] = markers[ 3 ];

            if ( state == 15 )
            {
                // Bonus rings scatter around the diver by randomInt((level / 3) * 64) minus (level
                // / 3) * 32 metres.
                markers[ 0 ] = ( posX >> 8 ) + SkyDiverMIDlet.randomInt( level / 3 << 6 ) - ( level / 3 << 5 );
                markers[ 1 ] = ( posY >> 8 ) + SkyDiverMIDlet.randomInt( level / 3 << 6 ) - ( level / 3 << 5 );
                markers[ 2 ] -= descentRate;
                int type = randomRingType();
                markers[ 3 ] = ( randomRingSize( type ) << 8 ) + type;

                // Trace of 20 rings with two already placed: passes 1 to 18 add rings 3 to 20,
                // pass 19 finds remaining at 1 and clears the next slot, and pass 20 brings
                // remaining to 0, which ends the round in state 15.
                if ( -- remaining <= 1 ) {
                    markers[ 3 ] = -1;
                    markers[ 2 ] = -1;
                    markers[ 1 ] = -1;
                    markers[ 0 ] = -1;
                }
            }
            else if ( remaining -- > 0 )
            {
                // Trace at level 1: remaining starts at 2, so passes 1 and 2 add rings 3 and 4,
                // pass 3 clears the next slot, and pass 4 makes the current ring -1, which stops
                // further checks.
                markers[0] = (posX >> 8) + SkyDiverMIDlet.randomInt(level << 4) - (level << 3);
                markers[1] = (posY >> 8) + SkyDiverMIDlet.randomInt(level << 4) - (level << 3);
                markers[2] -= descentRate;
                int type = randomRingType();
                markers[3] = (randomRingSize(type) << 8) + type;
            }
            else
            {
                markers[3] = -1;
                markers[2] = -1;
                markers[1] = -1;
                markers[0] = -1;
            }
        }
    }

    /**
     * Draws the current state. The default branch covers the climb and all falling and landing
     * states (2 and 5 to 11), showing the world from above, rotated by heading and scaled by
     * altitude, with the HUD on top; the other states draw full-screen pictures and text.
     */
    public final synchronized void paint(Graphics g)
    {
        if ( !running )
            return;

        if ( state == -1 )
            return;

        DirectGraphics directGraphics = DirectUtils.getDirectGraphics( g );

        g.setClip( 0, 0, screenWidth, screenHeight );

        // Heading sine and cosine at a 1024 scale, shared by every projection below.
        int sinHeading = sin( heading >> 8 ) >> 6;
        int cosHeading = cos( heading >> 8 ) >> 6;

        switch (state)
        {
            case 0: {
                int top = 6;
                g.setColor(-14648632);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(-16777216);
                int boxHeight = 24;
                int arrow = 18;
                g.setColor(-986896);
                g.fillRect(4, top, screenWidth - 9, boxHeight);
                g.setColor(-16777216);
                g.drawRect(4, top, screenWidth - 9, boxHeight);
                midlet.drawSprite(directGraphics, sprites[9], true, 0, imageSizes[9][0],
                                  screenWidth - imageSizes[9][0] - 2,
                                  top + 18,
                                  imageSizes[9][0],
                                  imageSizes[9][1], 0);
                // Transform 8192 mirrors horizontally, so the two copies face each other.
                midlet.drawSprite(directGraphics, sprites[9], true, 0, imageSizes[9][0],
                                  2,
                                  top + 18,
                                  imageSizes[9][0],
                                  imageSizes[9][1], 8192);
                int fontHeight = midlet.fonts[1].getHeight();
                g.setFont(midlet.fonts[1]);

                // Anchor 17 is TOP | HCENTER, as in every centred string below.
                g.drawString(messages[0], centerX + 1, top + (boxHeight - fontHeight >> 1) - 3, 17);
                // The level badge is a diamond drawn as four nested fills, inset by 1, then 3,
                // then 1 pixels, which gives alternating black and coloured rims.
                int[] xPoints = {
                    centerX - arrow, centerX,
                    centerX + arrow, centerX
                };
                for (int i = 0; i < xPoints.length; ++i) {
                    --xPoints[i];
                }

                int[] yPoints = {
                    top + boxHeight + 2 + arrow, top + boxHeight + 2,
                    top + boxHeight + 2 + arrow, top + boxHeight + 2 + (arrow << 1)
                };

                directGraphics.fillPolygon(xPoints, 0, yPoints, 0, 4, -16777216);
                ++xPoints[0];
                --xPoints[2];
                ++yPoints[1];
                --yPoints[3];
                directGraphics.fillPolygon(xPoints, 0, yPoints, 0, 4, -133530);
                xPoints[0] += 3;
                xPoints[2] -= 3;
                yPoints[1] += 3;
                yPoints[3] -= 3;
                directGraphics.fillPolygon(xPoints, 0, yPoints, 0, 4, -16777216);
                ++xPoints[0];
                --xPoints[2];
                ++yPoints[1];
                --yPoints[3];
                directGraphics.fillPolygon(xPoints, 0, yPoints, 0, 4, -472986);
                // Only the last two digits of the level are shown.
                g.drawString(String.valueOf(level % 100), centerX, top + boxHeight + 2 + arrow + 1 - (fontHeight >> 1), 17);
                if (!bonusMode) {
                    g.setFont(midlet.fonts[0]);
                    int smallHeight = midlet.fonts[0].getHeight();
                    int panelHeight = 10 + (smallHeight + 2) * 4;
                    int panelY = top + boxHeight + (arrow << 1) + 4;
                    drawPanel(g, 4, panelY, screenWidth - 8, panelHeight);
                    g.setColor(-16777216);
                    g.drawString(messages[1], centerX, panelY + 6, 17);
                    g.drawString(messages[2], centerX, panelY + 6 + smallHeight + 2, 17);
                    g.drawString(messages[3], centerX, panelY + 6 + (smallHeight + 2) * 2, 17);
                    g.drawString(messages[4], centerX, panelY + 6 + (smallHeight + 2) * 3, 17);
                }
                break;
            }

            case 1: {
                g.setColor(-12808112);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(-16777216);

                int x = centerX - (frameSizes[15][0] >> 1);
                int y = centerY - (frameSizes[15][1] >> 1);

                midlet.drawSprite(directGraphics, sprites[15], true, 0, imageSizes[15][0], x, y, frameSizes[15][0], frameSizes[15][1], 0);
                int bodyY = 16;
                // The body row bobs by one pixel on ticks 10, 11, 13 and 14 of each 33-tick cycle.
                int[] bodyOffsets = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 1, 0, -1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                int eyeX = 24;
                int eyeY = 28;
                // 99 means no overlay. From tick 21 of each cycle the overlay is taken from the
                // column right of the base frame, at row 0, except row 15 on tick 22.
                int[] eyeFrames = {99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 0, 15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                int tick = frameCount % 33;
                if (eyeFrames[tick] != 99) {
                    midlet.drawSprite(directGraphics, sprites[15], true, imageSizes[15][0] * eyeFrames[tick] + frameSizes[15][0], imageSizes[15][0], x + eyeX, y + eyeY, 16, 15, 0);
                }

                midlet.drawSprite(directGraphics, sprites[15], true, imageSizes[15][0] * frameSizes[15][1], imageSizes[15][0], x + bodyOffsets[tick], y + bodyY, 66, 23, 0);

                // A 5-frame strip, 13 pixels wide at row 64, advances every tick.
                midlet.drawSprite(directGraphics, sprites[15], true, imageSizes[15][0] * 64 + frameCount % 5 * 13, imageSizes[15][0], x + 21, y + 2, 13, 12, 0);

                break;
            }

            case 4: {
                g.setColor(-12808112);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(-16777216);

                if (frameCount < 30) {
                    // Slot 4 scrolls for the first 30 ticks at x = ((centerX >> 4) + frameCount %
                    // 10) << 3, repeating every 10 ticks.
                    midlet.drawSprite(directGraphics, sprites[4], true, 0, imageSizes[4][0], (centerX >> 4) + frameCount % 10 << 3, centerY - (imageSizes[4][1] >> 1), imageSizes[4][0], imageSizes[4][1], 0);
                }
                // The black mask leaves a window of the frame size times zoom plus margins around
                // the diver; it widens each tick after 44 until state 5 starts at tick 51, and the
                // arcs round its corners.
                int zoom = 1;
                if (frameCount > 44) {
                    zoom = frameCount - 44;
                }
                int halfWidth = (frameSizes[0][0] >> 1) * zoom;
                int halfHeight = (frameSizes[0][1] >> 1) * zoom;

                int marginX = 12;
                int marginY = 16;
                g.fillRect(0, centerY + halfHeight + 4, screenWidth, screenHeight >> 1);
                g.fillRect(0, 0, screenWidth, centerY - halfHeight - marginY);
                g.fillRect(0, 0, centerX - halfWidth - marginX, screenHeight);
                g.fillRect(centerX + halfWidth + marginX, 0, screenWidth >> 1, screenHeight);
                g.fillArc(centerX - halfWidth - marginX - 6, centerY + halfHeight + 6 - 6, 12, 12, 0, 90);
                g.fillArc(centerX + halfWidth + marginX - 6, centerY + halfHeight + 6 - 6, 12, 12, 180, -90);
                g.fillArc(centerX - halfWidth - marginX - 6, centerY - halfHeight - marginY - 6, 12, 12, 0, -90);
                g.fillArc(centerX + halfWidth + marginX - 6, centerY - halfHeight - marginY - 6, 12, 12, 180, 90);

                if (frameCount < 30 && messages[ 0 ] != null) {
                    g.setColor(4095);
                    g.drawString(messages[0], centerX, screenHeight - 20, 16 | 1);
                }

                midlet.drawSprite(directGraphics, sprites[phase], true, spriteOffsetX, imageSizes[phase][0], centerX - (frameSizes[phase][0] >> 1), centerY - (frameSizes[phase][1] >> 1), frameSizes[phase][0], frameSizes[phase][1], 0);
                break;
            }

            case 12:
                g.setColor(-16777216);
                g.fillRect(0, 0, screenWidth, screenHeight);

                // Drawn centred with the boolean argument false, matching the two slots that
                // loadSprites did not pass to makeTransparent.
                midlet.drawSprite(directGraphics, sprites[phase], false, 0, imageSizes[phase][0], centerX - (imageSizes[phase][0] >> 1), centerY - (imageSizes[phase][1] >> 1), imageSizes[phase][0], imageSizes[phase][1], 0);
                break;

            case 13: {
                g.setColor(-12808112);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(-16777216);

                // Operator precedence makes the y position (centerY - 47) >> 1.
                midlet.drawSprite(directGraphics, sprites[8], true, 0, imageSizes[8][0], centerX - 23, centerY - 47 >> 1, 46, 47, 0);
                // Grades 0 and 1 overlay a second part of slot 8, taken at offset 1806 or 46.
                if (resultGrade < 2) {
                    int offset;
                    int gradeHeight;
                    if (resultGrade == 0) {
                        offset = 1806;
                        gradeHeight = 25;
                    } else {
                        offset = 46;
                        gradeHeight = 22;
                    }

                    midlet.drawSprite(directGraphics, sprites[8], true, offset, imageSizes[8][0], centerX - 23, (centerY - 47 >> 1) + 22, 34, gradeHeight, 0);
                }
                g.setFont(midlet.fonts[1]);
                int fontHeight = midlet.fonts[1].getHeight();
                // One text line when there is no message, two otherwise.
                int panelHeight = fontHeight * (messages[0] == null ? 1 : 2) + 14;
                drawPanel(g, 4, centerY + 6, screenWidth - 8, panelHeight);
                int textY = centerY + 8 + (panelHeight >> 1);
                if (messages[0] != null) {
                    g.drawString(messages[0], centerX, textY - fontHeight - 1, 17);
                    g.drawString(messages[1], centerX, textY + 1, 17);
                    break;
                }
                g.drawString(messages[1], centerX, textY - (fontHeight >> 1), 17);
                break;
            }

            case 14: {
                g.setColor(-12808112);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(-16777216);
                g.setFont(midlet.fonts[1]);
                int fontHeight = midlet.fonts[1].getHeight();
                int top = 5;

                midlet.drawSprite(directGraphics, sprites[10], true, 0, imageSizes[10][0], screenWidth - imageSizes[10][0] - 2, top, imageSizes[10][0], imageSizes[10][1], 0);

                midlet.drawSprite(directGraphics, sprites[10], true, 0, imageSizes[10][0], 2, top, imageSizes[10][0], imageSizes[10][1], 8192);

                int y = top + (imageSizes[10][1] + 2);

                g.drawString(messages[0], centerX, y, 17);
                y += fontHeight + 1;
                g.setFont(midlet.fonts[0]);
                int smallHeight = midlet.fonts[0].getHeight();
                // The panel height covers three 18-pixel icon rows (54), the rule and the total
                // line.
                int bottom = y + 54 + 16 + smallHeight;
                drawPanel(g, 14, y, 100, bottom - y);
                y += 4;
                // Rows whose message is null, such as rows 1 and 3 in bonus rounds, are skipped
                // but keep their space.
                if (messages[1] != null) {
                    midlet.drawSprite(directGraphics, sprites[11], true, 0, imageSizes[11][0], 29, y, 15, 16, 0);
                    g.drawString(messages[1], 60, y + 4, 20);
                }
                y += 18;
                if (messages[2] != null) {
                    midlet.drawSprite(directGraphics, sprites[11], true, 15, imageSizes[11][0], 31, y, 13, 16, 0);
                    g.drawString(messages[2], 60, y + 4, 20);
                }
                y += 18;
                if (messages[3] != null) {
                    midlet.drawSprite(directGraphics, sprites[11], true, 28, imageSizes[11][0], 30, y, 14, 16, 0);
                    g.drawString(messages[3], 60, y + 4, 20);
                }
                y += 18;
                g.setColor(-16777216);
                g.drawLine(16, y, 111, y);
                g.setColor(-1);
                g.drawLine(16, y + 1, 111, y + 1);
                g.setColor(-16777216);
                g.drawLine(16, y + 2, 111, y + 2);
                y += 3;
                g.drawString(messages[4], centerX, y + (bottom - y - smallHeight >> 1), 17);
                break;
            }

            case 15: {
                g.setColor(-12808112);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(-16777216);
                g.setColor(-7943951);
                g.fillRect(0, 0, screenWidth, centerY);
                g.setColor(-16163805);
                // A band at offset h is h / 4 + 1 pixels thick, so bands thicken as they move
                // down.
                for (int i = 0; i < waveHeights.length; ++i) {
                    g.fillRect(0, centerY + waveHeights[i], screenWidth, (waveHeights[i] >> 2) + 1);
                }
                // The horizon strip scrolls at half world speed (posX >> 9 is half metres),
                // wrapped into [0, width). With width 256 and posX >> 9 = -10, scroll is 246, the
                // first piece is 10 pixels wide, and the second piece starts at x 10 from the
                // image start.
                int scroll = (posX >> 9) % imageSizes[18][0];
                if (scroll < 0) {
                    scroll = imageSizes[18][0] + scroll;
                }
                int visible = imageSizes[18][0] - scroll;
                if (visible > screenWidth) {
                    visible = screenWidth;
                }

                midlet.drawSprite(directGraphics, sprites[18], true, scroll, imageSizes[18][0], 0, centerY - imageSizes[18][1], visible, imageSizes[18][1], 0);

                if (imageSizes[18][0] - scroll < screenWidth) {
                    midlet.drawSprite(directGraphics, sprites[18], true, 0, imageSizes[18][0], imageSizes[18][0] - scroll, centerY - imageSizes[18][1], screenWidth - visible, imageSizes[18][1], 0);
                }

                midlet.drawNumber(directGraphics, bonusCount, 0, centerX, 3, sprites[6], sprites[7], 2);

                drawMarkers(g, sinHeading, cosHeading);
                int diverX = centerX - (frameSizes[phase][0] >> 1);
                int diverY = centerY + 2;

                midlet.drawSprite(directGraphics, sprites[phase], true, spriteOffsetX, imageSizes[phase][0], diverX, diverY, frameSizes[phase][0], frameSizes[phase][1], 0);

                int chuteX = centerX - (frameSizes[17][0] >> 1);
                int chuteY = diverY - frameSizes[17][1] - 10;

                midlet.drawSprite(directGraphics, sprites[17], true, 0, imageSizes[17][0], chuteX, chuteY, frameSizes[17][0], frameSizes[17][1], 0);
                // Four rigging lines from points on the canopy to points on the diver, given as x,
                // y pairs relative to each sprite.
                int[] chuteLines = {0, 19, 13, 19, 26, 19, 39, 19};
                int[] diverLines = {4, 2, 10, 2, 14, 2, 20, 2};

                g.setColor(-2305601);
                for (int i = 0; i < chuteLines.length >> 1; ++i) {
                    g.drawLine(chuteX + chuteLines[i << 1], chuteY + chuteLines[(i << 1) + 1], diverX + diverLines[i << 1], diverY + diverLines[(i << 1) + 1]);
                }

                if (messages != null && messages[0] != null) {
                    g.setColor(-65536);
                    g.setFont(midlet.fonts[1]);
                    g.drawString(messages[0], centerX, 16, 17);
                    if (messages[1] != null) {
                        g.drawString(messages[1], centerX, centerY + 47 - (midlet.fonts[1].getHeight() >> 1), 17);
                    }
                }
                break;
            }

            default: {
                g.setColor(hasWater ? -7483404 : -12808112);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(-16777216);

                // Type-0 rows recurse into the zone rings, so the whole layout draws in table
                // order, with later shapes on top.
                drawShape(g, directGraphics, sinHeading, cosHeading, obstacles, 0, 0);

                if (state != 2) {
                    drawMarkers(g, sinHeading, cosHeading);
                }
                // The status bar covers the top 12 pixels, over anything drawn above clipTop.
                g.setColor(-16777216);
                g.fillRect(0, 0, screenWidth, 12);
                g.setColor(-1);

                // direction to the target, rotated into view space
                int dx = targetX - (posX >> 8);
                int dy = targetY - (posY >> 8);
                int scale = altitude / 12;
                int viewX = (dx * cosHeading + dy * sinHeading) / scale;
                int viewY = (dy * cosHeading - dx * sinHeading) / scale;
                // The arrow is the view vector scaled to length 4: (v << 48) / (|v| << 16) >> 16
                // >> 14 equals v / |v| * 4, so a target straight ahead gives (0, 4).
                int length = isqrt(viewX * viewX + viewY * viewY) << 16;

                g.setColor(-16777216);
                g.fillRect(84, 1, 11, 11);
                g.setColor(-1);
                // When the target is at the centre the length is 0, and two circles replace the
                // arrow.
                if (length >> 1 != 0) {
                    int arrowY = (int) (((long) (viewY << 16) << 32) / length >> 16) >> 14;
                    int arrowX = (int) (((long) (viewX << 16) << 32) / length >> 16) >> 14;
                    g.drawLine(56 + arrowX, 5 - arrowY, 56 - arrowX, 5 + arrowY);
                    g.drawLine(56 + arrowX, 5 - arrowY, 56 - arrowY, 5 - arrowX);
                    g.drawLine(56 + arrowX, 5 - arrowY, 56 + arrowY, 5 + arrowX);
                } else {
                    g.setColor(-1);
                    g.drawArc(52, 1, 8, 8, 0, 360);
                    g.setColor(-1);
                    g.drawArc(54, 3, 4, 4, 0, 360);
                }

                midlet.drawNumber(directGraphics, targetDistance, 0, 82, 0, sprites[6], sprites[7], 4);

                // wind direction
                g.setColor(-16777216);
                g.fillRect(41, 1, 11, 11);
                g.setColor(-1);
                // Wind relative to the view, as a 4-pixel vector after >> 14, drawn as an arrow
                // near the right edge.
                int windX = sin((windDirection << 1) - (heading >> 8)) >> 14;
                int windY = cos((windDirection << 1) - (heading >> 8)) >> 14;
                g.drawLine(screenWidth - 5 - windX, 5 - windY, screenWidth - 5 + windX, 5 + windY);
                g.drawLine(screenWidth - 5 - windX, 5 - windY, screenWidth - 5 - windY, 5 + windX);
                g.drawLine(screenWidth - 5 - windX, 5 - windY, screenWidth - 5 + windY, 5 - windX);

                midlet.drawNumber(directGraphics, windSpeed, 0, screenWidth - 16, 0, sprites[6], sprites[7], 1);
                // Altitude is shown minus 10, so touchdown at 10 metres reads 0.
                midlet.drawNumber(directGraphics, (altitude >> 8) - 10, prevAltitude, 22, 0, sprites[6], sprites[7], 5);

                // The pixel under the screen centre is read before the shadow and the diver are
                // drawn, so it shows only the ground shapes.
                if (state != 11 && altitude <= 25600) {
                    directGraphics.getPixels(pixelBuffer, 0, 1, centerX, centerY, 1, 1, 4444);
                    if (pixelBuffer[0] == targetColor) {
                        onTarget = true;
                    } else {
                        onTarget = false;
                    }
                }

                int offsetY = 0;
                if (state != 2) {
                    if (state == 11 && onTarget) {
                        // Landing on a targetColor pixel shows two concentric splash circles whose
                        // radius cycles 0, 4, ... 36.
                        int splash = (frameCount << 2) % 40;
                        g.setColor(-12799253);
                        g.fillArc(centerX - splash, offsetY + centerY - splash, splash << 1, splash << 1, 0, 360);
                        g.setColor(-15648323);
                        g.fillArc(centerX - (splash >> 1), offsetY + centerY - (splash >> 1), splash, splash, 0, 360);
                    }

                    drawShadow(g, offsetY);

                    midlet.drawSprite(directGraphics, sprites[phase], true, spriteOffsetX, imageSizes[phase][0], centerX - (frameSizes[phase][0] >> 1), centerY - (frameSizes[phase][1] >> 1) + offsetY, frameSizes[phase][0], frameSizes[phase][1], 0);
                }

                if (messages != null && messages[ 0 ] != null) {
                    g.setColor(-65536);
                    g.setFont(midlet.fonts[0]);
                    int fontHeight = midlet.fonts[0].getHeight();
                    g.drawString(messages[0], centerX, 16, 17);
                    if (messages[1] != null) {
                        g.drawString(messages[1], centerX, 16 + fontHeight + 2, 17);
                    }
                }
                if (demo != 0)
                    midlet.drawKeypad(directGraphics, lastKeyIndex);
                break;
            }
        }
    }

    /**
     * Draws the diver's shadow below 160 metres, growing as altitude falls. At 100 metres the
     * distance is (25600 - 1024) >> 3 = 3072 and the size 1 + 9216 / 3072 = 4; at 20 metres the
     * distance is 512 and the size 19. At 4 metres or less the shadow is a full frame wide, and
     * every size is capped at the frame.
     */
    public final void drawShadow(Graphics g, int offsetY) {
        if (altitude >> 8 < 160) {
            g.setColor(0);
            int distance = altitude - 1024 >> 3;
            int shadowWidth;
            int shadowHeight;

            if (distance <= 0) {
                shadowWidth = frameSizes[phase][0];
                shadowHeight = frameSizes[phase][0];
            } else {
                shadowWidth = shadowHeight = 1 + 9216 / distance;
            }

            if (shadowWidth > frameSizes[phase][0]) {
                shadowWidth = frameSizes[phase][0];
            }

            if (shadowHeight > frameSizes[phase][1]) {
                shadowHeight = frameSizes[phase][1];
            }

            // On touchdown the shadow is flattened to 20 pixels and raised by half a frame.
            if (state == 11) {
                shadowHeight = 20;
            }

            if (state == 11) {
                offsetY -= frameSizes[phase][1] >> 1;
            }

            g.fillArc(centerX - (shadowWidth >> 1), centerY + frameSizes[phase][1] - shadowHeight + offsetY, shadowWidth, shadowHeight, 0, 360);
        }
    }

    /**
     * Projects each shape in the list around the diver and draws it. Positions relative to the
     * diver are rotated by heading and divided by altitude / 12, so at 1200 metres a point 100
     * metres ahead lands 100 * 1024 / 25600 = 4 pixels from the centre, and at 120 metres 40
     * pixels. offsetX and offsetY shift the shapes to a landing zone.
     */
    public final void drawShape(Graphics g, DirectGraphics directGraphics, int sinHeading, int cosHeading, short[][] shapes, int offsetX, int offsetY) {
        // Counts type-0 rows so each one takes the next entry of obstacleShapes, in the order
        // loadObstacles built them.
        int nested = 0;
        int scale = altitude / 12;

        for (int k = 0; k < shapes.length; k++) {
            short type = shapes[k][0];
            if (type != 0) {
                int color;
                if (type >= 5) {
                    color = palette[type - 5];
                } else {
                    color = type % 2 != 0 ? palette[11] : palette[0];
                }

                for (int n = 0; n < shapes[k].length - 1 >> 1; ++n) {
                    int px = shapes[k][(n << 1) + 1] + offsetX - (posX >> 8);
                    int py = shapes[k][(n << 1) + 2] + offsetY - (posY >> 8);

                    polyX[n] = centerX + (px * cosHeading + py * sinHeading) / scale;
                    polyY[n] = centerY - (py * cosHeading - px * sinHeading) / scale;
                }

                // Types 9 to 14 and above 15 are outlines clipped by clip. The rest are filled
                // polygons, clipped edge by edge and split into a triangle fan from vertex 0,
                // which covers the polygon exactly when it is convex.
                if (type > 8 && type != 15) {
                    int count = clip(shapes[k].length - 1 >> 1, polyX, polyY, clipXBuf, clipYBuf);

                    if (count > 2) {
                        directGraphics.drawPolygon(clipXBuf, 0, clipYBuf, 0, count, color);
                    }
                } else {
                    // The four passes alternate between the two buffer pairs, so the result ends
                    // back in polyX and polyY; a pass that leaves no vertices stops the chain.
                    int count = clipHalfPlane(shapes[k].length - 1 >> 1, polyX, polyY, clipXBuf, clipYBuf, 0);

                    if (count > 0) {
                        count = clipHalfPlane(count, clipXBuf, clipYBuf, polyX, polyY, 1);

                        if (count > 0) {
                            count = clipHalfPlane(count, polyX, polyY, clipXBuf, clipYBuf, 2);

                            if (count > 0) {
                                count = clipHalfPlane(count, clipXBuf, clipYBuf, polyX, polyY, 3);
                            }
                        }
                    }
                    if (count > 2) {
                        for (int a = 1; a < count - 1; a++) {
                            directGraphics.fillTriangle(polyX[0], polyY[0], polyX[a], polyY[a], polyX[a + 1], polyY[a + 1], color);
                        }
                    }
                }
            } else {
                drawShape(g, directGraphics, sinHeading, cosHeading, obstacleShapes[nested++], obstacles[k][1], obstacles[k][2]);
            }
        }
    }

    // Sutherland-Hodgman clipping against one screen edge
    public final int clipHalfPlane(int n, int[] aXPoints, int[] aYPoints, int[] aXOutPoints, int[] aYOutPoints, int side) {
        int out = 0;
        int prevX = aXPoints[n - 1];
        int prevY = aYPoints[n - 1];
        for (int j = 0; j < n; ++j) {
            int x = aXPoints[j];
            int y = aYPoints[j];
            if (isInside(x, y, side)) {
                if (isInside(prevX, prevY, side)) {
                    aXOutPoints[out] = x;
                    aYOutPoints[out] = y;
                    ++out;
                } else {
                    intersectEdge(prevX, prevY, x, y, side);
                    aXOutPoints[out] = clipResultX;
                    aYOutPoints[out] = clipResultY;
                    ++out;
                    aXOutPoints[out] = x;
                    aYOutPoints[out] = y;
                    ++out;
                }
            } else if (isInside(prevX, prevY, side)) {
                intersectEdge(prevX, prevY, x, y, side);
                aXOutPoints[out] = clipResultX;
                aYOutPoints[out] = clipResultY;
                ++out;
            }
            prevX = x;
            prevY = y;
        }
        return out;
    }

    /**
     * Side 0 is the top, 1 the left, 2 the bottom and 3 the right; the comparisons are strict, so
     * a point exactly on the boundary counts as outside.
     */
    public final boolean isInside(int x, int y, int side) {
        if (side == 0 & y > clipTop) {
            return true;
        }
        if (side == 1 & x > clipLeft) {
            return true;
        }
        if (side == 2 & y < clipBottom) {
            return true;
        }
        if (side == 3 & x < clipRight) {
            return true;
        }
        return false;
    }

    /**
     * Writes where the segment crosses the boundary into clipResultX and clipResultY. An
     * axis-parallel segment keeps the start point's other coordinate; otherwise interpolation uses
     * 8 fraction bits, so from (0, 0) to (20, 40) with top 10 gives x = (20 * 10 << 8) / 40 >> 8 =
     * 5.
     */
    public final void intersectEdge(int x1, int y1, int x2, int y2, int side) {
        int dx = x2 - x1;
        int dy = y2 - y1;

        if ((dx == 0) | (dy == 0)) {
            if (side == 0) {
                clipResultX = x1;
                clipResultY = clipTop;
            } else if (side == 1) {
                clipResultX = clipLeft;
                clipResultY = y1;
            } else if (side == 2) {
                clipResultX = x1;
                clipResultY = clipBottom;
            } else if (side == 3) {
                clipResultX = clipRight;
                clipResultY = y1;
            }

            return;
        }

        if (side == 0) {
            clipResultX = x1 + ((dx * (clipTop - y1) << 8) / dy >> 8);
            clipResultY = clipTop;
        } else if (side == 1) {
            clipResultX = clipLeft;
            clipResultY = y1 + ((dy * (clipLeft - x1) << 8) / dx >> 8);
        } else if (side == 2) {
            clipResultX = x1 + ((dx * (clipBottom - y1) << 8) / dy >> 8);
            clipResultY = clipBottom;
        } else if (side == 3) {
            clipResultX = clipRight;
            clipResultY = y1 + ((dy * (clipRight - x1) << 8) / dx >> 8);
        }
    }

    // Liang-Barsky style polygon clipping against the screen rectangle (8.8 fixed-point parameters)
    public final int clip(int m, int[] aXPoints, int[] aYPoints, int[] aXOutPoints, int[] aYOutPoints) {
        int o = 0;
        // The first vertex is copied into slot m to close the polygon, so the arrays need m + 1
        // slots.
        aXPoints[m] = aXPoints[0];
        aYPoints[m] = aYPoints[0];
        for (int i = 0; i < m; ++i) {
            int dx = aXPoints[i + 1] - aXPoints[i];
            int dy = aYPoints[i + 1] - aYPoints[i];

            int xEntry;
            int xExit;
            // Entry and exit bounds follow the edge's direction, so a leftward edge enters through
            // the right side.
            if (dx <= 0 && (dx != 0 || aXPoints[i] <= clipRight)) {
                xEntry = clipRight;
                xExit = clipLeft;
            } else {
                xEntry = clipLeft;
                xExit = clipRight;
            }

            int yEntry;
            int yExit;
            if (dy <= 0 && (dy != 0 || aYPoints[i] <= clipBottom)) {
                yEntry = clipBottom;
                yExit = clipTop;
            } else {
                yEntry = clipTop;
                yExit = clipBottom;
            }

            int tExitX;
            if (dx != 0) {
                tExitX = (xExit - aXPoints[i] << 8) / dx;
            } else if (aXPoints[i] <= clipRight && clipLeft <= aXPoints[i]) {
                tExitX = Integer.MAX_VALUE;
            } else {
                tExitX = Integer.MIN_VALUE + 1;
            }

            int tExitY;
            if (dy != 0) {
                tExitY = (yExit - aYPoints[i] << 8) / dy;
            } else if (aYPoints[i] <= clipBottom && clipTop <= aYPoints[i]) {
                tExitY = Integer.MAX_VALUE;
            } else {
                tExitY = Integer.MIN_VALUE + 1;
            }

            int tExitMin;
            int tExitMax;
            if (tExitX < tExitY) {
                tExitMin = tExitX;
                tExitMax = tExitY;
            } else {
                tExitMin = tExitY;
                tExitMax = tExitX;
            }

            // When both exit parameters are 0 or less, the edge starts beyond the window in both
            // directions and adds nothing.
            if (tExitMax > 0) {
                int tEntryX;
                if (dx != 0) {
                    tEntryX = (xEntry - aXPoints[i] << 8) / dx;
                } else {
                    tEntryX = Integer.MIN_VALUE + 1;
                }
                int tEntryY;
                if (dy != 0) {
                    tEntryY = (yEntry - aYPoints[i] << 8) / dy;
                } else {
                    tEntryY = Integer.MIN_VALUE + 1;
                }
                int tEntryMax;
                if (tEntryX < tEntryY) {
                    tEntryMax = tEntryY;
                } else {
                    tEntryMax = tEntryX;
                }

                // Leaving one slab before entering the other means the edge misses the window; it
                // may still pass a corner, which is emitted when that happens within the edge.
                if (tExitMin < tEntryMax) {
                    if (0 < tExitMin && tExitMin <= 256) {
                        if (tEntryX < tEntryY) {
                            aXOutPoints[o] = xExit;
                            aYOutPoints[o] = yEntry;
                        } else {
                            aXOutPoints[o] = xEntry;
                            aYOutPoints[o] = yExit;
                        }
                        ++o;
                    }
                } else if (0 < tExitMin && tEntryMax <= 256) {
                    if (0 <= tEntryMax) {
                        if (tEntryX > tEntryY) {
                            aXOutPoints[o] = xEntry;
                            aYOutPoints[o] = aYPoints[i] + (tEntryX * dy >> 8);
                        } else {
                            aXOutPoints[o] = aXPoints[i] + (tEntryY * dx >> 8);
                            aYOutPoints[o] = yEntry;
                        }
                        ++o;
                    }
                    if (256 >= tExitMin) {
                        if (tExitX < tExitY) {
                            aXOutPoints[o] = xExit;
                            aYOutPoints[o] = aYPoints[i] + (tExitX * dy >> 8);
                        } else {
                            aXOutPoints[o] = aXPoints[i] + (tExitY * dx >> 8);
                            aYOutPoints[o] = yExit;
                        }
                        ++o;
                    } else {
                        aXOutPoints[o] = aXPoints[i + 1];
                        aYOutPoints[o] = aYPoints[i + 1];
                        ++o;
                    }
                }
                // Passing the later exit within the edge puts the edge beyond a corner, so that
                // corner is added.
                if (0 < tExitMax && tExitMax <= 256) {
                    aXOutPoints[o] = xExit;
                    aYOutPoints[o] = yExit;
                    ++o;
                }
            }
        }
        return o;
    }

    /**
     * Draws the two upcoming rings as six dots each, projected by their height below the diver; k
     * = 0 is the next ring and k = 1 the current one.
     */
    public final void drawMarkers(Graphics g, int sinHeading, int cosHeading) {
        for (int k = 0; k < 2; ++k) {
            // Size 40, 80 or 120 selects ring point set 0, 1 or 2; a cleared slot holds -1, which
            // gives -1 and is skipped.
            int shape = (markers[k * 4 + 3] >> 8) / 40 - 1;
            if (shape >= 0) {
                int[] points = ringPoints[shape];
                g.setColor(colors[markers[k * 4 + 3] >> 1 & 3]);
                int height = (altitude >> 8) - markers[k * 4 + 2];
                // A ring is shown only when it is 0 to 750 metres below the diver and itself above
                // 750 metres, or above 0 in bonus rounds.
                if (height < 750 && height > 0 && markers[k * 4 + 2] > (bonusMode ? 0 : 750)) {
                    // Perspective: depth is the height gap times 32. For a ring 100 metres below,
                    // depth is 3200, a point 60 metres off centre appears 60 * 1024 / 3200 = 19
                    // pixels out, and the dots are 1 + 8192 / 3200 = 3 pixels.
                    int depth = altitude - (markers[k * 4 + 2] << 8) >> 3;
                    int size = 1 + 8192 / depth;
                    for (int p = 0; p < 6; ++p) {
                        int wx = points[p << 1] + markers[k * 4] - (posX >> 8);
                        int wy = points[(p << 1) + 1] + markers[k * 4 + 1] - (posY >> 8);
                        int sx = (wx * cosHeading + wy * sinHeading) / depth;
                        int sy = (wy * cosHeading - wx * sinHeading) / depth;
                        g.fillRect(sx - (size >> 1) + centerX, centerY - (sy + (size >> 1)), size, size);
                    }
                    // On levels 1 and 2 a centre dot is drawn as well.
                    if (level < 3 && !bonusMode) {
                        int wx = markers[k * 4] - (posX >> 8);
                        int wy = markers[k * 4 + 1] - (posY >> 8);
                        int sx = (wx * cosHeading + wy * sinHeading) / depth;
                        int sy = (wy * cosHeading - wx * sinHeading) / depth;
                        g.fillRect(sx - (size >> 1) + centerX, centerY - (sy + (size >> 1)), size, size);
                    }
                }
            }
        }
    }

    /**
     * Draws a bevelled panel: the four corners come from sprite slot 12 with mirror and rotate
     * transforms, and the edges are black, white, black line triples between them.
     */
    public final void drawPanel(Graphics g, int x, int y, int width, int height) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        int cornerWidth = 6;
        int cornerHeight = 6;

        // 8192 mirrors horizontally, 16384 mirrors vertically, and 180 rotates by half a turn
        // (DirectGraphics transform constants).
        midlet.drawSprite(dg, sprites[12], true, 0, cornerWidth, x, y, cornerWidth, cornerHeight, 0);
        midlet.drawSprite(dg, sprites[12], true, 0, cornerWidth, x + width - cornerWidth, y, cornerWidth, cornerHeight, 8192);
        midlet.drawSprite(dg, sprites[12], true, 0, cornerWidth, x, y + height - cornerHeight, cornerWidth, cornerHeight, 16384);
        midlet.drawSprite(dg, sprites[12], true, 0, cornerWidth, x + width - cornerWidth, y + height - cornerHeight, cornerWidth, cornerHeight, 180);

        g.setColor(0x0FF000000);
        g.drawLine(x, y + 6, x, y + height - 6 - 1);
        g.setColor(0x0FFFFFFFF);
        g.drawLine(x + 1, y + 6, x + 1, y + height - 6 - 1);

        g.setColor(0x0FF000000);
        g.drawLine(x + 2, y + 6, x + 2, y + height - 6 - 1);
        g.drawLine(x + width - 3, y + 6, x + width - 3, y + height - 6 - 1);

        g.setColor(0x0FFFFFFFF);
        g.drawLine(x + width - 2, y + 6, x + width - 2, y + height - 6 - 1);
        g.setColor(0x0FF000000);
        g.drawLine(x + width - 1, y + 6, x + width - 1, y + height - 6 - 1);

        g.drawLine(x + 6, y, x + (-6) + width - 1, y);
        g.setColor(0x0FFFFFFFF);
        g.drawLine(x + 6, y + 1, x + (-6) + width - 1, y + 1);

        g.setColor(0x0FF000000);
        g.drawLine(x + 6, y + 2, x + (-6) + width - 1, y + 2);
        g.drawLine(x + 6, y + height - 3, x + (-6) + width - 1, y + height - 3);
        g.setColor(0x0FFFFFFFF);
        g.drawLine(x + 6, y + height - 2, x + (-6) + width - 1, y + height - 2);
        g.setColor(0xFF000000);
        g.drawLine(x + 6, y + height - 1, x + (-6) + width - 1, y + height - 1);
    }

    /**
     * Wraps any angle into 0..359, one full turn per loop pass, then reads the table; the result
     * is 16.16, with 65536 for 1.0.
     */
    public final int sin(int angle) {
        while (angle >= 360) {
            angle -= 360;
        }
        while (angle < 0) {
            angle += 360;
        }
        return sinTable[angle];
    }

    public final int cos(int angle) {
        while (angle >= 360) {
            angle -= 360;
        }
        while (angle < 0) {
            angle += 360;
        }
        return cosTable[angle];
    }

    // integer square root, bit by bit
    public final int isqrt(int value) {
        // Tries each bit from 2^15 down and keeps it when the square stays within value, which
        // gives the floor of the square root. For 50 it keeps 4, 2 and 1, giving 7; a negative
        // input keeps nothing and gives 0.
        int root = 0;
        int bit = 32768;
        do {
            root ^= bit;
            if (root * root > value) {
                root ^= bit;
            }
        } while ((bit >>= 1) != 0);
        return root;
    }

    /**
     * Multiplies two 16.16 values in long arithmetic so the product cannot overflow before the
     * shift; the shift rounds toward negative infinity.
     */
    public static final int fixedMul(int a, int b) {
        return (int) ((long) a * b >> 16);
    }

    // polynomial sine of a 16.16 fixed-point angle in radians
    public static int computeSin(int i)
    {
        // The three constants split the input into four quarters. Each later quarter is mirrored
        // or shifted into the first, with the sign set to match, so the polynomial only sees 0 to
        // 102943.
        int sign = 1;
        if (i > 102943 && i <= 205887)
        {
            i = 205887 - i;
        }
        else if (i > 205887 && i <= 308830)
        {
            i -= 205887;
            sign = -1;
        }
        else if (i > 308830)
        {
            i = 411774 - i;
            sign = -1;
        }

        // Horner form of an odd polynomial, i * (1 + square * (498 * square - 10882)), with every
        // product in 16.16. For 90 degrees the input is 102870, the square is 161472, the bracket
        // comes to 41747, and 41747 times 102870 gives 65529.
        int square = fixedMul(i, i);
        return sign * fixedMul(fixedMul(fixedMul(498, square) - 10882, square) + 65536, i);
    }

    // polynomial cosine of a 16.16 fixed-point angle in radians
    public static int computeCos(int i)
    {
        // Same quarter folding as computeSin, except that the middle two quarters are negative and
        // the last is positive; then an even polynomial 1 + square * (0x918 * square - 0x7F27) is
        // applied, which returns 65536 at 0.
        int sign = 1;
        int square;

        if (i > 102943 && i <= 205887)
        {
            sign = -1;
            i = 205887 - i;
        }
        else
        if (i > 102943 && i <= 308830)
        {
            sign = -1;
            i -= 205887;
        }
        else if (i > 308830)   {
            i = 411774 - i;
        }

        square = fixedMul(i, i);
        square = fixedMul(fixedMul(0x918, square) - 0x7F27, square) + 0x10000;
        return (square * sign);
    }
}
