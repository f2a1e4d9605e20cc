/*
 * Checks that a paused game, started again, shows the same board and the same counts, and that a
 * game that was lost comes back fresh. counts packs the score, level, moves and the five part
 * counts into one array for comparison.
 */
package app.zombie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ResumeTest {

    private static int[] counts(ZombieBoardScreen board) {
        return new int[] {board.targetScore(), board.levelValue, board.movesMade, board.type0Count,
            board.type1Count, board.type2Count, board.type3Count, board.type4Count};
    }

    @Test
    public void aPausedGameComesBackTheSameAndALostOneDoesNot() throws Exception {
        ZombieBoardScreen board = Game.start(true);
        // Slot 0 gets kind 7, so the saved board holds a piece outside the plain kinds 0 to 4.
        Game.arrange(board, new int[] {42, 4, 50, 4, 59, 4, 0, 7});
        Game.tap(board, 59);
        Game.tap(board, 58);
        Game.settle(board);
        MIDletBridge.getMIDletAccess().pauseApp();
        int[] kinds = Game.kinds(board);
        int[] counts = counts(board);
        assertTrue(counts[0] > 0);

        ZombieBoardScreen resumed = Game.start(true);
        assertNotSame(board, resumed);
        assertArrayEquals(kinds, Game.kinds(resumed));
        assertArrayEquals(counts, counts(resumed));

        resumed.movesMade = 19;
        Game.arrange(resumed, new int[] {42, 4, 50, 4, 59, 4});
        Game.tap(resumed, 59);
        Game.tap(resumed, 58);
        assertTrue(Game.await(resumed, () -> Game.current() instanceof Form));
        ZombieBoardScreen fresh = Game.start(true);
        // Score 0, level 1, and zero moves and part counts.
        assertArrayEquals(new int[] {0, 1, 0, 0, 0, 0, 0, 0}, counts(fresh));
    }
}
