/*
 * Checks how a level ends. lineOfLegs swaps a third leg into a column of legs to complete a line.
 * One test raises the part counts first, so that the match finishes the level and the board moves
 * on to level 2 with fresh counts and a bonus. The other test spends the last move and checks the
 * game-over view and the cleared saved state.
 */
package app.zombie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import framework.core.app.util.Engine;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class LevelTest {

    /**
     * Lays out a column of legs that the swap of slots 59 and 58 completes.
     */
    private static void lineOfLegs(ZombieBoardScreen board) throws Exception {
        // Slots 42, 50 and 59 get kind 4. Moving 59 left to 58 fills rows 5, 6 and 7 of column 2
        // (42/8=5, 50/8=6, 58/8=7).
        Game.arrange(board, new int[] {42, 4, 50, 4, 59, 4});
        Game.tap(board, 59);
        Game.tap(board, 58);
    }

    @Test
    public void aMetGoalRunsTheBannerIntoTheNextLevel() throws Exception {
        ZombieBoardScreen board = Game.start(false);
        synchronized (board) {
            board.type0Count = 5;
            board.type1Count = 5;
            board.type2Count = 5;
            board.type3Count = 5;
            // Legs stay one below the other parts, so the three legs cleared by the swap are what
            // finish the level, as the asserts after show.
            board.type4Count = 4;
        }
        lineOfLegs(board);
        assertTrue(Game.await(board, () -> board.levelComplete));
        assertSame(board, Game.current());
        assertTrue(Game.await(board, () -> board.levelValue == 2));
        assertEquals(10, board.cellTypeGoal);
        assertEquals(0, board.movesMade);
        assertEquals(0, board.type4Count);
        // 19 moves were left, 100 points each
        assertTrue(board.targetScore() >= 1900 + 2 + 4 + 6);
        assertSame(board, Game.current());
    }

    @Test
    public void theLastMoveSpentEndsTheGameInItsViewAndTheAdVariantWhenAdsAreOn() throws Exception {
        ZombieBoardScreen board = Game.start(false);
        board.movesMade = 19;
        // With 19 moves made, this swap spends the last move.
        lineOfLegs(board);
        assertTrue(Game.await(board, () -> Game.current() instanceof Form));
        assertEquals(1, ((Form) Game.current()).size());
        // The game over ran once: no second fade is left behind the view
        assertFalse(board.hasTimers());
        assertEquals("", Engine.getString("game.resume", ""));
        assertNull(Engine.readStore("game_cache"));

        ZombieBoardScreen next = Game.start(false);
        // Ads are switched on after the start, and the game-over view then holds 2 items instead
        // of 1.
        Engine.putString("adson", "on", false);
        next.movesMade = 19;
        lineOfLegs(next);
        assertTrue(Game.await(next, () -> Game.current() instanceof Form));
        assertEquals(2, ((Form) Game.current()).size());
    }
}
