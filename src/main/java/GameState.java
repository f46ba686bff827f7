import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

public final class GameState implements Runnable {

    public GameCanvas canvas;
    public PhantomMIDlet midlet;

    public static boolean finished;
    public static byte bonusPellets;
    public static byte bombCount;
    public static byte bombStyle;
    public static int startDelay = 11;
    public static int maxDelay = 11;
    public static byte bonusLevel;
    public static byte cursor = -1;
    public static boolean actionCancelled;
    public static short bonusScore;
    public static int countdown;
    public static byte dirUp;
    public static boolean dead;
    public static byte bonusTokens;
    private short levelTimer;
    private short maxSpeedY;
    private short columns;
    private short mapTilesHigh;
    public static short playerX;
    public static short playerY;
    public static short cursorX;
    public static short cursorY2;
    public static byte stage;
    public static byte frameSkip;
    private byte animFrame;
    public static int frameTicks;
    private short pendingAction = -1;
    private byte direction = 4;
    public static Random random;
    public static byte difficulty = 1;
    public static byte[][] objectTable;
    private int[][] entities;
    public short[][] tileMap;
    private int[][] monsterTimers;
    private byte[] freeSlots;
    private static int[][] drawQueue;
    public short[][] branchCounts;
    public short[] pathNodes;
    /**
     * Index i is the step for direction i. 0 is (0, 1), 2 is (-1, 0), 4 is (0, -1), 6 is (1, 0),
     * and odd indices are diagonals.
     */
    public byte[] dirDx = {0, -1, -1, -1, 0, 1, 1, 1};
    public byte[] dirDy = {1, 1, 0, -1, -1, -1, 0, 1};
    public static String[] gradeLetters = {"A", "B", "C", "D", "E"};
    public static short[] levelCounts;
    public static short[][] portalTiles;
    public static short[][] collisionMap;
    public static short[][][] triggers;
    public static String[] levelNames;
    public static String[] messages;
    public final byte[] breakpoints = {0, 6, 12, 14, 40, 62, 65, 67, 68, 73, 78, 88, 93};
    public static byte blinkPhase = -1;
    public static byte collisionType;
    public static byte energy = 30;
    public static byte aiMode = 2;
    public static byte introDone = 1;
    private byte dirSelect;
    private byte lastKey;
    private int queueHead;
    private int freeSlotCount;
    private short activeProjectiles;
    private int drawCount;
    public int goalNode;
    public int currentNode;
    public int cellSize;
    public short anchorX;
    public short anchorY;
    public short anchorX2;
    public short anchorY2;
    public short maxX;
    public short maxY;
    public int hudY;
    public int frameCount;
    public boolean attacking;
    public boolean attacking2;
    public int idleTicks;
    public boolean dead2;
    public byte lastIndex;
    public byte chosenGhost;
    public byte curDirX;
    public byte aimTarget;
    public int clipW;
    public int clipH;
    public boolean hasTarget;
    public byte depth;
    public byte missCount;
    public int playerX2;
    public int playerY2;
    public static int activeIndex;
    public static int deltaX;
    public static int deltaY;
    public static int highScore;
    public static int lastScore;
    public static int chosenSlot;
    public static int endTimer;
    public static int pauseTimer;
    public int lastIndex2 = -1;
    public DataInputStream input = null;
    public int currentSprite = -1;
    public int currentTile = 1;
    public int cursorX2;
    public int cursorY;
    public static int boundLeft;
    public static int boundTop;
    public static int boundRight;
    public static int boundBottom;
    private byte[] readBuffer;
    private int readPos;
    private int lastHit;
    public int chunkIndex;
    public byte entityCount;
    public long seedMask = 567365247041536L;
    public boolean paused = false;
    public int selectedItem = -1;
    public int scrollOffset = 0;
    public int listTop = 0;
    public int listCount = 0;
    public int tickCounter = 0;

    public GameState(GameCanvas canvas) {
        this.canvas = canvas;
        new Thread(this).start();
        midlet = canvas.midlet;
        dirUp = 0;
        levelCounts = new short[5];
        frameSkip = -1;
        activeIndex = -1;
        deltaX = -1;
        deltaY = -1;
        lastIndex = -1;
        chosenGhost = -1;
        curDirX = -1;
        collisionType = 0;
        bonusTokens = 1;
    }

    private final void addRecord(int type, int x, int y, int w, int h, int value) {
        // Records past 50 are silently dropped. Each drawQueue row needs at least six slots.
        if (drawCount < 50) {
            int[] row;
            (row = drawQueue[drawCount++])[0] = type;
            row[1] = x;
            row[2] = y;
            row[3] = w;
            row[4] = h;
            row[5] = value;
        }
    }

