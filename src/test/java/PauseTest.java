/*
 * Pauses stage 0 with the left soft key three times: Resume returns to play, Quit then No (page 8)
 * returns to play, and Quit then Yes ends at the score page, in state 10 with menu page 10.
 */
import com.nokia.mid.ui.FullCanvas;
import org.junit.Test;

import static org.junit.Assert.*;

public class PauseTest {

    static void pause() {
        Phone.tap(FullCanvas.KEY_SOFTKEY1);
        Phone.waitFor(() -> GameCanvas.state == 2);
        assertEquals(6, GameState.menuPage);
    }

    @Test
    public void resumeContinuesQuitNoResumesQuitYesShowsTheScorePage() throws Exception {
        Phone.play(0);
        pause();
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameCanvas.state == 1);

        pause();
        // Down then fire picks Quit; on page 8 fire alone answers No, and up then fire answers
        // Yes.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(8, GameState.menuPage);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameCanvas.state == 1);

        pause();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameCanvas.state == 10);
        assertEquals(10, GameState.menuPage);
    }
}
