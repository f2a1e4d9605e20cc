/*
 * Represents one board cell as a cube or power cube. pickRandomCube draws a kind that forms no
 * match, and paint draws the cube shifted by its slide or fall offsets. onStateChange sets up each
 * animation: falling starts one cell above, clearing saves the position and loads the first frame,
 * and a power sweep becomes the board's active effect. handleInput then advances that animation on
 * the cube's own TimedEffect and returns false until it finishes. Cubes act on the shared board by
 * marking cells for removal, swapping cells, blocking input and setting its power level.
 */
package app.zombie;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import framework.core.app.util.Engine;
import engine.GridCanvas;
import engine.GridCell;
import engine.TimedEffect;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One cell on the game board.
 */
final class CubeSprite extends GridCell {
    /**
     * Cube kind: ordinary cubes come from Engine.random(5), while 5, 6 and 7 load the gun, saw and
     * bomb images and count as power cubes in the >= 5 checks.
     */
    int kind;
    /**
     * Selects the eight-frame white-then-explode clearing animation instead of the five-frame one,
     * and raises the board power level to 1.
     */
    boolean whiteFlash;
    private Image cubeImage;
    /**
     * Current clearing frame; while it is non-null, paint draws it at drawX/drawY over the cube,
     * or alone.
     */
    private Image effectImage;
    /**
     * Paces falling at 50 ms per step and clearing at 100 ms per frame.
     */
    private TimedEffect timer;
    private int frameIndex;
    /**
     * Pixel position saved when clearing starts (state 1); paint uses it for the effect instead of
     * the live getPixelX/getPixelY.
     */
    private int drawX;
    private int drawY;
    /**
     * sawFlag raises the board power level to 2 and gunFlag raises it to 3 while this cube clears.
     */
    boolean sawFlag;
    boolean gunFlag;
    private final ZombieBoardScreen board;

    CubeSprite(ZombieBoardScreen board) {
        this.board = board;
        frameIndex = 0;
        timer = new TimedEffect();
    }

    public final void paint(Graphics g) {
        if (isHidden()) return;
        if (effectImage != null) {
            if (whiteFlash) {
                // In the white animation the cube shows only under the first four frames
                // (white1-4); the explode frames are drawn alone.
                if (frameIndex <= 3) {
                    if (cubeImage != null) {
                        g.drawImage(cubeImage, drawX, drawY, 3);
                    }
                }
            } else {
                if (cubeImage != null) {
                    g.drawImage(cubeImage, drawX, drawY, 3);
                }
            }
            // Anchor 3 is HCENTER|VCENTER, so the image is centred on the point.
            g.drawImage(effectImage, drawX, drawY, 3);
            return;
        }
        // State 8 blinks by skipping the draw whenever Engine.isBlinkOn() is false.
        if (getState() == 8 && !Engine.isBlinkOn()) return;
        if (cubeImage != null) {
            g.drawImage(cubeImage, getPixelX(), getPixelY(), 3);
        }
    }

    /**
     * Shifts drawing by the slide or fall offsets and undoes the shift afterwards, so later
     * painting on the same Graphics is not displaced; when both offsets are zero it skips the
     * translate.
     */
    public final void paintTranslated(Graphics g) {
        int tx = offsetX;
        int ty = offsetY;
        boolean moved = (tx != 0 || ty != 0);
        if (moved) g.translate(tx, ty);
        paint(g);
        if (moved) g.translate(-tx, -ty);
    }

    public final void onEvent(int event) {
        super.onEvent(event);
        // When a power sweep ends (event above 100), the cube releases the board's active effect,
        // marks itself for removal and blocks input.
        if (event > 100) {
            board.activeEffect = null;
            board.markForRemoval(getIndex());
            board.setInputBlocked(true);
        }
    }

    public final void onStateChange(int state) {
        super.onStateChange(state);
        frameIndex = 0;
        offsetY = 0;
        // Falling starts one cell height above the slot, and handleInput moves it down to 0; for
        // example, with cellHeight 40, offsetY begins at -40.
        if (state == 6 || state == 3) {
            offsetY -= board.cellHeight;
            timer.setDuration(50);
            timer.restart();
            return;
        }
        // Clearing saves the draw position and loads the first frame of the chosen animation.
        if (state == 1) {
            drawX = getPixelX();
            drawY = getPixelY();
            if (whiteFlash) {
                effectImage = Engine.loadImage("/white1.png", false);
            } else {
                effectImage = Engine.loadImage("/explode1.png", false);
            }
            return;
        }
        // Sweep states make this cube the board's active effect; only state 102 unblocks input.
        if (state > 100) {
            board.activeEffect = this;
            if (state == 102) {
                board.setInputBlocked(false);
            }
            board.playSound(1);
        }
    }

