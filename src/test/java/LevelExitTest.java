/*
 * With two levels unlocked, picks stage 1 from the level list, uses an object and then the exit,
 * and checks the score page: menu page 10, one pickup and three levels unlocked. Fire then loads
 * stage 2 with a score of 20. After an exit and a restart from the same temporary files, the
 * unlock count of 3 is read back.
 */
import java.nio.file.Files;
import org.junit.Test;

import static org.junit.Assert.*;

public class LevelExitTest {

    @Test
    public void theExitShowsTheScorePageLoadsTheNextLevelAndUnlocksItForGood() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("phone").toString());
        Phone.start("file");
        GameState.unlockedLevels = 2;
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameCanvas.state == 1 && GameCanvas.transition == 0);
        assertEquals(1, GameState.stage);
        Phone.noGhosts();
        Phone.use(240, 64);
        Phone.use(460, 48);

        Phone.waitFor(() -> GameCanvas.state == 10);
        assertEquals(10, GameState.menuPage);
        assertEquals(1, GameState.pickups);
        assertEquals(3, GameState.unlockedLevels);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameCanvas.state == 1 && GameState.stage == 2);
        assertEquals(20, GameState.score);

        Phone.midlet().exitApp();
        Phone.waitFor(() -> !GameCanvas.ready);
        // Lowered first, so the check after the restart passes only if start reads 3 from the
        // files.
        GameState.unlockedLevels = 1;
        Phone.start("file");
        assertEquals(3, GameState.unlockedLevels);
    }
}
