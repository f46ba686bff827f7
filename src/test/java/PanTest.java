/*
 * On stage 3 the first three entities are taken out, and fire at (240, 64) sets movingIndex to 5.
 * Entities 3 and 5 then hold 0 in field 0 and entity 6 holds 1. While movingIndex stays 5, the
 * view must pan at least 64 px right and come back to within 16 px of where it started, within 30
 * s, with no script left running.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class PanTest {

    @Test
    public void stageThreePickupWakesAGroupAndPansTheViewToItsGhostAndBack() throws Exception {
        Phone.play(3);
        int[][] e = Phone.entities();
        for (int i = 0; i < 3; i++) {
            e[i][0] = -1;
            e[i][3] = 12;
        }
        short startX = GameState.viewX;
        Phone.cursorTo(240, 64);
        Phone.tapAction(Phone.FIRE);
        Phone.waitFor(() -> GameState.movingIndex == 5);
        assertEquals(0, e[3][0]);
        assertEquals(0, e[5][0]);
        assertEquals(1, e[6][0]);
        short from = GameState.viewX;
        int furthest = from;
        for (long end = System.currentTimeMillis() + 30000; GameState.movingIndex == 5; Phone.frames(1)) {
            furthest = Math.max(furthest, GameState.viewX);
            assertTrue("the view came back in time", System.currentTimeMillis() < end);
        }
        assertTrue(furthest + " from " + from, furthest >= from + 64);
        assertEquals(from, GameState.viewX, 16);
        assertFalse(GameState.scriptRunning);
    }
}
