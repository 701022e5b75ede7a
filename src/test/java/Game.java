import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the MIDlet once per test JVM in MicroEmulator (Headless, in-process), with the shipped
 * device and .jad, and drives it through the device's own key codes.
 */
final class Game {
    static final int SOFT_LEFT = -21, SOFT_RIGHT = -22, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    private static boolean started;

    static synchronized void start() throws Exception {
        if (started) return;
        started = true;
        Headless.main(new String[] {"--device", "device/southpark.xml", "--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", "southpark.jad", "--logCallLocation", "false", "SouthPark"});
        waitFor(() -> GameCanvas.instance != null && state() == 100, 20000);
        GameCanvas.frameDelay = 5;
    }

    /** Starts the game, answers the music prompt, skips the intro and waits for the main menu. */
    static void toMenu() throws Exception {
        start();
        if (state() == 100) press(SOFT_LEFT);
        waitFor(() -> state() != 100, 5000);
        for (int i = 0; i < 40 && state() == 0; i++) press(FIRE);
        // back from the level select and the text screens
        for (int i = 0; i < 10 && state() != 1; i++) press(SOFT_LEFT);
        waitFor(() -> state() == 1, 5000);
    }

    /** Main menu -> Start -> New game (the last entry, below Continue when it shows) -> level select. */
    static void newGame() throws Exception {
        toMenu();
        press(FIRE);
        press(DOWN);
        if (MenuScreen.menuState[3 + MenuScreen.menuState[2]] != 6) throw new AssertionError("New game not selected");
        press(FIRE);
        until(17, 0, 200);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static int field(String name) {
        try {
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.getInt(name.equals("gameState") ? GameCanvas.instance : null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A private field of the game's object o (a Class for a static one). */
    static Object get(Object o, String name) {
        try {
            Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o instanceof Class ? null : o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int state() {
        return field("gameState");
    }

    static int frame() {
        return field("frameCounter");
    }

    static void frames(int n) throws InterruptedException {
        int end = frame() + n;
        long limit = System.currentTimeMillis() + 10000 + 100L * n;
        while (frame() < end) {
            if (System.currentTimeMillis() > limit) throw new AssertionError("the game stopped drawing");
            Thread.sleep(1);
        }
    }

    /** Holds a key for the given number of frames. */
    static void hold(int key, int n) throws InterruptedException {
        display().keyPressed(key);
        frames(n);
        display().keyReleased(key);
        frames(2);
    }

    static void press(int key) throws InterruptedException {
        hold(key, 2);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(Condition c, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; game state " + state());
            Thread.sleep(2);
        }
    }

    /** Waits for a state, pressing the key each few frames (-1: none). */
    static void until(int wanted, int key, int maxFrames) throws Exception {
        int end = frame() + maxFrames;
        while (state() != wanted) {
            if (frame() > end) throw new AssertionError("state " + state() + " instead of " + wanted);
            if (key != 0) press(key);
            else frames(1);
        }
    }

    static BufferedImage screen() {
        return (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
    }
}
