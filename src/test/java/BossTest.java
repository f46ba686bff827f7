import java.util.HashSet;
import java.util.Set;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

import static org.junit.Assert.*;

public class BossTest {

    static Set<Integer> seen = new HashSet<>();

    /** Waits, noting the boss's states and keeping the player alive, until the condition holds. */
    static void watch(int[] boss, java.util.function.BooleanSupplier until) {
        Phone.waitFor(() -> {
            seen.add(boss[3]);
            GameState.energy = 120;
            return until.getAsBoolean();
        });
    }

    /** 9 puts the cursor on the boss, below its head; a shot must hit the head. Tries again on a miss. */
    static void shoot(int[] boss) throws Exception {
        int hp = boss[11];
        for (int tries = 0; tries < 8 && boss[11] == hp && boss[3] != 12 && boss[3] != 19; tries++) {
            watch(boss, () -> (boss[3] < 10 || boss[3] == 16) && boss[3] != 14
                    && Math.abs(boss[1] - GameState.playerX) < 104 && Math.abs(boss[2] - GameState.playerY) < 64);
            Phone.tap(Canvas.KEY_NUM9);
            Phone.set("anchorY", (short) (boss[2] - (boss[3] == 16 ? 74 : 66)));
            Phone.frames(2);
            if (GameState.collisionType == 3) Phone.tapAction(Canvas.FIRE);
            Phone.frames(4);
        }
        assertTrue("hit", boss[11] < hp || boss[3] == 12 || boss[3] == 19);
    }

    @Test
    public void theBossAppearsVanishesReappearsChargesLaunchesAndDies() throws Exception {
        Phone.play(4);
        assertTrue("the intro page", GameState.dead);
        Phone.press(Canvas.FIRE);
        Phone.waitFor(() -> !GameState.finished && !GameState.dead);
        int[][] e = Phone.entities();
        assertEquals(144, e[0][1]);
        assertEquals(128, e[0][2]);
        GameState.energy = 120;

        // Away from the player, in view, it vanishes, and appears again near the player.
        Phone.cursorTo(472, 60);
        Phone.fireAndWalk();
        seen.clear();
        e[0][1] = 360;
        e[0][2] = 100;
        e[0][3] = 0;
        watch(e[0], () -> seen.contains(15) && seen.contains(14) && e[0][3] < 10);
        assertEquals(GameState.playerX, e[0][1], 100);

        shoot(e[0]);
        assertEquals(20, e[0][11]);

        // Charging at 16 hit points, it launches the three that wait; shot dead, it opens the exit.
        // Back where it started, in the open: the three need room beside it.
        Phone.freeze();
        e[0][1] = 144;
        e[0][2] = 128;
        Phone.set("activeIds", new byte[] {0, -1, -1, -1, -1, -1, -1, -1, -1, -1});
        e[0][11] = 16;
        e[0][3] = 16;
        e[0][14] = 16;
        e[0][5] = 15;
        GameState.playerX = (short) (e[0][1] + 80);
        GameState.playerY = (short) e[0][2];
        Phone.call("updateGhosts");
        assertEquals(18, e[0][3]);
        assertTrue(e[1][0] == 0 || e[2][0] == 0 || e[3][0] == 0);

        e[0][11] = 0;
        e[0][3] = 12;
        for (int i = 0; i < 14; i++) Phone.call("updateGhosts");
        assertEquals(19, e[0][3]);
        assertEquals(-1, GameState.portalTiles[1][2]);
        GameCanvas.state = 1;
        Phone.waitFor(() -> GameCanvas.state == 10);
        assertEquals(1, GameState.portalTiles[1][0]);
    }
}
