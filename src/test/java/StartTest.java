/*
 * Boots the headless emulator on its own thread, with an in-memory record store. The test waits
 * for state 5, the splash, and for frameTicks to climb more than ten past its first value, then
 * for state 2, the title menu. It then checks the first selection, both arrows, and the loaded
 * labels.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class StartTest {

    @Test
    public void splashBarFillsThenTitleMenuShows() {
        new Thread(() -> org.microemu.app.Headless.main(new String[] {"--usesystemclassloader",
                "--rms", "memory", "PhantomMIDlet"})).start();
        Phone.waitFor(() -> GameCanvas.state == 5 && GameState.frameTicks > 0);
        int first = GameState.frameTicks;
        // A rise of more than ten ticks shows the splash is still animating, not stuck on one
        // frame.
        Phone.waitFor(() -> GameCanvas.state == 5 && GameState.frameTicks > first + 10);
        Phone.waitFor(() -> GameCanvas.state == 2);
        assertEquals(0, GameState.menuPage);
        assertEquals(0, GameCanvas.menuSelection);
        assertTrue(GameCanvas.showUpArrow && GameCanvas.showDownArrow);
        assertEquals("Play", GameState.labels[0]);
        // All 93 labels are loaded when the menu shows, and label 0 is the first menu entry.
        assertEquals(93, GameState.labels.length);
    }
}
