/*
 * Tests the main menu's groups and text screens, the saved scores, the level select and the SMS
 * purchase of a locked level. Each test starts from Game.toMenu, through open or Game.newGame, and
 * ends back on the main menu (state 1). Some tests write saved state directly through
 * writeBitField, levelData, menuData and the level record. They restore it afterwards, so later
 * ordered tests find the save as it was.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

@Order(2)
class MenuTest {
    /** From the main menu, moves the cursor down n entries and fires. */
    static void open(int n) throws Exception {
        Game.toMenu();
        for (int i = 0; i < n; i++) Game.press(Game.DOWN);
        Game.press(Game.FIRE);
    }

    static ScrollText screen() {
        return (ScrollText) Game.get(GameCanvas.instance, "textScreen");
    }

    @Test
    void helpScrollsAndCreditsReturn() throws Exception {
        open(2);
        Game.until(7, 0, 50);
        // Six frames held down move the help text past its first line.
        Game.hold(Game.DOWN, 6);
        assertTrue((Integer) Game.get(screen(), "topLine") > 0, "help scrolled");
        Game.press(Game.SOFT_LEFT);
        Game.until(1, 0, 50);
        open(3);
        Game.until(24, 0, 50);
        Game.hold(Game.DOWN, 30);
        assertTrue(Arrays.asList((String[]) Game.get(screen(), "window")).contains("L. Mercier"), "last name scrolled into view");
        Game.press(Game.SOFT_LEFT);
        Game.until(1, 0, 50);
    }

    @Test
    void scoresShowTheSavedTopThree() throws Exception {
        Game.toMenu();
        // The bit fields at 0, 4 and 8 are the top three scores, also read back as such in
        // WrapLevelsTest; the screen shows them on every fourth line.
        GameCanvas.writeBitField(0, 4, 900);
        GameCanvas.writeBitField(4, 4, 500);
        GameCanvas.writeBitField(8, 4, 70);
        open(1);
        Game.until(3, 0, 50);
        String[] lines = (String[]) Game.get(screen(), "lines");
        assertTrue(lines[3].endsWith(" 900") && lines[7].endsWith(" 500") && lines[11].endsWith(" 70"));
        Game.press(Game.SOFT_LEFT);
        Game.until(1, 0, 50);
    }

    /** No game under way: the menu is built anew on the way back from help, Continue hidden. */
    static void noGameUnderWay() throws Exception {
        // Clears the flag at bit field 161; passing through help then rebuilds the menu from it.
        GameCanvas.writeBitField(161, 1, 0);
        open(2);
        Game.until(7, 0, 50);
        Game.press(Game.SOFT_LEFT);
        Game.until(1, 0, 50);
    }

    @Test
    void goingBackIntoAGroupSkipsItsHiddenEntries() throws Exception {
        noGameUnderWay();
        Game.press(Game.FIRE);
        assertEquals(1, MenuScreen.menuState[1]);
        // Menu entries are 8 bytes each, so New game (6) keeps its back link at 6*8+1 = 49; the
        // finally below restores it.
        byte back = MenuScreen.menuData[6 * 8 + 1];
        MenuScreen.menuData[6 * 8 + 1] = 6; // New game goes back to itself, behind the hidden Continue
        try {
            Game.press(Game.SOFT_LEFT);
            // The cursor lands on 0, not on the hidden Continue.
            assertEquals(0, MenuScreen.menuState[2]);
            Game.press(Game.FIRE);
            Game.until(17, 0, 100);
        } finally {
            MenuScreen.menuData[6 * 8 + 1] = back;
        }
        Game.press(Game.SOFT_LEFT);
        Game.until(1, 0, 50);
    }

    @Test
    void newGameAndContinue() throws Exception {
        noGameUnderWay();
        Game.press(Game.FIRE);
        assertEquals(1, MenuScreen.menuState[1], "no Continue before a game");
        Game.press(Game.SOFT_LEFT);
        Game.press(Game.UP);
        Game.newGame();
        assertEquals(15, GameScreen.lives);
        assertEquals(0, GameScreen.levelIndex);
        Game.press(Game.SOFT_LEFT);
        Game.until(1, 0, 50);
        open(0);
        // Two entries once a game was started: Continue and New game.
        assertEquals(2, MenuScreen.menuState[1]);
        assertEquals(5, MenuScreen.menuState[3], "Continue shown first");
        Game.press(Game.FIRE);
        Game.until(17, 0, 100);
        Game.press(Game.SOFT_LEFT);
        Game.until(1, 0, 50);
    }

    @Test
    void levelSelectChangesLevelAndStartsAnUnlockedOne() throws Exception {
        Game.newGame();
        // Holding RIGHT for three frames is enough to move the level select on.
        Game.hold(Game.RIGHT, 3);
        assertTrue(GameScreen.levelIndex > 0);
        while (GameScreen.levelIndex > 0) Game.press(Game.LEFT);
        selectTakesKeys();
        assertEquals(0, GameScreen.levelIndex);
        Game.press(Game.FIRE);
        Game.until(18, 0, 50);
        Game.press(Game.SOFT_RIGHT);
        Game.until(22, 0, 50);
        Game.press(Game.SOFT_RIGHT);
        Game.until(23, 0, 50);
        Game.press(Game.SOFT_RIGHT);
        Game.until(9, 0, 100);
        // the in-game menu: OK goes back to the main menu
        Game.press(Game.SOFT_LEFT);
        Game.press(Game.SOFT_RIGHT);
        Game.until(1, 0, 50);
        // Clears the game-under-way flag again, so later tests see Start with New game alone.
        GameCanvas.writeBitField(161, 1, 0);
    }

    /** Waits until the level select takes keys again: its camera has come near the chosen level. */
    static void selectTakesKeys() throws Exception {
        // Bound of 100 frames; keys are taken once cameraSlide is within 32 of zero.
        Game.waitFor(() -> Math.abs(GameScreen.cameraSlide) < 32, 100);
    }

    /** Selects level 3 (index 2), locked on a first run, and confirms the purchase. */
    static void buyLevel3() throws Exception {
        Game.newGame();
        while (GameScreen.levelIndex < 2) Game.press(Game.RIGHT);
        selectTakesKeys();
        assertEquals(0, GameCanvas.levelData[2]);
        Game.press(Game.FIRE);
        assertEquals(1, SmsSender.getState(), "purchase dialog");
        Game.press(Game.RIGHT);
        // RIGHT in the dialog leaves the level alone; SOFT_RIGHT sends and states 3 and up are
        // answers: 3 paid, 4 unpaid.
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor(() -> SmsSender.getState() >= 3, 15000);
    }

    @Test
    void lockedLevelPurchase() throws Exception {
        buyLevel3();
        assertEquals(4, SmsSender.getState(), "the stand-in answers unpaid");
        assertEquals(2, GameScreen.levelIndex, "arrows are ignored while the dialog is open");
        Game.press(Game.SOFT_RIGHT);
        assertEquals(0, SmsSender.getState());
        assertEquals(0, GameCanvas.levelData[2], "still locked");
        assertEquals(17, Game.state());
        Game.press(Game.FIRE);
        Game.press(Game.SOFT_LEFT);
        assertEquals(0, SmsSender.getState(), "left soft key closes without sending");
        // Reset in finally, so a failure leaves payments refused for later tests.
        org.microemu.cldc.sms.Connection.acceptPayments = true;
        try {
            buyLevel3();
        } finally {
            org.microemu.cldc.sms.Connection.acceptPayments = false;
        }
        assertEquals(3, SmsSender.getState());
        Game.press(Game.SOFT_RIGHT);
        assertEquals(1, GameCanvas.levelData[2]);
        // Locked again both in memory and in the saved "sP_Levels" record.
        GameCanvas.levelData[2] = 0;
        GameCanvas.writeRecord("sP_Levels", GameCanvas.levelData);
        Game.press(Game.SOFT_LEFT);
        Game.until(1, 0, 50);
    }
}
