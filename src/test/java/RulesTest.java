/*
 * Calls the level's private rules by reflection on stage 0's data, with the ghosts gone and the
 * game thread frozen so that no frame runs between calls. The tests cover zone lookup, the zone
 * path search and its step-by-step walk, portal triggers, the pickup choice per stage, and the
 * unlock on the exit. Tests that change the zones or portals put them back in a finally block.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** The rules the level jobs rest on, called one at a time on stage 0's data with the game thread parked. */
public class RulesTest {

    /**
     * Freezing after play lets each test call planPath or checkTriggers itself, without the game
     * loop moving the player at the same time.
     */
    @BeforeClass
    public static void load() throws Exception {
        Phone.play(0);
        Phone.noGhosts();
        Phone.freeze();
    }

    /**
     * Wraps findZone, which gives the index of the zone holding a point, or -1 when no zone holds
     * it.
     */
    static int zone(int x, int y) throws Exception {
        return (Integer) Phone.call("findZone", x, y);
    }

    @Test
    public void zoneLookupSkipsTheHolderTakesTheFirstOnASharedEdgeAndMissesOutside() throws Exception {
        // Zone 0 is never returned, even though the point lies in it.
        assertEquals(1, zone(100, 100));
        // x = 168 lies on the edge shared by zones 1 and 2, and goes to the lower index, 1; one
        // pixel further, at 169, gives 2.
        assertEquals(1, zone(168, 100));
        assertEquals(2, zone(169, 100));
        assertEquals(9, zone(1100, 600));
        assertEquals(-1, zone(-100, 100));
    }

    /** Starts a walk from (80, 100) in zone 1 to (900, 450) in zone 9 with one step of it. */
    static short[] walkOneStep() throws Exception {
        GameState.playerX = 80;
        GameState.playerY = 100;
        Phone.set("goalX", (short) 900);
        Phone.set("goalY", (short) 450);
        Phone.set("goalNode", 9);
        Phone.set("pathFound", false);
        Phone.set("depth", (byte) 0);
        Phone.set("hopIndex", (byte) 0);
        short[] path = (short[]) Phone.get("pathNodes");
        java.util.Arrays.fill(path, (short) -1);
        for (short[] b : (short[][]) Phone.get("branchCounts")) java.util.Arrays.fill(b, (short) -1);
        Phone.call("planPath");
        return path;
    }

    @Test
    public void thePathSearchCrossesZonesAndTheWalkReachesTheGoal() throws Exception {
        short[] path = walkOneStep();
        assertEquals(1, path[0]);
        // depth is the index of the last path slot, so path[depth] must be the goal zone.
        int depth = (Byte) Phone.get("depth");
        assertEquals(9, path[depth]);
        for (int i = 0; i < depth; i++) {
            // Each pair of consecutive zones in the path must share an edge: one zone's side
            // coordinate equals the opposite side of the other.
            short[] a = GameState.zones[path[i]], b = GameState.zones[path[i + 1]];
            assertTrue("zones " + path[i] + " and " + path[i + 1] + " touch",
                    a[0] == b[2] || a[2] == b[0] || a[1] == b[3] || a[3] == b[1]);
            // No step of the path enters zone 3.
            assertNotEquals(3, path[i + 1]);
        }
        // Each further planPath call takes one step; up to 3000 are allowed until the player is
        // within 3 px of (900, 450).
        for (int i = 0; i < 3000 && (Math.abs(GameState.playerX - 900) > 3 || Math.abs(GameState.playerY - 450) > 3); i++) {
            Phone.call("planPath");
        }
        assertEquals(900, GameState.playerX, 3);
        assertEquals(450, GameState.playerY, 3);
    }

    @Test(timeout = 20000)
    public void aWalkToAZoneNoWayReachesEndsWhereThePlayerStands() throws Exception {
        // Zones 6 and 8, the only ways into zone 9, stop the search.
        short[][] zones = GameState.zones;
        // Setting slot 12 to 1 on zones 6 and 8 bars the search from them, which leaves zone 9
        // unreachable.
        zones[6][12] = 1;
        zones[8][12] = 1;
        try {
            GameState.playerMode = 0;
            walkOneStep();
            // When no path is found, mode 2 is set and the goal collapses onto the player's own
            // point, (80, 100).
            assertEquals(2, GameState.playerMode);
            assertEquals(80, GameState.playerX);
            assertEquals(80, (short) (Short) Phone.get("goalX"));
            assertEquals(100, (short) (Short) Phone.get("goalY"));
        } finally {
            zones[6][12] = 0;
            zones[8][12] = 0;
        }
    }