    /**
     * Returns false while a sweep, fall or clearing is still running, and returns the super result
     * only once it has finished.
     */
    public final boolean handleInput(int event) {
        boolean superResult = super.handleInput(event);
        // Events 103, 104, 102 and 101 sweep this power cube right, left, up or down, one cell at
        // a time.
        if (event > 100) {
            boolean done = true;
            Engine.vibrate(board.gridMargin);
            if (event == 103) {
                GridCell neighbor;
                if ((neighbor = board.rightOf(getIndex())) != null) {
                    done = false;
                    // The neighbour is handled once per cell, when the slide starts at offset 0: a
                    // power neighbour is combined through activateCells, and an ordinary one is
                    // marked for removal and passed to spawnEffect(20, ...).
                    if (offsetX == 0) {
                        if (neighbor.getKind() >= 5) {
                            board.activateCells(this, neighbor);
                        } else {
                            board.markForRemoval(neighbor.getIndex());
                            board.spawnEffect(20, (CubeSprite) neighbor);
                        }
                    }
                    offsetX += ZombieBoardScreen.scrollSpeed;
                    offsetY = 0;
                    offsetY = -Engine.random(2) + 1;
                    // After a full image width the two cells swap and the offset resets, so the
                    // next neighbour is reached at offset 0; for example, a speed of 8 with a
                    // 32-pixel image takes four calls per cell.
                    if (offsetX >= cubeImage.getWidth()) {
                        board.swapCells(getIndex(), neighbor.getIndex());
                        offsetX = 0;
                    }
                } else {
                    // Without a neighbour the sweep has reached the edge, so the cube removes
                    // itself; done stays true and the super result is returned.
                    board.markForRemoval(getIndex());
                }
            } else if (event == 104) {
                GridCell neighbor;
                if ((neighbor = board.leftOf(getIndex())) != null) {
                    done = false;
                    if (offsetX == 0) {
                        if (neighbor.getKind() >= 5) {
                            board.activateCells(this, neighbor);
                        } else {
                            board.markForRemoval(neighbor.getIndex());
                            board.spawnEffect(20, (CubeSprite) neighbor);
                        }
                    }
                    offsetX -= ZombieBoardScreen.scrollSpeed;
                    offsetY = 0;
                    offsetY = -Engine.random(2) + 1;
                    if (-offsetX >= cubeImage.getWidth()) {
                        board.swapCells(getIndex(), neighbor.getIndex());
                        offsetX = 0;
                    }
                } else {
                    board.markForRemoval(getIndex());
                }
            } else if (event == 102) {
                GridCell neighbor;
                if ((neighbor = board.upOf(getIndex())) != null) {
                    done = false;
                    if (offsetY == 0) {
                        if (neighbor.getKind() >= 5) {
                            board.activateCells(this, neighbor);
                        } else {
                            board.markForRemoval(neighbor.getIndex());
                            board.spawnEffect(20, (CubeSprite) neighbor);
                        }
                    }
                    offsetY -= ZombieBoardScreen.scrollSpeed;
                    offsetX = 0;
                    offsetX = -Engine.random(2) + 1;
                    if (-offsetY >= cubeImage.getHeight()) {
                        board.swapCells(getIndex(), neighbor.getIndex());
                        offsetY = 0;
                    }
                } else {
                    board.markForRemoval(getIndex());
                }
            } else if (event == 101) {
                GridCell neighbor;
                if ((neighbor = board.downOf(getIndex())) != null) {
                    done = false;
                    if (offsetY == 0) {
                        if (neighbor.getKind() >= 5) {
                            board.activateCells(this, neighbor);
                        } else {
                            board.markForRemoval(neighbor.getIndex());
                            board.spawnEffect(20, (CubeSprite) neighbor);
                        }
                    }
                    offsetY += ZombieBoardScreen.scrollSpeed;
                    offsetX = 0;
                    offsetX = -Engine.random(2) + 1;
                    if (offsetY >= cubeImage.getWidth()) {
                        board.swapCells(getIndex(), neighbor.getIndex());
                        offsetY = 0;
                    }
                } else {
                    board.markForRemoval(getIndex());
                }
            }
            if (!done) superResult = false;
            return superResult;
        }
        boolean done = false;
        if (event == 6 || event == 3) {
            // falling into place
            if (timer.expired()) {
                // Every 50 ms the offset moves down by fallSpeed, and once it reaches 0 it is
                // clamped and the fall ends; for example, from -40 with fallSpeed 10 this takes
                // four ticks.
                offsetY += ZombieBoardScreen.fallSpeed;
                if (offsetY >= 0) {
                    offsetY = 0;
                    return superResult;
                }
                timer.setDuration(50);
                timer.restart();
            }
            return done;
        }
        if (event != 1) {
            return superResult;
        }
        // The power level is raised here only from -1 or 1, and later checks override earlier
        // ones, so a gun cube gives 3 even with whiteFlash; a level of 2 from a saw can still be
        // raised to 3 by a gun.
        if (board.powerLevel == -1 || board.powerLevel == 1) {
            if (whiteFlash) board.powerLevel = 1;
            if (sawFlag) board.powerLevel = 2;
            if (gunFlag) board.powerLevel = 3;
        }
        if (board.powerLevel == 2 && gunFlag) board.powerLevel = 3;
        // Each 100 ms tick advances one frame and restarts the board's 3 s hold at the
        // current power level.
        if (timer.expired()) {
            DelayedAction action = new DelayedAction(board);
            action.targetValue = board.powerLevel;
            action.run();
            frameIndex++;
            // White animation: frames 0-3 load white1-4 and frames 4-7 load explode1-4 (frameIndex
            // 5 loads explode2.png); past 7 it clamps and reports done.
            if (whiteFlash) {
                if (frameIndex >= 8) {
                    frameIndex = 7;
                    return superResult;
                }
                if (frameIndex <= 3) {
                    effectImage = Engine.loadImage("/white" + (frameIndex + 1) + ".png", false);
                } else {
                    effectImage = Engine.loadImage("/explode" + (frameIndex - 3) + ".png", false);
                }
            } else {
                // Other cubes have five frames chosen by getFlag(): 1 is burn, with a vibration on
                // frame 1, 2 is shot, and anything else is dissolve; for example, frameIndex 2
                // with flag 2 loads shot3.png.
                if (frameIndex >= 5) {
                    frameIndex = 4;
                    return superResult;
                }
                if (getFlag() == 1) {
                    if (frameIndex == 1) {
                        Engine.vibrate(board.crushSound);
                    }
                    effectImage = Engine.loadImage("/burn" + (frameIndex + 1) + ".png", false);
                } else if (getFlag() == 2) {
                    effectImage = Engine.loadImage("/shot" + (frameIndex + 1) + ".png", false);
                } else {
                    effectImage = Engine.loadImage("/dissolve" + (frameIndex + 1) + ".png", false);
                }
            }
            timer.setDuration(100);
            timer.restart();
        }
        // done is still false here, so the clearing reports unfinished until the frame limit is
        // passed.
        return done;
    }

