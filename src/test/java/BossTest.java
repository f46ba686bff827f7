import java.util.Arrays;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

import static org.junit.Assert.*;

/** Level 5 played with the keys alone, as a player does: 9, the arrows, fire, and waiting. */
public class BossTest {

    /** Holds a key for one frame, so an arrow moves the cursor one step. */
    static void key(int code) {
        Phone.canvas.keyPressed(code);
        // One frame released after one frame held, so the next press is seen as new.
        Phone.frames(1);
        Phone.canvas.keyReleased(code);
        Phone.frames(1);
    }

    /** Moves the cursor with the arrows until it is within 3 px of x and between y0 and y1. */
    static void arrowsTo(int x, int y0, int y1) throws Exception {
        // It gives up silently after 40 steps.
        for (int i = 0; i < 40; i++) {
            int ax = (Short) Phone.get("cursorX"), ay = (Short) Phone.get("cursorY");
            int action = ax < x - 3 ? Canvas.RIGHT : ax > x + 3 ? Canvas.LEFT : ay < y0 ? Canvas.DOWN : ay > y1 ? Canvas.UP : 0;
            if (action == 0) return;
            key(Phone.canvas.getKeyCode(action));
        }
    }

    /** Walks onto a pickup that is still there. */
    static void take(int o) throws Exception {
        // The table holds 8-px tile units, so << 3 gives pixels: 18 becomes 144.
        int x = GameState.objectTable[o][1] << 3, y = GameState.objectTable[o][2] << 3;
        arrowsTo(x, y - 3, y + 3);
        key(Phone.canvas.getKeyCode(Canvas.FIRE));
        // Waits until playerMode leaves 0, that is, until the walk has ended.
        Phone.waitFor(() -> GameState.playerMode != 0);
    }

    @Test
    public void theBossIsFoughtWithTheKeysAndItsDeathOpensTheExitToTheScorePage() throws Exception {
        Phone.play(4);
        // A fixed seed makes the boss's choices repeat from run to run.
        GameState.random = new Random(3);
        assertFalse("no page under the opening transition", GameState.inCutscene);
        Phone.waitFor(() -> !GameState.scriptRunning);
        int[][] e = Phone.entities();
        int[] boss = e[0];
        assertEquals(144, boss[1]);
        assertEquals(128, boss[2]);

        // What the boss does and where it comes back is watched between the frames.
        Set<Integer> seen = ConcurrentHashMap.newKeySet();
        int[] away = {0}, launched = {0};
        // Samples every millisecond while a level runs, since the test thread looks only between
        // its own keys. The first sighting of state 17 records how far from the player the boss
        // came back.
        Thread watch = new Thread(() -> {
            while (GameCanvas.state == 1) {
                if (seen.add(boss[3]) && boss[3] == 17) away[0] = Math.abs(boss[1] - GameState.playerX);
                // Set once entities 1 to 3 are all of kind 0 at the same time.
                if (e[1][0] == 0 && e[2][0] == 0 && e[3][0] == 0) launched[0] = 1;
                LockSupport.parkNanos(1000000);
            }
        });
        watch.start();
        boolean hitCharging = false;
        int fire = Phone.canvas.getKeyCode(Canvas.FIRE), up = Phone.canvas.getKeyCode(Canvas.UP);
        // Three minutes at most. The assert below also fails once energy runs out.
        long end = System.currentTimeMillis() + 180000;
        while (GameCanvas.state == 1) {
            assertTrue("energy " + GameState.energy + ", boss hit points " + boss[11],
                    GameState.energy > 0 && System.currentTimeMillis() < end);
            // [3] == 1 means the pickup is still there: pickup 1 refills ammo when it is empty,
            // and pickup 0 refills energy at 12 or less.
            if (GameState.ammo == 0 && GameState.objectTable[1][3] == 1) take(1);
            if (GameState.energy <= 12 && GameState.objectTable[0][3] == 1) take(0);
            int hp = boss[11], state = boss[3];
            if (state == 16 && !seen.contains(18) || state == 0 && hp <= 18 && hp > 6) {
                // The first charge is let through, to see the three launched; later ones are
                // waited for, and shot.
                Phone.frames(1);
                continue;
            }
            if (hp <= 0 && state < 10 && Math.abs(boss[1] - GameState.playerX) < 100) {
                // 9 passes over a boss with no hit points left: the arrows aim the last shot.
                arrowsTo(boss[1], boss[2] - 70, boss[2] - 62);
            } else {
                key(Canvas.KEY_NUM9);
                // 9 puts the cursor below the head it chose; one or two steps up reach it.
                short ax = (Short) Phone.get("cursorX");
                boolean chosen = false;
                // A head counts as chosen when a ghost (kind 0) or the boss (kind 2) stands at the
                // cursor's x.
                for (int[] g : e) chosen |= (g[0] == 0 || g[0] == 2) && g[1] == ax;
                for (int i = 0; chosen && i < 2 && GameState.collisionType != 3; i++) key(up);
            }
            // collisionType 3 means something that can be shot is under the cursor.
            if (GameState.collisionType == 3) {
                key(fire);
                // A shot counts as hitting during the charge only if the hit points actually
                // dropped.
                hitCharging |= state == 16 && boss[11] < hp;
            }
        }
        // The loop ends when state leaves 1, and that must be the score page.
        assertEquals("the score page", 10, GameCanvas.state);
        assertEquals(1, GameState.portals[1][0]);
        assertTrue(seen + "", seen.containsAll(Arrays.asList(15, 17, 14, 16, 18, 19)));
        assertTrue("it reappears near the player, not " + away[0] + " px away", away[0] <= 80);
        assertEquals("the three launched", 1, launched[0]);
        assertTrue("hit while charging", hitCharging);
    }
}
