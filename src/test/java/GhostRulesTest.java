/*
 * Loads stage 0, parks the game thread with Phone.freeze, and then calls GameState's private rules
 * one at a time by reflection on hand-built entity rows. The tests cover a ghost's next state from
 * the player's distance and zone, what one shot does to a ghost and to the boss, where the boss
 * reappears on a doctored tile map, how many entities near the view are collected, and how
 * projectiles fly, stop and reuse slots. Tests that change the map or the entity table put them
 * back in a finally block, because the other tests share them.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** The ghost rules, called one at a time on stage 0's data with the game thread parked. */
public class GhostRulesTest {

    /**
     * The live entity table itself, not a copy of it, so a row assigned here is the row the rules
     * read.
     */
    static int[][] e;

    @BeforeClass
    public static void load() throws Exception {
        Phone.play(0);
        Phone.freeze();
        e = Phone.entities();
        // Only entity 0 is in the active list; the other nine slots hold -1.
        Phone.set("activeIds", new byte[] {0, -1, -1, -1, -1, -1, -1, -1, -1, -1});
    }

    /** Ghost 0 at (gx, gy) in zone 5 in a state, the player at (x, y); one update. */
    static int stateWith(int gx, int gy, int x, int y, int state) throws Exception {
        // Field 0 is the kind (0 for a ghost), fields 1 and 2 the position, field 3 the state and
        // field 9 the zone; every other field is the same on each call, so only the positions and
        // the state decide the result.
        e[0] = new int[] {0, gx, gy, state, 48, 0, 0, 1, 0, 5, 0, 8, 2, 0, 0};
        GameState.playerX = (short) x;
        GameState.playerY = (short) y;
        GameState.scriptRunning = false;
        Phone.call("updateGhosts");
        return e[0][3];
    }

    @Test
    public void aGhostNoticesThePlayerInItsZoneAndChasesOrWaitsAcrossZones() throws Exception {
        // In the same zone the ghost turns to state 2 when the player is 80 px away and to state 4
        // at 20 px. From (200, 256) it turns to 5 at 40 px and to 3 at 80 px through the door.
        // Behind the wall, or far off in another zone, it stays at 0.
        assertEquals("in sight in its zone", 2, stateWith(240, 288, 320, 300, 0));
        assertEquals("near in its zone", 4, stateWith(240, 288, 260, 300, 0));
        assertEquals("near through the door", 5, stateWith(200, 256, 160, 256, 0));
        assertEquals("in sight through the door", 3, stateWith(200, 256, 120, 256, 0));
        assertEquals("out of sight behind the wall", 0, stateWith(200, 300, 150, 300, 0));
        assertEquals("far in another zone", 0, stateWith(240, 288, 80, 80, 0));
    }

    @Test
    public void shotsHurtEachKindByItsOwnRule() throws Exception {
        byte kills = GameState.kills, bonus = GameState.bonuses;
        e[0] = new int[] {0, 240, 288, 1, 48, 0, 0, 1, 0, 0, 0, 8, 2, 0, 0};
        // aimTarget 0 with collisionType 3 makes updateMonsterState treat entity 0 as shot.
        GameState.aimTarget = 0;
        GameState.collisionType = 3;
        Phone.call("updateMonsterState");
        assertEquals("a ghost dies at one shot", 12, e[0][3]);
        assertEquals(kills + 1, GameState.kills);
        assertEquals(bonus + 1, GameState.bonuses);

        // A boss row (kind 2) with 8 in field 11: the first call leaves 4 and state 10, and two
        // more calls end in state 12. kills rises by one more, but bonuses does not.
        e[0] = new int[] {2, 240, 288, 0, 0, 0, 0, 1, 0, 0, 0, 8, 2, 0, 0};
        Phone.call("updateMonsterState");
        assertEquals("the boss loses 4", 4, e[0][11]);
        assertEquals(10, e[0][3]);
        Phone.call("updateMonsterState");
        Phone.call("updateMonsterState");
        assertEquals("and dies once it has none", 12, e[0][3]);
        assertEquals(kills + 2, GameState.kills);
        assertEquals(bonus + 1, GameState.bonuses);
    }

