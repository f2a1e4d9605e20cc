/*
 * Checks swap input on the board. A swap is refused when the two slots are not neighbours or when
 * it makes no line. An accepted swap counts a move and clears its line, whether it comes from two
 * taps or from a press and drag. After a column clear, the cells above fall and the column
 * refills.
 */
package app.zombie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {

    @Test
    public void tapsSwapNeighboursThatMakeALineAndRefuseTheRest() throws Exception {
        ZombieBoardScreen board = Game.start(false);
        // Row 7 reads 4 3 3 2 3 ...; the 3 at slot 51 above the 2 completes it
        Game.arrange(board, new int[] {57, 3, 58, 3, 51, 3});
        int[] before = Game.kinds(board);
        // Slots 0 and 2 are not neighbours. 0 and 1 are neighbours, but their swap makes no line.
        // Tapping 5 twice selects it and then deselects it. None of these may change kinds, moves
        // or the selection.
        Game.tap(board, 0);
        Game.tap(board, 2);
        Game.tap(board, 0);
        Game.tap(board, 1);
        Game.tap(board, 5);
        Game.tap(board, 5);
        assertArrayEquals(before, Game.kinds(board));
        assertEquals(0, board.movesMade);
        assertEquals(-1, board.getSelected());

        Game.tap(board, 51);
        Game.tap(board, 59);
        synchronized (board) {
            assertEquals(3, board.cellAt(59).getKind());
            assertEquals(1, board.movesMade);
        }
        // Slot 60 is the far end of the four-long line, so its going busy shows the whole line was
        // taken.
        assertTrue(Game.await(board, () -> board.cellAt(60).isBusy()));
        Game.settle(board);
        assertTrue(board.type3Count >= 4);
        // Four 3s give 2+4+6+8 = 20 points at least.
        assertTrue(board.targetScore() >= 2 + 4 + 6 + 8);
    }

    @Test
    public void dragSwapsWhileDraggingAndTheReleaseChangesNothingMore() throws Exception {
        ZombieBoardScreen board = Game.start(false);
        Game.arrange(board, new int[] {57, 3, 58, 3, 51, 3});
        Game.press(board, 51);
        Game.drag(board, 59);
        synchronized (board) {
            assertEquals(3, board.cellAt(59).getKind());
            assertEquals(1, board.movesMade);
        }
        assertTrue(Game.await(board, () -> board.cellAt(59).isBusy()));
        Game.release(board, 59);
        Game.settle(board);
        assertEquals(1, board.movesMade);
        assertEquals(-1, board.getSelected());
        // The next taps are taps again: the second one deselects
        Game.tap(board, 0);
        Game.tap(board, 0);
        assertEquals(-1, board.getSelected());
    }

    @Test
    public void aLineLeavesItsColumnFallsAndRefillsAndItsPartsCount() throws Exception {
        ZombieBoardScreen board = Game.start(false);
        // Legs at slots 42 and 50 of column 2; the legs at 59 swapped left complete the column
        Game.arrange(board, new int[] {42, 4, 50, 4, 59, 4});
        Game.tap(board, 59);
        Game.tap(board, 58);
        Game.settle(board);
        // The column's rows 1 to 4 (4 1 3 0) fell three rows
        int[] kinds = Game.kinds(board);
        assertArrayEquals(new int[] {4, 1, 3, 0}, new int[] {kinds[34], kinds[42], kinds[50], kinds[58]});
        for (int i = 0; i < 64; i++) {
            assertFalse(board.cellAt(i).isHidden());
            assertTrue(kinds[i] >= 0 && kinds[i] <= 4);
        }
        assertTrue(board.type4Count >= 3);
        assertTrue(board.targetScore() >= 2 + 4 + 6);
    }
}
