/*
 * Plays the levels at index 4, 5, 6 and 8 to a win (state 11) and to a loss (state 12), each from
 * a new game. reach unlocks the level and passes the screens before play (9). play then runs a
 * per-frame Move until the state leaves 9 or 3000 frames pass. It checks lives and score and goes
 * back to the main menu. Winning moves read the game's statics to time their keys; losing moves
 * press nothing or the wrong key.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

@Order(6)
class FallingSceneLevelsTest {
    interface Move {
        void at() throws Exception;
    }

    /** New game, the level select up to the level (unlocked as if bought), its picture, story and controls. */
    private static void reach(int level) throws Exception {
        GameCanvas.levelData[level] = 1;
        Game.newGame();
        assertEquals(15, GameScreen.lives);
        while (GameScreen.levelIndex != level) Game.press(GameScreen.levelIndex < level ? Game.RIGHT : Game.LEFT);
        // FIRE on the level select leads to state 18; SOFT_RIGHT then steps on until play (9).
        Game.until(18, Game.FIRE, 100);
        Game.until(9, Game.SOFT_RIGHT, 300);
    }

    /** Plays the level with the move run every frame; it must end in the state given. */
    private static void play(int level, int end, Move move) throws Exception {
        reach(level);
        for (int f = Game.frame() + 3000; Game.state() == 9 && Game.frame() < f; Game.frames(1))
            try {
                move.at();
            } catch (NullPointerException e) {
                // the level unloaded under the move
            }
        assertEquals(end, Game.state());
        // A win keeps all 15 lives; a loss in these levels always leaves none.
        assertEquals(end == 11 ? 15 : 0, GameScreen.lives);
        if (end == 11) assertTrue(GameScreen.score > 0, "scored");
        Game.press(Game.FIRE);
        // A win goes back through the level select (17) to the menu; a loss goes straight to the
        // menu.
        if (end == 11) Game.until(17, Game.SOFT_LEFT, 200);
        Game.until(1, Game.SOFT_LEFT, 200);
    }

    @Test
    void notesWin() throws Exception {
        int[] keys = {'4', '5', '6'};
        play(4, 11, () -> {
            for (int r = 0; r < 3; r++) {
                // Row r keeps an index t at rowStates[7r+5], and rowBuffers holds two ints per
                // entry. Row r's entry t therefore sits at (r*ringSize+t)*2; for example, row 1, t
                // 3 and ringSize 4 give 14. The row's key is pressed only when t differs from
                // rowStates[7r+6], the entry's first value is below 256 and its second, shifted
                // right by 3, is at least 182.
                int t = GameScreen.rowStates[7 * r + 5], at = (r * GameScreen.ringSize + t) * 2;
                if (t != GameScreen.rowStates[7 * r + 6] && GameScreen.rowBuffers[at] < 256
                        && GameScreen.rowBuffers[at + 1] >> 3 >= 182) Game.press(keys[r]);
            }
        });
    }

    @Test
    void notesLose() throws Exception {
        play(4, 12, () -> Game.press('5'));
    }

    @Test
    void flakesLose() throws Exception {
        play(5, 12, () -> {});
    }

    @Test
    void flakesWin() throws Exception {
        play(5, 11, () -> { if (GameScreen.objects[0].posX < 100) Game.press(Game.RIGHT); });
    }

    @Test
    void metersWin() throws Exception {
        play(6, 11, () -> {
            Actor[] o = GameScreen.objects;
            // Objects 2 and 3 take LEFT and RIGHT once in state 2 with meterFill of at least 60;
            // object 1 in state 15 takes '5'.
            for (int i = 2; i < 4; i++) if (o[i].state == 2 && o[i].meterFill >= 60) Game.press(i == 2 ? Game.LEFT : Game.RIGHT);
            if (o[1].state == 15) Game.press('5');
        });
    }

    @Test
    void metersLose() throws Exception {
        play(6, 12, () -> {});
    }

    @Test
    void danceWin() throws Exception {
        play(8, 11, () -> {
            Actor you = GameScreen.objects[0];
            if (you.state == 9) {
                int step = GameScreen.scriptBytes[GameScreen.counter + you.counter];
                // The top bits pick the key and the low 5 bits the frames to hold it. For example,
                // step 67 gives 67>>5 = 2, so '1' is held for 67&31 = 3 frames.
                Game.hold("741".charAt(step >> 5), step & 31);
            }
        });
    }

    @Test
    void danceLose() throws Exception {
        play(8, 12, () -> {});
    }
}
