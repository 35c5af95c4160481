import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper. The system side starts the MIDlet in MicroEmulator's windowless mode and runs each
 * test body in a copy of its class that the MIDlet's own class loader loads, so the body shares the
 * game's statics. The game side presses keys with the codes that MainCanvas.getGameAction reads.
 */
public class Emulator {
    /**
     * These codes go straight to keyPressed and keyReleased, so they must stay the ones
     * MainCanvas.getGameAction maps.
     */
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, LEFT_SOFT = -21, RIGHT_SOFT = -22;

    private static ClassLoader midletLoader;

    /** Runs the named method of the test class in the running MIDlet, starting one if none runs. */
    public static void run(Class<?> test, String body) throws Throwable {
        // Exit and restart clear gameCanvas, so a loader whose canvas is null belongs to a stopped
        // MIDlet and a new one is started.
        if (midletLoader == null || canvasOf(midletLoader) == null) {
            start();
        }
        // Loading the class by name through the MIDlet's loader gives a second Class whose statics
        // are the game's; invoking on the test class itself would see its own separate statics.
        Class<?> inGame = midletLoader.loadClass(test.getName());
        try {
            inGame.getMethod(body).invoke(inGame.getDeclaredConstructor().newInstance());
        } catch (InvocationTargetException e) {
            // Unwrapped so that JUnit reports an assertion failure in the body as itself.
            throw e.getCause();
        }
    }

    /** Ends the running MIDlet the way the game does (its loop stops), then starts a new one. */
    public static void restart() throws Exception {
        if (midletLoader != null && canvasOf(midletLoader) != null) {
            Object canvas = canvasOf(midletLoader);
            // Reached by reflection because the canvas class in the MIDlet's loader is not the
            // MainCanvas this class sees.
            java.lang.reflect.Field running = canvas.getClass().getField("running");
            running.setAccessible(true);
            running.setBoolean(canvas, false);
            // Gives the loop up to 5 s to end and clear the canvas.
            for (long end = System.currentTimeMillis() + 5000; canvasOf(midletLoader) != null; Thread.sleep(20)) {
                before(end, "the MIDlet did not stop");
            }
        }
        start();
    }

    private static void start() throws Exception {
        // Only the first start sets user.home, so a started-again MIDlet reads the settings the
        // previous one saved.
        if (midletLoader == null) {
            // The record store lies under user.home: the tests keep theirs apart.
            System.setProperty("user.home", Files.createTempDirectory("avp-home").toString());
        }
        // The test classes go on the app classpath so that the MIDlet's loader can also load the
        // test bodies.
        String testClasses = new File(Emulator.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        Headless.main(new String[] {"--rms", "file", "--appclasspath", testClasses, "AVPMidlet"});
        midletLoader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        // Headless.main can return before gameCanvas is set, so this polls every 20 ms for up to 5
        // s.
        for (long end = System.currentTimeMillis() + 5000; canvasOf(midletLoader) == null; Thread.sleep(20)) {
            before(end, "the MIDlet did not start");
        }
    }

    private static Object canvasOf(ClassLoader loader) throws Exception {
        return loader.loadClass("AVPMidlet").getField("gameCanvas").get(null);
    }

    // ---- game side: these run in the MIDlet's class loader

    static MainCanvas canvas() {
        return AVPMidlet.gameCanvas;
    }

    static GameScreen screen() {
        return AVPMidlet.gameCanvas.gameScreen;
    }

    static Unit player() {
        return screen().player;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A short press; the wait lets the game switch screens before the next key. */
    static void press(int key) {
        canvas().keyPressed(key);
        canvas().keyReleased(key);
        sleep(80);
    }

    static void hold(int key, long ms) {
        canvas().keyPressed(key);
        sleep(ms);
        canvas().keyReleased(key);
        sleep(40);
    }

    /** Holds left or right until the player passes x. */
    static void walkTo(int x) {
        // The direction is fixed once. The loop ends at the first frame past x on that side:
        // walking right it stops at centerX >= x, and walking left at centerX < x. A player
        // already at x steps left.
        int key = x > player().centerX ? RIGHT : LEFT;
        canvas().keyPressed(key);
        for (long end = System.currentTimeMillis() + 3000; (key == RIGHT) == (player().centerX < x); sleep(5)) {
            before(end, "the player did not reach x=" + x + ", stands at " + player().centerX);
        }
        canvas().keyReleased(key);
        sleep(40);
    }

    static void awaitState(int state, long ms) {
        // A null canvas or gameScreen (splash, destroyed MIDlet) counts as not yet in the state.
        for (long end = System.currentTimeMillis() + ms; canvas() == null || canvas().gameScreen == null
                || screen().getState() != state; sleep(10)) {
            before(end, "state " + (canvas() == null || canvas().gameScreen == null ? "none" : "" + screen().getState())
                    + " did not become " + state);
        }
        // The state can change before the new screen has settled.
        sleep(80);
    }

    /** The main menu, from wherever the game is. */
    static void mainMenu() {
        // The menu can be set only once the splash has ended and running is true.
        for (long end = System.currentTimeMillis() + 5000; !canvas().running; sleep(10)) {
            before(end, "the game did not get past its splash");
        }
        // The state is set directly rather than by keys, so this works from any screen.
        screen().setState((byte) 0);
        canvas().requestSwitch(1000);
        sleep(80);
    }

    /** Opens a level's briefing and answers OK, as the level list does, then waits for the map. */
    static void load(int campaign, int level) {
        mainMenu();
        canvas().campaign = campaign;
        canvas().level = level;
        screen().setState((byte) 9);
        press(RIGHT_SOFT);
        awaitState(13, 2000);
        // The level counts as loaded when loadStep reaches 10.
        for (long end = System.currentTimeMillis() + 2000; screen().loadStep < 10; sleep(10)) {
            before(end, "the level did not load");
        }
        sleep(60);
    }

    /** Fails with the message once the deadline has passed. */
    static void before(long end, String message) {
        if (System.currentTimeMillis() > end) {
            fail(message);
        }
    }

    /** Waits for destroyApp, which clears the MIDlet's canvas. */
    static void awaitDestroyed(long ms) {
        for (long end = System.currentTimeMillis() + ms; AVPMidlet.gameCanvas != null; sleep(20)) {
            before(end, "the MIDlet is not destroyed");
        }
    }

    static void assertText(int entry) {
        StringBuffer shown = new StringBuffer();
        for (int i = 0; i < GameScreen.wrappedLines.length; i++) {
            shown.append(GameScreen.wrappedLines[i]);
        }
        // Wrapping moves the spaces and line breaks, so only the words and their order are
        // compared.
        assertEquals(StringTable.strings[entry].replace("\n", "").replace(" ", ""), shown.toString().replace("\n", "").replace(" ", ""));
    }
}
