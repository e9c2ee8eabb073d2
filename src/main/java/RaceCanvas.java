/*
 * Runs a four-racer event game on a MIDP canvas. Each level file picks a car, boat, raft, bike or
 * rope-climbing event, and the class loads that level's map, tile art and sprites, moves racers
 * with fixed-point physics, walls, collisions, checkpoints and AI, then steps through result
 * panels. A thread in run measures frame time and calls renderFrame(null), so update advances the
 * state, then waits for paint to draw through the same synchronized renderFrame. Racers, static
 * obstacles and herd animals share the racers rows, whose numbered slots hold position, velocity,
 * heading, targets and timers. newGame, startLevel or loadGame must fill these arrays before the
 * loop runs.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Implements PlayerListener so the music player reports end of media to playerUpdate, which
 * restarts the track and so loops it.
 */
public final class RaceCanvas extends GameBase implements PlayerListener {
    /**
     * When false, racers 0 to 3 pass through each other and only rows from index 4 up (obstacles
     * and herd) block them, and in car events the opponents are drawn from greySprites. startLevel
     * sets it true, and loadLevel then clears it for car and raft events.
     */
    public static boolean solidOpponents;
    /**
     * Slot index (0 to 9) of the last key pressed, or -1. The car, bike and panel code treat any
     * value other than -1 as "some key is held", so releaseKeys and keyReleased must reset it to
     * -1.
     */
    private int currentKey;
    /**
     * Held-key flags indexed like a compass read clockwise: 0 up, 1 up-right, 2 right, 3
     * down-right, 4 down, 5 down-left, 6 left, 7 up-left, then 8 for fire or key 5 and 9 for key
     * 0. The raft's eight direction vectors confirm the diagonal slots. In climbing, a falling
     * symbol's kind (0 to 9) indexes this array directly.
     */
    private boolean[] keysDown = new boolean[10];
    /**
     * Loop flag for run. showNotify sets it before starting a thread and hideNotify clears it,
     * which makes the loop and its repaint wait end.
     */
    private boolean running;
    private Thread gameThread;
    private long lastTime;
    /**
     * Milliseconds since the previous frame, capped at 100 in run. updateResults uses it directly,
     * so result rows appear on wall-clock seconds rather than on delta units.
     */
    private int elapsedMs;
    // frame time in 1/1024 s
    private int delta;
    /**
     * Screen state. -2 means the game has ended and run stops asking for repaints, -1 is set by
     * newGame before the first level, 0 is the countdown, 1 is racing, 2 is the event intro, 3 to
     * 6 are result panels and 7 is the closing message. resetLevelState sets the values from 0 to
     * 7 and -2.
     */
    public int gameState;
    /**
     * Countdown in 1/1024 s. resetLevelState gives it 4096 in state 0, so drawGame shows 3, 2 and
     * 1 over the first three seconds and the start text during the last 1024 units.
     */
    private int countdown;
    // 1 car, 2 boat, 3 raft, 4 bike, 5 climb
    private int gameType;
    /**
     * Number of ints per surface entry in surfaceParams: 4 for cars, bikes and rafts, 2 for boats.
     * Every lookup multiplies the surface number by it.
     */
    private int surfaceStride;
    /**
     * Per-surface physics values from the data file. Cars and bikes store reverse impulse, grip
     * limit, quadratic drag and linear drag. Boats store a current vector. Rafts store a current
     * vector shifted left by 10 and its unit direction. Index 0 is the default for tiles of 12 or
     * less.
     */
    private int[] surfaceParams;
    /**
     * One signed byte per 2048-unit map cell. Values 1 to 12 are wall shapes indexing wallSegments
     * and wallNormals, values above 12 select surface (value - 12) in surfaceParams, and anything
     * else uses surface 0.
     */
    public byte[] tileMap;
    public int mapWidth;
    public int mapHeight;
    /**
     * Four ints per checkpoint line (x1, y1, x2, y2), each coordinate at a cell centre (cell
     * shifted left by 11, plus 1024). Index 0 is the start line and checkpointCount - 1 the
     * finish. In climbing, checkpoints 2r and 2r + 1 are the bottom and top of rope r, and only
     * their first two slots are filled.
     */
    public int[] checkpoints;
    private int checkpointCount;
    private int gateCount;
    /**
     * Four ints per gate: the checkpoint it belongs to, the side sign of the previous checkpoint's
     * midpoint relative to that line, and the line's midpoint x and y. Passing a gate lets the
     * player skip ahead to the checkpoint after it.
     */
    private int[] gates;
    /**
     * Keys still on the track. Collected entries are replaced by the last pair, so only the first
     * keyCount pairs of keyPositions are live. In climbing it instead counts how many key symbols
     * may still be spawned, starting at 5.
     */
    public int keyCount;
    public int[] keyPositions;
    private Image keyImage;
    private int keysCollected;
    /**
     * Rows 0 to 3 are the racers (row 0 is the player), rows 4 to 3 + obstacleCount are static
     * round obstacles, and any later rows are herd animals. Each row has 28 ints. Slot 0/1 is
     * position, 2 heading, 3/4 velocity, 5 thrust, 6 speed, 7 sprite frame, 12 next checkpoint, 19
     * radius, 22 place and 27 crash timer. Other slots change meaning per event.
     */
    public int[][] racers;
    public int obstacleCount;
    /**
     * Surface values copied from surfaceParams for each racer in turn inside updateRace. They only
     * hold the last racer's surface between frames.
     */
    private int quadraticDrag;
    private int linearDrag;
    private int gripLimit;
    private int reverseImpulse;
    // fixed-point tables per degree, 1024 = 1.0
    private static int[] sinTable;
    private static int[] cosTable;
    private Image[] sprites;
    /**
     * Four oar frames for the boat. Each frame holds two endpoint offsets (x, y) in world units;
     * drawRacers rotates them by the sprite direction. Null for other vehicles.
     */
    private int[] oarPoints;
    private Image[] symbolImages;
    private Image[] symbolHitImages;
    private Image[] crashSprites;
    private Image[] startLights;
    private Image buffaloImage;
    private int level;
    /**
     * Base turning radius numerator for cars and bikes: a larger value gives a wider circle at the
     * same steering angle and speed.
     */
    private int turnBase;
    /**
     * Thrust cap for the player's car, and the divisor that scales the status bar's thrust gauge
     * to 43 pixels.
     */
    private int maxThrust;
    private int accelRate;
    /**
     * Raft spin rate in degrees shifted left by 10 per second, capped at 102400 (100 degrees per
     * second). spinDirection is its sign, -1 or 1, and loadLevel seeds it with a random choice.
     */
    private int spinSpeed;
    private int spinDirection;
    /**
     * Car opponents' target thrust for each AI state in slot 15: 0 full, 1 slow, 2 reverse, 3 slow
     * after finishing and 4 stopped. loadLevel fills these values.
     */
    private int[] aiThrust = new int[5];
    private int finishedCount;
    /**
     * Rows of racers kept in running order. These are the same array objects as in racers, which
     * is why saveGame finds their indices by reference comparison.
     */
    private int[][] standings;
    /**
     * Finish order filled as racers cross the last checkpoint. When the player finishes, the rest
     * is filled with the unfinished racers and sorted.
     */
    private int[][] finishOrder;
    private int raceTime;
    /**
     * Five images for the race clock, MM:SS. Slot 2 is the colon glyph found in initGame, and
     * update rewrites the other four.
     */
    private Image[] timerDigits;
    /**
     * Point the compass needle aims at, set only for the player by setTarget.
     */
    private int targetX;
    private int targetY;
    private Image statusBar;
    private Image compassImage;
    private Image[] placeImages;
    private String messageText;
    private String secondText;
    /**
     * Climbing symbols, six ints each: [0] kind 0 to 9, [1] screen x, [2] screen y shifted left by
     * 10, [3] set once opponents have rolled for it, [4] -1 while falling or else hit-animation
     * time, [5] 1 when it carries a key. Only the first symbolCount entries are live.
     */
    private int[][] symbols;
    private int symbolCount;
    private Image optionsImage;
    /**
     * Time since racing started, capped at 6144 (6 s). drawGame slides the options soft-key image
     * down off the screen over that span.
     */
    private int optionsSlide;
    private int optionsX;
    private boolean autoPlay;
    /**
     * Range of 64-pixel layer tiles on screen, computed by drawMap and reused by drawObjects and
     * drawDecoration in the same frame, so drawMap must run first.
     */
    private int tileStartX;
    private int tileStartY;
    private int tileEndX;
    private int tileEndY;
    private Image[] tileImages;
    /**
     * Images for tile ids 34 to 61, three animation frames each, indexed by id - 34 and animFrame.
     */
    private Image[][] animatedTiles;
    /**
     * Layer grids hold one cell per 64 pixels, which is two map cells each way. groundLayer has
     * one tile id per cell. objectLayer and overlayLayer hold triples (tile id, x offset, y
     * offset) per cell; objects draw below the racers and overlays above them.
     */
    private byte[] groundLayer;
    private byte[][] objectLayer;
    private byte[][] overlayLayer;
    /**
     * Tile-variant switches consulted while reading layer ids. With all three true, every id read
     * is kept unchanged.
     */
    private boolean[] tileVariants = {true, true, true};
    private int layerWidth;
    private int layerHeight;
    private int cameraX;
    private int cameraY;
    /**
     * Largest camera offsets in pixels, so the 176 by 220 view stays inside a map of mapWidth by
     * mapHeight cells at 32 pixels per cell.
     */
    private int maxCameraX;
    private int maxCameraY;
    /**
     * Shared animation frame, 0 to 2, advanced every 205 time units (about 0.2 s) by update.
     */
    private int animFrame;
    private int animTimer;
    public Image podiumImage;
    public Image eventImage;
    public Image[] digitImages;
    public Image flagImage;
    public byte playerCharacter;
    /**
     * Running score for each of the 18 nations, indexed by nation number.
     */
    public byte[] scores;
    /**
     * Five groups of nation numbers: groups[0] are the four racers of this event in racer order
     * (groups[0][0] is the player), groups 1 to 3 hold four more each and groups[4] holds the last
     * two.
     */
    public byte[][] groups;
    /**
     * Rows shown on the result panels: nation, the number shown in the first column (place or key
     * count) and points.
     */
    public byte[][] results;
    public int digitWidth;
    public int digitHeight;
    public int headerHeight;
    /**
     * Panel scrolling. In the intro and ending panels the position is in pixels; in the result
     * lists it is in rows. scrollStart and scrollTimer make held keys scroll from where they
     * started.
     */
    public int scrollPos;
    public int maxScroll;
    public int scrollTimer;
    public int scrollStart;
    public Image[] characterImages;
    /**
     * Height of the opening panel in pixels. It grows to 210, then becomes -1, which means the
     * panel is fully shown and its content is drawn.
     */
    public int panelHeight;
    public int revealCount;
    public int revealTimer;
    public Image vehicleIcon;
    public Image loadingImage;
    public Image[] greySprites;
    public Image ropeImage;
    /**
     * Idle time on panels in 1/1024 s. After 5120 (5 s) without a scroll or fire key, drawGame
     * shows the hint text texts[23].
     */
    public int hintTimer;
    /**
     * Either a resource name string or a realized Player. loadMusic stores a Player, and each
     * music method branches on which kind it holds.
     */
    private Object music;
    private Player musicPlayer;
    private boolean musicPlaying;
    /**
     * Four ints per wall tile id 1 to 12 (entry 0 unused): segment start and end relative to the
     * cell's top-left corner, in world units. collideWalls indexes it by tile shifted left by 2.
     */
    private int[] wallSegments;
    /**
     * Two ints per wall tile id: a normal vector scaled so 1024 means 1.0, used by collideWalls
     * for the approach test and the velocity reflection.
     */
    private int[] wallNormals;
    /**
     * Fill colour for the area behind the map, indexed by gameType.
     */
    public int[] backgroundColors;

    public RaceCanvas() {
        musicPlaying = false;
        wallSegments = new int[]{0, 0, 0, 0, 2048, 0, 1024, 0, 0, 2048, 1024, 2048, 0, 0, 0, 1024, 2048, 2048, 2048, 1024,
                2048, 0, 1324, 724, 2048, 2048, 1324, 1324, 0, 2048, 724, 1324, 0, 0, 724, 724, 0, 0, -724, 724, 2048,
                0, 1324, -724, 2048, 2048, 2772, 1324, 0, 2048, 1324, 2772};
        wallNormals = new int[]{0, 0, 0, 1024, 0, -1024, 1024, 0, -1024, 0, 724, 724, -724, 724, -724, -724, 724, -724,
                724, 724, -724, 724, -724, -724, 724, -724};
        backgroundColors = new int[]{0, 433677, 8170201, 8170201, 433677, 10592673};
        scores = new byte[18];
        groups = new byte[5][4];
        groups[4] = new byte[2];
        timerDigits = new Image[5];
        // A newly built instance has no images yet, so this block runs once per instance. Any load
        // failure is printed and the later images in the block stay null.
        if (loadingImage == null) {
            try {
                loadingImage = Image.createImage("/loading.png");
                statusBar = Image.createImage("/status.png");
                compassImage = Image.createImage("/compass.png");
                placeImages = new Image[4];
                placeImages[0] = Image.createImage("/1st.png");
                placeImages[1] = Image.createImage("/2nd.png");
                placeImages[2] = Image.createImage("/3rd.png");
                placeImages[3] = Image.createImage("/4th.png");
            } catch (Exception e) {
                System.out.println("GFX INITIAL ERROR");
                System.out.println(e.toString());
            }
        }
        try {
            // The tables are static but rebuilt in each instance. Only 0 to 90 degrees use the
            // polynomial: 90 is forced to exactly 1024, 91 to 179 mirror as sin(180 - a), and 180
            // to 359 negate the first half.
            sinTable = new int[360];
            cosTable = new int[360];
            for (int angle = 0; angle < sinTable.length / 2; angle++) {
                if (angle <= 90) {
                    sinTable[angle] = sinApprox(angle);
                    if (angle == 90) {
                        sinTable[angle] = 1024;
                    }
                } else if (angle <= 180) {
                    sinTable[angle] = sinTable[180 - angle];
                }
                sinTable[angle + 180] = -sinTable[angle];
            }
            // Cosine is read as sin(90 - a), wrapped into 0 to 359. For example, cos(100) reads
            // sin(350), which is -sin(170) = -sin(10).
            for (int angle = 0; angle < 360; angle++) {
                int complement = 90 - angle;
                if (complement < 0) {
                    complement += 360;
                }
                cosTable[angle] = sinTable[complement];
            }
        } catch (Exception e) {
            System.out.println("TRIG ERROR");
            System.out.println(e.toString());
        }
    }

    private void playMusic() {
        // Does nothing with sound off. When the track has already started once, it resumes instead
        // of building a new player.
        if (soundEnabled) {
            if (musicPlaying) {
                resumeMusic();
                return;
            }
            try {
                // A String source gets a fresh Player from that resource for each start. A
                // preloaded Player is simply started again.
                if (music instanceof String) {
                    try {
                        musicPlayer = Manager.createPlayer(getClass().getResourceAsStream((String) music),
                                "audio/midi");
                        musicPlayer.addPlayerListener(this);
                        musicPlayer.realize();
                        musicPlayer.start();
                    } catch (Exception e) {}
                } else {
                    ((Player) music).start();
                }
                // Set after the attempt even if starting failed inside, so the next call resumes
                // rather than rebuilding.
                musicPlaying = true;
            } catch (Exception e) {}
        }
    }

    /**
     * Pauses without clearing musicPlaying, so showNotify's playMusic call resumes from the same
     * player.
     */
    private void stopMusic() {
        try {
            if (music instanceof String) {
                musicPlayer.stop();
            } else {
                ((Player) music).stop();
            }
        } catch (Exception e) {}
    }

    private void resumeMusic() {
        if (soundEnabled) {
            try {
                if (music instanceof String) {
                    musicPlayer.start();
                } else {
                    ((Player) music).start();
                }
            } catch (Exception e) {}
        }
    }

    /**
     * Stops and, for a String source, frees the Player; a preloaded Player is only stopped.
     * Clearing musicPlaying makes the next playMusic start over.
     */
    private void closeMusic() {
        try {
            if (music instanceof String) {
                try {
                    musicPlayer.stop();
                } catch (Exception e) {}
                musicPlayer.deallocate();
                musicPlayer.close();
            } else {
                try {
                    ((Player) music).stop();
                } catch (Exception e) {}
            }
            musicPlaying = false;
        } catch (Exception e) {}
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        // At end of media the track restarts through playMusic. The per-start Player of a String
        // source is closed first, because playMusic builds a new one.
        if (event.equals(END_OF_MEDIA)) {
            musicPlaying = false;
            if (music instanceof String) {
                player.close();
            }
            playMusic();
        }
    }

    private void loadMusic() {
        try {
            // Realizing here, during initGame, means the first playMusic only has to call start.
            music = Manager.createPlayer(getClass().getResourceAsStream("/0.mid"), "audio/midi");
            ((Player) music).addPlayerListener(this);
            ((Player) music).realize();
        } catch (Exception e) {}
    }

    private void loadSymbols() {
        symbolImages = new Image[10];
        // Image file i is stored at slot symbolOrder[i]; for example, file 0 becomes symbol kind 9
        // and file 2 becomes kind 0. The kind also indexes keysDown in updateClimb, so this table
        // decides which key hits which picture.
        int[] symbolOrder = {9, 7, 0, 1, 6, 8, 2, 5, 4, 3};
        for (int i = 0; i < 10; i++) {
            try {
                symbolImages[symbolOrder[i]] = Image.createImage("/Climber/" + i + ".png");
            } catch (Exception e) {
                System.out.println("ERROR LOADING SYMBOL NUMBER " + i);
            }
        }
        // Four hit-animation frames. drawGame picks frame [4] / 256 while a hit symbol's timer
        // runs from 0 to 1023.
        symbolHitImages = new Image[4];
        for (int i = 0; i < 4; i++) {
            try {
                symbolHitImages[i] = Image.createImage("/Climber/d" + i + ".png");
            } catch (Exception e) {
                System.out.println("ERROR LOADING SYMBOL NUMBER " + i);
            }
        }
    }

    // builds 16 rotated frames (and grey copies for opponents) from one paletted sprite
    private void loadVehicleSprites(String path, Gauge gauge) {
        // The palettized source is drawn into a square buffer 16 times, each rotated a further
        // 22.5 degrees, so the racers' slot 7 direction 0 to 15 selects a frame directly.
        sprites = new Image[16];
        if (gameType == 1 && !solidOpponents) {
            greySprites = new Image[16];
        }
        if (path.equals("/boat.bsi")) {
            oarPoints = new int[]{-407, -407, 407, 407, -576, 0, 576, 0, -407, 407, 407, -407, -576, 0, 576, 0};
        } else {
            oarPoints = null;
        }
        try {
            byte[] source = readResource(getClass().getResourceAsStream(path));
            // Header layout: bytes 0 and 1 give a count that, plus 2, is the offset of the pixel
            // bytes; bytes 2 to 5 are width and height; byte 7 is the palette length, with RGB
            // triples from byte 8. Pixels are one palette index each, row by row.
            int pixels = ((source[0] & 0xff) << 8 | source[1] & 0xff) + 2;
            int width;
            int height;
            int size;
            // The square side depends on the event and source width: 57 or 29 for rafts, 36 or 18
            // for cars, boats and bikes. The buffer must hold the source in every orientation, so
            // changing art sizes means changing these values.
            if (gameType != 1 && gameType != 2 && gameType != 4) {
                width = (source[2] & 0xff) << 8 | source[3] & 0xff;
                height = (source[4] & 0xff) << 8 | source[5] & 0xff;
                if (width == 40) {
                    size = 57;
                } else {
                    size = 29;
                }
            } else {
                width = (source[2] & 0xff) << 8 | source[3] & 0xff;
                height = (source[4] & 0xff) << 8 | source[5] & 0xff;
                if (width == 16) {
                    size = 36;
                } else {
                    size = 18;
                }
            }
            // One buffer holds the copied header and palette plus size by size pixels. It is
            // reused for every frame, so each pass must clear it.
            byte[] frame = new byte[pixels + size * size];
            for (int index = 0; index < pixels; index++) {
                frame[index] = source[index];
            }
            // The width and height fields are rewritten to the square size so createImage reads
            // the padded buffer. A single byte is enough because every size used here is below
            // 256.
            frame[2] = 0;
            frame[3] = (byte) size;
            frame[4] = 0;
            frame[5] = (byte) size;
            for (int direction = 0; direction < 16; direction++) {
                // Each direction advances the loading gauge by one, so 16 steps for each vehicle.
                gauge.setValue(gauge.getValue() + 1);
                for (int y = 0; y < size; y++) {
                    for (int x = 0; x < size; x++) {
                        // Palette index 0 fills every pixel that the rotated source does not
                        // cover.
                        frame[pixels + y * size + x] = 0;
                    }
                }
                if (direction != 0 && direction != 8) {
                    if (direction != 4 && direction != 12) {
                        // General directions sample the source through the inverse rotation. For
                        // example, direction 2 uses angle 359 - 45 = 314, and each destination
                        // pixel's offset from the centre is rotated and shifted by half the source
                        // size to find its source pixel; pixels that land outside the source stay
                        // 0.
                        int angle = 359 - 360 * direction / 16;
                        int cos = cosTable[angle];
                        int sin = sinTable[angle];
                        for (int y = 0; y < size; y++) {
                            for (int x = 0; x < size; x++) {
                                int sourceX = (cos * (x - size / 2) - sin * (y - size / 2) >> 10) + width / 2;
                                int sourceY = (sin * (x - size / 2) + cos * (y - size / 2) >> 10) + height / 2;
                                if (sourceX >= 0 && sourceY >= 0 && sourceX < width && sourceY < height) {
                                    frame[pixels + y * size + x] = source[pixels + sourceY * width + sourceX];
                                }
                            }
                        }
                    } else {
                        // Quarter turns (directions 4 and 12) transpose pixels exactly, without
                        // sampling, and centre the result by padding (size - height) / 2
                        // horizontally and (size - width) / 2 vertically.
                        for (int sourceY = 0; sourceY < height; sourceY++) {
                            for (int sourceX = 0; sourceX < width; sourceX++) {
                                int x = height - sourceY;
                                int y = sourceX;
                                if (direction == 12) {
                                    x = sourceY;
                                    y = width - sourceX;
                                }
                                int paddedX = x + (size - height) / 2;
                                frame[pixels + (y + (size - width) / 2) * size + paddedX] = source[pixels + sourceY * width + sourceX];
                            }
                        }
                    }
                } else {
                    // Directions 0 and 8 copy the source as is or turned by 180 degrees, centred
                    // in the square.
                    for (int sourceY = 0; sourceY < height; sourceY++) {
                        for (int sourceX = 0; sourceX < width; sourceX++) {
                            int x = sourceX;
                            int y = sourceY;
                            if (direction == 8) {
                                y = height - sourceY;
                                x = width - sourceX;
                            }
                            int paddedX = x + (size - width) / 2;
                            frame[pixels + (y + (size - height) / 2) * size + paddedX] = source[pixels + sourceY * width + sourceX];
                        }
                    }
                }
                sprites[direction] = createImage(frame);
                // Grey copies exist only for car events with opponents that can be passed through.
                // Each palette entry becomes the mean of its three channels, for example (30, 60,
                // 90) becomes 60 in every channel. The saved palette is then restored so the next
                // direction starts from the original colours.
                if (greySprites != null) {
                    byte[] palette = new byte[frame[7] * 3];
                    for (int index = 0; index < palette.length; index++) {
                        palette[index] = frame[8 + index];
                    }
                    for (int entry = 0; entry < frame[7]; entry++) {
                        int grey = ((frame[8 + entry * 3] & 0xff) + (frame[8 + entry * 3 + 1] & 0xff)
                                + (frame[8 + entry * 3 + 2] & 0xff)) / 3;
                        int rgb = grey + (grey << 8) + (grey << 16);
                        frame[8 + entry * 3] = (byte) (rgb >> 16 & 0xff);
                        frame[8 + entry * 3 + 1] = (byte) (rgb >> 8 & 0xff);
                        frame[8 + entry * 3 + 2] = (byte) (rgb & 0xff);
                    }
                    greySprites[direction] = createImage(frame);
                    for (int index = 0; index < palette.length; index++) {
                        frame[8 + index] = palette[index];
                    }
                }
            }
            System.gc();
            // Index 4 is the quarter-turn frame, used as the vehicle icon on the intro panel.
            vehicleIcon = sprites[sprites.length / 4];
            // Bikes also get four crash frames from a second file, turned by 0, 90, 180 and 270
            // degrees. The square side is the crash image's height.
            if (gameType == 4) {
                crashSprites = new Image[4];
                byte[] crashSource = readResource(getClass().getResourceAsStream("/bike_c.bsi"));
                int crashPixels = ((crashSource[0] & 0xff) << 8 | crashSource[1] & 0xff) + 2;
                int crashWidth = (crashSource[2] & 0xff) << 8 | crashSource[3] & 0xff;
                int crashHeight = (crashSource[4] & 0xff) << 8 | crashSource[5] & 0xff;
                int crashSize = crashHeight;
                byte[] crashFrame = new byte[crashPixels + crashSize * crashSize];
                for (int index = 0; index < crashPixels; index++) {
                    crashFrame[index] = crashSource[index];
                }
                crashFrame[2] = 0;
                crashFrame[3] = (byte) crashSize;
                crashFrame[4] = 0;
                crashFrame[5] = (byte) crashSize;
                for (int crash = 0; crash < 4; crash++) {
                    for (int y = 0; y < crashSize; y++) {
                        for (int x = 0; x < crashSize; x++) {
                            crashFrame[crashPixels + y * crashSize + x] = 0;
                        }
                    }
                    if (crash != 0 && crash != 2) {
                        if (crash == 1 || crash == 3) {
                            for (int sourceY = 0; sourceY < crashHeight; sourceY++) {
                                for (int sourceX = 0; sourceX < crashWidth; sourceX++) {
                                    int x = crashHeight - sourceY;
                                    int y = sourceX;
                                    if (crash == 3) {
                                        x = sourceY;
                                        y = crashWidth - sourceX - 1;
                                    }
                                    int paddedX = x + (crashSize - crashHeight) / 2;
                                    crashFrame[crashPixels + (y + (crashSize - crashWidth) / 2) * crashSize + paddedX] = crashSource[crashPixels + sourceY * crashWidth + sourceX];
                                }
                            }
                        }
                    } else {
                        for (int sourceY = 0; sourceY < crashHeight; sourceY++) {
                            for (int sourceX = 0; sourceX < crashWidth; sourceX++) {
                                int x = sourceX;
                                int y = sourceY;
                                if (crash == 2) {
                                    y = crashHeight - sourceY - 1;
                                    x = crashWidth - sourceX;
                                }
                                int paddedX = x + (crashSize - crashWidth) / 2;
                                crashFrame[crashPixels + (y + (crashSize - crashHeight) / 2) * crashSize + paddedX] = crashSource[crashPixels + sourceY * crashWidth + sourceX];
                            }
                        }
                    }
                    crashSprites[crash] = createImage(crashFrame);
                }
                System.gc();
            }
        } catch (Exception e) {
            System.out.println("ERROR LOADING CARS " + e.toString());
        }
    }

