/*
 * On stage 3, firing at (208, 304) opens a cutscene page. hideNotify then brings up the pause
 * menu, and Quit, Yes and the score page lead back to the title menu. The table is filled with
 * high scores, so fire on the score page goes straight to page 0. A new game of stage 0 must then
 * show every pickup with field 3 at 1 and a pickup count of 0.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class PausedPageTest {

    @Test
    public void quittingWhileAPickupsPageShowsLeavesTheNextGameItsPickups() throws Exception {
        Phone.play(3);
        Phone.noGhosts();
        GameState.scores = new short[] {900, 700, 500, 300, 100};
        Phone.cursorTo(208, 304);
        Phone.tapAction(Phone.FIRE);
        Phone.waitFor(() -> GameState.inCutscene);

        // The phone hides the game on the page: the pause menu, Quit, Yes, the score page.
        Phone.canvas.hideNotify();
        Phone.waitFor(() -> GameCanvas.state == 2 && GameState.menuPage == 6);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("Quit asks first", 8, GameState.menuPage);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameCanvas.state == 10);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameCanvas.state == 2 && GameState.menuPage == 0);

        // Two fires from the title menu start stage 0, as in a fresh game.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameCanvas.state == 1 && GameCanvas.transition == 0);
        assertEquals(0, GameState.stage);
        // A few frames pass first, so the pickups are read after the new level has been running.
        Phone.frames(3);
        for (int o = 0; o < GameState.objectTable.length; o++) {
            assertEquals("pickup " + o, 1, GameState.objectTable[o][3]);
        }
        assertEquals(0, GameState.pickups);
    }
}
