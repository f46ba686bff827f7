/*
 * Runs a cursor-driven game one frame at a time. The constructor starts run on a new thread, and
 * run reads the menu labels and settings, then moves between the splash, intro, menu, score,
 * loading, play and high-score loops by the value of GameCanvas.state. Each play frame rebuilds
 * activeIds and classifies the cursor into collisionType. It then updates pickups, tile objects,
 * ghosts and their projectiles, fires portal triggers and reads keys, and finally walks the player
 * with planPath or turns it toward its aim. Most sprites go through addDrawRecord into drawQueue,
 * which is sorted by depth and handed to GameCanvas.queueSprite at the end of the frame. The draw
 * queue and projectile slots are built only in the splash loop, and each level's tables only by
 * startLevel, so both must run before the play loop touches them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

/**
 * Holds the game's shared state and loads each stage's sprites, tiles and level tables from
 * resources. Scores and settings are kept in the record stores "scores" and "S".
 * Most state is static and shared with GameCanvas. This class drives menus, trigger checks and
 * cutscenes, blocking inside checkTriggers while a cutscene or the pause menu runs.
 * Runs the whole game as one thread, looping over GameCanvas.state; most game data sits in static
 * fields.
 */
public final class GameState implements Runnable {

    public GameCanvas canvas;
    public PhantomMIDlet midlet;

    // Set while an automatic movement or cutscene is running.
    public static boolean scriptRunning;
    /**
     * Raised once per finished entity by updateMonsterState; the score page adds 50 points for
     * each and then sets it back to 0.
     */
    public static byte kills;
    /**
     * Raised only when a type-3 shot finishes an entity whose kind is not 2; the score page adds
     * 100 points for each.
     */
    public static byte bonuses;
    public static byte bombStyle;
    /**
     * Starts at 11 and drops by one for each shot taken in updatePlayer. A trigger with action 4
     * adds 11, and retrying after a loss restores savedAmmo.
     */
    public static int ammo = 11;
    /**
     * Copied from ammo when a level is picked from the level list and again at each level exit, so
     * a retry starts with the count the level began with.
     */
    public static int savedAmmo = 11;
    /**
     * Read only in stage 4, where a trigger's cutscene starts at step 9 + 2 * bonusLevel; with
     * bonusLevel 2 that is step 13.
     */
    public static byte bonusLevel;
    // -1 while playing; 0 once the level exit has been reached.
    public static byte levelEnd = -1;
    /**
     * Checked once per play frame and on every pass of the cutscene loop; either place switches to
     * the pause menu on page 6.
     */
    public static boolean pauseRequested;
    /**
     * Held in a short, so it can never exceed 32767. It is reset when a level is picked from the
     * level list and grows by the bonus sum on the score page.
     */
    public static short score;
    public static int countdown;
    // Current menu page.
    public static byte menuPage;
    // True while a cutscene step is shown.
    public static boolean inCutscene;
    /**
     * The level list offers entries 1 to unlockedLevels, with the back entry right after them. It
     * is stored as record 2 of "S", and during play it only rises, at a level exit.
     */
    public static byte unlockedLevels;
    /**
     * Screen size in 8-pixel tiles, set once from GameCanvas.W and H. The view limits, cursor
     * clamps and scroll thresholds are all derived from these two values.
     */
    private short viewTilesWide;
    private short viewTilesHigh;
    /**
     * Map size in tiles. It is always a power of two because loadMap reads it as a shift count,
     * and columns is also the row stride of canvas.tileMap.
     */
    private short columns;
    private short mapTilesHigh;
    /**
     * Player position in level pixels. planPath moves it 3 pixels per frame on a straight heading
     * and 2 pixels per axis on a diagonal.
     */
    public static short playerX;
    public static short playerY;
    /**
     * Top-left of the visible area in level pixels; the play loop clamps it to 0..maxViewX and
     * 0..maxViewY every frame.
     */
    public static short viewX;
    public static short viewY;
    /**
     * Current level, 0 to 4. Sprite skipping, tile set choice, start positions and many trigger
     * rules branch on it.
     */
    public static byte stage;
    /**
     * Level that startLevel loads next. Picking a level sets it to that level, and a level exit
     * below stage 4 adds one.
     */
    public static byte nextStage;
    /**
     * Walking frame 0 to 6, advanced every second tick; the walking sprite uses animFrame % 4 of
     * it.
     */
    private byte animFrame;
    /**
     * Wraps from 9999 back to 0. The splash loop waits for the fixed values 80, 90, 130 and 140 to
     * spread its start-up work over several frames.
     */
    public static int frameTicks;
    /**
     * Action code copied from column 7 of a fired trigger; -1 means nothing is pending.
     */
    private short pendingAction = -1;
    /**
     * Player heading 0 to 7, used as an index into dirDx and dirDy. Even values are straight, odd
     * values diagonal, and values above 4 are drawn mirrored.
     */
    private byte direction = 4;
    /**
     * Created when the intro state ends, before any ghost update can use it.
     */
    public static Random random;
    public static byte difficulty = 1;
    /**
     * Pickup rows: [1] and [2] are tile coordinates, [3] is the state (-1 hidden, set to 0 when a
     * trigger action takes it), [4] is the draw mode and palette (2 or 3), [5] a sprite offset,
     * and [6] the portal row whose area the player walks to.
     */
    public static byte[][] objectTable;
    // Per-entity rows: [0] kind, [1] x, [2] y, [3] state, [4] animation step, [5] state counter,
    // [6] sprite frame, [7] tick counter, [8] direction (0-7), [9] wait timer.
    private int[][] entities;
    /**
     * Rows of 6: [0] type, [1] and [2] pixel position, [3] a use count raised each time the player
     * reaches the object, [4] negative once the object is inactive, and [5] the slide limit for
     * type 3.
     */
    public short[][] tileObjects;
    /**
     * Sixteen projectile rows of 7 values: [0] kind (0 means free), [1] heading, [2] and [3]
     * position in 1/256 pixel, [4] and [5] velocity per frame in the same units, and [6] set to 1
     * once the shot has been inside the field.
     */
    private int[][] projectiles;
    /**
     * Ring of free row numbers. enqueue takes from position enqueuedCount and updateProjectiles
     * returns rows at position freeSlotCount, both masked to 0..15.
     */
    private byte[] freeSlots;
    /**
     * Up to 50 rows of depth, x, y, sprite, palette and flip, filled by addDrawRecord and emptied
     * at the end of every play frame.
     */
    private static int[][] drawQueue;
    /**
     * Per search depth, one counter for each of the four zone exits; a negative value means the
     * exit is absent or no longer tried.
     */
    public short[][] branchCounts;
    /**
     * Zone at each search depth. A found path runs from pathNodes[0], the start zone, to the goal
     * zone at pathNodes[depth].
     */
    public short[] pathNodes;
    /**
     * Unit steps per heading, with y growing downward: 0 is down, 2 left, 4 up and 6 right, and
     * the odd values are the diagonals between them.
     */
    public byte[] dirDx = {0, -1, -1, -1, 0, 1, 1, 1};
    public byte[] dirDy = {1, 1, 0, -1, -1, -1, 0, 1};
    /**
     * Names pair with scores by index; loadScores replaces both from the record store.
     */
    public static String[] highScoreNames = {"A", "B", "C", "D", "E"};
    /**
     * Five scores, kept highest first.
     */
    public static short[] scores;
    public static short[][] portals;
    /**
     * Zones of the maze; columns 4 to 11 hold the entrance coordinates.
     */
    public static short[][] zones;
    /**
     * Each obstacle in each zone is 9 shorts: slots 0 to 3 are the box x0, y0, x1, y1, and slots 4 to 7
     * hold -1 when unset.
     */
    public static short[][][] obstacles;
    /**
     * Level texts read first from /dat plus the stage number.
     */
    public static String[] levelStrings;
    /**
     * Menu texts read from /output, 93 in all.
     */
    public static String[] labels;
    // Start offsets of the menu pages' entries.
    public final byte[] pageStarts = {0, 6, 12, 14, 40, 62, 65, 67, 68, 73, 78, 88, 93};
    /**
     * -1 while the player is drawn normally. A projectile hit sets it to 0; it then counts up to 7
     * and returns to -1, and during that count the player is drawn only on phases 0, 3 and 6.
     */
    public static byte blinkPhase = -1;
    /**
     * Cursor classification for this frame: 0 open ground, 1 a usable object or pickup, 2 or 3 an
     * entity to shoot, 4 blocked. It also selects the cursor sprite.
     */
    public static byte collisionType;
    /**
     * Player health out of 30. Each projectile hit takes 3, so ten hits empty it, and
     * updateTransition ends play once it is 0 or below.
     */
    public static byte energy = 30;
    /**
     * 0 while walking a path, 1 while aiming at an entity, 2 while standing; the play loop picks
     * the player's sprite set from it.
     */
    public static byte playerMode = 2;
    /**
     * Set to 0 once startLevel has run, and to 1 when a level exit reaches the score page.
     */
    public static byte loading = 1;
    /**
     * Number of zones; also the length of pathNodes and branchCounts, which bounds the search
     * depth.
     */
    private byte zoneCount;
    private byte lastKey;
    /**
     * Count of projectiles ever added; its low four bits pick the next position in freeSlots.
     */
    private int enqueuedCount = 0;
    /**
     * Count of projectile rows ever released; enqueue refuses new shots once enqueuedCount is 16
     * ahead of it.
     */
    private int freeSlotCount;
    /**
     * Live projectile count; updateGhosts skips updateProjectiles while it is 0.
     */
    private short activeProjectiles;
    /**
     * Rows used in drawQueue this frame; the play loop drains it back to 0.
     */
    private int drawCount;
    /**
     * Zone of the current walk target as found by findZone; once the player is inside it, planPath
     * heads straight for goalX and goalY.
     */
    public int goalNode;
    public int currentNode;
    public int cellSize;
    /**
     * Cursor in level pixels; the arrow keys move it 8 pixels, or 4 while an entity is being aimed
     * at.
     */
    public short cursorX;
    public short cursorY;
    /**
     * Walk target; the play loop keeps walking while the player is more than 5 pixels from it on
     * either axis.
     */
    public short goalX;
    public short goalY;
    /**
     * Cursor position when the last shot was taken; type-4 triggers fire when it lies inside their
     * area.
     */
    public short shotX;
    public short shotY;
    /**
     * Sprite index for the cursor, recomputed each frame from collisionType.
     */
    public int cursorFrame;
    /**
     * Counts loading passes in state 3 and, during play, every second tick; its parity alternates
     * the goal marker between sprites 47 and 48.
     */
    public int frameCount;
    public boolean attacking;
    public boolean usingObject;
    public int outOfAmmoTicks;
    public boolean outOfAmmo;
    /**
     * Indexes into tileObjects, entities and objectTable of what the cursor touches this frame. -1
     * means none; all three are cleared at the start of every frame and after each fire.
     */
    public byte touchedObject;
    public byte chosenGhost;
    public byte touchedPickup;
    /**
     * Index chosen when fire was pressed: an entity when shooting, a tile object when using one,
     * or an objectTable row for a pickup; -1 for none.
     */
    public static byte aimTarget;
    /**
     * Largest camera position that keeps the view inside the level, set by loadMap.
     */
    public int maxViewX;
    public int maxViewY;
    /**
     * True once the zone search has reached goalNode; it is reset on each fire while no entity is
     * chosen.
     */
    public boolean pathFound;
    /**
     * Current search depth; 0 means the search has not started yet.
     */
    public byte depth;
    public byte hopIndex;
    /**
     * Point that planPath steers toward in the current frame.
     */
    public int waypointX;
    public int waypointY;
    // Index of the entity currently moved by panToEntity, -1 if none.
    public static int movingIndex;
    /**
     * Pan distance for panToEntity, counted in signed 8-pixel steps.
     */
    public static int deltaX;
    public static int deltaY;
    public static int highScore;
    public static int lastScore;
    /**
     * Stage 3 slot picked by the play loop; slot s owns entities 3s to 3s + 2.
     */
    public static int chosenSlot;
    public static int endTimer;
    /**
     * Sprite index of the player chosen for this frame.
     */
    public static int playerFrame;
    public int latchedAxis = -1;
    /**
     * One stream shared by every loader; only one resource is read through it at a time.
     */
    public DataInputStream input = null;
    /**
     * Sprite index picked for the object row being updated.
     */
    public int currentSprite = -1;
    /**
     * Column 13 of the object's zone; -1 keeps the cursor from picking the object.
     */
    public int selectable = 1;
    public int pickupX;
    public int pickupY;
    /**
     * Area of the trigger being tested, in pixels: the tile bounds in columns 3 to 6 times 8.
     */
    public static int boundLeft;
    public static int boundTop;
    public static int boundRight;
    public static int boundBottom;
    private byte[] readBuffer;
    private int ghostAnimTick;
    /**
     * -1 when no scripted animation runs; setting it to 0 starts one, and stepAnimation counts it
     * up.
     */
    private int animationStep;
    /**
     * Fade frame counter for the stage 4 animation.
     */
    public int bossFadeStep;
    /**
     * Exclusive upper index for wakeEntitiesFrom; set to -1 after a level starts.
     */
    public byte wakeEnd;
    // Eight packed frame offsets, one byte per direction.
    public long frameBits = 567365247041536L;
    public boolean paused = false;
    public int selectedItem = -1;
    public int scrollOffset = 0;
    public int listTop = 0;
    public int listCount = 0;
    public int tickCounter = 0;

    public static byte bonusCount;
    public static byte cheatMode;
    public static byte trackCount;
    public static short titleFlag;
    public int zoneObstacle;
    public byte dest;

    public static byte tick;
    public static byte state = -1;
    public static byte numCommands;
    private byte obstacleCount; // obstacle count of the zone being read
    /**
     * Zone the player started the level in.
     */
    public int playerZone;
    public int progress;
    /**
     * Rank found by the last successful insertScore.
     */
    public static int highScoreIndex;

    public static byte modeValue;
    public static byte statusValue;
    // Number of collected pickups.
    public static byte pickups;
    // Scroll offset of the text pages (menu pages 3 and 4).
    public static int textScroll;
    private short mapTileCount;
    /**
     * Steps taken so far by panToEntity on each axis. The outward pan stops at |delta| and the
     * return at twice that.
     */
    public static int stepsX;
    public static int stepsY;

    public static byte selectedSlot = -1;
    public static byte playerLives = 1;
    public short[] visitedCells;
    private short pendingMessage;
    // Entity indices to update, terminated by -1.
    private byte[] activeIds;

    public static byte deathSlowdown;
    public static byte heartLevel;
    public static byte levelPhase;
    public static byte gameStep;
    public static byte cookieCount;
    public byte lastHitKind;
    public byte lastHitFrame;
    public int vanishTimer;
    public boolean canSeePlayer = false;
    public int ghostSelectable = -1;
    public int headOffset = 0;
    public int hitWidth = 0;
    public int hitHeight = 0;
    public int chargeLift = 0;

    public static byte lastKeys;
    public static byte bossHp;
    public static byte bonusBombs;
    public byte blinkBombTimer;

    public GameState(GameCanvas canvas) {
        this.canvas = canvas;
        new Thread(this).start();
        midlet = canvas.midlet;
        // Starts on menu page 0 with an empty five-entry score table; the -1 values are the
        // nothing-chosen markers that later code tests.
        menuPage = 0;
        scores = new short[5];
        nextStage = -1;
        movingIndex = -1;
        deltaX = -1;
        deltaY = -1;
        touchedObject = -1;
        chosenGhost = -1;
        touchedPickup = -1;
        collisionType = 0;
        unlockedLevels = 1;
    }

    /**
     * Rows past the 50th are dropped for the frame. Depth is usually the sprite's y, so after the
     * sort, sprites lower on the screen are handed to the canvas later.
     */
    private final void addDrawRecord(int depth, int x, int y, int sprite, int palette, int flip) {
        if (drawCount < 50) {
            int[] row;
            (row = drawQueue[drawCount++])[0] = depth;
            row[1] = x;
            row[2] = y;
            row[3] = sprite;
            row[4] = palette;
            row[5] = flip;
        }
    }

    /**
     * Reads a level map: two header bytes give width and height as powers of two, then one
     * big-endian short per tile in row order. For example, header bytes 6 and 5 give a 64 x 32
     * tile map of 512 x 256 pixels. A read error is swallowed and leaves the map partly filled.
     */
    private final void loadMap(DataInputStream stream) {
        try {
            // The old map is released and a collection is requested before the new array is
            // allocated.
            canvas.tileMap = null;
            System.gc();
            if (canvas.tileMap == null) {
                columns = (short) (1 << stream.readUnsignedByte());
                mapTilesHigh = (short) (1 << stream.readUnsignedByte());
                canvas.MAP_STRIDE = columns;
                canvas.LEVEL_WIDTH = columns << 3;
                canvas.LEVEL_HEIGHT = mapTilesHigh << 3;
                // With a 512-pixel-wide level and viewTilesWide 22, the view may start at most at
                // x 512 - 176 = 336.
                maxViewX = canvas.LEVEL_WIDTH - (viewTilesWide << 3);
                // Subtraction binds tighter than the shift, so this is (viewTilesHigh - 3) * 8
                // pixels.
                maxViewY = canvas.LEVEL_HEIGHT - (viewTilesHigh - 3 << 3);
                canvas.tileMap = new short[columns * mapTilesHigh];
                for (int i = 0; i < canvas.tileMap.length; i++) {
                    canvas.tileMap[i] = stream.readShort();
                }
            }
            return;
        } catch (Exception e1) {
            return;
        }
    }

    /**
     * Reads count big-endian shorts into a new array; a stream that is too short throws
     * IOException to the caller.
     */
    private static short[] readShorts(DataInputStream stream, int count) throws IOException {
        short[] values = new short[count];
        for (int i = 0; i < count; i++) {
            values[i] = stream.readShort();
        }
        return values;
    }