    private void loadTileImages(Gauge gauge) {
        // Marks every tile id used by any layer so only those images load. The flag array has 105
        // slots, and tileImages has the same size.
        boolean[] used = new boolean[105];
        for (int cell = 0; cell < groundLayer.length; cell++) {
            used[groundLayer[cell]] = true;
        }
        for (int cell = 0; cell < overlayLayer.length; cell++) {
            if (overlayLayer[cell] != null) {
                for (int entry = 0; entry < overlayLayer[cell].length; entry += 3) {
                    used[overlayLayer[cell][entry]] = true;
                }
            }
        }
        for (int cell = 0; cell < objectLayer.length; cell++) {
            if (objectLayer[cell] != null) {
                for (int entry = 0; entry < objectLayer[cell].length; entry += 3) {
                    used[objectLayer[cell][entry]] = true;
                }
            }
        }
        // Gauge runs from 20 to 65 across the tile ids, then 68 at the end of this method.
        gauge.setValue(20);
        if (tileImages == null) {
            tileImages = new Image[105];
        }
        if (animatedTiles == null) {
            animatedTiles = new Image[28][];
        }
        for (int id = 1; id < used.length; id++) {
            gauge.setValue(id * 45 / used.length + 20);
            if (used[id]) {
                // File names come from the id: three-digit id, two-digit group (id - 1) / 3 and
                // variant (id - 1) % 3. For example, id 7 loads /007_02_0.png, and the animated id
                // 35 loads /035_11_1_0.png to /035_11_1_2.png into animatedTiles[1].
                int group = (id - 1) / tileVariants.length;
                int variant = (id - 1) % tileVariants.length;
                String idText = "0" + id;
                if (id < 10) {
                    idText = "00" + id;
                } else if (id > 99) {
                    idText = "" + id;
                }
                String groupText = "" + group;
                if (group < 10) {
                    groupText = "0" + group;
                }
                String variantText = "" + variant;
                try {
                    if (id >= 34 && id <= 61) {
                        // The null checks only skip work within one load; freeLevel drops every
                        // image before the next level, so each level reloads what it uses.
                        if (animatedTiles[id - 34] == null) {
                            animatedTiles[id - 34] = new Image[3];
                        }
                        for (int frame = 0; frame < animatedTiles[id - 34].length; frame++) {
                            if (animatedTiles[id - 34][frame] == null) {
                                animatedTiles[id - 34][frame] = Image.createImage("/" + idText + "_" + groupText + "_" + variantText + "_"
                                        + frame + ".png");
                            }
                        }
                    } else if (tileImages[id] == null) {
                        tileImages[id] = Image.createImage("/" + idText + "_" + groupText + "_" + variantText + ".png");
                    }
                } catch (Exception e) {
                    System.out.println("Problem loading " + id + " " + idText + "_" + groupText + "_" + variantText + ".png "
                            + e.toString());
                }
            }
        }
        try {
            if (podiumImage == null) {
                podiumImage = Image.createImage("/podium.png");
            }
            if (optionsImage == null) {
                optionsImage = Image.createImage("/Options.png");
            }
            if (keyImage == null) {
                keyImage = Image.createImage("/key.png");
            }
            if (startLights == null) {
                startLights = new Image[3];
                // Start-light art: palette entries 1 to 3 are the three lamps, addressed at byte 8
                // + (lamp + 1) * 3.
                byte[] lights = readResource(getClass().getResourceAsStream("/pci.bsi"));
                int pixels = ((lights[0] & 0xff) << 8 | lights[1] & 0xff) + 2;
                int width = (lights[2] & 0xff) << 8 | lights[3] & 0xff;
                // Holds the positions of one lamp's pixels so they can be restored after that
                // lamp's image is built. Its 52 slots bound how many pixels a lamp may cover.
                short[] litPixels = new short[52];
                int[] dimColors = {10092288, 8440832};
                // one image per lit lamp: the other lamps get the dim colours and the lit one is cleared
                for (int lamp = 0; lamp < 3; lamp++) {
                    int dim = 0;
                    for (int otherLamp = 0; otherLamp < 3; otherLamp++) {
                        if (otherLamp != lamp) {
                            lights[8 + (otherLamp + 1) * 3] = (byte) (dimColors[dim] >> 16 & 0xff);
                            lights[9 + (otherLamp + 1) * 3] = (byte) (dimColors[dim] >> 8 & 0xff);
                            lights[10 + (otherLamp + 1) * 3] = (byte) (dimColors[dim] & 0xff);
                            dim++;
                        }
                    }
                    int litCount = 0;
                    // Pixels of the current lamp are set to index 0 and recorded. After
                    // createImage they are written back, so the next lamp starts from the original
                    // pixels.
                    for (int y = 0; y < ((lights[4] & 0xff) << 8 | lights[5] & 0xff); y++) {
                        for (int x = 0; x < width; x++) {
                            if (lights[pixels + y * width + x] > 0 && lights[pixels + y * width + x] == lamp + 1) {
                                litPixels[litCount] = (short) (pixels + y * width + x);
                                lights[litPixels[litCount]] = 0;
                                litCount++;
                            }
                        }
                    }
                    startLights[lamp] = createImage(lights);
                    for (int lit = 0; lit < litCount; lit++) {
                        lights[litPixels[lit]] = (byte) (lamp + 1);
                    }
                }
            }
            System.gc();
            // Buffalo art is used only by boat and raft events; flag and rope art only by
            // climbing.
            if ((gameType == 2 || gameType == 3) && buffaloImage == null) {
                buffaloImage = Image.createImage("/buffalo-1.png");
            }
            if (gameType == 5) {
                if (flagImage == null) {
                    flagImage = Image.createImage("/flag.png");
                }
                if (ropeImage == null) {
                    ropeImage = Image.createImage("/Climber/rope.png");
                }
            }
        } catch (Exception e) {
            System.out.println("ERROR IN MISC GRAPHICS LOADING " + e.toString());
        }
        gauge.setValue(68);
    }

    public final void shutdown() {
        // Releases the music player and asks for a garbage collection, leaving the canvas unable
        // to play the track until loadMusic runs again.
        closeMusic();
        System.gc();
    }

    private void freeLevel() {
        // Dropping every per-level reference, and nulling array slots one by one, lets the
        // collector reclaim them before the next level loads. Callers must reload a level before
        // anything draws, because drawGame uses these fields without null checks.
        tileMap = null;
        surfaceParams = null;
        checkpoints = null;
        gates = null;
        oarPoints = null;
        keyPositions = null;
        podiumImage = null;
        optionsImage = null;
        keyImage = null;
        eventImage = null;
        ropeImage = null;
        startLights = null;
        clearImages(tileImages);
        clearImages(sprites);
        clearImages(symbolImages);
        clearImages(symbolHitImages);
        clearImages(greySprites);
        if (animatedTiles != null) {
            for (int i = 0; i < animatedTiles.length; i++) {
                clearImages(animatedTiles[i]);
                animatedTiles[i] = null;
            }
        }
        greySprites = null;
        animatedTiles = null;
        tileImages = null;
        sprites = null;
        symbolImages = null;
        symbolHitImages = null;
        buffaloImage = null;
        if (symbols != null) {
            for (int i = 0; i < symbols.length; i++) {
                symbols[i] = null;
            }
        }
        symbols = null;
        clearArrays(objectLayer);
        clearArrays(overlayLayer);
        objectLayer = null;
        overlayLayer = null;
        groundLayer = null;
        System.gc();
    }

    /**
     * Nulls each slot so the inner arrays become collectable even if another reference to the
     * outer array remains. Null input is ignored.
     */
    private static void clearArrays(byte[][] arrays) {
        if (arrays == null) {
            return;
        }
        for (int i = 0; i < arrays.length; i++) {
            arrays[i] = null;
        }
    }

