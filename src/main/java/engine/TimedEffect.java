package engine;

import javax.microedition.lcdui.Graphics;

/**
 * An effect that runs on the board for a set time, in steps. The board ticks and paints it each
 * frame and drops it once it has expired; an exclusive effect holds the board still meanwhile.
 */
public class TimedEffect {
    /**
     * Counts from creation until addTimer restarts it.
     */
    private long startTime = System.currentTimeMillis();
    private int duration;
    private int steps = 1;
    private int step;
    private boolean exclusive;
    private int x;
    private int y;

    public final void setDuration(int ms) {
        duration = ms;
    }

    public final void restart() {
        startTime = System.currentTimeMillis();
        step = 0;
    }

    public boolean expired() {
        return System.currentTimeMillis() - startTime >= duration;
    }

    /**
     * Brings the step up to date: the steps passed are the elapsed share of the duration. For
     * example, 1000 ms into a 2000 ms effect of 10 steps gives step 5.
     */
    public void tick() {
        long elapsed = System.currentTimeMillis() - startTime;
        // The end is tested first, so a duration of 0 never divides and the step never passes
        // steps.
        step = elapsed >= duration ? steps : (int) (elapsed * steps / duration);
    }

    public final int getStep() {
        return step;
    }

    public final void setSteps(int n) {
        steps = n;
    }

    public final void setExclusive(boolean b) {
        exclusive = b;
    }

    /**
     * Package-private: only the board reads it.
     */
    final boolean isExclusive() {
        return exclusive;
    }

    public void paint(Graphics g) {
    }

    public final void setX(int x) {
        this.x = x;
    }

    public final void setY(int y) {
        this.y = y;
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public final void moveBy(int dx, int dy) {
        x += dx;
        y += dy;
    }
}
