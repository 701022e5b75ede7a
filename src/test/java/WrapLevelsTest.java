/*
 * Plays the running levels with a small per-frame bot. Each frame, play scans GameScreen.objects
 * for enemies (type 2 or 14) ahead of the runner and presses UP, DOWN or 5, to dodge them or, for
 * a loss, to meet the nearest one. Tests enter levels from the level select reached through
 * Game.newGame or a previous round. They check the won (11) and lost (12) screens, the scores kept
 * in GameCanvas bit fields and the upload dialog SmsSender drives. Each test ends at the level
 * select (17) or the main menu (1).
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/** Levels 1, 8 and 10 (the running levels, type 1), and what every level shares. */
@Order(4)
class WrapLevelsTest {
    /**
     * Character codes of '5', '*' and '#'.
     */
    static final int FIVE = 53, STAR = 42, POUND = 35;

    /** From the level select to play: RIGHT pressed up to the level, then its picture, story and controls. */
    static void enter(int level) throws Exception {
        if (level >= 2) GameCanvas.levelData[level] = 1; // as if "sP_Levels" held it
        while (GameScreen.levelIndex < level) Game.press(Game.RIGHT);
        assertEquals(level, GameScreen.levelIndex);
        // FIRE passes the picture, story and controls screens; up to 600 frames for all three.
        Game.until(9, Game.FIRE, 600);
    }

    /**
     * True if an active enemy (state 0) is on row y from 30 px behind to 170 px ahead of the
     * runner.
     */
    static boolean threat(Actor[] o, Actor r, int y) {
        for (int i = 1; i < GameScreen.objectCount && i < o.length; i++) {
            Actor e = o[i];
            int dx = e.posX - r.posX;
            if ((e.type == 2 || e.type == 14) && e.state == 0 && e.posY == y && dx > -30 && dx < 170) return true;
        }
        return false;
    }

    /**
     * Plays with up/down (and 5) until the level ends: away from what comes along the runner's row,
     * shooting at what breaks when fire is set; or, to lose, into the row of what comes next.
     */
    static int play(boolean avoid, boolean fire) throws Exception {
        int end = Game.frame() + 4000;
        while (Game.state() == 9 && Game.frame() < end) {
            Actor[] o = GameScreen.objects;
            int key = 0;
            // objects can be null between levels, and the runner takes keys only as type 1 in
            // state 0.
            if (o != null && o[0].type == 1 && o[0].state == 0) {
                Actor r = o[0];
                // bottom is the last row's y; for example, top 100, rowHeight 40 and 4 rows give
                // 220.
                int cw = GameScreen.rowHeight, top = GameScreen.rowBaseY, bottom = top + cw * (GameScreen.rowCount - 1);
                int next = Integer.MAX_VALUE;
                for (int i = 1; i < GameScreen.objectCount && i < o.length; i++) {
                    Actor e = o[i];
                    int dx = e.posX - r.posX;
                    // Only active enemies from level with the runner to 170 px ahead count.
                    if ((e.type != 2 && e.type != 14) || e.state != 0 || dx < 0 || dx > 170) continue;
                    if (avoid && e.posY == r.posY) {
                        boolean up = r.posY > top && !threat(o, r, r.posY - cw), down = r.posY < bottom && !threat(o, r, r.posY + cw);
                        // With fire set, a weak enemy (hp under 50) more than 60 px off is shot.
                        // Otherwise UP is chosen if that row is free, or if the row below is
                        // blocked and the runner is not on top; DOWN in every other case.
                        key = fire && e.hp < 50 && dx > 60 ? FIVE : up || !down && r.posY > top ? Game.UP : Game.DOWN;
                    } else if (!avoid && dx < next) {
                        next = dx;
                        // Losing: steps toward the nearest enemy ahead and presses nothing once on
                        // its row.
                        key = e.posY < r.posY ? Game.UP : e.posY > r.posY ? Game.DOWN : 0;
                    }
                }
            }
            // A press takes at least four frames, so the bot decides about every fourth frame
            // while moving.
            if (key != 0) Game.press(key);
            else Game.frames(1);
        }
        return Game.state();
    }

    static int shots() {
        int n = 0;
        // Type 13 objects are shots.
        for (int i = 0; i < GameScreen.objectCount; i++) n += GameScreen.objects[i].type == 13 ? 1 : 0;
        return n;
    }

    static String dialog() {
        // Lines joined with no separator, for comparison with the whole text in messages and
        // statusMessages.
        return String.join("", GameCanvas.wrappedLines);
    }

