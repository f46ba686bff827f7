import java.io.DataInputStream;
import java.util.Random;

/**
 * Runs the whole game as one thread, looping over GameCanvas.state; most game data sits in static
 * fields.
 */
public final class GameState
    implements Runnable
{
    public static boolean finished;
    public static byte bonusPellets;
    public static byte bonusTokens;
    public static byte collectedPickups;
    public static int startDelay = 11;
    public static int maxDelay = 11;
    public static byte difficulty;
    public static byte selectedSlot = -1;
    public static boolean actionCancelled;
    public static short bonusScore;
    public static int countdown;
    public static byte dirUp;
    public static byte bonusLevel;
    public GameCanvas canvas;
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
    public static byte playerLives = 1;
    public static byte[][] objectTable;
    private int[][] entityList;
    public short[][] tileMap;
    private static int[][] drawQueue;
    public short[] visitedCells;
    public byte dirDx[] = {0, -1, -1, -1, 0, 1, 1, 1};
    public byte dirDy[] = {1, 1, 0, -1, -1, -1, 0, 1};
    public static String letters[] = {"A", "B", "C", "D", "E"};
    public static short portalTiles[][];
    public static short collisionMap[][];
    public static String messages[];
    public final byte breakpoints[] = {
        0, 6, 12, 14, 40, 62, 65, 67, 68, 73, 
        78, 88, 93
    };
    public static byte blinkPhase = -1;
    public static byte collisionType;
    public static byte aiMode = 2;
    public static byte introDone = 1;
    private short pendingMessage;
    private int drawCount;
    public short anchorX;
    public short anchorY;
    public short anchorX2;
    public short anchorY2;
    public int hudY;
    public int frameCount;
    public boolean attacking;
    public boolean actionSelected;
    public byte hitTarget;
    public byte attackTarget;
    public byte touchTarget;
    public byte useTarget;
    public int clipW;
    public int clipH;
    public static int activeIndex;
    public static int chosenSlot;
    public static int pauseTimer;
    public DataInputStream input = null;
    private byte activeIds[];
    private int lastHit;
    public byte entityCount;

    public final synchronized void run()
    {
        try
        {
            input = new DataInputStream(getClass().getResourceAsStream("/output"));
            // breakpoints[12] is 93, so /output must hold at least 93 UTF strings; a shorter file
            // throws and the catch ends the thread.
            messages = new String[breakpoints[12]];
            int i = 0;
            while(i < messages.length) 
                messages[i++] = input.readUTF();
            // Runs once: releases the stream and requests collection before settings load.
            for(input = null;;) {
                System.gc();
                break;
            }
            loadSettings();
            // The states run in a fixed order (5, 4, 2, 10, 3, 1, 6), repeating while
            // GameCanvas.ready holds; each inner loop lasts until GameCanvas.state changes.
            for(GameCanvas.state = 5, dirUp = 12, GameCanvas.menuSelection = 3;GameCanvas.ready;)
            {
                while(GameCanvas.state == 5)
                {
                    repaintAndSleep(10);
                    // Each setup step fires only on the tick where frameTicks equals its value
                    // exactly.
                    if(frameTicks == 80)
                    {
                        // Screen size in whole 8 px tiles; a width of 176 gives 22. Both bound the
                        // anchor clamp.
                        levelTimer = (short)(GameCanvas.screenWidth >> 3);
                        maxSpeedY = (short)(GameCanvas.screenHeight >> 3);
                    } else
                    if(frameTicks == 90)
                        loadScores();
                    else
                    if(frameTicks == 130)
                    {
                        // Dropping the old array first lets it be collected before the new ones
                        // are read. Slot 0 stays null; slots 1 to 6 get 16 shorts each.
                        canvas.palettes = null;
                        canvas.palettes = new short[7][];
                        input = new DataInputStream(getClass().getResourceAsStream("/pal"));
                        for(int k = 1; k < 7; k++)
                            canvas.palettes[k] = readShorts(input, 16);
                        input = null;
                        System.gc();
                        // cursor frame offset, one nibble per collision type
                        hudY = 46 + (263729 >> (collisionType << 2) & 0xf);
                        drawQueue = new int[50][6];
                        drawCount = 0;
                        initEntities();
                    } else
                    if(frameTicks == 140)
                    {
                        GameCanvas.showLeftArrow = true;
                        GameCanvas.showRightArrow = true;
                        GameCanvas.menuSelection = 0;
                        dirUp = 0;
                    }
                }

                if(GameCanvas.state == 4)
                    frameTicks = 0;
                // Waits out frameTicks 0 to 15 before building the buffers and a new Random, then
                // hands over to state 2.
                while(GameCanvas.state == 4) 
                {
                    repaintAndSleep(1);
                    if(frameTicks++ <= 15)
                        continue;
                    canvas.initBuffers(16, 14);
                    frameTicks = 0;
                    random = new Random();
                    GameCanvas.state = 2;
                    canvas.keyStates[8] = false;
                    break;
                }
                while(GameCanvas.state == 2)
                {
                    updateScene();
                    canvas.keyStates[8] = false;
                    // Keys are cleared after each update so a press acts once; keys 1 and 6 stay
                    // held while dirUp is 3.
                    if(dirUp != 3)
                    {
                        canvas.keyStates[1] = false;
                        canvas.keyStates[6] = false;
                    }
                    canvas.keyStates[2] = false;
                    canvas.keyStates[5] = false;
                    canvas.keyStates[14] = false;
                    repaintAndSleep(70);
                }

                System.gc();
                while(GameCanvas.state == 10)
                {
                    System.gc();
                    repaintAndSleep(100);
                    if(canvas.keyStates[8])
                    {
                        GameCanvas.state = 3;
                        frameCount = 0;
                        canvas.keyStates[8] = false;
                        canvas.keyStates[19] = false;
                        // Example: 2 pellets, 1 token and 3 pickups add 100 + 100 + 60 = 260.
                        // bonusScore is a short, so totals past 32767 wrap. The counters are
                        // zeroed below so the bonus is added only once.
                        bonusScore += 50 * bonusPellets + 100 * bonusTokens + 20 * collectedPickups;
                        // While introDone is 0, insertScore returning 1 leads to state 6 and
                        // anything else back to the menu in state 2; otherwise only stage 4 with
                        // portalTiles[1][0] set can reach state 6.
                        if(introDone == 0)
                        {
                            if(insertScore() != 1)
                            {
                                dirUp = 0;
                                GameCanvas.menuSelection = 0;
                                GameCanvas.showLeftArrow = true;
                                GameCanvas.showRightArrow = true;
                                GameCanvas.highlight = 1;
                                GameCanvas.state = 2;
                            } else
                            {
                                GameCanvas.state = 6;
                            }
                        } else
                        if(stage == 4 && portalTiles[1][0] == 1 && insertScore() == 1)
                            GameCanvas.state = 6;
                        bonusPellets = 0;
                        bonusTokens = 0;
                        collectedPickups = 0;
                        canvas.keyStates[8] = false;
                    }
                }

                while(GameCanvas.state == 3)
                {
                    canvas.titleImage = null;
                    System.gc();
                    repaintAndSleep(100);
                    // frameCount is 0 on entry from state 10, so the level starts on the second
                    // pass, after one repaint with the title image released.
                    if(frameCount == 1)
                    {
                        startLevel();
                        GameCanvas.state = 1;
                        introDone = 0;
                        canvas.keyStates[8] = false;
                        canvas.keyStates[20] = false;
                        canvas.keyStates[19] = false;
                    }
                    frameCount++;
                }

                actionCancelled = false;
                while(GameCanvas.state == 1)
                {
                    canvas.clearSprites();
                    collectVisibleEntities();
                    canvas.moveCamera(cursorX, cursorY2);
                    if(!finished)
                        startMovementPhase();
                    // Cancelling returns to menu state 2 at once and skips the rest of this frame.
                    if(canvas.keyStates[19] || actionCancelled)
                    {
                        dirUp = 6;
                        GameCanvas.menuSelection = 0;
                        GameCanvas.state = 2;
                        canvas.keyStates[19] = false;
                        break;
                    }
                    if(cursorX < 0)
                        cursorX = 0;
                    else
                    if(cursorX > clipW)
                        cursorX = (short)clipW;
                    if(cursorY2 < 0)
                        cursorY2 = 0;
                    else
                    if(cursorY2 > clipH)
                        cursorY2 = (short)clipH;
                    // The anchor may run one screen width past clipW and the screen height less
                    // two tiles past clipH; with a height of 160, maxSpeedY is 20 and the extra
                    // range is 18 * 8 = 144 px.
                    if(anchorX < 0)
                        anchorX = 0;
                    else
                    if(anchorX > clipW + (levelTimer << 3))
                        anchorX = (short)(clipW + (levelTimer << 3));
                    if(anchorY < 0)
                        anchorY = 0;
                    else
                    if(anchorY > clipH + ((maxSpeedY - 2) << 3))
                        anchorY = (short)(clipH + ((maxSpeedY - 2) << 3));
                    // At stage 3 with no selected slot, the first slot s whose tileMap[s][4] is -1
                    // and whose entities 3s, 3s+1 and 3s+2 all have state -1 is taken; setting
                    // tileMap[s][4] to 1 stops later frames choosing it again.
                    if(stage == 3 && selectedSlot == -1)
                    {
                        if(tileMap[0][4] == -1 && entityList[0][0] == -1 && entityList[1][0] == -1 && entityList[2][0] == -1)
                        {
                            chosenSlot = 0;
                            tileMap[chosenSlot][4] = 1;
                        } else
                        if(tileMap[1][4] == -1 && entityList[3][0] == -1 && entityList[4][0] == -1 && entityList[5][0] == -1)
                        {
                            chosenSlot = 1;
                            tileMap[chosenSlot][4] = 1;
                        } else
                        if(tileMap[2][4] == -1 && entityList[6][0] == -1 && entityList[7][0] == -1 && entityList[8][0] == -1)
                        {
                            chosenSlot = 2;
                            tileMap[chosenSlot][4] = 1;
                        } else
                        if(tileMap[3][4] == -1 && entityList[9][0] == -1 && entityList[10][0] == -1 && entityList[11][0] == -1)
                        {
                            chosenSlot = 3;
                            tileMap[chosenSlot][4] = 1;
                        }
                    }
                    int zone = findZone(anchorX, anchorY);
                    int west = findTrigger(anchorX - 12, anchorY, zone);
                    int north = findTrigger(anchorX, anchorY - 12, zone);
                    int east = findTrigger(anchorX + 12, anchorY, zone);
                    int south = findTrigger(anchorX, anchorY + 12, zone);
                    int here = findTrigger(anchorX, anchorY, 0);
                    // Type 4 marks the anchor when its tile is 36 or higher, its zone has -1 in
                    // column 13, or a trigger lies on it or 12 px away along either axis. The
                    // centre lookup passes zone 0, not the current zone.
                    if(tileAt(0, 0, anchorX, anchorY) >= 36 || collisionMap[zone][13] == -1 || west != -1 || north != -1 || east != -1 || south != -1 || here != -1)
                        collisionType = 4;
                    else
                        collisionType = 0;
                    hitTarget = -1;
                    attackTarget = -1;
                    touchTarget = -1;
                    updatePickups();
                    if(activeIndex >= 0)
                        chooseNeighborStart();
                    checkTriggers();
                    if(stage == 0 && lastHit != -1 && portalTiles[7][0] == 1)
                        findTrigger(0, cursorX, cursorY2);
                    else
                    if(stage == 4 && lastHit != -1 && portalTiles[0][0] == 1)
                        findTrigger(5, cursorX, cursorY2);
                    updatePlayer();
                    int dx = 0;
                    int dy = 0;
                    // Faces the attack target if any, else the use target; with neither, dx and dy
                    // stay 0.
                    if((collisionType == 2 || collisionType == 3) && aiMode == 1)
                    {
                        if(attackTarget != -1)
                        {
                            dx = entityList[attackTarget][1] - playerX;
                            dy = entityList[attackTarget][2] - playerY;
                        } else
                        if(useTarget != -1)
                        {
                            dx = entityList[useTarget][1] - playerX;
                            dy = entityList[useTarget][2] - playerY;
                        }
                        direction = (byte)directionOf(dx, dy);
                    } else
                    if(!finished && (playerX > anchorX2 + 5 || playerX < anchorX2 - 5 || playerY > anchorY2 + 5 || playerY < anchorY2 - 5))
                    {
                        aiMode = 0;
                        startSequenceStep();
                    } else
                    if(useTarget >= 0 && actionSelected)
                    {
                        aiMode = 0;
                        tileMap[useTarget][3]++;
                        hitTarget = -1;
                        actionSelected = false;
                        animFrame = 0;
                    } else
                    {
                        direction = (byte)directionOf(anchorX - playerX, anchorY - playerY);
                        if(aiMode != 1)
                        {
                            aiMode = 2;
                            animFrame = 0;
                        }
                    }
                    // Directions 5, 6 and 7 reuse the frames of 3, 2 and 1 (see the paired cases
                    // below) and are drawn with flip flag 4.
                    int flip = direction > 4 ? 4 : 0;
                    pauseTimer = 0;
                    if(aiMode == 0)
                    {
                        // walking frame base per direction, one byte each
                        pauseTimer = animFrame % 4 + ((int)(290495439026258944L >> (direction << 3)) & 0xff);
                    } else
                    if(aiMode == 1)
                    {
                        if(attacking && useTarget != -1)
                        {
                            direction = (byte)directionOf(entityList[useTarget][1] - playerX, entityList[useTarget][2] - playerY);
                            // Each attack frame is one above the matching frame in the else
                            // branch; clearing attacking keeps the attack pose to this one frame.
                            switch(direction)
                            {
                            case 4:
                                pauseTimer = 34;
                                break;

                            case 5:
                            case 3:
                                pauseTimer = 32;
                                break;

                            case 6:
                            case 2:
                                pauseTimer = 30;
                                break;

                            case 7:
                            case 1:
                                pauseTimer = 28;
                                break;

                            case 0:
                                pauseTimer = 26;
                                break;
                            }
                            attacking = false;
                        } else
                        {
                            switch(direction)
                            {
                            case 4:
                                pauseTimer = 33;
                                break;

                            case 5:
                            case 3:
                                pauseTimer = 31;
                                break;

                            case 6:
                            case 2:
                                pauseTimer = 29;
                                break;

                            case 7:
                            case 1:
                                pauseTimer = 27;
                                break;

                            case 0:
                                pauseTimer = 25;
                                break;
                            }
                        }
                    } else
                    if(aiMode == 2)
                    {
                        switch(direction)
                        {
                        case 4:
                            pauseTimer = 24;
                            break;

                        case 5:
                        case 3:
                            pauseTimer = 23;
                            break;

                        case 6:
                        case 2:
                            pauseTimer = 22;
                            break;

                        case 7:
                        case 1:
                            pauseTimer = 21;
                            break;

                        case 0:
                            pauseTimer = 20;
                            break;
                        }
                    }
                    // blinkPhase -1 means steady. It needs its own test because -1 % 3 is -1 in
                    // Java. While blinking, phases 0, 3 and 6 draw the player and 1, 2, 4, 5 and 7
                    // skip it, after which the phase returns to -1.
                    if(blinkPhase == -1 || blinkPhase % 3 == 0)
                        addRecord(playerY, playerX, playerY, pauseTimer, 1, flip);
                    blinkPhase = blinkPhase < 0 || blinkPhase >= 7 ? -1 : (byte)(blinkPhase + 1);
                    hudY = 46 + (263729 >> (collisionType << 2) & 0xf);
                    // frameCount advances every second tick, so the target marker alternates
                    // between frames 47 and 48 every two ticks. frameTicks wraps from 9999 to 0.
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

                    // Queued after the sorted sprites so the anchor marker is drawn over them.
                    canvas.queueSprite(anchorX, anchorY, hudY, 2, 0);
                    // Shown only while walking with no use target, and only when the target lies
                    // inside the map of columns by mapTilesHigh tiles of 8 px.
                    if(useTarget == -1 && aiMode == 0 && anchorX2 < columns << 3 && anchorY2 < mapTilesHigh << 3)
                        canvas.queueSprite(anchorX2, anchorY2, 47 + frameCount % 2, 2, 0);
                    if(GameCanvas.transition <= 0)
                        advanceEffects();
                    moveCursor();
                    repaintAndSleep(1);
                }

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
     * entity in state 2 wherever it is; state -1 is skipped. Each slot up to entityList.length is
     * set to -1 before a kept index can land in it, so slots after the last kept id read -1.
     */
    private final void collectVisibleEntities()
    {
        int posTop = canvas.cameraY - 64;
        int posBottom = canvas.cameraY + 128 + 64;
        int posLeft = canvas.cameraX - 64;
        int posRight = canvas.cameraX + 128 + 64;
        byte ids[] = new byte[10];
        int numActive = 0;
        byte i = 0;
        do
        {
            if(i >= entityList.length)
                break;
            if(i < ids.length)
                ids[i] = -1;
            if(i < entityList.length)
                if((entityList[i][1] < posLeft || entityList[i][1] > posRight || entityList[i][2] < posTop || entityList[i][2] > posBottom || entityList[i][0] == -1) && entityList[i][0] != 2)
                {
                    i++;
                    continue;
                }
            ids[numActive] = i;
            numActive++;
            i++;
        } while(true);
        activeIds = ids;
    }

    /**
     * Returns every entity from fromIndex up to entityCount that is in state 1 to state 0.
     */
    private void clearPendingFrom(int fromIndex)
    {
        for(int i = fromIndex; i < entityCount; i++)
            if(entityList[i][0] == 1)
                entityList[i][0] = 0;

    }

    /**
     * Entities 1 to 3, when in state 1, take the directions left of, equal to and right of the
     * given one, wrapping within 0..7 (direction 0 gives 7, 0 and 1). One whose 48 px probe makes
     * isPathClear return false is placed 32 px from the centre entity in state 0; the rest stay in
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
            if(entityList[j][0] != 1 || j >= 4)
                continue;
            entityList[j][8] = j != 2 ? (j != 1 ? right : left) : center;
            if(!isPathClear(stepX(entityList[centerIndex][1], entityList[j][8], 6, 2), stepY(entityList[centerIndex][2], entityList[j][8], 6, 2), entityList[centerIndex][8]))
            {
                entityList[j][0] = 0;
                entityList[j][1] = stepX(entityList[centerIndex][1], entityList[j][8], entityMoveSpeed, 2);
                entityList[j][2] = stepY(entityList[centerIndex][2], entityList[j][8], entityMoveSpeed, 2);
                entityList[j][3] = 14;
                entityList[j][11] = 4;
                entityList[j][5] = 0;
            }
        }

    }

    /**
     * Probes directions 0, 2 and 4 from the player in 8 px steps from 0 to 48 px, counting tiles
     * below 36 as open.
     */
    private final void placeEntityRandomly(int i)
    {
        int maxOpen = 0;
        int openCounts[] = {
            0, 0, 0, 0
        };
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

            if(openCounts[j / 2] > 4)
                maxOpen++;
        }

        int available[] = new int[maxOpen];
        int filled = 0;
        for(int d = 0; d < openCounts.length; d++)
            if(openCounts[d] > 5)
            {
                available[filled] = d;
                filled++;
            }

        // Taking % before Math.abs keeps the index within 0..maxOpen-1 even for Integer.MIN_VALUE.
        int choice = available[Math.abs(random.nextInt() % maxOpen)];
        entityList[i][8] = choice;
        entityList[i][1] = stepX(playerX, choice, openCounts[entityList[i][8]], 1);
        entityList[i][2] = stepY(playerY, choice, openCounts[entityList[i][8]], 1);
        entityList[i][3] = 17;
        // Masking with 0xc gives 0, 4, 8 or 12.
        entityList[i][9] = random.nextInt() & 0xc;
    }

    /**
     * Column offset for a probe: -16 for directions 1 to 3, 16 for 5 to 7, 0 otherwise, matching
     * the signs in dirDx.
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
     * Row offset for a probe: -32 for directions 3 to 5, 24 for 0, 1 and 7, 0 otherwise; the two
     * sides differ in size.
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
     * Moves pos by count * 8 px along x. A nonzero type follows dirDx, so stepX(100, 2, 3, 1) is
     * 76; type 0 moves the opposite way. Directions outside 0..7 give -1000.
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
     * Same along y against dirDy: stepY(100, 4, 2, 1) is 84 and stepY(100, 0, 2, 1) is 116.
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

}
