/*
 * Uses the lock at (328, 84) on stage 0, then fires at (360, 84) to start a cutscene, pages
 * forward, back and forward through its two pages, and after the last page checks that the
 * scripted camera carries the view at least 150 px right and brings it back to within 8 px of
 * where it began.
 */
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

import static org.junit.Assert.*;

public class CutsceneTest {

    @Test
    public void aTriggerShowsItsPagesThenTheScriptedCameraMoveRunsAndEnds() throws Exception {
        Phone.play(0);
        Phone.noGhosts();
        Phone.use(328, 84);
        Phone.cursorTo(360, 84);
        Phone.tapAction(Canvas.FIRE);
        Phone.waitFor(() -> GameState.inCutscene);
        assertEquals(1, GameCanvas.cutscenePage);
        Phone.press(Canvas.FIRE);
        assertEquals(2, GameCanvas.cutscenePage);
        Phone.press(Canvas.LEFT);
        assertEquals(1, GameCanvas.cutscenePage);
        Phone.press(Canvas.RIGHT);
        assertEquals(2, GameCanvas.cutscenePage);
        // Taken while the second page still shows, so the move is measured from the view the pages
        // were drawn over.
        short start = GameState.viewX;
        Phone.press(Canvas.FIRE);
        assertFalse(GameState.inCutscene);

        int furthest = start;
        while (GameState.scriptRunning) {
            furthest = Math.max(furthest, GameState.viewX);
            Phone.frames(1);
        }
        assertTrue(furthest + " from " + start, furthest >= start + 150);
        assertEquals(start, GameState.viewX, 8);
    }
}
