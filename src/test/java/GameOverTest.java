/*
 * Sets energy to zero twice on stage 0: from the game-over page (menu page 9, transition 8,
 * selection 3) the first time picks entry 0 and checks a restart with 11 ammo, 30 energy and the
 * start x; the second picks entry 1 and waits for the score page.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class GameOverTest {

    static void dieThenPick(int entry) throws Exception {
        // Ammo is lowered to 3 so the retry's return to 11 shows.
        GameState.ammo = 3;
        GameState.energy = 0;
        Phone.waitFor(() -> GameCanvas.state == 2 && GameState.menuPage == 9);
        assertEquals(8, GameCanvas.transition);
        assertEquals(3, GameCanvas.menuSelection);
        Phone.press(Phone.DOWN, entry);
        Phone.press(Phone.FIRE);
    }

    @Test
    public void retryRestartsTheLevelWithItsAmmoAndFullEnergyQuitShowsTheScorePage() throws Exception {
        Phone.play(0);
        Phone.noGhosts();
        dieThenPick(0);
        Phone.waitFor(() -> GameCanvas.state == 1 && GameCanvas.transition == 0);
        assertEquals(11, GameState.ammo);
        assertEquals(30, GameState.energy);
        assertEquals(336, GameState.playerX);

        dieThenPick(1);
        Phone.waitFor(() -> GameCanvas.state == 10);
    }
}
