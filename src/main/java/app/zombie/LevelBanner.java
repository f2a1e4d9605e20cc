/*
 * Plays the level-complete sequence. start places the banner images off-screen and sets a timer
 * with two more steps than there are remaining moves. Each tick slides the banners in, and each
 * new step turns one unused move into 100 points; once none remain, the banners slide back out.
 * The timer finishes only after the left banner has left the screen, and then it resets the
 * board's counters, advances the level and returns to the main menu view.
 */
package app.zombie;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import framework.core.app.util.Engine;
import engine.GridCanvas;
import engine.TimedEffect;

/**
 * Level-complete banner: counts the remaining moves as bonus, then advances to the next level.
 */
final class LevelBanner extends TimedEffect {
    private final ZombieBoardScreen game;
    private Image level3Image;
    private Image level2Image;
    private Image level1Image;
    private boolean bannerDone;
    private boolean sliding;
    private int bannerX;
    private int bannerY;
    private int baseY;
    private int movesLeft;

    LevelBanner(ZombieBoardScreen game) {
        this.game = game;
        baseY = game.levelBoxY;
    }

    final void start() {
        Engine.selectSection("");
        Engine.selectView(Engine.defaultContext);
        level3Image = Engine.loadImage("/level_3.png", false);
        level2Image = Engine.loadImage("/level_2.png", false);
        level1Image = Engine.loadImage("/level_1.png", false);
        bannerX = -(level1Image.getWidth() / 2);
        bannerY = -(level3Image.getHeight() / 2);
        bannerDone = true;
        sliding = true;
        game.levelComplete = true;
        movesLeft = game.movesLimit - game.movesMade;
        // The duration is 250 ms for each remaining move plus one, with a minimum of 5 s: 7 moves
        // left gives 2000, raised to 5000, and 25 gives 6500.
        int duration = (movesLeft + 1) * 250;
        if (duration < 5000) duration = 5000;
        setDuration(duration);
        setSteps(movesLeft + 2);
        setExclusive(true);
        game.addTimer(this);
    }

    public final void tick() {
        // While bannerDone is true the banners slide in by gridW/5 per tick until centred at
        // gridW/2; when it is false they slide up and left.
        if (bannerDone) {
            if (bannerX < game.gridW / 2) {
                bannerX += game.gridW / 5;
            } else {
                bannerX = game.gridW / 2;
                sliding = false;
            }
            if (bannerY < game.levelBoxY - level3Image.getHeight() / 2) {
                bannerY += game.gridW / 5;
            } else {
                bannerY = game.levelBoxY - level3Image.getHeight() / 2;
            }
        } else {
            sliding = true;
            bannerX -= game.gridW / 5;
            bannerY -= game.gridW / 5;
        }
        int before = getStep();
        super.tick();
        // one remaining move is counted per step
        if (before != getStep() && getStep() >= 1) {
            if (game.movesMade < game.movesLimit) {
                game.movesMade++;
                game.addScore(100);
                if (game.movesMade < game.movesLimit) {
                    Engine.playEffect("snd.bonus");
                }
            } else {
                // When no moves remain, the next step starts the slide-out.
                bannerDone = false;
            }
        }
    }

    public final void paint(Graphics g) {
        super.paint(g);
        g.setClip(game.gridX, game.gridY, game.gridW, game.gridH);
        ZombieBoardScreen.drawSprite(g, Engine.loadImage("/fadeblack.png", false));
        ZombieBoardScreen.resolveKey("green");
        g.drawImage(level3Image,
                game.gridW / 2 + level3Image.getWidth() / 3, bannerY, 10);
        g.drawImage(level1Image, bannerX, baseY, 17);
        // The second image mirrors the first about the centre, so the two meet from opposite
        // sides.
        g.drawImage(level2Image, game.gridW - bannerX, baseY, 17);
        GridCanvas.drawNumber(g, game.levelValue + 1,
                game.gridW / 2 + level3Image.getWidth() / 3 + 4,
                bannerY, 6);
        if (!sliding) {
            // Once the slide-in stops, this shows (level+1)*5, the goal that expired sets for the
            // next level.
            GridCanvas.drawNumber(g, (game.levelValue + 1) * 5, game.nextKillX, game.nextKillY, 3);
        }
        GridCanvas.setNumberFont("num");
        Engine.resetClip(g);
    }

    public final boolean expired() {
        boolean done = super.expired();
        if (done) {
            // Expiry is held back (returns false) until the banner is past the left edge; for
            // example, a 100-pixel image needs bannerX below -50.
            if (bannerX < -(level1Image.getWidth() / 2)) {
                game.levelComplete = false;
                game.pendingCell = null;
                game.showLevelImage = false;
                game.pendingCount = 1;
                game.levelDone = false;
                game.levelValue++;
                game.cellTypeGoal = 5 * game.levelValue;
                game.type3Count = 0;
                game.type1Count = 0;
                game.type0Count = 0;
                game.type2Count = 0;
                game.type4Count = 0;
                game.movesMade = 0;
                Engine.selectSection("$menu");
                Engine.selectView(Engine.getInt("view.main", 0));
                return true;
            }
            return false;
        }
        return done;
    }
}
