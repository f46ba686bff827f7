import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Runs the real PhantomMIDlet in MicroEmulator without a window, with record stores in memory, and
 * presses keys through GameCanvas as the phone does. Surefire gives each test class its own JVM,
 * since the game keeps its state in statics.
 */
public class Phone {

    static GameCanvas canvas;

    static void start() {
        start("memory");
    }

    /** Starts the MIDlet with record stores in memory or in files, and waits for the title menu. */
    static void start(String rms) {
        // A restart in this JVM keeps the statics a new VM would start afresh; the splash counts frameTicks.
        GameCanvas.state = 0;
        GameState.frameTicks = 0;
        // Runs in its own thread since it keeps going while the test runs. The system class loader
        // lets the test share the MIDlet's statics; the screen is 128 by 128.
        new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "--rms", rms,
                "--resizableDevice", "128", "128", "PhantomMIDlet"})).start();
        // The title menu has been drawn with its first entry selected.
        waitFor(() -> GameCanvas.state == 2 && GameCanvas.showUpArrow && GameCanvas.menuSelection == 0);
        canvas = midlet().canvas;
    }

    static PhantomMIDlet midlet() {
        return (PhantomMIDlet) MIDletBridge.getCurrentMIDlet();
    }

    /** Holds the key of a game action until the game thread has taken it, then lets it go. */
    static void press(int action) throws InterruptedException {
        int code = canvas.getKeyCode(action);
        canvas.keyPressed(code);
        // The game thread clears keyStates[action] when it takes the key; this waits up to 200 ms.
        // The 100 ms after release lets a frame see the key let go.
        for (int i = 0; i < 20 && canvas.keyStates[action]; i++) Thread.sleep(10);
        canvas.keyReleased(code);
        Thread.sleep(100);
    }

    static void press(int action, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) press(action);
    }

    /** Starts the MIDlet with every level unlocked, and picks a level from the level list. */
    static void play(int stage) throws Exception {
        start();
        GameState.unlockedLevels = 5;
        press(FIRE);
        press(DOWN, stage);
        press(FIRE);
        waitFor(() -> GameCanvas.state == 1 && GameCanvas.transition == 0 || GameState.inCutscene);
    }

    /** Holds a key until a whole frame of a level has seen it. */
    static void tap(int code) {
        canvas.keyPressed(code);
        frames(2);
        canvas.keyReleased(code);
    }

    static void tapAction(int action) {
        tap(canvas.getKeyCode(action));
    }

    static void frames(int n) {
        // Also returns if frameTicks drops below the start, as on a restart, or if no level is
        // running, so it never waits for frames that cannot come.
        int end = GameState.frameTicks + n;
        waitFor(() -> GameState.frameTicks >= end || GameState.frameTicks < end - n || GameCanvas.state != 1);
    }

    /** Puts the cursor on a point and the view over it, as the arrow keys would. */
    static void cursorTo(int x, int y) throws Exception {
        // The view sits 64 px left of and 56 px above the point, kept at 0 or more: (328, 84)
        // gives (264, 28).
        GameState.viewX = (short) Math.max(0, x - 64);
        GameState.viewY = (short) Math.max(0, y - 56);
        set("cursorX", (short) x);
        set("cursorY", (short) y);
        // Two frames, so collisionType reflects the new cursor.
        frames(2);
    }

    /** Fires at the cursor and waits for the player to stop walking, paging through cutscenes. */
    static void fireAndWalk() throws Exception {
        tapAction(FIRE);
        frames(2);
        // The path search takes the first way it finds, not the shortest: some walks are long.
        long end = System.currentTimeMillis() + 120000;
        do {
            while (GameState.playerMode == 0 || GameState.inCutscene || GameState.scriptRunning) {
                if (GameState.inCutscene) press(FIRE);
                if (System.currentTimeMillis() > end) {
                    fail("still walking at " + GameState.playerX + "," + GameState.playerY + " to " + get("goalX") + "," + get("goalY")
                            + " by " + get("waypointX") + "," + get("waypointY") + ", stage " + GameState.stage + ", mode " + GameState.playerMode
                            + (GameState.scriptRunning ? ", script running" : "") + (GameState.inCutscene ? ", cutscene" : "") + ", step " + get("animationStep") + ", direction " + get("direction"));
                }
                Thread.sleep(20);
            }
            // Two more frames before checking again, since a walk can start a script or a cutscene
            // after the player stops.
            frames(2);
        } while (GameState.playerMode == 0 || GameState.inCutscene || GameState.scriptRunning);
    }

    /** Puts the cursor on a tile object or pickup, fires, and waits until the player has used it. */
    static void use(int x, int y) throws Exception {
        cursorTo(x, y);
        // collisionType 1 means there is something to use there.
        assertEquals("something to use at " + x + "," + y, 1, GameState.collisionType);
        fireAndWalk();
    }

    /** Takes the ghosts out of a test that is not about them: they are gone, as if shot. */
    static void noGhosts() throws Exception {
        for (int[] e : entities()) {
            e[0] = -1;
            // Kind -1 and state 12, the state a shot ghost ends in.
            e[3] = 12;
        }
    }

    /** Parks the game thread on a state no loop runs, so a test can call the rules one at a time. */
    static void freeze() {
        GameCanvas.state = 7;
        try {
            // Gives the frame already running time to finish.
            Thread.sleep(200);
        } catch (InterruptedException e) {
            fail("interrupted");
        }
    }

    /** Calls a private method of GameState, as the game thread does. */
    static Object call(String name, Object... args) throws Exception {
        // Matches on the name and the number of arguments only; static methods are invoked with no
        // instance.
        for (Method m : GameState.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : canvas.game, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object get(String field) throws Exception {
        Field f = GameState.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(canvas.game);
    }

    static void set(String field, Object value) throws Exception {
        Field f = GameState.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(canvas.game, value);
    }

    static int[][] entities() throws Exception {
        return (int[][]) get("entities");
    }

    static void waitFor(BooleanSupplier condition) {
        // Fails after 30 s, polling every 20 ms.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out in state " + GameCanvas.state + ", page " + GameState.menuPage + ", stage " + GameState.stage);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                fail("interrupted");
            }
        }
    }

    static final int UP = Canvas.UP, DOWN = Canvas.DOWN, FIRE = Canvas.FIRE;
}
