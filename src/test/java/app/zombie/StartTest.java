/*
 * Checks that a new board has 64 cells of kinds 0 to 4, with no run of three in any row or column,
 * a score of 0 and level 1.
 */
package app.zombie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void startShowsAFullBoardWithoutLines() throws Exception {
        ZombieBoardScreen board = Game.start(false);
        assertEquals(64, board.cellCount());
        synchronized (board) {
            for (int i = 0; i < 64; i++) {
                int kind = board.cellAt(i).getKind();
                assertTrue("kind " + kind, kind >= 0 && kind <= 4);
                // Both run lengths through cell i stay under 3.
                assertTrue(board.rowCells(i).length < 3 && board.columnCells(i).length < 3);
            }
        }
        assertEquals(0, board.targetScore());
        assertEquals(1, board.levelValue);
    }
}