    public final void reset() {
        pickRandomCube();
    }

    public final boolean canAbsorb(GridCell other) {
        // Power cubes never absorb another cell.
        if (getKind() >= 5) return false;
        return super.canAbsorb(other);
    }

    public final void pickRandomCube() {
        kind = -1;
        whiteFlash = false;
        gunFlag = false;
        sawFlag = false;
        effectImage = null;
        frameIndex = 0;
        setType(-1);
        // Clears every flag and the effect image first, so a reused cell starts as a plain cube.
        phase = 1;
        // retry until the random type does not form a match
        while (getKind() == -1) {
            setType(Engine.random(5));
            // The board's simulating flag is set only around the match tests and cleared before
            // the next attempt.
            board.simulating = true;
            if (board.hasMatchAt(getIndex())) {
                setType(-1);
            } else {
                int[] temp;
                // A draw is also rejected when rowCells or columnCells report three or more cells;
                // a rejected type is set back to -1 and another is drawn.
                if ((temp = board.rowCells(getIndex())).length >= 3) {
                    setType(-1);
                } else if ((temp = board.columnCells(getIndex())).length >= 3) {
                    setType(-1);
                }
            }
            board.simulating = false;
        }
        // The image follows the kind that was finally accepted.
        cubeImage = Engine.loadImage("/cube_" + getKind() + ".png", false);
    }

    /**
     * Fields are written in the same order readState reads them, after the superclass state.
     */
    public final void writeState(DataOutputStream out) throws IOException {
        super.writeState(out);
        out.writeInt(frameIndex);
        out.writeBoolean(whiteFlash);
        out.writeBoolean(sawFlag);
        out.writeBoolean(gunFlag);
        out.writeInt(kind);
        out.writeInt(drawX);
        out.writeInt(drawY);
    }

    public final void readState(DataInputStream in) throws IOException {
        super.readState(in);
        frameIndex = in.readInt();
        whiteFlash = in.readBoolean();
        sawFlag = in.readBoolean();
        gunFlag = in.readBoolean();
        kind = in.readInt();
        drawX = in.readInt();
        drawY = in.readInt();
        // Images are not saved, so they are reloaded from the kind: 5 is the gun, 6 the saw, 7 the
        // bomb, and anything else is cube_N.png.
        if (getKind() == 5) {
            cubeImage = Engine.loadImage("/power_gun.png", false);
        } else if (getKind() == 7) {
            cubeImage = Engine.loadImage("/power_bomb.png", false);
        } else if (getKind() == 6) {
            cubeImage = Engine.loadImage("/power_saw.png", false);
        } else {
            cubeImage = Engine.loadImage("/cube_" + getKind() + ".png", false);
        }
        // Timing is not saved, so a fresh timer replaces the old one.
        timer = new TimedEffect();
    }

    public final void reloadImages() {
        super.reloadImages();
        if (kind >= 5) {
            // The power kind is kept across clearCell and restored with setType before its image
            // is loaded again.
            int saved = kind;
            board.clearCell(getIndex());
            setType(saved);
            if (getKind() == 5) {
                cubeImage = Engine.loadImage("/power_gun.png", false);
            }
            if (getKind() == 7) {
                cubeImage = Engine.loadImage("/power_bomb.png", false);
            }
            if (getKind() == 6) {
                cubeImage = Engine.loadImage("/power_saw.png", false);
            }
        }
    }
}
