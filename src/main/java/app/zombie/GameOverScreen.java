/*
 * Runs a 4-second exclusive game-over timer. show loads the game-over and fade images into the
 * board and sets pendingCount to 1, each paint call raises pendingCount by one up to 3, and on
 * expiry it selects the ad game-over view when the adson setting is non-empty, or else the normal
 * game-over view.
 */
package app.zombie;

import framework.core.app.util.Engine;
import engine.TimedEffect;
import javax.microedition.lcdui.Graphics;

/**
 * Game-over screen that fades in and then shows the game-over view.
 */
final class GameOverScreen extends TimedEffect {
    private final ZombieBoardScreen game;

    GameOverScreen(ZombieBoardScreen game) {
        this.game = game;
    }

    final void show() {
        setDuration(4000);
        setExclusive(true);
        game.addTimer(this);
        game.overlayImage = Engine.loadImage("/gameover.png", false);
        game.pendingCell = Engine.loadImage("/fadeblack.png", false);
        game.showLevelImage = true;
        game.pendingCount = 1;
    }

    public final boolean expired() {
        boolean done = super.expired();
        if (done) {
            if (Engine.getString("adson", "").length() > 0) {
                Engine.selectView(Engine.getInt("view.adgameover", 0));
            } else {
                Engine.selectView(Engine.getInt("view.gameover", 0));
            }
        }
        return done;
    }

    public final void paint(Graphics g) {
        game.pendingCount++;
        if (game.pendingCount > 3) {
            game.pendingCount = 3;
        }
    }
}
