/*
 * Checks that using the lock at (328, 84) walks the player to about (316, 96), turns zone 3's
 * field 13 from -1 to 1, and leaves portal 7's third field at -1.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class DoorTest {

    @Test
    public void theLockIsWalkedToAndLightsTheDarkRoomAndEnablesItsTrigger() throws Exception {
        Phone.play(0);
        Phone.noGhosts();
        assertEquals(-1, GameState.zones[3][13]);
        Phone.use(328, 84);
        assertEquals(316, GameState.playerX, 5);
        assertEquals(96, GameState.playerY, 5);
        assertEquals(1, GameState.zones[3][13]);
        assertEquals(-1, GameState.portals[7][2]);
        // The room can now be chosen and walked into.
        Phone.cursorTo(480, 120);
        assertEquals(0, GameState.collisionType);
    }
}