    private static int findZone(int x, int y) {
        // A single zone covers the whole level, so any point, even one off the map, belongs to it.
        if (zones.length == 1) {
            return 0;
        }
        // With several zones, zone 0 is never returned. The first of zones 1 onward whose
        // inclusive box (columns 0 to 3) contains the point wins, and -1 means the point lies in
        // none of them.
        for (int i = 1; i < zones.length; i++) {
            if (x >= zones[i][0] && y >= zones[i][1] && x <= zones[i][2] && y <= zones[i][3]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * zone -1 from findZone would index out of bounds here. Only obstacles whose field 8 is 1 can
     * match.
     */
    private static int findObstacle(int x, int y, int zone) {
        // Asking about any zone but 0 when there is only one zone finds no obstacle.
        if (zone > 0 && zones.length <= 1) {
            return -1;
        }
        // The first match wins, and the box test is inclusive on all four sides.
        for (int i = 0; i < obstacles[zone].length; i++) {
            if (x >= obstacles[zone][i][0] && y >= obstacles[zone][i][1] && x <= obstacles[zone][i][2] && y <= obstacles[zone][i][3] && obstacles[zone][i][8] == 1) {
                return i;
            }
        }
        return -1;
    }

    // Tile id at pixel (x + dx, y + dy); 36 outside the map, 130 on a read error.
    private final short tileAt(int dx, int dy, int x, int y) {
        // Coordinate 0 and the far edge itself also count as outside, so tile row 0 and column 0
        // are never read here. Inside, the id is the low 12 bits of the map word: with columns 64,
        // pixel (20, 9) reads tileMap[1 * 64 + 2].
        try {
            if (x + dx <= 0 || x + dx >= columns << 3 || y + dy <= 0 || y + dy >= mapTilesHigh << 3) {
                return 36;
            }
            return (short) (canvas.tileMap[(y + dy) / 8 * columns + (x + dx) / 8] & 0xFFF);
        } catch (Exception e1) {
            return 130;
        }
    }

    /**
     * Treats (x, y) as the centre of each box, with w >> 1 and h >> 1 as half sizes, and needs a
     * strict overlap, so boxes that only touch give 0. For example, a 10-wide box centred at 50
     * spans 45 to 55; it meets a box whose left edge is at 54 but not one whose left edge is at
     * 55.
     */
    private static byte rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        int left1 = x1 - (w1 >> 1);
        int top1 = y1 - (h1 >> 1);
        int left2 = x2 - (w2 >> 1);
        int top2 = y2 - (h2 >> 1);
        if (left1 + w1 > left2 && left2 + w2 > left1 && top1 + h1 > top2 && top2 + h2 > top1) {
            return 1;
        }
        return 0;
    }

    // Walks a Bresenham line and fails on the first blocking tile (id 36 or above).
    private final boolean hasClearLine(int x1, int y1, int x2, int y2) {
        // The start point is never tested and the end point always is, so a blocking tile under
        // the target itself makes the line fail. The 36 that tileAt returns outside the map also
        // blocks.
        int dy2;
        int sx;
        int dx = x2 - x1;
        int dy = y2 - y1;
        int sy;
        if (dy < 0) {
            dy = -dy;
            sy = -1;
        } else {
            sy = 1;
        }
        if (dx < 0) {
            dx = -dx;
            sx = -1;
        } else {
            sx = 1;
        }
        dy2 = dy << 1;
        int dx2;
        // The longer axis drives the loop one pixel per step, and the error term decides when the
        // shorter axis moves. From (0, 0) to (4, 2) the points tested are (1, 1), (2, 1), (3, 2)
        // and (4, 2).
        if ((dx2 = dx << 1) > dy2) {
            int err = dy2 - (dx2 >> 1);
            while (x1 != x2) {
                if (err >= 0) {
                    y1 += sy;
                    err -= dx2;
                }
                x1 += sx;
                err += dy2;
                if (tileAt(0, 0, x1, y1) >= 36) {
                    return false;
                }
            }
        } else {
            int err = dx2 - (dy2 >> 1);
            while (y1 != y2) {
                if (err >= 0) {
                    x1 += sx;
                    err -= dy2;
                }
                y1 += sy;
                err += dx2;
                if (tileAt(0, 0, x1, y1) >= 36) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Applies one shot to entity aimTarget the moment fire is pressed. Type 3 takes 4 hit points
     * from a kind-2 entity and finishes any other kind outright; type 2 takes 2 from any kind.
     * State 12 marks a finished entity for updateGhosts, and state 10 starts the hit reaction. For
     * kind 2 under type 3, the check comes before the subtraction, so 8 hit points drop to 4 and
     * then 0, and a third shot finishes it.
     */
    private final void updateMonsterState() {
        int[] row;
        int idx;
        int val;
        if (collisionType == 3) {
            // Entities whose field 0 is not 2 finish at once and also add to bonuses.
            if (entities[aimTarget][0] != 2) {
                entities[aimTarget][3] = 12;
                entities[aimTarget][5] = 0;
                entities[aimTarget][11] = 0;
                bonuses++;
                kills++;
                return;
            }
            if (entities[aimTarget][11] <= 0) {
                entities[aimTarget][5] = 0;
                entities[aimTarget][3] = 12;
                kills++;
                return;
            }
            entities[aimTarget][3] = 10;
            entities[aimTarget][11] -= 4;
            entities[aimTarget][13] += 4;
            // The last write is shared by both branches through row, idx and val; here it clears
            // column 12, the counter that kind 2 counts up in state 10.
            row = entities[aimTarget];
            idx = 12;
            val = 0;
        } else {
            if (collisionType != 2) {
                return;
            }
            entities[aimTarget][11] -= 2;
            if (entities[aimTarget][11] <= 0) {
                entities[aimTarget][5] = 0;
                entities[aimTarget][3] = 12;
                kills++;
                return;
            }
            // Kind 2 restarts its hit counter and adds 2 to its hit count in column 13; other
            // kinds restart their state counter instead.
            if (entities[aimTarget][0] == 2) {
                entities[aimTarget][12] = 0;
                entities[aimTarget][13] += 2;
            }
            if (entities[aimTarget][0] != 2) {
                entities[aimTarget][5] = 0;
            }
            // Here the shared write puts the entity into state 10.
            row = entities[aimTarget];
            idx = 3;
            val = 10;
        }
        row[idx] = val;
    }

    // Narrows the sorted table with two halving steps, then scans the rest linearly.
    private static boolean isSpecialTile(int id) {
        short[] codes = new short[]{-1, 8, 28, 29, 30, 36, 37, 38, 39, 47, 57, 58, 59, 60, 61, 72, 73, 74, 75, 76, 77, 84, 85, 86, 87, 102, 103, 112, 113, 114, 120, 121, 228, 229, 230, 231, 232, 233};
        // The codes must stay in ascending order for the halving to work. Tracing id 57: the first
        // middle is index 18 (75), so hi becomes 18; the second is index 9 (47), so lo becomes 9;
        // the scan from 9 then finds 57 at index 10.
        int lo = 0, hi = codes.length - 1, mid;
        for (int pass = 1; pass < 3; pass++) {
            mid = (lo + hi) / 2;
            if (id == codes[mid]) {
                return true;
            }
            if (codes[mid] > id) {
                hi = mid;
            } else {
                lo = mid;
            }
        }
        // Callers use the answer differently: updateProjectiles lets a shot pass a listed id of 36
        // or more, and pickBestDirection refuses to count a listed id below 36 as open.
        for (; lo <= hi; lo++) {
            if (id == codes[lo]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Steps the player one move along a zone path toward goalNode. In the goal zone it heads
     * straight for goalX/goalY. Otherwise it searches once for a path of zones, then walks
     * waypoints on the shared zone edges. It returns without moving when the player is in no zone,
     * already stands on the waypoint, is blocked by an entity, or no way reaches the goal zone.
     */
    private final void planPath() {
        // The zone is looked up on every call, so the search below always starts from where the
        // player stands now.
        currentNode = findZone(playerX, playerY);
        if (currentNode == -1) {
            return;
        }
        if (goalNode == currentNode) {
            waypointX = goalX;
            waypointY = goalY;
        } else {
            boolean flag = false;
            // depth-first search over the zones until the goal zone is reached
            search:
            while (!pathFound) {
                // Depth 0 seeds the path with the start zone and marks each exit it has (columns
                // 4, 6, 8 and 10 not -1) as worth a try.
                if (depth == 0) {
                    pathNodes[depth] = (short) currentNode;
                    for (int k = 0; k < 4; k++) {
                        if (zones[currentNode][4 + k * 2] != -1) {
                            branchCounts[depth][k] = 1;
                        }
                    }
                    depth++;
                } else {
                    // Exits are tried in the order left, top, right, bottom. An exit whose counter
                    // is still 0 or more is taken and its counter lowered, and the zone it leads
                    // to is found by probing 8 pixels past the exit point.
                    for (int i = 0; i < 4; i++) {
                        if (branchCounts[depth - 1][i] >= 0) {
                            branchCounts[depth - 1][i]--;
                            currentNode = findZone(zones[pathNodes[depth - 1]][4 + i * 2] + (i % 2 != 0 ? 0 : i > 0 ? 8 : -8),
                                    zones[pathNodes[depth - 1]][5 + i * 2] + (i % 2 == 0 ? 0 : i > 1 ? 8 : -8));
                            flag = false;
                            // A zone already on the path is not entered again, which keeps the
                            // search from looping between neighbouring zones.
                            for (int j = 0; j < depth; j++) {
                                if (currentNode == pathNodes[j]) {
                                    flag = true;
                                    break;
                                }
                            }
                            if (flag) {
                                branchCounts[depth - 1][i]--;
                                continue;
                            }
                            pathNodes[depth] = (short) currentNode;
                            // Reaching the goal zone starts the walk from the player's own
                            // position, so the 3-pixel test below passes at once and sets the
                            // waypoint at the first exit.
                            if (currentNode == goalNode) {
                                pathFound = true;
                                hopIndex = 0;
                                waypointX = playerX;
                                waypointY = playerY;
                                continue search;
                            }
                            // A zone whose column 12 is 1 can end a path but is never passed
                            // through.
                            if (zones[currentNode][12] == 1) {
                                branchCounts[depth - 1][i]--;
                                continue search;
                            }
                            // Otherwise the new zone's exits become the next level of the search.
                            for (int l = 0; l < 4; l++) {
                                if (zones[currentNode][4 + l * 2] != -1) {
                                    branchCounts[depth][l] = 1;
                                }
                            }

                            depth++;
                            continue search;
                        }
                        // The bottom exit is the last one checked, so when it is not taken either,
                        // this level has no exit left to try.
                        if (i == 3) {
                            // dead end: step back; back at the start zone every way has been
                            // tried, so the goal cannot be reached and the walk ends where it is
                            pathNodes[depth] = -1;
                            depth--;
                            if (depth == 0) {
                                playerMode = 2;
                                goalX = playerX;
                                goalY = playerY;
                                return;
                            }
                        }
                    }

                }
            }
            // Moves to the next waypoint once within 3 pixels of the current one. hopIndex
            // indexes the hop being crossed, from pathNodes[hopIndex] into pathNodes[hopIndex +
            // 1].
            if (Math.abs(waypointX - playerX) <= 3 && Math.abs(waypointY - playerY) <= 3) {
                // Entry 0 of this zone equals entry 2 of the next, so the hop leaves through exit
                // 0 at (entry 4, entry 5). A spot 32 pixels above or below that exit counts as
                // open when tileAt is below 36 and no obstacle sits there, either in the neighbour
                // zone or in zone 0.
                if (zones[pathNodes[hopIndex]][0] == zones[pathNodes[hopIndex + 1]][2]) {
                    int upFree = 0;
                    int downFree = 0;
                    int zone = findZone(zones[pathNodes[hopIndex]][4] - 8, zones[pathNodes[hopIndex]][5]);
                    if (tileAt(0, 0, zones[pathNodes[hopIndex]][4], zones[pathNodes[hopIndex]][5] - 32) < 36) {
                        if (findObstacle(zones[pathNodes[hopIndex]][4], zones[pathNodes[hopIndex]][5] - 32, zone) == -1) {
                            if (findObstacle(zones[pathNodes[hopIndex]][4], zones[pathNodes[hopIndex]][5] - 32, 0) == -1) {
                                upFree = 1;
                            }
                        }
                    }
                    if (tileAt(0, 0, zones[pathNodes[hopIndex]][4], zones[pathNodes[hopIndex]][5] + 32) < 36) {
                        if (findObstacle(zones[pathNodes[hopIndex]][4], zones[pathNodes[hopIndex]][5] + 32, zone) == -1) {
                            if (findObstacle(zones[pathNodes[hopIndex]][4], zones[pathNodes[hopIndex]][5] + 32, 0) == -1) {
                                downFree = 1;
                            }
                        }
                    }
                    // The 32-pixel detour is used only when the player is more than 16 pixels off
                    // the exit on that side. For example, with the exit at y 100, the player at y
                    // 70 and the upper spot open, 70 < 84, so the waypoint y becomes 68, and its x
                    // is 8 pixels left of the exit.
                    if (upFree != 0 && playerY < zones[pathNodes[hopIndex]][5] - 16) {
                        waypointY = zones[pathNodes[hopIndex]][5] - 32;
                    } else if (downFree != 0 && playerY > zones[pathNodes[hopIndex]][5] + 16) {
                        waypointY = zones[pathNodes[hopIndex]][5] + 32;
                    } else {
                        waypointY = zones[pathNodes[hopIndex]][5];
                    }
                    waypointX = zones[pathNodes[hopIndex]][4] - 8;
                } else if (zones[pathNodes[hopIndex]][2] == zones[pathNodes[hopIndex + 1]][0]) {
                    int upFree = 0;
                    int downFree = 0;
                    int zone = findZone(zones[pathNodes[hopIndex]][8] + 8, zones[pathNodes[hopIndex]][9]);
                    if (tileAt(0, 0, zones[pathNodes[hopIndex]][8], zones[pathNodes[hopIndex]][9] - 32) < 36) {
                        if (findObstacle(zones[pathNodes[hopIndex]][8], zones[pathNodes[hopIndex]][9] - 32, zone) == -1) {
                            if (findObstacle(zones[pathNodes[hopIndex]][8], zones[pathNodes[hopIndex]][9] - 32, 0) == -1) {
                                upFree = 1;
                            }
                        }
                    }
                    if (tileAt(0, 0, zones[pathNodes[hopIndex]][8], zones[pathNodes[hopIndex]][9] + 32) < 36) {
                        if (findObstacle(zones[pathNodes[hopIndex]][8], zones[pathNodes[hopIndex]][9] + 32, zone) == -1) {
                            if (findObstacle(zones[pathNodes[hopIndex]][8], zones[pathNodes[hopIndex]][9] + 32, 0) == -1) {
                                downFree = 1;
                            }
                        }
                    }
                    if (upFree != 0 && playerY < zones[pathNodes[hopIndex]][9] - 16) {
                        waypointY = zones[pathNodes[hopIndex]][9] - 32;
                    } else if (downFree != 0 && playerY > zones[pathNodes[hopIndex]][9] + 16) {
                        waypointY = zones[pathNodes[hopIndex]][9] + 32;
                    } else {
                        waypointY = zones[pathNodes[hopIndex]][9];
                    }
                    waypointX = zones[pathNodes[hopIndex]][8] + 8;
                } else if (zones[pathNodes[hopIndex]][1] == zones[pathNodes[hopIndex + 1]][3]) {
                    int leftFree = 0;
                    int rightFree = 0;
                    int zone = findZone(zones[pathNodes[hopIndex]][6], zones[pathNodes[hopIndex]][7] - 8);
                    if (tileAt(0, 0, zones[pathNodes[hopIndex]][6] - 32, zones[pathNodes[hopIndex]][7]) < 36) {
                        if (findObstacle(zones[pathNodes[hopIndex]][6] - 32, zones[pathNodes[hopIndex]][7], zone) == -1) {
                            if (findObstacle(zones[pathNodes[hopIndex]][6] - 32, zones[pathNodes[hopIndex]][7], 0) == -1) {
                                leftFree = 1;
                            }
                        }
                    }
                    if (tileAt(0, 0, zones[pathNodes[hopIndex]][6] + 32, zones[pathNodes[hopIndex]][7]) < 36) {
                        if (findObstacle(zones[pathNodes[hopIndex]][6] + 32, zones[pathNodes[hopIndex]][7], zone) == -1) {
                            if (findObstacle(zones[pathNodes[hopIndex]][6] + 32, zones[pathNodes[hopIndex]][7], 0) == -1) {
                                rightFree = 1;
                            }
                        }
                    }
                    if (leftFree != 0 && playerX < zones[pathNodes[hopIndex]][6] - 16) {
                        waypointX = zones[pathNodes[hopIndex]][6] - 32;
                    } else if (rightFree != 0 && playerX > zones[pathNodes[hopIndex]][6] + 16) {
                        waypointX = zones[pathNodes[hopIndex]][6] + 32;
                    } else {
                        waypointX = zones[pathNodes[hopIndex]][6];
                    }
                    waypointY = zones[pathNodes[hopIndex]][7] - 8;
                } else if (zones[pathNodes[hopIndex]][3] == zones[pathNodes[hopIndex + 1]][1]) {
                    int leftFree = 0;
                    int rightFree = 0;
                    int zone = findZone(zones[pathNodes[hopIndex]][10], zones[pathNodes[hopIndex]][11] + 8);
                    if (tileAt(0, 0, zones[pathNodes[hopIndex]][10] - 32, zones[pathNodes[hopIndex]][11]) < 36) {
                        if (findObstacle(zones[pathNodes[hopIndex]][10] - 32, zones[pathNodes[hopIndex]][11], zone) == -1) {
                            if (findObstacle(zones[pathNodes[hopIndex]][10] - 32, zones[pathNodes[hopIndex]][11], 0) == -1) {
                                leftFree = 1;
                            }
                        }
                    }
                    if (tileAt(0, 0, zones[pathNodes[hopIndex]][10] + 32, zones[pathNodes[hopIndex]][11]) < 36) {
                        if (findObstacle(zones[pathNodes[hopIndex]][10] + 32, zones[pathNodes[hopIndex]][11], zone) == -1) {
                            if (findObstacle(zones[pathNodes[hopIndex]][10] + 32, zones[pathNodes[hopIndex]][11], 0) == -1) {
                                rightFree = 1;
                            }
                        }
                    }
                    if (leftFree != 0 && playerX < zones[pathNodes[hopIndex]][10] - 16) {
                        waypointX = zones[pathNodes[hopIndex]][10] - 32;
                    } else if (rightFree != 0 && playerX > zones[pathNodes[hopIndex]][10] + 16) {
                        waypointX = zones[pathNodes[hopIndex]][10] + 32;
                    } else {
                        waypointX = zones[pathNodes[hopIndex]][10];
                    }
                    waypointY = zones[pathNodes[hopIndex]][11] + 8;
                }
                // hopIndex stops at depth, so the last waypoint computed is kept once the path is
                // used up.
                if (hopIndex < depth) {
                    hopIndex++;
                }
            }
        }
        // From here a heading toward the waypoint is chosen and one step is taken; a dx and dy of
        // 0 mean the player already stands on the waypoint.
        int dx = waypointX - playerX;
        int dy = waypointY - playerY;
        if (dx == 0 && dy == 0) {
            return;
        }
        // Within 16 pixels on both axes, the dominant axis is latched in latchedAxis (1 for x, 0
        // for y). It is kept until the waypoint is farther than 16 again, which stops the heading
        // flipping between axes as the gap shrinks.
        if (Math.abs(dx) <= 16 && Math.abs(dy) <= 16) {
            if (latchedAxis == -1) {
                latchedAxis = Math.abs(dx) > Math.abs(dy) ? 1 : 0;
            }
            // Once an axis is latched, a lead of more than 2 pixels on it gives a straight heading
            // along whichever axis is more than 4 pixels off; otherwise the signs give a diagonal.
            // For example, dx 12 and dy 3 latched on x give 6.
            if (latchedAxis == 1) {
                if (Math.abs(dx) - Math.abs(dy) > 2) {
                    if (dx > 4) {
                        direction = 6;
                    } else if (dx < -4) {
                        direction = 2;
                    } else if (dy > 4) {
                        direction = 0;
                    } else if (dy < -4) {
                        direction = 4;
                    }
                } else if (dx > 0 && dy < 0) {
                    direction = 5;
                } else if (dx > 0 && dy > 0) {
                    direction = 7;
                } else if (dx < 0 && dy > 0) {
                    direction = 1;
                } else if (dx < 0 && dy < 0) {
                    direction = 3;
                }
            } else if (latchedAxis == 0) {
                if (Math.abs(dy) - Math.abs(dx) > 2) {
                    if (dy > 4) {
                        direction = 0;
                    } else if (dy < -4) {
                        direction = 4;
                    } else if (dx > 4) {
                        direction = 6;
                    } else if (dx < -4) {
                        direction = 2;
                    }
                } else if (dx > 0 && dy < 0) {
                    direction = 5;
                } else if (dx > 0 && dy > 0) {
                    direction = 7;
                } else if (dx < 0 && dy > 0) {
                    direction = 1;
                } else if (dx < 0 && dy < 0) {
                    direction = 3;
                }
            } else if (latchedAxis == -1) {
                if (dx > 0 && dy < 0) {
                    direction = 5;
                } else if (dx > 0 && dy > 0) {
                    direction = 7;
                } else if (dx < 0 && dy > 0) {
                    direction = 1;
                } else if (dx < 0 && dy < 0) {
                    direction = 3;
                }
            }
        } else {
            // Far from the waypoint the quadrant decides: a straight heading when the other axis
            // is within 16 pixels, a diagonal otherwise. For example, dx 40 and dy -10 give 6,
            // while dx 40 and dy -30 give 5.
            latchedAxis = -1;
            if (dx >= 0 && dy <= 0) {
                if (Math.abs(dy) <= 16 && dx > 16) {
                    direction = 6;
                } else if (dx <= 16 && Math.abs(dy) > 16) {
                    direction = 4;
                } else {
                    direction = 5;
                }
            } else if (dx >= 0 && dy >= 0) {
                if (dy <= 16 && dx > 16) {
                    direction = 6;
                } else if (dx <= 16 && dy > 16) {
                    direction = 0;
                } else {
                    direction = 7;
                }
            } else if (dx <= 0 && dy >= 0) {
                if (dy <= 16 && Math.abs(dx) > 16) {
                    direction = 2;
                } else if (Math.abs(dx) <= 16 && dy > 16) {
                    direction = 0;
                } else {
                    direction = 1;
                }
            } else if (dx <= 0 && dy <= 0) {
                if (Math.abs(dy) <= 16 && Math.abs(dx) > 16) {
                    direction = 2;
                } else if (Math.abs(dx) <= 16 && Math.abs(dy) > 16) {
                    direction = 4;
                } else {
                    direction = 3;
                }
            }
        }

        int baseZone = 0;

        short nextX, nextY;
        int baseObstacle;
        // Probes the point one step ahead: 3 pixels on a straight heading, 2 pixels per axis on a
        // diagonal.
        if (direction % 2 == 0) {
            nextX = (short) (playerX + dirDx[direction] * 3);
            nextY = (short) (playerY + dirDy[direction] * 3);
        } else {
            nextX = (short) (playerX + dirDx[direction] * 2);
            nextY = (short) (playerY + dirDy[direction] * 2);
        }
        // Zone 0 obstacles are checked first, and an obstacle in the probe's own zone second, so
        // the latter wins when both apply. Either one turns the heading along the obstacle edge
        // through getNearbyDirection, and the step below uses the turned heading without a new
        // probe.
        if ((baseObstacle = findObstacle(nextX, nextY, baseZone)) != -1) {
            direction = getNearbyDirection(baseZone, baseObstacle, nextX, nextY);
        }
        int nextZone = findZone(nextX, nextY);
        zoneObstacle = findObstacle(nextX, nextY, nextZone);
        if (zoneObstacle != -1) {
            direction = getNearbyDirection(nextZone, zoneObstacle, nextX, nextY);
        }
        // stop when the next step would run into an entity
        for (int e = 0; e < entities.length; e++) {
            // Entities of type 12 or 19 never block. A hit inside the ±10 box sets playerMode to 2
            // and stores the blocked probe point in goalX/goalY, then returns without moving.
            // pathFound stays set.
            if (entities[e][3] != 12 && entities[e][3] != 19
                    && nextX > entities[e][1] - 10 && nextX < entities[e][1] + 10 && nextY > entities[e][2] - 10 && nextY < entities[e][2] + 10) {
                playerMode = 2;
                goalX = nextX;
                goalY = nextY;
                return;
            }
        }
        if (direction % 2 == 0) {
            // The player always moves. viewY moves with it only once playerY - viewY has reached
            // viewTilesHigh << 2 in the direction of travel, e.g. 80 pixels when viewTilesHigh is
            // 20.
            if (dirDy[direction] > 0 && playerY - viewY < viewTilesHigh << 2 || (dirDy[direction] < 0 && playerY - viewY > viewTilesHigh << 2)) {
                playerY += dirDy[direction] * 3;
            } else {
                playerY += dirDy[direction] * 3;
                viewY += dirDy[direction] * 3;
            }
            // Same follow rule for viewX, using viewTilesWide << 2.
            if (dirDx[direction] > 0 && playerX - viewX < viewTilesWide << 2 || (dirDx[direction] < 0 && playerX - viewX > viewTilesWide << 2)) {
                playerX += dirDx[direction] * 3;
            } else {
                playerX += dirDx[direction] * 3;
                viewX += dirDx[direction] * 3;
            }
        } else if (direction % 2 == 1) {
            if (dirDy[direction] > 0 && playerY - viewY < viewTilesHigh << 2 || (dirDy[direction] < 0 && playerY - viewY > viewTilesHigh << 2)) {
                playerY += dirDy[direction] * 2;
            } else {
                playerY += dirDy[direction] * 2;
                viewY += dirDy[direction] * 2;
            }
            if (dirDx[direction] > 0 && playerX - viewX < viewTilesWide << 2 || (dirDx[direction] < 0 && playerX - viewX > viewTilesWide << 2)) {
                playerX += dirDx[direction] * 2;
            } else {
                playerX += dirDx[direction] * 2;
                viewX += dirDx[direction] * 2;
            }
        }
        // cursorX is kept between viewX and viewX + (viewTilesWide << 3), a 160-pixel span when
        // viewTilesWide is 20. cursorY is kept between viewY and viewY + ((viewTilesHigh - 3) <<
        // 3).
        if (cursorX < viewX) {
            cursorX = viewX;
        } else if (cursorX - viewX > viewTilesWide << 3) {
            cursorX = (short) (viewX + (viewTilesWide << 3));
        }
        if (cursorY < viewY) {
            cursorY = viewY;
        } else if (cursorY - viewY > (viewTilesHigh - 3) << 3) {
            cursorY = (short) (viewY + ((viewTilesHigh - 3) << 3));
        }
        // Because frameTicks rises once per play frame, animFrame moves every second frame and
        // wraps from 6 back to 0.
        if (frameTicks % 2 == 0) {
            animFrame = (byte) (animFrame >= 6 ? 0 : animFrame + 1);
        }
    }

    /**
     * Picks a heading along an obstacle rectangle (x1, y1, x2, y2 in entries 0 to 3) when (x, y)
     * lies within 3 pixels of one of its edges and the target is on the far side of that edge.
     * Entries 4 to 7 equal to -1 rule out the matching turn.
     */
    private static byte edgeDirection(int zone, int index, int x, int y, int toX, int toY) {
        // Worked case: a box from x 100 to 140 and y 50 to 90, point (101, 60), target (150, 80).
        // The left band matches because the target is right of x 100. With slots 4 and 7 both set,
        // 80 - 50 = 30 exceeds (90 - 50) >> 1 = 20, so the heading is 0 (down).
        byte heading = 0;
        if (x >= obstacles[zone][index][0] && x <= obstacles[zone][index][0] + 3 && y >= obstacles[zone][index][1] - 3 && y <= obstacles[zone][index][3] + 3 && toX > obstacles[zone][index][0]) {
            if (obstacles[zone][index][4] != -1 && obstacles[zone][index][7] == -1) {
                heading = 4;
            } else if (obstacles[zone][index][4] == -1 && obstacles[zone][index][7] != -1) {
                heading = 0;
            } else if (toY - obstacles[zone][index][1] >= 0 && toY - obstacles[zone][index][1] > obstacles[zone][index][3] - obstacles[zone][index][1] >> 1) {
                heading = 0;
            } else {
                heading = 4;
            }
        } else if (x >= obstacles[zone][index][2] - 3 && x <= obstacles[zone][index][2] && y >= obstacles[zone][index][1] - 3 && y <= obstacles[zone][index][3] + 3 && toX < obstacles[zone][index][2]) {
            if (obstacles[zone][index][5] != -1 && obstacles[zone][index][6] == -1) {
                heading = 4;
            } else if (obstacles[zone][index][5] == -1 && obstacles[zone][index][6] != -1) {
                heading = 0;
            } else if (toY - obstacles[zone][index][1] >= 0 && toY - obstacles[zone][index][1] > obstacles[zone][index][3] - obstacles[zone][index][1] >> 1) {
                heading = 0;
            } else {
                heading = 4;
            }
        } else if (y >= obstacles[zone][index][1] && y <= obstacles[zone][index][1] + 3 && x >= obstacles[zone][index][0] - 3 && x <= obstacles[zone][index][2] + 3 && toY > obstacles[zone][index][1]) {
            if (obstacles[zone][index][4] != -1 && obstacles[zone][index][5] == -1) {
                heading = 2;
            } else if (obstacles[zone][index][4] != -1 || obstacles[zone][index][5] == -1) {
                if (toX - obstacles[zone][index][0] >= 0 && toX - obstacles[zone][index][0] > obstacles[zone][index][2] - obstacles[zone][index][0] >> 1) {
                    heading = 6;
                } else {
                    heading = 2;
                }
            } else {
                heading = 6;
            }
        } else if (y >= obstacles[zone][index][3] - 3 && y <= obstacles[zone][index][3] && x >= obstacles[zone][index][0] - 3 && x <= obstacles[zone][index][2] + 3 && toY < obstacles[zone][index][3]) {
            if (obstacles[zone][index][6] != -1 && obstacles[zone][index][7] == -1) {
                heading = 6;
            } else if (obstacles[zone][index][6] == -1 && obstacles[zone][index][7] != -1) {
                heading = 2;
            } else if (toX - obstacles[zone][index][0] >= 0 && toX - obstacles[zone][index][0] > obstacles[zone][index][2] - obstacles[zone][index][0] >> 1) {
                heading = 6;
            } else {
                heading = 2;
            }
        }
        // With no band matched the result stays 0, which is also the down heading.
        return heading;
    }

    /**
     * Like the far-range rule in planPath, but with an 8-pixel band. dx 20 and dy -5 give 6
     * (right), dx 5 and dy -20 give 4 (up), and dx 10 and dy -10 give 5. A zero offset falls in
     * the first quadrant and also gives 5.
     */
    private static byte deltaDirection(int dx, int dy) {
        if (dx >= 0 && dy <= 0) {
            if (Math.abs(dy) <= 8 && dx >= 8) {
                return 6;
            } else if (dx <= 8 && Math.abs(dy) >= 8) {
                return 4;
            } else {
                return 5;
            }
        } else if (dx >= 0 && dy >= 0) {
            if (dy <= 8 && dx >= 8) {
                return 6;
            } else if (dx <= 8 && dy >= 8) {
                return 0;
            } else {
                return 7;
            }
        } else if (dx <= 0 && dy >= 0) {
            if (dy <= 8 && Math.abs(dx) >= 8) {
                return 2;
            } else if (Math.abs(dx) <= 8 && dy >= 8) {
                return 0;
            } else {
                return 1;
            }
        } else if (dx <= 0 && dy <= 0) {
            if (Math.abs(dy) <= 8 && Math.abs(dx) >= 8) {
                return 2;
            } else if (Math.abs(dx) <= 8 && Math.abs(dy) >= 8) {
                return 4;
            } else {
                return 3;
            }
        } else {
            return 0;
        }
    }

/**
 * Tests where point (x, y) lies against the box of obstacle i in zone idx, whose bounds x0,
 * y0, x1, y1 sit in slots 0 to 3. Near the left or right edge it gives 4 or 0, near the top or
 * bottom edge 2 or 6. Each edge band is 4 units deep inside the box and reaches 3 units past the
 * edge's ends. The waypoint must be strictly on the inner side of that edge. Only the first
 * matching band counts, and 0 is also the result when no band matches.
 */
private final byte getNearbyDirection(int idx, int i, int x,int y){

    byte heading = 0;
    if( x >= obstacles[idx][i][0] && x <=  obstacles[idx][i][0]+3
            && y >= obstacles[idx][i][1] - 3 && y <= obstacles[idx][i][3] + 3
            && waypointX > obstacles[idx][i][0] ){

        // The shift binds tighter than <= but looser than -, so the waypoint is tested against half
        // the box height. With y0 = 10 and y1 = 30, a waypointY of 20 or less picks 4 and a larger
        // one picks 0. When exactly one of slots 4 and 7 is -1, the result is decided by those
        // slots alone.
        heading = (byte)((obstacles[idx][i][4] != -1 && obstacles[idx][i][7] == -1)?4:((obstacles[idx][i][4] == -1 && obstacles[idx][i][7] != -1)?0:(waypointY - obstacles[idx][i][1] < 0 ||  ( waypointY - obstacles[idx][i][1] <=  obstacles[idx][i][3] - obstacles[idx][i][1]>>1 )?4:0)));

    }else
    	if( x >= obstacles[idx][i][2] - 3 && x <=  obstacles[idx][i][2]
    	        && y >= obstacles[idx][i][1] - 3 && y <= obstacles[idx][i][3] + 3
    	        && waypointX < obstacles[idx][i][2] ){

    		// Right band: slots 5 and 6 take the part that slots 4 and 7 play on the left, and the
    		// waypoint must be left of x1.
    		heading = (byte)((obstacles[idx][i][5] != -1 && obstacles[idx][i][6] == -1)?4:((obstacles[idx][i][5] == -1 && obstacles[idx][i][6] != -1)?0:(waypointY - obstacles[idx][i][1] < 0 || ( waypointY - obstacles[idx][i][1] <=  obstacles[idx][i][3] - obstacles[idx][i][1]>>1 )) ?4:0));

    	}else
    		if( y >= obstacles[idx][i][1] && y <=  obstacles[idx][i][1]+3
    		        && x >= obstacles[idx][i][0] - 3 && x <= obstacles[idx][i][2] + 3
    		        && waypointY > obstacles[idx][i][1] ){

    			// Top band: slot 4 set alone gives 2 (left) and slot 5 set alone gives 6 (right).
    			// Otherwise a waypoint left of the box or in its left half gives 2.
    			heading = (byte)((obstacles[idx][i][4] != -1 && obstacles[idx][i][5] == -1)?2:((obstacles[idx][i][4] == -1 && obstacles[idx][i][5] != -1)?6:(waypointX - obstacles[idx][i][0] < 0 ||  ( waypointX - obstacles[idx][i][0] <=  obstacles[idx][i][2] - obstacles[idx][i][0]>>1 )?2:6)));

    		}else
    			if( y >= obstacles[idx][i][3] - 3 && y <=  obstacles[idx][i][3]
    			        && x >= obstacles[idx][i][0] - 3 && x <= obstacles[idx][i][2] + 3
    			        && waypointY < obstacles[idx][i][3] ){

    				// Bottom band: slot 6 set alone gives 6, slot 7 set alone gives 2, and
    				// otherwise the same half-width test applies.
    				heading = (byte)((obstacles[idx][i][6] != -1 && obstacles[idx][i][7] == -1)?6:((obstacles[idx][i][6] == -1 && obstacles[idx][i][7] != -1)?2:(waypointX - obstacles[idx][i][0] < 0 ||  ( waypointX - obstacles[idx][i][0] <=  obstacles[idx][i][2] - obstacles[idx][i][0]>>1 ) )?2:6));

    			}

return heading;

}



/**
 * Finds where score ranks among the five scores, kept in descending order. Entries from that rank
 * down shift one place, the last one drops off, and the rank is stored in highScoreIndex.
 * Returns 1 in that case, and 0 for a zero score or one that beats none. A tie ranks below the
 * existing entry. With scores 50, 40, 30, 20, 10 and a score of 35, the rank is 2.
 */
private static byte insertScore(){

	if(score==0)return 0;
	
	for(byte i=0;i<5;i++ ){
	if(scores[i]<score && score!=0){
	
		 byte j = 4;
		 // Copies from the bottom up so each entry moves before the one above overwrites it. The
		 // old last entry is lost, and slot i still holds its previous name and score when this
		 // returns.
		 while(j>i){
		 		
				scores[j] = scores[j-1];
				highScoreNames[j] = highScoreNames[j-1];
				j--;
		}

						highScoreIndex = i;
				return 1;
		
		}
		
	}

	return 0;
}



/**
 * Reads record 1 of "scores": five pairs of a UTF name and a short score, the layout saveScores
 * writes. Any failure, a missing store included, is swallowed and leaves the defaults or the pairs
 * read so far.
 */
private final void loadScores(){
	
	ByteArrayInputStream bais = null;
	
	 try {
	                                      
	  RecordStore rs = RecordStore.openRecordStore("scores",true);
	    
	      if (rs.getNumRecords() > 0) {
	    	  
	    	  byte[] record = rs.getRecord(1);
	    	  if (record != null) {
	    	  
	                bais = new ByteArrayInputStream(record);
	                
	                     input = new DataInputStream(bais);
	                     
	                     byte i = 0; 
	                     do{
	                     	
	                     	 highScoreNames[i] = input.readUTF();
	                         scores[i] = input.readShort();
	                         
	                     }while(++i<5);

	    	  }
	                    
	       input.close();
	       bais.close();
	      }
	     
			rs.closeRecordStore();
			
	}catch(Exception e){
		
	}
	
}



/**
 * Packs the five name and score pairs into one byte array stored as the store's only record. The
 * first save adds it, making it record 1, and later saves overwrite record 1. Errors are
 * swallowed, so a failed save leaves the previous record in place.
 */
public static void saveScores(){

			     ByteArrayOutputStream baos =null;
			      DataOutputStream dos=null;

			    try {
			
			      baos = new ByteArrayOutputStream();
			                            dos = new DataOutputStream(baos);
			                            
			                            byte i = 0;
                            do{
                            	
                            	dos.writeUTF(highScoreNames[i]);
                                dos.writeShort(scores[i]);
                                
                            }while(++i<5);
			                            
			  final byte[] buff =   baos.toByteArray();
			                                            
			                                    RecordStore rs = RecordStore.openRecordStore("scores",true);
			                                    
			       if(rs.getNumRecords()==0){
			    	   
			                   rs.addRecord(buff, 0, buff.length);
			      }
			       else{
			    	   
			                 rs.setRecord(1 ,buff, 0, buff.length);
			                  
			      }	                                         
			    
			  rs.closeRecordStore();
			  
			   dos.close();
			baos.close();                          

}catch(Exception e){}

}



/**
 * Settings need two records, difficulty in record 1 and unlockedLevels in record 2. With fewer
 * records nothing is read.
 */
private static void loadSettings(){
    try {

RecordStore rs = RecordStore.openRecordStore("S",true);

    // Only the first byte of each record is read.
    if(rs.getNumRecords() >= 2)
    {
        byte difficultyRecord[] = rs.getRecord(1);
        byte levelsRecord[] = rs.getRecord(2);
        difficulty = difficultyRecord[0];
        unlockedLevels = levelsRecord[0];
    }
    rs.closeRecordStore();

}catch(Exception e) {}

}


public static void saveSettings(){
    try {

RecordStore rs   = RecordStore.openRecordStore("S",true);
    // Each setting is a single byte in its own record.
    final byte difficultyRecord[] = {
        difficulty
    };
    final byte levelsRecord[] = {
        unlockedLevels
    };

    // Adding in this order makes difficulty record 1 and unlockedLevels record 2, as loadSettings
    // expects.
    if(rs.getNumRecords() == 0)
    {
        rs.addRecord(difficultyRecord, 0, difficultyRecord.length);
        rs.addRecord(levelsRecord, 0, levelsRecord.length);
    } else
    {
        rs.setRecord(1, difficultyRecord, 0, difficultyRecord.length);
        rs.setRecord(2, levelsRecord, 0, levelsRecord.length);
    }

    rs.closeRecordStore();

}catch(Exception e)
{
}

}



// queue of 16 slots of 7 values each, addressed through freeSlots
private final void initQueue(){

    // The two counters start equal, so nothing is pending and all 16 rows are free, with slot k
    // holding row k.
    projectiles = new int[16][7];
    freeSlots = new byte[16];
    enqueuedCount = 0;
    freeSlotCount = 0;
    for(int i = 0; i < 16; i++){
        freeSlots[i] = (byte) i;
    }
}



/**
 * Adds an entry only while fewer than 16 are pending past freeSlotCount. When the queue is full the
 * entry is dropped silently and activeProjectiles is not bumped.
 */
private void enqueue(int kind, int direction, int x, int y, int dx, int dy, int value){

    // For example, after 20 adds and 6 releases, 14 shots are pending and two more fit.
    if(enqueuedCount < freeSlotCount + 16){

        // The & 0xf wraps the write count into the 16 slots, and freeSlots maps that position to a
        // row of projectiles.
        int[] slot = projectiles[freeSlots[enqueuedCount++ & 0xf]];
        slot[0] = kind;
        slot[1] = direction;
        slot[2] = x;
        slot[3] = y;

        // odd directions advance y by 2*dy, the others x by 2*dx
        if(direction != 1 && direction != 3 && direction != 5 && direction != 7){
            slot[2] += 2 * dx;
        }else{
            slot[3] += 2 * dy;
        }

        // dx and dy are per-frame steps in 1/256 pixel, matching the fixed-point position that
        // updateProjectiles shifts right by 8 to get pixels.
        slot[4] = dx;
        slot[5] = dy;
        slot[6] = value;

        activeProjectiles++;
    }
}



/**
 * Turns an offset into a heading 0 to 7: straight when one axis is at least twice the other,
 * diagonal otherwise. Examples: (10, -3) gives 6, (10, -6) gives 5, (0, 5) gives 0, and (0, 0)
 * gives 4.
 */
private static int directionOf(int dx, int dy){

    int dir = 0;

    if(dx == 0){
        dir = dy > 0 ? 0 : 4;
    }else if(dy == 0){
        dir = dx > 0 ? 6 : 2;
    }else if(dx > 0 && dy < 0){
        dir = Math.abs(dy) >= 2 * dx ? 4 : dx >= 2 * Math.abs(dy) ? 6 : 5;
    }else if(dx > 0 && dy > 0){
        dir = dy >= 2 * dx ? 0 : dx >= 2 * dy ? 6 : 7;
    }else if(dx < 0 && dy > 0){
        dir = dy >= 2 * Math.abs(dx) ? 0 : Math.abs(dx) >= 2 * dy ? 2 : 1;
    }else if(dx < 0 && dy < 0){
        dir = Math.abs(dy) >= 2 * Math.abs(dx) ? 4 : Math.abs(dx) >= 2 * Math.abs(dy) ? 2 : 3;
    }

    return dir;
}



    /**
     * Reads /dat plus the stage number in a fixed order: level strings, zoneCount zones of 15
     * shorts, each zone's obstacles, portals, the object table, tile objects of 6 shorts, then
     * entities of 15 shorts. Any exception is swallowed, so tables after the failure point are not
     * built.
     */
    private void loadLevelData(){

    	    try{
    	    	
    	          	input = new DataInputStream(getClass().getResourceAsStream("/dat"+stage));
    	        	
    	        	 int id;
    	        			
    	        			// The string count is the last offset listed for this stage in
    	        			// GameCanvas.CUTSCENE_PAGES.
    	        			levelStrings = new String[GameCanvas.CUTSCENE_PAGES[stage][GameCanvas.CUTSCENE_PAGES[stage].length-1]];

    		        		   for(int i = 0; i < levelStrings.length; i++){
    		        			   
    		        			    levelStrings[i] = input.readUTF();

    		        		   }

    				   // zoneCount is a signed byte, so a level can hold at most 127 zones.
    				   zoneCount = input.readByte();
    				   
    				   zones = new short[zoneCount][];
    				   
    				   // branchCounts and pathNodes get one row per zone, since a search path
    				   // holds each zone at most once.
    				   branchCounts = new short[zoneCount][4];
    				   pathNodes = new short[zoneCount];
    				   // Beyond the box in columns 0 to 3, planPath never passes through a zone
    				   // whose column 12 is 1, and a column 13 of -1 makes everything in that zone
    				   // unselectable.
    				   for (int i = 0; i < zones.length; i++) {
    		                zones[i] = new short[15];
    		                
    		                for (int j = 0; j < 15; j++)
    		                	zones[i][j] =  input.readShort();
    		            }
    				   
	    				obstacles = new short[zoneCount][][];
	    				for (int i = 0; i < zoneCount; i++) {
	    					
	    					 // Slot 14 of each zone record holds its obstacle count. The cast to
	    					 // byte turns counts above 127 negative, and the allocation then
	    					 // fails.
	    					 obstacleCount = (byte)zones[i][14];

	    		                obstacles[i] = new short[obstacleCount][9];
	    		                
	    		                for (int j = 0; j < obstacles[i].length; j++){
	    		                	for (int k = 0; k < 9; k++)
	    		                	obstacles[i][j][k] =  input.readShort();
	    		                }

	    		            }
	    				
	    				  // -1 marks a link or state as unset, the same sentinel the obstacle slots
	    				  // use.
	    				  for(int i = 0; i < zoneCount; i++) {
	    		    				pathNodes[i] = -1; 
	    		    				 for(int j = 0; j <4; j++) {
	    				branchCounts[i][j] = -1;
	    				 }
	    				  }

		                  // Each portal row's length comes from a byte read before it, so rows
		                  // carrying cutscene steps can be longer than others.
		                  portals = new short[input.readUnsignedByte()][];
    	                for(int i = 0;i<portals.length;i++ ){
    	                	
    	                	id = input.readUnsignedByte();
    	                	portals[i] = new short[id];
    					 
    		                for(int j =0 ;j<id;j++){

    		                	portals[i][j] =  input.readShort();

    		                    }

    		               }

                                   objectTable = new byte[input.readUnsignedByte()][];
                                   for(int i = 0;i<objectTable.length;i++ ){
                                    	
                                    	// The row length is read as a signed byte, while each
                                    	// entry is stored as a short and narrowed to a byte.
                                    	id = input.readByte();
										                objectTable[i] = new byte  [id];

                                 for(int j =0 ;j<id;j++){

                                    	objectTable[i][j] =  (byte)input.readShort();

                                        }

                                    }

                                                                            // Every tile object is a fixed 6 shorts.
                                                                            tileObjects = new short[ input.readUnsignedByte()][];
	                                       for(int i = 0;i<tileObjects.length;i++ ){
	                                    	
	                                    	tileObjects[i] = new short[6];

	                                 for(int j =0 ;j<tileObjects[i].length;j++){

	                                    	tileObjects[i][j] =  input.readShort();
	                                        }
	                                    
	                                    }

	                                          // Entity rows are 15 shorts widened to ints.
	                                          entities = new int[input.readUnsignedByte()][];
	                                          for(int i = 0;i<entities.length;i++ ){
	                                           	
	                                           	entities[i]= new int[15];
	                                        				 for(int j = 0;j<entities[i].length;j++ ){
	                                            	
	                                            	entities[i][j] = input.readShort();
	                                         } 
	                                          
	    		           	                // Positions are stored in tiles and scaled to pixels
	    		           	                // here, so tile 12 becomes 96.
	    		           	                entities[i][1] <<=3;
	    		           	                entities[i][2] <<=3;
	    		           	
	                                           }
	                                          
	    		           	         input= null;

           }catch(Exception e){}

    }



   private static byte[] readBytes(DataInputStream is, int count) throws IOException {
        final byte bytes[] = new byte[count];
        is.readFully(bytes);
        return bytes;
    }



    /**
     * Frees the previous level, then loads the stage named by nextStage: sprites from /spr, the
     * tile set and its palette, the map, the level tables, and finally the stage's fixed start
     * view, player, cursor and goal. Any exception ends the load silently and leaves the remaining
     * tables null.
     */
    private final void startLevel(){
    	
    	try{
    	
    		 canvas.spriteFrames = null;

			canvas.GFX = null;

			canvas.tileMap = null;

			levelStrings = null;

			zones = null;

			branchCounts = null;

			pathNodes = null;

			obstacles= null;

			portals = null;

			objectTable = null;

			this.tileObjects = null ;

			this.entities = null;

		 // All old level arrays are released and a collection requested before any new one is
		 // allocated.
		 System.gc();
			 
			 Thread.sleep(0xfa);
    	
    	// The stage to load comes from nextStage. It is set before any read, so it stays changed
    	// even if the load below fails.
    	stage = nextStage;
    	
                   input = new DataInputStream(getClass().getResourceAsStream("/spr"));

                	        // Stage 4 loads 119 sprites and every other stage the first 79, so
                	        // sprites past 78 exist only in stage 4.
                	        final byte spriteCount = (byte)(stage==4 ?119:79 );

                	        canvas.spriteFrames = new  byte[spriteCount][];

                	        for( byte sprite = 0;sprite < spriteCount;++sprite)
                	        {

                	        	final int format = input.readUnsignedByte();
                	        	final int width = input.readUnsignedByte();
                	        	final int height = input.readUnsignedByte();

                	        	// Sprites tied to one stage are skipped elsewhere: 35, 42, 43 and
                	        	// 53 are kept only in stage 0, 39 and 54 only in stage 1, 36, 37
                	        	// and 56 only in stage 2, and 38, 40, 41 and 55 only in stage 3.
                	        	if( stage!=0 && ( sprite==0x23 || sprite==0x2a || sprite==0x2b || sprite==0x35) ){
             			       
                	        		// A sprite this stage does not use is skipped with the same
                	        		// size rule as the read below, which keeps the stream aligned.
                	        		// It keeps a one-byte array holding its format byte, so slot
                	        		// [0] stays readable.
                	        		input.skip( format == 1 ? width*height+2: width*height+5>>1  );
                	        		
                	        		 canvas.spriteFrames[ sprite ] = new byte[ 1  ];
                	        		 
                	        		 canvas.spriteFrames[sprite][0] = (byte)format  ;

                	        	}
                	        	else if( stage!=1 && ( sprite==0x27 || sprite==0x36 ) ){

                	        		 input.skip( format == 1 ? width*height+2: width*height+5>>1  );
                	        		
                	        		 canvas.spriteFrames[ sprite ] = new byte[ 1  ];
                	        		 
                	        		 canvas.spriteFrames[sprite][0] = (byte)format  ;

                	        	}
                	        	else if( stage!=2 && ( sprite==0x24 || sprite==0x25 || sprite==0x38) ){

                	        		 input.skip( format == 1 ? width*height+2: width*height+5>>1  );
                	        		
                	        		 canvas.spriteFrames[ sprite ] = new byte[ 1  ];
                	        		 
                	        		 canvas.spriteFrames[sprite][0] = (byte)format  ;

                	        	}
                	        	else if( stage!=3 && ( sprite==0x26 || sprite==0x28|| sprite==0x29 || sprite==0x37 ) ){

                	        		 input.skip( format == 1 ? width*height+2: width*height+5>>1  );
                	        		
                	        		 canvas.spriteFrames[ sprite ] = new byte[ 1  ];
                	        		 
                	        		 canvas.spriteFrames[sprite][0] = (byte)format  ;

                	        	}
                	        	else{

                                    // Stored sprites have a 3-byte header of format, width and
                                    // height before the data. A 4x3 sprite in format 1 reads 14
                                    // bytes into a 17-byte array. In format 0 it reads
                                    // (12+5)>>1 = 8 bytes into (12+11)>>1 = 11.
                                    if( format == 1 ){

                                    	canvas.spriteFrames[ sprite ] = new byte[  width*height +5 ];
                                    	
                                        input.readFully( canvas.spriteFrames[ sprite],3,width*height+2);
                                    
                                    }
                                    else{

                                    	canvas.spriteFrames[ sprite ] = new byte[  (width*height+11)>>1 ];

                                        input.readFully( canvas.spriteFrames[ sprite ],3,width*height+5>>1 );

                                    }

                                    canvas.spriteFrames[sprite][0] = (byte)format;
                	        		 canvas.spriteFrames[sprite][1] = (byte)width;
                	        		 canvas.spriteFrames[sprite][2] = (byte)height;

                	        }

                    }
                	        
                	        input = null;
                	        System.gc();
                	        
                	        // Stages 0 and 1 share tile set 1 (8512 bytes) and stages 2 to 4 use
                	        // tile set 2 (4096 bytes); each comes with a 256-entry palette in slot
                	        // 0.
                	        if( stage<=1 ){

                                input = new DataInputStream(getClass().getResourceAsStream("/til1"));
                                
                                canvas.GFX = readBytes(input, 8512);

                                    input = new DataInputStream(getClass().getResourceAsStream("/til1_p"));
                                    canvas.PALETTES[0] = readShorts(input, 256);

                            } else

                            if( stage>1 ){

                                input = new DataInputStream(getClass().getResourceAsStream("/til2"));
                                
                                canvas.GFX = readBytes(input, 64<<6);
                                
                                    input = new DataInputStream(getClass().getResourceAsStream("/til2_p"));
                                    canvas.PALETTES[0] = readShorts(input, 256);

                            }

                            input = new DataInputStream(getClass().getResourceAsStream( "/level"+stage));
                            loadMap(input);

                            input= null;
                    
                            System.gc();
                            
                            Thread.sleep(20);

                            // loadLevelData reads /dat for the same stage, so stage must already
                            // hold the new value.
                            loadLevelData();

                                // Start positions are in pixels. Setting goalX and goalY to the
                                // player's position leaves the player standing when play begins.
                                if( stage == 0 )
                                {

                                    viewX = 288;
                                    viewY = 32;
                                  
                                        playerX = 336;
                                        playerY = 112;

                                                cursorX = (short) (playerX-1);
                                                goalX = playerX;
                                                cursorY = playerY;
                                                goalY = playerY;

                                                progress = 0;

                                }
                                else if( stage == 1 ){

                                	viewX = 0;
                                	viewY = 0;
                                	
                                  playerX = 16;
                                  playerY =  72;
                                  
                                 cursorX = playerX;
                                 goalX = playerX;
                                 cursorY =  playerY;
                                 goalY = playerY;

                                }
                                else if( stage == 2 )
                                {
                                    
                                	viewX = 0;
                                	viewY = 152;
                                	
                                  playerX = 48;
                                  playerY =  256;
                                  
                                 cursorX = playerX;
                                 goalX = playerX;
                                 cursorY =  playerY;
                                 goalY = playerY;

                                }
                                else if( stage == 3 )
                                {
                                    
                                	viewX = 0;
                                	viewY = 168;
                                	
                                  playerX = 16;
                                  playerY =  232;
                                  
                                 cursorX = (short) (playerX +2);
                                 goalX = playerX;
                                 cursorY =  playerY;
                                 goalY = playerY;

                                 aimTarget = 3;

                                 wakeEntitiesFrom(0);
                                
                                }
                                else if( stage == 4 ){
                                    
                                	viewX = 168;
                                	viewY = 48;
                                	
                                  playerX = 184;
                                  playerY =  104;
                                  
                                 cursorX = playerX;
                                 goalX = playerX;
                                 cursorY =  (short) (playerY + 2*8);
                                 goalY = playerY;

                                }

                         // Per-level state is reset only after the tables are loaded: no scripted
                         // animation, full energy, the player standing, no level exit and no
                         // cutscene.
                         animationStep = -1;
                                
                         energy = 30;
                        
                            playerZone = findZone( playerX, playerY);

                                // The canvas camera moves to the start view before the first frame
                                // is drawn.
                                canvas.setCamera( viewX,  viewY );

                                playerMode = 2;

                                levelEnd = -1;
                                scriptRunning = false;

                                wakeEnd = -1;

                                inCutscene = false;

                        }catch(Exception e){
                        	
                   }

          }

	/**
	 * Updates the tile objects, queues their sprites and notes which one the
	 * cursor touches.
	 */
	private final void updateTileObjects() {
		{
			for (int h = 0; h < tileObjects.length; ++h) {
				// selectable takes column 13 of the zone the object stands in; -1 keeps the cursor
				// from picking the object.
				selectable = zones[findZone(tileObjects[h][1], tileObjects[h][2])][13];
				// A negative column 4 means the object is finished, so it is neither drawn nor
				// tested.
				if (tileObjects[h][4] >= 0) {
					switch (tileObjects[h][0]) {
					case 0:
						{
							currentSprite = 35;
							// Type 0 works over two uses. The first opens the zone 20 pixels to
							// its right for selection and moves the count to 2. At 2 it enables
							// trigger 7, steps the stage 0 animation if that is running and
							// trigger 7 has fired, and retires the object.
							if (tileObjects[h][3] == 1) {
								zones[findZone(tileObjects[h][1] + 20,
										tileObjects[h][2])][13] = 1;
								++tileObjects[h][3];
							} else if (tileObjects[h][3] == 2) {
								if (animationStep != -1 && portals[7][0] == 1)
									stepAnimation(0, viewX, viewY);
								portals[7][2] = -1;
								tileObjects[h][4] = -1;
							}
							// Type 0 is drawn once, unmirrored, and only until it is retired.
							if (tileObjects[h][3] < 2)
								this.addDrawRecord(-1024, tileObjects[h][1],
										tileObjects[h][2], currentSprite, 2, 0);
							if (this.selectable != -1
									&& rectsOverlap(cursorX, cursorY, 10, 10,
											tileObjects[h][1], tileObjects[h][2],
											canvas.spriteFrames[currentSprite][1],
											canvas.spriteFrames[currentSprite][2]) == 1) {
								touchedObject = (byte) h;
								collisionType = 1;
							}
						}
						break;
					case 5:
						{
							// sprite depends on whether the player stands on the tile
							this.currentSprite = ((playerX > tileObjects[h][1] - 7
									&& playerX < tileObjects[h][1] + 21
									&& playerY > tileObjects[h][2] - 12 && playerY < tileObjects[h][2] + 12) ? 40
									: 41);
							// A type 5 object that has been used can no longer be picked.
							if (tileObjects[h][3] != 0)
								this.selectable = -1;
						}
						break;
					case 1:
						{
							this.currentSprite = 36;
							// Type 1 opens the zone 50 pixels above it once used, then retires.
							if (tileObjects[h][3] == 1) {
								zones[findZone(tileObjects[h][1],
										tileObjects[h][2] - 50)][13] = 1;
								tileObjects[h][4] = -1;
							}
						}
						break;

					case 3:
						{
							// slides right until the step count reaches its limit
							if (tileObjects[h][3] >= 1 && tileObjects[h][3] < tileObjects[h][5]) {
								tileObjects[h][1] += 4;
								++tileObjects[h][3];
								// Example: with column 5 at 5 the object moves four times, 16
								// pixels in all. On the last step the zone 50 pixels above (column
								// 4 is 0) or below is opened.
								if (tileObjects[h][3] == tileObjects[h][5])
									zones[(tileObjects[h][4] == 0) ? findZone(
											tileObjects[h][1], tileObjects[h][2] - 50)
											: findZone(tileObjects[h][1],
													tileObjects[h][2] + 50)][13] = 1;
							}
							this.currentSprite = 38;
							// A sliding object can never be picked.
							this.selectable = -1;
						}
						break;
					case 2:
						{
							this.currentSprite = 37;
							// Type 2 can be picked only in stage 2, where using it enables trigger
							// 11.
							if (stage != 2) {
								this.selectable = -1;
							} else if (tileObjects[h][3] >= 1)
								portals[11][2] = -1;
						}
						break;
					case 4:
						{
							this.currentSprite = 39;
							// Using type 4 enables trigger 7.
							if (tileObjects[h][3] == 1)
								portals[7][2] = -1;
						}
						break;
					default:
					{
					}
					}
					// Every type except 0 and 6 is drawn twice: the sprite, then the same sprite
					// mirrored (flip 4) one pixel short of its width to the right, so the object
					// spans about twice the sprite width.
					if (tileObjects[h][0] != 0 && tileObjects[h][0] != 6) {
						this.addDrawRecord(-1024, tileObjects[h][1], tileObjects[h][2],
								currentSprite, 2, 0);
						this.addDrawRecord(-1024, tileObjects[h][1]
								+ canvas.spriteFrames[currentSprite][1] - 1,
								tileObjects[h][2], currentSprite, 2, 4);

						// A cursor over either half of a pickable object marks it for use; over an
						// unpickable one it marks the cursor blocked (type 4).
						if (this.selectable != -1
								&& (rectsOverlap(cursorX, cursorY, 10, 10,
										tileObjects[h][1], tileObjects[h][2],
										canvas.spriteFrames[currentSprite][1],
										canvas.spriteFrames[currentSprite][2]) == 1 || rectsOverlap(
										cursorX,
										cursorY,
										10,
										10,
										tileObjects[h][1]
												+ canvas.spriteFrames[currentSprite][1],
										tileObjects[h][2],
										canvas.spriteFrames[currentSprite][1],
										canvas.spriteFrames[currentSprite][2]) == 1)) {
							touchedObject = (byte) h;
							collisionType = 1;
						} else if (rectsOverlap(cursorX, cursorY, 10, 10,
								tileObjects[h][1], tileObjects[h][2],
								canvas.spriteFrames[currentSprite][1],
								canvas.spriteFrames[currentSprite][2]) == 1
								|| rectsOverlap(
										cursorX,
										cursorY,
										10,
										10,
										tileObjects[h][1]
												+ canvas.spriteFrames[currentSprite][1],
										tileObjects[h][2],
										canvas.spriteFrames[currentSprite][1],
										canvas.spriteFrames[currentSprite][2]) == 1) {
							collisionType = 4;
						}
					}
				}
			}
		}
	}

	/**
	 * Queues the sprites of the active objects and notes which one the cursor
	 * touches.
	 */
	private final void updatePickups() {
		{
			for (int h = 0; h < objectTable.length; ++h) {
				// Positions are stored in tiles as bytes, so & 255 removes the sign and << 3 turns
				// them into pixels.
				pickupX = (objectTable[h][1] & 255) << 3;
				pickupY = (objectTable[h][2] & 255) << 3;
				this.selectable = zones[findZone(pickupX, pickupY)][13];
				// Mode 2 rows show only while column 3 is 1, mode 3 rows show unless column 3 is
				// -1, and any other mode is skipped.
				if (objectTable[h][4] != 2 || objectTable[h][3] != 1) {
					if (objectTable[h][4] != 3 || objectTable[h][3] == -1)
						continue;
					// Mode 3 uses sprites 18 further along and is depth-sorted by its y; sprite
					// offset 4 is shifted 4 pixels right. Its hit box is raised by half the sprite
					// height.
					this.currentSprite = (objectTable[h][5] + 35 + 18);
					if (objectTable[h][5] == 4)
						pickupX += 4;
					addDrawRecord(pickupY, pickupX, pickupY, currentSprite,
							objectTable[h][4], 0);
					if (this.selectable != -1
							&& rectsOverlap(cursorX, cursorY, 10, 10, pickupX,
									pickupY - canvas.spriteFrames[currentSprite][2]
											/ 2,
									canvas.spriteFrames[currentSprite][1],
									canvas.spriteFrames[currentSprite][2]) == 1) {
						collisionType = 1;
						touchedPickup = (byte) h;
					}
					continue;
				}
				this.currentSprite = (objectTable[h][5] + 35);
				// Mode 2 goes straight to the canvas, outside the depth-sorted queue, so it is
				// handed over before any sorted sprite of the frame.
				canvas.queueSprite(pickupX, pickupY, currentSprite,
						objectTable[h][4], 0);
				if (this.selectable != -1
						&& rectsOverlap(cursorX, cursorY, 10, 10, pickupX,
								pickupY, canvas.spriteFrames[currentSprite][1],
								canvas.spriteFrames[currentSprite][2]) == 1) {
					collisionType = 1;
					touchedPickup = (byte) h;
				}
			}
		}
	}

	/**
	 * Reacts to the pressed key: runs the action for what the cursor touches,
	 * moves the cursor and the view, or jumps to the nearest visible entity.
	 */
	private final void updatePlayer() {
		// Fire acts on what this frame's cursor tests found: ground, an entity to shoot, a tile
		// object or a pickup.
		if (canvas.keyStates[Canvas.FIRE]) {
			int dx = 0;
			int dy = 0;
			usingObject = false;
			aimTarget = -1;
			// A new search starts only when no entity was chosen; the first zoneCount path nodes
			// and their four branch slots are reset to -1.
			if (chosenGhost == -1) {
				currentNode = findZone(playerX, playerY);
				pathFound = false;
				depth = 0;
				for (byte cn = 0; cn < zoneCount; ++cn) {
					pathNodes[cn] = -1;
					for (byte ncn = 0; ncn < 4; ++ncn)
						branchCounts[cn][ncn] = -1;
				}
			}
			// Open ground becomes the walk target.
			if (collisionType == 0) {
				goalX = cursorX;
				goalY = cursorY;
				goalNode = findZone(goalX, goalY);
			} else if (ammo > 0 && (collisionType == 3 || collisionType == 2)) {
				outOfAmmo = false;
				aimTarget = chosenGhost;
				playerMode = 1;
				goalX = playerX;
				goalY = playerY;
				shotX = cursorX;
				shotY = cursorY;
				attacking = true;
				if (this.aimTarget != -1) {
					dx = entities[aimTarget][1] - playerX;
					dy = entities[aimTarget][2] - playerY;
				} else if (chosenGhost != -1) {
					dx = entities[chosenGhost][1] - playerX;
					dy = entities[chosenGhost][2] - playerY;
				}
				direction = (byte) directionOf(dx, dy);
				this.updateMonsterState();
				--ammo;
			} else if (ammo <= 0
					&& (collisionType == 3 || collisionType == 2)) {
				outOfAmmo = true;
				outOfAmmoTicks = 0;
			} else if (touchedObject != -1 && collisionType == 1) {
				aimTarget = touchedObject;
				usingObject = true;
				// The walk target depends on the object type: next to the object for types 0, 1
				// and 5, fixed level points for types 2 and 4, and the previous goal for any other
				// type. Once the player stands within 5 pixels of it, the play loop raises the
				// object's use count once.
				if (tileObjects[aimTarget][0] == 0) {
					goalX = (short) (tileObjects[aimTarget][1] - 12);
					goalY = (short) (tileObjects[aimTarget][2] + 12);
				} else if (tileObjects[aimTarget][0] == 1) {
					goalX = (short) (tileObjects[aimTarget][1] + 8);
					goalY = (short) (tileObjects[aimTarget][2] + 32);
				} else if (tileObjects[aimTarget][0] == 2) {
					goalX = 440;
					goalY = 88;
				} else if (tileObjects[aimTarget][0] == 4) {
					goalX = 448;
					goalY = 64;
				} else if (tileObjects[aimTarget][0] == 5) {
					goalX = tileObjects[aimTarget][1];
					goalY = tileObjects[aimTarget][2];
				}
				goalNode = findZone(goalX, goalY);
			} else if (touchedPickup != -1 && collisionType == 1) {
				aimTarget = touchedPickup;
				// Stage-specific trigger changes come first; then the player walks to the centre
				// of the trigger area linked from column 6.
				if (stage == 0) {
					if (portals[4][2] == -1) {
						portals[13][0] = 1;
					} else if (portals[2][0] == 1 && portals[4][2] == 1) {
						portals[13][2] = -1;
						portals[13][0] = 0;
					}
					if (portals[4][0] == 1) {
						portals[14][2] = -1;
						portals[14][0] = 0;
					}
				} else if (stage == 1) {
					if (portals[0][0] == 1)
					{
						portals[8][2] = -1;
						portals[8][0] = 0;
					}
				} else if (stage == 2) {
					if (portals[9][0] == 1) {
						portals[10][2] = -1;
						portals[10][0] = 0;
					}
					if (portals[10][0] == 1) {
						portals[10][0] = 0;
					}
				}
				// target the centre of the linked portal area
				byte linkedPortal = objectTable[aimTarget][6];
				// Example: an area from tile 10 to tile 14 gives (80 + 112) >> 1 = 96.
				goalX = (short) ((portals[linkedPortal][3] << 3) + (portals[linkedPortal][5] << 3) >> 1);
				goalY = (short) ((portals[linkedPortal][4] << 3) + (portals[linkedPortal][6] << 3) >> 1);
				goalNode = findZone(goalX, goalY);
			}

			// Clearing the picks makes each fire press act once; the next frame's tests set them
			// again.
			touchedObject = -1;
			chosenGhost = -1;
			touchedPickup = -1;
		} else {

			if (canvas.keyStates[Canvas.UP]) {
				// While aiming at an entity the cursor moves in 4-pixel steps instead of 8. Near
				// the top edge the view scrolls with the cursor only while the player is less than
				// (viewTilesHigh - 2) * 8 pixels below the view top.
				if (collisionType == 3 || collisionType == 2) {
					if (cursorY - viewY >= 8) {
						cursorY -= 4;
					} else if (playerY - viewY < (viewTilesHigh - 2 << 3)
							&& cursorY >= 8) {
						viewY -= 4;
						cursorY -= 4;
					}
				} else if (cursorY - viewY >= 8) {
					cursorY -= 8;
				} else if (playerY - viewY < (viewTilesHigh - 2 << 3)
						&& cursorY >= 8) {
					viewY -= 8;
					cursorY -= 8;
				}
			} else
			if (canvas.keyStates[Canvas.RIGHT]) {
				// Right scrolls the view once the cursor is less than 8 pixels from the right
				// edge, as long as the player is more than 12 pixels inside the left edge and the
				// cursor is more than 8 pixels short of the level's right end.
				if (collisionType == 3 || collisionType == 2) {
					if (cursorX - viewX <= (viewTilesWide << 3) - 8) {
						cursorX += 4;
					} else if (playerX - viewX > 12
							&& cursorX < (columns << 3) - 8) {
						viewX += 4;
						cursorX += 4;
					}
				} else if (cursorX - viewX <= (viewTilesWide << 3) - 8) {
					cursorX += 8;
				} else if (playerX - viewX > 12
						&& cursorX < (columns << 3) - 8) {
					viewX += 8;
					cursorX += 8;
				}
			} else
			if (canvas.keyStates[Canvas.DOWN]) {
				// Down scrolls only while the player is more than 46 pixels below the view top.
				if (collisionType == 3 || collisionType == 2) {
					if (cursorY - viewY <= (viewTilesHigh - 2 << 3) - 12) {
						cursorY += 4;
					} else if (playerY - viewY > 46 && cursorY < (columns << 3) - 8) {
						viewY += 4;
						cursorY += 4;
					}
				} else if (cursorY - viewY <= (viewTilesHigh - 2 << 3) - 12) {
					cursorY += 8;
				} else if (playerY - viewY > 46
						&& cursorY < (columns << 3) - 8) {
					viewY += 8;
					cursorY += 8;
				}
			} else
			if (canvas.keyStates[Canvas.LEFT]) {
				if (collisionType == 3 || collisionType == 2) {
					if (cursorX - viewX >= 8) {
						cursorX -= 4;
					} else if (playerX - viewX < (viewTilesWide << 3) - 12
							&& cursorX >= 8) {
						viewX -= 4;
						cursorX -= 4;
					}
				} else if (cursorX - viewX >= 8) {
					cursorX -= 8;
				} else if (playerX - viewX < (viewTilesWide << 3) - 12
						&& cursorX >= 8) {
					viewX -= 8;
					cursorX -= 8;
				}
			} else
			if (canvas.keyStates[17]) {
				touchedObject = -1;
				chosenGhost = -1;
				touchedPickup = -1;
				int bestDistance = -1;
				int dy = 0;
				int dx = 0;
				int nearest = -1;
				// pick the nearest visible entity within range
				for (int i = 0; i < entities.length; ++i) {
					// Candidates must have hit points left (column 11 above 0), a kind other than
					// -1 or 1, a state below 10 or the state 16, and must lie within 104 pixels
					// across and 64 pixels up or down.
					if (entities[i][0] != -1 && entities[i][0] != 1
							&& entities[i][11] > 0
							&& (entities[i][3] < 10 || entities[i][3] == 16)
							&& entities[i][3] != 14
							&& entities[i][1] - playerX < 104
							&& entities[i][1] - playerX > -104
							&& entities[i][2] - playerY < 64
							&& entities[i][2] - playerY > -64) {
						if (hasClearLine(playerX, playerY, entities[i][1],
								entities[i][2])
								&& entities[i][3] != 14) {
							dx = entities[i][1] - playerX;
							dy = entities[i][2] - playerY;
							// Squared distances are compared, so no root is needed; bestDistance
							// -1 means no candidate yet. The range limits keep the square at most
							// 104*104 + 64*64 = 14912.
							if (bestDistance == -1 || bestDistance > dx * dx + dy * dy) {
								bestDistance = dx * dx + dy * dy;
								nearest = i;
							}
						}
					}
				}
				if (nearest != -1) {
					dx = entities[nearest][1] - playerX;
					dy = entities[nearest][2] - playerY;
					// The view is placed with the further-left of the player and the entity 16
					// pixels from its left edge, and the lower of the two 80 pixels below its top.
					if (dx >= 0 && dy >= 0) {
						viewX = (short) (playerX - 16);
						viewY = (short) (entities[nearest][2] - 80);
					} else if (dx >= 0 && dy <= 0) {
						viewX = (short) (playerX - 16);
						viewY = (short) (playerY - 80);
					} else if (dx <= 0 && dy >= 0) {
						viewX = (short) (entities[nearest][1] - 16);
						viewY = (short) (entities[nearest][2] - 80);
					} else if (dx <= 0 && dy <= 0) {
						viewX = (short) (entities[nearest][1] - 16);
						viewY = (short) (playerY - 80);
					}
					// The cursor goes above the entity, 20 pixels for kind 0 and 60 for kind 2 (68
					// in state 16). A target is chosen only for those two kinds; other kinds just
					// move the view and cursor.
					cursorX = (short) entities[nearest][1];
					if (entities[nearest][0] == 0) {
						cursorY = (short) (entities[nearest][2] - 20);
						collisionType = 3;
						chosenGhost = (byte) nearest;
					} else if (entities[nearest][0] == 2) {
						cursorY = (short) (entities[nearest][2] - 60
								- ((entities[nearest][3] == 16) ? 8 : 0));
						collisionType = 3;
						chosenGhost = (byte) nearest;
					}
					playerMode = 1;
					direction = (byte) directionOf(dx, dy);
				}
			}
		}
	}

	// Handles key input on the menu pages.
	private final void updateMenu() {
		// Index of the last entry of the current menu page.
		int lastEntry = (menuPage > 0 ? pageStarts[menuPage + 1]
				- pageStarts[menuPage] : (int) pageStarts[menuPage + 1]) - 1;
		// For example, page 0 gives pageStarts[1] - 1 = 5 (entries 0 to 5), and page 3 gives 40 -
		// 14 - 1 = 25.
		int selection;
		if (canvas.keyStates[Canvas.UP]) {
			// On the text pages, up and down scroll textScroll instead of moving the selection,
			// and set the arrow flags for the canvas.
			if (menuPage == 3 || menuPage == 4) {
				if (textScroll > 0) {
					textScroll--;
					if (textScroll == 0) {
						GameCanvas.showUpArrow = false;
					}
					GameCanvas.showDownArrow = true;
					return;
				}
				GameCanvas.showUpArrow = false;
				GameCanvas.showDownArrow = true;
				return;
			}
			// Page 5 never goes above entry 1, page 1 wraps from entry 1 to the back entry at
			// unlockedLevels + 1, and pages 8, 9 and 11 never go above entry 3.
			if (menuPage == 5) {
				selection = GameCanvas.menuSelection > 1 ? GameCanvas.menuSelection - 1
						: lastEntry;
			} else if (menuPage != 9 && menuPage != 8 && menuPage != 11) {
				if (menuPage == 1) {
					selection = GameCanvas.menuSelection > 1 ? GameCanvas.menuSelection - 1
							: unlockedLevels + 1;
				} else {
					if (menuPage != 0 && menuPage != 2 && menuPage != 6
							&& menuPage != 5) {
						return;
					}
					selection = GameCanvas.menuSelection > 0 ? GameCanvas.menuSelection - 1
							: lastEntry;
				}
			} else {
				selection = GameCanvas.menuSelection > 3 ? GameCanvas.menuSelection - 1
						: lastEntry;
			}
		} else if (canvas.keyStates[Canvas.DOWN]) {
			if (menuPage == 9 || menuPage == 8 || menuPage == 11) {
				selection = GameCanvas.menuSelection < lastEntry ? GameCanvas.menuSelection + 1
						: 3;
			} else {
				if (menuPage == 3 || menuPage == 4) {
					// textScroll grows while textScroll + 9 is at most lastEntry, so with
					// lastEntry 25 it stops at 17.
					if (textScroll + 9 <= lastEntry) {
						textScroll++;
						GameCanvas.showUpArrow = true;
						if (textScroll + 9 > lastEntry) {
							GameCanvas.showDownArrow = false;
							return;
						}
						return;
					}
					GameCanvas.showUpArrow = true;
					GameCanvas.showDownArrow = false;
					return;
				}
				if (menuPage != 0 && menuPage != 2 && menuPage != 6
						&& menuPage != 5) {
					if (menuPage != 1) {
						return;
					}
					// Page 1 wraps from the back entry to entry 1.
					selection = GameCanvas.menuSelection < unlockedLevels + 1 ? GameCanvas.menuSelection + 1
							: 1;
				} else if (GameCanvas.menuSelection < lastEntry) {
					selection = GameCanvas.menuSelection + 1;
				} else if (menuPage != 5) {
					selection = menuPage == 8 ? 3 : 0;
				} else {
					selection = 1;
				}
			}
		} else {
			if (menuPage == 0 && canvas.keyStates[Canvas.FIRE]) {
				GameCanvas.showUpArrow = false;
				GameCanvas.showDownArrow = false;
				GameCanvas.highlight = 1;
				int nextSelection;
				// Main menu entries: 0 opens the level list, 1 and 4 the two text pages, 2 page 7,
				// 3 page 2 and 5 page 5.
				switch (GameCanvas.menuSelection) {
				case 0:
					menuPage = 1;
					nextSelection = 1;
					break;
				case 1:
					menuPage = 3;
					GameCanvas.menuSelection = 0;
					GameCanvas.showDownArrow = true;
					GameCanvas.highlight = 0;
					textScroll = 0;
					return;
				case 2:
					menuPage = 7;
					nextSelection = -1;
					break;
				case 3:
					menuPage = 2;
					nextSelection = 0;
					break;
				case 4:
					menuPage = 4;
					GameCanvas.menuSelection = 0;
					GameCanvas.showDownArrow = true;
					GameCanvas.highlight = 0;
					textScroll = 0;
					return;
				case 5:
					menuPage = 5;
					nextSelection = 2;
					break;
				default:
					return;
				}
				GameCanvas.menuSelection = nextSelection;
				return;
			}
			if (menuPage == 1 && canvas.keyStates[Canvas.FIRE]) {
				// The back entry sits right after the last unlocked level, and entry n starts
				// stage n - 1, so with unlockedLevels 2 entry 3 returns to the main menu.
				if (GameCanvas.menuSelection == unlockedLevels + 1) {
					menuPage = 0;
					GameCanvas.menuSelection = 0;
					GameCanvas.showUpArrow = true;
					GameCanvas.showDownArrow = true;
					GameCanvas.highlight = 1;
					return;
				}
				// Start the chosen level.
				stage = (byte) (GameCanvas.menuSelection - 1);
				levelEnd = -1;
				nextStage = stage;
				// Transition 8 starts the level fully covered, and updateTransition then counts it down.
				GameCanvas.transition = 8;
				repaintAndSleep(1);
				// Starting from the list resets score and ammo; state 3 then loads the level on
				// its second pass.
				loading = 1;
				GameCanvas.state = 3;
				frameCount = 0;
				score = 0;
				ammo = 11;
				savedAmmo = ammo;
				canvas.keyStates[Canvas.FIRE] = false;
				return;
			}
			if (menuPage == 2 && canvas.keyStates[Canvas.FIRE]) {
				switch (GameCanvas.menuSelection) {
				case 0:
					menuPage = 11;
					GameCanvas.menuSelection = 3;
					break;
				case 1:
					menuPage = 0;
					GameCanvas.menuSelection = 3;
					GameCanvas.showUpArrow = true;
					GameCanvas.showDownArrow = true;
					break;
				default:
					return;
				}
				GameCanvas.highlight = 1;
				return;
			}
			if ((menuPage == 3 || menuPage == 4 || menuPage == 7)
					&& canvas.keyStates[Canvas.FIRE]) {
				int nextSelection;
				if (menuPage == 3) {
					nextSelection = 1;
					GameCanvas.menuSelection = nextSelection;
				} else if (menuPage == 4) {
					nextSelection = 4;
					GameCanvas.menuSelection = nextSelection;
				} else if (menuPage == 7) {
					nextSelection = 2;
					GameCanvas.menuSelection = nextSelection;
				}
				menuPage = 0;
				GameCanvas.showUpArrow = true;
				GameCanvas.showDownArrow = true;
				GameCanvas.highlight = 1;
				return;
			}
			// Page 5 entry 1 saves the settings before leaving the application.
			if (menuPage == 5 && canvas.keyStates[Canvas.FIRE]) {
				switch (GameCanvas.menuSelection) {
				case 1:
					saveSettings();
					midlet.exitApp();
					return;
				case 2:
					menuPage = 0;
					GameCanvas.menuSelection = 5;
					GameCanvas.showUpArrow = true;
					GameCanvas.showDownArrow = true;
					GameCanvas.highlight = 1;
					break;
				default:
					break;
				}
				return;
			}
			// Pause page: entry 0 resumes play, entry 1 opens page 8.
			if (menuPage == 6 && canvas.keyStates[Canvas.FIRE]) {
				switch (GameCanvas.menuSelection) {
				case 0:
					loading = 0;
					pauseRequested = false;
					GameCanvas.state = 1;
					canvas.keyStates[Canvas.FIRE] = false;
					return;
				case 1:
					menuPage = 8;
					GameCanvas.menuSelection = 4;
					GameCanvas.highlight = 1;
					break;
				default:
					break;
				}
				return;
			}
			// Page 8: entry 3 ends the run and shows the score page, entry 4 returns to play.
			if (menuPage == 8 && canvas.keyStates[Canvas.FIRE]) {
				switch (GameCanvas.menuSelection) {
				case 3:
					GameCanvas.state = 10;
					menuPage = 10;
					return;
				case 4:
					loading = 0;
					GameCanvas.state = 1;
					canvas.keyStates[Canvas.FIRE] = false;
					break;
				default:
					break;
				}
				return;
			}
			// Page 9 follows a loss: entry 3 reloads the same level with full energy, entry 4 goes
			// to the score page.
			if (menuPage == 9 && canvas.keyStates[Canvas.FIRE]) {
				switch (GameCanvas.menuSelection) {
				case 3:
					// Retry the level with the ammo it was started with.
					ammo = savedAmmo;
					energy = 30;
					GameCanvas.state = 3;
					frameCount = 0;
					canvas.keyStates[Canvas.FIRE] = false;
					return;
				case 4:
					GameCanvas.state = 10;
					menuPage = 10;
					break;
				default:
					break;
				}
				return;
			}
			if (menuPage != 11 || !canvas.keyStates[Canvas.FIRE]) {
				return;
			}
			// Page 11: entry 3 wipes and saves the score table, then shows page 7; entry 4 goes
			// back to page 2.
			switch (GameCanvas.menuSelection) {
			case 3:
				// Reset the high score table.
				highScoreNames = new String[] { "A", "B", "C", "D", "E" };
				scores = new short[] { 0, 0, 0, 0, 0 };
				saveScores();
				menuPage = 7;
				selection = -1;
				break;
			case 4:
				menuPage = 2;
				selection = 1;
				break;
			default:
				return;
			}
		}
		// Only the up and down paths and page 11 reach this line; every other fire branch has
		// already returned.
		GameCanvas.menuSelection = selection;
	}

	// Moves the view 8 pixels per call towards the moving entity and, once it
	// has finished, back again.
	private final void panToEntity() {
		GameState.scriptRunning = true;
		// State 0 of the moving entity means the pan toward it is still running. The view moves
		// diagonally while both axes have steps left, then along the remaining axis. Example:
		// deltaX 3 and deltaY -1 move (+8, -8) once, then +8 twice, and set the entity to state 1.
		if (entities[movingIndex][3] == 0) {
			if (stepsX < Math.abs(deltaX) && stepsY < Math.abs(deltaY)) {
				viewX += deltaX / Math.abs(deltaX) * 8;
				viewY += deltaY / Math.abs(deltaY) * 8;
				stepsX++;
				stepsY++;
				return;
			}
			if (stepsX < Math.abs(deltaX) && stepsY >= Math.abs(deltaY)) {
				viewX += deltaX / Math.abs(deltaX) * 8;
				stepsX++;
				return;
			}
			if (stepsX >= Math.abs(deltaX) && stepsY < Math.abs(deltaY)) {
				viewY += deltaY / Math.abs(deltaY) * 8;
				stepsY++;
				return;
			}
			entities[movingIndex][3] = 1;
			return;
		}
		// The view returns only once entity field 3 equals field 5. Until then each call sets
		// scriptRunning and returns without moving.
		if (entities[movingIndex][3] == entities[movingIndex][5]) {
			// The return keeps the same counters and runs them up to twice the distance, so it
			// retraces the same number of steps per axis. For deltaX 3 and deltaY -1 that is one
			// (-8, +8) step, then two -8 steps.
			if (stepsX < Math.abs(deltaX) * 2 && stepsY < Math.abs(deltaY) * 2) {
				viewX += deltaX / Math.abs(deltaX) * (-8);
				viewY += deltaY / Math.abs(deltaY) * (-8);
				stepsX++;
				stepsY++;
				return;
			}
			if (stepsX < Math.abs(deltaX) * 2 && stepsY >= Math.abs(deltaY) * 2) {
				viewX += deltaX / Math.abs(deltaX) * (-8);
				stepsX++;
				return;
			}
			if (stepsX >= Math.abs(deltaX) * 2 && stepsY < Math.abs(deltaY) * 2) {
				viewY += deltaY / Math.abs(deltaY) * (-8);
				stepsY++;
				return;
			}
			// Only when both axes are done is the pan released, so the play loop stops calling
			// this and scriptRunning is cleared.
			if (stepsX >= Math.abs(deltaX) * 2 && stepsY >= Math.abs(deltaY) * 2) {
				movingIndex = -1;
				GameState.scriptRunning = false;
			}
		}
	}

	// Advances the screen transition counter; handles the game over and level
	// end states.
	private void updateTransition() {
		// At zero energy the transition counter climbs by one per frame to 8, then the game
		// switches to the menu state on page 9 with entry 3 selected. The keys are cleared so a
		// press still held does not pick an entry.
		if (GameState.energy <= 0) {
			if (GameCanvas.transition < 8) {
				GameCanvas.transition++;
				return;
			}
			menuPage = 9;
			GameCanvas.menuSelection = 3;
			GameCanvas.showUpArrow = false;
			GameCanvas.showDownArrow = false;
			GameCanvas.highlight = 1;
			GameCanvas.state = 2;
			this.canvas.keyStates[Canvas.UP] = false;
			this.canvas.keyStates[Canvas.DOWN] = false;
			this.canvas.keyStates[Canvas.FIRE] = false;
			return;
		}

		// After a level exit the counter also climbs to 8 and then the score page opens.
		// scriptRunning stays set meanwhile, so the play loop starts no new walk.
		if (GameState.levelEnd >= 0) {
			GameState.scriptRunning = true;
			if (GameCanvas.transition < 8) {
				GameCanvas.transition++;
				return;
			}
			if (GameState.levelEnd == 0) {
				System.out.println("moving to score details page !!");
				GameCanvas.state = 10;
				menuPage = 10;
				loading = 1;
				GameState.levelEnd = -1;
				GameState.scriptRunning = false;
				return;
			}
			return;
		}

		// Otherwise the counter falls by one per frame to 0, and ghosts are updated only once it
		// has reached 0.
		if (GameCanvas.transition <= 0) {
			return;
		}
		GameCanvas.transition--;
	}

	/**
	 * portals rows are read as: [0] fired flag, [1] type, [2] -1 when enabled, [3..6] area in
	 * 8-pixel tiles, [7] action, [8] object index, [10] -1 for no cutscene, and pairs from index 9
	 * whose second value is the step shown.
	 */
	private void checkTriggers() {
		for (int i = 0; i < GameState.portals.length; i++) {
			// Bounds are masked to unsigned bytes and scaled by 8, so an area from tile 10 to tile
			// 14 spans pixels 80 to 112.
			boundLeft = (GameState.portals[i][3] & 0xff) << 3;
			boundTop = (GameState.portals[i][4] & 0xff) << 3;
			boundRight = (GameState.portals[i][5] & 0xff) << 3;
			boundBottom = (GameState.portals[i][6] & 0xff) << 3;

			// Only enabled triggers that have not fired yet.
			if (GameState.portals[i][2] != -1
					|| GameState.portals[i][0] != 0)
				continue;

			switch (GameState.portals[i][1]) {
			case 0:
				// The carried object is dropped inside the area next to the
				// player.
				if (this.aimTarget == GameState.portals[i][8]
						&& goalX >= boundLeft && goalY >= boundTop
						&& goalX <= boundRight && goalY <= boundBottom
						&& playerX <= goalX + 5 && playerX >= goalX - 5
						&& playerY <= goalY + 5 && playerY >= goalY - 5) {

					GameState.portals[i][0] = 1;
					pendingAction = GameState.portals[i][7];

					// Stage 0 chains triggers. Firing 5 also marks 2 and 3 fired and enables 4,
					// and firing 2 enables 3. Firing 4 enables 11 unless 10 has fired, firing 10
					// marks 11 fired, and once both 4 and 10 have fired, trigger 12 is enabled.
					if (GameState.stage == 0) {
						if (i == 5) {
							GameState.portals[2][0] = 1;
							GameState.portals[3][0] = 1;
							GameState.portals[4][2] = -1;
						} else if (i == 2) {
							GameState.portals[3][2] = -1;
						} else if (i == 4) {
							if (GameState.portals[10][0] == 0) {
								GameState.portals[11][2] = -1;
							}
						} else if (i == 10) {
							GameState.portals[11][0] = 1;
						}

						if ((GameState.portals[10][0] == 1)
								&& (GameState.portals[4][0] == 1)) {
							GameState.portals[12][2] = -1;
						}
					} else if (GameState.stage == 3) {

						if ((i == 6) && (entities[5][3] == 0)) {
							// Subtraction binds tighter than >>, so the whole difference becomes a
							// count of 8-pixel steps. For example, x 200 and viewX 40 give (200
							// - 64 - 40) >> 3 = 12 steps. The arithmetic shift rounds negatives
							// down.
							deltaX = entities[5][1] - 64 - viewX >> 3;
							deltaY = entities[5][2] - 64 - viewY >> 3;

							// Triggers 6 to 9 each pan to one entity and wake the three entities
							// before wakeEnd: trigger 6 wakes entities 3 to 5 and trigger 9 wakes
							// 12 to 14. Trigger 10 only pans.
							wakeEnd = 6;
							wakeEntitiesFrom(3);
							stepsX = 0;
							stepsY = 0;
							// Setting movingIndex makes the play loop call panToEntity every frame
							// until the pan ends.
							movingIndex = 5;
						} else if ((i == 7) && (entities[6][3] == 0)) {
							deltaX = entities[6][1] - 64 - viewX >> 3;
							deltaY = entities[6][2] - 64 - viewY >> 3;

							wakeEnd = 9;
							wakeEntitiesFrom(6);
							stepsX = 0;
							stepsY = 0;
							movingIndex = 6;
						} else if ((i == 8) && (entities[7][3] == 0)) {
							deltaX = entities[7][1] - 64 - viewX >> 3;
							deltaY = entities[7][2] - 64 - viewY >> 3;

							wakeEnd = 12;
							wakeEntitiesFrom(9);
							stepsX = 0;
							stepsY = 0;
							movingIndex = 7;
						} else if ((i == 9) && (entities[8][3] == 0)) {
							deltaX = entities[8][1] - 64 - viewX >> 3;
							deltaY = entities[8][2] - 64 - viewY >> 3;

							wakeEnd = 15;
							wakeEntitiesFrom(12);
							stepsX = 0;
							stepsY = 0;
							movingIndex = 8;
						} else if ((i == 10) && (entities[9][3] == 0)) {
							deltaX = entities[9][1] - 64 - viewX >> 3;
							deltaY = entities[9][2] - 64 - viewY >> 3;

							stepsX = 0;
							stepsY = 0;
							movingIndex = 9;
						} else if (i == 12) {
							GameState.portals[13][2] = -1;
						}
					}
				}
				break;

			case 1:
				// Fires at once.
				GameState.portals[i][0] = 1;
				// In stage 4, trigger 0 also starts the stage 4 animation and sets scriptRunning
				// until stepAnimation clears it.
				if (GameState.stage == 4 && i == 0) {
					bossFadeStep = 0;
					animationStep = 0;
					GameState.scriptRunning = true;
				}
				break;

			case 2:
				// The player enters the area.
				if (GameState.playerX >= boundLeft
						&& GameState.playerY >= boundTop
						&& GameState.playerX <= boundRight
						&& GameState.playerY <= boundBottom) {
					GameState.portals[i][0] = 1;

					pendingAction = GameState.portals[i][7];

					if (GameState.stage == 0 && i == 7) {
						animationStep = 0;
						GameState.scriptRunning = true;
					} else if (GameState.stage == 4 && i == 11) {
						animationStep = 0;
						GameState.scriptRunning = true;
					}
				}
				break;

			case 3:
				// Level exit.
				levelEnd = 0;

				if (GameState.stage < 4) {
					GameState.portals[i][0] = 1;
					if (GameState.stage <= 3) {
						nextStage++;
					}
					savedAmmo = ammo;
					if (GameState.stage <= 2 && unlockedLevels <= GameState.stage + 1) {
						unlockedLevels++;
					}
					saveSettings();
					break;
				}
				if (GameState.stage >= 4) {
					GameState.portals[i][0] = 1;
				}
				break;

			case 4:
				// The shot hits the area or the player comes near it.
				if (((shotX >= boundLeft)
						&& (shotY >= boundTop)
						&& (shotX <= boundRight) && (shotY <= boundBottom))
						|| ((GameState.playerX >= boundLeft - 50)
								&& (GameState.playerY >= boundTop - 50)
								&& (GameState.playerX <= boundRight + 50) && (GameState.playerY <= boundBottom + 50))) {

					GameState.portals[i][0] = 1;

					// Triggers 8 and 9 always fire together.
					if (i == 8) {
						GameState.portals[9][0] = 1;
					}

					if (i == 9) {
						GameState.portals[8][0] = 1;
					}
				}
				break;

			default:
				break;
			}

			// Apply the trigger's pickup, removing its object.
			switch (this.pendingAction) {
			// Action 1 also refills energy to 30 and action 4 adds 11 ammo; actions 0, 2 and 5
			// only count the pickup. This switch does not clear pendingAction; that happens
			// further down once the row is handled as fired.
			case 0:
				GameState.objectTable[GameState.portals[i][8]][3] = 0;
				pickups++;
				break;

			case 1:
				GameState.objectTable[GameState.portals[i][8]][3] = 0;
				GameState.energy = 30;
				pickups++;
				break;

			case 2:
				GameState.objectTable[GameState.portals[i][8]][3] = 0;
				pickups++;
				break;

			case 4:
				GameState.objectTable[GameState.portals[i][8]][3] = 0;
				GameState.ammo += 11;
				pickups++;
				break;

			case 5:
				GameState.objectTable[GameState.portals[i][8]][3] = 0;
				pickups++;
				break;

			default:
				break;
			}

			if (GameState.portals[i][0] == 1) {
				// A column 10 of -1 means no cutscene. Otherwise the cutscene runs right here,
				// blocking this thread and repainting between steps.
				if (GameState.portals[i][10] != -1) {
					// Play the trigger's cutscene; its steps start at index 9.
					int step = (GameState.stage == 4 ? (9 + (GameState.bonusLevel * 2))
							: 9);
					if (step < GameState.portals[i].length) {
						// The keys that step the cutscene are cleared first, so the press that
						// fired the trigger does not also skip a page.
						canvas.keyStates[Canvas.RIGHT] = false;
						canvas.keyStates[Canvas.FIRE] = false;
					}

					inCutscene = false;

					// Each pass reads the keys once and repaints once; the loop ends when step
					// runs past the row or a way out of the pause menu breaks it.
					while (step < GameState.portals[i].length) {
						if (pauseRequested) {
							// Show the pause menu until it is left.
							inCutscene = false;
							menuPage = 6;
							GameCanvas.menuSelection = 0;
							GameCanvas.state = 2;

							while (GameCanvas.state == 2 && menuPage == 6) {
								updateMenu();
								repaintAndSleep(70);
							}

							canvas.keyStates[13] = false;
							// The fire that chose Quit has acted; the menu loop that takes over
							// must not take it as a second choice.
							canvas.keyStates[Canvas.FIRE] = false;

							// Resuming (menu 6, entry 0) leaves menuPage at 6 and sets state 1,
							// so the cutscene continues. Any other way out of the pause menu ends
							// it.
							if (menuPage != 6 && GameCanvas.state != 1) {
								break;
							}
						}

						GameCanvas.highlight = 0;
						inCutscene = true;

						// The keys are read and then cleared, so each press moves at most one
						// step.
						boolean backPressed = canvas.keyStates[Canvas.LEFT];
						boolean forwardPressed = canvas.keyStates[Canvas.RIGHT]
								|| canvas.keyStates[Canvas.FIRE];

						canvas.keyStates[Canvas.LEFT] = false;
						canvas.keyStates[Canvas.RIGHT] = false;
						canvas.keyStates[Canvas.FIRE] = false;

						// In stage 4, every trigger except 7 shows a single step, chosen by
						// bonusLevel, and any key ends it. Elsewhere LEFT steps back, never
						// before index 9, and RIGHT or FIRE step forward by one pair.
						if (GameState.stage == 4 && i == 7 || GameState.stage != 4) {
							if (backPressed && step > 9) {
								step -= 2;
							}
							if (forwardPressed) {
								step += 2;
							}
						} else if (forwardPressed || backPressed) {
							break;
						}

						// The page changes only while a full pair remains; stepping past the end
						// leaves the last page for the final repaint.
						if (step <= GameState.portals[i].length - 2) {
							GameCanvas.cutscenePage = GameState.portals[i][step + 1];
						}

						repaintAndSleep(1);
					}

					// Leaving the game here ends the check; the pending action is dropped with it.
					if (menuPage != 6 && GameCanvas.state != 1) {
						inCutscene = false;
						pendingAction = -1;
						return;
					}
					inCutscene = false;
					GameCanvas.highlight = 1;

					System.gc();
				} else {
					System.gc();

					if (pendingAction < 0 || pendingAction == 8) {
						continue;
					}
				}

				// Each fired row clears the pending action after applying it.
				pendingAction = -1;
			}
		}
	}

	/**
	 * serviceRepaints waits for the pending paint to finish, so each frame's state is painted
	 * before this thread sleeps and changes it again.
	 */
	private void repaintAndSleep(int ms) {
		canvas.repaint();
		canvas.serviceRepaints();
		try {
			Thread.sleep(ms);
		} catch (Exception e) {
		}
	}

    public final synchronized void run()
    {
        try
        {
            input = new DataInputStream(getClass().getResourceAsStream("/output"));
            // pageStarts[12] is 93, so /output must hold at least 93 UTF strings; a shorter file
            // throws and the catch ends the thread.
            labels = new String[pageStarts[12]];
            int i = 0;
            while(i < labels.length) 
                labels[i++] = input.readUTF();
            input.close();
            for(input = null;;) {
                System.gc();
                break;
            }
            loadSettings();
            // The outer loop runs while GameCanvas.ready holds. Each inner loop owns one state and
            // hands over by changing GameCanvas.state, falling through to the next loop in order;
            // a state earlier in the order is picked up on the next outer pass.
            for(GameCanvas.state = 5, menuPage = 12, GameCanvas.menuSelection = 3;GameCanvas.ready;)
            {
                while(GameCanvas.state == 5)
                {
                    // Start-up work is keyed to fixed frameTicks values, which this loop does not
                    // advance itself.
                    repaintAndSleep(10);
                    if(frameTicks == 80)
                    {
                        // Screen size in whole 8 px tiles; a width of 176 gives 22. Both bound the
                        // cursor clamp.
                        viewTilesWide = (short)(GameCanvas.W >> 3);
                        viewTilesHigh = (short)(GameCanvas.H >> 3);
                    } else
                    if(frameTicks == 90)
                        loadScores();
                    else
                    if(frameTicks == 130)
                    {
                        // Palette slots 1 to 6 get 16 entries each from /pal; slot 0 is left for
                        // startLevel to fill per stage.
                        canvas.PALETTES = null;
                        canvas.PALETTES = new short[7][];
                        input = new DataInputStream(getClass().getResourceAsStream("/pal"));
                        for(int k = 1; k < 7; k++)
                            canvas.PALETTES[k] = readShorts(input, 16);
                        input.close();
                        input = null;
                        System.gc();
                        // cursor frame offset, one nibble per collision type
                        cursorFrame = 46 + (263729 >> (collisionType << 2) & 0xf);
                        // The draw queue and the projectile slots are built here once and reused
                        // by every level.
                        drawQueue = new int[50][6];
                        drawCount = 0;
                        initQueue();
                    } else
                    if(frameTicks == 140)
                    {
                        GameCanvas.showUpArrow = true;
                        GameCanvas.showDownArrow = true;
                        GameCanvas.menuSelection = 0;
                        menuPage = 0;
                    }
                }

                if(GameCanvas.state == 4)
                    frameTicks = 0;
                // After 17 repaints it sets up the canvas buffers and the Random, then enters the
                // menu state.
                while(GameCanvas.state == 4) 
                {
                    repaintAndSleep(1);
                    if(frameTicks++ <= 15)
                        continue;
                    canvas.initBuffers(16, 14);
                    frameTicks = 0;
                    random = new Random();
                    GameCanvas.state = 2;
                    canvas.keyStates[Canvas.FIRE] = false;
                    break;
                }
                // Menu state: one menu step every 70 ms.
                while(GameCanvas.state == 2)
                {
                    updateMenu();
                    canvas.keyStates[Canvas.FIRE] = false;
                    // Keys are cleared after each update so a press acts once; UP and DOWN stay
                    // held while menuPage is 3.
                    if(menuPage != 3)
                    {
                        canvas.keyStates[Canvas.UP] = false;
                        canvas.keyStates[Canvas.DOWN] = false;
                    }
                    canvas.keyStates[Canvas.LEFT] = false;
                    canvas.keyStates[Canvas.RIGHT] = false;
                    canvas.keyStates[14] = false;
                    repaintAndSleep(70);
                }

                System.gc();
                // Score page: fire adds the level bonuses and moves on.
                while(GameCanvas.state == 10)
                {
                    System.gc();
                    repaintAndSleep(100);
                    if(canvas.keyStates[Canvas.FIRE])
                    {
                        GameCanvas.state = 3;
                        frameCount = 0;
                        canvas.keyStates[Canvas.FIRE] = false;
                        canvas.keyStates[19] = false;
                        // Example: 2 kills, 1 bonus and 3 pickups add 100 + 100 + 60 = 260.
                        // score is a short, so totals past 32767 wrap. The counters are
                        // zeroed below so the bonus is added only once.
                        score += 50 * kills + 100 * bonuses + 20 * pickups;
                        // While loading is 0, insertScore returning 1 leads to state 6 and
                        // anything else back to the menu in state 2; otherwise only stage 4 with
                        // portals[1][0] set can reach state 6.
                        if(loading == 0)
                        {
                            if(insertScore() != 1)
                            {
                                menuPage = 0;
                                GameCanvas.menuSelection = 0;
                                GameCanvas.showUpArrow = true;
                                GameCanvas.showDownArrow = true;
                                GameCanvas.highlight = 1;
                                GameCanvas.state = 2;
                            } else
                            {
                                GameCanvas.state = 6;
                            }
                        } else
                        if(stage == 4 && portals[1][0] == 1 && insertScore() == 1)
                            GameCanvas.state = 6;
                        kills = 0;
                        bonuses = 0;
                        pickups = 0;
                        canvas.keyStates[Canvas.FIRE] = false;
                    }
                }

                // Loading state: the first pass only paints, and the second runs startLevel and
                // enters play.
                while(GameCanvas.state == 3)
                {
                    canvas.titleImage = null;
                    System.gc();
                    repaintAndSleep(100);
                    if(frameCount == 1)
                    {
                        startLevel();
                        GameCanvas.state = 1;
                        loading = 0;
                        canvas.keyStates[Canvas.FIRE] = false;
                        canvas.keyStates[20] = false;
                        canvas.keyStates[19] = false;
                    }
                    frameCount++;
                }

                pauseRequested = false;
                // Play state, one frame per pass. The order matters: the cursor is classified
                // first, the update methods may override that result, and updatePlayer then acts
                // on it.
                while(GameCanvas.state == 1)
                {
                    canvas.clearSprites();
                    collectVisibleEntities();
                    canvas.moveCamera(viewX, viewY);
                    // keyStates[19] or a pause request leaves play for the pause menu on page 6.
                    if(canvas.keyStates[19] || pauseRequested)
                    {
                        menuPage = 6;
                        GameCanvas.menuSelection = 0;
                        GameCanvas.state = 2;
                        canvas.keyStates[19] = false;
                        break;
                    }
                    if(viewX < 0)
                        viewX = 0;
                    else
                    if(viewX > maxViewX)
                        viewX = (short)maxViewX;
                    if(viewY < 0)
                        viewY = 0;
                    else
                    if(viewY > maxViewY)
                        viewY = (short)maxViewY;
                    // The cursor may run one screen width past maxViewX and the screen height less
                    // two tiles past maxViewY; with a height of 160, viewTilesHigh is 20 and the
                    // extra range is 18 * 8 = 144 px.
                    if(cursorX < 0)
                        cursorX = 0;
                    else
                    if(cursorX > maxViewX + (viewTilesWide << 3))
                        cursorX = (short)(maxViewX + (viewTilesWide << 3));
                    if(cursorY < 0)
                        cursorY = 0;
                    else
                    if(cursorY > maxViewY + ((viewTilesHigh - 2) << 3))
                        cursorY = (short)(maxViewY + ((viewTilesHigh - 2) << 3));
                    // At stage 3 with no selected slot, the first slot s whose tileObjects[s][4] is
                    // -1 and whose entities 3s, 3s+1 and 3s+2 all have state -1 is taken; setting
                    // tileObjects[s][4] to 1 stops later frames choosing it again.
                    if(stage == 3 && selectedSlot == -1)
                    {
                        if(tileObjects[0][4] == -1 && entities[0][0] == -1 && entities[1][0] == -1 && entities[2][0] == -1)
                        {
                            chosenSlot = 0;
                            tileObjects[chosenSlot][4] = 1;
                        } else
                        if(tileObjects[1][4] == -1 && entities[3][0] == -1 && entities[4][0] == -1 && entities[5][0] == -1)
                        {
                            chosenSlot = 1;
                            tileObjects[chosenSlot][4] = 1;
                        } else
                        if(tileObjects[2][4] == -1 && entities[6][0] == -1 && entities[7][0] == -1 && entities[8][0] == -1)
                        {
                            chosenSlot = 2;
                            tileObjects[chosenSlot][4] = 1;
                        } else
                        if(tileObjects[3][4] == -1 && entities[9][0] == -1 && entities[10][0] == -1 && entities[11][0] == -1)
                        {
                            chosenSlot = 3;
                            tileObjects[chosenSlot][4] = 1;
                        }
                    }
                    int zone = findZone(cursorX, cursorY);
                    int west = findObstacle(cursorX - 12, cursorY, zone);
                    int north = findObstacle(cursorX, cursorY - 12, zone);
                    int east = findObstacle(cursorX + 12, cursorY, zone);
                    int south = findObstacle(cursorX, cursorY + 12, zone);
                    int here = findObstacle(cursorX, cursorY, 0);
                    // Type 4 marks the cursor when its tile is 36 or higher, its zone has -1 in
                    // column 13, or an obstacle lies on it or 12 px away along either axis. The
                    // centre lookup passes zone 0, not the current zone.
                    if(tileAt(0, 0, cursorX, cursorY) >= 36 || zones[zone][13] == -1 || west != -1 || north != -1 || east != -1 || south != -1 || here != -1)
                        collisionType = 4;
                    else
                        collisionType = 0;
                    // Cleared every frame, so only this frame's tests can set a target.
                    touchedObject = -1;
                    chosenGhost = -1;
                    touchedPickup = -1;
                    updatePickups();
                    // Tile objects freeze while a script runs.
                    if(!scriptRunning)
                        updateTileObjects();
                    if(GameCanvas.transition <= 0)
                        updateGhosts();
                    if(movingIndex >= 0)
                        panToEntity();
                    checkTriggers();
                    if(stage == 0 && animationStep != -1 && portals[7][0] == 1)
                        stepAnimation(0, viewX, viewY);
                    else
                    if(stage == 4 && animationStep != -1 && portals[0][0] == 1)
                        stepAnimation(5, viewX, viewY);
                    updatePlayer();
                    int dx = 0;
                    int dy = 0;
                    // Aiming keeps the player facing the target. Otherwise a goal more than 5
                    // pixels away means walking, and reaching a goal set for a tile object uses
                    // that object once.
                    if((collisionType == 2 || collisionType == 3) && playerMode == 1)
                    {
                        if(chosenGhost != -1)
                        {
                            dx = entities[chosenGhost][1] - playerX;
                            dy = entities[chosenGhost][2] - playerY;
                        } else
                        if(aimTarget != -1)
                        {
                            dx = entities[aimTarget][1] - playerX;
                            dy = entities[aimTarget][2] - playerY;
                        }
                        direction = (byte)directionOf(dx, dy);
                    } else
                    if(!scriptRunning && (playerX > goalX + 5 || playerX < goalX - 5 || playerY > goalY + 5 || playerY < goalY - 5))
                    {
                        playerMode = 0;
                        planPath();
                    } else
                    if(aimTarget >= 0 && usingObject)
                    {
                        playerMode = 0;
                        tileObjects[aimTarget][3]++;
                        touchedObject = -1;
                        usingObject = false;
                        animFrame = 0;
                    } else
                    {
                        // Standing still, the player faces the cursor.
                        direction = (byte)directionOf(cursorX - playerX, cursorY - playerY);
                        if(playerMode != 1)
                        {
                            playerMode = 2;
                            animFrame = 0;
                        }
                    }
                    // Headings 5 to 7 are drawn mirrored.
                    int flip = direction > 4 ? 4 : 0;
                    playerFrame = 0;
                    if(playerMode == 0)
                    {
                        // walking frame base per direction, one byte each
                        playerFrame = animFrame % 4 + ((int)(290495439026258944L >> (direction << 3)) & 0xff);
                    } else
                    if(playerMode == 1)
                    {
                        // The shooting frame is shown for one frame after a shot; then attacking
                        // is cleared and the aiming frame returns.
                        if(attacking && aimTarget != -1)
                        {
                            direction = (byte)directionOf(entities[aimTarget][1] - playerX, entities[aimTarget][2] - playerY);
                            switch(direction)
                            {
                            case 4:
                                playerFrame = 34;
                                break;

                            case 5:
                            case 3:
                                playerFrame = 32;
                                break;

                            case 6:
                            case 2:
                                playerFrame = 30;
                                break;

                            case 7:
                            case 1:
                                playerFrame = 28;
                                break;

                            case 0:
                                playerFrame = 26;
                                break;
                            }
                            attacking = false;
                        } else
                        {
                            switch(direction)
                            {
                            case 4:
                                playerFrame = 33;
                                break;

                            case 5:
                            case 3:
                                playerFrame = 31;
                                break;

                            case 6:
                            case 2:
                                playerFrame = 29;
                                break;

                            case 7:
                            case 1:
                                playerFrame = 27;
                                break;

                            case 0:
                                playerFrame = 25;
                                break;
                            }
                        }
                    } else
                    if(playerMode == 2)
                    {
                        // Standing frames run from 20 facing down to 24 facing up, and mirrored
                        // headings share one frame.
                        switch(direction)
                        {
                        case 4:
                            playerFrame = 24;
                            break;

                        case 5:
                        case 3:
                            playerFrame = 23;
                            break;

                        case 6:
                        case 2:
                            playerFrame = 22;
                            break;

                        case 7:
                        case 1:
                            playerFrame = 21;
                            break;

                        case 0:
                            playerFrame = 20;
                            break;
                        }
                    }
                    if(blinkPhase == -1 || blinkPhase % 3 == 0)
                        addDrawRecord(playerY, playerX, playerY, playerFrame, 1, flip);
                    blinkPhase = blinkPhase < 0 || blinkPhase >= 7 ? -1 : (byte)(blinkPhase + 1);
                    // Recomputed after all updates, so the cursor sprite matches this frame's
                    // final classification.
                    cursorFrame = 46 + (263729 >> (collisionType << 2) & 0xf);
                    if(frameTicks % 2 == 0)
                        frameCount++;
                    frameTicks = frameTicks >= 9999 ? 0 : frameTicks + 1;
                    // order the queued sprites by depth
                    for(int pass = drawCount - 1; pass > 0; pass--)
                    {
                        for(int idx = 0; idx < pass; idx++)
                        {
                            int upper[] = drawQueue[idx];
                            int lower[] = drawQueue[idx + 1];
                            // Larger depths move to the front and the drain below takes rows from
                            // the back, so sprites reach the canvas in rising depth: depths 40, 10
                            // and 25 are handed over as 10, 25, 40.
                            if(upper[0] < lower[0])
                            {
                                drawQueue[idx] = lower;
                                drawQueue[idx + 1] = upper;
                            }
                        }

                    }

                    while(drawCount > 0)
                    {
                        int entry[] = drawQueue[--drawCount];
                        canvas.queueSprite(entry[1], entry[2], entry[3], entry[4], entry[5]);
                    }

                    // Queued after the sorted sprites so the cursor marker is drawn over them.
                    canvas.queueSprite(cursorX, cursorY, cursorFrame, 2, 0);
                    // The goal marker shows only while walking to a ground point inside the map.
                    if(aimTarget == -1 && playerMode == 0 && goalX < columns << 3 && goalY < mapTilesHigh << 3)
                        canvas.queueSprite(goalX, goalY, 47 + frameCount % 2, 2, 0);
                    updateTransition();
                    repaintAndSleep(1);
                }

                // State 6 only repaints every 11 ms until the state changes.
                while(GameCanvas.state == 6)
                    repaintAndSleep(11);
            }

            return;
        }
        catch(Exception _ex)
        {
            return;
        }
    }

    /**
     * Keeps ids of entities inside a box 64 px beyond a 128 x 128 view from the camera, plus any
     * entity in state 2 wherever it is; state -1 is skipped. There is a slot for every entity and
     * one more, and the slot after the last kept id reads -1.
     */
    private final void collectVisibleEntities()
    {
        // With cameraY 100, the kept band runs from y 36 to 292, and likewise for x.
        int posTop = canvas.cameraY - 64;
        int posBottom = canvas.cameraY + 128 + 64;
        int posLeft = canvas.cameraX - 64;
        int posRight = canvas.cameraX + 128 + 64;
        byte ids[] = new byte[entities.length + 1];
        int numActive = 0;
        byte i = 0;
        do
        {
            if(i >= entities.length)
                break;
            if(i < ids.length)
                ids[i] = -1;
            if(i < entities.length)
                if((entities[i][1] < posLeft || entities[i][1] > posRight || entities[i][2] < posTop || entities[i][2] > posBottom || entities[i][0] == -1) && entities[i][0] != 2)
                {
                    i++;
                    continue;
                }
            ids[numActive] = i;
            numActive++;
            i++;
        } while(true);
        ids[numActive] = -1;
        activeIds = ids;
    }

    /**
     * Wakes each waiting entity (kind 1) from fromIndex up to wakeEnd: it becomes a ghost (kind 0).
     */
    private void wakeEntitiesFrom(int fromIndex)
    {
        for(int i = fromIndex; i < wakeEnd; i++)
            if(entities[i][0] == 1)
                entities[i][0] = 0;

    }

    /**
     * Entities 1 to 3, when in state 1, take the directions left of, equal to and right of the
     * given one, wrapping within 0..7 (direction 0 gives 7, 0 and 1). One whose 48 px probe makes
     * checkCollision return false is placed 32 px from the centre entity in state 0; the rest stay in
     * state 1.
     */
    private final void spawnNeighbors(int centerIndex, int direction)
    {
        int left = direction - 1 >= 0 ? direction - 1 : 7;
        int center = direction;
        int right = direction + 1 <= 7 ? direction + 1 : 0;
        byte entityMoveSpeed = 4;
        for(int j = 1; j < 4; j++)
        {
            if(entities[j][0] != 1 || j >= 4)
                continue;
            entities[j][8] = j != 2 ? (j != 1 ? right : left) : center;
            // With a nonzero type, stepX and stepY move count * 8 pixels along the heading, so the
            // probe is 48 pixels out and the placement 32. checkCollision takes its probe offsets
            // from the centre entity's heading, not the neighbour's.
            if(!checkCollision(stepX(entities[centerIndex][1], entities[j][8], 6, 2), stepY(entities[centerIndex][2], entities[j][8], 6, 2), entities[centerIndex][8]))
            {
                // A placed neighbour becomes kind 0 in state 14 with 4 hit points, so the kind-0
                // branch of updateGhosts takes it up from there.
                entities[j][0] = 0;
                entities[j][1] = stepX(entities[centerIndex][1], entities[j][8], entityMoveSpeed, 2);
                entities[j][2] = stepY(entities[centerIndex][2], entities[j][8], entityMoveSpeed, 2);
                entities[j][3] = 14;
                entities[j][11] = 4;
                entities[j][5] = 0;
            }
        }

    }

    /**
     * Probes directions 0, 2 and 4 from the player in 8 px steps from 0 to 48 px, counting tiles
     * below 36 as open. The entity is placed by one of those with more than four open tiles,
     * picked at random; with none, it stays where it is.
     */
    private final void placeEntityRandomly(int i)
    {
        int maxOpen = 0;
        int openCounts[] = {
            0, 0, 0, 0
        };
        // Loop j covers headings 0, 2 and 4 (down, left, up), with seven probes each at 0 to 48
        // pixels, and tileAt offset by each heading's probe offsets.
        for(int j = 0; j < 6; j += 2)
        {
            for(int step = 0; step < 56; step += 8)
            {
                int x = playerX + dirDx[j] * step;
                int y = playerY + dirDy[j] * step;
                short tile = tileAt(dirColumnOffset(j), dirRowOffset(j), x, y);
                if(tile < 36)
                    openCounts[j / 2]++;
            }

            // A heading needs at least five open probes out of seven to become a candidate.
            if(openCounts[j / 2] > 4)
                maxOpen++;
        }

        if(maxOpen == 0)
        {
            // No direction has five open tiles: it comes back where it vanished.
            entities[i][3] = 17;
            // & 0xc leaves a wait of 0, 4, 8 or 12 ticks.
            entities[i][9] = random.nextInt() & 0xc;
            return;
        }
        int available[] = new int[maxOpen];
        int filled = 0;
        for(int d = 0; d < openCounts.length; d++)
            if(openCounts[d] > 4)
            {
                available[filled] = d;
                filled++;
            }

        // The entity is placed the chosen candidate's open count times 8 pixels from the player;
        // with 6 open probes that is 48 pixels.
        int choice = available[Math.abs(random.nextInt() % maxOpen)];
        entities[i][8] = choice;
        entities[i][1] = stepX(playerX, choice, openCounts[entities[i][8]], 1);
        entities[i][2] = stepY(playerY, choice, openCounts[entities[i][8]], 1);
        entities[i][3] = 17;
        entities[i][9] = random.nextInt() & 0xc;
    }

    /**
     * Sideways probe offset for a heading: 16 pixels toward the side it faces, 0 for straight up
     * or down.
     */
    private static byte dirColumnOffset(int dir)
    {
        switch(dir)
        {
        case 1:
        case 2:
        case 3:
            return -16;

        case 0:
        case 4:
            return 0;

        case 5:
        case 6:
        case 7:
            return 16;
        }
        return 0;
    }

    /**
     * Vertical probe offset: 32 pixels up for headings 3 to 5, 24 down for 0, 1 and 7, and 0 for
     * left and right.
     */
    private static byte dirRowOffset(int dir)
    {
        switch(dir)
        {
        case 2:
        case 6:
            return 0;

        case 3:
        case 4:
        case 5:
            return -32;

        case 0:
        case 1:
        case 7:
            return 24;
        }
        return 0;
    }

    /**
     * Moves pos by count * 8 pixels on the x part of a heading: against the heading with type 0,
     * along it with any other type. Headings 0 and 4 leave x unchanged, and anything outside 0 to
     * 7 gives -1000. Example: pos 100, heading 2 (left), count 3 gives 76 with type 1 and 124 with
     * type 0.
     */
    private static int stepX(int pos, int dir, int count, int type)
    {
        switch(dir)
        {
        case 0:
        case 4:
            return pos;

        case 1:
        case 2:
        case 3:
            return pos + ((type) == 0 ? ((int) (count * 8) ) : ((int) (-(count * 8) ) ));

        case 5:
        case 6:
        case 7:
            return pos - ((type) == 0 ? ((int) (count * 8) ) : ((int) (-(count * 8) ) ));
        }
        return -1000;
    }

    /**
     * Same rule on y: headings 3 to 5 point up, 0, 1 and 7 point down, and 2 and 6 leave y
     * unchanged.
     */
    private static int stepY(int pos, int dir, int count, int type)
    {
        switch(dir)
        {
        case 2:
        case 6:
            return pos;

        case 3:
        case 4:
        case 5:
            return pos + ((type) == 0 ? ((int) (count * 8) ) : ((int) (-(count * 8) ) ));

        case 0:
        case 1:
        case 7:
            return pos - ((type) == 0 ? ((int) (count * 8) ) : ((int) (-(count * 8) ) ));
        }
        return -1000;
    }

	private void updateGhosts() {
		// Update each ghost.
		for (int idx = 0; activeIds[idx] != -1; idx++) {
			// Walks activeIds, the list collectVisibleEntities built this frame, up to its -1 end.
			byte ghostId = activeIds[idx];
			if (entities[ghostId][0] == -1 || entities[ghostId][0] == 1) {
				continue;
			}

			// A finished entity (state 12 with no hit points) leaves the state machine: kind 2
			// goes to state 19, and other kinds run advancePhase each frame until they are removed
			// or parked.
			if (entities[ghostId][11] <= 0 && entities[ghostId][3] == 12) {
				if (entities[ghostId][0] == 2) {
					entities[ghostId][5] = 0;
					entities[ghostId][3] = 19;
				} else {
					advancePhase(ghostId);
				}
				continue;
			}

			// Comparing zones decides how a kind 0 entity reacts: in the player's zone it chases
			// or shoots, and from another zone it heads for the player's zone.
			int zoneOfPlayer = findZone(playerX, playerY);
			int zoneOfGhost = findZone(entities[ghostId][1], entities[ghostId][2]);
			switch (entities[ghostId][0]) {
				case 0: {
					// Same-zone proximity check.
					final int PROX_X = 90;
					final int PROX_Y = 90;
					final int ALERT_PROX_X = 40;
					final int ALERT_PROX_Y = 40;

					int farOverlap = overlapsPlayer(entities[ghostId][1], entities[ghostId][2], entities[ghostId][8], PROX_X, PROX_Y);
					int nearOverlap = overlapsPlayer(entities[ghostId][1], entities[ghostId][2], entities[ghostId][8], ALERT_PROX_X, ALERT_PROX_Y);

					// While scriptRunning is set, no state changes are triggered by the player.
					if (zoneOfPlayer == zoneOfGhost && !scriptRunning) {
						// Same zone: close with a clear line, it starts shooting from states 0 to
						// 3; close without one, it chases from states up to 5. Farther away, it
						// also chases if within the wide box or in sight.
						if (nearOverlap > 0) {
							if (hasClearLine(entities[ghostId][1], entities[ghostId][2], playerX, playerY) && entities[ghostId][3] <= 3) {
								entities[ghostId][9] = 0;
								entities[ghostId][5] = 0;
								entities[ghostId][3] = 4;
							} else if (!hasClearLine(entities[ghostId][1], entities[ghostId][2], playerX, playerY) && entities[ghostId][3] <= 5) {
								entities[ghostId][3] = 2;
							}
						} else if ((farOverlap > 0 || hasClearLine(entities[ghostId][1], entities[ghostId][2], playerX, playerY))
								&& entities[ghostId][3] <= 5) {
							entities[ghostId][3] = 2;
						}
					} else if (zoneOfPlayer != zoneOfGhost && !scriptRunning && zones[zoneOfGhost][13] != -1) {
						// Player is in another zone.
						if (nearOverlap > 0) {
							if (hasClearLine(entities[ghostId][1], entities[ghostId][2], playerX, playerY) && entities[ghostId][3] <= 3) {
								// Close and in sight from another zone, it waits 12, 16, 20 or 24
								// ticks in state 5 facing the player before shooting. Close but
								// out of sight, it moves to state 3, which heads for the player's
								// zone.
								entities[ghostId][9] = (short) ((random.nextInt() & 12) + 12);
								entities[ghostId][3] = 5;
							} else if (!hasClearLine(entities[ghostId][1], entities[ghostId][2], playerX, playerY) && entities[ghostId][3] > 1
									&& entities[ghostId][3] < 6) {
								entities[ghostId][3] = 3;
							}
						} else if (entities[ghostId][3] == 5 || entities[ghostId][3] == 4
								|| farOverlap > 0 && hasClearLine(entities[ghostId][1], entities[ghostId][2], playerX, playerY)
										&& entities[ghostId][3] <= 5) {
							entities[ghostId][3] = 3;
						}
					}

					// Behaviour for the current state.
					switch (entities[ghostId][3]) {
						// State 0 waits out column 9, then reverses a straight heading and resumes
						// patrolling; a diagonal heading is kept as it is.
						case 0: {
							if (entities[ghostId][9] > 0) {
								entities[ghostId][9]--;
								break;
							}
							// Turn around.
							if (entities[ghostId][8] == 0) {
								entities[ghostId][8] = 4;
							} else if (entities[ghostId][8] == 4) {
								entities[ghostId][8] = 0;
							} else if (entities[ghostId][8] == 2) {
								entities[ghostId][8] = 6;
							} else if (entities[ghostId][8] == 6) {
								entities[ghostId][8] = 2;
							}
							entities[ghostId][3] = 1;
							break;
						}
						case 1:
							patrol(ghostId);
							break;
						case 2:
							chasePlayer(ghostId);
							break;
						case 3:
							chooseDirection(ghostId);
							break;
						case 4:
							shoot(ghostId);
							break;
						case 5:
							// State 5 keeps facing the player while it waits, then shoots.
							entities[ghostId][8] = directionOf(playerX - entities[ghostId][1], playerY - entities[ghostId][2]);
							if (entities[ghostId][9] > 0) {
								entities[ghostId][9]--;
								break;
							}
							entities[ghostId][5] = 0;
							entities[ghostId][3] = 4;
							break;
						case 6:
							moveOrPause(ghostId);
							break;
						// State 8 waits, then shoots as well.
						case 8:
							if (entities[ghostId][9] > 0) {
								entities[ghostId][9]--;
								break;
							}
							entities[ghostId][5] = 0;
							entities[ghostId][3] = 4;
							break;
						default:
							break;
					}

					// Sprite frame for the current state.
					switch (entities[ghostId][3]) {
						case 0:
						case 5:
						case 8:
							// The frame is ghostAnimTick % 2 + 57 plus the byte of frameBits for this
							// direction; direction d selects bits 8d to 8d+7. Results of 59 and 62
							// are moved to 60 and 61.
							entities[ghostId][6] = ghostAnimTick % 2 + 63 - 6 + ((int) (frameBits >> (entities[ghostId][8] << 3)) & 0xff);
							if (entities[ghostId][6] == 59) {
								entities[ghostId][6] = 60;
							} else if (entities[ghostId][6] == 62) {
								entities[ghostId][6] = 61;
							}
							break;

						case 1:
						case 2:
						case 3:
						case 6:
							entities[ghostId][6] = ghostAnimTick % 2 + 63 - 6 + ((int) (frameBits >> (entities[ghostId][8] << 3)) & 0xff);
							if (entities[ghostId][6] == 59) {
								entities[ghostId][6] = 60;
							} else if (entities[ghostId][6] == 62) {
								entities[ghostId][6] = 61;
							}
							break;

						case 4:
							// The counter keeps rising while no script runs. Counts 0-4 show the
							// first attack frame and 5-8 the second, and after 8 the frame is left
							// unchanged.
							if (!scriptRunning) {
								if (entities[ghostId][5] <= 4) {
									if (entities[ghostId][8] == 0 || entities[ghostId][8] == 7 || entities[ghostId][8] == 1) {
										entities[ghostId][6] = 65;
									} else if (entities[ghostId][8] == 2 || entities[ghostId][8] == 6) {
										entities[ghostId][6] = 69;
									} else if (entities[ghostId][8] >= 3 && entities[ghostId][8] <= 5) {
										entities[ghostId][6] = 73;
									}
								} else if (entities[ghostId][5] <= 8) {
									if (entities[ghostId][8] == 0 || entities[ghostId][8] == 7 || entities[ghostId][8] == 1) {
										entities[ghostId][6] = 66;
									} else if (entities[ghostId][8] == 2 || entities[ghostId][8] == 6) {
										entities[ghostId][6] = 70;
									} else if (entities[ghostId][8] >= 3 && entities[ghostId][8] <= 5) {
										entities[ghostId][6] = 74;
									}
								}
								entities[ghostId][5]++;
							}
							break;

						case 10:
							// State 10 flashes: here the entity is queued only on every third
							// count, and the normal draw below is skipped. Once its count passes 6
							// it returns to shooting with no wait.
							entities[ghostId][6] = ghostAnimTick % 2 + 63 - 6 + ((int) (frameBits >> (entities[ghostId][8] << 3)) & 0xff);
							entities[ghostId][5]++;
							if (entities[ghostId][5] % 3 == 0) {
								addDrawRecord(entities[ghostId][2], entities[ghostId][1], entities[ghostId][2], entities[ghostId][6], 4,
										entities[ghostId][8] < 5 ? 0 : 4);
							}
							if (entities[ghostId][5] > 6) {
								entities[ghostId][5] = 0;
								entities[ghostId][9] = 0;
								entities[ghostId][3] = 4;
							}
							break;

						case 14:
							// State 14 stays undrawn until the player is inside the 100-pixel box,
							// in a selectable zone and in sight. It then faces the player once,
							// counts to 17, and appears in state 5 with a wait of 10, 14, 18 or
							// 22.
							if (overlapsPlayer(entities[ghostId][1], entities[ghostId][2], entities[ghostId][8], 100, 100) > 0
									&& entities[ghostId][14] <= 0 && zones[zoneOfGhost][13] != -1
									&& hasClearLine(entities[ghostId][1], entities[ghostId][2], playerX, playerY)) {
								entities[ghostId][8] = directionOf(playerX - entities[ghostId][1], playerY - entities[ghostId][2]);
								entities[ghostId][14]++;
							}
							if (entities[ghostId][14] > 0) {
								entities[ghostId][5]++;
							}
							if (entities[ghostId][5] >= 17) {
								entities[ghostId][10] = 0;
								entities[ghostId][6] = ghostAnimTick % 2 + 63 - 6
										+ ((int) (frameBits >> (entities[ghostId][8] << 3)) & 0xff);
								entities[ghostId][5] = 0;
								entities[ghostId][9] = (short) ((random.nextInt() & 12) + 10);
								entities[ghostId][3] = 5;
							}
							break;

						default:
							break;
					}

					if (entities[ghostId][3] != 14 && entities[ghostId][3] != 10) {
						addDrawRecord(entities[ghostId][2], entities[ghostId][1], entities[ghostId][2], entities[ghostId][6], 4, entities[ghostId][8] < 5 ? 0 : 4);
					}
					break;
				}

				// Kind 2 chooses its behaviour by hit points. Above 18 it shoots when the player
				// is near and vanishes otherwise. From 7 to 18 it enters state 16 once, marked by
				// column 14 being 16. At 6 or below it acts as above 18, but only from states
				// below 10.
				case 2: {
					long idleFrames = 72623859756564736L;
					long attackFrames = 724820141498370570L;
					long chargeFrames = 1418413117603840L;
					long launchFrames = 434046556145320193L;
					int overlap = overlapsPlayer(entities[ghostId][1], entities[ghostId][2], entities[ghostId][8], 60, 60);

					if (entities[ghostId][11] > 18 && !scriptRunning) {
						if (overlap > 0 && entities[ghostId][3] < 10 && entities[ghostId][3] != 4) {
							entities[ghostId][9] = 0;
							entities[ghostId][5] = 0;
							entities[ghostId][3] = 4;
							entities[ghostId][14] = 4;
						} else if (overlap == 0 && entities[ghostId][3] != 15) {
							vanishTimer = 0;
							entities[ghostId][3] = 15;
						}
					} else if (entities[ghostId][11] <= 18 && entities[ghostId][11] > 6 && !scriptRunning) {
						if (entities[ghostId][14] != 16 && entities[ghostId][3] != 4 && entities[ghostId][3] != 5) {
							entities[ghostId][4] = 0;
							entities[ghostId][5] = 0;
							entities[ghostId][14] = 16;
							entities[ghostId][3] = 16;
						}
					} else if (!scriptRunning) {
						if (overlap > 0 && entities[ghostId][3] != 4 && entities[ghostId][3] < 10) {
							entities[ghostId][9] = 0;
							entities[ghostId][5] = 0;
							entities[ghostId][3] = 4;
							entities[ghostId][14] = 4;
						} else if (overlap == 0 && entities[ghostId][3] != 15 && entities[ghostId][3] < 10) {
							vanishTimer = 0;
							entities[ghostId][3] = 15;
						}
					}

					// Behaviour for the current state.
					switch (entities[ghostId][3]) {
						// State 0 waits, then shoots again if the player is near and column 14 is
						// 4; otherwise it starts state 16.
						case 0:
							if (entities[ghostId][9] > 0) {
								entities[ghostId][9]--;
								break;
							}
							if (overlap > 0 && entities[ghostId][3] < 10 && entities[ghostId][14] == 4) {
								entities[ghostId][5] = 0;
								entities[ghostId][3] = 4;
								entities[ghostId][14] = 4;
								break;
							}
							if (!scriptRunning) {
								entities[ghostId][4] = 0;
								entities[ghostId][5] = 0;
								entities[ghostId][14] = 16;
								entities[ghostId][3] = 16;
							}
							break;
						// State 4 vanishes as soon as the player leaves the 60-pixel box;
						// otherwise it turns to the player and runs shoot.
						case 4:
							if (!scriptRunning) {
								if (overlap == 0 && entities[ghostId][3] != 15) {
									vanishTimer = 0;
									entities[ghostId][3] = 15;
									break;
								}
								entities[ghostId][8] = directionOf(playerX - entities[ghostId][1], playerY - entities[ghostId][2]);
								shoot(ghostId);
							}
							break;
						case 5:
							entities[ghostId][8] = directionOf(playerX - entities[ghostId][1], playerY - entities[ghostId][2]);
							if (entities[ghostId][9] > 0) {
								entities[ghostId][9]--;
								break;
							}
							entities[ghostId][5] = 0;
							entities[ghostId][3] = 4;
							break;
						// State 17 is set by placeEntityRandomly; after its wait the entity faces
						// the player and reappears in state 14.
						case 17:
							if (entities[ghostId][9] > 0) {
								entities[ghostId][9]--;
								break;
							}
							entities[ghostId][8] = directionOf(playerX - entities[ghostId][1], playerY - entities[ghostId][2]);
							entities[ghostId][5] = 0;
							entities[ghostId][3] = 14;
							break;
						case 18: {
							// Wait until entities 1 to 3 are all of kind 1.
							byte launched = 0;
							for (int i = 1; i < 4; i++) {
								if (entities[i][0] == 1) {
									launched++;
								}
							}
							if (launched >= 3) {
								entities[ghostId][14] = 16;
								entities[ghostId][5] = 0;
								entities[ghostId][3] = 4;
							}
							break;
						}
						default:
							break;
					}

					// Sprite frame for the current state.
					switch (entities[ghostId][3]) {
						case 0:
						case 5:
							entities[ghostId][6] = 79 + ((int) (idleFrames >> (entities[ghostId][8] << 3)) & 0xff);
							break;
						case 4:
							// The attack frame uses column 4 before it is updated. Column 4 is 2
							// up to count 6, 3 up to 12 and 4 up to 18, then stays.
							entities[ghostId][6] = entities[ghostId][4] % 5 + 79 + ((int) (attackFrames >> (entities[ghostId][8] << 3)) & 0xff);
							entities[ghostId][5]++;
							if (entities[ghostId][5] <= 6) {
								entities[ghostId][4] = 2;
							} else if (entities[ghostId][5] <= 12) {
								entities[ghostId][4] = 3;
							} else if (entities[ghostId][5] <= 18) {
								entities[ghostId][4] = 4;
							}
							break;
						case 10:
							// After 7 hit frames it vanishes when its hit count in column 13 is a
							// positive multiple of 4, and shoots again otherwise.
							entities[ghostId][12]++;
							if (entities[ghostId][12] > 6) {
								if (entities[ghostId][13] % 4 == 0 && entities[ghostId][13] > 0 && entities[ghostId][3] != 15) {
									vanishTimer = 0;
									entities[ghostId][3] = 15;
									break;
								}
								entities[ghostId][5] = 0;
								entities[ghostId][3] = 4;
							}
							break;
						case 14:
							// Appearing.
							entities[ghostId][5]++;
							if (entities[ghostId][5] <= 5) {
								entities[ghostId][6] = 87;
							} else if (entities[ghostId][5] <= 8) {
								entities[ghostId][6] = 86;
							} else if (entities[ghostId][5] <= 14) {
								entities[ghostId][6] = 85;
							}
							// Frames 87, 86 and 85 play over counts 1 to 14, and at count 19 it
							// settles into idle state 0 with a wait of 0 to 12.
							if (entities[ghostId][5] == 19) {
								entities[ghostId][6] = 79 + ((int) (idleFrames >> (entities[ghostId][8] << 3)) & 0xff);
								entities[ghostId][9] = random.nextInt() & 0xc;
								entities[ghostId][3] = 0;
							}
							addDrawRecord(entities[ghostId][2], entities[ghostId][1], entities[ghostId][2], entities[ghostId][6], 5, 0);
							break;
						case 15:
							// Vanishing.
							vanishTimer++;
							if (vanishTimer <= 3) {
								entities[ghostId][6] = 85;
							} else if (vanishTimer <= 7) {
								entities[ghostId][6] = 86;
							} else if (vanishTimer <= 11) {
								entities[ghostId][6] = 87;
							}
							addDrawRecord(entities[ghostId][2], entities[ghostId][1], entities[ghostId][2], entities[ghostId][6], 5, 0);
							// At tick 11, placeEntityRandomly moves it and sets state 17.
							if (vanishTimer == 11) {
								placeEntityRandomly(ghostId);
							}
							break;
						case 16:
							// Charging, then launching.
							entities[ghostId][8] = directionOf(playerX - entities[ghostId][1], playerY - entities[ghostId][2]);
							entities[ghostId][6] = entities[ghostId][4] % 5 + 109 - 6
									+ ((int) (chargeFrames >> (entities[ghostId][8] << 3)) & 0xff);
							entities[ghostId][5]++;
							if (entities[ghostId][6] == 105 || entities[ghostId][6] == 108) {
								entities[ghostId][6] = 104;
							} else if (entities[ghostId][6] == 106) {
								entities[ghostId][6] = 107;
							}
							if (entities[ghostId][6] == 110 || entities[ghostId][6] == 113) {
								entities[ghostId][6] = 109;
							} else if (entities[ghostId][6] == 111) {
								entities[ghostId][6] = 112;
							}
							if (entities[ghostId][6] == 115 || entities[ghostId][6] == 118) {
								entities[ghostId][6] = 114;
							} else if (entities[ghostId][6] == 116) {
								entities[ghostId][6] = 117;
							}
							// Column 4 steps every third count. After 16 counts, spawnNeighbors
							// places up to three kind-1 entities around it and it waits in state
							// 18.
							if (entities[ghostId][5] % 3 == 0 && entities[ghostId][5] > 0) {
								entities[ghostId][4]++;
							}
							if (entities[ghostId][5] > 15) {
								entities[ghostId][5] = 0;
								entities[ghostId][4] = 0;
								spawnNeighbors(ghostId, entities[ghostId][8]);
								entities[ghostId][3] = 18;
							}
							break;
						case 18:
							entities[ghostId][6] = 103 + ((int) (launchFrames >> (entities[ghostId][8] << 3)) & 0xff);
							break;
						case 19:
							entities[ghostId][5]++;
							// Twelve counts after being finished it enables trigger 1.
							if (entities[ghostId][5] >= 12) {
								portals[1][2] = -1;
							}
							break;
						default:
							break;
					}

					// States 16 and 18 draw with palette 6; states 0, 4, 5 and 19 draw with
					// palette 5, and only while no script runs.
					if (entities[ghostId][3] == 16 || entities[ghostId][3] == 18) {
						addDrawRecord(entities[ghostId][2], entities[ghostId][1], entities[ghostId][2], entities[ghostId][6], 6, entities[ghostId][8] < 5 ? 0 : 4);
					}
					if ((entities[ghostId][3] == 0 || entities[ghostId][3] == 4 || entities[ghostId][3] == 19 || entities[ghostId][3] == 5)
							&& !scriptRunning) {
						addDrawRecord(entities[ghostId][2], entities[ghostId][1], entities[ghostId][2], entities[ghostId][6], 5, entities[ghostId][8] < 5 ? 0 : 4);
					}
					break;
				}

				default:
					break;
			}

			// ghostAnimTick is shared and can advance once per ghost in a tick, so the frame alternation
			// at 169 also depends on how many ghosts are listed.
			if (entities[ghostId][7] % 6 == 0) {
				ghostAnimTick++;
			}

			// Column 7 counts frames and wraps from 9999 to 1, so the shared tick above steps on
			// multiples of 6.
			if (entities[ghostId][7] < 9999) {
				entities[ghostId][7]++;
			} else {
				entities[ghostId][7] = 1;
			}

			// Check the ghost's hit box against the point (cursorX, cursorY). As with 9, a charging
			// boss (state 16) can be hit.
			if (entities[ghostId][3] < 10 || entities[ghostId][3] == 16) {
				canSeePlayer = hasClearLine(playerX, playerY, entities[ghostId][1], entities[ghostId][2]);
				ghostSelectable = zones[findZone(entities[ghostId][1], entities[ghostId][2])][13];
				if (ghostSelectable != -1) {
					// Kind 0 is hit in a box 8 pixels wide centred on x, from 40 to 32 pixels
					// above its y; kind 2 in the same width from 70 to 62 pixels above.
					if (entities[ghostId][0] == 0) {
						headOffset = 32;
						hitWidth = 8;
						hitHeight = 8;
						chargeLift = 0;
					} else if (entities[ghostId][0] == 2) {
						headOffset = 40;
						hitWidth = 8;
						hitHeight = 8;
						chargeLift = entities[ghostId][3] == 16 ? 8 : 0;
					}
					if (entities[ghostId][0] == 0) {
						if (cursorX - entities[ghostId][1] > hitWidth / 2 || cursorX - entities[ghostId][1] < -hitWidth / 2
								|| cursorY - (entities[ghostId][2] - chargeLift - hitHeight - headOffset) < 0
								|| cursorY - (entities[ghostId][2] - chargeLift - headOffset) > 0) {
							continue;
						} else {
							// In sight, the entity becomes the target and the loop moves on. Out
							// of sight, the cursor is marked blocked, and a later entity in sight
							// can still override that.
							if (canSeePlayer) {
								collisionType = 3;
								chosenGhost = (byte) ghostId;
								continue;
							} else {
								collisionType = 4;
							}
						}
					} else if (entities[ghostId][0] == 2) {
						if (cursorX - entities[ghostId][1] > hitWidth / 2 || cursorX - entities[ghostId][1] < -hitWidth / 2
								|| cursorY - (entities[ghostId][2] - hitHeight - headOffset) < -22
								|| cursorY - (entities[ghostId][2] - headOffset) > -22) {
							continue;
						} else {
							if (canSeePlayer) {
								collisionType = 3;
								chosenGhost = (byte) ghostId;
								continue;
							} else {
								collisionType = 4;
							}
						}
					}
				}
			}

		}

		// Update all projectiles.
		if (activeProjectiles > 0) {
			updateProjectiles();
		}
	}

  // X coordinate next to whichever exit of zone fromZone leads into zone toZone, or -1 if none
  // does.
  private final int findPosXTowards(int toZone, int fromZone) {
    // Exits are checked left, top, right, bottom, and a later match overrides an earlier one. Left
    // and right exits give a point 16 pixels beyond the exit x; top and bottom give the exit x
    // itself.
    int ret = -1;
    if (zones[fromZone][4] != -1) {
      if (findZone(zones[fromZone][4] - 8, zones[fromZone][5]) == toZone) {
        ret = zones[fromZone][4] - 16;
      }
    }
    if (zones[fromZone][6] != -1) {
      if (findZone(zones[fromZone][6], zones[fromZone][7] - 8) == toZone) {
        ret = zones[fromZone][6];
      }
    }
    if (zones[fromZone][8] != -1) {
      if (findZone(zones[fromZone][8] + 8, zones[fromZone][9]) == toZone) {
        ret = zones[fromZone][8] + 16;
      }
    }
    if (zones[fromZone][10] != -1) {
      if (findZone(zones[fromZone][10], zones[fromZone][11] + 8) == toZone) {
        ret = zones[fromZone][10];
      }
    }
    return ret;
  }

  // Y coordinate next to whichever exit of zone fromZone leads into zone toZone, or -1 if none
  // does.
  private final int findPosYTowards(int toZone, int fromZone) {
    // Pairs with findPosXTowards: for top and bottom exits it adds the 16-pixel offset on y, so
    // together they name one point just past the matching exit.
    int ret = -1;
    if (zones[fromZone][4] != -1) {
      if (findZone(zones[fromZone][4] - 8, zones[fromZone][5]) == toZone) {
        ret = zones[fromZone][5];
      }
    }
    if (zones[fromZone][6] != -1) {
      if (findZone(zones[fromZone][6], zones[fromZone][7] - 8) == toZone) {
        ret = zones[fromZone][7] - 16;
      }
    }
    if (zones[fromZone][8] != -1) {
      if (findZone(zones[fromZone][8] + 8, zones[fromZone][9]) == toZone) {
        ret = zones[fromZone][9];
      }
    }
    if (zones[fromZone][10] != -1) {
      if (findZone(zones[fromZone][10], zones[fromZone][11] + 8) == toZone) {
        ret = zones[fromZone][11] + 16;
      }
    }
    return ret;
  }

  // Advances one frame of a scripted animation; when it ends, the view is restored to (x, y).
  private void stepAnimation(int animation, short x, short y) {
    int id;
    // Animations 0 and 1 restart from the passed view on every frame.
    if (animation < 2) {
      viewX = x;
      viewY = y;
    }
    switch (animation) {
      case 0:
        animationStep++;
        canvas.moveCamera(viewX, viewY);
        // Timeline by animationStep: 1–40 moves +4 per frame, 41–60 holds, 61–100 moves −4, and
        // after 100 the animation ends.
        if (animationStep > 40) {
          if (animationStep > 60) {
            if (animationStep > 100) {
              scriptRunning = false;
              animationStep = -1;
              viewX = x;
              viewY = y;
            } else {
              viewX -= 4;
            }
          }
        } else {
          // Over the 40 outward frames the view moves 160 pixels right, and it comes back the same
          // 160.
          viewX += 4;
        }
        break;
      case 5:
        animationStep++;
        canvas.moveCamera(viewX, viewY);
        // Frames 1–20 step bossFadeStep; records are added only while it is 16 or less, with id 85
        // for 1–4, 86 for 5–10 and 87 for 11–16.
        if (animationStep > 20) {
          // Frames 41 to 59 count bossFadeStep again and queue frames 87, 86 and 85 at (144, 128)
          // mirrored, then sprite 82 once the count reaches 17. Frame 60 ends the animation and
          // moves entity 0 to (144, 128).
          if (animationStep > 40) {
            if (animationStep <= 59) {
              if (bossFadeStep <= 16) {
                bossFadeStep++;
              }
              if (bossFadeStep <= 6) {
                id = 87;
              } else if (bossFadeStep <= 12) {
                id = 86;
              } else if (bossFadeStep <= 16) {
                id = 85;
              } else {
                id = 0;
              }
              if (bossFadeStep != 17) {
              } else {
                id = 82;
              }
              addDrawRecord(128, 144, 128, id, 5, 4);
            } else {
              addDrawRecord(128, 144, 128, 82, 5, 4);
              scriptRunning = false;
              animationStep = -1;
              viewX = x;
              viewY = y;
              entities[0][1] = 144;
              entities[0][2] = 128;
            }
          } else {
            // Cleared on every frame from 21 to 40, so the closing phase counts again from 1. Over
            // these 20 frames viewX drops by 60 and cursorX by 40.
            bossFadeStep = 0;
            viewX -= 3;
            cursorX -= 2;
          }
        } else {
          bossFadeStep++;
          if (bossFadeStep <= 4) {
            id = 85;
          } else if (bossFadeStep <= 10) {
            id = 86;
          } else if (bossFadeStep <= 16) {
            id = 87;
          } else {
            id = 0;
          }
          if (bossFadeStep > 16) {

          } else {
            // The opening fade is drawn at (240, 128), unmirrored.
            addDrawRecord(128, 240, 128, id, 5, 0);
          }
        }
        break;
    }
  }

    private final void updateProjectiles()
    {
        byte flip = 0;
    
        for(int i = 0; i < projectiles.length; i++)
        {
                flip = 0;
                // Rows with kind 0 are free and skipped; all 16 rows are visited every frame.
                if(activeProjectiles > 0 && projectiles[i][0] != 0){
        
                    //Get direction of projectile
                    switch(projectiles[i][1])
                    {
                            // Folds the eight directions into four values, passed as the last
                            // argument of addDrawRecord.
                            case 0:
                            case 7:
                            {
                                    flip = 3;
                            }
                            break;
                            
                            case 1:
                            case 2:
                            {
                                    flip = 0;
                            }
                            break;
                            
                            case 3:
                            case 4:
                            {
                                    flip = 1;
                            }
                            break;
                            
                            case 5:
                            case 6:
                            {
                                    flip = 2;
                            }
                            break;
                    }
                    
                    
                    // Positions are fixed point with 8 fraction bits, so a stored 25600 is pixel
                    // 100.
                    int projX = projectiles[i][2];
                    int projY = projectiles[i][3];
    
                    // The field spans 1..columns*8 by 1..mapTilesHigh*8 pixels, 8 per tile; with columns =
                    // 20, x must lie in 1..160.
                    boolean projOutField = !(projX >> 8 > 0 
                                                    && projX >> 8 <= (columns << 3) 
                                                     && projY >> 8 > 0
                                                    && projY >> 8 <= (mapTilesHigh << 3));
                    
                                                    
                    // The wall probe sits 8 pixels to the side for headings 1 to 3 and 5 to 7, and
                    // 10 pixels below for the downward headings 0, 1 and 7.
                    short tile = tileAt((projectiles[i][1] >= 1 && projectiles[i][1] <= 3) ? -8: ((projectiles[i][1] >= 5 && projectiles[i][1] <= 7) ? 8: 0),
                                                     ((projectiles[i][1] >= 2 && projectiles[i][1] <= 6) ? 0: 10),projX >> 8, projY >> 8);
                    // A tile above 35 stops the shot unless isSpecialTile lists it.
                    boolean projHitWall = tile > 35 && !isSpecialTile(tile);
                
                    int hit = nearPlayer(projX >> 8, projY >> 8);
                            
                            
                    //If projectile left screen kill it
                    if((projOutField && projectiles[i][6] == 1) || hit > 0 || projHitWall)
                    {
                            if(hit > 0)
                                    energy -= 3;
                            if(hit > 0)
                                    blinkPhase = 0;
                            projectiles[i][0] = 0;
                            // The freed row goes back into the ring at the release position, where
                            // a later enqueue reuses it.
                            freeSlots[(freeSlotCount++) & 15] = (byte)i;
                            activeProjectiles--;				
                    }
                    else
                    {
                            // Column 6 is set once the shot is inside, which arms the out-of-field
                            // removal.
                            if(!projOutField)
                             projectiles[i][6] = 1;
                                                                            
                            projX += projectiles[i][4];
                            projY += projectiles[i][5];	
                            
                            projectiles[i][2] = projX;
                            projectiles[i][3] = projY;	

                            projX >>= 8;
                            projY >>= 8;
                                switch(projectiles[i][0])
                                {
                                                    case 1:
                                                    {
                                                            // Straight headings use sprite 77 and diagonals 78,
                                                            // queued with a depth of y + 15.
                                                            addDrawRecord(projY + 15, projX, projY, 
                                                                        projectiles[i][1] % 2== 0 ?77:78,
                                                                        4, flip);
                                                    }
                                                    break;
                                                    }
                    }
                }
        }
    }

    /**
     * Tests a 19 x 41 player box standing on (playerX - 10, playerY) against a box of the same
     * size standing on the entity's feet, shifted 21 pixels left when direction is below 4 and
     * widened by range across and extra up and down. With range 40, an entity box starting 50
     * pixels right of the player's box overlaps, since 50 < 19 + 40.
     */
    private static int overlapsPlayer(int x, int y, int direction, int range, int extra)
    {
            int sx = playerX;
            int sy = playerY;
            sx -= 10;
            sy -= 41;

            x = x - ((direction < 4) ? 21 : 0);
            y =  y - 41;

            return (sx + 19 > x - range
                    && x + 19 + range > sx
                    && sy + 41 > y - extra
                    && y + 41 + extra > sy) ? 1 : 0;			
    }


    /**
     * True when a point is within 11 pixels of playerX and within 17 pixels of the spot 17 above
     * playerY.
     */
    private static int nearPlayer(int x1, int y1)
    {
            if(Math.abs(x1 - playerX) < 12
                    && Math.abs(y1 - (playerY - 17)) < 18)
                    return 1;
            return 0;
    }

    /**
     * Another listed entity counts only in states 4, 5 or 10 and when it is under 25 pixels across
     * and 24 pixels up or down. The entity itself and those in state 6 are ignored, and only
     * entities collected this frame are considered.
     */
    private final int hasNearbyEnemy(int ghostId)
    {
            int ptr = 0;

            while(activeIds[ptr] != -1)
            {
            	final byte node = activeIds[ptr];
                                ptr++;				
                                if(node == ghostId)
                                        continue;
                                
                                if(entities[node][3] == 6)
                                        continue;

                                if((entities[node][3] != 4) &&
                                                (entities[node][3] != 5) && (entities[node][3] != 10))
                                        continue;

                                final int deltaX = Math.abs(entities[ghostId][1] - entities[node][1]);
                                final int deltaY = Math.abs(entities[ghostId][2] - entities[node][2]);

                                if(deltaX < 25 && deltaY < 24)
                                        return 1;

            }
            return 0;
    }

    /**
     * Kind 0 walks 2 pixels per frame on a straight heading, keeping its walked distance in column
     * 10 between 0 and column 4; down and right raise it, up and left lower it. At either end it
     * waits 10, 14, 18 or 22 ticks in state 0, and column 10 is pulled one step inside. Example:
     * with limit 40, moving down stops when column 10 reaches 40, which then becomes 39.
     */
    private final void patrol(int ghostId){
        switch(entities[ghostId][0]){
            case 0:{
                if(entities[ghostId][10] >= entities[ghostId][4] &&
                    (entities[ghostId][8] == 6 || entities[ghostId][8] == 0)
                   || ((entities[ghostId][10] <= 0) && (entities[ghostId][8] == 2 || entities[ghostId][8] == 4))){

                    entities[ghostId][3] = 0;
                    entities[ghostId][9] = (short)((random.nextInt() & ((1 << 2) | (1 << 3))) + 10);
                    if(entities[ghostId][10] >= entities[ghostId][4])
                            entities[ghostId][10] = (short)(entities[ghostId][4] - 1);
                    else if(entities[ghostId][10] <= 0)
                            entities[ghostId][10] = 1;
                    return;
                }

                if(entities[ghostId][8] == 0){
                    entities[ghostId][10] += 2;
                    entities[ghostId][2] += 2;
                }
                else if(entities[ghostId][8] == 4)
                {
                    entities[ghostId][10] -= 2;
                    entities[ghostId][2] -= 2;
                }
                else if(entities[ghostId][8] ==  2){
                    entities[ghostId][10] -= 2;
                    entities[ghostId][1] -= 2;
                }
                else if(entities[ghostId][8] == 6){
                    entities[ghostId][10] += 2;
                    entities[ghostId][1] += 2;		
                }
                
            }
            break;
        }
    }

    private final void shoot(int ghostId)
    {
            switch(entities[ghostId][0])
            {
                    case 0:
                    {
                            entities[ghostId][8] = directionOf(playerX - entities[ghostId][1], playerY - entities[ghostId][2]);
                            // Kind 0 fires only with no wait left in column 9. Its three shots
                            // leave together when the state counter in column 5, counted up by
                            // updateGhosts, is 11, and from 12 on it waits 25, 29, 33 or 37 ticks
                            // in state 5.
                            if(entities[ghostId][9] == 0)
                            {
                                    int offsetX = 0;
                                    int offsetY = 0;
                                    int aimX = dirDx[entities[ghostId][8]] << 16;
                                    int aimY = dirDy[entities[ghostId][8]] << 16;

                                    // Muzzle position relative to the unit for each direction
                                    switch(entities[ghostId][8])
                                    {
                                            case 0: offsetX = 24; offsetY = 2; break;
                                            case 1: offsetX = -3; offsetY = -3; break;
                                            case 2: offsetX = -10; offsetY = -2; break;
                                            case 3: offsetX = -25; offsetY = 2; break;
                                            case 4: offsetX = -22; offsetY = -7; break;
                                            case 5: offsetX = 4; offsetY = -10; break;
                                            case 6: offsetX = 9; offsetY = -18; break;
                                            case 7: offsetX = 24; offsetY = -5; break;
                                    }

                                    // The muzzle point is turned into the same 8-bit fixed point
                                    // as the projectile slots.
                                    final int x = (entities[ghostId][1] + offsetX) << 8;
                                    final int y = (entities[ghostId][2] + offsetY) << 8;

                                    if(entities[ghostId][5] == 11)
                                    {
                                            // Three shots spread sideways
                                            for(int spread = -220; spread <= 220; spread += 220)
                                            {
                                                    // Each shot moves (1 << 16) * 225 >> 14 = 900 units
                                                    // per frame, about 3.5 pixels, on each axis of its
                                                    // heading. On top of that come a sideways spread of
                                                    // -220, 0 or 220 units across the heading and a
                                                    // random jitter of -64 to 63.
                                                    enqueue(1, entities[ghostId][8], x, y,
                                                                    (aimX * 225 >> 14) + dirDy[entities[ghostId][8]] * spread + (random.nextInt() & 0x7f) - 64,
                                                                    (aimY * 225 >> 14) - dirDx[entities[ghostId][8]] * spread + (random.nextInt() & 0x7f) - 64, 0);
                                            }
                                    }
                                    if(entities[ghostId][5] >= 12)
                                    {
                                            entities[ghostId][5] = 0;
                                            entities[ghostId][9] = (short)((random.nextInt() & ((1 << 2) | (1 << 3))) + 25);
                                            entities[ghostId][3] = 5;
                                    }
                            }
                            return;
                    }
                    case 2:
                    {
                            int offsetX = 0;
                            int offsetY = 0;
                            int aimX = dirDx[entities[ghostId][8]] << 16;
                            int aimY = dirDy[entities[ghostId][8]] << 16;

                            switch(entities[ghostId][8])
                            {
                                    case 0: offsetX = 18; offsetY = -10; break;
                                    case 1: offsetX = -10; offsetY = -12; break;
                                    case 2: offsetX = -15; offsetY = -25; break;
                                    case 3: offsetX = -20; offsetY = -8; break;
                                    case 4: offsetX = -18; offsetY = -18; break;
                                    case 5: offsetX = 10; offsetY = -28; break;
                                    case 6: offsetX = 12; offsetY = -40; break;
                                    case 7: offsetX = 32; offsetY = -8; break;
                            }

                            final int x = (entities[ghostId][1] + offsetX) << 8;
                            final int y = (entities[ghostId][2] + offsetY) << 8;

                            // Kind 2 fires its three shots at count 15 and bumps the count itself
                            // so they leave only once; past 25 it waits 12, 16, 20 or 24 ticks in
                            // state 5.
                            if(entities[ghostId][5] == 15)
                            {
                                    entities[ghostId][5]++;
                                    for(int spread = -220; spread <= 220; spread += 220)
                                    {
                                            enqueue(1, entities[ghostId][8], x, y,
                                                            (aimX * 225 >> 14) + dirDy[entities[ghostId][8]] * spread + (random.nextInt() & 0x7f) - 64,
                                                            (aimY * 225 >> 14) - dirDx[entities[ghostId][8]] * spread + (random.nextInt() & 0x7f) - 64, 0);
                                    }
                            }
                            if(entities[ghostId][5] > 25)
                            {
                                    entities[ghostId][9] = (short)((random.nextInt() & ((1 << 2) | (1 << 3))) + 12);
                                    entities[ghostId][3] = 5;
                            }
                            return;
                    }
                    default:
                            return;
            }
    }

    /**
     * Steps a type-0 unit toward the player. Obstacles near a point just ahead may override the
     * heading; another unit close by turns it aside instead.
     */
    private final void chasePlayer(int ghostId)
    {
            switch(entities[ghostId][0])
            {
                    case 0:
                    {
                            // Heads straight for the player using the 8-pixel band of
                            // deltaDirection, probing 4 pixels ahead (2 per axis on a diagonal)
                            // for obstacles.
                            entities[ghostId][8] = deltaDirection(playerX - entities[ghostId][1], playerY - entities[ghostId][2]);

                            int column;
                            int row;

                            if(entities[ghostId][8] % 2 == 0)
                            {
                                    column = entities[ghostId][1] + dirDx[entities[ghostId][8]] * 4;
                                    row = entities[ghostId][2] + dirDy[entities[ghostId][8]] * 4;
                            }
                            else
                            {
                                    column = entities[ghostId][1] + dirDx[entities[ghostId][8]] * 2;
                                    row = entities[ghostId][2] + dirDy[entities[ghostId][8]] * 2;
                            }

                            // An obstacle in the probe point's own zone is checked after zone 0, so
                            // it wins when both match.
                            final int globalObstacle = findObstacle(column, row, 0);
                            final int probeZone = findZone(column, row);
                            final int probeObstacle = findObstacle(column, row, probeZone);

                            if(globalObstacle != -1){
                                    entities[ghostId][8] = getNearbyDirection(0, globalObstacle, column, row);
                            }
                            if(probeObstacle != -1){
                                    entities[ghostId][8] = getNearbyDirection(probeZone, probeObstacle, column, row);
                            }

                            // When another shooting entity is close, pickBestDirection replaces
                            // the step with a side-step.
                            if(hasNearbyEnemy(ghostId) > 0 && entities[ghostId][3] != 6)
                            {
                                    pickBestDirection(ghostId);
                                    return;
                            }

                            // The step length per axis is column 12.
                            entities[ghostId][1] += dirDx[entities[ghostId][8]] * entities[ghostId][12];
                            entities[ghostId][2] += dirDy[entities[ghostId][8]] * entities[ghostId][12];
                    }
                    break;
            }
    }

    /**
     * Steers a kind 0 entity toward the exit of its zone that leads to the player's zone. With no
     * direct exit, it looks for a zone that neighbours both and aims for that zone's exit into the
     * player's zone. With none, it waits 30, 34, 38 or 42 ticks in state 8, after which
     * updateGhosts has it shoot. In the same zone, or when either zone is unknown, it does not
     * move here.
     */
    private final void chooseDirection(int ghostId)
    {
            int zoneOfPlayer = -1;
            int zoneOfUnit = -1;
            int x2 = -1;
            int y2 = -1;

   
            switch(entities[ghostId][0])
            {		
                    case 0:
                    {
                            zoneOfPlayer = findZone(playerX, playerY);
                            zoneOfUnit = findZone(entities[ghostId][1], entities[ghostId][2]);

                            //Monster and player not same zone
                            //Worst case
                            if(zoneOfPlayer != zoneOfUnit && zoneOfPlayer != -1 && zoneOfUnit != -1)
                            {

                                int sharedZone = -1;

                                int[] playerNeighbours = {-1,-1,-1,-1};
                                int[] unitNeighbours = {-1,-1,-1,-1};

                                
                                x2 = findPosXTowards(zoneOfPlayer, zoneOfUnit);
                                y2 = findPosYTowards(zoneOfPlayer, zoneOfUnit);

                                //No direct route found try it the hard way
                                if(x2 == -1 && y2 == -1)
                                {
                                            for(int i = 0; i < 4; i++){
                                                    
                                                    // Collects, for each side, the zone beyond that exit
                                                    // of the unit's zone and of the player's zone.
                                                    if(!(zones[zoneOfUnit][4] == -1
                                                                        && zones[zoneOfPlayer][4] == -1)){
                                                            int iLeftX = zones[zoneOfUnit][4] - 8;
                                                            short iLeftY = zones[zoneOfUnit][5];

                                                            int iLeftX2 = zones[zoneOfPlayer][4] - 8;
                                                            short iLeftY2 = zones[zoneOfPlayer][5];

                                                            unitNeighbours[0] = findZone(iLeftX, iLeftY);		
                                                            playerNeighbours[0] = findZone(iLeftX2,iLeftY2);
                                                    }
                                                    
                                                    if(!(zones[zoneOfUnit][6] == -1
                                                                        && zones[zoneOfPlayer][6] == -1)){
                                                            short iTopX = zones[zoneOfUnit][6];
                                                            int iTopY = zones[zoneOfUnit][7] - 8;

                                                            short iTopX2 = zones[zoneOfPlayer][6];
                                                            int iTopY2 = zones[zoneOfPlayer][7] - 8;

                                                            unitNeighbours[1] = findZone(iTopX, iTopY);	
                                                            playerNeighbours[1] = findZone(iTopX2,iTopY2);
                                                            
                                                    }
                                                    
                                                    if(!(zones[zoneOfUnit][8] == -1
                                                                    && zones[zoneOfPlayer][8] == -1)){
                                                            int iRightX = zones[zoneOfUnit][8] + 8;
                                                            short iRightY = zones[zoneOfUnit][9];

                                                            int iRightX2 = zones[zoneOfPlayer][8] + 8;
                                                            short iRightY2 = zones[zoneOfPlayer][9];

                                                            unitNeighbours[2] = findZone(iRightX, iRightY);
                                                            playerNeighbours[2] = findZone(iRightX2,iRightY2);

                                                    }
                                                    
                                                    if(!(zones[zoneOfUnit][10] == -1
                                                                && zones[zoneOfPlayer][10] == -1)){
                                                            final short iBottomX = zones[zoneOfUnit][10];
                                                            final int iBottomY = zones[zoneOfUnit][11] + 8;

                                                            final short iBottomX2 = zones[zoneOfPlayer][10];
                                                            final int iBottomY2 = zones[zoneOfPlayer][11] + 8;

                                                            unitNeighbours[3] = findZone(iBottomX, iBottomY);	
                                                            playerNeighbours[3] = findZone(iBottomX2,iBottomY2);
                                                    }

                                            }
                                            
                                            //See if there is a clear path
                                            for(int i = 0; i < 4; i++){
                                                    // A neighbour found in both lists becomes the shared
                                                    // zone. The break leaves only the inner loop, so a
                                                    // match in a later pass of the outer loop replaces
                                                    // an earlier one.
                                                    for(int j = 0; j < 4; j++){
                                                            if(playerNeighbours[i] == -1 && unitNeighbours[j] == -1)
                                                                    continue;
                                                            if(playerNeighbours[i] == unitNeighbours[j])
                                                            {
                                                                    sharedZone = unitNeighbours[j];
                                                                    break;
                                                            }
                                                    }
                                            }

                                        //No shared zone: wait before trying again
                                        if(sharedZone == -1)
                                        {
                                                entities[ghostId][9] = (short) ((random.nextInt() & ((1 << 2) | (1 << 3))) + 30);
                                                entities[ghostId][3] = 8;
                                                return;
                                        }
                                        else
                                        {
                                                x2 = findPosXTowards(zoneOfPlayer, sharedZone);
                                                y2 = findPosYTowards(zoneOfPlayer, sharedZone);

                                        }
                                }

                            final int deltaX = x2 - entities[ghostId][1];
                            final int deltaY = y2 - entities[ghostId][2];

                            // From here the move works like chasePlayer, except that obstacle
                            // turns go through edgeDirection with the exit point as their target.
                            entities[ghostId][8] = deltaDirection(deltaX, deltaY);
        
                            int column = -1;
                            int row = -1;

                            if(entities[ghostId][8] % 2 == 0)
                            {
                                    column = entities[ghostId][1] + (dirDx[entities[ghostId][8]]
                                                        *4);
                                    row = entities[ghostId][2]
                                                            + dirDy[entities[ghostId][8]]*4;
                            }	
                            else if(entities[ghostId][8] % 2 == 1)
                            {
                                    column = entities[ghostId][1] + (dirDx[entities[ghostId][8]]*2);
                                    row = entities[ghostId][2] + dirDy[entities[ghostId][8]]*2;
                            }

                            final int globalObstacle = findObstacle(column, row, 0);
                            final int probeZone =  findZone(column, row);
                            final int probeObstacle = findObstacle(column, row, probeZone);

                            if(globalObstacle != -1){
                                    entities[ghostId][8] = edgeDirection(0, globalObstacle, column, row, x2, y2);
                            }
                            if(probeObstacle != -1){
                                    entities[ghostId][8] = edgeDirection(probeZone, probeObstacle, column, row, x2, y2);
                            }

                            if(hasNearbyEnemy(ghostId) > 0)
                            {
                                if(entities[ghostId][3] != 6)
                                {
                                    pickBestDirection(ghostId);
                                    return;
                                }
                            }


                            entities[ghostId][1] += dirDx[entities[ghostId][8]] * entities[ghostId][12];	
                            entities[ghostId][2] += dirDy[entities[ghostId][8]] * entities[ghostId][12];	
                            }

                    }
                    break;
            }
    }

    /**
     * Draws a type-0 unit and advances its phase counter. From phase 11 the unit becomes type 1
     * when stage is 4, otherwise type -1.
     */
    private void advancePhase(int ghostId){
  
        // While finishing, kind 0 shows sprite 76 for counts up to 10.
        if(entities[ghostId][0] == 0){
            if(entities[ghostId][5] <= 3 || entities[ghostId][5] <= 10){
                entities[ghostId][6] = 76;
            }
            
            addDrawRecord(entities[ghostId][2], entities[ghostId][1], entities[ghostId][2], entities[ghostId][6], 
                                        4, (entities[ghostId][8] < 5) ? 0:4);
        }
        
        // In stage 4 a finished entity becomes kind 1 with 4 hit points, the kind that
        // spawnNeighbors can place again and that the state-18 wait counts. Elsewhere it becomes
        // kind -1 and is skipped from then on.
        if(entities[ghostId][5] >= 11){
            if(stage == 4){
                entities[ghostId][4] = 0;
                entities[ghostId][5] = 2;
                entities[ghostId][0] = 1;
                entities[ghostId][11] = 4;
            }
            else{
                entities[ghostId][0] = -1;
            }
            // The counter restarts, so the increment below leaves it at 1.
            entities[ghostId][5] = 0;
        }
        entities[ghostId][5]++;
    }

    /**
     * True when the tile at the heading's probe offset from (x, y) is 36 or more, which is always
     * the case off the map.
     */
    private boolean checkCollision(int x, int y, int direction){
        short tile;
        if((tile = tileAt(dirColumnOffset(direction), dirRowOffset(direction), x, y)) >= 36)
            return true;
        return false;
    }

    /**
     * Compares the two headings next to the current one by counting open tiles along each, six
     * probes from 0 to 40 pixels. A tie goes to the heading one below (0 wraps to 7). The winner
     * is kept for three frames per open tile in state 6, where moveOrPause counts column 14 down.
     * Example: 4 open on one side and 5 on the other picks the second for 15 frames.
     */
    private final void pickBestDirection(int ghostId)
    {
            int lower = -1;
            int upper = -1;

            int lowerOpen = 0;
            int upperOpen = 0;
            
            switch(entities[ghostId][0])
            {		
                    
                    case 0:
                    {
                            lower = entities[ghostId][8] - 1 < 0 ? 7 : entities[ghostId][8] - 1;
                            upper = entities[ghostId][8] + 1 > 7 ? 0 : entities[ghostId][8] + 1;

                            //Calculate the next 6 blocks in this direction
                            for(int i = 0; i < 8*6; i+=8)
                            {
                                    final int lowerX = entities[ghostId][1]
                                                                            + dirDx[lower] * i;
                                    final int lowerY = entities[ghostId][2] 
                                                                            + dirDy[lower] * i;

                                    final short lowerTile =tileAt(dirColumnOffset(lower), dirRowOffset(lower), lowerX, lowerY);
                                                            
                                    final int upperX = entities[ghostId][1] + dirDx[upper] * i;
                                    final int upperY = entities[ghostId][2] + dirDy[upper] * i;
                                    
                                    final short upperTile = tileAt(dirColumnOffset(upper), dirRowOffset(upper),
                                                                          upperX, upperY);
                                                            
                                        if(lowerTile < 36 && !isSpecialTile(lowerTile))
                                    {
                                            lowerOpen++;
                                    }
                                        if(upperTile < 36 && !isSpecialTile(upperTile))
                                    {
                                            upperOpen++;
                                    }	
                            
                            }		

                    }
                    break;
                    

            }
            
            final int mostOpen = Math.max(lowerOpen, upperOpen);
            
            entities[ghostId][8] = (lowerOpen >= upperOpen) 
                                                                                            ? lower: upper;

            entities[ghostId][3] = 6;

            entities[ghostId][14] = (mostOpen * 3);
    }

    /**
     * State 6 step: while column 14 is above 0 and the tile ahead is open, it moves by column 12
     * per axis. Otherwise it shoots if the player is inside the 40-pixel box, and else waits 30,
     * 34, 38 or 42 ticks in state 8. Column 14 drops on every call.
     */
    private final void moveOrPause(int ghostId)
    {
            switch(entities[ghostId][0])
            {		

                    case 0:
                    {
                             boolean blocked = checkCollision(entities[ghostId][1] + dirDx[entities[ghostId][8]]
                                                                       * entities[ghostId][12],
                                                            entities[ghostId][2] + dirDy[entities[ghostId][8]]
                                                             * entities[ghostId][12],
                                                            entities[ghostId][8]);
                            
                            if(entities[ghostId][14] > 0 && !blocked)
                            {
                            entities[ghostId][1] += dirDx[entities[ghostId][8]] * entities[ghostId][12];
                            entities[ghostId][2] += dirDy[entities[ghostId][8]] * entities[ghostId][12];
                            }
                            else
                            {
                                            int overlapsPlayer =overlapsPlayer(entities[ghostId][1],
                                                                                                   entities[ghostId][2], entities[ghostId][8], 40, 40);
                                                                                                       
                                            if(overlapsPlayer > 0 
                                                    && entities[ghostId][3] != 5
                                                     && (entities[ghostId][3] != 4))
                            {

                                        entities[ghostId][9] = 0;	
                                        entities[ghostId][3] = 4;
                            }
                                    else{
                            entities[ghostId][9] = (short) ((random.nextInt() & ((1 << 2) 
                                                    | (1 << 3))) + 30);
                            entities[ghostId][3] = 8;
                                    }
                            }	
                            
                            entities[ghostId][14]--;	
                    }
                    break;
            }
    }
}
