/*
 * Starts a game from the title menu, waits through the loading state 3 into play, and checks stage
 * 0's start values, a 128 × 64 tile map, 79 sprite frames and a first palette of 256 entries. It
 * then puts a pixel value past the palette into the cursor sprite for 60 frames, restores it, and
 * checks that two frames later nothing is left in the draw queue.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class LevelStartTest {

    @Test
    public void levelOneShowsLoadingThenTheMapPlayerCursorAndHud() throws Exception {
        Phone.start();
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameCanvas.state == 3);
        Phone.waitFor(() -> GameCanvas.state == 1 && GameCanvas.transition == 0);
        assertEquals(0, GameState.stage);
        assertEquals(11, GameState.ammo);
        assertEquals(30, GameState.energy);
        assertEquals(336, GameState.playerX);
        assertEquals(112, GameState.playerY);
        assertEquals(128 * 64, Phone.canvas.tileMap.length);
        assertEquals(79, Phone.canvas.spriteFrames.length);
        assertEquals(256, Phone.canvas.PALETTES[0].length);
        assertEquals(0, GameState.collisionType);

        // A sprite that cannot be drawn, a pixel past its palette, costs only the frames it is in.
        byte[] cursor = Phone.canvas.spriteFrames[(Integer) Phone.get("cursorFrame")];
        byte pixel = cursor[5];
        cursor[5] = 100;
        Phone.frames(60);
        cursor[5] = pixel;
        Phone.frames(2);
        // toDrawLen is private to GameCanvas, so it is read by reflection.
        java.lang.reflect.Field queued = GameCanvas.class.getDeclaredField("toDrawLen");
        queued.setAccessible(true);
        // Read while holding the canvas's monitor, so it is not taken in the middle of any code
        // that synchronizes on the canvas.
        synchronized (Phone.canvas) {
            assertEquals(0, queued.getInt(Phone.canvas));
        }
    }
}
