package app.zombie;

import engine.TimedEffect;

/**
 * Holds the board's power level at a value while running and resets it to -1 once expired.
 */
final class DelayedAction extends TimedEffect {
    private final ZombieBoardScreen game;
    int targetValue;

    DelayedAction(ZombieBoardScreen game) {
        this.game = game;
    }

    final void run() {
        setDuration(3000);
        game.addTimer(this);
    }

    /**
     * The board's power level is set again on every tick, so it stays at targetValue until expiry
     * resets it to -1.
     */
    public final void tick() {
        super.tick();
        game.powerLevel = targetValue;
    }

    public final boolean expired() {
        if (super.expired()) {
            game.powerLevel = -1;
            return true;
        }
        return false;
    }
}