    @Test
    void level1DodgedToTheEndIsWonAndLostRunningIntoTheCowsAndCars() throws Exception {
        Game.newGame();
        enter(0);
        assertEquals(11, play(true, false));
        assertTrue(GameScreen.lives > 0);
        Game.press(Game.FIRE);
        Game.press(Game.SOFT_LEFT); // the upload dialog closes with the left soft key
        Game.until(17, 0, 100);
        enter(0);
        assertEquals(12, play(false, false));
        assertEquals(0, GameScreen.lives);
        Game.press(Game.FIRE);
        Game.press(Game.SOFT_LEFT);
        Game.until(1, 0, 100);
    }

    /** Also the won and lost screens: best score and total, ranking, Continue, the upload dialog. */
    @Test
    void level8WonKeepsTheScoreAndUploadFailsThenTheClockRunsOut() throws Exception {
        Game.newGame();
        enter(7);
        assertTrue(GameScreen.countdown > 0);
        assertEquals(11, play(true, false));
        int score = GameScreen.score;
        assertTrue(score > 0); // the time left is paid out
        Game.press(Game.FIRE);
        assertEquals(score, GameScreen.getLevelScore(7));
        // The bit field at 12 holds the total of all levels.
        assertEquals(score, GameCanvas.readBitField(12, 4)); // the total: the other levels are 0 in a new game
        // FIRE on the won screen opens the upload dialog (SmsSender state 1).
        assertEquals(1, SmsSender.getState());
        assertEquals(GameCanvas.messages[0], dialog());
        Game.press(Game.SOFT_RIGHT); // send: the stand-in answers unpaid
        Game.waitFor(() -> SmsSender.getState() == 4, 5000);
        assertEquals(GameCanvas.statusMessages[4], dialog());
        Game.press(Game.SOFT_RIGHT);
        Game.until(17, 0, 100);

        enter(7);
        Game.until(12, 0, 4000); // no keys: the runner stops at each rock in its row
        assertEquals(0, GameScreen.countdown);
        assertTrue(GameScreen.lives > 0);
        Game.press(Game.FIRE);
        // After the loss the total is back to 0, and Continue is gone below.
        assertEquals(0, GameCanvas.readBitField(12, 4));
        int[] best = {GameCanvas.readBitField(0, 4), GameCanvas.readBitField(4, 4), GameCanvas.readBitField(8, 4)};
        // The score won earlier is one of the best three, or the third is already higher than it.
        assertTrue(best[0] == score || best[1] == score || best[2] == score || best[2] > score);
        assertEquals(GameCanvas.messages[2], dialog());
        Game.press(Game.SOFT_LEFT);
        Game.until(1, 0, 100);
        Game.press(Game.FIRE); // Start: New game alone, Continue is gone
        assertEquals(1, MenuScreen.menuState[1]);
        Game.press(Game.SOFT_LEFT);
    }

    @Test
    void level10ShotsBreakEnemiesToAWinAndHitsUseUpTheLives() throws Exception {
        Game.newGame();
        enter(9);
        Game.waitFor(() -> shots() == 0, 5000); // the key that left the controls screen may have fired one
        // Six frames held still give one shot.
        Game.hold(FIVE, 6);
        assertEquals(1, shots()); // one shot per press
        assertEquals(11, play(true, true));
        assertTrue(GameScreen.score > 0);
        Game.press(Game.FIRE);
        Game.press(Game.SOFT_LEFT);
        Game.until(17, 0, 100);
        enter(9);
        assertEquals(12, play(false, false));
        assertEquals(0, GameScreen.lives);
        Game.press(Game.FIRE);
        Game.press(Game.SOFT_LEFT);
        Game.until(1, 0, 100);
    }

    @Test
    void inGameMenuPauseAndLeavingTheGame() throws Exception {
        Game.newGame();
        enter(0);
        Game.press(Game.SOFT_LEFT); // the "back to menu?" box: play stops
        // tick stops while the box is up and runs again after the resume.
        int tick = GameScreen.tick;
        Game.frames(5);
        assertEquals(tick, GameScreen.tick);
        Game.press(Game.SOFT_LEFT); // resume
        assertTrue(GameScreen.tick > tick);
        Game.press(STAR);
        assertEquals(1, GameScreen.paused);
        tick = GameScreen.tick;
        Game.frames(5);
        assertEquals(tick, GameScreen.tick);
        Game.press(POUND);
        assertEquals(0, GameScreen.paused);
        Game.display().setCurrent(new Canvas() { // another screen takes over, as a call would
            protected void paint(Graphics g) {
            }
        });
        // hiddenInPlay turns 1 once the canvas loses the screen during play.
        Game.waitFor(() -> GameCanvas.hiddenInPlay == 1, 100); // hidden during play
        Game.display().setCurrent(GameCanvas.instance);
        Game.waitFor(() -> GameScreen.paused == 1, 100); // shown again: the level pauses itself
        Game.press(STAR);
        assertEquals(0, GameScreen.paused);
        Game.press(Game.SOFT_LEFT);
        Game.press(Game.SOFT_RIGHT); // OK: to the menu
        Game.until(1, 0, 100);
    }
}
