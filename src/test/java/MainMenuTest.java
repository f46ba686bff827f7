/*
 * Drives the title menu of one MIDlet that is started once for the class. The selection wraps from
 * 0 to 5 and back. Help and About scroll and return to their entry. Options' Reset Scores asks
 * first and then empties the table. Exit asks first, then saves the settings and closes the
 * MIDlet, and loadSettings reads them back.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class MainMenuTest {

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Test
    public void walksWrapsOpensPagesAndExits() throws Exception {
        // Up from entry 0 wraps to the last entry, 5, and down from 5 wraps back to 0.
        Phone.press(Phone.UP);
        assertEquals(5, GameCanvas.menuSelection);
        Phone.press(Phone.DOWN);
        assertEquals(0, GameCanvas.menuSelection);

        // Help and About scroll with down and up, and fire goes back to their entry.
        for (int entry : new int[] {1, 4}) {
            // Entry 1 opens page 3 and entry 4 opens page 4; nine ups bring textScroll back to 0
            // after one down, and the last line walks the selection back to 0 for the next round.
            Phone.press(Phone.DOWN, entry);
            Phone.press(Phone.FIRE);
            assertEquals(entry == 1 ? 3 : 4, GameState.menuPage);
            Phone.press(Phone.DOWN);
            assertTrue(GameState.textScroll > 0);
            Phone.press(Phone.UP, 9);
            assertEquals(0, GameState.textScroll);
            Phone.press(Phone.FIRE);
            assertEquals(0, GameState.menuPage);
            assertEquals(entry, GameCanvas.menuSelection);
            Phone.press(Phone.UP, entry);
        }

        // Options, Reset Scores: No returns to the options page, Yes empties the table.
        GameState.scores[0] = 500;
        GameState.highScoreNames[0] = "ZED";
        // Entry 3 opens Options (page 2); fire there opens the reset question (page 11), and down
        // then fire answers No.
        Phone.press(Phone.DOWN, 3);
        Phone.press(Phone.FIRE);
        assertEquals(2, GameState.menuPage);
        Phone.press(Phone.FIRE);
        assertEquals(11, GameState.menuPage);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(2, GameState.menuPage);
        assertEquals(500, GameState.scores[0]);
        // Up then fire answers Yes; the next fire reaches the high-score page (7), where the
        // scores are zeros and the first name is A again.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(7, GameState.menuPage);
        assertArrayEquals(new short[] {0, 0, 0, 0, 0}, GameState.scores);
        assertEquals("A", GameState.highScoreNames[0]);
        Phone.press(Phone.FIRE);
        assertEquals(0, GameState.menuPage);

        // Exit: No returns to the menu, Yes saves the settings and closes the MIDlet.
        Phone.press(Phone.DOWN, 3);
        Phone.press(Phone.FIRE);
        assertEquals(5, GameState.menuPage);
        assertEquals(2, GameCanvas.menuSelection);
        Phone.press(Phone.FIRE);
        assertEquals(0, GameState.menuPage);
        assertEquals(5, GameCanvas.menuSelection);
        // Set just before Yes, so the reload below can only find 3 if Exit wrote the settings.
        GameState.unlockedLevels = 3;
        Phone.press(Phone.FIRE);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> !GameCanvas.ready);
        // Lowered again after the MIDlet has closed; Phone.call runs loadSettings on the game
        // object that Phone.canvas still holds.
        GameState.unlockedLevels = 1;
        Phone.call("loadSettings");
        assertEquals(3, GameState.unlockedLevels);
    }
}
