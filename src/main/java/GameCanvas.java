/*
 * Runs the screens of a game on a Nokia full-screen canvas. Key events are stored in keyStates,
 * and paint picks a screen from the static state value: menus, score tally, splash and loading
 * screens with small-font text, or the play field. The play field lives in PIXELS, a wrap-around
 * buffer of 8x8 tiles in 444 RGB. initBuffers sizes it, setCamera fills it, and moveCamera
 * refreshes one strip at a time as the camera moves. Sprites queued by queueSprite are written
 * straight into that buffer, the buffer is drawn through DirectGraphics, and the tiles under each
 * sprite are blitted back so the next frame starts from plain background. GFX, spriteFrames,
 * PALETTES, tileMap, MAP_STRIDE and the level sizes are set from outside and must be in place
 * before the camera methods run.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class
GameCanvas extends FullCanvas {

    /**
     * Screen selector read by paint: 1 draws the play field, 2 menus, 3 a loading line, 4 the
     * title image, 5 a splash with a progress bar, 6 calls showNameEntry, 10 the score tally and
     * 12 a menu list. Any other value paints only black. It also gates key input and hideNotify.
     */
    public static int state;
    /**
     * Number of label entries on the current page, set by paint in state 10 and by drawMenuPage
     * from pageStarts.
     */
    public static int entryCount;
    /**
     * Text colour switch for drawText: 0 draws purple 0x7A03C9, any other value white. List code
     * sets it per entry so the selected one is purple.
     */
    public static byte highlight = 1;
    /**
     * Obtained once from the Graphics of the first play-state paint and reused afterwards.
     */
    private DirectGraphics directGraphics;
    /**
     * When set, paint draws the matching arrow on menu screens (state 2).
     */
    public static boolean showUpArrow, showDownArrow;
    public GameState game;
    public PhantomMIDlet midlet;
    /**
     * 21 slots: 0 to 12 take MIDP game action codes, 13 follows either softkey, 14 to 18 keys 1,
     * 3, 7, 9 and 0, and 19 and 20 KEY_SOFTKEY1 and KEY_SOFTKEY2.
     */
    public boolean keyStates[];
    /**
     * firstEntry and endEntry bound the label range being drawn, end exclusive. blinkTick counts
     * paints while energy is low and is reset when the splash ends. cutscenePage picks a pair of
     * neighbouring CUTSCENE_PAGES entries.
     */
    public static int firstEntry, endEntry, blinkTick, cutscenePage;

    // Page offsets into GameState.levelStrings, one row per GameState.stage
    public static final byte CUTSCENE_PAGES[][] = {
        {0, 4, 9, 13, 16, 19, 21, 23, 28, 31, 34, 38, 41, 45, 51, 55, 57},
        {0, 1, 4, 9, 14, 18, 22, 23},
        {0, 2, 4, 9, 11, 19, 20, 22, 26, 30, 35, 40, 43},
        {0, 4, 7, 10, 18, 19, 23, 30, 32, 40, 42},
        {0, 2, 7, 9}
    };
    /**
     * Set true by the constructor; while false, paint shows only the centred title image.
     */
    public static boolean ready;
    /**
     * Screen size, cached as short when the canvas is built.
     */
    public static short W, H;
    /**
     * Position of the highlighted entry counted from firstEntry; on the title page it picks the
     * single label shown.
     */
    public static int menuSelection = 0;
    /**
     * Starts as the logo shown by the splash. It is replaced by /title.png when the splash
     * finishes, or loaded on the title page while still null.
     */
    public Image titleImage;

    // Renderer variables & constants
    private static final int CLIP_X = 8;
    /**
     * Together with CLIP_X, the margin in pixels by which scrollX and scrollY trail the camera.
     */
    private static final int CLIP_Y = 8;

    /**
     * Full transition width, where the two black bars meet: with W = 128 each bar is (16 * 8) >> 1
     * = 64 pixels.
     */
    private final static byte TRANS_POP = 8;

    /**
     * Runs from 0 to TRANS_POP; paint draws two black bars from the screen edges, each (W >> 3) *
     * transition >> 1 wide. It starts at TRANS_POP so play opens fully covered, and hideNotify
     * pauses only below it.
     */
    public static byte transition;

    /**
     * Wrap-around background buffer, one 444 RGB short per pixel, indexed x + y * PIXELS_WIDTH.
     * Level pixel (lx, ly) sits at (lx % PIXELS_WIDTH, ly % PIXELS_HEIGHT), so scrolling rewrites
     * only the strip that comes into range.
     */
    private short[] PIXELS;
    /**
     * Buffer size in 8x8 tiles, two more than the sizes passed to initBuffers.
     */
    private int MAP_WIDTH, MAP_HEIGHT;
    /**
     * Buffer size in pixels: MAP_WIDTH * 8 by MAP_HEIGHT * 8.
     */
    private int PIXELS_WIDTH, PIXELS_HEIGHT;

    /**
     * Level pixel of the buffer's first tile column and row, kept at camera minus CLIP_X or CLIP_Y
     * except where clamped at the level edges. blitTiles derives each buffer cell's tile from it.
     */
    private int scrollX, scrollY;
    /**
     * Level pixel shown at the screen's top-left; sprites are clipped to a PIXELS_WIDTH by
     * PIXELS_HEIGHT window starting here.
     */
    public int cameraX, cameraY;

    /**
     * Buffer rectangles overwritten by sprites this frame, four shorts each, pushed as height,
     * width, y, x; 200 shorts hold 50 rectangles.
     */
    private short[] toDraw;
    /**
     * Counts shorts in toDraw, not rectangles.
     */
    private int toDrawLen;

    /**
     * Sprites queued for painting, five shorts each: x, y, frame index, palette row, flip; 200
     * shorts hold 40 sprites.
     */
    private short[] spriteData;
    /**
     * Next free short in spriteData; grows by 5 per queued sprite and returns to 0 only through
     * clearSprites.
     */
    public int spriteBufferPos;

    /**
     * Tile pixels: 64 bytes per tile, row-major 8 by 8, each an unsigned index into PALETTES[0].
     */
    public byte[] GFX;
    /**
     * One byte array per frame: byte 0 is the pixel format (0 for 4-bit, 1 for 8-bit), bytes 1 and
     * 2 the width and height, bytes 3 and 4 the x and y origin; pixel data starts at byte 5.
     */
    public byte[][] spriteFrames;
    /**
     * 444 RGB colour tables: row 0 colours tiles, and each queued sprite picks a row with its
     * palette field.
     */
    public short[][] PALETTES;
    /**
     * Level tiles, one short each: the low 15 bits give the tile number in GFX and bit 15 mirrors
     * the tile horizontally. Cell (mx, my) is at mx + my * MAP_STRIDE.
     */
    public short[] tileMap;

    /**
     * Length of one tileMap row; moveCamera also uses MAP_STRIDE * MAP_HEIGHT to reach the tile
     * MAP_HEIGHT rows away.
     */
    public int MAP_STRIDE;
    /**
     * Level size in pixels, bounding the camera and scroll clamps.
     */
    public int LEVEL_WIDTH, LEVEL_HEIGHT;

    /**
     * Caches the screen size, leaves every key slot false and starts with the transition fully
     * closed; the level buffers wait for initBuffers.
     */
    public GameCanvas(PhantomMIDlet midlet) {
        this.midlet = midlet;
        W = (short) getWidth();
        H = (short) getHeight();

        ready = true;

        keyStates = new boolean[21];
        transition = TRANS_POP;
        // A failed load is swallowed and titleImage stays null.
        try {
            titleImage = Image.createImage("/iglogo.png");
        } catch (Exception e) {
        }
    }

    // Maps a key code to its slot in keyStates
    private void setKeyState(int key, boolean pressed) {
        // Numeric and softkey codes get fixed slots; all other codes go through getGameAction.
        switch (key) {
            case KEY_NUM1:
                keyStates[14] = pressed;
                break;
            case KEY_NUM3:
                keyStates[15] = pressed;
                break;
            case KEY_NUM7:
                keyStates[16] = pressed;
                break;
            case KEY_NUM9:
                keyStates[17] = pressed;
                break;
            case KEY_NUM0:
                keyStates[18] = pressed;
                break;
            case KEY_SOFTKEY1:
                keyStates[19] = pressed;
                // Both softkeys write slot 13, so it follows whichever softkey changed last:
                // releasing one clears it even while the other is held.
                keyStates[13] = pressed;
                break;
            case KEY_SOFTKEY2:
                keyStates[20] = pressed;
                keyStates[13] = pressed;
                break;
            default:
                // Standard game actions
                int action = getGameAction(key);
                // MIDP game actions are small codes (0 for none, 12 for GAME_D), so the code is
                // the slot; UP, for example, lands in slot 1.
                if (action < 13) keyStates[action] = pressed;
                break;
        }
    }

    /**
     * Drops presses in state 5, presses of keys 1 to 4 outside play, and code -10; all others go
     * to setKeyState.
     */
    public final void keyPressed(int keyCode) {
        // Block input during transitions/loading
        if (state == 5 || (state != 1 && keyCode >= KEY_NUM1 && keyCode <= KEY_NUM4) || keyCode == -10) return;
        setKeyState(keyCode, true);
    }

    /**
     * Releases are never filtered, so a slot set before a blocking state still clears when the key
     * is let go.
     */
    public final void keyReleased(int keyCode) {
        setKeyState(keyCode, false);
    }

    /**
     * Repeats skip the filtering in keyPressed and set the slot directly.
     */
    public final void keyRepeated(int keyCode) {
        setKeyState(keyCode, true);
    }

    /**
     * Called when the canvas leaves the screen. During play with the transition below TRANS_POP,
     * it requests a pause and switches to menu page 6 with the first entry selected; in every
     * other case nothing changes.
     */
    public final void hideNotify() {
        // Pause when hidden while playing and no transition is covering the screen
        if (state == 1 && transition < TRANS_POP) {
            GameState.pauseRequested = true;
            GameState.menuPage = 6;
            menuSelection = 0;
            state = 2;
        }
    }

    /**
     * Clears to black except in play, where the background buffer covers the screen, then draws
     * the screen chosen by state. Some branches advance counters, so splash length and blink rate
     * are counted in paints.
     */
    public final void paint(Graphics g) {
        if (ready) {
            if (state != 1) {
                g.setColor(0x000000);
                g.fillRect(0, 0, W, H);
            }
            switch (state) {
                case 1:
                    if (directGraphics == null) {
                        directGraphics = DirectUtils.getDirectGraphics(g);
                    }
                    // drawSprites also draws the HUD and any cutscene panel, so the cutscene text
                    // drawn next lands on top of that panel.
                    drawSprites(directGraphics, 0, 0, g);
                    if (GameState.inCutscene) drawMenuItems(g, 12, 15);
                    if (transition > 0) {
                        g.setColor(0);
                        // Left bar from x = 0; the next line mirrors it from the right edge. For W
                        // = 128 and transition 3, each bar is (16 * 3) >> 1 = 24 pixels.
                        g.fillRect(0, 0, (W >> 3) * transition >> 1, H);
                        g.fillRect(0 + W - ((W >> 3) * transition >> 1), 0, (W >> 3) * transition >> 1, H);

                        // Once fully closed, a non-zero GameState.loading turns the whole screen
                        // black with a LOADING line.
                        if (transition >= TRANS_POP && GameState.loading != 0) {
                            g.fillRect(0, 0, W, H);
                            drawText("LOADING", 88, 104, Graphics.TOP | Graphics.HCENTER, g);
                        }
                    }
                    break;
                case 2:
                    if (GameState.menuPage == 0) {
                        try {
                            if (titleImage == null) titleImage = Image.createImage("/title.png");
                        } catch (Exception e) {
                        }

                        // Aligned to the bottom edge, so a shorter image leaves black above it.
                        g.drawImage(titleImage, 0,
                                H - titleImage.getHeight(), Graphics.TOP | Graphics.LEFT);

                    }
                    // Pages 3 and 4 are scrolling text pages; every other page is a list.
                    if (GameState.menuPage == 3 || GameState.menuPage == 4) {
                        drawMenuPage(g, 7, 20);
                    } else drawMenuItems(g, 35, 60);

                    // Arrows default to purple at the bottom centre; on the title page they move
                    // to (99, 38) and (99, 48) and turn orange.
                    int ax = W / 2, ay = H - 10;
                    g.setColor(0x7A03C9);
                    if (GameState.menuPage == 0) {
                        g.setColor(0xFFAE00);
                        ax = 99;
                        ay = 38;
                    }
                    if (showUpArrow) {
                        // Six lines widening from 1 to 11 pixels going down form a triangle
                        // pointing up, its apex 6 pixels above ay and 5 pixels left of ax.
                        for (int i = 5; i >= 0; i--) {
                            g.drawLine(ax - i - 5, ay + i - 6, ax + i - 5, ay + i - 6);
                        }
                    }

                    if (GameState.menuPage == 0) {
                        ax = 99;
                        ay = 48;
                    }
                    if (showDownArrow) {
                        // Mirrored triangle pointing down: the widest line is at ay + 3 and the
                        // apex at ay + 8, also 5 pixels left of ax.
                        for (int i = 5; i >= 0; i--) {
                            g.drawLine(ax - i + 5 - 10, ay - i + 8, ax + i + 5 - 10, ay - i + 8);
                        }
                    }
                    break;
                case 3:
                    highlight = 1;
                    drawText("LOADING", 88, 104, Graphics.TOP | Graphics.HCENTER, g);
                    break;
                case 4:
                    g.drawImage(titleImage, 0,
                            H - titleImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                    break;
                case 5:
                    // The splash lasts 145 paints because paint itself advances frameTicks; the
                    // fill is 108 * frameTicks / 145 wide, e.g. 54 pixels at tick 73. Then
                    // /title.png is loaded and state moves to 4.
                    if (GameState.frameTicks < 145) {
                        GameState.frameTicks++;
                        g.drawImage(titleImage, getWidth() / 2, getWidth() / 2, Graphics.HCENTER | Graphics.VCENTER);

                        g.setColor(0xff0000);
                        g.setColor(0xffff00);
                        g.drawRect(5, 100, 110, 8);
                        g.setColor(0xff0000);
                        g.fillRect(6, 101, 108 * GameState.frameTicks / 145, 7);
                    } else {
                        try {
                            titleImage = Image.createImage("/title.png");
                        } catch (Exception e) {
                        }
                        state = 4;
                        blinkTick = 0;
                    }
                    break;
                case 6:
                    // Called again on every paint while state stays 6.
                    midlet.showNameEntry();
                    break;
                case 10:
                    g.setColor(244, 247, 214);
                    g.fillRect(4, 14, 112, 94);

                    // Page bounds come from pageStarts; the page may hold at most the ten entries
                    // of scoreRows.
                    firstEntry = game.pageStarts[GameState.menuPage];
                    endEntry = game.pageStarts[GameState.menuPage + 1];
                    entryCount = endEntry - firstEntry;
                    highlight = 0;
                    drawText("Score", 60, 4, Graphics.TOP | Graphics.HCENTER, g);
                    // One value per label row: kill, bonus and pickup counts with their points at
                    // 50, 100 and 20 each, then the total; rows 2, 5 and 8 hold -1. For 3 kills, 1
                    // bonus and 4 pickups the total row shows 150 + 100 + 80 = 330.
                    int scoreRows[] = {
                        GameState.kills,
                        50 * GameState.kills,
                        -1,
                        GameState.bonuses,
                        100 * GameState.bonuses,
                        -1,
                        GameState.pickups,
                        20 * GameState.pickups,
                        -1,
                        50 * GameState.kills + 100 * GameState.bonuses + 20 * GameState.pickups
                    };

                    for (int i = 0, j = 0; i < entryCount; i++, j++) {
                        // Indices 2, 5 and 8 are skipped and j is pulled back, so the next drawn
                        // row takes their screen line; with ten entries the seven drawn rows sit
                        // at y = 24 to 84.
                        if (i != 2 && i != 5 && i != 8) {
                            if (scoreRows[i] != -1) {
                                drawText(" : " + scoreRows[i], 85, 24 + j * 10, Graphics.TOP | Graphics.LEFT, g);
                            }

                            drawText(GameState.labels[i + firstEntry],
                                    6, 24 + j * 10, Graphics.TOP | Graphics.LEFT, g);
                        } else {
                            j--;
                        }
                    }
                    break;
                    
                case 12:
                    drawMenuItems(g, 25, 50);
                    break;
                    
            }
        } else {

            // Before ready is set only the title image is drawn, centred horizontally and at y =
            // width / 2.
            g.setColor(0x000000);
            g.fillRect(0, 0, W, H);
            g.drawImage(titleImage, getWidth() / 2, getWidth() / 2, Graphics.HCENTER | Graphics.VCENTER);

        }

    }

    /**
     * Draws a text page in purple at 10-pixel spacing under a white heading; only pages 3 and 4
     * get a heading. entryCount is refreshed here from pageStarts.
     */
    private void drawMenuPage(Graphics g, int x, int y) {
        entryCount = game.pageStarts[GameState.menuPage + 1] - game.pageStarts[GameState.menuPage];
        highlight = 0;
        // At most 9 lines are drawn per page, starting at textScroll.
        for (int i = GameState.textScroll, j = 0; i < entryCount && j < 9; i++, j++) {
            drawText(GameState.labels[game.pageStarts[GameState.menuPage] + i],
                    x, 10 * j + y, Graphics.TOP | Graphics.LEFT, g);
        }
        highlight = 1;
        if (GameState.menuPage == 3) drawText("Help", W / 2,
                8, Graphics.TOP | Graphics.HCENTER, g);
        else if (GameState.menuPage == 4) drawText("About", W / 2,
                8, Graphics.TOP | Graphics.HCENTER, g);
    }

    /**
     * Draws the current list page. Page 0 shows only the selected title entry; other pages draw
     * entries firstEntry to endEntry - 1, 11 pixels apart, with cutscene pages reading
     * GameState.levelStrings. The level list (page 1 in state 2) gets a purple heading, an extra
     * 9-pixel gap, only the unlocked levels and a trailing Back entry; page 7 draws the high score
     * table.
     */
    private void drawMenuItems(Graphics g, int x, int y) {
        if (GameState.menuPage != 0) {
            if (!GameState.inCutscene) {
                firstEntry = game.pageStarts[GameState.menuPage];
                endEntry = game.pageStarts[GameState.menuPage + 1];
            } else {
                // CUTSCENE_PAGES rows hold page boundaries, so cutscenePage must be at least 1 and
                // less than the row length.
                firstEntry = CUTSCENE_PAGES[GameState.stage][cutscenePage - 1];
                endEntry = CUTSCENE_PAGES[GameState.stage][cutscenePage];
            }
            // On the level list, only the entries up to unlockedLevels are shown.
            if (state == 2 && GameState.menuPage == 1) endEntry = GameState.unlockedLevels + 1 + firstEntry;
            // With unlockedLevels 2, endEntry is firstEntry + 3: the heading plus two levels, and
            // Back becomes selection 3.
            for (int i = firstEntry; i < endEntry; i++) {
                // Only list screens move the highlight; pages 3, 4 and 7 keep whatever value was
                // last set.
                if (state == 2 || state == 12) {
                    if (GameState.menuPage != 4 && GameState.menuPage != 3 && GameState.menuPage != 7)
                        highlight = (menuSelection == i - firstEntry) ? (byte) 0 : (byte) 1;
                }
                if (GameState.menuPage != 7) {
                    if (GameState.inCutscene) drawText(GameState.levelStrings[i],
                            x, y + 11 * (i - firstEntry), Graphics.TOP | Graphics.LEFT, g);
                    else if (state == 2 && GameState.menuPage == 1) {
                        // The first entry is the heading and is drawn purple whatever
                        // menuSelection says.
                        if (i == firstEntry) {
                            highlight = 0;
                            drawText(GameState.labels[i],
                                    x, y + 11 * (i - firstEntry) - 50, Graphics.TOP | Graphics.HCENTER, g);
                        } else {
                            drawText(GameState.labels[i],
                                    x, y + 11 * (i - firstEntry) - 50, Graphics.TOP | Graphics.HCENTER, g);
                        }
                    } else {
                        // Ordinary lists are lifted by 20 and the level list by 50; both centre
                        // through drawText, so x has no effect.
                        drawText(GameState.labels[i],
                                x, y + 11 * (i - firstEntry) - 20, Graphics.TOP | Graphics.HCENTER, g);
                    }
                    // The level list ends with a "Back" entry
                    if (state == 2 && GameState.menuPage == 1 && i + 1 == endEntry) {
                        // Back is one row below the last level and is selected when menuSelection
                        // equals the number of entries drawn.
                        highlight = (menuSelection == i - firstEntry + 1) ? (byte) 0 : (byte) 1;
                        drawText("Back", x, y + 11 * (i - firstEntry + 1) - 50, Graphics.TOP | Graphics.HCENTER, g);
                    }
                } else {
                    // Heading white, column titles purple, and five white name and score rows; the
                    // table is drawn again for each index in the page range.
                    highlight = 1;
                    drawText("HIGH SCORES", 60,
                            10, Graphics.TOP | Graphics.HCENTER, g);
                    highlight = 0;
                    drawText("NAME       SCORE", 20,
                            25, Graphics.TOP | Graphics.LEFT, g);
                    highlight = 1;
                    for (int j = 0; j < 5; j++) {
                        drawText(GameState.highScoreNames[j], 20,
                                35 + j * 12, Graphics.TOP | Graphics.LEFT, g);
                        drawText(GameState.scores[j] + "", 64,
                                35 + j * 12, Graphics.TOP | Graphics.LEFT, g);
                    }
                }
                // The 9-pixel gap after the level heading shifts every later entry and the Back
                // row.
                if (GameState.menuPage == 1 && i == firstEntry && state == 2)
                    y += 9;
            }
        } else {
            // On the title page only the selected label is drawn, centred in the title menu box by
            // drawText.
            firstEntry = game.pageStarts[GameState.menuPage];
            drawText(GameState.labels[firstEntry + menuSelection], 40,
                    43, Graphics.TOP | Graphics.HCENTER, g);
        }

    }

    /**
     * Draws s in the small system font, purple when highlight is 0 and white otherwise; outside
     * state 10 the text is raised by 3 pixels.
     */
    private void drawText(String s, int x, int y, int anchor, Graphics g) {
        if (state != 10) y -= 3;
        // With TOP | HCENTER the passed x is ignored. Centring assumes 5 pixels
        // per character, or 4 inside the title menu box. For example, "Play" on the title gives
        // (82 - 16) / 2 + 44 = 77.
        if (anchor == (Graphics.TOP | Graphics.HCENTER)) {
            if (GameState.menuPage == 0 && state == 2) {
                // Centre within the title screen's menu box
                x = 82 - (s.length() * 4);
                x >>= 1;
                x += 44;
            } else {
                x = W - (s.length() * 5);
                x >>= 1;
            }
        }
        if (highlight == 0)
            g.setColor(0x7A03C9);
        else
            g.setColor(0xFFFFFF);
        // The font is set on every call, so callers need not set one.
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString(s, x, y, Graphics.LEFT | Graphics.TOP);
    }

    /*
     * Tile renderer
     */
    public final void initBuffers(int levelW, int levelH) {
        // Sizes the wrap-around buffer to the given tile counts plus 2 each way: 14 by 12 tiles
        // gives 16 by 14 tiles, 128 by 112 pixels, 14336 shorts. Must run before setCamera,
        // moveCamera or a play-state paint, which all use these sizes.
        MAP_WIDTH = (levelW + 2);
        MAP_HEIGHT = (levelH + 2);
        PIXELS_WIDTH = ((levelW + 2) << 3);
        PIXELS_HEIGHT = ((levelH + 2) << 3);
        PIXELS = new short[PIXELS_WIDTH * PIXELS_HEIGHT];

        // Fixed capacities: 50 restore rectangles and 40 queued sprites per frame.
        toDraw = new short[200];
        spriteData = new short[200];
    }

    /**
     * Fills buffer rectangle (px, py, w, h), in buffer pixels, from tileMap, wrapping past the
     * right and bottom edges. It walks in pieces that never cross an 8-pixel tile line, finds the
     * level tile each buffer cell stands for, and copies the piece through PALETTES[0]. A non-zero
     * compareLayer skips tiles equal to the tileMap entry that far away, the tile the cell held
     * before the scroll, because their pixels are already right.
     */
    private void blitTiles(int px, int py, int w, int h, int compareLayer) {
        // Buffer tile column and row that hold the tile at scrollX and scrollY; cells before them
        // stand for tiles one wrap further on.
        int tilestartX = (scrollX >> 3) % MAP_WIDTH;
        int tilestartY = (scrollY >> 3) % MAP_HEIGHT;

        // During a horizontal scroll the tilestartX column is replaced gradually, and seamRow of
        // its tile rows already hold the next-wrap tile; with scrollX & 7 = 4 and MAP_HEIGHT 14,
        // seamRow is 56 >> 3 = 7. seamColumn does the same for the tilestartY row.
        int seamRow = (((scrollX & 0x7) * MAP_HEIGHT) >> 3);
        int seamColumn = (((scrollY & 0x7) * MAP_WIDTH) >> 3);
        // Level tile of buffer column 0 and row 0 in the current wrap.
        int mapBaseX = (scrollX >> 3) - tilestartX;
        int mapBaseY = (scrollY >> 3) - tilestartY;
        int drawStartY = py;
        int drawEndX, drawEndY;
        int mapX, mapY, tile;

        int srcPos, dstPos;
        while (h > 0) {
            drawEndY = (8 - (drawStartY & 0x7));
            if (drawEndY > h) drawEndY = h;
            int drawStartX = px;
            int drawRemainingW = w;
            while (drawRemainingW > 0) {
                drawEndX = (8 - (drawStartX & 0x7));
                if (drawEndX > drawRemainingW) drawEndX = drawRemainingW;
                mapX = mapBaseX + (drawStartX >> 3);
                mapY = mapBaseY + (drawStartY >> 3);
                // Cells left of tilestartX, and the refreshed top part of the seam column, stand
                // for tiles MAP_WIDTH further right; the next test does the same vertically.
                if (((drawStartX >> 3) < tilestartX) || (((drawStartX >> 3) == tilestartX) && ((drawStartY >> 3) < seamRow)))
                    mapX += MAP_WIDTH;
                if (((drawStartY >> 3) < tilestartY) || (((drawStartY >> 3) == tilestartY) && ((drawStartX >> 3) < seamColumn)))
                    mapY += MAP_HEIGHT;
                int mapIndex = mapX + (mapY * MAP_STRIDE);
                tile = tileMap[mapIndex];
                // With compareLayer 0 every piece is drawn.
                if (compareLayer == 0 || (tile != tileMap[mapIndex + compareLayer])) {
                    dstPos = (drawStartX + (drawStartY * PIXELS_WIDTH));
                    int tileID = (tile & 0x7fff);
                    int tileOffset = tileID << 6;
                    if ((tile & 0x8000) == 0) {
                        // Starts at the piece's offset inside the tile, so pieces beginning
                        // mid-tile read the right pixels.
                        srcPos = (drawStartX & 0x7) + ((drawStartY & 0x7) << 3) + tileOffset;
                        for (int y = 0; y < drawEndY; y++) {
                            // Cases fall through, so entering at drawEndX copies exactly that many
                            // pixels of the row.
                            switch (drawEndX) {
                                case 8:
                                    PIXELS[dstPos++] = PALETTES[0][(GFX[srcPos++] & 0xff)];
                                case 7:
                                    PIXELS[dstPos++] = PALETTES[0][(GFX[srcPos++] & 0xff)];
                                case 6:
                                    PIXELS[dstPos++] = PALETTES[0][(GFX[srcPos++] & 0xff)];
                                case 5:
                                    PIXELS[dstPos++] = PALETTES[0][(GFX[srcPos++] & 0xff)];
                                case 4:
                                    PIXELS[dstPos++] = PALETTES[0][(GFX[srcPos++] & 0xff)];
                                case 3:
                                    PIXELS[dstPos++] = PALETTES[0][(GFX[srcPos++] & 0xff)];
                                case 2:
                                    PIXELS[dstPos++] = PALETTES[0][(GFX[srcPos++] & 0xff)];
                                case 1:
                                    PIXELS[dstPos++] = PALETTES[0][(GFX[srcPos++] & 0xff)];
                            }
                            // Skips the rest of the 8-pixel source row and moves to the next
                            // buffer row.
                            srcPos += 8 - drawEndX;
                            dstPos += PIXELS_WIDTH - drawEndX;
                        }
                    } else {
                        // Horizontally mirrored tile
                        srcPos = (7 - (drawStartX & 0x7)) + ((drawStartY & 0x7) << 3) + tileOffset;
                        for (int y = 0; y < drawEndY; y++) {
                            switch (drawEndX) {
                                case 8:
                                    PIXELS[dstPos++] = PALETTES[0][(GFX[srcPos--] & 0xff)];
                                case 7:
                                    PIXELS[dstPos++] = PALETTES[0][(GFX[srcPos--] & 0xff)];
                                case 6:
                                    PIXELS[dstPos++] = PALETTES[0][(GFX[srcPos--] & 0xff)];
                                case 5:
                                    PIXELS[dstPos++] = PALETTES[0][(GFX[srcPos--] & 0xff)];
                                case 4:
                                    PIXELS[dstPos++] = PALETTES[0][(GFX[srcPos--] & 0xff)];
                                case 3:
                                    PIXELS[dstPos++] = PALETTES[0][(GFX[srcPos--] & 0xff)];
                                case 2:
                                    PIXELS[dstPos++] = PALETTES[0][(GFX[srcPos--] & 0xff)];
                                case 1:
                                    PIXELS[dstPos++] = PALETTES[0][(GFX[srcPos--] & 0xff)];
                            }
                            // The row was read backwards by drawEndX, so adding 8 + drawEndX
                            // reaches the same column of the next source row.
                            srcPos += 8 + drawEndX;
                            dstPos += PIXELS_WIDTH - drawEndX;
                        }
                    }
                }
                drawRemainingW -= drawEndX;
                drawStartX += drawEndX;
                // Buffer x and y wrap to 0, so a rectangle may run off one edge and continue at
                // the other.
                if (drawStartX >= PIXELS_WIDTH) {
                    drawStartX -= PIXELS_WIDTH;
                }
            }
            h -= drawEndY;
            drawStartY += drawEndY;
            if (drawStartY >= PIXELS_HEIGHT) {
                drawStartY -= PIXELS_HEIGHT;
            }
        }
    }

    private static int clamp(int x, int min, int max) {
        return x < min ? min : (x > max ? max : x);
    }

    /**
     * Jumps the camera and redraws the whole buffer. The camera may go up to 16 pixels further
     * than scroll. With LEVEL_WIDTH 512 and PIXELS_WIDTH 128, x = 4 gives cameraX 4 and scrollX 0,
     * and x = 500 gives cameraX 400 and scrollX 384.
     */
    public final void setCamera(int x, int y) {
        cameraX = clamp(x, 0, LEVEL_WIDTH - PIXELS_WIDTH + 16);
        cameraY = clamp(y, 0, LEVEL_HEIGHT - PIXELS_HEIGHT + 16);
        scrollX = clamp(x - CLIP_X, 0, LEVEL_WIDTH - PIXELS_WIDTH);
        scrollY = clamp(y - CLIP_Y, 0, LEVEL_HEIGHT - PIXELS_HEIGHT);
        blitTiles(0, 0, PIXELS_WIDTH, PIXELS_HEIGHT, 0);
    }

    /**
     * Moves the camera in steps, horizontal first and then vertical, each step ending at the next
     * 8-pixel line so it touches at most one tile column or row. While scroll can follow, each
     * step shifts scroll by the same distance and refreshes the matching slice of the seam column
     * or row, skipping tiles equal to the ones they replace.
     */
    public final void moveCamera(int x, int y) {
        int row;
        int distance;
        int lastY;
        int newX = clamp(x, 0, LEVEL_WIDTH - PIXELS_WIDTH + 16);
        while (cameraX > newX) {
            // Distance back to the previous multiple of 8, from 1 to 8: cameraX 21 gives 21 - 16 =
            // 5, and cameraX 16 gives 8.
            distance = ((cameraX - ((cameraX - 1) & (~0x7))));
            if (distance > cameraX - newX) distance = cameraX - newX;
            cameraX -= distance;
            // Outside this range scroll stays at its clamp and only cameraX changes, with no tiles
            // redrawn.
            if (((cameraX >= CLIP_X) && (cameraX < (LEVEL_WIDTH - PIXELS_WIDTH + CLIP_X)))) {
                scrollX -= distance;
                // Pixel rows of the seam column to rewrite, from (scrollX & 7) * MAP_HEIGHT to
                // ((scrollX & 7) + distance) * MAP_HEIGHT, rounded down to 8: with MAP_HEIGHT 14,
                // scrollX & 7 = 3 and distance 5, rows 40 to 112.
                lastY = ((((scrollX & 0x7) * (MAP_HEIGHT)) & (~0x7)));
                row = (((((scrollX & 0x7) + distance) * (MAP_HEIGHT)) & (~0x7)));
                // Compared with the tile MAP_WIDTH to the right, which this buffer column held
                // before.
                blitTiles((((scrollX & ~0x7)) % PIXELS_WIDTH), lastY, 8, row - lastY, MAP_WIDTH);
            }
        }
        while (cameraX < newX) {
            // Distance up to the next multiple of 8, from 1 to 8: cameraX 21 gives 3, and cameraX
            // 16 gives 8.
            distance = ((cameraX + 8) & (~0x7)) - cameraX;
            if (distance > newX - cameraX) distance = newX - cameraX;
            cameraX += distance;
            if (((cameraX > CLIP_X) && (cameraX <= (LEVEL_WIDTH - PIXELS_WIDTH + CLIP_X)))) {
                lastY = ((((scrollX & 0x7) * (MAP_HEIGHT)) & (~0x7)));
                row = (((((scrollX & 0x7) + distance) * (MAP_HEIGHT)) & (~0x7)));
                int oldScrollX = scrollX;
                scrollX += distance;
                // Refreshes the column at the old scroll position and compares with the tile
                // MAP_WIDTH to the left, its previous content.
                blitTiles((((oldScrollX & ~0x7)) % PIXELS_WIDTH), lastY, 8, row - lastY, -MAP_WIDTH);
            }
        }
        int col;
        int lastX;
        int newY = clamp(y, 0, LEVEL_HEIGHT - PIXELS_HEIGHT + 16);
        while (cameraY > newY) {
            distance = ((cameraY - ((cameraY - 1) & (~0x7))));
            if (distance > cameraY - newY) distance = cameraY - newY;
            cameraY -= distance;
            if (((cameraY >= CLIP_Y) && (cameraY < (LEVEL_HEIGHT - PIXELS_HEIGHT + CLIP_Y)))) {
                scrollY -= distance;
                lastX = ((((scrollY & 0x7) * (MAP_WIDTH)) & (~0x7)));
                col = (((((scrollY & 0x7) + distance) * (MAP_WIDTH)) & (~0x7)));
                // Vertical steps mirror the horizontal ones, rewriting an 8-pixel buffer row in
                // column slices and comparing with the tile MAP_HEIGHT rows below.
                blitTiles(lastX, (((scrollY & ~0x7)) % PIXELS_HEIGHT), col - lastX, 8, (MAP_STRIDE * MAP_HEIGHT));
            }
        }
        while (cameraY < newY) {
            distance = ((cameraY + 8) & (~0x7)) - cameraY;
            if (distance > newY - cameraY) distance = newY - cameraY;
            cameraY += distance;
            if (((cameraY > CLIP_Y) && (cameraY <= (LEVEL_HEIGHT - PIXELS_HEIGHT + CLIP_Y)))) {
                lastX = ((((scrollY & 0x7) * (MAP_WIDTH)) & (~0x7)));
                col = (((((scrollY & 0x7) + distance) * (MAP_WIDTH)) & (~0x7)));
                int oldScrollY = scrollY;
                scrollY += distance;
                // Compares with the tile MAP_HEIGHT rows above, the row's previous content.
                blitTiles(lastX, (((oldScrollY & ~0x7)) % PIXELS_HEIGHT), col - lastX, 8, -MAP_STRIDE * MAP_HEIGHT);
            }
        }
    }

    /**
     * Appends one sprite for painting. Synchronized with drawSprites so a paint never reads a
     * half-written entry; spriteData has room for 40 entries between clearSprites calls.
     */
    public final synchronized void queueSprite(int x, int y, int index, int palette, int flip) {
        spriteData[spriteBufferPos++] = (short) x;
        spriteData[spriteBufferPos++] = (short) y;
        spriteData[spriteBufferPos++] = (short) index;
        spriteData[spriteBufferPos++] = (short) palette;
        spriteData[spriteBufferPos++] = (short) flip;
    }

    /**
     * Empties the queue; until it is called, every paint draws the same sprites again.
     */
    public final synchronized void clearSprites() {
        spriteBufferPos = 0;
    }

    /**
     * Composes one frame: writes each queued sprite into the background buffer and records the
     * rectangle it covered, draws the buffer with wrap-around, then blits tiles back over those
     * rectangles. Afterwards it fills zones marked -1 in slot 13 with black, draws any cutscene
     * panel and the status bar.
     */
    private synchronized void drawSprites(DirectGraphics dg, int screenX, int screenY, Graphics g) {
        try {
            int i = 0;

            while (i < spriteBufferPos) {
                int x = spriteData[i++];
                int y = spriteData[i++];
                int spriteIndex = spriteData[i++];
                int paletteIndex = spriteData[i++];
                int flip = spriteData[i++];

                // cw and ch are the drawn width and height, dx steps the source per screen pixel
                // and dy per screen row, and rectPos is the first source pixel drawn.
                int cw = spriteFrames[spriteIndex][1];
                int ch = spriteFrames[spriteIndex][2];
                int dx = 0;
                int dy = cw;
                int rectPos = 0;

                // Determine sprite orientation and initial position
                switch (flip) {
                    // 0: as stored, left to right and top to bottom.
                    case 0:
                        x -= spriteFrames[spriteIndex][3];
                        dx = 1;
                        rectPos = 0;
                        break;
                    // 1: quarter turn with width and height swapped; starting at the bottom-left
                    // pixel, each screen row reads a source column upwards and the next row moves
                    // one column right.
                    case 1:
                        cw = spriteFrames[spriteIndex][2];
                        ch = spriteFrames[spriteIndex][1];
                        x -= spriteFrames[spriteIndex][2] - spriteFrames[spriteIndex][4];
                        y -= spriteFrames[spriteIndex][3];
                        dx = -ch;
                        dy = 1;
                        rectPos = spriteFrames[spriteIndex][1] * (spriteFrames[spriteIndex][2] - 1);
                        break;
                    // 2: half turn, reading from the last pixel backwards along rows and up the
                    // frame.
                    case 2:
                        cw = spriteFrames[spriteIndex][1];
                        ch = spriteFrames[spriteIndex][2];
                        x -= spriteFrames[spriteIndex][1] - spriteFrames[spriteIndex][3];
                        y -= spriteFrames[spriteIndex][2] - spriteFrames[spriteIndex][4];
                        dx = -1;
                        dy = -cw;
                        rectPos = spriteFrames[spriteIndex][1] * spriteFrames[spriteIndex][2] - 1;
                        break;
                    // 3: the other quarter turn; starting at the top-right pixel, each screen row
                    // reads a source column downwards and the next row moves one column left.
                    case 3:
                        cw = spriteFrames[spriteIndex][2];
                        ch = spriteFrames[spriteIndex][1];
                        x -= spriteFrames[spriteIndex][4];
                        y -= spriteFrames[spriteIndex][1] - spriteFrames[spriteIndex][3];
                        dx = ch;
                        dy = -1;
                        rectPos = spriteFrames[spriteIndex][1] - 1;
                        break;
                    // 4: horizontal mirror, each row read from its last pixel backwards; dy stays
                    // the frame width.
                    case 4:
                        x -= spriteFrames[spriteIndex][1] - spriteFrames[spriteIndex][3];
                        dx = -1;
                        rectPos = spriteFrames[spriteIndex][1] - 1;
                        break;
                }

                // Top edge of the drawn rectangle in level pixels.
                int dy2 = y - spriteFrames[spriteIndex][4];

                // Clip against the camera
                if (x < cameraX) {
                    // Each clipped column moves the start by dx: in case 0 with x three pixels
                    // left of cameraX, rectPos grows by 3 and cw shrinks by 3.
                    rectPos += (cameraX - x) * dx;
                    cw -= cameraX - x;
                    x = cameraX;
                }
                // A sprite clipped away entirely is dropped and adds no restore rectangle.
                if (x + cw > (cameraX + PIXELS_WIDTH)) cw -= (x + cw) - (cameraX + PIXELS_WIDTH);
                if (cw <= 0) continue;

                // Same on the vertical axis, moving the start by dy per clipped row.
                if (dy2 < cameraY) {
                    rectPos += (cameraY - dy2) * dy;
                    ch -= cameraY - dy2;
                    dy2 = cameraY;
                }
                if (dy2 + ch > (cameraY + PIXELS_HEIGHT)) ch -= (dy2 + ch) - (cameraY + PIXELS_HEIGHT);
                if (ch <= 0) continue;

                // Prepare memory blit; the buffer wraps around in both directions
                int startX = x % PIXELS_WIDTH;
                int row;
                // x and dy2 are at least cameraX and cameraY here, so the remainders are
                // non-negative buffer positions.
                int startY = row = dy2 % PIXELS_HEIGHT;
                int resume_w = 0;
                int firstW;

                // A row crossing the right edge is split: with PIXELS_WIDTH 128, startX 120 and cw
                // 16, 8 pixels go to x 120 to 127 and 8 continue at x 0 of the same row.
                if ((startX + cw) > PIXELS_WIDTH) {
                    firstW = PIXELS_WIDTH - startX;
                    resume_w = cw - firstW;
                } else {
                    firstW = cw;
                }

                int yy = 0;
                int j;
                int srcPos, dstPos, resume_dstPos;
                // Render 4-bit pixels
                if (spriteFrames[spriteIndex][0] == 0) {
                    // srcPos counts 4-bit pixels here, so the 5-byte header is 10 of them.
                    srcPos = rectPos + 10;

                    while (yy < ch) {
                        if (row >= PIXELS_HEIGHT) {
                            row -= PIXELS_HEIGHT;
                        }
                        dstPos = startX + row * PIXELS_WIDTH;
                        resume_dstPos = row * PIXELS_WIDTH;

                        for (j = dstPos; j < dstPos + firstW; j++) {
                            // Even pixel numbers take the low nibble of byte srcPos >> 1 and odd
                            // ones the high nibble; 0 is transparent.
                            int pixelIndex = ((spriteFrames[spriteIndex][srcPos >> 1] >> ((srcPos << 2) & 4)) & 0x0F);
                            if (pixelIndex != 0)
                                PIXELS[j] = PALETTES[paletteIndex][pixelIndex];
                            srcPos += dx;
                        }

                        for (j = resume_dstPos; j < resume_dstPos + resume_w; j++) {
                            int pixelIndex = ((spriteFrames[spriteIndex][srcPos >> 1] >> ((srcPos << 2) & 4)) & 0x0F);
                            if (pixelIndex != 0)
                                PIXELS[j] = PALETTES[paletteIndex][pixelIndex];
                            srcPos += dx;
                        }
                        // The row moved srcPos by cw * dx, so this lands on the row's first pixel
                        // plus dy.
                        srcPos += dy - (cw * dx);
                        row++;
                        yy++;
                    }
                }
                // Render 8-bit pixels
                else if (spriteFrames[spriteIndex][0] == 1) {
                    // 8-bit data starts right after the 5-byte header, one unsigned palette index a
                    // pixel. Value 0 is transparent.
                    srcPos = rectPos + 5;

                    while (yy < ch) {
                        if (row >= PIXELS_HEIGHT) {
                            row -= PIXELS_HEIGHT;
                        }
                        dstPos = startX + row * PIXELS_WIDTH;
                        resume_dstPos = row * PIXELS_WIDTH;

                        for (j = dstPos; j < dstPos + firstW; j++) {
                            int pixelValue;
                            if ((pixelValue = spriteFrames[spriteIndex][srcPos] & 0xff) != 0)
                                PIXELS[j] = PALETTES[paletteIndex][pixelValue];
                            srcPos += dx;
                        }
                        for (j = resume_dstPos; j < resume_dstPos + resume_w; j++) {
                            int pixelValue;
                            if ((pixelValue = spriteFrames[spriteIndex][srcPos] & 0xff) != 0)
                                PIXELS[j] = PALETTES[paletteIndex][pixelValue];
                            srcPos += dx;
                        }

                        srcPos += dy - (cw * dx);
                        row++;
                        yy++;
                    }
                }
                // The clipped rectangle is pushed so that popping in reverse yields x, y, width,
                // height, the order blitTiles takes.
                toDraw[toDrawLen++] = (short) ch;
                toDraw[toDrawLen++] = (short) cw;
                toDraw[toDrawLen++] = (short) startY;
                toDraw[toDrawLen++] = (short) startX;
            }

            // Draw background and sprites to screen
            for (int draw_x, draw_y = -cameraY % PIXELS_HEIGHT; draw_y < (PIXELS_HEIGHT - CLIP_Y * 2); draw_y += PIXELS_HEIGHT) {
                // Offsets of -cameraX % PIXELS_WIDTH and -cameraY % PIXELS_HEIGHT put the camera's
                // buffer position at the screen origin, and a copy one buffer further fills the
                // wrapped part: with PIXELS_HEIGHT 112 and cameraY 130, copies go at y = -18 and
                // 94.
                for (draw_x = -cameraX % PIXELS_WIDTH; draw_x < (PIXELS_WIDTH - CLIP_X * 2); draw_x += PIXELS_WIDTH)
                    dg.drawPixels(PIXELS, false, 0, PIXELS_WIDTH, screenX + draw_x, screenY + draw_y, PIXELS_WIDTH, PIXELS_HEIGHT, 0, DirectGraphics.TYPE_USHORT_444_RGB);
            }
            // Restore the tiles under the sprites
            while (toDrawLen > 0) {
                // Arguments are evaluated left to right, so the pops read x, y, width and height;
                // compareLayer 0 redraws every tile.
                blitTiles(toDraw[--toDrawLen], toDraw[--toDrawLen], toDraw[--toDrawLen], toDraw[--toDrawLen], 0);
            }

        } catch (Exception e) {
            // A frame cut short still puts back the tiles under the sprites it drew, so that
            // toDraw starts each frame empty and cannot fill up.
            while (toDrawLen > 0) {
                blitTiles(toDraw[--toDrawLen], toDraw[--toDrawLen], toDraw[--toDrawLen], toDraw[--toDrawLen], 0);
            }
        }

        // Drawn in screen space, from corner (0, 1) to corner (2, 3) shifted by the camera.
        for (int i = 0; i < GameState.zones.length; i++) {
            if (GameState.zones[i][13] == -1) {
                int[] X = {GameState.zones[i][0] - cameraX, GameState.zones[i][2] - cameraX,
                GameState.zones[i][2] - cameraX, GameState.zones[i][0] - cameraX};
                int[] Y = {GameState.zones[i][1] - cameraY, GameState.zones[i][1] - cameraY,
                GameState.zones[i][3] - cameraY, GameState.zones[i][3] - cameraY};
                g.setColor(0);
                g.fillRect(X[0], Y[0], X[2] - X[0], Y[3] - Y[1]);
            }
        }
         // The cutscene panel is drawn here, before paint adds the cutscene text on top.
         if(GameState.inCutscene){
             g.setColor(0xffffff);
             g.fillRect(4, 4, 120, 104);
             g.setColor(0xcfc19b);
             g.fillRect(6, 6, 116, 100);
         }
        // Status bar over rows 112 to 127; drawText raises the Ammo line by 3 to y = 114.
        g.setColor(0x333333);
        g.fillRect(0, 112, 128, 16);
        drawText("Ammo " + GameState.ammo, 4, 117, Graphics.TOP | Graphics.LEFT, g);
        g.setColor(255, 255, 255);
        g.drawRect(83, 114, 28, 9);
        g.setColor(254, 0, 0);
        // Energy 30 fills all 26 pixels and 15 fills 13. At 10 or below the bar shows only when
        // blinkTick % 3 is 0, so it flashes once every three paints.
        if (GameState.energy > 10 || blinkTick % 3 == 0)
            g.fillRect(84, 115, GameState.energy * 26 / 30, 7);
        // Four lines form a two-pixel-thick plus sign left of the bar, in the same red.
        g.drawLine(73, 117, 80, 117);
        g.drawLine(73, 118, 80, 118);
        g.drawLine(77, 115, 77, 121);
        g.drawLine(76, 115, 76, 121);
        // blinkTick advances only while energy is low.
        if(GameState.energy <= 10) blinkTick++;
        
        // The out-of-ammo note stays for five paints and then the flag is cleared; while the flag
        // is unset the tick count is reset on each paint.
        if(game.outOfAmmo && game.outOfAmmoTicks < 5) {
            drawText("Out of ammo", 60, 88, Graphics.TOP | Graphics.HCENTER, g);
            game.outOfAmmoTicks++;
        } else {
            game.outOfAmmoTicks = 0;
            game.outOfAmmo = false;
        }
    }
}
