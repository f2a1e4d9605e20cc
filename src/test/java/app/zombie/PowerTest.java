package app.zombie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PowerTest {

    /**
     * The slots whose cells are destroying, with the given flag.
     */
    private static String destroying(ZombieBoardScreen board, int flag) {
        StringBuffer slots = new StringBuffer();
        synchronized (board) {
            for (int i = 0; i < 64; i++) {
                // State 1 is destroying; the flag tells what cleared the cell, 2 for the gun and 1
                // for the bomb in these tests.
                if (board.cellAt(i).getState() == 1 && board.cellAt(i).getFlag() == flag) {
                    slots.append(i).append(' ');
                }
            }
        }
        return slots.toString().trim();
    }

    @Test
    public void theGunClearsEveryCubeOfTheKindItIsSwappedWith() throws Exception {
        ZombieBoardScreen board = Game.start(false);
        Game.arrange(board, new int[] {27, 5});
        Game.tap(board, 27);
        Game.tap(board, 28);
        // Every left arm (the one from 28 now at 27); the gun, now at 28, goes with them
        assertEquals("0 5 11 17 22 27 34 39 40 45 51 57 62", destroying(board, 2));
        assertEquals(1, board.cellAt(28).getState());
        // Swapping a power piece spends no move.
        assertEquals(0, board.movesMade);
        Game.settle(board);
        // Thirteen cleared cubes at 20 points each gives at least 260.
        assertTrue(board.targetScore() >= 20 * 13);
    }

    @Test
    public void theBombClearsTheBlockAroundIt() throws Exception {
        ZombieBoardScreen board = Game.start(false);
        Game.arrange(board, new int[] {27, 7});
        Game.tap(board, 27);
        Game.tap(board, 28);
        // The bomb, now at 28, and its eight neighbours
        assertEquals("19 20 21 27 28 29 35 36 37", destroying(board, 1));
        assertEquals(0, board.movesMade);
    }

    @Test
    public void theSawSlidesToTheEdgeClearingEachCubeItPasses() throws Exception {
        ZombieBoardScreen board = Game.start(false);
        Game.arrange(board, new int[] {27, 6});
        // Moved left, the saw runs down column 2 from row 3, and leaves at the bottom
        Game.tap(board, 27);
        Game.tap(board, 26);
        assertTrue(Game.await(board, () -> board.cellAt(58).getKind() == 6 && board.cellAt(58).getState() == 1));
        Game.settle(board);
        // Rows 0 to 2 of the column (2 4 1) fell five rows
        int[] kinds = Game.kinds(board);
        assertArrayEquals(new int[] {2, 4, 1}, new int[] {kinds[42], kinds[50], kinds[58]});
        assertEquals(0, board.movesMade);
        // At least four cubes cleared at 20 points each.
        assertTrue(board.targetScore() >= 20 * 4);
    }

    @Test
    public void aZombieCompletedByItsHeadOrBodyBecomesAPowerPiece() throws Exception {
        ZombieBoardScreen board = Game.start(false);
        // Legs at 43, body at 35 with both arms beside it; the head at 26 moves right onto 27
        Game.arrange(board, new int[] {43, 4, 35, 3, 34, 0, 36, 2, 26, 1});
        Game.tap(board, 26);
        Game.tap(board, 27);
        assertTrue(Game.await(board, () -> board.cellAt(35).getState() == 1));
        Game.settle(board);
        // A zombie finished by its head leaves kind 5 at the legs' slot.
        assertEquals(5, board.cellAt(43).getKind());
        assertEquals(0, board.movesMade);
        assertTrue(board.targetScore() >= 1000);
        assertTrue(board.type0Count > 0 && board.type1Count > 0 && board.type2Count > 0
                && board.type3Count > 0 && board.type4Count > 0);
        // Legs at 43 and head at 27; the body at 34 moves right onto 35, beside the right arm at 36
        Game.arrange(board, new int[] {43, 4, 34, 3, 27, 1});
        Game.tap(board, 34);
        Game.tap(board, 35);
        assertTrue(Game.await(board, () -> board.cellAt(35).getState() == 1));
        Game.settle(board);
        // Finished by its body, the zombie leaves kind 7 instead.
        assertEquals(7, board.cellAt(43).getKind());
    }
}
