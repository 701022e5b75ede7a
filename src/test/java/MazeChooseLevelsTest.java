/*
 * Plays the maze levels step by step and the choose level window by window, checking positions,
 * lives, score and phase on the way. play unlocks a level if needed and enters it from a new game.
 * go and kick wait on the walker (objects[0]) and on objectCount, so each move ends before the
 * next begins. leave returns to the main menu, so the next test starts from there. Cells are 24
 * pixels wide, and positions are taken at their centres.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/** Levels 2 and 3 (maze, index 1 and 2) and 4 (choose, index 3), reached from the level select. */
@Order(5)
class MazeChooseLevelsTest {
    /**
     * Character codes of '4' and '5'; KEY4 + c presses '4' for column 0, '5' for column 1 and so
     * on.
     */
    static final int KEY4 = 52, KEY5 = 53;

    /** Main menu -> New game -> level select -> picture, story, controls -> play of the level. */
    static void play(int level) throws Exception {
        // Only indexes from 2 up are marked unlocked here; the first two need no purchase.
        if (level >= 2) GameCanvas.levelData[level] = 1;
        Game.newGame();
        while (GameScreen.levelIndex < level) Game.press(Game.RIGHT);
        assertEquals(level, GameScreen.levelIndex);
        Game.until(9, Game.SOFT_RIGHT, 300);
    }

    /** From the won (11) or lost (12) screen back to the main menu, not sending the score. */
    static void leave() throws Exception {
        Game.press(Game.FIRE);
        Game.until(1, Game.SOFT_LEFT, 200); // 11 -> level select -> menu; 12 -> menu
    }

    static Actor walker() {
        return GameScreen.objects[0];
    }

    /** One short press per cell; each waits for the step, and a pond's stun, to end. */
    static void go(int key, int cells) throws Exception {
        for (int i = 0; i < cells; i++) {
            Game.press(key);
            // States 1 and 5 are the step and the pond stun; the next press waits until the walker
            // is in neither.
            Game.waitFor(() -> walker().state != 1 && walker().state != 5, 2000);
        }
    }

    static void kick() throws Exception {
        int n = GameScreen.objectCount;
        Game.press(KEY5);
        // Done once exactly one object is gone; a kick that removes nothing times out.
        Game.waitFor(() -> GameScreen.objectCount == n - 1, 2000);
    }

    static void cell(int x, int y) {
        // The centre of cell (x, y) is x*24+12; for example, cell (8, 11) is at (204, 276).
        assertEquals(x * 24 + 12, walker().posX);
        assertEquals(y * 24 + 12, walker().posY);
    }

    @Test
    void pondsWonAtTheExitAfterStoppingOnTheIce() throws Exception {
        play(1);
        go(Game.RIGHT, 2);
        go(Game.DOWN, 2);
        go(Game.RIGHT, 2);
        go(Game.UP, 2);
        go(Game.RIGHT, 2);
        go(Game.DOWN, 1);
        go(Game.RIGHT, 1);
        go(Game.DOWN, 2);
        go(Game.LEFT, 1);
        go(Game.DOWN, 2);
        go(Game.RIGHT, 1);
        go(Game.DOWN, 5);
        cell(8, 11);
        assertEquals(15, GameScreen.lives);
        // on the ice the walker slides on by itself; 5 stops it above the exit
        Game.press(Game.LEFT);
        // 96 is the left edge of column 4, so the walker has slid into column 3 or beyond before 5
        // is pressed.
        Game.waitFor(() -> walker().posX < 96, 2000);
        Game.press(KEY5);
        Game.waitFor(() -> walker().state != 1, 2000);
        cell(3, 11);
        go(Game.DOWN, 1);
        // Phase 2 starts once the walker is on the exit.
        assertEquals(2, GameScreen.phase);
        // 2 points per second left
        Game.until(11, 0, 1000);
        assertTrue(GameScreen.score > 0 && GameScreen.score % 2 == 0);
        leave();
    }

    @Test
    void pondsLostWhenTheTimeRunsOut() throws Exception {
        play(1);
        // No keys at all: the countdown runs out while every life is kept.
        Game.until(12, 0, 1000);
        assertEquals(0, GameScreen.countdown);
        assertEquals(15, GameScreen.lives);
        leave();
    }

