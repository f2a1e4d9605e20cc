/*
 * Shows a score number for 2 seconds in 10 steps, starting at a cube's pixel position and drifting
 * one pixel up and left on each paint. From step 8 on it draws after resolveKey("numf") and then
 * sets the number font back to num.
 */
package app.zombie;

import javax.microedition.lcdui.Graphics;

import engine.GridCanvas;
import engine.TimedEffect;

/**
 * Floating number shown at a cube's position.
 */
final class ScorePopup extends TimedEffect {
    private final ZombieBoardScreen game;
    private int value;

    ScorePopup(ZombieBoardScreen game) {
        this.game = game;
    }

    final void start(int score, CubeSprite cube) {
        value = score;
        setDuration(2000);
        setSteps(10);
        setX(cube.getPixelX());
        setY(cube.getPixelY());
        game.addTimer(this);
    }

    public final void paint(Graphics g) {
        if (getStep() >= 8) {
            ZombieBoardScreen.resolveKey("numf");
        }
        GridCanvas.drawNumber(g, value, getX(), getY(), 3);
        moveBy(-1, -1);
        if (getStep() >= 8) {
            GridCanvas.setNumberFont("num");
        }
    }
}
