import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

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
        GameCanvas.state = 0;
        new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "--rms", rms,
                "--resizableDevice", "128", "128", "PhantomMIDlet"})).start();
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
        for (int i = 0; i < 20 && canvas.keyStates[action]; i++) Thread.sleep(10);
        canvas.keyReleased(code);
        Thread.sleep(100);
    }

    static void press(int action, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) press(action);
    }

    /** Calls a private method of GameState without arguments, as the game thread does. */
    static Object call(String name) throws Exception {
        Method m = GameState.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : canvas.game);
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                fail("interrupted");
            }
        }
    }

    static final int UP = Canvas.UP, DOWN = Canvas.DOWN, FIRE = Canvas.FIRE;
}
