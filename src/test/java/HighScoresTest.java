/*
 * Starts the MIDlet with record stores in files under a fresh temporary home and opens the
 * high-score page (menu page 7), where the default table holds A to E with zeros. It then saves a
 * table of five names and scores, exits, resets the statics by hand and starts again, checking the
 * saved table is read back.
 */
import java.nio.file.Files;
import org.junit.Test;

import static org.junit.Assert.*;

public class HighScoresTest {

    static void openHighScores() throws Exception {
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        assertEquals(7, GameState.menuPage);
    }

    @Test
    public void showsTheStoredTableAlsoAfterARestart() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("phone").toString());
        Phone.start("file");
        openHighScores();
        assertArrayEquals(new String[] {"A", "B", "C", "D", "E"}, GameState.highScoreNames);
        assertArrayEquals(new short[] {0, 0, 0, 0, 0}, GameState.scores);

        GameState.highScoreNames = new String[] {"ANN", "BOB", "CY", "DI", "ED"};
        GameState.scores = new short[] {900, 700, 500, 300, 100};
        GameState.saveScores();
        Phone.midlet().exitApp();
        Phone.waitFor(() -> !GameCanvas.ready);

        // A restart in this JVM keeps the statics, so they are blanked here; only a reload from
        // the files can bring the saved values back.
        GameState.highScoreNames = new String[] {"A", "B", "C", "D", "E"};
        GameState.scores = new short[5];
        Phone.start("file");
        openHighScores();
        assertArrayEquals(new String[] {"ANN", "BOB", "CY", "DI", "ED"}, GameState.highScoreNames);
        assertArrayEquals(new short[] {900, 700, 500, 300, 100}, GameState.scores);
    }
}
