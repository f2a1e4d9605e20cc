/*
 * Drives a board of GridCell objects in row-major slots, slot i at column i % COLUMNS and row i /
 * COLUMNS, with a background thread that calls updateGame under the canvas lock and then repaints.
 * Cells move through numbered states: setCellState sets one and notifies the cell, each frame
 * finishes states through handleInput and onEvent, and state 1 destroys a cell so that refill can
 * shift its column down. Pointer events find the cell under the finger and report presses, drags
 * and swaps through the onCell hooks that subclasses override. saveBoard and restoreBoard
 * round-trip score, level, cell size and every cell through one record store.
 */
package engine;

import framework.core.app.util.Engine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A full-screen board of cells, COLUMNS wide, that runs the game loop: each 50 ms frame ticks the
 * timers, steps the busy cells, refills the removed ones and repaints. Frames, painting and pointer
 * events hold the canvas's lock, so they never run at the same time.
 */
public abstract class GridCanvas extends Canvas implements Runnable {
    /**
     * All slot arithmetic divides by this width, so createGrid must be given cols equal to it for
     * neighbours and pixel positions to line up.
     */
    public static final int COLUMNS = 8;
    private static final String STORE = "game_cache";
    /**
     * Parallel arrays: index k of the names, sizes and colours describes one number font, as
     * setNumberFont pairs them.
     */
    private static final String[] FONT_NAMES = {"num", "numf", "small", "green"};
    private static final int[] FONT_SIZES = {Font.SIZE_LARGE, Font.SIZE_LARGE, Font.SIZE_SMALL, Font.SIZE_LARGE};
    private static final int[] FONT_COLORS = {0xFFFFFF, 0x808080, 0xFFFFFF, 0x66FF33};
    /**
     * Static, so the picked font and colour are shared by every canvas; the default font in white
     * until setNumberFont is called.
     */
    private static Font numberFont = Font.getDefaultFont();
    private static int numberColor = 0xFFFFFF;

    /**
     * Not set here; cellX, cellY and cellUnder measure from the board's top-left corner, and
     * drawBoard clips painting to the whole rectangle.
     */
    public int boardX;
    public int boardY;
    public int boardW;
    public int boardH;
    public int cellWidth;
    public int cellHeight;
    /**
     * Null until createGrid or readState; the loop, painting and pointer handlers skip their work
     * while it is null. swapCells and refill move cell objects between slots and keep each cell's
     * index in step with its slot.
     */
    private GridCell[] cells;
    private final Vector timers = new Vector();
    private int score;
    private int level;
    /**
     * Slot under the last press, or -1 when it missed the board; release compares against it to
     * tell a swap from a tap.
     */
    private int pressedIndex = -1;
    private boolean inputBlocked;
    /**
     * The thread checks itself against this on each pass, so clearing or replacing it ends that
     * thread; volatile makes the change visible to the loop thread.
     */
    private volatile Thread loop;

    protected GridCanvas() {
        setFullScreenMode(true);
        // Published to Engine, whose resetClip restores the clip to this full-screen size.
        Engine.screenWidth = getWidth();
        Engine.screenHeight = getHeight();
    }

    public abstract GridCell createCell();

    private GridCell newCell(int index) {
        GridCell cell = createCell();
        // The cell needs its grid and slot before reset or readState runs; readState reads the
        // index back from the stream as well.
        cell.grid = this;
        cell.index = index;
        return cell;
    }

