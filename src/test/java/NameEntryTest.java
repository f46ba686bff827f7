/*
 * Stores a score table of 90, 30, 10, 0 and 0, plays stage 0, uses one object worth 20 points, and
 * quits from the pause menu. After the score page a Form asks for a name. Saving ZED through the
 * MIDlet's save command puts it third, moves C and D down and drops E, and opens the high-score
 * page. A restart from the same files still holds the entry.
 */
import java.nio.file.Files;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import com.nokia.mid.ui.FullCanvas;
import org.junit.Test;

import static org.junit.Assert.*;

public class NameEntryTest {

    @Test
    public void aRankingScoreAsksForANameThatIsSavedInRankOrderAndKept() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("phone").toString());
        Phone.start("file");
        GameState.scores = new short[] {90, 30, 10, 0, 0};
        GameState.saveScores();
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameCanvas.state == 1 && GameCanvas.transition == 0);
        Phone.noGhosts();
        Phone.use(80, 48);

        // Quit from pause: the score page, then the name form for 20 points, third place.
        Phone.tap(FullCanvas.KEY_SOFTKEY1);
        Phone.waitFor(() -> GameCanvas.state == 2);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameCanvas.state == 10);
        Phone.press(Phone.FIRE);
        PhantomMIDlet midlet = Phone.midlet();
        // The name Form comes up on the MIDlet's Display, so the test waits for it there and then
        // sets the field and sends the save command itself.
        Phone.waitFor(() -> Display.getDisplay(midlet).getCurrent() instanceof Form);
        midlet.nameField.setString("ZED");
        midlet.commandAction(midlet.saveCommand, Display.getDisplay(midlet).getCurrent());
        assertEquals(7, GameState.menuPage);
        assertArrayEquals(new String[] {"A", "B", "ZED", "C", "D"}, GameState.highScoreNames);
        assertArrayEquals(new short[] {90, 30, 20, 10, 0}, GameState.scores);

        midlet.exitApp();
        Phone.waitFor(() -> !GameCanvas.ready);
        Phone.start("file");
        assertEquals("ZED", GameState.highScoreNames[2]);
        assertEquals(20, GameState.scores[2]);
    }
}
