package app.zombie;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game's MIDlet in MicroEmulator without a window, as the program is started, and plays
 * it through the display's pointer events. With fileStore, the record stores outlive the start.
 */
final class Game {
    /**
     * One kind per slot of the 8 by 8 board.
     */
    static final int[] NO_LINES = new int[64];
    /**
     * One id per JVM run, so file stores of separate runs do not meet.
     */
    private static final String RUN = "test-" + System.currentTimeMillis();
    private static Displayable last;

    static {
        // Each row and column steps its kind by 1 or 2: no line of three and no zombie
        for (int i = 0; i < 64; i++) {
            // For example, slot 0 gives 0, slot 1 gives 1, slot 8 gives 2 and slot 9 gives 3.
            NO_LINES[i] = (i % 8 + 2 * (i / 8)) % 5;
        }
    }

    private Game() {
    }

    /**
     * Ends the MIDlet that runs, as the game's Exit does, and starts a new one. The file record
     * stores of one test run stand apart from those of another.
     */
    static ZombieBoardScreen start(boolean fileStore) throws Exception {
        if (last != null) {
            // The previous MIDlet is ended first, so only the new one owns the display.
            MIDletBridge.getMIDletAccess().destroyApp(true);
            MIDletBridge.notifyDestroyed();
        }
        Headless.main(new String[] {"--usesystemclassloader", "--id", RUN, "--rms", fileStore ? "file" : "memory",
            "--resizableDevice", "360", "640", ZombieMIDlet.class.getName()});
        // Waits up to 5 s for a board other than the last one to become current.
        for (int n = 0; n < 100 && (current() == last || !(current() instanceof ZombieBoardScreen)); n++) {
            Thread.sleep(50);
        }
        ZombieBoardScreen board = (ZombieBoardScreen) current();
        last = board;
        settle(board);
        return board;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    /**
     * The board's kinds in slot order.
     */
    static int[] kinds(ZombieBoardScreen board) {
        // Read under the lock, so no frame changes kinds mid-read.
        synchronized (board) {
            int[] kinds = new int[board.cellCount()];
            for (int i = 0; i < kinds.length; i++) {
                kinds[i] = board.cellAt(i).getKind();
            }
            return kinds;
        }
    }

    /**
     * Lays out NO_LINES with the given slot, kind pairs on top.
     */
    static void arrange(ZombieBoardScreen board, int[] slotKinds) {
        synchronized (board) {
            for (int i = 0; i < 64; i++) {
                board.cellAt(i).setType(NO_LINES[i]);
            }
            // slotKinds is flat: slot, kind, slot, kind and so on.
            for (int k = 0; k < slotKinds.length; k += 2) {
                board.cellAt(slotKinds[k]).setType(slotKinds[k + 1]);
            }
        }
    }

    static void tap(ZombieBoardScreen board, int i) throws Exception {
        press(board, i);
        release(board, i);
    }

    static void press(ZombieBoardScreen board, int i) throws Exception {
        // 20 px into the cell, so the point lands inside it as long as cells are over 20 px.
        display().pointerPressed(board.cellX(i) + 20, board.cellY(i) + 20);
        sync();
    }

    static void drag(ZombieBoardScreen board, int i) throws Exception {
        display().pointerDragged(board.cellX(i) + 20, board.cellY(i) + 20);
        sync();
    }

    static void release(ZombieBoardScreen board, int i) throws Exception {
        display().pointerReleased(board.cellX(i) + 20, board.cellY(i) + 20);
        sync();
    }

    /**
     * Waits until the display has handled the events sent before.
     */
    static void sync() throws Exception {
        final Object done = new Object();
        synchronized (done) {
            // callSerially runs after the events queued before it; the wait gives up after 5 s.
            display().getDisplay().callSerially(new Runnable() {
                public void run() {
                    synchronized (done) {
                        done.notify();
                    }
                }
            });
            done.wait(5000);
        }
    }

    /**
     * Waits until the board has stood still for a few frames, at most 20 s.
     */
    static void settle(ZombieBoardScreen board) throws Exception {
        int still = 0;
        // Four still checks in a row end the wait; 400 checks of 50 ms cap it at 20 s.
        for (int n = 0; n < 400 && still < 4; n++) {
            Thread.sleep(50);
            synchronized (board) {
                still = board.isAnimating() ? 0 : still + 1;
            }
        }
    }

    /**
     * Waits at most 30 s for the condition, checked under the board's lock.
     */
    static boolean await(ZombieBoardScreen board, BooleanSupplier condition) throws Exception {
        // 600 checks of 50 ms make the 30 s.
        for (int n = 0; n < 600; n++) {
            synchronized (board) {
                if (condition.getAsBoolean()) {
                    return true;
                }
            }
            Thread.sleep(50);
        }
        return false;
    }
}