    private final void loadMap(DataInputStream stream) {
        try {
            // The old map is dropped and collected before the new array is allocated, so both are
            // never held at once.
            canvas.tileMap = null;
            System.gc();
            if (canvas.tileMap == null) {
                // Each header byte is a power of two. A byte of 5 gives 32 columns, so levelWidth
                // is 256 pixels at 8 pixels per tile.
                columns = (short) (1 << stream.readUnsignedByte());
                mapTilesHigh = (short) (1 << stream.readUnsignedByte());
                canvas.mapWidth = columns;
                canvas.levelWidth = columns << 3;
                canvas.levelHeight = mapTilesHigh << 3;
                clipW = canvas.levelWidth - (levelTimer << 3);
                // Subtraction binds tighter than the shift, so this is (maxSpeedY - 3) * 8 pixels.
                clipH = canvas.levelHeight - (maxSpeedY - 3 << 3);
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
     * Reads count shorts in the stream's big-endian order. Any IOException is passed on to the
     * caller.
     */
    private static short[] readShorts(DataInputStream stream, int count) throws IOException {
        short[] values = new short[count];
        for (int i = 0; i < count; i++) {
            values[i] = stream.readShort();
        }
        return values;
    }

    /**
     * Entry 0 is skipped unless it is the only one. Bounds are inclusive, the first match wins,
     * and -1 means no zone.
     */
    private static int findZone(int x, int y) {
        if (collisionMap.length == 1) {
            return 0;
        }
        for (int i = 1; i < collisionMap.length; i++) {
            if (x >= collisionMap[i][0] && y >= collisionMap[i][1] && x <= collisionMap[i][2] && y <= collisionMap[i][3]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * zone -1 from findZone would index out of bounds here. Only triggers whose field 8 is 1 can
     * match.
     */
    private static int findTrigger(int x, int y, int zone) {
        if (zone > 0 && collisionMap.length <= 1) {
            return -1;
        }
        for (int i = 0; i < triggers[zone].length; i++) {
            if (x >= triggers[zone][i][0] && y >= triggers[zone][i][1] && x <= triggers[zone][i][2] && y <= triggers[zone][i][3] && triggers[zone][i][8] == 1) {
                return i;
            }
        }
        return -1;
    }

    // Tile id at a pixel position; 36 outside the map, 130 on a read error.
    private final short tileAt(int x, int y, int dx, int dy) {
        try {
            // Coordinate 0 counts as outside, like the far edges.
            if (x + dx <= 0 || x + dx >= columns << 3 || y + dy <= 0 || y + dy >= mapTilesHigh << 3) {
                return 36;
            }
            // Only the low 12 bits are the tile id. For example, pixel (20, 17) with 32 columns
            // reads index 2 * 32 + 2 = 66.
            return (short) (canvas.tileMap[(y + dy) / 8 * columns + (x + dx) / 8] & 0xFFF);
        } catch (Exception e1) {
            return 130;
        }
    }

    /**
     * Positions are centres, and strict comparisons mean rectangles that only touch edges do not
     * overlap.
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
        int ySign = sy;
        if (dx < 0) {
            dx = -dx;
            sx = -1;
        } else {
            sx = 1;
        }
        int xSign = sx;
        dy2 = dy << 1;
        int dx2;
        // Doubled deltas keep the error term in integers. The longer axis steps every iteration,
        // and the shorter one steps when err reaches 0.
        if ((dx2 = dx << 1) > dy2) {
            int err = dy2 - (dx2 >> 1);
            while (x1 != x2) {
                if (err >= 0) {
                    y1 += ySign;
                    err -= dx2;
                }
                x1 += xSign;
                err += dy2;
                short tile;
                if ((tile = tileAt(0, 0, x1, y1)) >= 36) {
                    return false;
                }
            }
        } else {
            int err = dx2 - (dy2 >> 1);
            while (y1 != y2) {
                if (err >= 0) {
                    x1 += xSign;
                    err -= dy2;
                }
                y1 += ySign;
                err += dx2;
                short tile;
                if ((tile = tileAt(0, 0, x1, y1)) >= 36) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Only collisionType 2 and 3 change anything. Both end by writing row[idx] = val below.
     */
    private final void updateMonsterState() {
        int[] row;
        int idx;
        int val;
        if (collisionType == 3) {
            // Entities whose field 0 is not 2 finish at once and also add to bombCount.
            if (entities[aimTarget][0] != 2) {
                entities[aimTarget][3] = 12;
                entities[aimTarget][5] = 0;
                entities[aimTarget][11] = 0;
                bombCount++;
                bonusPellets++;
                return;
            }
            if (entities[aimTarget][11] <= 0) {
                entities[aimTarget][5] = 0;
                entities[aimTarget][3] = 12;
                bonusPellets++;
                return;
            }
            entities[aimTarget][3] = 10;
            entities[aimTarget][11] -= 4;
            entities[aimTarget][13] += 4;
            // In this path the shared write clears field 12. In the type 2 path it sets field 3 to
            // 10.
            row = entities[aimTarget];
            idx = 12;
            val = 0;
        } else {
            if (collisionType != 2) {
                return;
            }
            // Field 11 drops before the check, so a value of 2 or less goes straight to state 12.
            entities[aimTarget][11] -= 2;
            if (entities[aimTarget][11] <= 0) {
                entities[aimTarget][5] = 0;
                entities[aimTarget][3] = 12;
                bonusPellets++;
                return;
            }
            if (entities[aimTarget][0] == 2) {
                entities[aimTarget][12] = 0;
                entities[aimTarget][13] += 2;
            }
            if (entities[aimTarget][0] != 2) {
                entities[aimTarget][5] = 0;
            }
            row = entities[aimTarget];
            idx = 3;
            val = 10;
        }
        row[idx] = val;
    }

    // Narrows the sorted table with two halving steps, then scans the rest linearly.
    private static boolean isSpecialTile(int id) {
        short[] codes = new short[]{-1, 8, 28, 29, 30, 36, 37, 38, 39, 47, 57, 58, 59, 60, 61, 72, 73, 74, 75, 76, 77, 84, 85, 86, 87, 102, 103, 112, 113, 114, 120, 121, 228, 229, 230, 231, 232, 233};
        int lo = 0, hi = codes.length - 1, mid;
        // The table must stay sorted ascending. Each halving keeps mid inside lo..hi, so the final
        // scan still covers any match. Example: for id 37, mid 18 (75) sets hi=18, mid 9 (47) sets
        // hi=9, and the scan finds 37 at index 6.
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
        for (; lo <= hi; lo++) {
            if (id == codes[lo]) {
                return true;
            }
        }
        return false;
    }
}
