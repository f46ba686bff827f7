import javax.microedition.lcdui.Canvas;
import org.junit.Test;

import static org.junit.Assert.*;

public class WalkTest {

    @Test
    public void cursorMovesViewFollowsAndThePlayerWalksThroughZonesRoundTheObstacle() throws Exception {
        Phone.play(0);
        Phone.noGhosts();
        // The arrows move the cursor 8 px a frame; at the view's edge the view moves with it.
        short x = (Short) Phone.get("cursorX");
        Phone.tapAction(Canvas.LEFT);
        // One tap can span several frames, so the cursor moves some multiple of 8 px.
        int moved = x - (Short) Phone.get("cursorX");
        assertTrue(moved + "", moved > 0 && moved % 8 == 0);
        short view = GameState.viewX;
        // Twenty more taps carry the cursor past the view's left edge, so the view scrolls.
        for (int i = 0; i < 20; i++) Phone.tapAction(Canvas.LEFT);
        assertTrue(GameState.viewX < view);

        // The dark zone stays black and nothing in it can be chosen.
        Phone.cursorTo(400, 100);
        // collisionType 4 marks the dark zone, and 0 marks open floor.
        assertEquals(4, GameState.collisionType);

        // Fire on open floor in another room: the path runs through the zones and the marker shows.
        Phone.cursorTo(200, 300);
        assertEquals(0, GameState.collisionType);
        Phone.tapAction(Canvas.FIRE);
        Phone.frames(3);
        // playerMode is 0 while walking and changes on arrival.
        assertEquals(0, GameState.playerMode);
        // The walk marker is drawn while walking to a goal on the map with nothing chosen.
        assertEquals(-1, GameState.aimTarget);
        assertEquals(200, (short) (Short) Phone.get("goalX"));
        Phone.waitFor(() -> GameState.playerMode != 0);
        // A walk ends within 5 px of its goal, not exactly on it.
        assertEquals(200, GameState.playerX, 5);
        assertEquals(300, GameState.playerY, 5);

        // Across the room with the pillar: the walk goes round its obstacle box, never into it.
        Phone.cursorTo(320, 250);
        Phone.tapAction(Canvas.FIRE);
        Phone.frames(2);
        while (GameState.playerMode == 0) {
            // Pixels strictly between 234 and 278 are the pillar's obstacle box, and this is
            // checked on every frame of the walk.
            assertFalse(GameState.playerX > 234 && GameState.playerX < 278 && GameState.playerY > 234 && GameState.playerY < 278);
            Phone.frames(1);
        }
        assertEquals(320, GameState.playerX, 5);
        assertEquals(250, GameState.playerY, 5);
    }
}
