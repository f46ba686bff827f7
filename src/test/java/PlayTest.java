/*
 * Starts the emulated phone once for the class, then drives the title menu by keys. Fire opens
 * page 1, which lists one unlocked level, and the selection wraps between 1 and 2. Up then fire
 * returns to page 0.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class PlayTest {

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Test
    public void levelListShowsTheUnlockedLevelsAndBack() throws Exception {
        Phone.press(Phone.FIRE);
        assertEquals(1, GameState.menuPage);
        assertEquals("Select Level", GameState.labels[6]);
        assertEquals(1, GameState.unlockedLevels);
        assertEquals(1, GameCanvas.menuSelection);
        Phone.press(Phone.DOWN);
        assertEquals(2, GameCanvas.menuSelection);
        // With one level unlocked the list holds two entries, so a second DOWN from 2 wraps back
        // to 1.
        Phone.press(Phone.DOWN);
        assertEquals(1, GameCanvas.menuSelection);
        // UP from 1 wraps to 2, the last entry, so the FIRE that follows goes back to page 0.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(0, GameState.menuPage);
    }
}
