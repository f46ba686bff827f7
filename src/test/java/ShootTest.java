/*
 * Plays stage 0, pins the first ghost in place, and uses key 9 to put the cursor on it. With no
 * ammo, fire only raises the outOfAmmo flag. With one round, fire empties the gun and the game
 * thread removes the ghost, counting one kill and one bonus.
 */
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

import static org.junit.Assert.*;

public class ShootTest {

    /** 9 puts the cursor on the nearest ghost, below its head; the head is what a shot must hit. */
    static void onTheGhost(int[] ghost) throws Exception {
        Phone.tap(Canvas.KEY_NUM9);
        assertEquals(ghost[1], (short) (Short) Phone.get("cursorX"));
        // Key 9 leaves the cursor 20 px above the ghost's point; 36 px above is where its head is,
        // and collision type 3 is then reported.
        assertEquals(ghost[2] - 20, (short) (Short) Phone.get("cursorY"));
        Phone.set("cursorY", (short) (ghost[2] - 36));
        Phone.frames(2);
        assertEquals(3, GameState.collisionType);
    }

    @Test
    public void nineAimsAtTheNearestGhostFireShootsItAndAnEmptyGunSaysSo() throws Exception {
        Phone.play(0);
        int[][] e = Phone.entities();
        Phone.cursorTo(260, 320);
        Phone.fireAndWalk();
        GameState.energy = 100;
        int ghost = 0;
        // Resting after a burst, the ghost stands still for a while.
        e[ghost][1] = 310;
        e[ghost][2] = 320;
        e[ghost][3] = 5;
        e[ghost][9] = 100;
        onTheGhost(e[ghost]);

        GameState.ammo = 0;
        int fire = Phone.canvas.getKeyCode(Canvas.FIRE);
        Phone.canvas.keyPressed(fire);
        boolean said = false;
        // The flag is set on the game thread, so the test polls it every 5 ms, up to 100 times,
        // while fire is held.
        for (int i = 0; i < 100 && !said; i++, Thread.sleep(5)) said = (Boolean) Phone.get("outOfAmmo");
        Phone.canvas.keyReleased(fire);
        assertTrue("out of ammo", said);
        assertTrue(e[ghost][3] < 10);

        GameState.ammo = 1;
        onTheGhost(e[ghost]);
        Phone.tapAction(Canvas.FIRE);
        assertEquals(0, GameState.ammo);
        // The kill is counted on the game thread, so the test waits until the ghost's slot 0
        // becomes -1.
        Phone.waitFor(() -> e[ghost][0] == -1);
        assertEquals(1, GameState.kills);
        assertEquals(1, GameState.bonuses);
    }
}