    private static void clearImages(Image[] images) {
        if (images == null) {
            return;
        }
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }
    }

    public final void initGame() {
        // Digit images are taken from the font's glyph table: the first glyph whose name contains
        // the digit's text. digitWidth adds 2 pixels of spacing used by the clock layout.
        digitImages = new Image[10];
        for (int i = 0; i < 10; i++) {
            for (int c = 0; c < GameBase.font.glyphNames.length; c++) {
                if (GameBase.font.glyphNames[c].indexOf("" + i) != -1) {
                    digitImages[i] = GameBase.font.glyphImages[c];
                    break;
                }
            }
        }
        digitWidth = digitImages[0].getWidth() + 2;
        digitHeight = digitImages[0].getHeight();
        // Texts 0 to 5 and 23 are pre-wrapped to the panel's inner width, 154 pixels less both
        // corner radii.
        for (int i = 0; i < texts.length; i++) {
            if (i < 6) {
                texts[i] = wrapText(texts[i], 154 - GameBase.font.cornerRadius * 2);
            }
        }
        texts[23] = wrapText(texts[23], 154 - GameBase.font.cornerRadius * 2);
        for (int c = 0; c < GameBase.font.glyphNames.length; c++) {
            if (GameBase.font.glyphNames[c].indexOf(":") != -1) {
                timerDigits[2] = GameBase.font.glyphImages[c];
                break;
            }
        }
        // keyPressed handles checkCheat results 0 to 8 in the same order these codes are added
        // here, so their order must not change.
        addCheat("endlevel");
        addCheat("telepend");
        addCheat("skipgame");
        addCheat("skipto01");
        addCheat("skipto02");
        addCheat("skipto03");
        addCheat("skipto04");
        addCheat("skipto05");
        addCheat("skipto06");
        loadMusic();
    }

    private void spawnSymbols() {
        // Column for each symbol kind, 0 to 2. The symbol's x becomes (column + 1) * 20, so 20, 40
        // or 60 pixels.
        int[] columns = {1, 2, 2, 2, 1, 0, 0, 0, 1, 1};
        // A wave has 2 plus random(4) symbols, and always 5 when a key is due. Symbols start at y
        // = 220 pixels shifted left by 10, the bottom of the screen, and move up.
        symbolCount = 2 + random(4);
        int y = 225280;
        int keySymbol = -1;
        // Remaining climb is measured in fifths of rope 0, from the top y checkpoints[5] to the
        // start y checkpoints[1]. A key symbol is added when that fifth count drops below
        // keyCount, so at most one key comes per fifth. For example, at the start the value is 5,
        // which is not below 5; just above the start it is 4, which spends one key.
        if ((racers[0][1] - checkpoints[5]) / ((checkpoints[1] - checkpoints[5]) / 5) < keyCount && keyCount > 0) {
            keyCount--;
            symbolCount = 5;
            keySymbol = random(5);
        }
        for (int symbol = 0; symbol < symbolCount; symbol++) {
            symbols[symbol][0] = random(10);
            symbols[symbol][1] = (columns[symbols[symbol][0]] + 1) * 20;
            symbols[symbol][2] = y;
            symbols[symbol][4] = -1;
            symbols[symbol][3] = 0;
            symbols[symbol][5] = 0;
            if (symbol == keySymbol) {
                symbols[symbol][5] = 1;
            }
            // Symbols are spaced 20 to 29 pixels apart, using 20480 plus random(10) whole pixels,
            // so they reach the hit band one after another.
            y += 20480 + (random(10) << 10);
        }
    }

    public final void loadGame(byte[] data, Gauge gauge) {
        try {
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream input = new DataInputStream(bytes);
            // The level is stored as played and then lowered by one, because startLevel raises it
            // by one before loading that level's file.
            level = input.readByte();
            level--;
            startLevel(gauge);
            // Reads in exactly the order saveGame writes. Any change to one method's layout must
            // be made in the other.
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 28; j++) {
                    racers[i][j] = input.readInt();
                }
            }
            playerCharacter = input.readByte();
            for (int i = 0; i < 18; i++) {
                scores[i] = input.readByte();
            }
            for (int i = 0; i < groups.length; i++) {
                for (int j = 0; j < groups[i].length; j++) {
                    groups[i][j] = input.readByte();
                }
            }
            finishedCount = input.readInt();
            raceTime = input.readInt();
            // Standings and finish order are stored as racer indices, with -1 for an empty slot,
            // and are turned back into references to the freshly loaded racers rows.
            for (int i = 0; i < standings.length; i++) {
                byte racer = input.readByte();
                if (racer == -1) {
                    standings[i] = null;
                } else {
                    standings[i] = racers[racer];
                }
            }
            for (int i = 0; i < finishOrder.length; i++) {
                byte racer = input.readByte();
                if (racer == -1) {
                    finishOrder[i] = null;
                } else {
                    finishOrder[i] = racers[racer];
                }
            }
            keysCollected = input.readByte();
            keyCount = input.readByte();
            for (int i = 0; i < keyPositions.length; i++) {
                keyPositions[i] = input.readInt();
            }
            spinSpeed = input.readInt();
            spinDirection = input.readInt();
            symbolCount = input.readByte();
            if (symbols != null) {
                for (int i = 0; i < symbols.length; i++) {
                    for (int j = 0; j < symbols[i].length; j++) {
                        symbols[i][j] = input.readInt();
                    }
                }
            }
            input.close();
            // Resumes straight into racing (state 1), skipping the countdown and intro that
            // startLevel set up.
            resetLevelState(1);
        } catch (Exception e) {
            System.out.println("Fault in the Load Game Method : " + e.toString());
        }
    }

    public final void startLevel(Gauge gauge) {
        finalScore = 0;
        // newGame sets the gauge to 1 before calling here and sets 100 itself afterwards, so this
        // ends at 99 in that case; other callers end at 100.
        int finalValue = 100;
        if (gauge.getValue() == 1) {
            finalValue = 99;
        }
        freeLevel();
        // Reset before loading, because loadLevel clears it only for car and raft events.
        solidOpponents = true;
        level++;
        loadLevel(getClass().getResourceAsStream("/level" + level + ".lev"), gauge);
        if (gameType == 5) {
            // Climbing resets each racer's climb step (slot 7), queued climbs (slot 5) and step
            // timer (slot 2), since these slots have other meanings in the race events.
            symbols = new int[5][6];
            symbolCount = 0;
            loadSymbols();
            for (int racer = 0; racer < 4; racer++) {
                racers[racer][7] = 0;
                racers[racer][5] = 0;
                racers[racer][2] = 0;
            }
        }
        for (int racer = 0; racer < 4; racer++) {
            // Every racer starts aiming at checkpoint 1, with slot 13 at -1 (no collision
            // cooldown), slots 17/18 recording the start position for the car AI's progress check,
            // a 10-second AI timer in slot 16 and AI state 0.
            setTarget(racer, 1);
            racers[racer][25] = -1;
            racers[racer][12] = 1;
            racers[racer][13] = -1;
            racers[racer][17] = racers[racer][0];
            racers[racer][18] = racers[racer][1];
            racers[racer][16] = 10240;
            racers[racer][15] = 0;
        }
        for (int racer = 0; racer < racers.length; racer++) {
            // Slot 27 at -1 means not crashed and collidable. The herd rows are created with 0
            // there by loadLevel, so this loop makes them solid too.
            racers[racer][27] = -1;
        }
        resetLevelState(2);
        gauge.setValue(finalValue);
    }

    public final byte[] saveGame() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            output.writeByte(level);
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 28; j++) {
                    output.writeInt(racers[i][j]);
                }
            }
            output.writeByte(playerCharacter);
            for (int i = 0; i < 18; i++) {
                output.writeByte(scores[i]);
            }
            for (int i = 0; i < groups.length; i++) {
                for (int j = 0; j < groups[i].length; j++) {
                    output.writeByte(groups[i][j]);
                }
            }
            output.writeInt(finishedCount);
            output.writeInt(raceTime);
            // Standings and finish order are written as racer indices found by reference
            // comparison; a slot that matches no racer is written as -1.
            byte[] racerIndices = new byte[4];
            for (int i = 0; i < standings.length; i++) {
                racerIndices[i] = -1;
                for (int j = 0; j < 4; j++) {
                    if (racers[j] == standings[i]) {
                        racerIndices[i] = (byte) j;
                    }
                }
            }
            for (int i = 0; i < 4; i++) {
                output.writeByte(racerIndices[i]);
            }
            for (int i = 0; i < finishOrder.length; i++) {
                racerIndices[i] = -1;
                for (int j = 0; j < 4; j++) {
                    if (racers[j] == finishOrder[i]) {
                        racerIndices[i] = (byte) j;
                    }
                }
            }
            for (int i = 0; i < 4; i++) {
                output.writeByte(racerIndices[i]);
            }
            output.writeByte(keysCollected);
            output.writeByte(keyCount);
            for (int i = 0; i < keyPositions.length; i++) {
                output.writeInt(keyPositions[i]);
            }
            output.writeInt(spinSpeed);
            output.writeInt(spinDirection);
            output.writeByte(symbolCount);
            if (symbols != null) {
                for (int i = 0; i < symbols.length; i++) {
                    for (int j = 0; j < symbols[i].length; j++) {
                        output.writeInt(symbols[i][j]);
                    }
                }
            }
            return bytes.toByteArray();
        } catch (Exception e) {
            System.out.println("Fault in the Save Game Method : " + e.toString());
            return null;
        }
    }

    public final void newGame(int nation, Gauge gauge) {
        gameState = -1;
        autoPlay = false;
        playerCharacter = (byte) nation;
        // Level -1 makes startLevel's increment load level0.lev.
        level = -1;
        shuffleGroups();
        gauge.setValue(1);
        startLevel(gauge);
        gauge.setValue(100);
    }

    private void shuffleGroups() {
        // Resets all 18 nation scores and deals the nations into groups without repeats.
        for (byte index = 0; index < 18; index++) {
            scores[index] = 0;
        }
        Vector vector = new Vector();
        for (byte index = 0; index < 18; index++) {
            vector.addElement(new Byte(index));
        }
        for (byte group = 0; group < 5; group++) {
            for (int i = 0; i < 4 && vector.size() > 0; i++) {
                int pick = random(vector.size());
                if (group == 0 && i == 0) {
                    // The first slot of group 0 is always the player's nation. Using it as an
                    // index works because nothing has been removed from the vector yet, so index n
                    // holds nation n.
                    pick = playerCharacter;
                }
                groups[group][i] = (Byte) vector.elementAt(pick);
                vector.removeElementAt(pick);
            }
        }
        vector.removeAllElements();
    }

    private void setTarget(int racer, int checkpoint) {
        // Racers aim at a point random(6) + 5 sixteenths of the way along the checkpoint line. For
        // example, a line from x 10240 to 26624 with 7 sixteenths aims at x = 10240 + 16384 * 7 /
        // 16 = 17408.
        int spanX = checkpoints[checkpoint * 4 + 2] - checkpoints[checkpoint * 4];
        int spanY = checkpoints[checkpoint * 4 + 3] - checkpoints[checkpoint * 4 + 1];
        // For the player, the compass target is the finish line's midpoint, or otherwise the point
        // halfway between this line's midpoint and the next one's.
        if (racer == 0) {
            if (checkpoint == checkpointCount - 1) {
                targetX = checkpoints[checkpoint * 4] + (spanX >> 1);
                targetY = checkpoints[checkpoint * 4 + 1] + (spanY >> 1);
            } else {
                int nextSpanX = checkpoints[(checkpoint + 1) * 4 + 2] - checkpoints[(checkpoint + 1) * 4];
                int nextSpanY = checkpoints[(checkpoint + 1) * 4 + 3] - checkpoints[(checkpoint + 1) * 4 + 1];
                int midX = checkpoints[checkpoint * 4] + (spanX >> 1);
                int midY = checkpoints[checkpoint * 4 + 1] + (spanY >> 1);
                int nextMidX = checkpoints[(checkpoint + 1) * 4] + (nextSpanX >> 1);
                int nextMidY = checkpoints[(checkpoint + 1) * 4 + 1] + (nextSpanY >> 1);
                targetX = midX + nextMidX >> 1;
                targetY = midY + nextMidY >> 1;
            }
        }
        int sixteenths = random(6) + 5;
        int alongX = spanX * sixteenths / 16;
        int alongY = spanY * sixteenths / 16;
        racers[racer][10] = alongX + checkpoints[checkpoint * 4];
        racers[racer][11] = alongY + checkpoints[checkpoint * 4 + 1];
        // Resets the stuck timer, so an opponent gets a fresh 20 seconds for each new target.
        racers[racer][14] = 0;
        // The side test uses coordinates shifted right by 10 so the cross product stays small. Its
        // sign, stored in slot 20, is later compared with the live sign, and a product of 0 or
        // less means the racer has crossed the line. For example, a line from (0, 0) to (10, 0)
        // and a racer at (5, 3) give 10 * 3 - 5 * 0 = 30, so the sign is 1.
        int lineX2 = checkpoints[checkpoint * 4 + 2] >> 10;
        int lineX1 = checkpoints[checkpoint * 4] >> 10;
        int lineY2 = checkpoints[checkpoint * 4 + 3] >> 10;
        int lineY1 = checkpoints[checkpoint * 4 + 1] >> 10;
        int racerX = racers[racer][0] >> 10;
        int side = (lineX2 - lineX1) * ((racers[racer][1] >> 10) - lineY1) - (racerX - lineX1) * (lineY2 - lineY1);
        if (side < 0) {
            racers[racer][20] = -1;
            return;
        }
        racers[racer][20] = 1;
    }

    public final boolean isRaceRunning() {
        // Automatic play (the skipgame code) reports the race as not running.
        if (autoPlay) {
            return false;
        }
        if (gameState == 1) {
            return true;
        }
        return false;
    }

    private void warpToFinish() {
        if (gameType == 5) {
            // Climbing puts the player a quarter of rope 0's length below the top, leaving three
            // quarters climbed.
            racers[0][1] = (checkpoints[1] - checkpoints[5]) / 4 + checkpoints[5];
            return;
        }
        // Other events place the player halfway between the midpoints of the last two checkpoints,
        // facing the finish, with the finish as the next checkpoint, so the next crossing ends the
        // race. Requires at least two checkpoints.
        int finishX1 = checkpoints[(checkpointCount - 1) * 4];
        int finishY1 = checkpoints[(checkpointCount - 1) * 4 + 1];
        int finishX2 = checkpoints[(checkpointCount - 1) * 4 + 2];
        int finishY2 = checkpoints[(checkpointCount - 1) * 4 + 3];
        int finishX = finishX2 + (finishX1 - finishX2) / 2;
        int finishY = finishY2 + (finishY1 - finishY2) / 2;
        int previousX1 = checkpoints[(checkpointCount - 2) * 4];
        int previousY1 = checkpoints[(checkpointCount - 2) * 4 + 1];
        int previousX2 = checkpoints[(checkpointCount - 2) * 4 + 2];
        int previousY2 = checkpoints[(checkpointCount - 2) * 4 + 3];
        int previousX = previousX2 + (previousX1 - previousX2) / 2;
        int previousY = previousY2 + (previousY1 - previousY2) / 2;
        racers[0][0] = previousX + (finishX - previousX) / 2;
        racers[0][1] = previousY + (finishY - previousY) / 2;
        racers[0][2] = angleOf(finishX - previousX, finishY - previousY) << 10;
        racers[0][12] = checkpointCount - 1;
        setTarget(0, checkpointCount - 1);
    }

    public final void keyPressed(int keyCode) {
        super.keyPressed(keyCode);
        // While paused, keys feed the cheat matcher instead of the game.
        if (paused) {
            int cheat = checkCheat(keyCode);
            if (cheat == 0) {
                warpToFinish();
                return;
            }
            if (cheat == 1) {
                // Puts racer r between checkpoints count - (r + 1) and count - (r + 2), so the
                // player is closest to the finish and the others are one section behind each
                // other. Needs at least five checkpoints.
                for (int racer = 0; racer < 4; racer++) {
                    int fromEnd = racer + 1;
                    int previousFromEnd = racer + 2;
                    int lineX1 = checkpoints[(checkpointCount - fromEnd) * 4];
                    int lineY1 = checkpoints[(checkpointCount - fromEnd) * 4 + 1];
                    int lineX2 = checkpoints[(checkpointCount - fromEnd) * 4 + 2];
                    int lineY2 = checkpoints[(checkpointCount - fromEnd) * 4 + 3];
                    int lineX = lineX2 + (lineX1 - lineX2) / 2;
                    int lineY = lineY2 + (lineY1 - lineY2) / 2;
                    int previousX1 = checkpoints[(checkpointCount - previousFromEnd) * 4];
                    int previousY1 = checkpoints[(checkpointCount - previousFromEnd) * 4 + 1];
                    int previousX2 = checkpoints[(checkpointCount - previousFromEnd) * 4 + 2];
                    int previousY2 = checkpoints[(checkpointCount - previousFromEnd) * 4 + 3];
                    int previousX = previousX2 + (previousX1 - previousX2) / 2;
                    int previousY = previousY2 + (previousY1 - previousY2) / 2;
                    racers[racer][0] = previousX + (lineX - previousX) / 2;
                    racers[racer][1] = previousY + (lineY - previousY) / 2;
                    racers[racer][2] = angleOf(lineX - previousX, lineY - previousY) << 10;
                    racers[racer][12] = checkpointCount - fromEnd;
                    setTarget(racer, checkpointCount - fromEnd);
                }
                return;
            }
            if (cheat == 2) {
                autoPlay = true;
                return;
            }
            // Codes 3 to 8 put the player on the finish line's midpoint and set the level to the
            // code minus 4. After the next increment in startLevel, code 3 gives level 0 and code
            // 8 gives level 5.
            if (cheat >= 3 && cheat <= 8) {
                warpToFinish();
                int finishX1 = checkpoints[(checkpointCount - 1) * 4];
                int finishY1 = checkpoints[(checkpointCount - 1) * 4 + 1];
                int finishX2 = checkpoints[(checkpointCount - 1) * 4 + 2];
                int finishY2 = checkpoints[(checkpointCount - 1) * 4 + 3];
                racers[0][0] = finishX2 + (finishX1 - finishX2) / 2;
                racers[0][1] = finishY2 + (finishY1 - finishY2) / 2;
                level = cheat - 4;
            }
            return;
        }
        if (screenMode != 2) {
            return;
        }
        // Outside racing only up, down and fire are tracked, for panel scrolling and confirming.
        if (gameState != 1) {
            int gameAction = getGameAction(keyCode);
            if (gameAction != UP && keyCode != KEY_NUM2) {
                if (gameAction != DOWN && keyCode != KEY_NUM8) {
                    if (gameAction == FIRE || keyCode == KEY_NUM5) {
                        currentKey = 8;
                        keysDown[8] = true;
                    }
                } else {
                    currentKey = 4;
                    keysDown[4] = true;
                }
            } else {
                currentKey = 0;
                keysDown[0] = true;
            }
            return;
        }
        // Climbing reads only the numeric keys, because each symbol kind must match one exact
        // keypad key.
        if (gameType == 5) {
            if (keyCode == KEY_NUM4) {
                currentKey = 6;
                keysDown[6] = true;
                return;
            }
            if (keyCode == KEY_NUM6) {
                currentKey = 2;
                keysDown[2] = true;
                return;
            }
            if (keyCode == KEY_NUM2) {
                currentKey = 0;
                keysDown[0] = true;
                return;
            }
            if (keyCode == KEY_NUM8) {
                currentKey = 4;
                keysDown[4] = true;
                return;
            }
            if (keyCode == KEY_NUM5) {
                currentKey = 8;
                keysDown[8] = true;
                return;
            }
            if (keyCode == KEY_NUM1) {
                currentKey = 7;
                keysDown[7] = true;
                return;
            }
            if (keyCode == KEY_NUM3) {
                currentKey = 1;
                keysDown[1] = true;
                return;
            }
            if (keyCode == KEY_NUM7) {
                currentKey = 5;
                keysDown[5] = true;
                return;
            }
            if (keyCode == KEY_NUM9) {
                currentKey = 3;
                keysDown[3] = true;
                return;
            }
            if (keyCode == KEY_NUM0) {
                currentKey = 9;
                keysDown[9] = true;
                return;
            }
        } else {
            int gameAction = getGameAction(keyCode);
            if (gameAction == LEFT || keyCode == KEY_NUM4) {
                currentKey = 6;
                keysDown[6] = true;
                return;
            }
            if (gameAction == RIGHT || keyCode == KEY_NUM6) {
                currentKey = 2;
                keysDown[2] = true;
                return;
            }
            if (gameAction == UP || keyCode == KEY_NUM2) {
                currentKey = 0;
                keysDown[0] = true;
                return;
            }
            if (gameAction == DOWN || keyCode == KEY_NUM8) {
                currentKey = 4;
                keysDown[4] = true;
                return;
            }
            if (gameAction == FIRE || keyCode == KEY_NUM5) {
                currentKey = 8;
                keysDown[8] = true;
                return;
            }
            if (keyCode == KEY_NUM1) {
                currentKey = 7;
                keysDown[7] = true;
                return;
            }
            if (keyCode == KEY_NUM3) {
                currentKey = 1;
                keysDown[1] = true;
                return;
            }
            if (keyCode == KEY_NUM7) {
                currentKey = 5;
                keysDown[5] = true;
                return;
            }
            if (keyCode == KEY_NUM9) {
                currentKey = 3;
                keysDown[3] = true;
                return;
            }
            if (keyCode == KEY_NUM0) {
                currentKey = 9;
                keysDown[9] = true;
            }
        }
    }

    public final void keyReleased(int keyCode) {
        // Outside climbing any release clears currentKey, so car and bike steering stop even while
        // another key is still held.
        if (gameType != 5) {
            currentKey = -1;
        }
        // On panels only the up and down flags are cleared on release. The fire flag stays set
        // until the panel handler acts on it and calls releaseKeys.
        if (gameState != 1) {
            currentKey = -1;
            int gameAction = getGameAction(keyCode);
            if (gameAction != UP && keyCode != KEY_NUM2) {
                if (gameAction == DOWN || keyCode == KEY_NUM8) {
                    keysDown[4] = false;
                }
                return;
            }
            keysDown[0] = false;
            return;
        }
        // Climbing leaves its flags set: updateClimb clears every key at the end of each frame, so
        // one press counts for one frame and holding a key cannot hit later symbols.
        if (gameType == 5) {
            return;
        }
        int gameAction = getGameAction(keyCode);
        if (gameAction != LEFT && keyCode != KEY_NUM4) {
            if (gameAction != RIGHT && keyCode != KEY_NUM6) {
                if (gameAction != UP && keyCode != KEY_NUM2) {
                    if (gameAction != DOWN && keyCode != KEY_NUM8) {
                        if (gameAction != FIRE && keyCode != KEY_NUM5) {
                            if (keyCode == KEY_NUM1) {
                                keysDown[7] = false;
                                return;
                            }
                            if (keyCode == KEY_NUM3) {
                                keysDown[1] = false;
                                return;
                            }
                            if (keyCode == KEY_NUM7) {
                                keysDown[5] = false;
                                return;
                            }
                            if (keyCode == KEY_NUM9) {
                                keysDown[3] = false;
                                return;
                            }
                            if (keyCode == KEY_NUM0) {
                                keysDown[9] = false;
                            }
                            return;
                        }
                        keysDown[8] = false;
                        return;
                    }
                    keysDown[4] = false;
                    return;
                }
                keysDown[0] = false;
                return;
            }
            keysDown[2] = false;
            return;
        }
        keysDown[6] = false;
    }

    private void update() {
        // Automatic play toggles fire each frame to step through the panels, and while racing
        // keeps moving the player onto the finish line so every race ends at once.
        if (autoPlay) {
            if (keysDown[8]) {
                keyReleased(KEY_NUM5);
            } else {
                keyPressed(KEY_NUM5);
            }
            if (gameState == 1) {
                warpToFinish();
                int finishX1 = checkpoints[(checkpointCount - 1) * 4];
                int finishY1 = checkpoints[(checkpointCount - 1) * 4 + 1];
                int finishX2 = checkpoints[(checkpointCount - 1) * 4 + 2];
                int finishY2 = checkpoints[(checkpointCount - 1) * 4 + 3];
                racers[0][0] = finishX2 + (finishX1 - finishX2) / 2;
                racers[0][1] = finishY2 + (finishY1 - finishY2) / 2;
            }
        }
        animTimer += delta;
        // Animated tiles change frame about five times a second.
        if (animTimer >= 205) {
            animTimer = 0;
            animFrame++;
            if (animFrame >= 3) {
                animFrame = 0;
            }
        }
        if (gameState == 0) {
            // When the countdown runs out, racing starts and the raft's spin direction is cleared,
            // so the raft begins without a turn until a current pushes it.
            countdown -= delta;
            if (countdown < 0) {
                spinDirection = 0;
                resetLevelState(1);
            }
        } else if (gameState == 1) {
            // The options image keeps sliding for the first 6 seconds of racing.
            if (optionsSlide < 6144) {
                optionsSlide += delta;
            }
            if (gameType == 5) {
                updateClimb();
            } else {
                updateRace();
            }
        } else if (gameState != 2 && gameState != 7) {
            // On result panels the hint timer only runs once all four rows are revealed, or at
            // once on the overall standings (state 6).
            if (gameState == 3 || gameState == 4 || gameState == 5 || gameState == 6) {
                if ((gameState != 6 && revealCount >= 4 || gameState == 6) && hintTimer < 5120) {
                    hintTimer += delta;
                }
                updateResults();
            }
        } else {
            if (hintTimer < 5120) {
                hintTimer += delta;
            }
            updateMessage();
        }
        // The clock shows whole seconds from raceTime. For example, 130048 gives 127 s, shown as
        // 02:07. Above 99 minutes the last display is kept, because two digits cannot show more.
        int totalSeconds = raceTime >> 10;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds - minutes * 60;
        if (minutes <= 99) {
            timerDigits[0] = digitImages[minutes / 10];
            timerDigits[1] = digitImages[minutes % 10];
            timerDigits[3] = digitImages[seconds / 10];
            timerDigits[4] = digitImages[seconds % 10];
        }
    }

    private void updateMessage() {
        if (panelHeight > -1) {
            // The panel opens at 210 pixels per second, and any key makes it open at once.
            panelHeight += 210 * delta >> 10;
            if (currentKey != -1) {
                releaseKeys();
                panelHeight = 210;
            }
            if (panelHeight >= 210) {
                panelHeight = -1;
            }
        }
        scrollTimer += delta;
        if (keysDown[4]) {
            hintTimer = 0;
            // Holding down or up scrolls five text lines per second from where the hold began;
            // when neither is held the start point follows the current position.
            scrollPos = scrollStart + (5 * GameBase.font.fontHeight * scrollTimer >> 10);
        } else if (keysDown[0]) {
            hintTimer = 0;
            scrollPos = scrollStart - (5 * GameBase.font.fontHeight * scrollTimer >> 10);
        } else {
            scrollTimer = 0;
            scrollStart = scrollPos;
        }
        if (scrollPos > maxScroll) {
            scrollPos = maxScroll;
            scrollTimer = 0;
            scrollStart = scrollPos;
        }
        if (scrollPos < 0) {
            scrollPos = 0;
            scrollTimer = 0;
            scrollStart = scrollPos;
        }
        // Fire on the closing message (state 7) stores the player's score, frees the level and
        // tells the listener the game is over. On the intro message (state 2) it starts the
        // countdown.
        if (keysDown[8]) {
            hintTimer = 0;
            if (gameState == 7) {
                finalScore = scores[playerCharacter];
                freeLevel();
                autoPlay = false;
                resetLevelState(-2);
                listener.commandAction(gameOverCommand, this);
            } else {
                resetLevelState(0);
            }
            releaseKeys();
        }
    }

    private void updateResults() {
        if (panelHeight > -1) {
            panelHeight += 210 * delta >> 10;
            if (currentKey != -1) {
                releaseKeys();
                panelHeight = 210;
            }
            if (panelHeight >= 210) {
                panelHeight = -1;
            }
        } else if ((gameState == 3 || gameState == 4 || gameState == 5) && revealCount < 4) {
            // Rows appear one per second, measured in milliseconds through elapsedMs, with a
            // vibration each time the count changes. Any key shows all four at once.
            revealTimer += elapsedMs;
            if (revealCount != revealTimer / 1000 && revealCount < 4) {
                vibrate(100, 300);
            }
            revealCount = revealTimer / 1000;
            if (currentKey != -1) {
                releaseKeys();
                revealCount = 4;
            }
            if (revealCount > 4) {
                revealCount = 4;
            }
        }
        if (keysDown[4]) {
            hintTimer = 0;
            // -9999999 marks "no scroll key was held last frame", so a new press moves one row at
            // once. Subtracting 204 then drops the timer far below -99999, which resets it to 0,
            // and further rows follow every 204 units (about 0.2 s) while the key is held.
            if (scrollTimer >= 204 || scrollTimer == -9999999) {
                scrollPos++;
                scrollTimer -= 204;
                if (scrollTimer < -99999) {
                    scrollTimer = 0;
                }
            }
            scrollTimer += delta;
        } else if (keysDown[0]) {
            hintTimer = 0;
            if (scrollTimer >= 204 || scrollTimer == -9999999) {
                scrollPos--;
                scrollTimer -= 204;
                if (scrollTimer < -99999) {
                    scrollTimer = 0;
                }
            }
            scrollTimer += delta;
        } else {
            scrollTimer = -9999999;
        }
        if (scrollPos > maxScroll) {
            scrollPos = maxScroll;
            scrollTimer = -9999999;
        }
        if (scrollPos < 0) {
            scrollPos = 0;
            scrollTimer = -9999999;
        }
        if (keysDown[8]) {
            hintTimer = 0;
            scrollPos = 0;
            // Fire steps through the result panels: race points (3), key bonus (4), key table with
            // race points added (5), overall standings (6), then the ending after the last level
            // or the listener's continue command.
            if (gameState == 3) {
                awardKeyBonus();
                resetLevelState(4);
            } else if (gameState == 4) {
                addPositionPoints();
                resetLevelState(5);
            } else if (gameState == 5) {
                // The overall standings list all 18 nations, with scores in column 2 and sorted
                // highest first; column 1 is left at 0 because that panel numbers rows itself.
                results = new byte[18][3];
                for (int nation = 0; nation < scores.length; nation++) {
                    results[nation][0] = (byte) nation;
                    results[nation][2] = scores[nation];
                }
                results = sortByColumn(results, 2);
                resetLevelState(6);
            } else if (level > 4) {
                resetLevelState(7);
            } else {
                listener.commandAction(continueCommand, this);
            }
            releaseKeys();
        }
    }

    private void updateClimb() {
        raceTime += delta;
        int climbing = 0;
        for (int racer = 0; racer < 4; racer++) {
            // Slot 7 counts climb steps 1 to 9, one every 128 units (1/8 s). On reaching 10 the
            // climber moves up 640 units (10 pixels) and stops. For example, one queued climb
            // takes 9 steps, or 1152 units. Slot 7 also picks the climber's sprite frame.
            if (racers[racer][7] != 0) {
                racers[racer][2] -= delta;
                if (racers[racer][2] < 0) {
                    racers[racer][7]++;
                    if (racers[racer][7] == 10) {
                        racers[racer][1] -= 640;
                    }
                    if (racers[racer][7] >= 10) {
                        racers[racer][7] = 0;
                        racers[racer][2] = 0;
                    } else {
                        racers[racer][2] += 128;
                    }
                }
                climbing = 1;
            } else if (racers[racer][5] > 0) {
                racers[racer][7] = 1;
                racers[racer][2] = 128;
                racers[racer][5]--;
                climbing = 1;
            }
        }
        // One bubble pass a frame orders standings by height (smaller y is higher), so the order
        // settles over a few frames.
        for (int place = 0; place < 4; place++) {
            if (place != 3 && standings[place][1] > standings[place + 1][1]) {
                int[] behind = standings[place];
                standings[place] = standings[place + 1];
                standings[place + 1] = behind;
            }
            standings[place][22] = place;
        }
        for (int symbol = 0; symbol < symbolCount; symbol++) {
            // A symbol counts as hit only while its centre is between 22 and 66 pixels from the
            // top, the band marked by drawGame's two lines, and only if the key for its kind is
            // down this frame.
            if (symbols[symbol][4] == -1 && symbols[symbol][2] >= 22528 && symbols[symbol][2] <= 67584
                    && keysDown[symbols[symbol][0]]) {
                racers[0][5]++;
                symbols[symbol][4] = 0;
                if (symbols[symbol][5] == 1) {
                    keysCollected++;
                }
                keysDown[symbols[symbol][0]] = false;
            }
        }
        int symbolsLeft = 0;
        for (int symbol = 0; symbol < symbolCount; symbol++) {
            if (symbols[symbol][4] == -1) {
                // Falling symbols rise 75093 per second in shifted pixels, about 73 pixels per
                // second.
                symbols[symbol][2] -= 75093 * delta >> 10;
                // As a symbol enters the hit band, each opponent gets one chance at a queued
                // climb, when random(100) is at most 75; this is the opponents' whole climbing
                // input.
                if (symbols[symbol][3] == 0 && symbols[symbol][2] <= 67584) {
                    symbols[symbol][3] = 1;
                    for (int opponent = 1; opponent < 4; opponent++) {
                        if (random(100) <= 75) {
                            racers[opponent][5]++;
                        }
                    }
                }
                // A wave stays alive while any symbol is less than 20 pixels above the top edge or
                // is still playing its hit animation.
                if (symbols[symbol][2] > -20480) {
                    symbolsLeft = 1;
                }
            } else {
                symbols[symbol][4] += delta;
                // After its 1023-unit hit animation a symbol is removed by copying the last live
                // symbol into its slot. The index is then stepped back so the moved symbol is also
                // processed this frame.
                if (symbols[symbol][4] >= 1023) {
                    symbolCount--;
                    symbols[symbol][0] = symbols[symbolCount][0];
                    symbols[symbol][1] = symbols[symbolCount][1];
                    symbols[symbol][2] = symbols[symbolCount][2];
                    symbols[symbol][3] = symbols[symbolCount][3];
                    symbols[symbol][4] = symbols[symbolCount][4];
                    symbols[symbol][5] = symbols[symbolCount][5];
                    symbol--;
                }
                symbolsLeft = 1;
            }
        }
        // A new wave starts only when the old one has left the screen and no climber is mid-climb,
        // so climbs queued by the last wave finish first.
        if (symbolsLeft == 0 && climbing == 0) {
            spawnSymbols();
        }
        // The player reaching the top of rope 0 ends the event: places are given by height with
        // the highest first, then the result panel opens and points are awarded.
        if (racers[0][1] <= checkpoints[5]) {
            int[][] heights = new int[4][2];
            for (int racer = 0; racer < 4; racer++) {
                heights[racer][0] = racer;
                heights[racer][1] = racers[racer][1];
            }
            int[][] order = new int[4][];
            int remaining = 4;
            for (int place = 0; place < 4; place++) {
                int[] highest = heights[0];
                int highestIndex = 0;
                // Selection by smallest y among the remaining entries; each pick is replaced by
                // the last remaining entry, which shrinks the candidate range.
                for (int candidate = 1; candidate < remaining; candidate++) {
                    if (highest[1] > heights[candidate][1]) {
                        highestIndex = candidate;
                        highest = heights[candidate];
                    }
                }
                order[place] = highest;
                remaining--;
                heights[highestIndex] = heights[remaining];
            }
            for (int place = 0; place < 4; place++) {
                racers[order[place][0]][22] = place;
                order[place] = null;
                heights[place] = null;
            }
            resetLevelState(3);
            awardPoints();
            return;
        }
        // Clears every key each frame, so a held key cannot hit later symbols.
        releaseKeys();
    }

    private void updateRace() {
        raceTime += delta;
        int[] pushX = new int[4];
        int[] pushY = new int[4];
        int[] dirX = new int[4];
        int[] dirY = new int[4];
        // Cars and bikes turn along a circle whose radius is turnBase * 1024 / sin(steering
        // angle). For example, with steering of 40 degrees (sin about 658) and turnBase 4096, the
        // radius is 6374. A negative steer reads the table at angle + 360, whose negative sine
        // makes the turn negative.
        if (gameType == 1 || gameType == 4) {
            for (int racer = 0; racer < 4; racer++) {
                if (racers[racer][6] > 0 && racers[racer][9] >> 10 != 0) {
                    int radius;
                    if (racers[racer][9] < 0) {
                        radius = (turnBase << 10) / sinTable[(racers[racer][9] >> 10) + 360];
                    } else {
                        radius = (turnBase << 10) / sinTable[racers[racer][9] >> 10];
                    }
                    int angularSpeed = (racers[racer][6] << 10) / radius;
                    // The angular speed is damped by 512 + speed / 16, so fast vehicles turn less
                    // sharply. It is then turned from radians to degrees by * 180 / 3217 (3217 is
                    // pi scaled by 1024) and applied for this frame.
                    int dampedSpeed = (angularSpeed << 10) / (512 + (racers[racer][6] >> 4));
                    int turnRate = (dampedSpeed << 10) * 180 / 3217;
                    int turn = turnRate * delta >> 10;
                    racers[racer][2] += turn;
                    // 368640 is 360 degrees shifted left by 10; headings are kept in 0 to 368639.
                    if (racers[racer][2] >= 368640) {
                        racers[racer][2] -= 368640;
                    } else if (racers[racer][2] < 0) {
                        racers[racer][2] += 368640;
                    }
                    if (gameType == 4) {
                        dirX[racer] = sinTable[racers[racer][2] >> 10];
                        dirY[racer] = -cosTable[racers[racer][2] >> 10];
                        // Bikes turn their whole velocity to the new heading while keeping its
                        // size. Halving the components first keeps the squares from overflowing,
                        // and the shift by 9 instead of 10 makes up for the halving.
                        int halfX = racers[racer][3] >> 1;
                        int halfY = racers[racer][4] >> 1;
                        int speed = sqrt(halfX * halfX + halfY * halfY);
                        racers[racer][3] = dirX[racer] * speed >> 9;
                        racers[racer][4] = dirY[racer] * speed >> 9;
                    }
                }
            }
        }
        if (gameType == 1) {
            for (int racer = 0; racer < 4; racer++) {
                dirX[racer] = sinTable[racers[racer][2] >> 10];
                dirY[racer] = -cosTable[racers[racer][2] >> 10];
                if (racer == 0) {
                    // After a stop, slot 13 counts to 256 (1/4 s), during which the car's
                    // acceleration state stays 0.
                    if (racers[0][13] > -1) {
                        racers[0][8] = 0;
                        racers[0][13] += delta;
                        if (racers[0][13] > 256) {
                            racers[0][13] = -1;
                        }
                    } else if (currentKey != -1) {
                        // Slot 8 is the car's acceleration ramp: positive moves forward, negative
                        // reverses. Forward thrust grows by the ramp each frame up to maxThrust.
                        // With accelRate 64 the forward ramp grows 40920 per second, and the
                        // reverse ramp grows at a quarter of that rate down to -maxThrust / 4.
                        if (!keysDown[8] && !keysDown[0]) {
                            if (keysDown[4]) {
                                if (racers[0][8] <= 0) {
                                    racers[0][8] -= 65536 * accelRate / 410 * delta >> 10;
                                    racers[racer][5] += racers[0][8] * delta >> 10;
                                    if (racers[racer][5] < -maxThrust / 4) {
                                        racers[racer][5] = -maxThrust / 4;
                                    }
                                } else {
                                    // Pressing down while going forward zeroes thrust and applies
                                    // reverseImpulse against the heading. The push slows the car
                                    // until it beats the remaining speed, at which point the stop
                                    // branch below zeroes the velocity and starts the cooldown.
                                    racers[0][8] = 1;
                                    racers[racer][5] = 0;
                                    pushX[racer] = -dirX[racer] * reverseImpulse;
                                    pushY[racer] = -dirY[racer] * reverseImpulse;
                                }
                            }
                        } else if (racers[0][8] >= 0) {
                            racers[0][8] += 262144 * accelRate / 410 * delta >> 10;
                            racers[racer][5] += racers[0][8] * delta >> 10;
                            if (racers[racer][5] > maxThrust) {
                                racers[racer][5] = maxThrust;
                            }
                        } else {
                            racers[racer][5] = 0;
                            racers[0][8] = -1;
                            pushX[racer] = dirX[racer] * reverseImpulse;
                            pushY[racer] = dirY[racer] * reverseImpulse;
                        }
                        if (keysDown[6]) {
                            racers[racer][9] = -40960;
                        } else if (keysDown[2]) {
                            racers[racer][9] = 40960;
                        } else {
                            racers[racer][9] = 0;
                        }
                        // While reversing, steering is mirrored so the car turns the way a
                        // reversing car would.
                        if (racers[racer][5] < 0) {
                            racers[racer][9] = -racers[racer][9];
                        }
                    } else {
                        racers[racer][9] = 0;
                    }
                } else if (racers[racer][13] > -1) {
                    racers[racer][8] = 0;
                    racers[racer][13] += delta;
                    if (racers[racer][13] > 256) {
                        racers[racer][13] = -1;
                    }
                } else {
                    // Car opponents move their thrust toward aiThrust for their AI state at half
                    // that value per second and steer toward a point offset 512 units from their
                    // target.
                    racers[racer][5] += aiThrust[racers[racer][15]] * delta >> 11;
                    if (racers[racer][5] > aiThrust[racers[racer][15]]) {
                        racers[racer][5] = aiThrust[racers[racer][15]];
                    }
                    racers[racer][9] = steer(dirX[racer], dirY[racer], racers[racer][10] + 512 - racers[racer][0],
                            racers[racer][11] + 512 - racers[racer][1]);
                }
                // The surface under each racer is read from the cell at x and y shifted right by
                // 11, so racers must stay inside the map.
                int surface = tileMap[(racers[racer][1] >> 11) * mapWidth + (racers[racer][0] >> 11)];
                if (surface > 12) {
                    surface -= 12;
                } else {
                    surface = 0;
                }
                reverseImpulse = surfaceParams[surface * surfaceStride];
                gripLimit = surfaceParams[surface * surfaceStride + 1];
                quadraticDrag = surfaceParams[surface * surfaceStride + 2];
                linearDrag = surfaceParams[surface * surfaceStride + 3];
                int gripX = 0;
                int gripY = 0;
                // Grip pulls the velocity toward heading * speed, scaled by speed / 97. If the
                // scaled pull squared exceeds the surface's gripLimit, the pull is reversed and
                // tripled, so the car slides further out.
                if (racers[racer][3] != 0 || racers[racer][4] != 0) {
                    gripX = (512 * ((dirX[racer] * racers[racer][6] >> 10) - racers[racer][3]) >> 10) * (racers[racer][6] / 97) >> 10;
                    gripY = (512 * ((dirY[racer] * racers[racer][6] >> 10) - racers[racer][4]) >> 10) * (racers[racer][6] / 97) >> 10;
                    int gripScaledX = gripX >> 5;
                    int gripScaledY = gripY >> 5;
                    if (gripScaledX * gripScaledX + gripScaledY * gripScaledY > gripLimit) {
                        gripX = -gripX * 3;
                        gripY = -gripY * 3;
                    }
                }
                int speedScaledX = racers[racer][3] >> 5;
                int speedScaledY = racers[racer][4] >> 5;
                int pushScaledX = pushX[racer] >> 5;
                int pushScaledY = pushY[racer] >> 5;
                // If this frame's push is bigger than the current speed, the racer stops dead and
                // its collision cooldown restarts. The components are shifted right by 5 so the
                // squares fit in an int.
                if (pushScaledX * pushScaledX + pushScaledY * pushScaledY > speedScaledY * speedScaledY + speedScaledX * speedScaledX) {
                    racers[racer][3] = 0;
                    racers[racer][4] = 0;
                    racers[racer][8] = 0;
                    racers[racer][13] = 0;
                } else {
                    // Acceleration is thrust along the heading plus grip, minus linear drag and a
                    // quadratic drag (v / 2 * |v| / 8), then the push, all scaled by frame time.
                    // For example, from rest with thrust 65536 along x and 51 units of frame time,
                    // vx grows by 65536 * 51 >> 10 = 3264.
                    racers[racer][4] += ((-linearDrag * racers[racer][4]
                            + -quadraticDrag * ((racers[racer][4] >> 1) * ((racers[racer][4] < 0 ? -racers[racer][4] : racers[racer][4]) >> 3) >> 10)
                            + dirY[racer] * racers[racer][5] + gripY >> 10) + pushY[racer]) * delta >> 10;
                    racers[racer][3] += ((-linearDrag * racers[racer][3]
                            + -quadraticDrag * ((racers[racer][3] >> 1) * ((racers[racer][3] < 0 ? -racers[racer][3] : racers[racer][3]) >> 3) >> 10)
                            + dirX[racer] * racers[racer][5] + gripX >> 10) + pushX[racer]) * delta >> 10;
                }
            }
        } else if (gameType == 4) {
            for (int racer = 0; racer < 4; racer++) {
                dirX[racer] = sinTable[racers[racer][2] >> 10];
                dirY[racer] = -cosTable[racers[racer][2] >> 10];
                // Slot 27 is the bike crash timer: -1 while riding, otherwise counting to 3072 (3
                // s), when riding resumes.
                if (racers[racer][27] == -1) {
                    if (racer == 0) {
                        if (currentKey != -1) {
                            // Key 0 brings the bike to a stop, and once it is at rest turns it 180
                            // degrees (184320) and clears the key so it turns only once.
                            if (keysDown[9]) {
                                racers[0][5] = 0;
                                if (racers[0][3] == 0 && racers[0][4] == 0) {
                                    racers[0][2] += 184320;
                                    if (racers[0][2] >= 368640) {
                                        racers[0][2] -= 368640;
                                    }
                                    keysDown[9] = false;
                                }
                            } else if (keysDown[0]) {
                                racers[0][5] = 25600;
                            } else if (keysDown[4]) {
                                racers[0][5] = 7680;
                            } else if (keysDown[8]) {
                                racers[0][5] = 15360;
                            } else if (keysDown[6]) {
                                racers[racer][9] = -40960;
                            } else if (keysDown[2]) {
                                racers[racer][9] = 40960;
                            } else {
                                racers[racer][9] = 0;
                            }
                        } else {
                            racers[racer][9] = 0;
                        }
                    } else if (racers[racer][15] < 3) {
                        racers[racer][9] = steer(dirX[racer], dirY[racer], racers[racer][10] + 512 - racers[racer][0],
                                racers[racer][11] + 512 - racers[racer][1]);
                        if (racers[racer][15] == 1) {
                            racers[racer][5] = 0;
                            if (racers[racer][21] == 1024) {
                                racers[racer][5] = 15360;
                                racers[racer][15] = 0;
                                racers[racer][16] = 2048 + (1 + random(16)) * 128;
                            }
                        } else if (racers[racer][15] == 0) {
                            racers[racer][5] = 15360;
                            racers[racer][16] -= delta;
                            if (racers[racer][16] < 0) {
                                racers[racer][15] = 2;
                            }
                        } else if (racers[racer][15] == 2) {
                            racers[racer][5] = 25600;
                            if (racers[racer][21] <= 0) {
                                racers[racer][15] = 1;
                            }
                        }
                    } else if (racers[racer][15] == 3) {
                        racers[racer][5] = 15360;
                    } else {
                        racers[racer][5] = 0;
                    }
                } else {
                    racers[racer][27] += delta;
                    if (racers[racer][27] > 3072) {
                        racers[racer][27] = -1;
                    }
                }
                int surface = tileMap[(racers[racer][1] >> 11) * mapWidth + (racers[racer][0] >> 11)];
                if (surface > 12) {
                    surface -= 12;
                } else {
                    surface = 0;
                }
                reverseImpulse = surfaceParams[surface * surfaceStride];
                gripLimit = surfaceParams[surface * surfaceStride + 1];
                quadraticDrag = surfaceParams[surface * surfaceStride + 2];
                linearDrag = surfaceParams[surface * surfaceStride + 3];
                int speedScaledX = racers[racer][3] >> 5;
                int speedScaledY = racers[racer][4] >> 5;
                int pushScaledX = pushX[racer] >> 5;
                int pushScaledY = pushY[racer] >> 5;
                if (pushScaledX * pushScaledX + pushScaledY * pushScaledY > speedScaledY * speedScaledY + speedScaledX * speedScaledX) {
                    racers[racer][3] = 0;
                    racers[racer][4] = 0;
                    racers[racer][8] = 0;
                    racers[racer][13] = 0;
                    if (racers[racer][27] >= 0 && racers[racer][27] < 2048) {
                        racers[racer][27] = 2048;
                    }
                } else {
                    racers[racer][4] += ((-linearDrag * racers[racer][4]
                            + -quadraticDrag * ((racers[racer][4] >> 1) * ((racers[racer][4] < 0 ? -racers[racer][4] : racers[racer][4]) >> 3) >> 10)
                            + dirY[racer] * racers[racer][5] >> 10) + pushY[racer]) * delta >> 10;
                    racers[racer][3] += ((-linearDrag * racers[racer][3]
                            + -quadraticDrag * ((racers[racer][3] >> 1) * ((racers[racer][3] < 0 ? -racers[racer][3] : racers[racer][3]) >> 3) >> 10)
                            + dirX[racer] * racers[racer][5] >> 10) + pushX[racer]) * delta >> 10;
                }
                // Slot 21 is stamina, 0 to 1024. With no thrust it refills in 2 s, at thrust 7680
                // in 8 s, stays put at 15360, and drains in 4 s at 25600. At 0 thrust is forced
                // down to 7680.
                if (racers[racer][15] < 3) {
                    if (racers[racer][5] < 15361) {
                        if (racers[racer][5] == 0) {
                            racers[racer][21] += delta >> 1;
                        } else if (racers[racer][5] != 15360) {
                            racers[racer][21] += delta >> 3;
                        }
                        if (racers[racer][21] > 1024) {
                            racers[racer][21] = 1024;
                        }
                    } else {
                        if (racers[racer][5] == 25600) {
                            racers[racer][21] -= delta >> 2;
                        }
                        if (racers[racer][21] < 0) {
                            racers[racer][21] = 0;
                            racers[racer][5] = 7680;
                        }
                    }
                }
            }
        } else if (gameType == 2) {
            // Boats use fixed drag rather than per-surface drag; their surface entry is a water
            // current added to the thrust.
            quadraticDrag = 92;
            linearDrag = 1024;
            for (int racer = 0; racer < 4; racer++) {
                dirX[racer] = sinTable[racers[racer][2] >> 10];
                dirY[racer] = -cosTable[racers[racer][2] >> 10];
                if (racer == 0) {
                    if (keysDown[9]) {
                        racers[0][5] = 0;
                    } else if (keysDown[0]) {
                        racers[0][5] = 25600;
                        // Slot 26 is the time for each oar frame: a shorter period gives faster
                        // strokes at higher thrust.
                        racers[0][26] = 128;
                    } else if (keysDown[4]) {
                        racers[0][5] = 7680;
                        racers[0][26] = 512;
                    } else if (keysDown[8]) {
                        racers[0][5] = 15360;
                        racers[0][26] = 256;
                    } else if (keysDown[2]) {
                        // Boats turn at a fixed 90 degrees per second (92160) while left or right
                        // is held, and opponents turn the same way based on steer's sign.
                        racers[0][2] += 92160 * delta >> 10;
                        if (racers[0][2] >= 368640) {
                            racers[0][2] -= 368640;
                        }
                    } else if (keysDown[6]) {
                        racers[0][2] -= 92160 * delta >> 10;
                        if (racers[0][2] < 0) {
                            racers[0][2] += 368640;
                        }
                    }
                } else if (racers[racer][15] < 3) {
                    int turn = steer(dirX[racer], dirY[racer], racers[racer][10] + 512 - racers[racer][0],
                            racers[racer][11] + 512 - racers[racer][1]);
                    if (turn < 0) {
                        racers[racer][2] -= 92160 * delta >> 10;
                        if (racers[racer][2] < 0) {
                            racers[racer][2] += 368640;
                        }
                    } else if (turn > 0) {
                        racers[racer][2] += 92160 * delta >> 10;
                        if (racers[racer][2] >= 368640) {
                            racers[racer][2] -= 368640;
                        }
                    }
                    if (racers[racer][15] == 1) {
                        racers[racer][5] = 0;
                        if (racers[racer][21] == 1024) {
                            racers[racer][5] = 15360;
                            racers[racer][26] = 256;
                            racers[racer][15] = 0;
                            racers[racer][16] = 2048 + (1 + random(16)) * 128;
                        }
                    } else if (racers[racer][15] == 0) {
                        racers[racer][5] = 15360;
                        racers[racer][26] = 256;
                        racers[racer][16] -= delta;
                        if (racers[racer][16] < 0) {
                            racers[racer][15] = 2;
                        }
                    } else if (racers[racer][15] == 2) {
                        racers[racer][5] = 25600;
                        racers[racer][26] = 128;
                        if (racers[racer][21] <= 0) {
                            racers[racer][15] = 1;
                        }
                    }
                } else if (racers[racer][15] == 3) {
                    racers[racer][5] = 15360;
                    racers[racer][26] = 256;
                } else {
                    racers[racer][5] = 0;
                }
                // oar stroke animation
                if (racers[racer][5] != 0) {
                    // Slot 24 cycles oar frames 0 to 3 every slot 26 units of rowing, with slot 25
                    // as the timer, and returns to frame 0 when the boat stops rowing.
                    racers[racer][25] += delta;
                    if (racers[racer][25] > racers[racer][26]) {
                        racers[racer][25] -= racers[racer][26];
                        racers[racer][24]++;
                        if (racers[racer][24] == 4) {
                            racers[racer][24] = 0;
                        }
                    }
                } else {
                    racers[racer][24] = 0;
                }
                int surface = tileMap[(racers[racer][1] >> 11) * mapWidth + (racers[racer][0] >> 11)];
                if (surface > 12) {
                    surface -= 12;
                } else {
                    surface = 0;
                }
                int currentX = surfaceParams[surface * surfaceStride];
                int currentY = surfaceParams[surface * surfaceStride + 1];
                racers[racer][4] += (-linearDrag * racers[racer][4]
                        + -quadraticDrag * ((racers[racer][4] >> 1) * ((racers[racer][4] < 0 ? -racers[racer][4] : racers[racer][4]) >> 3) >> 10)
                        + dirY[racer] * racers[racer][5] + currentY >> 10) * delta >> 10;
                racers[racer][3] += (-linearDrag * racers[racer][3]
                        + -quadraticDrag * ((racers[racer][3] >> 1) * ((racers[racer][3] < 0 ? -racers[racer][3] : racers[racer][3]) >> 3) >> 10)
                        + dirX[racer] * racers[racer][5] + currentX >> 10) * delta >> 10;
                if (racers[racer][15] < 3) {
                    if (racers[racer][5] < 15361) {
                        if (racers[racer][5] == 0) {
                            racers[racer][21] += delta >> 1;
                        } else if (racers[racer][5] != 15360) {
                            racers[racer][21] += delta >> 3;
                        }
                        if (racers[racer][21] > 1024) {
                            racers[racer][21] = 1024;
                        }
                    } else {
                        if (racers[racer][5] == 25600) {
                            racers[racer][21] -= delta >> 2;
                        }
                        if (racers[racer][21] < 0) {
                            racers[racer][21] = 0;
                            racers[racer][5] = 7680;
                        }
                    }
                }
            }
        } else if (gameType == 3) {
            quadraticDrag = 92;
            linearDrag = 1024;
            for (int racer = 0; racer < 4; racer++) {
                if (racer == 0) {
                    // The raft is pushed straight in one of eight directions with a fixed force.
                    // The diagonals use 724, about 1024 divided by the square root of 2, so every
                    // direction has the same strength.
                    if (keysDown[6]) {
                        racers[0][5] = 10240;
                        dirX[0] = -1024;
                        dirY[0] = 0;
                    } else if (keysDown[2]) {
                        racers[0][5] = 10240;
                        dirX[0] = 1024;
                        dirY[0] = 0;
                    } else if (keysDown[0]) {
                        racers[0][5] = 10240;
                        dirX[0] = 0;
                        dirY[0] = -1024;
                    } else if (keysDown[4]) {
                        racers[0][5] = 10240;
                        dirX[0] = 0;
                        dirY[0] = 1024;
                    } else if (keysDown[5]) {
                        racers[0][5] = 10240;
                        dirX[0] = -724;
                        dirY[0] = 724;
                    } else if (keysDown[3]) {
                        racers[0][5] = 10240;
                        dirX[0] = 724;
                        dirY[0] = 724;
                    } else if (keysDown[7]) {
                        racers[0][5] = 10240;
                        dirX[0] = -724;
                        dirY[0] = -724;
                    } else if (keysDown[1]) {
                        racers[0][5] = 10240;
                        dirX[0] = 724;
                        dirY[0] = -724;
                    } else {
                        racers[0][5] = 0;
                    }
                } else if (racers[racer][15] < 3) {
                    // Raft opponents aim again every 1 to 3 seconds (random(3) whole seconds plus
                    // one) toward their target point. The unit direction is stored in slots 24 (x)
                    // and 26 (y) and kept between updates.
                    racers[racer][25] -= delta;
                    racers[racer][5] = 10240;
                    if (racers[racer][25] <= 0) {
                        racers[racer][25] = 1024 + (random(3) << 10);
                        int towardX = racers[racer][10] - racers[racer][0];
                        int towardY = racers[racer][11] - racers[racer][1];
                        int len = sqrt(towardX * towardX + towardY * towardY);
                        if (len > 0) {
                            racers[racer][26] = (towardY << 10) / len;
                            racers[racer][24] = (towardX << 10) / len;
                        }
                    }
                    dirX[racer] = racers[racer][24];
                    dirY[racer] = racers[racer][26];
                } else if (racers[racer][15] == 3) {
                    dirX[racer] = 1024;
                    dirY[racer] = 0;
                    racers[racer][5] = 10240;
                } else {
                    racers[racer][5] = 0;
                }
                int surface = tileMap[(racers[racer][1] >> 11) * mapWidth + (racers[racer][0] >> 11)];
                if (surface > 12) {
                    surface -= 12;
                } else {
                    surface = 0;
                }
                int currentX = surfaceParams[surface * surfaceStride];
                int currentY = surfaceParams[surface * surfaceStride + 1];
                racers[racer][4] += (-linearDrag * racers[racer][4]
                        + -quadraticDrag * ((racers[racer][4] >> 1) * ((racers[racer][4] < 0 ? -racers[racer][4] : racers[racer][4]) >> 3) >> 10)
                        + dirY[racer] * racers[racer][5] + currentY >> 10) * delta >> 10;
                racers[racer][3] += (-linearDrag * racers[racer][3]
                        + -quadraticDrag * ((racers[racer][3] >> 1) * ((racers[racer][3] < 0 ? -racers[racer][3] : racers[racer][3]) >> 3) >> 10)
                        + dirX[racer] * racers[racer][5] + currentX >> 10) * delta >> 10;
            }
            // the current turns the raft
            int surface = tileMap[(racers[0][1] >> 11) * mapWidth + (racers[0][0] >> 11)];
            if (surface > 12) {
                surface -= 12;
            } else {
                surface = 0;
            }
            dirX[0] = sinTable[racers[0][2] >> 10];
            dirY[0] = -cosTable[racers[0][2] >> 10];
            // Torque is the cross product of the raft's heading with the current's unit direction.
            // Its sign sets the spin direction, and its size, shifted right by 3, adds spin speed
            // per second.
            int torque = dirX[0] * surfaceParams[surface * surfaceStride + 3] - dirY[0] * surfaceParams[surface * surfaceStride + 2];
            if (torque < 0) {
                spinDirection = -1;
            } else if (torque > 0) {
                spinDirection = 1;
            }
            // Without torque the spin decays by about a third of its speed each second (341 * 1024
            // / 16 / 65536), and drops to 0 below 1024.
            if (torque == 0) {
                if (spinSpeed > 102400) {
                    spinSpeed = 102400;
                }
                if (spinSpeed > 1024) {
                    spinSpeed -= (341 * delta >> 4) * spinSpeed >> 16;
                } else {
                    spinSpeed = 0;
                }
            } else {
                spinSpeed += ((torque < 0 ? -torque : torque) >> 3) * delta >> 10;
                if (spinSpeed > 102400) {
                    spinSpeed = 102400;
                }
            }
            // Spin turns the raft's heading, not its velocity; drawRacers shows the raft sprite
            // for that heading.
            racers[0][2] += spinDirection * spinSpeed * delta >> 10;
            if (racers[0][2] < 0) {
                racers[0][2] += 368640;
            }
            if (racers[0][2] >= 368640) {
                racers[0][2] -= 368640;
            }
        }
        // Herd animals move only along x at slot 3 speed. 4096 gives 1024 units per second, or 16
        // pixels per second. Once x reaches the end point in slot 10 they jump back to the start
        // in slot 17.
        for (int buffalo = 4 + obstacleCount; buffalo < racers.length; buffalo++) {
            if (racers[buffalo][0] >= racers[buffalo][10]) {
                racers[buffalo][0] = racers[buffalo][17];
            }
            racers[buffalo][0] += racers[buffalo][3] * delta >> 12;
        }
        int key = 0;
        while (key < keyCount) {
            int dx = racers[0][0] - keyPositions[key << 1];
            int dy = racers[0][1] - keyPositions[(key << 1) + 1];
            // The 30000 bound on each axis keeps the squared distance below the int limit (two
            // squares of 30000 sum to 1.8e9). A key is taken when the player's centre is within
            // its radius plus 512.
            if ((dx < 0 ? -dx : dx) >= 30000 || (dy < 0 ? -dy : dy) >= 30000
                    || dx * dx + dy * dy >= (racers[0][19] + 512) * (racers[0][19] + 512)) {
                key++;
                continue;
            }
            keysCollected++;
            keyCount--;
            // The collected key is replaced by the last one, and the loop stops, so at most one
            // key is taken each frame.
            keyPositions[key << 1] = keyPositions[keyCount << 1];
            keyPositions[(key << 1) + 1] = keyPositions[(keyCount << 1) + 1];
            vibrate(100, 400);
            break;
        }
        for (int racer = 0; racer < 4; racer++) {
            // Movement over a frame is velocity * delta >> 12, which is a quarter of the velocity
            // per second of game time.
            int moveX = racers[racer][3] * delta >> 12;
            int moveY = racers[racer][4] * delta >> 12;
            int hit = -1;
            int limit = delta;
            for (int other = 0; other < racers.length; other++) {
                // Racers 0 to 3 block each other only when solidOpponents is set, while obstacles
                // and herd (index 4 and up) always block. A crashed bike (slot 27 not -1) blocks
                // nobody.
                if ((other >= 4 || solidOpponents) && other != racer && racers[other][27] == -1) {
                    int time = collisionTime(racers[other][0] - racers[racer][0], racers[other][1] - racers[racer][1], moveX, moveY,
                            racers[other][19] + racers[racer][19], delta);
                    if (time < limit) {
                        hit = other;
                        limit = time;
                    } else if (time > delta) {
                        limit = 0;
                        hit = other;
                    }
                }
            }
            // The step is cut to the time of the earliest contact before the wall check, so a
            // racer stops against the first thing it touches.
            int stepX = racers[racer][3] * limit >> 12;
            int stepY = racers[racer][4] * limit >> 12;
            // collideWalls moves the racer itself when it hits a wall, so the step is applied here
            // only when no wall was hit.
            if (!collideWalls(racers[racer][0], racers[racer][1], stepX, stepY, racers[racer])) {
                racers[racer][0] += stepX;
                racers[racer][1] += stepY;
                if (gameType == 4) {
                    // A free step clears the bike's wall-contact bits that collideWalls sets in
                    // slot 26.
                    racers[racer][26] = 0;
                }
                if (hit != -1) {
                    if (racer == 0 || hit == 0) {
                        vibrate(100, 400);
                    }
                    // Against obstacles and animals the racer's velocity is mirrored about the
                    // line between the centres. An opponent that hits a static obstacle picks a
                    // new aim point on its current checkpoint.
                    if (hit >= 4) {
                        int dx = racers[racer][0] - racers[hit][0];
                        int dy = racers[racer][1] - racers[hit][1];
                        int len = sqrt(dx * dx + dy * dy);
                        int normalX = (dx << 10) / len;
                        int normalY = (dy << 10) / len;
                        int normalSpeed = normalX * racers[racer][3] + normalY * racers[racer][4] >> 10;
                        racers[racer][3] = racers[racer][3] - 2 * (normalSpeed * normalX >> 10);
                        racers[racer][4] = racers[racer][4] - 2 * (normalSpeed * normalY >> 10);
                        if (hit < 4 + obstacleCount && racer != 0) {
                            setTarget(racer, racers[racer][12]);
                        }
                        if (gameType == 3 && racer == 0) {
                            spinDirection = -spinDirection;
                            spinSpeed += 10240;
                            racers[0][2] += spinDirection * 34560;
                            if (racers[0][2] < 0) {
                                racers[0][2] += 368640;
                            }
                            if (racers[0][2] >= 368640) {
                                racers[0][2] -= 368640;
                            }
                        }
                    } else {
                        // Two racers swap their velocity components along the line between them. A
                        // bike then crashes, with a crash frame picked from its sprite direction
                        // in slot 7: 3 to 5 give 1, 7 to 9 give 2, 11 to 13 give 3, and directions
                        // 2, 6, 10 and 14 pick one of the two neighbouring frames.
                        bounce(racers[racer], racers[hit]);
                        if (gameType == 4) {
                            racers[racer][27] = 0;
                            if (racers[racer][7] > 2 && racers[racer][7] < 6) {
                                racers[racer][25] = 1;
                            } else if (racers[racer][7] > 6 && racers[racer][7] < 10) {
                                racers[racer][25] = 2;
                            } else if (racers[racer][7] > 10 && racers[racer][7] < 14) {
                                racers[racer][25] = 3;
                            } else if (racers[racer][7] >= 2 && racers[racer][7] != 15) {
                                if (racers[racer][7] == 2) {
                                    racers[racer][25] = random(2);
                                } else if (racers[racer][7] == 6) {
                                    racers[racer][25] = random(2) + 1;
                                } else if (racers[racer][7] == 10) {
                                    racers[racer][25] = random(2) + 2;
                                } else if (racers[racer][7] == 14) {
                                    racers[racer][25] = random(2);
                                    if (racers[racer][25] == 1) {
                                        racers[racer][25] = 3;
                                    }
                                }
                            } else {
                                racers[racer][25] = 0;
                            }
                            racers[racer][9] = 0;
                            racers[racer][5] = 0;
                        }
                    }
                    // Any contact adds 10240 to the raft's spin and, while the spin is at most
                    // 76800 (75 degrees per second), also turns the heading by 33.75 degrees
                    // (34560) in the spin direction.
                    if (gameType == 3 && racer == 0) {
                        spinSpeed += 10240;
                        if (spinSpeed <= 76800) {
                            racers[0][2] += spinDirection * 34560;
                            if (racers[0][2] < 0) {
                                racers[0][2] += 368640;
                            }
                            if (racers[0][2] >= 368640) {
                                racers[0][2] -= 368640;
                            }
                        }
                    }
                    // Both parties get a 128-unit cooldown in slot 13 (1/8 s), during which a
                    // car's acceleration state is held at 0.
                    racers[racer][13] = 128;
                    racers[hit][13] = 128;
                }
            } else if (gameType == 3) {
                if (racer == 0) {
                    vibrate(100, 400);
                    spinSpeed += 10240;
                    if (spinSpeed <= 76800) {
                        racers[0][2] += spinDirection * 34560;
                        if (racers[0][2] < 0) {
                            racers[0][2] += 368640;
                        }
                        if (racers[0][2] >= 368640) {
                            racers[0][2] -= 368640;
                        }
                    }
                }
            } else if (racer == 0) {
                vibrate(100, 400);
            }
        }
        // Gates let the player skip: when within 20480 of a gate's midpoint on each axis, with the
        // gate's checkpoint not yet behind, crossing to the side opposite the previous checkpoint
        // moves the player's next checkpoint past the gate.
        for (int gate = 0; gate < gateCount; gate++) {
            if (gates[gate << 2] >= racers[0][12]) {
                int dx = racers[0][0] - gates[(gate << 2) + 2];
                int dy = racers[0][1] - gates[(gate << 2) + 3];
                if ((dx < 0 ? -dx : dx) < 20480 && (dy < 0 ? -dy : dy) < 20480) {
                    int checkpoint = gates[gate << 2];
                    int lineX1 = checkpoints[checkpoint * 4];
                    int lineY1 = checkpoints[checkpoint * 4 + 1];
                    int lineX2 = checkpoints[checkpoint * 4 + 2];
                    int lineY2 = checkpoints[checkpoint * 4 + 3];
                    int racerX = racers[0][0];
                    int side = (lineX2 - lineX1) * (racers[0][1] - lineY1) - (racerX - lineX1) * (lineY2 - lineY1);
                    int sameSide = side * gates[(gate << 2) + 1];
                    if (sameSide <= 0) {
                        racers[0][12] = gates[gate << 2] + 1;
                        setTarget(0, racers[0][12]);
                    }
                }
            }
        }
        // A racer within 20480 of its aim point on each axis that has crossed its current line
        // either moves to the next checkpoint or, on the last one, finishes.
        for (int i = 0; i < 4; i++) {
            int checkpoint = racers[i][12];
            int dx = racers[i][0] - racers[i][10];
            int dy = racers[i][1] - racers[i][11];
            if ((dx < 0 ? -dx : dx) < 20480 && (dy < 0 ? -dy : dy) < 20480) {
                int lineX1 = checkpoints[checkpoint * 4];
                int lineY1 = checkpoints[checkpoint * 4 + 1];
                int lineX2 = checkpoints[checkpoint * 4 + 2];
                int lineY2 = checkpoints[checkpoint * 4 + 3];
                int racerX = racers[i][0];
                int side = (lineX2 - lineX1) * (racers[i][1] - lineY1) - (racerX - lineX1) * (lineY2 - lineY1);
                int sameSide = side * racers[i][20];
                if (sameSide <= 0) {
                    if (racers[i][12] == checkpointCount - 1) {
                        if (i == 0) {
                            // The player finishing ends the race. The remaining finish slots are
                            // filled with the unfinished racers in index order, then one pass
                            // orders neighbours by checkpoint reached and then by distance to
                            // their aim point.
                            finishOrder[finishedCount] = racers[i];
                            racers[i][22] = finishedCount;
                            finishedCount++;
                            racers[0][23] = raceTime;
                            racers[i][15] = 3;
                            for (int place = finishedCount; place < 4; place++) {
                                for (int other = 0; other < 4; other++) {
                                    if (racers[other][15] < 3) {
                                        finishOrder[place] = racers[other];
                                        place++;
                                    }
                                }
                            }
                            for (int place = finishedCount; place < 3; place++) {
                                if (finishOrder[place][12] == finishOrder[place + 1][12]) {
                                    int targetDX = finishOrder[place][10] - finishOrder[place][0];
                                    int targetDY = finishOrder[place][11] - finishOrder[place][1];
                                    int targetDistance = targetDX * targetDX + targetDY * targetDY;
                                    int nextDX = finishOrder[place + 1][10] - finishOrder[place + 1][0];
                                    int nextDY = finishOrder[place + 1][11] - finishOrder[place + 1][1];
                                    if (nextDX * nextDX + nextDY * nextDY < targetDistance) {
                                        int[] swap = finishOrder[place];
                                        finishOrder[place] = finishOrder[place + 1];
                                        finishOrder[place + 1] = swap;
                                    }
                                } else if (finishOrder[place][12] < finishOrder[place + 1][12]) {
                                    int[] swap = finishOrder[place];
                                    finishOrder[place] = finishOrder[place + 1];
                                    finishOrder[place + 1] = swap;
                                }
                            }
                            for (int place = 0; place < 4; place++) {
                                finishOrder[place][22] = place;
                                // Racers without a finish time get an estimated one of raceTime
                                // plus 2 seconds for each place.
                                if (finishOrder[place][23] == 0) {
                                    finishOrder[place][23] = raceTime + place * 2048;
                                }
                            }
                            resetLevelState(3);
                            awardPoints();
                            return;
                        }
                        // An opponent finishing records its place and time and enters state 3,
                        // which switches to state 4 after 256 units for cars or 2048 for other
                        // vehicles.
                        if (racers[i][15] < 3) {
                            finishOrder[finishedCount] = racers[i];
                            racers[i][22] = finishedCount;
                            finishedCount++;
                            racers[i][23] = raceTime;
                            racers[i][15] = 3;
                            if (gameType == 1) {
                                racers[i][16] = 256;
                            } else {
                                racers[i][16] = 2048;
                            }
                        }
                    } else {
                        racers[i][12]++;
                        setTarget(i, racers[i][12]);
                    }
                }
            }
            int speedScaledX = racers[i][3] >> 5;
            int speedScaledY = racers[i][4] >> 5;
            // Speed is the velocity length; the components are shifted right by 5 so the squares
            // fit in an int, and the result is shifted back.
            racers[i][6] = sqrt(speedScaledX * speedScaledX + speedScaledY * speedScaledY) << 5;
            // Without thrust, velocity components below 410 (about 0.4 of 1024) are cut to 0, so
            // drifting racers come to rest.
            if (racers[i][5] == 0) {
                if ((racers[i][3] < 0 ? -racers[i][3] : racers[i][3]) < 410) {
                    racers[i][3] = 0;
                }
                if ((racers[i][4] < 0 ? -racers[i][4] : racers[i][4]) < 410) {
                    racers[i][4] = 0;
                }
            }
            // an opponent stuck on one checkpoint for too long falls back to the previous one
            if (i != 0 && racers[i][15] < 3) {
                // Slot 14 counts time spent on one target. At 20480 (20 s) the opponent steps back
                // one checkpoint, wrapping to the last one below 0, and setTarget resets the
                // count.
                racers[i][14] += delta;
                if (racers[i][14] >= 20480) {
                    racers[i][12]--;
                    if (racers[i][12] < 0) {
                        racers[i][12] += checkpointCount;
                    }
                    setTarget(i, racers[i][12]);
                }
            }
            racers[i][16] -= delta;
            if (racers[i][16] <= 0) {
                // Every 2 seconds a cruising car opponent checks how far it moved. Under 1024
                // units (squared, 1048576) it reverses (state 2); under 2048 (squared, 4194304) it
                // slows (state 1); otherwise it carries on. Slow and reverse revert to cruising
                // after 2 s unless its next checkpoint is the finish.
                if (gameType == 1) {
                    if (racers[i][15] == 0) {
                        int movedX = racers[i][0] - racers[i][17];
                        int movedY = racers[i][1] - racers[i][18];
                        if ((movedX < 0 ? -movedX : movedX) <= 30000 && (movedY < 0 ? -movedY : movedY) <= 30000) {
                            int movedDistance = movedX * movedX + movedY * movedY;
                            if (movedDistance < 1048576) {
                                racers[i][15] = 2;
                                racers[i][16] = 2048;
                                racers[i][17] = racers[i][0];
                                racers[i][18] = racers[i][1];
                            } else if (movedDistance < 4194304) {
                                racers[i][15] = 1;
                                racers[i][16] = 2048;
                                racers[i][17] = racers[i][0];
                                racers[i][18] = racers[i][1];
                            } else {
                                racers[i][16] = 2048;
                                racers[i][17] = racers[i][0];
                                racers[i][18] = racers[i][1];
                            }
                        } else {
                            racers[i][16] = 2048;
                            racers[i][17] = racers[i][0];
                            racers[i][18] = racers[i][1];
                        }
                    } else if (racers[i][12] != checkpointCount - 1) {
                        racers[i][15] = 0;
                        racers[i][16] = 2048;
                    }
                }
                // A finished racer stops after its state-3 time runs out.
                if (racers[i][15] == 3) {
                    racers[i][15] = 4;
                    racers[i][16] = 2048;
                }
            }
            // One bubble step a frame orders standings by checkpoint and then by distance to the
            // aim point, and records each racer's place in slot 22.
            if (standings[i][15] < 3) {
                if (i != 3) {
                    if (standings[i][12] == standings[i + 1][12]) {
                        int targetDX = standings[i][10] - standings[i][0];
                        int targetDY = standings[i][11] - standings[i][1];
                        int targetDistance = targetDX * targetDX + targetDY * targetDY;
                        int nextDX = standings[i + 1][10] - standings[i + 1][0];
                        int nextDY = standings[i + 1][11] - standings[i + 1][1];
                        if (nextDX * nextDX + nextDY * nextDY < targetDistance) {
                            int[] swap = standings[i];
                            standings[i] = standings[i + 1];
                            standings[i + 1] = swap;
                        }
                    } else if (standings[i][12] < standings[i + 1][12]) {
                        int[] swap = standings[i];
                        standings[i] = standings[i + 1];
                        standings[i + 1] = swap;
                    }
                }
                standings[i][22] = i;
            }
            // Heading to one of 16 sprite frames, adding about half a 22.5-degree sector so it
            // rounds to the nearest frame. For example, 20 degrees (20480) gives (31992 * 16) /
            // 368640 = 1. Values of 16 wrap to 0.
            racers[i][7] = (racers[i][2] + 11512 << 4) / 368640;
            if (racers[i][7] > 15) {
                racers[i][7] = 0;
            }
        }
    }

    private static int steer(int dirX, int dirY, int dx, int dy) {
        // The cross product of the offset to the target with the heading picks the side. A dead
        // zone of 400000 returns 0 (straight), otherwise the result is a 40-degree turn. For
        // example, facing up (0, -1024) with the target to the right (10000, 0), the cross is
        // negative, so the turn is +40960, a right turn.
        int cross = dx * dirY - dy * dirX;
        if ((cross < 0 ? -cross : cross) < 400000) {
            return 0;
        }
        if (cross < 0) {
            return 40960;
        }
        return -40960;
    }

    // walks the tiles along the movement step; on hitting a wall slides and reflects the racer
    private boolean collideWalls(int x, int y, int dx, int dy, int[] racer) {
        // A zero step never hits. Otherwise the probe starts 1024 units ahead of the racer along
        // the step, so a wall is found before the racer's centre reaches it.
        int len = sqrt(dx * dx + dy * dy);
        if (len == 0) {
            return false;
        }
        int aheadX = x + (dx << 10) / len;
        int aheadY = y + (dy << 10) / len;
        int cellX = aheadX >> 11 << 11;
        int cellY = aheadY >> 11 << 11;
        int walkX = 0;
        int walkY = 0;
        int offsetX = aheadX - cellX;
        int offsetY = aheadY - cellY;
        int cellStepX = 0;
        int cellStepY = 0;
        int edgeX = 0;
        int edgeY = 0;
        int slope = 0;
        // Sets up a cell walk along the step from the probe point: slope is dy/dx shifted left by
        // 10, intercept is where that line meets the probe cell's left edge, and the edge and step
        // values point to the next cell boundary in each direction.
        if (dx > 0) {
            cellStepX = 2048;
            edgeX = 2048;
            slope = (dy << 10) / dx;
        } else if (dx < 0) {
            cellStepX = -2048;
            slope = (dy << 10) / dx;
        }
        if (dy > 0) {
            cellStepY = 2048;
            edgeY = 2048;
        } else if (dy < 0) {
            cellStepY = -2048;
        }
        int intercept = offsetY - (slope * offsetX >> 10);
        while (true) {
            int column = walkX + cellX >> 11;
            int row = walkY + cellY >> 11;
            byte tile = tileMap[row * mapWidth + column];
            // Wall tiles 1 to 12 count as hits only when the end of the step lies on the back side
            // of the tile's segment and the step points along the tile's normal (positive dot
            // product).
            if (tile > 0 && tile < 13) {
                int cellLeft = column << 11;
                int cellTop = row << 11;
                int wallX1 = cellLeft + wallSegments[tile << 2];
                int wallY1 = cellTop + wallSegments[(tile << 2) + 1];
                int wallX2 = cellLeft + wallSegments[(tile << 2) + 2];
                int wallY2 = cellTop + wallSegments[(tile << 2) + 3];
                int side;
                int approach;
                if ((side = (wallX2 - wallX1) * (aheadY + dy - wallY1) - (aheadX + dx - wallX1) * (wallY2 - wallY1)) <= 0
                        && (approach = dx * wallNormals[tile << 1] + dy * wallNormals[(tile << 1) + 1]) > 0) {
                    int depth = (wallX2 - aheadX) * wallNormals[tile << 1] + (wallY2 - aheadY) * wallNormals[(tile << 1) + 1];
                    // The racer is moved back along the step by depth / approach of the step, but
                    // only when the approach is larger than the depth, so the ratio stays below
                    // one step.
                    if (approach > (depth < 0 ? -depth : depth)) {
                        racer[0] += dx * depth / approach;
                        racer[1] += dy * depth / approach;
                    }
                    // Velocity is reflected about the wall: twice its component along the normal
                    // is removed. slide, the cross of normal and velocity, tells which way along
                    // the wall the racer is heading.
                    int normalVelocity = -wallNormals[tile << 1] * racer[3] + -wallNormals[(tile << 1) + 1] * racer[4];
                    int normalSpeed = normalVelocity >> 10;
                    int slide = wallNormals[tile << 1] * racer[4] - wallNormals[(tile << 1) + 1] * racer[3];
                    racer[3] -= 2 * (normalSpeed * -wallNormals[tile << 1] >> 10);
                    racer[4] -= 2 * (normalSpeed * -wallNormals[(tile << 1) + 1] >> 10);
                    if (gameType == 4) {
                        // A bike hitting a wall with squared speed above 700000000 (speed about
                        // 26458) loses half its velocity and crashes for 1.5 s; slot 27 starts at
                        // 1536 and runs to 3072. The crash frame comes from the sprite direction.
                        if (racer[3] * racer[3] + racer[4] * racer[4] > 700000000) {
                            racer[3] >>= 1;
                            racer[4] >>= 1;
                            racer[27] = 1536;
                            if (racer[7] > 2 && racer[7] < 6) {
                                racer[25] = 1;
                            } else if (racer[7] > 6 && racer[7] < 10) {
                                racer[25] = 2;
                            } else if (racer[7] > 10 && racer[7] < 14) {
                                racer[25] = 3;
                            } else if (racer[7] >= 2 && racer[7] != 15) {
                                if (racer[7] == 2) {
                                    racer[25] = random(2);
                                } else if (racer[7] == 6) {
                                    racer[25] = random(2) + 1;
                                } else if (racer[7] == 10) {
                                    racer[25] = random(2) + 2;
                                } else if (racer[7] == 14) {
                                    racer[25] = random(2);
                                    if (racer[25] == 1) {
                                        racer[25] = 3;
                                    }
                                }
                            } else {
                                racer[25] = 0;
                            }
                            racer[9] = 0;
                            racer[5] = 0;
                        }
                        // A riding bike steers along the wall and records the side it met in slot
                        // 26 (bit 1 or bit 2). Slot 26 is cleared after any free step.
                        if (racer[27] != -1) {
                            racer[9] = 0;
                        } else if (slide > 0) {
                            racer[9] = 40960;
                            racer[26] |= 1;
                        } else {
                            racer[9] = -40960;
                            racer[26] |= 2;
                        }
                        // Walls on both sides before any free step means the bike is wedged: it
                        // stops, crashes and is turned 180 degrees.
                        if (racer[26] == 3) {
                            racer[3] = 0;
                            racer[4] = 0;
                            racer[27] = 1536;
                            if (racer[7] > 2 && racer[7] < 6) {
                                racer[25] = 1;
                            } else if (racer[7] > 6 && racer[7] < 10) {
                                racer[25] = 2;
                            } else if (racer[7] > 10 && racer[7] < 14) {
                                racer[25] = 3;
                            } else if (racer[7] >= 2 && racer[7] != 15) {
                                if (racer[7] == 2) {
                                    racer[25] = random(2);
                                } else if (racer[7] == 6) {
                                    racer[25] = random(2) + 1;
                                } else if (racer[7] == 10) {
                                    racer[25] = random(2) + 2;
                                } else if (racer[7] == 14) {
                                    racer[25] = random(2);
                                    if (racer[25] == 1) {
                                        racer[25] = 3;
                                    }
                                }
                            } else {
                                racer[25] = 0;
                            }
                            racer[9] = 0;
                            racer[5] = 0;
                            racer[2] += 184320;
                            if (racer[2] >= 368640) {
                                racer[2] -= 368640;
                            }
                        }
                    } else {
                        // Other vehicles lose half their thrust on a head-on hit and are steered
                        // along the wall when they meet it at an angle.
                        if (slide == 0) {
                            racer[5] >>= 1;
                        }
                        if (slide > 0) {
                            racer[9] = 40960;
                        } else if (slide < 0) {
                            racer[9] = -40960;
                        }
                    }
                    return true;
                }
            }
            int nextEdgeX = walkX + edgeX;
            int nextEdgeY = walkY + edgeY;
            // Straight vertical or horizontal steps just walk one cell at a time and stop once the
            // walked distance covers the whole step. Progress is measured in 1024ths of the step.
            if (dx == 0) {
                walkY += cellStepY;
                if ((walkY - offsetY << 10) / dy >= 1024) {
                    return false;
                }
                continue;
            }
            if (dy == 0) {
                walkX += cellStepX;
                if ((walkX - offsetX << 10) / dx >= 1024) {
                    return false;
                }
                continue;
            }
            // For slanted steps, the next cell boundary crossed first, vertical or horizontal,
            // decides whether the walk moves by column or by row. The walk ends when that crossing
            // lies beyond the end of the step.
            int crossY = (slope * nextEdgeX >> 10) + intercept;
            int crossX = nextEdgeX;
            if (slope != 0) {
                crossX = (nextEdgeY - intercept << 10) / slope;
            }
            int columnProgress = 1024;
            if (dy != 0) {
                columnProgress = (crossY - offsetY << 10) / dy;
            }
            int rowProgress = 0;
            if (dx != 0) {
                rowProgress = (crossX - offsetX << 10) / dx;
            }
            if (columnProgress < rowProgress) {
                walkX += cellStepX;
                if (columnProgress >= 1024) {
                    return false;
                }
                continue;
            }
            walkY += cellStepY;
            if (rowProgress >= 1024) {
                return false;
            }
        }
    }

    // time until two circles touch along the step, or the full step if they don't
    private static int collisionTime(int dx, int dy, int moveX, int moveY, int radius, int frameTime) {
        // Pairs more than 30000 apart on either axis are skipped, which keeps the squared
        // distances below the int limit.
        if ((dx < 0 ? -dx : dx) <= 30000 && (dy < 0 ? -dy : dy) <= 30000) {
            int len = sqrt(moveX * moveX + moveY * moveY);
            if (len == 0) {
                return frameTime;
            }
            int distanceSquared = dx * dx + dy * dy;
            // Misses are ruled out in order: target beyond reach, target behind the motion, and
            // passing more than the combined radius to the side. Pairs already overlapping return
            // 0.
            if (distanceSquared > (len + radius) * (len + radius)) {
                return frameTime;
            }
            int unitX = (moveX << 10) / len;
            int unitY = (moveY << 10) / len;
            int along = dx * unitX + dy * unitY >> 10;
            if (along <= 0) {
                return frameTime;
            }
            if (distanceSquared < radius * radius) {
                return 0;
            }
            int across = dx * -unitY + dy * unitX >> 10;
            if ((across < 0 ? -across : across) >= radius) {
                return frameTime;
            }
            // Time of contact is the distance along the path, minus the chord, as a share of the
            // frame. For example, with a target 2000 ahead, a move of 1000, a combined radius of
            // 1536 and 51 units of frame time: travel is 2000 - 1536 = 464 and the time is 464 *
            // 51 / 1000 = 23.
            int travel = along - sqrt(radius * radius - across * across);
            int time = travel * frameTime / len;
            if (time < 0) {
                return frameTime;
            }
            return time;
        }
        return frameTime;
    }

    // exchanges the velocity components along the line between the two racers
    private static void bounce(int[] a, int[] b) {
        int dx = a[0] - b[0];
        int dy = a[1] - b[1];
        // Swapping the normal components while keeping each tangent component is an elastic
        // collision of equal masses. Positions are not changed.
        int len = sqrt(dx * dx + dy * dy);
        int normalX = (dx << 10) / len;
        int normalY = (dy << 10) / len;
        int tangentX = -normalY;
        int tangentY = normalX;
        int aNormal = a[3] * normalX + a[4] * normalY >> 10;
        int aTangent = a[3] * tangentX + a[4] * tangentY >> 10;
        int bNormal = b[3] * normalX + b[4] * normalY >> 10;
        int bTangent = b[3] * tangentX + b[4] * tangentY >> 10;
        a[3] = bNormal * normalX + aTangent * tangentX >> 10;
        a[4] = bNormal * normalY + aTangent * tangentY >> 10;
        b[3] = aNormal * normalX + bTangent * tangentX >> 10;
        b[4] = aNormal * normalY + bTangent * tangentY >> 10;
    }

    public final void showNotify() {
        // Any return to the screen hides the options image until racing restarts.
        optionsSlide = 6144;
        if (screenMode != 2) {
            super.showNotify();
            return;
        }
        releaseKeys();
        // Starts a new game thread. An old thread that is still running is first joined;
        // hideNotify cleared running, so it will leave its loop.
        if (!paused && !running) {
            if (gameThread == null) {
                running = true;
                gameThread = new Thread(this);
                gameThread.start();
            } else if (gameThread.isAlive()) {
                try {
                    gameThread.join();
                } catch (InterruptedException e) {}
                running = true;
                gameThread = new Thread(this);
                gameThread.start();
            } else {
                running = true;
                gameThread = new Thread(this);
                gameThread.start();
            }
        }
        if (!paused) {
            playMusic();
        }
    }

    public final void hideNotify() {
        stopMusic();
        super.hideNotify();
        running = false;
    }

    /**
     * Clears every held flag and currentKey, so no press carries over between screens or frames.
     */
    private void releaseKeys() {
        currentKey = -1;
        for (int i = 0; i < 10; i++) {
            keysDown[i] = false;
        }
    }

    public final void paint(Graphics graphics) {
        if (screenMode != 2) {
            super.paint(graphics);
            return;
        }
        renderFrame(graphics);
        // Clearing this flag releases run's wait, so update and drawing alternate one to one.
        repaintPending = false;
    }

    public final void drawGame(Graphics graphics) {
        if (gameType == 5) {
            // The climbing camera is centred between ropes 1 and 2 horizontally and follows the
            // player vertically.
            cameraPosition(racers[1][0] + racers[2][0] >> 1, racers[0][1]);
        } else {
            cameraPosition(racers[0][0], racers[0][1]);
        }
        graphics.setColor(backgroundColors[gameType]);
        graphics.fillRect(0, 0, 176, 220);
        drawMap(graphics);
        drawObjects(graphics);
        if (gameType == 5) {
            graphics.setColor(16724787);
            // Rope images are tiled down the whole screen height at each climber's x, and a flag
            // is drawn at the top point of each rope (checkpoint 2r + 1).
            for (int y = 0; y < 220; y += ropeImage.getHeight()) {
                for (int racer = 0; racer < 4; racer++) {
                    graphics.drawImage(ropeImage, (racers[racer][0] << 4 >> 10) - cameraX, y, Graphics.TOP | Graphics.LEFT);
                }
            }
            for (int rope = 0; rope < 4; rope++) {
                graphics.drawImage(flagImage, (checkpoints[(rope << 3) + 4] << 4 >> 10) - cameraX - (flagImage.getWidth() >> 1),
                        (checkpoints[(rope << 3) + 5] << 4 >> 10) - cameraY - (flagImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
            }
        } else {
            drawKeys(graphics);
        }
        drawRacers(graphics);
        drawHerd(graphics);
        drawDecoration(graphics);
        if (paused) {
            drawMessage(texts[1], 88, 110, graphics);
            return;
        }
        // Place badge from the player's slot 22, which must be 0 to 3.
        graphics.drawImage(placeImages[racers[0][22]], 0, 0, Graphics.TOP | Graphics.LEFT);
        if (gameType != 5) {
            graphics.drawImage(compassImage, (176 - compassImage.getWidth()) / 2, 0, Graphics.TOP | Graphics.LEFT);
            // The compass needle is 13 pixels long from the dial's centre at (19, 19), pointing at
            // the player's target. The offset is shifted right by 5 so its square fits in an int.
            int towardX = targetX - racers[0][0] >> 5;
            int towardY = targetY - racers[0][1] >> 5;
            int len = sqrt(towardX * towardX + towardY * towardY);
            if (len != 0) {
                int needleX = towardX * 13 / len;
                int needleY = towardY * 13 / len;
                graphics.setColor(0);
                graphics.drawLine((176 - compassImage.getWidth()) / 2 + 19, 19,
                        (176 - compassImage.getWidth()) / 2 + 19 + needleX, 19 + needleY);
            }
            if (gameType != 3) {
                graphics.setColor(10066329);
                graphics.fillRect((176 - statusBar.getWidth()) / 2 + 4, 220 - statusBar.getHeight() + 9, 122, 11);
                graphics.setColor(15837839);
                // The left gauge is thrust over maxThrust, at most 43 pixels wide inside its
                // 122-pixel slot.
                graphics.fillRect((176 - statusBar.getWidth()) / 2 + 4, 220 - statusBar.getHeight() + 9,
                        43 * racers[0][5] / maxThrust, 11);
            }
            // The right gauge fills from its right end: thrust for cars, stamina (slot 21 over
            // 1024) for boats and bikes. Rafts show neither gauge nor the status bar.
            if (gameType != 2 && gameType != 4) {
                if (gameType == 1) {
                    int filled = racers[0][5] * 43 / maxThrust;
                    int empty = (maxThrust - racers[0][5]) * 43 / maxThrust;
                    graphics.fillRect((176 - statusBar.getWidth()) / 2 + 83 + empty, 220 - statusBar.getHeight() + 9, filled, 11);
                }
            } else {
                graphics.setColor(16776960);
                int filled = racers[0][21] * 43 >> 10;
                int empty = (1024 - racers[0][21]) * 43 >> 10;
                graphics.fillRect((176 - statusBar.getWidth()) / 2 + 83 + empty, 220 - statusBar.getHeight() + 9, filled, 11);
            }
            if (gameType != 3) {
                graphics.drawImage(statusBar, (176 - statusBar.getWidth()) / 2, 220 - statusBar.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
        } else {
            for (int symbol = 0; symbol < symbolCount; symbol++) {
                if (symbols[symbol][4] == -1) {
                    // For a falling symbol slot 4 is -1, and -1 / 256 is 0 in Java, so the first
                    // hit frame's height is used to centre it.
                    graphics.drawImage(symbolImages[symbols[symbol][0]], symbols[symbol][1],
                            (symbols[symbol][2] >> 10) - (symbolHitImages[symbols[symbol][4] / 256].getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawImage(symbolHitImages[symbols[symbol][4] / 256], symbols[symbol][1],
                            (symbols[symbol][2] >> 10) - (symbolHitImages[symbols[symbol][4] / 256].getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                }
                if (symbols[symbol][5] == 1) {
                    graphics.drawImage(keyImage, symbols[symbol][1] - keyImage.getWidth(),
                            (symbols[symbol][2] >> 10) - (keyImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                }
            }
            graphics.setColor(16776960);
            graphics.drawLine(0, 22, 176, 22);
            graphics.drawLine(0, 66, 176, 66);
        }
        for (int digit = 0; digit < 5; digit++) {
            graphics.drawImage(timerDigits[digit], 176 - (5 - digit) * digitWidth, 0, Graphics.TOP | Graphics.LEFT);
        }
        // Key counter; digitImages allows 0 to 9 keys collected.
        graphics.drawImage(keyImage, placeImages[0].getWidth() + 1, 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(digitImages[keysCollected], placeImages[0].getWidth() + 2 + keyImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
        if (optionsSlide < 6144) {
            graphics.drawImage(optionsImage, optionsX,
                    220 - optionsImage.getHeight() + optionsSlide * optionsImage.getHeight() / 6144, Graphics.TOP | Graphics.LEFT);
        }
        if (gameState != 2 && gameState != 3 && gameState != 4 && gameState != 5 && gameState != 6 && gameState != 7) {
            if (gameState == 0) {
                if (countdown < 1024) {
                    drawMessage(texts[2], 88, 110, graphics);
                    return;
                }
                // The countdown digits 3, 2 and 1 each take one second and slide from the left
                // edge to the right. For example, countdown 2500 shows 2 with phase 452, at x =
                // 176 * 572 >> 10 = 98, less half a digit.
                int remaining = countdown;
                int number = 1;
                int phase;
                if (remaining < 2048) {
                    phase = remaining - 1024;
                } else if (remaining < 3072) {
                    phase = remaining - 2048;
                    number++;
                } else {
                    phase = remaining - 3072;
                    number += 2;
                }
                graphics.drawImage(digitImages[number], (176 * (1024 - phase) >> 10) - digitWidth / 2, (220 - digitHeight) / 2, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            drawHud(graphics);
            // The hint is drawn over the panel once it has been idle for 5 seconds.
            if (hintTimer > 5120) {
                drawMessage(texts[23], 88, 220 - (textHeight(texts[23]) + 6 >> 1), graphics);
                return;
            }
        }
    }

    private static void fillPanel(int x, int y, int width, int height, int color, Graphics graphics) {
        graphics.setColor(color);
        graphics.fillRoundRect(x, y, width, height, 12, 12);
    }

    private void drawMessage(String text, int x, int y, Graphics graphics) {
        // An outer panel one pixel larger on each side frames the inner panel, with 6 pixels of
        // padding around the text.
        fillPanel(x - (textWidth(text) >> 1) - 6 - 3, y - (textHeight(text) >> 1) - 3, textWidth(text) + 12 + 6,
                textHeight(text) + 6, 0, graphics);
        fillPanel(x - (textWidth(text) >> 1) - 6 - 2, y - (textHeight(text) >> 1) - 2, textWidth(text) + 12 + 4,
                textHeight(text) + 4, 16777215, graphics);
        drawText(graphics, text, GameBase.font.glyphImages, x, y - (textHeight(text) >> 1) - 1, Graphics.HCENTER | Graphics.TOP);
    }

    private void drawKeys(Graphics graphics) {
        for (int key = 0; key < keyCount; key++) {
            graphics.drawImage(keyImage, (keyPositions[key * 2] << 4 >> 10) - cameraX - keyImage.getWidth() / 2,
                    (keyPositions[key * 2 + 1] << 4 >> 10) - cameraY - keyImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawHerd(Graphics graphics) {
        for (int buffalo = 4 + obstacleCount; buffalo < racers.length; buffalo++) {
            graphics.drawImage(buffaloImage, (racers[buffalo][0] << 4 >> 10) - cameraX - buffaloImage.getWidth() / 2,
                    (racers[buffalo][1] << 4 >> 10) - cameraY - buffaloImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawRacers(Graphics graphics) {
        graphics.setColor(0);
        // Racers are drawn from 3 down to 0, so the player ends up on top.
        for (int racer = 3; racer > -1; racer--) {
            if (gameType != 3 && racer == 0 && gameState == 0 && countdown > 0) {
                // During the countdown the start lights cycle every 512 units. For example,
                // countdown 3500 gives (3500 & 511) / 171 = 2.
                int light = (countdown & 0x1ff) / 171;
                graphics.drawImage(startLights[light], (racers[racer][0] << 4 >> 10) - cameraX - startLights[light].getWidth() / 2,
                        (racers[racer][1] << 4 >> 10) - cameraY - startLights[light].getHeight() / 2, Graphics.TOP | Graphics.LEFT);
            }
            if (gameType == 2) {
                // Oar endpoints are rotated by the sprite direction converted to degrees (slot 7 *
                // 45 / 2). For example, direction 3 gives 67 degrees. Positions are world units
                // converted to screen pixels by shifting left 4 and right 10.
                int cos = cosTable[racers[racer][7] * 45 >> 1];
                int sin = sinTable[racers[racer][7] * 45 >> 1];
                int oarX1 = cos * oarPoints[racers[racer][24] * 4] - sin * oarPoints[racers[racer][24] * 4 + 1] >> 10;
                int oarY1 = sin * oarPoints[racers[racer][24] * 4] + cos * oarPoints[racers[racer][24] * 4 + 1] >> 10;
                int oarX2 = cos * oarPoints[racers[racer][24] * 4 + 2] - sin * oarPoints[racers[racer][24] * 4 + 3] >> 10;
                int oarY2 = sin * oarPoints[racers[racer][24] * 4 + 2] + cos * oarPoints[racers[racer][24] * 4 + 3] >> 10;
                int screenX1 = (racers[racer][0] + oarX1 << 4 >> 10) - cameraX;
                int screenX2 = (racers[racer][0] + oarX2 << 4 >> 10) - cameraX;
                int screenY1 = (racers[racer][1] + oarY1 << 4 >> 10) - cameraY;
                int screenY2 = (racers[racer][1] + oarY2 << 4 >> 10) - cameraY;
                graphics.drawLine(screenX1, screenY1, screenX2, screenY2);
                graphics.fillRect(screenX1 - 1, screenY1 - 1, 3, 3);
                graphics.fillRect(screenX2 - 1, screenY2 - 1, 3, 3);
            }
            if (gameType == 4 && racers[racer][27] != -1) {
                // A crashed bike shows its crash frame steadily for the first 1536 units, then
                // blinks on a half-second cycle until it rides again.
                if (racers[racer][27] < 1536 || (racers[racer][27] & 0x1ff) < 256) {
                    graphics.drawImage(crashSprites[racers[racer][25]], (racers[racer][0] << 4 >> 10) - cameraX - crashSprites[0].getWidth() / 2,
                            (racers[racer][1] << 4 >> 10) - cameraY - crashSprites[0].getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                }
            } else if (gameType != 3 || racer == 0) {
                if (gameType == 1 && !solidOpponents && racer != 0) {
                    graphics.drawImage(greySprites[racers[racer][7]], (racers[racer][0] << 4 >> 10) - cameraX - sprites[racers[racer][7]].getWidth() / 2,
                            (racers[racer][1] << 4 >> 10) - cameraY - sprites[racers[racer][7]].getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawImage(sprites[racers[racer][7]], (racers[racer][0] << 4 >> 10) - cameraX - sprites[racers[racer][7]].getWidth() / 2,
                            (racers[racer][1] << 4 >> 10) - cameraY - sprites[racers[racer][7]].getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                }
            }
            // During the countdown each racer's character portrait, from groups[0], is drawn over
            // its vehicle.
            if (gameState == 0 && (racer == 0 || gameType != 3)) {
                graphics.drawImage(characterImages[groups[0][racer]],
                        (racers[racer][0] << 4 >> 10) - cameraX - characterImages[groups[0][racer]].getWidth() / 2,
                        (racers[racer][1] << 4 >> 10) - cameraY - characterImages[groups[0][racer]].getHeight() / 2, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    private void drawMap(Graphics graphics) {
        // Layer tiles are 64 pixels. The drawn window starts one tile before the camera and covers
        // 5 columns and 6 rows, clamped to the layer, so a 176 by 220 view is always filled.
        tileStartX = cameraX / 64 - 1;
        tileStartY = cameraY / 64 - 1;
        if (tileStartX < 0) {
            tileStartX = 0;
        }
        if (tileStartY < 0) {
            tileStartY = 0;
        }
        tileEndX = tileStartX + 3 + 1 + 1;
        tileEndY = tileStartY + 4 + 1 + 1;
        if (tileEndX > layerWidth) {
            tileEndX = layerWidth;
        }
        if (tileEndY > layerHeight) {
            tileEndY = layerHeight;
        }
        int top = tileStartY * 64;
        for (int row = tileStartY; row < tileEndY; row++) {
            int screenY = top - cameraY;
            int left = tileStartX * 64;
            for (int column = tileStartX; column < tileEndX; column++) {
                int screenX = left - cameraX;
                byte tile = groundLayer[column + row * layerWidth];
                if (tile >= 34 && tile <= 61) {
                    // Ground tiles are drawn 8 pixels up and left of their cell, and id 0 leaves
                    // the background colour showing.
                    graphics.drawImage(animatedTiles[tile - 34][animFrame], -8 + screenX, -8 + screenY, Graphics.TOP | Graphics.LEFT);
                } else if (tile != 0) {
                    graphics.drawImage(tileImages[tile], -8 + screenX, -8 + screenY, Graphics.TOP | Graphics.LEFT);
                }
                left += 64;
            }
            top += 64;
        }
    }

    private void drawObjects(Graphics graphics) {
        int top = tileStartY * 64;
        for (int row = tileStartY; row < tileEndY; row++) {
            int screenY = top - cameraY;
            int left = tileStartX * 64;
            for (int column = tileStartX; column < tileEndX; column++) {
                int screenX = left - cameraX;
                byte[] items = objectLayer[column + row * layerWidth];
                // Object items are drawn at their stored pixel offsets within the cell, before the
                // racers, so they appear under them.
                for (int item = 0; item < items.length; item += 3) {
                    if (items[item] >= 34 && items[item] <= 61) {
                        graphics.drawImage(animatedTiles[items[item] - 34][animFrame], screenX + items[item + 1], screenY + items[item + 2], Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawImage(tileImages[items[item]], screenX + items[item + 1], screenY + items[item + 2], Graphics.TOP | Graphics.LEFT);
                    }
                }
                left += 64;
            }
            top += 64;
        }
    }

    private void drawDecoration(Graphics graphics) {
        int top = tileStartY * 64;
        for (int row = tileStartY; row < tileEndY; row++) {
            int screenY = top - cameraY;
            int left = tileStartX * 64;
            for (int column = tileStartX; column < tileEndX; column++) {
                int screenX = left - cameraX;
                byte[] items = overlayLayer[column + row * layerWidth];
                // Overlay items draw after the racers and herd, so they cover them.
                for (int item = 0; item < items.length; item += 3) {
                    graphics.drawImage(tileImages[items[item]], screenX + items[item + 1], screenY + items[item + 2], Graphics.TOP | Graphics.LEFT);
                }
                left += 64;
            }
            top += 64;
        }
    }

    private byte randomPoints() {
        // Random points for nations outside the player's race: a roll of 18 or more gives 5, 16 to
        // 17 gives 4, 13 to 15 gives 3, 8 to 12 gives 2, 2 to 7 gives 1, and below that 0.
        int roll = random(20);
        if (roll >= 18) {
            return 5;
        }
        if (roll >= 16) {
            return 4;
        }
        if (roll >= 13) {
            return 3;
        }
        if (roll >= 8) {
            return 2;
        }
        if (roll >= 2) {
            return 1;
        }
        return 0;
    }

    private void addPositionPoints() {
        for (int racer = 0; racer < 4; racer++) {
            // Adds each racer's race points (4 minus its place) to its row in the current
            // key-bonus table, then sorts and numbers the rows 1 to 4 for display. The stored
            // scores are not changed here.
            int points = 4 - racers[racer][22];
            for (int row = 0; row < 4; row++) {
                if (results[row][0] == groups[0][racer]) {
                    results[row][2] += points;
                }
            }
        }
        results = sortByColumn(results, 2);
        for (int row = 0; row < 4; row++) {
            results[row][1] = (byte) (row + 1);
        }
    }

    private void awardKeyBonus() {
        // The player's key bonus is one point per key collected. Opponents and every other group's
        // nations get randomPoints, and all of it is added to scores.
        results[0][0] = groups[0][0];
        results[0][1] = (byte) keysCollected;
        results[0][2] = results[0][1];
        scores[groups[0][0]] += results[0][2];
        for (int racer = 1; racer < 4; racer++) {
            results[racer][0] = groups[0][racer];
            results[racer][1] = randomPoints();
            results[racer][2] = results[racer][1];
            scores[groups[0][racer]] += results[racer][2];
        }
        results = sortByColumn(results, 2);
        for (int group = 1; group < groups.length; group++) {
            for (int member = 0; member < groups[group].length; member++) {
                scores[groups[group][member]] += randomPoints();
            }
        }
    }

    private void awardPoints() {
        results = new byte[4][3];
        // A racer in place p gets 4 - p points, and the results show place p + 1. For example,
        // first place shows 1 and scores 4.
        for (int racer = 0; racer < 4; racer++) {
            results[racer][0] = groups[0][racer];
            results[racer][1] = (byte) racers[racer][22];
            results[racer][2] = (byte) (4 - racers[racer][22]);
            results[racer][1]++;
            scores[groups[0][racer]] += results[racer][2];
        }
        results = sortByColumn(results, 2);
        // the other groups get a random finishing order
        for (int group = 1; group < groups.length; group++) {
            // Each other group draws distinct places 0 to 3 at random and scores 4 minus its
            // place. The two-nation group uses two of the four places.
            int[] places = {0, 1, 2, 3};
            int left = 4;
            for (int member = 0; member < groups[group].length; member++) {
                int pick = random(left);
                scores[groups[group][member]] += 4 - places[pick];
                left--;
                places[pick] = places[left];
            }
        }
    }

    // selection sort, highest value in the given column first; empties the source array
    private static byte[][] sortByColumn(byte[][] rows, int column) {
        // Each pick takes the first row with the highest value among the rows still left. The last
        // remaining row is moved into the picked slot, which leaves the source reordered; callers
        // replace their reference with the result.
        byte[][] sorted = new byte[rows.length][];
        int length = rows.length;
        for (int row = 0; row < sorted.length; row++) {
            int highest = 0;
            for (int candidate = 1; candidate < length; candidate++) {
                if (rows[candidate][column] > rows[highest][column]) {
                    highest = candidate;
                }
            }
            sorted[row] = rows[highest];
            length--;
            rows[highest] = rows[length];
        }
        return sorted;
    }

    private void drawHud(Graphics graphics) {
        graphics.setClip(0, 0, 176, 220);
        // Line spacing is forced to 3 while drawing and restored at the end, because other code
        // shares the font object.
        byte savedSpacing = GameBase.font.lineSpacing;
        GameBase.font.lineSpacing = 3;
        // While the panel is opening only its two frames are drawn, at the current height.
        if (panelHeight > -1) {
            graphics.setColor(16201262);
            graphics.fillRoundRect(5, 5, 166, panelHeight, GameBase.font.cornerRadius, GameBase.font.cornerRadius);
            graphics.setColor(16777215);
            graphics.fillRoundRect(11, 11, 154, panelHeight - 12, GameBase.font.cornerRadius, GameBase.font.cornerRadius);
        } else {
            graphics.setColor(16201262);
            graphics.fillRoundRect(5, 5, 166, 210, GameBase.font.cornerRadius, GameBase.font.cornerRadius);
            graphics.setColor(16777215);
            graphics.fillRoundRect(11, 11, 154, 198, GameBase.font.cornerRadius, GameBase.font.cornerRadius);
            if (headerHeight != 0) {
                graphics.setColor(16201262);
                graphics.fillRect(5, 11 + headerHeight, 166, 6);
                if (gameState == 2) {
                    // The intro header shows the vehicle icon and the player's character side by
                    // side, centred on the panel.
                    graphics.drawImage(sprites[sprites.length / 4],
                            88 - sprites[sprites.length / 4].getWidth() / 4 - characterImages[playerCharacter].getWidth() / 4 - GameBase.font.margin,
                            11 + GameBase.font.lineSpacing, Graphics.HCENTER | Graphics.TOP);
                    graphics.drawImage(characterImages[playerCharacter],
                            88 + sprites[sprites.length / 4].getWidth() / 4 + characterImages[playerCharacter].getWidth() / 4 + GameBase.font.margin,
                            11 + GameBase.font.lineSpacing + sprites[sprites.length / 4].getHeight() / 2 - characterImages[playerCharacter].getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
                }
                // The intro panel clips its scrolling area below the header and draws the event
                // picture followed by the wrapped text, both shifted up by scrollPos pixels.
                if (gameState != 3 && gameState != 4 && gameState != 5 && gameState != 6) {
                    graphics.setClip(11 + GameBase.font.cornerRadius / 2, 11 + headerHeight + 6,
                            154 - GameBase.font.cornerRadius, 198 - headerHeight - 6);
                    graphics.drawImage(eventImage, 88, 11 + headerHeight + 6 + GameBase.font.lineSpacing - scrollPos, Graphics.HCENTER | Graphics.TOP);
                    drawText(graphics, messageText, GameBase.font.glyphImages, 88,
                            11 + headerHeight + 6 + GameBase.font.lineSpacing * 2 + eventImage.getHeight() - scrollPos, Graphics.HCENTER | Graphics.TOP);
                } else {
                    graphics.setColor(16201262);
                    if (gameState == 6) {
                        graphics.fillRect(5, 11 + GameBase.font.lineSpacing + textHeight(texts[5]), 166, 6);
                    } else {
                        graphics.fillRect(5, 11 + GameBase.font.lineSpacing + textHeight(texts[4]), 166, 6);
                    }
                    if (gameState == 4) {
                        graphics.drawImage(keyImage, 11 + GameBase.font.margin / 2, 11 + headerHeight - 1 - GameBase.font.lineSpacing / 2, Graphics.BOTTOM | Graphics.LEFT);
                    } else {
                        graphics.drawImage(podiumImage, 11 + GameBase.font.margin / 2, 11 + headerHeight - 1 - GameBase.font.lineSpacing / 2, Graphics.BOTTOM | Graphics.LEFT);
                    }
                    drawText(graphics, texts[3], GameBase.font.glyphImages, 88,
                            11 + headerHeight - GameBase.font.fontHeight - GameBase.font.lineSpacing / 2, Graphics.HCENTER | Graphics.TOP);
                    if (gameState == 3) {
                        drawText(graphics, texts[4], GameBase.font.glyphImages, 88, 11 + GameBase.font.lineSpacing / 2, Graphics.HCENTER | Graphics.TOP);
                        graphics.setClip(11 + GameBase.font.cornerRadius / 2, 11 + headerHeight + 6,
                                154 - GameBase.font.cornerRadius, 198 - headerHeight - 6);
                        // Draws only rows up to revealCount, starting at scrollPos. The player's
                        // nation row gets a highlight bar. Each row shows the number from column
                        // 1, the points and the nation's portrait.
                        for (int row = scrollPos; row < revealCount; row++) {
                            if (results[row][0] == playerCharacter) {
                                graphics.setColor(15837839);
                                graphics.fillRect(0,
                                        11 + headerHeight + 5 + GameBase.font.lineSpacing + (row - scrollPos) * (GameBase.font.lineSpacing + digitHeight + 2),
                                        176, digitHeight + 2);
                            }
                            graphics.drawImage(digitImages[results[row][1]], 11 + GameBase.font.margin / 2 + podiumImage.getWidth() / 2,
                                    11 + headerHeight + 6 + GameBase.font.lineSpacing + (row - scrollPos) * (GameBase.font.lineSpacing + digitHeight + 2), Graphics.HCENTER | Graphics.TOP);
                            graphics.drawImage(digitImages[results[row][2]], 88,
                                    11 + headerHeight + 6 + GameBase.font.lineSpacing + (row - scrollPos) * (GameBase.font.lineSpacing + digitHeight + 2), Graphics.HCENTER | Graphics.TOP);
                            graphics.drawImage(characterImages[results[row][0]], 154 - GameBase.font.margin,
                                    11 + headerHeight + 6 + GameBase.font.lineSpacing + (row - scrollPos) * (GameBase.font.lineSpacing + digitHeight + 2), Graphics.TOP | Graphics.RIGHT);
                        }
                    } else if (gameState == 4) {
                        drawText(graphics, texts[4], GameBase.font.glyphImages, 88, 11 + GameBase.font.lineSpacing / 2, Graphics.HCENTER | Graphics.TOP);
                        graphics.setClip(11 + GameBase.font.cornerRadius / 2, 11 + headerHeight + 6,
                                154 - GameBase.font.cornerRadius, 198 - headerHeight - 6);
                        for (int row = scrollPos; row < revealCount; row++) {
                            if (results[row][0] == playerCharacter) {
                                graphics.setColor(15837839);
                                graphics.fillRect(0,
                                        11 + headerHeight + 5 + GameBase.font.lineSpacing + (row - scrollPos) * (GameBase.font.lineSpacing + digitHeight + 2),
                                        176, digitHeight + 2);
                            }
                            graphics.drawImage(digitImages[results[row][1]], 11 + GameBase.font.margin / 2 + podiumImage.getWidth() / 2,
                                    11 + headerHeight + 6 + GameBase.font.lineSpacing + (row - scrollPos) * (GameBase.font.lineSpacing + digitHeight + 2), Graphics.HCENTER | Graphics.TOP);
                            graphics.drawImage(digitImages[results[row][2]], 88,
                                    11 + headerHeight + 6 + GameBase.font.lineSpacing + (row - scrollPos) * (GameBase.font.lineSpacing + digitHeight + 2), Graphics.HCENTER | Graphics.TOP);
                            graphics.drawImage(characterImages[results[row][0]], 154 - GameBase.font.margin,
                                    11 + headerHeight + 6 + GameBase.font.lineSpacing + (row - scrollPos) * (GameBase.font.lineSpacing + digitHeight + 2), Graphics.TOP | Graphics.RIGHT);
                        }
                    } else if (gameState == 5) {
                        drawText(graphics, texts[4], GameBase.font.glyphImages, 88, 11 + GameBase.font.lineSpacing / 2, Graphics.HCENTER | Graphics.TOP);
                        graphics.setClip(11 + GameBase.font.cornerRadius / 2, 11 + headerHeight + 6,
                                154 - GameBase.font.cornerRadius, 198 - headerHeight - 6);
                        for (int row = scrollPos; row < revealCount; row++) {
                            if (results[row][0] == playerCharacter) {
                                graphics.setColor(15837839);
                                graphics.fillRect(0,
                                        11 + headerHeight + 5 + GameBase.font.lineSpacing + (row - scrollPos) * (GameBase.font.lineSpacing + digitHeight + 2),
                                        176, digitHeight + 2);
                            }
                            graphics.drawImage(digitImages[results[row][1]], 11 + GameBase.font.margin / 2 + podiumImage.getWidth() / 2,
                                    11 + headerHeight + 6 + GameBase.font.lineSpacing + (row - scrollPos) * (GameBase.font.lineSpacing + digitHeight + 2), Graphics.HCENTER | Graphics.TOP);
                            graphics.drawImage(digitImages[results[row][2]], 88,
                                    11 + headerHeight + 6 + GameBase.font.lineSpacing + (row - scrollPos) * (GameBase.font.lineSpacing + digitHeight + 2), Graphics.HCENTER | Graphics.TOP);
                            graphics.drawImage(characterImages[results[row][0]], 154 - GameBase.font.margin,
                                    11 + headerHeight + 6 + GameBase.font.lineSpacing + (row - scrollPos) * (GameBase.font.lineSpacing + digitHeight + 2), Graphics.TOP | Graphics.RIGHT);
                        }
                    } else {
                        drawText(graphics, texts[5], GameBase.font.glyphImages, 88, 11 + GameBase.font.lineSpacing / 2, Graphics.HCENTER | Graphics.TOP);
                        graphics.setClip(11 + GameBase.font.cornerRadius / 2, 11 + headerHeight + 6,
                                154 - GameBase.font.cornerRadius, 198 - headerHeight - 6);
                        // The overall standings show all 18 nations, with the rank and score
                        // written as up to two digits and the player's row highlighted.
                        for (int row = scrollPos; row < 18; row++) {
                            if (results[row][0] == playerCharacter) {
                                graphics.setColor(15837839);
                                graphics.fillRect(0,
                                        11 + headerHeight + 5 + GameBase.font.lineSpacing + (row - scrollPos) * (GameBase.font.lineSpacing + digitHeight + 2),
                                        176, digitHeight + 2);
                            }
                            if (row + 1 > 9) {
                                graphics.drawImage(digitImages[(row + 1) / 10], 11 + GameBase.font.margin / 2 + podiumImage.getWidth() / 2 - 1,
                                        11 + headerHeight + 6 + GameBase.font.lineSpacing + (row - scrollPos) * (GameBase.font.lineSpacing + digitHeight + 2), Graphics.TOP | Graphics.RIGHT);
                            }
                            graphics.drawImage(digitImages[(row + 1) % 10], 11 + GameBase.font.margin / 2 + podiumImage.getWidth() / 2 + 1,
                                    11 + headerHeight + 6 + GameBase.font.lineSpacing + (row - scrollPos) * (GameBase.font.lineSpacing + digitHeight + 2), Graphics.TOP | Graphics.LEFT);
                            if (results[row][2] > 9) {
                                graphics.drawImage(digitImages[results[row][2] / 10], 87,
                                        11 + headerHeight + 6 + GameBase.font.lineSpacing + (row - scrollPos) * (GameBase.font.lineSpacing + digitHeight + 2), Graphics.TOP | Graphics.RIGHT);
                            }
                            graphics.drawImage(digitImages[results[row][2] % 10], 89,
                                    11 + headerHeight + 6 + GameBase.font.lineSpacing + (row - scrollPos) * (GameBase.font.lineSpacing + digitHeight + 2), Graphics.TOP | Graphics.LEFT);
                            graphics.drawImage(characterImages[results[row][0]], 154 - GameBase.font.margin,
                                    11 + headerHeight + 6 + GameBase.font.lineSpacing + (row - scrollPos) * (GameBase.font.lineSpacing + digitHeight + 2), Graphics.TOP | Graphics.RIGHT);
                        }
                    }
                }
            } else {
                // The closing message has no header: text, picture and a second text scroll
                // together.
                graphics.setClip(11 + GameBase.font.cornerRadius / 2, 11, 154 - GameBase.font.cornerRadius, 198);
                drawText(graphics, messageText, GameBase.font.glyphImages, 89, 11 + GameBase.font.lineSpacing - scrollPos, Graphics.HCENTER | Graphics.TOP);
                graphics.drawImage(eventImage, 88,
                        11 + GameBase.font.lineSpacing * 3 + digitHeight - scrollPos + textHeight(messageText), Graphics.HCENTER | Graphics.TOP);
                drawText(graphics, secondText, GameBase.font.glyphImages, 88,
                        11 + GameBase.font.lineSpacing * 3 + digitHeight - scrollPos + textHeight(messageText) + eventImage.getHeight() + GameBase.font.lineSpacing, Graphics.HCENTER | Graphics.TOP);
            }
            graphics.setClip(0, 0, 176, 220);
            // Arrows show that more content lies above or below.
            if (scrollPos > 0) {
                if (headerHeight == 0) {
                    graphics.drawImage(GameBase.font.arrowImages[0], 168, 5, Graphics.HCENTER | Graphics.TOP);
                } else {
                    graphics.drawImage(GameBase.font.arrowImages[0], 168, 5 + headerHeight + 6, Graphics.HCENTER | Graphics.TOP);
                }
            }
            if (scrollPos < maxScroll) {
                graphics.drawImage(GameBase.font.arrowImages[1], 168, 215, Graphics.HCENTER | Graphics.BOTTOM);
            }
        }
        GameBase.font.lineSpacing = savedSpacing;
    }

    // called with null from the game loop to advance the game, with a Graphics from paint to draw
    private synchronized void renderFrame(Graphics graphics) {
        // Being synchronized keeps a frame update from running while paint is drawing.
        if (graphics == null) {
            update();
            return;
        }
        drawGame(graphics);
    }

    public final void run() {
        if (screenMode != 2) {
            super.run();
            return;
        }
        // Each frame's elapsed time is capped at 100 ms and turned into 1024ths of a second. For
        // example, 40 ms gives 40960 / 1000 = 40.
        lastTime = System.currentTimeMillis();
        while (running) {
            elapsedMs = (int) (System.currentTimeMillis() - lastTime);
            if (elapsedMs > 100) {
                elapsedMs = 100;
            }
            delta = (elapsedMs << 10) / 1000;
            lastTime = System.currentTimeMillis();
            renderFrame(null);
            // After each update the loop waits, polling every 16 ms, until paint clears
            // repaintPending, so the world never advances twice between draws. State -2 skips the
            // wait.
            if (running && gameState != -2) {
                repaintPending = true;
                repaint();
                try {
                    while (repaintPending && running) {
                        Thread.sleep(16L);
                    }
                } catch (InterruptedException e) {}
            }
        }
    }

    private void cameraPosition(int x, int y) {
        // World units become pixels by shifting left 4 and right 10, a division by 64.
        centerCamera(x << 4 >> 10, y << 4 >> 10);
    }

    private void centerCamera(int x, int y) {
        // The camera puts the point at the centre of the 176 by 220 screen, clamped so the view
        // stays on the map.
        cameraX = x - 88;
        cameraY = y - 110;
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        if (cameraX > maxCameraX) {
            cameraX = maxCameraX;
        }
        if (cameraY > maxCameraY) {
            cameraY = maxCameraY;
        }
    }

    private void loadLevel(InputStream resource, Gauge gauge) {
        try {
            keysCollected = 0;
            raceTime = 0;
            // Resets the clock, finish count and raft spin; the spin direction is picked at random
            // as -1 or 1.
            timerDigits[0] = digitImages[0];
            timerDigits[1] = digitImages[0];
            timerDigits[3] = digitImages[0];
            timerDigits[4] = digitImages[0];
            DataInputStream input = new DataInputStream(resource);
            finishedCount = 0;
            spinSpeed = 0;
            spinDirection = random(2);
            if (spinDirection == 0) {
                spinDirection = -1;
            }
            gauge.setValue(1);
            // The level file is read strictly in order: a skipped byte, event type, half map size,
            // tile map, checkpoints, gates, obstacles, ground layer, object and overlay layers,
            // keys and herd.
            input.readByte();
            gameType = input.readByte();
            turnBase = 4096;
            accelRate = 64;
            maxThrust = 65536;
            aiThrust[0] = 65536;
            aiThrust[1] = 16384;
            aiThrust[2] = -16384;
            aiThrust[3] = 16384;
            aiThrust[4] = 0;
            // Boats and bikes use a tighter turn base and a lower thrust cap than cars.
            if (gameType == 4 || gameType == 2) {
                turnBase = 2048;
                maxThrust = 25600;
            }
            standings = new int[4][];
            finishOrder = new int[4][];
            // The file stores half the map size. Map cells are 32 pixels, so the camera limits are
            // size * 32 minus the screen.
            mapWidth = input.readByte() << 1;
            mapHeight = input.readByte() << 1;
            maxCameraX = (mapWidth << 5) - 176;
            maxCameraY = (mapHeight << 5) - 220;
            tileMap = new byte[mapHeight * mapWidth];
            gauge.setValue(2);
            for (int row = 0; row < mapHeight; row++) {
                for (int column = 0; column < mapWidth; column++) {
                    tileMap[row * mapWidth + column] = input.readByte();
                }
            }
            gauge.setValue(3);
            int startX = 0;
            int startY = 0;
            checkpointCount = input.readByte();
            checkpoints = new int[checkpointCount * 4];
            if (gameType == 5) {
                for (int checkpoint = 0; checkpoint < checkpointCount; checkpoint++) {
                    for (int coordinate = 0; coordinate < 2; coordinate++) {
                        // Coordinates are read as unsigned bytes and placed at cell centres: cell
                        // shifted left by 11, plus 1024.
                        checkpoints[checkpoint * 4 + coordinate] = input.readByte();
                        if (checkpoints[checkpoint * 4 + coordinate] < 0) {
                            checkpoints[checkpoint * 4 + coordinate] += 256;
                        }
                        checkpoints[checkpoint * 4 + coordinate] <<= 11;
                        checkpoints[checkpoint * 4 + coordinate] += 1024;
                    }
                    for (int coordinate = 0; coordinate < 4; coordinate++) {
                        input.readByte();
                    }
                }
                // Climbing uses each checkpoint's first point. The four ropes' x values are then
                // spaced 2252 or 2253 units apart, one of them at the map's centre. For example,
                // rope 1 gets (22528 + 11264) / 10 - 5632 from the centre.
                int middleX = mapWidth << 10;
                for (int rope = 0; rope < 4; rope++) {
                    int ropeX = (2 * (11264 * rope) + 11264) / 10 + (middleX - 5632);
                    checkpoints[rope * 8] = ropeX;
                    checkpoints[rope * 8 + 4] = ropeX;
                }
            } else {
                for (int checkpoint = 0; checkpoint < checkpointCount; checkpoint++) {
                    // Checkpoint 0's two extra bytes are the start cell; the same two bytes on
                    // later checkpoints are skipped.
                    if (checkpoint == 0) {
                        int startColumn = input.readByte();
                        int startRow = input.readByte();
                        if (startColumn < 0) {
                            startColumn += 256;
                        }
                        if (startRow < 0) {
                            startRow += 256;
                        }
                        startX = (startColumn << 11) + 1024;
                        startY = (startRow << 11) + 1024;
                    } else {
                        input.readByte();
                        input.readByte();
                    }
                    for (int coordinate = 0; coordinate < 4; coordinate++) {
                        checkpoints[checkpoint * 4 + coordinate] = input.readByte();
                        if (checkpoints[checkpoint * 4 + coordinate] < 0) {
                            checkpoints[checkpoint * 4 + coordinate] += 256;
                        }
                        checkpoints[checkpoint * 4 + coordinate] <<= 11;
                        checkpoints[checkpoint * 4 + coordinate] += 1024;
                    }
                }
            }
            gauge.setValue(5);
            gateCount = input.readByte();
            gates = new int[gateCount << 2];
            for (int gate = 0; gate < gateCount; gate++) {
                // Each gate records which side of its line the previous checkpoint's midpoint lies
                // on. updateRace treats the opposite side as passed. A gate must not be on
                // checkpoint 0, because the previous checkpoint is read.
                gates[gate << 2] = input.readByte();
                int checkpoint = gates[gate << 2];
                int previousX1 = checkpoints[(checkpoint - 1) * 4];
                int previousY1 = checkpoints[(checkpoint - 1) * 4 + 1];
                int previousX2 = checkpoints[(checkpoint - 1) * 4 + 2];
                int previousY2 = checkpoints[(checkpoint - 1) * 4 + 3];
                int previousX = previousX2 + (previousX1 - previousX2) / 2;
                int previousY = previousY2 + (previousY1 - previousY2) / 2;
                int lineX1 = checkpoints[checkpoint * 4];
                int lineY1 = checkpoints[checkpoint * 4 + 1];
                int lineX2 = checkpoints[checkpoint * 4 + 2];
                int lineY2 = checkpoints[checkpoint * 4 + 3];
                int side = (lineX2 - lineX1) * (previousY - lineY1) - (previousX - lineX1) * (lineY2 - lineY1);
                if (side < 0) {
                    gates[(gate << 2) + 1] = -1;
                } else {
                    gates[(gate << 2) + 1] = 1;
                }
                gates[(gate << 2) + 2] = lineX2 + (lineX1 - lineX2) / 2;
                gates[(gate << 2) + 3] = lineY2 + (lineY1 - lineY2) / 2;
            }
            obstacleCount = input.readByte();
            racers = new int[4 + obstacleCount][28];
            // Obstacles store a position shifted left by 10 plus 512, and a radius byte shifted
            // left by 9.
            for (int obstacle = 4; obstacle < obstacleCount + 4; obstacle++) {
                racers[obstacle][0] = input.readShort();
                racers[obstacle][0] <<= 10;
                racers[obstacle][0] += 512;
                racers[obstacle][1] = input.readShort();
                racers[obstacle][1] <<= 10;
                racers[obstacle][1] += 512;
                racers[obstacle][19] = input.readByte();
                racers[obstacle][19] <<= 9;
                racers[obstacle][27] = -1;
            }
            gauge.setValue(7);
            layerHeight = mapHeight >> 1;
            layerWidth = mapWidth >> 1;
            groundLayer = new byte[layerWidth * layerHeight];
            for (int cell = 0; cell < groundLayer.length; cell++) {
                byte tile;
                // Ground tile ids less than 0 are stored as 0.
                for (tile = input.readByte(); !tileVariants[(tile + 2) % tileVariants.length]; tile--) {}
                if (tile < 0) {
                    tile = 0;
                }
                groundLayer[cell] = tile;
            }
            gauge.setValue(15);
            objectLayer = new byte[layerWidth * layerHeight][];
            overlayLayer = new byte[layerWidth * layerHeight][];
            for (int cell = 0; cell < objectLayer.length; cell++) {
                byte counts = input.readByte();
                // The high nibble counts object items and the low nibble overlay items, at most 15
                // each per cell.
                byte objectCount = (byte) (counts >> 4 & 0xf);
                byte overlayCount = (byte) (counts & 0xf);
                objectLayer[cell] = new byte[objectCount * 3];
                overlayLayer[cell] = new byte[overlayCount * 3];
                for (int item = 0; item < objectCount; item++) {
                    byte tile;
                    for (tile = input.readByte(); !tileVariants[(tile + 2) % tileVariants.length]; tile--) {}
                    if (tile < 0) {
                        tile = 0;
                    }
                    byte dx = input.readByte();
                    byte dy = input.readByte();
                    objectLayer[cell][item * 3] = tile;
                    objectLayer[cell][item * 3 + 1] = dx;
                    objectLayer[cell][item * 3 + 2] = dy;
                }
                for (int item = 0; item < overlayCount; item++) {
                    byte tile;
                    for (tile = input.readByte(); !tileVariants[(tile + 2) % tileVariants.length]; tile--) {}
                    if (tile < 0) {
                        tile = 0;
                    }
                    byte dx = input.readByte();
                    byte dy = input.readByte();
                    overlayLayer[cell][item * 3] = tile;
                    overlayLayer[cell][item * 3 + 1] = dx;
                    overlayLayer[cell][item * 3 + 2] = dy;
                }
            }
            gauge.setValue(20);
            keyCount = input.readByte();
            keyPositions = new int[keyCount * 2];
            for (int coordinate = 0; coordinate < keyPositions.length; coordinate++) {
                keyPositions[coordinate] = input.readShort();
                keyPositions[coordinate] <<= 10;
                keyPositions[coordinate] += 1024;
            }
            if (gameType == 5) {
                keyCount = 5;
            }
            byte herdCount = input.readByte();
            // The racers array is grown to make room for the herd. Herd rows use radius 768, start
            // and end points at whole units plus 1024, and speed 4096.
            int[][] grown = new int[racers.length + herdCount][];
            for (int racer = 0; racer < racers.length; racer++) {
                grown[racer] = racers[racer];
                racers[racer] = null;
            }
            racers = grown;
            for (int member = 0; member < herdCount; member++) {
                racers[4 + obstacleCount + member] = new int[28];
                int[] buffalo = racers[4 + obstacleCount + member];
                buffalo[19] = 768;
                buffalo[17] = input.readShort();
                buffalo[18] = input.readShort();
                buffalo[10] = input.readShort();
                buffalo[11] = input.readShort();
                buffalo[17] <<= 10;
                buffalo[17] += 1024;
                buffalo[18] <<= 10;
                buffalo[18] += 1024;
                buffalo[10] <<= 10;
                buffalo[10] += 1024;
                buffalo[11] <<= 10;
                buffalo[11] += 1024;
                buffalo[0] = buffalo[17];
                buffalo[1] = buffalo[18];
                buffalo[3] = 4096;
            }
            gauge.setValue(21);
            input.close();
            if (gameType != 5) {
                // The starting heading points from the midpoint of checkpoint 0 to that of
                // checkpoint 1. The vector is halved while its squared length overflows to a
                // negative int, since angleOf squares it.
                int aheadX = checkpoints[4] + (checkpoints[6] - checkpoints[4]) / 2 - (checkpoints[0] + (checkpoints[2] - checkpoints[0]) / 2);
                int aheadY = checkpoints[5] + (checkpoints[7] - checkpoints[5]) / 2 - (checkpoints[1] + (checkpoints[3] - checkpoints[1]) / 2);
                for (; aheadX * aheadX + aheadY * aheadY < 0; aheadX >>= 1, aheadY >>= 1) {}
                int angle = angleOf(aheadX, aheadY);
                // Four grid offsets of 1536 units are rotated by the start heading, putting the
                // racers on a two-by-two grid around the start cell.
                int[] gridOffsets = {1536, 1536, -1536, -1536, 1536, -1536, -1536, 1536};
                for (int racer = 0; racer < 4; racer++) {
                    int offsetX = cosTable[angle] * gridOffsets[racer * 2] - sinTable[angle] * gridOffsets[racer * 2 + 1] >> 10;
                    int offsetY = sinTable[angle] * gridOffsets[racer * 2] + cosTable[angle] * gridOffsets[racer * 2 + 1] >> 10;
                    racers[racer][0] = startX + offsetX;
                    racers[racer][1] = startY + offsetY;
                    racers[racer][2] = angle << 10;
                    racers[racer][7] = (racers[racer][2] + 11512 << 4) / 368640;
                    if (racers[racer][7] > 15) {
                        racers[racer][7] = 0;
                    }
                    racers[racer][19] = 768;
                    // Racers collide with radius 768, rafts with 1280; stamina starts full and the
                    // first places run backwards (3 - racer).
                    if (gameType == 3) {
                        racers[racer][19] = 1280;
                    }
                    racers[racer][21] = 1024;
                    racers[racer][22] = 3 - racer;
                    standings[racer] = racers[racer];
                }
            } else {
                for (int racer = 0; racer < 4; racer++) {
                    // Climbers start at the bottom point of their own rope, in index order.
                    racers[racer][0] = checkpoints[racer * 8];
                    racers[racer][1] = checkpoints[racer * 8 + 1];
                    racers[racer][22] = racer;
                    standings[racer] = racers[racer];
                }
            }
            gauge.setValue(22);
            // Tile images need the layers just read, and vehicle sprites need the trig tables and
            // gameType.
            loadTileImages(gauge);
            gauge.setValue(70);
            if (gameType == 1 || gameType == 3) {
                solidOpponents = false;
            }
            if (gameType == 1) {
                loadVehicleSprites("/car.bsi", gauge);
            } else if (gameType == 2) {
                loadVehicleSprites("/boat.bsi", gauge);
            } else if (gameType == 3) {
                loadVehicleSprites("/raft.bsi", gauge);
            } else if (gameType == 4) {
                loadVehicleSprites("/bike.bsi", gauge);
            } else if (gameType == 5) {
                // The climber uses ten separate frame images rather than rotated ones. Slot 7, the
                // climb step, picks the frame.
                sprites = new Image[10];
                int frame = 0;
                try {
                    for (; frame < sprites.length; frame++) {
                        sprites[frame] = Image.createImage("/Climber/climber-" + frame + ".png");
                    }
                    vehicleIcon = sprites[0];
                } catch (Exception e) {
                    System.out.println("ERROR LOADING CLIMBER");
                    System.out.println(e.toString());
                }
            }
            loadTrackData();
            gauge.setValue(97);
            System.gc();
        } catch (Exception e) {
            System.out.println("problem in load zone " + e.toString());
        }
    }

    // reads the surface parameters for the current game type from the shared data file
    private void loadTrackData() throws Exception {
        // The data file holds surface tables for all events, starting at byte 0 for cars and
        // bikes, 33 for boats and 102 for rafts.
        DataInputStream input = new DataInputStream(getClass().getResourceAsStream("/datawad"));
        int offset = 0;
        if (gameType != 1 && gameType != 4) {
            if (gameType == 3) {
                offset = 102;
                surfaceStride = 4;
            } else {
                offset = 33;
                surfaceStride = 2;
            }
        } else {
            surfaceStride = 4;
        }
        for (int skip = 0; skip < offset; skip++) {
            input.readByte();
        }
        byte surfaceCount = input.readByte();
        surfaceParams = new int[surfaceStride * surfaceCount];
        int param = 0;
        for (int surface = 0; surface < surfaceCount; surface++) {
            // The raft's current vector is read, its unit direction (scaled to 1024) is derived
            // for the spin torque, and the vector itself is shifted left by 10 for the force. A
            // zero vector gets a zero direction.
            if (gameType == 3) {
                surfaceParams[param] = input.readShort();
                surfaceParams[param + 1] = input.readShort();
                int len = sqrt(surfaceParams[param] * surfaceParams[param] + surfaceParams[param + 1] * surfaceParams[param + 1]);
                if (len == 0) {
                    surfaceParams[param + 2] = 0;
                    surfaceParams[param + 3] = 0;
                } else {
                    surfaceParams[param + 2] = (surfaceParams[param] << 10) / len;
                    surfaceParams[param + 3] = (surfaceParams[param + 1] << 10) / len;
                }
                surfaceParams[param] <<= 10;
                surfaceParams[param + 1] <<= 10;
                param += 4;
            } else {
                for (int field = 0; field < surfaceStride; field++) {
                    if (surface == -10) {
                        surfaceParams[param] = 0;
                    } else if (gameType != 1 && gameType != 4) {
                        surfaceParams[param] = input.readShort() << 10;
                    } else {
                        surfaceParams[param] = input.readShort();
                    }
                    param++;
                }
            }
        }
        if (gameType == 4) {
            // Bikes quarter the linear drag, the fourth value of each entry.
            for (int linearDragIndex = 3; linearDragIndex < surfaceParams.length; linearDragIndex += 4) {
                surfaceParams[linearDragIndex] /= 4;
            }
        }
        input.close();
    }

    private void resetLevelState(int state) {
        // Every state change reopens the panel from height 0, restarts the reveal and hint timers
        // and scrolls back to the top.
        panelHeight = 0;
        revealCount = 0;
        revealTimer = 0;
        countdown = 3072;
        gameState = state;
        messageText = null;
        secondText = null;
        scrollPos = 0;
        hintTimer = 0;
        if (gameState == 1) {
            optionsSlide = 0;
            // The options image slides in from the side of the options soft key: -6 puts it on the
            // left and -7 against the right edge.
            if (optionsKey == -6) {
                optionsX = 0;
                return;
            }
            if (optionsKey == -7) {
                optionsX = 176 - optionsImage.getWidth();
                return;
            }
        } else {
            if (gameState == 0) {
                // The countdown gets 4096 units, one more second than the default, so drawGame
                // shows 3, 2 and 1 before the start text.
                countdown = 4096;
                eventImage = null;
                System.gc();
                return;
            }
            if (gameState == 2) {
                byte savedSpacing = GameBase.font.lineSpacing;
                GameBase.font.lineSpacing = 3;
                // The intro joins the event-type text with the level's text, wraps it, loads
                // picture e<level>.png and works out how far it may scroll below the header.
                messageText = texts[gameType + 7] + GameBase.font.lineBreak + GameBase.font.lineBreak + texts[level + 13];
                messageText = wrapText(messageText, 154 - GameBase.font.cornerRadius * 2);
                try {
                    eventImage = Image.createImage("/e" + level + ".png");
                } catch (Exception e) {}
                scrollPos = 0;
                headerHeight = vehicleIcon.getHeight() + GameBase.font.lineSpacing * 2;
                maxScroll = textHeight(messageText) + GameBase.font.lineSpacing * 2 + eventImage.getHeight() - (192 - headerHeight);
                scrollTimer = 0;
                scrollStart = 0;
                GameBase.font.lineSpacing = savedSpacing;
                return;
            }
            if (gameState == 7) {
                byte savedSpacing = GameBase.font.lineSpacing;
                GameBase.font.lineSpacing = 3;
                int place;
                // Finds the player's rank in the 18-row standings. Ranks 1 to 4 use their own
                // ending texts and others share texts[22]. The rank plus its ending replaces the
                // placeholder texts[0] in both closing texts.
                for (place = 0; results[place][0] != playerCharacter; place++) {}
                String ending;
                if (place < 4) {
                    ending = texts[19 + place];
                } else {
                    ending = texts[22];
                }
                place++;
                messageText = GameBase.replace(texts[6], texts[0],
                        toGlyphText(Integer.toString(place), GameBase.font.glyphNames) + ending);
                secondText = GameBase.replace(texts[7], texts[0],
                        toGlyphText(Integer.toString(place), GameBase.font.glyphNames) + ending);
                messageText = wrapText(messageText, 154 - GameBase.font.cornerRadius * 2);
                secondText = wrapText(secondText, 154 - GameBase.font.cornerRadius * 2);
                try {
                    eventImage = Image.createImage("/e" + random(6) + ".png");
                } catch (Exception e) {}
                scrollPos = 0;
                headerHeight = 0;
                maxScroll = textHeight(messageText) + textHeight(secondText) + GameBase.font.lineSpacing * 2 + eventImage.getHeight()
                        + digitHeight + GameBase.font.fontHeight - (192 - headerHeight);
                scrollTimer = 0;
                scrollStart = 0;
                GameBase.font.lineSpacing = savedSpacing;
                return;
            }
            if (gameState >= 3 && gameState <= 6) {
                byte savedSpacing = GameBase.font.lineSpacing;
                GameBase.font.lineSpacing = 3;
                // The header's height decides how many rows fit below it, and therefore the scroll
                // range. For example, a 60-pixel header with 12-pixel digits gives (192 - 60) / 17
                // = 7 rows, so the standings can scroll by 11.
                if (gameState == 4) {
                    headerHeight = GameBase.font.lineSpacing * 2 + 6 + textHeight(texts[4]) + Math.max(GameBase.font.fontHeight, keyImage.getHeight());
                } else if (gameState == 6) {
                    headerHeight = GameBase.font.lineSpacing * 2 + 6 + textHeight(texts[5]) + Math.max(GameBase.font.fontHeight, podiumImage.getHeight());
                } else {
                    headerHeight = GameBase.font.lineSpacing * 2 + 6 + textHeight(texts[4]) + Math.max(GameBase.font.fontHeight, podiumImage.getHeight());
                }
                int visibleRows = (192 - headerHeight) / (GameBase.font.lineSpacing + digitHeight + 2);
                if (gameState == 6) {
                    maxScroll = 18 - visibleRows;
                    int playerRow;
                    for (playerRow = 0; results[playerRow][0] != playerCharacter; playerRow++) {}
                    // The overall standings open with the player's row about mid-panel, clamped to
                    // the scroll range.
                    scrollPos = playerRow - visibleRows / 2;
                    if (scrollPos < 0) {
                        scrollPos = 0;
                    }
                } else {
                    maxScroll = 4 - visibleRows;
                    scrollPos = 0;
                }
                if (maxScroll < 0) {
                    maxScroll = 0;
                }
                if (scrollPos > maxScroll) {
                    scrollPos = maxScroll;
                }
                scrollTimer = 0;
                scrollStart = 0;
                GameBase.font.lineSpacing = savedSpacing;
            }
        }
    }

    // nearest table angle in degrees for the direction (x, y)
    private static final int angleOf(int x, int y) {
        // Checks all 360 table headings and keeps the one closest to the given direction, using
        // the convention x = sin and y = -cos. For example, (0, -5) gives 0 and (5, 0) gives 90.
        int len = sqrt(x * x + y * y);
        int unitX = (x << 10) / len;
        int unitY = (y << 10) / len;
        int sin0 = sinTable[0];
        int cos0 = -cosTable[0];
        int dx0 = sin0 - unitX;
        int dy0 = cos0 - unitY;
        int nearest = 0;
        int nearestDistance = dx0 * dx0 + dy0 * dy0;
        for (int angle = 0; angle < 360; angle++) {
            int sin = sinTable[angle];
            int cos = -cosTable[angle];
            int dx = sin - unitX;
            int dy = cos - unitY;
            int distance = dx * dx + dy * dy;
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = angle;
            }
        }
        return nearest;
    }

    // integer square root
    private static final int sqrt(int value) {
        // Bit-by-bit integer square root, rounded down, for values of 0 or more. For example,
        // sqrt(10) is 3.
        int root = 0;
        int bit = 1073741824;
        for (int step = 16; step > 0; step--) {
            int trial = root | bit;
            root >>= 1;
            if (value >= trial) {
                value -= trial;
                root |= bit;
            }
            bit >>= 2;
        }
        return root;
    }

    // 16.16 fixed-point multiply
    private static final int fixedMul(int a, int b) {
        // The product is taken in long so values up to 16.16 range do not overflow before the
        // shift.
        return (int) ((long) a * b >> 16);
    }

    // polynomial sine for 0..90 degrees, result scaled to 1024
    private static final int sinApprox(int degrees) {
        // The angle is taken as a fraction of 90 degrees in 16.16 form. An odd polynomial in x is
        // evaluated through x squared, and the result is scaled to 1024. For example, 30 degrees
        // gives 511, against an exact 512.
        int x = (degrees << 16) / 90;
        int x2 = fixedMul(x, x);
        int poly = fixedMul(fixedMul(fixedMul(fixedMul(-286, x2) + 5209, x2) - 42331, x2) + 102943, x);
        return (poly << 10) / 65536;
    }
}
