/*
 * First test in order: boots the game and checks the 240×320 screen and the music prompt (state
 * 100). It turns music on with the right soft key and passes the intro to the main menu. Then it
 * checks cursor moves and opening and closing the Start group.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

@Order(1)
class StartTest {
    @Test
    void musicPromptIntroAndMainMenu() throws Exception {
        Game.start();
        assertEquals(100, Game.state());
        assertEquals(240, GameCanvas.screenWidth);
        assertEquals(320, GameCanvas.screenHeight);
        // Only checks that a frame can be captured at all.
        assertNotNull(Game.screen(() -> true));
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor(() -> Game.state() == 0, 5000);
        assertTrue(GameCanvas.musicEnabled);
        Game.until(1, Game.FIRE, 400);
        // Start, Scores, Help, Credits, Exit
        assertEquals(5, MenuScreen.menuState[1]);
        assertEquals(0, MenuScreen.menuState[2]);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        assertEquals(2, MenuScreen.menuState[2]);
        Game.press(Game.UP);
        Game.press(Game.UP);
        assertEquals(0, MenuScreen.menuState[2]);
        // Start opens its group: New game alone while no game is under way
        Game.press(Game.FIRE);
        assertEquals(1, MenuScreen.menuState[1]);
        assertEquals(6, MenuScreen.menuState[3]);
        Game.press(Game.SOFT_LEFT);
        assertEquals(5, MenuScreen.menuState[1]);
        assertEquals(0, MenuScreen.menuState[2]);
    }
}