    @Test
    public void theBossComesBackAlongAWayWithFiveOpenTilesOrWhereItVanished() throws Exception {
        // The clone is copied back in the finally block, since the rest of the class runs on the
        // same stage 0 map.
        short[] map = Phone.canvas.tileMap, saved = map.clone();
        int columns = (Short) Phone.get("columns");
        try {
            // Walls all round the player at (200, 200) but for five open tiles of the left probe.
            java.util.Arrays.fill(map, (short) 36);
            // Row 25 covers y 200 to 207; columns 19 to 23 (x 152 to 191) are opened, five tiles
            // just left of the player at x 200.
            for (int x = 152; x < 192; x += 8) map[25 * columns + x / 8] = 0;
            GameState.playerX = 200;
            GameState.playerY = 200;
            // A boss at (100, 100) in state 15; after placeEntityRandomly, field 8 holds the way
            // that was found (1 for the left probe) and the state is 17.
            e[0] = new int[] {2, 100, 100, 15, 0, 0, 0, 1, 0, 0, 0, 8, 2, 0, 0};
            Phone.call("placeEntityRandomly", 0);
            assertEquals("the left probe's way", 1, e[0][8]);
            assertEquals(17, e[0][3]);

            // Walling column 19 again leaves four open tiles, so the boss keeps (100, 100) and
            // still reaches state 17.
            map[25 * columns + 19] = 36;
            e[0] = new int[] {2, 100, 100, 15, 0, 0, 0, 1, 0, 0, 0, 8, 2, 0, 0};
            Phone.call("placeEntityRandomly", 0);
            assertEquals(17, e[0][3]);
            assertEquals(100, e[0][1]);
            assertEquals(100, e[0][2]);
        } finally {
            System.arraycopy(saved, 0, map, 0, map.length);
        }
    }

    @Test
    public void elevenGhostsNearTheViewAreAllKeptAndUpdated() throws Exception {
        // Eleven ghosts 8 px apart, 64 px below the camera's top: all of them must land in
        // activeIds, so ids 0 to 10 fill it and index 11 holds -1.
        int[][] many = new int[11][];
        for (int i = 0; i < many.length; i++) {
            many[i] = new int[] {0, Phone.canvas.cameraX + 8 * i, Phone.canvas.cameraY + 64, 0, 48, 0, 0, 1, 0, 5, 0, 8, 2, 0, 0};
        }
        Phone.set("entities", many);
        try {
            Phone.call("collectVisibleEntities");
            byte[] ids = (byte[]) Phone.get("activeIds");
            assertEquals(10, ids[10]);
            assertEquals(-1, ids[11]);
            Phone.call("updateGhosts");
        } finally {
            // Both fields go back to what load set, because the other tests rely on stage 0's
            // entities and a list holding only entity 0.
            Phone.set("entities", e);
            Phone.set("activeIds", new byte[] {0, -1, -1, -1, -1, -1, -1, -1, -1, -1});
        }
    }

    static int[][] pool() throws Exception {
        return (int[][]) Phone.get("projectiles");
    }

    @Test
    public void projectilesStopAtWallsHitThePlayerAndTheirSlotsAreReused() throws Exception {
        // The pool is reset first, so the single enqueue below must read as a count of 1.
        Phone.call("initQueue");
        GameState.playerX = 300;
        GameState.playerY = 300;
        // Left along y 200 from x 220: the wall at x 168 ends it.
        Phone.call("enqueue", 1, 2, 220 << 8, 200 << 8, -512, 0, 0);
        assertEquals(1, (short) (Short) Phone.get("activeProjectiles"));
        int x = 0;
        for (int i = 0; i < 40 && pool()[0][0] != 0; i++) {
            // Keeps the last x read before the slot was freed, which the assertion puts between
            // the wall at 168 and 190.
            x = pool()[0][2] >> 8;
            Phone.call("updateProjectiles");
        }
        assertEquals(0, pool()[0][0]);
        assertTrue("freed at " + x, x >= 168 && x < 190);

        // Straight at the player: 3 energy and the blink.
        GameState.energy = 30;
        // Starting 30 px above the player and moving down 2 px per update, it reaches the player
        // after about 15 of the 20 updates allowed.
        Phone.call("enqueue", 1, 0, 300 << 8, 270 << 8, 0, 512, 0);
        for (int i = 0; i < 20 && GameState.energy == 30; i++) Phone.call("updateProjectiles");
        assertEquals(27, GameState.energy);
        assertEquals(0, GameState.blinkPhase);

        // Sixteen at most are in flight; a freed slot is the next one used.
        for (int i = 0; i < 20; i++) Phone.call("enqueue", 1, 2, 300 << 8, 100 << 8, 0, 0, 0);
        assertEquals(16, (short) (Short) Phone.get("activeProjectiles"));
    }
}
