/*
 * Picks Exit, the fifth main-menu entry, checks that its group's Cancel returns to Exit, then
 * confirms and waits until the emulator no longer runs the SouthPark MIDlet.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

/** Runs last: the MIDlet ends. */
@Order(99)
class ExitTest {
    @Test
    void exitAsksThenEndsTheMidlet() throws Exception {
        Game.toMenu();
        for (int i = 0; i < 4; i++) Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(7, MenuScreen.menuState[3], "OK");
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(4, MenuScreen.menuState[2], "Cancel goes back to Exit");
        Game.press(Game.FIRE);
        // A raw key event: press would wait for frames that the ended MIDlet never draws.
        Game.display().keyPressed(Game.FIRE);
        Game.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof SouthPark), 5000);
    }
}