    public final void createGrid(int cols, int rows, int cellSize) {
        cellWidth = cellSize;
        cellHeight = cellSize;
        // For 8 columns and 8 rows this gives 64 slots, with slot 9 at column 1, row 1.
        cells = new GridCell[cols * rows];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = newCell(i);
            cells[i].reset();
        }
    }

    public final GridCell cellAt(int i) {
        // Out-of-range slots give null, which is what makes upOf and downOf null at the top and
        // bottom rows.
        return i >= 0 && i < cells.length ? cells[i] : null;
    }

    public final int cellCount() {
        return cells.length;
    }

    public final int cellX(int i) {
        // For example, boardX 10, cellWidth 40 and slot 11 give 10 + 3 * 40 = 130.
        return boardX + i % COLUMNS * cellWidth;
    }

    public final int cellY(int i) {
        return boardY + i / COLUMNS * cellHeight;
    }

    public final GridCell rightOf(int i) {
        // The column test stops rows from wrapping: slot 7 has no right neighbour even though slot
        // 8 exists.
        return i % COLUMNS < COLUMNS - 1 ? cellAt(i + 1) : null;
    }

    public final GridCell leftOf(int i) {
        return i % COLUMNS > 0 ? cellAt(i - 1) : null;
    }

    public final GridCell upOf(int i) {
        return cellAt(i - COLUMNS);
    }

    public final GridCell downOf(int i) {
        return cellAt(i + COLUMNS);
    }

    public final int[] rowCells(int i) {
        return lineCells(i, 1);
    }

    public final int[] columnCells(int i) {
        return lineCells(i, COLUMNS);
    }

    private GridCell next(int i, int step) {
        if (step == 1) {
            return rightOf(i);
        }
        // Steps of ±1 use the row-bound neighbours; column steps use plain index arithmetic,
        // bounded only by cellAt.
        return step == -1 ? leftOf(i) : cellAt(i + step);
    }

    /**
     * The slots of the run through cell i, i included, that cell i can absorb, walking step apart.
     */
    private int[] lineCells(int i, int step) {
        GridCell cell = cellAt(i);
        GridCell other;
        int first = i;
        // Both walks ask the origin cell whether each further cell continues its line. For kinds
        // 2, 2, 2 in slots 8, 9, 10 and i = 9 with step 1, first stops at 8 (column 0 has no left
        // neighbour) and last at 10, giving (10 - 8) / 1 + 1 = 3 slots; a column run 1, 9, 17
        // gives (17 - 1) / 8 + 1 = 3.
        while ((other = next(first, -step)) != null && cell.canAbsorb(other)) {
            first = other.index;
        }
        int last = i;
        while ((other = next(last, step)) != null && cell.canAbsorb(other)) {
            last = other.index;
        }
        int[] line = new int[(last - first) / step + 1];
        for (int k = 0; k < line.length; k++) {
            line[k] = first + k * step;
        }
        return line;
    }

    /**
     * How many cells stand left of cell i in its row.
     */
    public final int countCells(int i) {
        return i % COLUMNS;
    }

    protected void showNotify() {
        // A thread started after hideNotify replaces the old one, which sees it is no longer loop
        // and stops at its next check.
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
    }

    protected void hideNotify() {
        loop = null;
    }

    public final void run() {
        while (loop == Thread.currentThread()) {
            // Same lock as the synchronized paint and pointer methods and the MIDlet's lock around
            // loadLevel. repaint only queues a paint, and sleeping outside the lock lets input run
            // between frames.
            synchronized (this) {
                if (cells != null) {
                    updateGame();
                }
            }
            repaint();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * One frame: ticks the timers and drops the expired ones, steps each busy cell, and once no cell
     * is busy, unblocks input and refills the removed cells.
     */
    public void updateGame() {
        // Removing from timers while walking it would skip the element after each removal, so the
        // loop walks a copy.
        TimedEffect[] running = new TimedEffect[timers.size()];
        timers.copyInto(running);
        for (int i = 0; i < running.length; i++) {
            running[i].tick();
            if (running[i].expired()) {
                timers.removeElement(running[i]);
            }
        }
        // A cell that moves during the frame, like the saw, is still stepped once.
        GridCell[] frame = new GridCell[cells.length];
        System.arraycopy(cells, 0, frame, 0, cells.length);
        for (int i = 0; i < frame.length; i++) {
            GridCell cell = frame[i];
            // The state is read before handleInput; a false result keeps the cell in that state to
            // be tried again next frame.
            int state = cell.state;
            if (state == 0 || !cell.handleInput(state)) {
                continue;
            }
            // A state that changed during handleInput is kept; only a cell still in the finished
            // state goes idle. State 1 is left set for the destroy branch below.
            if (state != 1 && cell.state == state) {
                cell.state = 0;
            }
            cell.onEvent(state);
            if (state == 1) {
                onCellScored(1, cell);
                // A power cube turns itself into its power piece here; any other cube leaves.
                cell.reloadImages();
                // If state 1 survived reloadImages, the cell is removed: idle with phase 0, so
                // isHidden is true and refill will take its slot.
                if (cell.state == 1) {
                    cell.state = 0;
                    cell.phase = 0;
                }
            }
        }
        // While any cell is busy, input stays blocked and nothing is refilled, so refills wait
        // until the whole board is still.
        for (int i = 0; i < cells.length; i++) {
            if (cells[i].isBusy()) {
                return;
            }
        }
        inputBlocked = false;
        refill();
    }

    /**
     * In each column with a removed cell, the cells above the lowest one drop one row, and a fresh
     * cube falls in at the top.
     */
    private void refill() {
        for (int column = 0; column < COLUMNS; column++) {
            // Starts at the bottom slot of the column and walks up; with 64 cells, column 3 checks
            // 59, 51, 43 and so on until a hidden cell is found.
            int i = cells.length - COLUMNS + column;
            while (i >= 0 && !cells[i].isHidden()) {
                i -= COLUMNS;
            }
            if (i < 0) {
                continue;
            }
            GridCell removed = cells[i];
            // Only the lowest removed cell in a column is handled per call; removed cells above it
            // move down still hidden and are found on later frames, once the state 3 moves set
            // here have finished.
            for (; i >= COLUMNS; i -= COLUMNS) {
                cells[i] = cells[i - COLUMNS];
                cells[i].index = i;
                if (!cells[i].isHidden()) {
                    setCellState(i, 3);
                }
            }
            // The removed cell object is reused for the top slot: clearCell resets it through
            // reset, then state 6 is set on it.
            cells[column] = removed;
            removed.index = column;
            clearCell(column);
            setCellState(column, 6);
        }
    }

    /**
     * Any busy or hidden cell, or any exclusive timer, counts as movement; non-exclusive timers do
     * not.
     */
    public final boolean isAnimating() {
        for (int i = 0; i < cells.length; i++) {
            if (cells[i].isBusy() || cells[i].isHidden()) {
                return true;
            }
        }
        for (int i = 0; i < timers.size(); i++) {
            if (((TimedEffect) timers.elementAt(i)).isExclusive()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True while a timer is still running.
     */
    public final boolean hasTimers() {
        return !timers.isEmpty();
    }

    public final void addTimer(TimedEffect effect) {
        // Restarting makes the effect's elapsed time count from when it is added.
        effect.restart();
        timers.addElement(effect);
    }

    public final void setCellState(int i, int state) {
        GridCell cell = cells[i];
        cell.state = state;
        cell.onStateChange(state);
    }

    /**
     * Starts the destroy of cell i, unless it is already destroying.
     */
    public final void markForRemoval(int i) {
        // The guard keeps a destroy already under way from being restarted, so duplicate slots
        // passed to removeCells do no harm.
        if (cells[i].state != 1) {
            setCellState(i, 1);
        }
    }

    public final void removeCells(int[] slots) {
        for (int k = 0; k < slots.length; k++) {
            markForRemoval(slots[k]);
        }
    }

    /**
     * Replaces cell i in place by a fresh cube.
     */
    public final void clearCell(int i) {
        GridCell cell = cells[i];
        cell.state = 0;
        cell.flag = 0;
        cell.linkedIndex = -1;
        cell.reset();
    }

    public final void swapCells(int a, int b) {
        GridCell cell = cells[a];
        cells[a] = cells[b];
        cells[b] = cell;
        cells[a].index = a;
        cell.index = b;
    }

    /**
     * The player's swap: the two cells trade slots, each is linked to the other's new slot, and each
     * is scored as moved, so a power piece that was moved goes off.
     */
    public final void applySwap(int a, int b) {
        swapCells(a, b);
        GridCell moved = cells[b];
        GridCell other = cells[a];
        // Swapping slots 3 and 4 leaves the cell from 3 at slot 4 with linkedIndex 3, and the cell
        // from 4 at slot 3 with linkedIndex 4; both are then reported with style 7.
        moved.linkedIndex = a;
        other.linkedIndex = b;
        onCellScored(7, moved);
        onCellScored(7, other);
    }

    public final void addScore(int n) {
        score += n;
    }

    public final int targetScore() {
        return score;
    }

    public final void setLevel(int n) {
        level = n;
        // A new level starts its score from zero.
        score = 0;
    }

    public final void setInputBlocked(boolean blocked) {
        inputBlocked = blocked;
    }

    public final void selectCell(int i, boolean on) {
        cells[i].selected = on;
    }

    public final int getSelected() {
        for (int i = 0; i < cells.length; i++) {
            if (cells[i].selected) {
                return i;
            }
        }
        return -1;
    }

    private GridCell cellUnder(int x, int y) {
        // Only x is bounded on the right; a y below the board gives a slot past the end, which
        // cellAt turns into null. For boardX 0, boardY 100 and cells 40 wide and high, (130, 190)
        // gives 2 * 8 + 3 = slot 19.
        if (x < boardX || y < boardY || x >= boardX + COLUMNS * cellWidth) {
            return null;
        }
        return cellAt((y - boardY) / cellHeight * COLUMNS + (x - boardX) / cellWidth);
    }

    protected final synchronized void pointerPressed(int x, int y) {
        if (inputBlocked || cells == null) {
            return;
        }
        GridCell cell = cellUnder(x, y);
        // A press off the board stores -1, so a release over any cell then counts as a swap; the
        // cell is selected only when no other cell is.
        pressedIndex = cell == null ? -1 : cell.index;
        if (cell != null && getSelected() == -1) {
            cell.selected = true;
        }
    }

    protected final synchronized void pointerDragged(int x, int y) {
        if (!inputBlocked && cells != null) {
            onPointerMove(x, y);
        }
    }

    protected final synchronized void pointerReleased(int x, int y) {
        if (inputBlocked || cells == null) {
            return;
        }
        GridCell cell = cellUnder(x, y);
        if (cell != null) {
            // isSwap is true when the finger is released over a different cell than the one
            // pressed.
            onCellTouched(cell, cell.index != pressedIndex);
        }
    }

    public void onPointerMove(int x, int y) {
        GridCell cell = cellUnder(x, y);
        // Called on every drag event over a cell other than the pressed one, so onCellPressed may
        // fire repeatedly for the same cell.
        if (cell != null && cell.index != pressedIndex) {
            onCellPressed(cell);
        }
    }

    public void onCellScored(int style, GridCell cell) {
    }

    public void onCellPressed(GridCell cell) {
    }

    public void onCellTouched(GridCell cell, boolean isSwap) {
    }

    /**
     * Write errors are swallowed, so the caller gets no sign that a save failed.
     */
    public final synchronized void saveBoard() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            writeState(new DataOutputStream(bytes));
            Engine.writeStore(STORE, bytes.toByteArray());
        } catch (IOException e) {
        }
    }

    public final void restoreBoard() {
        try {
            readState(new DataInputStream(new ByteArrayInputStream(Engine.readStore(STORE))));
        } catch (IOException e) {
        }
    }

    /**
     * The layout is score, level, cell width, cell height, cell count, then each cell; readState
     * must read in exactly this order, and overrides must keep the two symmetric.
     */
    public void writeState(DataOutputStream out) throws IOException {
        out.writeInt(score);
        out.writeInt(level);
        out.writeInt(cellWidth);
        out.writeInt(cellHeight);
        out.writeInt(cells.length);
        for (int i = 0; i < cells.length; i++) {
            cells[i].writeState(out);
        }
    }

    public void readState(DataInputStream in) throws IOException {
        score = in.readInt();
        level = in.readInt();
        cellWidth = in.readInt();
        cellHeight = in.readInt();
        // The array is sized from the stream, and each cell's own readState then overwrites the
        // index newCell gave it.
        cells = new GridCell[in.readInt()];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = newCell(i);
            cells[i].readState(in);
        }
    }

    protected final synchronized void paint(Graphics g) {
        if (cells == null) {
            return;
        }
        drawBoard(g);
        // Timers paint after the board and after the clip is reset, so effects draw on top and may
        // reach outside the board.
        for (int i = 0; i < timers.size(); i++) {
            ((TimedEffect) timers.elementAt(i)).paint(g);
        }
    }

    public void drawBoard(Graphics g) {
        Engine.setClip(g, boardX, boardY, boardW, boardH);
        for (int i = 0; i < cells.length; i++) {
            cells[i].paintTranslated(g);
        }
        Engine.resetClip(g);
    }

    /**
     * Tiles the image over the current clip.
     */
    public static void drawSprite(Graphics g, Image img) {
        // With a clip at (0, 0) of 100 by 50 and a 40 by 40 image, tiles go at x 0, 40 and 80 and
        // y 0 and 40: six draws, the edge ones cut by the clip.
        int right = g.getClipX() + g.getClipWidth();
        int bottom = g.getClipY() + g.getClipHeight();
        for (int y = g.getClipY(); y < bottom; y += img.getHeight()) {
            for (int x = g.getClipX(); x < right; x += img.getWidth()) {
                g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Picks the number font by name: num, numf (faded), small or green; false for an unknown name.
     */
    public static boolean setNumberFont(String name) {
        for (int i = 0; i < FONT_NAMES.length; i++) {
            if (FONT_NAMES[i].equals(name)) {
                // Sizes and colours are taken at the same index as the matched name.
                numberFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, FONT_SIZES[i]);
                numberColor = FONT_COLORS[i];
                return true;
            }
        }
        return false;
    }

    /**
     * Draws the number in the picked font with an image-style anchor: drawString refuses VCENTER,
     * so a vertically centred number is drawn from its top, half a line higher.
     */
    public static void drawNumber(Graphics g, int value, int x, int y, int anchor) {
        g.setFont(numberFont);
        g.setColor(numberColor);
        if ((anchor & Graphics.VCENTER) != 0) {
            // The VCENTER bit was just found set, so subtracting it clears it; for example,
            // HCENTER | VCENTER becomes HCENTER | TOP.
            anchor = anchor - Graphics.VCENTER + Graphics.TOP;
            y -= numberFont.getHeight() / 2;
        }
        g.drawString(String.valueOf(value), x, y, anchor);
    }
}
