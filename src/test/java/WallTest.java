import java.lang.reflect.Method;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

import static org.junit.Assert.*;

/** The walls beside the doors: a walk goes round them, in Level 1 and in every level's data. */
public class WallTest {

    static Method method(String name, Class<?>... types) throws Exception {
        // The rule methods are private, so they are reached by reflection.
        Method m = GameState.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m;
    }

    @Test
    public void aWalkFromJustInsideADoorDownTheWallLineEndsOnFloorAndThePlayerWalksOn() throws Exception {
        Phone.play(0);
        // A fixed seed makes every random choice repeat from run to run.
        GameState.random = new Random(1);
        // Round through the left rooms into the middle one, by the door at (168, 256).
        Phone.cursorTo(335, 176);
        Phone.tapAction(Canvas.FIRE);
        // x 168 or more with y between 240 and 272 means the player has gone through the door gap.
        Phone.waitFor(() -> GameState.playerX >= 168 && GameState.playerY > 240 && GameState.playerY < 272);

        // Back left of the wall line, below the door gap: no step is on a wall tile.
        Phone.cursorTo(166, 300);
        Phone.tapAction(Canvas.FIRE);
        Phone.frames(2);
        while (GameState.playerMode == 0) {
            short tile = (Short) Phone.call("tileAt", 0, 0, (int) GameState.playerX, (int) GameState.playerY);
            // Tiles below 36 are floor, and 36 and up are wall.
            assertTrue("on a wall at " + GameState.playerX + "," + GameState.playerY, tile < 36);
            Phone.frames(1);
        }
        assertEquals(166, GameState.playerX, 5);
        assertEquals(300, GameState.playerY, 5);

        // The room's ghost does not pin the player there: it walks on to the energy pickup.
        Phone.use(64, 288);
        // Column 3 of object row 3 drops to 0 once the energy pickup is taken.
        assertEquals(0, GameState.objectTable[3][3]);
    }

    @Test
    public void inEveryLevelEachWallPixelOutsideTheDoorGapsLiesInAnObstacleBox() throws Exception {
        Phone.play(0);
        // The game thread is parked, so startLevel and the lookups do not race the game loop.
        Phone.freeze();
        Method tileAt = method("tileAt", int.class, int.class, int.class, int.class);
        Method findZone = method("findZone", int.class, int.class);
        Method findObstacle = method("findObstacle", int.class, int.class, int.class);
        for (byte stage = 0; stage < 5; stage++) {
            GameState.nextStage = stage;
            // startLevel loads the stage set in nextStage, here stages 0 to 4.
            Phone.call("startLevel");
            for (int y = 1; y < Phone.canvas.LEVEL_HEIGHT; y++) {
                for (int x = 1; x < Phone.canvas.LEVEL_WIDTH; x++) {
                    // tileAt needs the game instance, while findZone and findObstacle are static
                    // and take null.
                    if ((Short) tileAt.invoke(Phone.canvas.game, 0, 0, x, y) < 36) continue;
                    int zone = (Integer) findZone.invoke(null, x, y);
                    assertTrue("stage " + stage + ", zone " + zone + ": wall at " + x + "," + y,
                            (Integer) findObstacle.invoke(null, x, y, 0) != -1 || (Integer) findObstacle.invoke(null, x, y, zone) != -1);
                }
            }
        }
    }
}
