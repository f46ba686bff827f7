/*
 * Plays stage 0 with ghosts removed and uses three pickups by their map points, each walked to and
 * taken. The test checks that the object table clears, the pickup count rises, energy and ammo
 * grow, and a taken spot stops reporting a pickup.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class PickupTest {

    @Test
    public void pickupsAreWalkedToTakenAndCountedAndGiveEnergyAndAmmo() throws Exception {
        Phone.play(0);
        Phone.noGhosts();
        Phone.use(80, 48);
        assertEquals(0, GameState.objectTable[0][3]);
        assertEquals(1, GameState.pickups);

        // Energy is set to 10 first, so the rise to 30 shows that this pickup adds 20.
        GameState.energy = 10;
        Phone.use(64, 288);
        assertEquals(30, GameState.energy);

        Phone.use(416, 224);
        assertEquals(22, GameState.ammo);
        assertEquals(3, GameState.pickups);
        // A taken pickup is no longer drawn nor chosen.
        Phone.cursorTo(416, 224);
        assertNotEquals(1, GameState.collisionType);
    }
}
