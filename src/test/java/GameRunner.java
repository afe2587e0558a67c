import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots the game once per JVM in MicroEmulator's Headless host, the way the phone starts it, and
 * lets a test drive it frame by frame. A test holds the GameConfig lock throughout (see LOCK), so
 * the game's own loop waits while the test plays; it starts and ends on the menu.
 */
class GameRunner {
    /**
     * Key codes as passed straight to canvas.keyPressed and keyReleased.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_KEY = -6;
    static GameConfig canvas;
    static Image screenImage;
    static Graphics screen;

    static final TestRule LOCK = new TestRule() {
        public Statement apply(final Statement base, Description d) {
            return new Statement() {
                public void evaluate() throws Throwable {
                    boot();
                    // The test runs inside the game's own lock, so the game loop cannot run a
                    // frame while the test steps it.
                    synchronized (GameConfig.class) {
                        GameConfig.screenId = GameConfig.SCREEN_MENU;
                        try {
                            base.evaluate();
                        } finally {
                            // This is in finally so a failed test still leaves the next test
                            // starting on the menu.
                            GameConfig.screenId = GameConfig.SCREEN_MENU;
                        }
                    }
                }
            };
        }
    };

    static synchronized void boot() throws Exception {
        // Boots only once per JVM. It is synchronized so two test classes cannot start the
        // emulator twice.
        if (canvas != null) {
            return;
        }
        Headless.main(new String[] {"--usesystemclassloader", "GameMIDlet"});
        // Waits at most 300 × 100 ms = 30 s for the menu. If the menu never shows, it carries on
        // without failing, and the test fails later.
        for (int i = 0; i < 300 && GameConfig.screenId != GameConfig.SCREEN_MENU; i++) {
            Thread.sleep(100);
        }
        canvas = (GameConfig) field(GameConfig.class, "canvas").get(null);
        // An off-screen image the size of the canvas: frames paint here, and pixels reads from it.
        screenImage = Image.createImage(canvas.getWidth(), canvas.getHeight());
        screen = screenImage.getGraphics();
    }

    /** Runs n frames as the game loop does: the frame's logic, then its paint. */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            GameConfig.frame();
            canvas.paint(screen);
        }
    }

    /** Runs frames until the GameCanvas field holds the value; fails after max frames. */
    static void until(String name, int value, int max) {
        for (int i = 0; i < max; i++) {
            if (getInt(name) == value) {
                return;
            }
            frames(1);
        }
        throw new AssertionError(name + " never became " + value + ", it is " + getInt(name));
    }

    /**
     * Lets the phone's event thread deliver what it has queued, such as the hide and show notices
     * of a setCurrent, by letting go of the lock until a call queued after them has run.
     */
    static void deliverEvents() throws InterruptedException {
        // A one-element array, so the anonymous Runnable can set a flag the caller sees.
        final boolean[] done = {false};
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
            public void run() {
                synchronized (GameConfig.class) {
                    done[0] = true;
                    GameConfig.class.notifyAll();
                }
            }
        });
        // The caller must hold the GameConfig.class lock, or wait throws
        // IllegalMonitorStateException. Waiting lets go of the lock so the event thread can run,
        // and the loop guards against spurious wakeups.
        while (!done[0]) {
            GameConfig.class.wait();
        }
    }

    /** Holds the key down for n frames. */
    static void hold(int key, int n) {
        canvas.keyPressed(key);
        frames(n);
        canvas.keyReleased(key);
    }

    /**
     * Pressed and released with no frame between, so the game sees only what its key handlers
     * record.
     */
    static void press(int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    /** Round 1 in play with the freeze power on, so the boss and the enemies hold still. */
    static void playRoundOne() {
        startRoundOne();
        set("powerupMask", 2);
    }

    /** Shows the menu with its cursor on the item. */
    static void menu(int item) {
        GameConfig.screenId = GameConfig.SCREEN_MENU;
        try {
            // menuIndex is read from GameConfig, unlike the GameCanvas fields used by get and set.
            field(GameConfig.class, "menuIndex").setInt(null, item);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** From the menu: new game, skipping the intro, to the call of round 1. */
    static void newGameToRoundCall() {
        menu(0);
        press(FIRE);
        until("currentState", 4, 10);
        // Two presses in the same frame, then up to 300 frames for state 0.
        press(FIRE);
        press(FIRE);
        until("currentState", 0, 300);
    }

    /** From the menu: new game, through the intro to round 1 in play. */
    static void startRoundOne() {
        newGameToRoundCall();
        press(FIRE);
        until("currentState", 1, 10);
        // The fade-in ends with the cursor on the border in move mode 0.
        until("moveMode", 0, 300);
    }

    static Field field(Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Counts the screen's pixels of the colour. */
    static int pixels(int rgb) {
        int[] data = new int[screenImage.getWidth() * screenImage.getHeight()];
        screenImage.getRGB(data, 0, screenImage.getWidth(), 0, 0, screenImage.getWidth(), screenImage.getHeight());
        int count = 0;
        for (int i = 0; i < data.length; i++) {
            // The alpha byte is masked off, so rgb must be given as 0xRRGGBB.
            if ((data[i] & 0xffffff) == rgb) {
                count++;
            }
        }
        return count;
    }

    static Object get(String name) {
        try {
            // Only static fields work: with a null receiver, an instance field throws, and the
            // error comes back wrapped in RuntimeException.
            return field(GameCanvas.class, name).get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** An int field's value; a boolean reads as 1 or 0. */
    static int getInt(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue() ? 1 : 0;
        }
        // Any value that is neither Boolean nor Number throws ClassCastException.
        return ((Number) value).intValue();
    }

    static int[] ints(String name) {
        return (int[]) get(name);
    }

    static void set(String name, Object value) {
        try {
            field(GameCanvas.class, name).set(null, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls a private static method of GameCanvas; int and boolean arguments are unboxed. */
    static Object call(String name, Object... args) {
        for (Method m : GameCanvas.class.getDeclaredMethods()) {
            // Matches by name and argument count only, and the first such method wins. An argument
            // of the wrong type fails in invoke.
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    // Unwraps the call so the game's own exception becomes the cause.
                    throw new RuntimeException(e.getCause());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** Packs a point as the game does: x in the high 16 bits, y in the low. */
    static int pt(int x, int y) {
        // y must be in 0..65535, or its sign bits overwrite x. For example, pt(162, 188) = 162 ×
        // 65536 + 188 = 10617020.
        return x << 16 | y;
    }
}