    @Test
    void underwearWonByKickingTheGnomesToTheExit() throws Exception {
        play(2);
        go(Game.RIGHT, 2);
        assertEquals(20, GameScreen.score);
        go(Game.DOWN, 2);
        go(Game.LEFT, 2);
        assertEquals(40, GameScreen.score);
        // round the gnome through two ponds, to kick it from its right
        go(Game.DOWN, 3);
        go(Game.RIGHT, 2);
        go(Game.UP, 1);
        go(Game.RIGHT, 3);
        // Two ponds on the way cost two of the 15 lives.
        assertEquals(13, GameScreen.lives);
        go(Game.UP, 2);
        go(Game.LEFT, 1);
        cell(5, 3);
        kick();
        go(Game.UP, 2);
        go(Game.RIGHT, 1);
        go(Game.LEFT, 1);
        go(Game.DOWN, 2);
        go(Game.RIGHT, 1);
        go(Game.DOWN, 2);
        kick();
        go(Game.DOWN, 2);
        go(Game.RIGHT, 2);
        go(Game.DOWN, 2);
        kick();
        // Only the walker is left once the three gnomes are kicked out.
        assertEquals(1, GameScreen.objectCount);
        // 20 + 20 + 50 + 50 for the underwear, 30 per gnome
        assertEquals(230, GameScreen.score);
        go(Game.DOWN, 2);
        assertEquals(2, GameScreen.phase);
        Game.until(11, 0, 1000);
        assertTrue(GameScreen.score > 230);
        leave();
    }

    @Test
    void underwearLostInAPondOnTheLastLife() throws Exception {
        play(2);
        // With one life, the first step down into a pond ends the level.
        GameScreen.lives = 1;
        Game.press(Game.DOWN);
        Game.until(12, 0, 200);
        assertEquals(0, GameScreen.lives);
        leave();
    }

    /** Waits for the next open window; false once the level has ended. */
    static boolean nextWindow() throws Exception {
        // && binds before ||, so this waits for an open window in phase 1 or for any later phase.
        Game.waitFor(() -> GameScreen.phase == 1 && GameScreen.acceptInput || GameScreen.phase > 1, 5000);
        return GameScreen.phase == 1;
    }

    /** The column of a target of the wanted kind (right: value >= 0), -1 if none. */
    static int column(boolean right) {
        for (int i = 0; i < GameScreen.objectCount; i++) {
            Actor a = GameScreen.objects[i];
            // Only type 0 objects are targets; their slot is the column and the key offset.
            if (a.type == 0 && (a.target >= 0) == right) return a.slot;
        }
        return -1;
    }

    @Test
    void girlsWonByKissingOnlyTheRightOnes() throws Exception {
        play(3);
        // the first window brings the three blinds (type 10): the right one is drawn over its glass
        BufferedImage window = Game.screen(() -> GameScreen.phase == 1 && GameScreen.acceptInput);
        // The red channel, bits 16 to 23, of pixel (180, 100) in the captured frame.
        assertTrue((window.getRGB(180, 100) >> 16 & 255) > 200);
        int kisses = 0;
        while (nextWindow()) {
            int c = column(true);
            if (c >= 0) {
                Game.press(KEY4 + c);
                kisses++;
            }
            // Waits for the window to close, so one window is never answered twice.
            Game.waitFor(() -> !(GameScreen.phase == 1 && GameScreen.acceptInput), 5000);
        }
        Game.until(11, 0, 100);
        // 150 means all ten answers were fast: 10 × (10 + 5).
        assertEquals(10, kisses);
        assertEquals(15, GameScreen.lives);
        // 10 points each, 5 more for a fast answer
        assertEquals(150, GameScreen.score);
        leave();
    }

    @Test
    void girlsLostByAWrongGirlAndAnEmptyWindow() throws Exception {
        play(3);
        // Two lives: the wrong girl costs one, and the empty window costs the last.
        GameScreen.lives = 2;
        int c;
        do {
            assertTrue(nextWindow());
            c = column(false);
            // The window must stay open while the loop waits a frame at a time for a wrong girl to
            // show.
            if (c < 0) Game.frames(1);
        } while (c < 0);
        Game.press(KEY4 + c);
        assertEquals(1, GameScreen.lives);
        assertTrue(nextWindow());
        c = 0;
        while (columnHolds(c)) c++;
        Game.press(KEY4 + c);
        Game.until(12, 0, 100);
        assertEquals(0, GameScreen.lives);
        leave();
    }

    static boolean columnHolds(int c) {
        for (int i = 0; i < GameScreen.objectCount; i++) {
            if (GameScreen.objects[i].type == 0 && GameScreen.objects[i].slot == c) return true;
        }
        return false;
    }
}
