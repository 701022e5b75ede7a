/*
 * The ordered tests share one emulator through these helpers. Each wait counts GameCanvas's
 * frameCounter, read by reflection, so timeouts follow the game's own pace. Keys go through hold,
 * which waits for pendingState -1 before and after them. Tests use toMenu or newGame to get to a
 * known place and press/until to move between game states. screen grabs a rendered frame for pixel
 * checks.
 */
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.atomic.AtomicReference;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the MIDlet once per test JVM in MicroEmulator (Headless, in-process), with the shipped
 * device and .jad, and drives it through the device's own key codes. Every wait is for something
 * the game did; its bound counts the game's frames.
 */
final class Game {
    /**
     * Negative codes are the device's soft keys, arrows and fire; tests send digits, star and
     * pound as their character codes ('5' is 53).
     */
    static final int SOFT_LEFT = -21, SOFT_RIGHT = -22, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    private static boolean started;

    /**
     * Synchronized with started, so the emulator is booted only once even when several tests call
     * this.
     */
    static synchronized void start() throws Exception {
        if (started) return;
        started = true;
        Headless.main(new String[] {"--device", "device/southpark.xml", "--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", "southpark.jad", "--logCallLocation", "false", "SouthPark"});
        // Waits up to 2000 frames for the canvas to exist and show the music prompt (100);
        // frameDelay is set only after that.
        waitFor(() -> GameCanvas.instance != null && state() == 100, 2000);
        GameCanvas.frameDelay = 5;
    }

    /**
     * Starts the game and reaches the main menu's top list, cursor on its first entry, from any
     * state a test can leave: the music prompt (music off), the intro, a menu group, the text
     * screens, the level select and its purchase dialog, the picture, story and controls (on to
     * play), play and the in-game menu, the won and game-over screens and their upload dialogs.
     */
    static void toMenu() throws Exception {
        start();
        // At most 100 steps of one key or one frame each; an unknown state that never leads back
        // fails below.
        for (int i = 0; i < 100; i++) {
            int s = state(), sms = SmsSender.getState();
            // top: the main list is open with no group, since menuState[3] is 0 there;
            // menuState[2] is the cursor, which UP moves to entry 0.
            boolean top = s == 1 && MenuScreen.menuState[3] == 0;
            if (top && MenuScreen.menuState[2] == 0) return;
            if (top) press(UP);
            else if (sms == 2) frames(1); // a message on its way
            else if (sms != 0 || s == 100 || s == 1 || s == 3 || s == 7 || s == 24 || s == 17) press(SOFT_LEFT);
            else if (s == 9) press((Boolean) get(GameCanvas.class, "menuActive") ? SOFT_RIGHT : SOFT_LEFT);
            else press(s == 0 || s == 11 || s == 12 ? FIRE : SOFT_RIGHT);
        }
        throw new AssertionError("no way back to the main menu; game state " + state());
    }

    /** Main menu -> Start -> New game (the last entry, below Continue when it shows) -> level select. */
    static void newGame() throws Exception {
        toMenu();
        press(FIRE);
        press(DOWN);
        // Entry ids start at menuState[3], so 3+cursor is the selected one; with Continue shown
        // (5, 6) and the cursor at 1, menuState[4] must be 6.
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
            // Static fields are read with a null target, instance fields from GameCanvas.instance.
            return f.getInt(Modifier.isStatic(f.getModifiers()) ? null : GameCanvas.instance);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A private field of the game's object o (a Class for a static one). */
    static Object get(Object o, String name) {
        try {
            // A Class means a static field of that class; anything else means a field declared on
            // its runtime class, since getDeclaredField does not look at superclasses.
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
        // Wall-clock bound before the game counts as stalled: 10 s plus 100 ms per frame, so one
        // frame gets 10.1 s; the loop polls every millisecond.
        long limit = System.currentTimeMillis() + 10000 + 100L * n;
        while (frame() < end) {
            if (System.currentTimeMillis() > limit) throw new AssertionError("the game stopped drawing");
            Thread.sleep(1);
        }
    }

    /**
     * Holds a key for the given number of frames. No key goes in while a state change the game asked
     * for is still loading: it would land in the new state. After it, waits for the change it asked for.
     */
    static void hold(int key, int n) throws Exception {
        settle();
        display().keyPressed(key);
        frames(n);
        display().keyReleased(key);
        // Leaves two frames after the release before anything else is read or pressed.
        frames(2);
        settle();
    }

    static void press(int key) throws Exception {
        // Every press lasts at least four frames: two held and two after the release.
        hold(key, 2);
    }

    static void settle() throws Exception {
        waitFor(() -> field("pendingState") == -1, 1000);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits until the condition holds, at most the given number of frames. */
    static void waitFor(Condition c, int maxFrames) throws Exception {
        // The condition is checked before any wait, so it returns at once if it already holds; it
        // may run one frame past end.
        int end = frame() + maxFrames;
        while (!c.holds()) {
            if (frame() > end) throw new AssertionError("timed out; game state " + state());
            frames(1);
        }
    }

    /** Waits for a state, pressing the key again only while the game has not moved on (0: none). */
    static void until(int wanted, int key, int maxFrames) throws Exception {
        int end = frame() + maxFrames;
        while (state() != wanted) {
            if (frame() > end) throw new AssertionError("state " + state() + " instead of " + wanted);
            // Each press takes several frames and settles, so the key is sent again only after the
            // game had time to react; key 0 just waits.
            if (key != 0) press(key);
            else frames(1);
        }
    }

    /**
     * A copy of the first frame drawn from now on after which the condition holds, taken on the
     * display's thread as soon as that frame's paint ends.
     */
    static BufferedImage screen(Condition c) throws Exception {
        // Reaches the emulator's display component through the device display's private "context"
        // field.
        DisplayComponent d = ((EmulatorContext) get(DeviceFactory.getDevice().getDeviceDisplay(), "context")).getDisplayComponent();
        AtomicReference<BufferedImage> shot = new AtomicReference<>();
        DisplayRepaintListener l = image -> {
            try {
                // Runs after every paint; once a copy is taken, later paints return at once, so
                // only the first matching frame is kept.
                if (shot.get() != null || !c.holds()) return;
                Image i = ((J2SEMutableImage) image).getImage();
                // Drawn into a new RGB image so the result is separate from the image the display
                // keeps drawing into.
                BufferedImage copy = new BufferedImage(i.getWidth(null), i.getHeight(null), BufferedImage.TYPE_INT_RGB);
                copy.getGraphics().drawImage(i, 0, 0, null);
                shot.set(copy);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        };
        d.addDisplayRepaintListener(l);
        try {
            waitFor(() -> shot.get() != null, 1000);
        } finally {
            // Removed even when waitFor times out, so no listener outlives the call.
            d.removeDisplayRepaintListener(l);
        }
        return shot.get();
    }
}
