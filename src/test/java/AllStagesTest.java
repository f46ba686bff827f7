import javax.microedition.lcdui.Canvas;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Plays the five stages through: each loads, its doors and switches act, the player walks into
 * every lit zone, the view scrolls to the map's edges, and the stage's own exit leads to the score
 * page and the next stage. The game thread must never stop.
 */
public class AllStagesTest {

    static int minX, minY, maxX, maxY;

    /** Holds an arrow until the cursor and the view stop moving. */
    static void hold(int action) throws Exception {
        int code = Phone.canvas.getKeyCode(action);
        Phone.canvas.keyPressed(code);
        // The first pass compares "" with null, so at least two samples are taken; it stops once
        // two samples three frames apart match.
        for (String last = null, now = ""; !now.equals(last); ) {
            last = now;
            Phone.frames(3);
            now = GameState.viewX + "," + GameState.viewY + "," + Phone.get("cursorX") + "," + Phone.get("cursorY");
        }
        Phone.canvas.keyReleased(code);
        minX = Math.min(minX, GameState.viewX);
        maxX = Math.max(maxX, GameState.viewX);
        minY = Math.min(minY, GameState.viewY);
        maxY = Math.max(maxY, GameState.viewY);
    }

    /** Walks to a point of floor in the zone, near the map's edge where the zone meets it. */
    static void walkInto(int zone) throws Exception {
        short[] z = GameState.zones[zone];
        int w = Phone.canvas.LEVEL_WIDTH, h = Phone.canvas.LEVEL_HEIGHT;
        // A zone that runs past the map's edge is aimed 40 px inside that edge, with 60 px at the
        // top; otherwise at its centre. For example, a zone from x -10 to 100 gives cx 40.
        int cx = z[0] < 0 ? 40 : z[2] > w ? w - 40 : (z[0] + z[2]) / 2;
        int cy = z[1] < 0 ? 60 : z[3] > h ? h - 40 : (z[1] + z[3]) / 2;
        // Steps up 16 px at a time until the cursor is over floor. There is no bound: it loops
        // until floor is found.
        for (int dy = 0; ; dy += 16) {
            Phone.cursorTo(cx, cy - dy);
            if (GameState.collisionType == 0) break;
        }
        Phone.fireAndWalk();
        assertEquals("stage " + GameState.stage + " zone " + zone, zone, Phone.call("findZone", (int) GameState.playerX, (int) GameState.playerY));
    }

    static void walkEveryZone() throws Exception {
        // The extremes are reset for each stage.
        minX = minY = Integer.MAX_VALUE;
        maxX = maxY = 0;
        // Zones form a 3x3 grid: 1, 4 and 7 are the left column, 3, 6 and 9 the right, 1 to 3 the
        // top row and 7 to 9 the bottom row. Each hold pushes toward the edge its zone touches.
        for (int zone : new int[] {1, 2, 3, 6, 5, 4, 7, 8, 9}) {
            // -1 at index 13 marks a zone that is not lit yet, so it is skipped.
            if (GameState.zones[zone][13] == -1) continue;
            walkInto(zone);
            if (zone % 3 == 1) hold(Canvas.LEFT);
            if (zone % 3 == 0) hold(Canvas.RIGHT);
            if (zone < 4) hold(Canvas.UP);
            if (zone > 6) hold(Canvas.DOWN);
        }
        int maxViewX = (Integer) Phone.get("maxViewX"), maxViewY = (Integer) Phone.get("maxViewY");
        // The view must come within 8 px of the left and top edges and within 16 px of the largest
        // offsets.
        assertTrue(minX + "", minX < 8);
        assertTrue(minY + "", minY < 8);
        assertTrue(maxX + " of " + maxViewX, maxX >= maxViewX - 16);
        assertTrue(maxY + " of " + maxViewY, maxY >= maxViewY - 16);
    }

    /** From the score page, fire loads the next stage. */
    static void next(int stage) throws Exception {
        Phone.waitFor(() -> GameCanvas.state == 10);
        Phone.press(Phone.FIRE);
        // After fire, either the stage is in play or a cutscene page shows first.
        Phone.waitFor(() -> GameCanvas.state == 1 && GameState.stage == stage && GameCanvas.transition == 0 || GameState.inCutscene);
        if (GameState.inCutscene) Phone.press(Phone.FIRE);
        Phone.waitFor(() -> !GameState.scriptRunning && !GameState.inCutscene);
        Phone.noGhosts();
    }

    @Test
    public void everyStageLoadsPlaysAndLeadsToTheNext() throws Exception {
        Phone.play(0);
        Phone.noGhosts();
        Phone.use(328, 84);
        walkEveryZone();
        Phone.use(80, 48);
        Phone.use(192, 304);
        Phone.use(256, 416);

        next(1);
        walkEveryZone();
        Phone.use(460, 48);

        next(2);
        Phone.use(84, 184);
        assertEquals(1, GameState.zones[1][13]);
        walkEveryZone();
        Phone.use(456, 72);

        next(3);
        walkEveryZone();
        Phone.use(208, 304);

        next(4);
        walkEveryZone();
        // The left soft key pauses the game, which shows the menu in state 2.
        Phone.tap(com.nokia.mid.ui.FullCanvas.KEY_SOFTKEY1);
        Phone.waitFor(() -> GameCanvas.state == 2);
    }
}