    /** Stands the player at the centre of a pickup's portal with its object chosen, and checks triggers. */
    static void bring(int portal, int object, int off) throws Exception {
        // The centre is the midpoint of the corners (p[3], p[4]) and (p[5], p[6]) scaled by 8,
        // since (a + b) / 2 * 8 = (a + b) * 4.
        short[] p = GameState.portals[portal];
        int x = (p[3] + p[5]) * 4, y = (p[4] + p[6]) * 4;
        GameState.aimTarget = (byte) object;
        Phone.set("goalX", (short) x);
        Phone.set("goalY", (short) y);
        // off moves the player right of the goal, to test how close the player must stand for a
        // trigger to fire.
        GameState.playerX = (short) (x + off);
        GameState.playerY = (short) y;
        Phone.call("checkTriggers");
    }

    @Test
    public void stageZeroPortalsFireInOrderAndTheExitUnlocksTheNextLevel() throws Exception {
        // Portal 4 stays unfired here because slot 0 is still 0, so its turn has not come.
        bring(4, 1, 0);
        assertEquals("4 starts disabled", 0, GameState.portals[4][0]);
        // Standing 6 px from the goal is too far, so portal 5 does not fire.
        bring(5, 0, 6);
        assertEquals("too far from the walk goal", 0, GameState.portals[5][0]);
        bring(5, 0, 0);
        assertEquals(1, GameState.portals[5][0]);
        assertEquals(0, GameState.objectTable[0][3]);
        assertEquals(1, GameState.portals[2][0]);
        // Firing portal 5 clears object 0 and enables portal 2, and sets portal 4's slot 2 to -1,
        // after which portal 4 can fire.
        assertEquals(-1, GameState.portals[4][2]);
        bring(4, 1, 0);
        assertEquals(1, GameState.portals[4][0]);
        assertEquals(1, GameState.portals[12][2]);
        // Reset to 1 so that the rise to 2 below can only come from the exit firing.
        GameState.unlockedLevels = 1;
        bring(10, 2, 0);
        assertEquals(-1, GameState.portals[12][2]);
        assertEquals("the exit fires once enabled", 1, GameState.portals[12][0]);
        assertEquals(0, GameState.levelEnd);
        assertEquals(1, GameState.nextStage);
        assertEquals(2, GameState.unlockedLevels);
    }

    @Test
    public void choosingAPickupEnablesThePortalOfItsStage() throws Exception {
        byte stage = GameState.stage;
        // Each row is cloned, so the changes made per stage can be undone by swapping the array
        // back in.
        short[][] saved = new short[GameState.portals.length][];
        for (int i = 0; i < saved.length; i++) saved[i] = GameState.portals[i].clone();
        try {
            // Each rule is {stage, portal that must have fired, portal whose slot 2 the pickup
            // choice clears}. Stage 1 ties portal 0 to portal 8, and stage 2 ties portal 9 to
            // portal 10.
            for (int[] rule : new int[][] {{1, 0, 8}, {2, 9, 10}}) {
                GameState.stage = (byte) rule[0];
                GameState.portals[rule[2]][2] = 1;
                GameState.portals[rule[1]][0] = 0;
                choosePickup();
                assertEquals(1, GameState.portals[rule[2]][2]);
                GameState.portals[rule[1]][0] = 1;
                choosePickup();
                assertEquals("stage " + rule[0], -1, GameState.portals[rule[2]][2]);
            }
        } finally {
            GameState.stage = stage;
            GameState.portals = saved;
        }
    }

    static void choosePickup() throws Exception {
        // Fakes a chosen pickup: collision type 1, no touched object, pickup 3 touched, and key
        // state 8 held for exactly one updatePlayer call.
        GameState.collisionType = 1;
        Phone.set("touchedObject", (byte) -1);
        Phone.set("touchedPickup", (byte) 3);
        Phone.canvas.keyStates[8] = true;
        Phone.call("updatePlayer");
        Phone.canvas.keyStates[8] = false;
    }
}
