package engine;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * One slot's cell on a GridCanvas: its kind, the state it is animating in and where it is drawn.
 */
public abstract class GridCell {
    protected int offsetX;
    protected int offsetY;
    // 1 on the board; 0 once destroyed, waiting to be refilled
    protected int phase = 1;
    GridCanvas grid;
    /**
     * The slot the cell sits in, kept in step by GridCanvas on swaps and refills.
     */
    int index;
    /**
     * 0 is idle; any other value is busy, and 1 is destroying.
     */
    int state;
    /**
     * -1 until setType gives a kind.
     */
    private int kind = -1;
    int flag;
    boolean selected;
    int linkedIndex = -1;

    public final int getIndex() {
        return index;
    }

    public final int getKind() {
        return kind;
    }

    public final void setType(int kind) {
        this.kind = kind;
    }

    public final int getState() {
        return state;
    }

    public final int getFlag() {
        return flag;
    }

    public final void setFlag(int flag) {
        this.flag = flag;
    }

    public final void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * The slot of the cell this one was last swapped with, or -1.
     */
    public final int getLinkedIndex() {
        return linkedIndex;
    }

    public final boolean isBusy() {
        return state != 0;
    }

    public final boolean isHidden() {
        return phase == 0;
    }

    public final int getPixelX() {
        // The cell's centre; for example, cellX 80 with 40 px cells gives 100.
        return grid.cellX(index) + grid.cellWidth / 2;
    }

    public final int getPixelY() {
        return grid.cellY(index) + grid.cellHeight / 2;
    }

    /**
     * Ends the current state at once: the cell is idle again.
     */
    public final void advanceState() {
        // Leaves the state without calling onStateChange.
        state = 0;
    }

    public void onStateChange(int state) {
    }

    public void onEvent(int state) {
    }

    /**
     * Called each frame while the cell is in the given state; true when that state is done.
     */
    public boolean handleInput(int state) {
        return true;
    }

    /**
     * True when the other cell continues a line of this one: it is on the board and of the same kind.
     */
    public boolean canAbsorb(GridCell other) {
        // Hidden cells never continue a line, so holes that wait for a refill break runs.
        return other != null && !other.isHidden() && other.kind == kind;
    }

    public void reloadImages() {
    }

    /**
     * The field order has to match readState; grid is not stored, newCell sets it.
     */
    public void writeState(DataOutputStream out) throws IOException {
        out.writeInt(index);
        out.writeInt(kind);
        out.writeInt(state);
        out.writeInt(flag);
        out.writeBoolean(selected);
        out.writeInt(linkedIndex);
        out.writeInt(phase);
        out.writeInt(offsetX);
        out.writeInt(offsetY);
    }

    public void readState(DataInputStream in) throws IOException {
        index = in.readInt();
        kind = in.readInt();
        state = in.readInt();
        flag = in.readInt();
        selected = in.readBoolean();
        linkedIndex = in.readInt();
        phase = in.readInt();
        offsetX = in.readInt();
        offsetY = in.readInt();
    }

    public abstract void reset();

    public abstract void paintTranslated(Graphics g);
}
