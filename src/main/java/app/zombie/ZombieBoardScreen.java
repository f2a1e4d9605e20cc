/*
 * Runs one board of a match-three game with five kinds of part (0 to 4) and three kinds of special
 * cell (5, 6 and 7); parts clear when they form lines of three or when legs, body and head stack
 * into a zombie shape. Touch and drag events pick two neighbouring cells, canSwap test-swaps them,
 * and applySwap performs the move. updateGame then scans the settled board, removes zombie shapes
 * and lines, and scores each cleared cell through spawnEffect, whose multiplier chainIndex rises
 * with every award. onCellScored counts cleared parts per kind: a LevelBanner starts when every
 * kind reaches cellTypeGoal, and the game-over screen shows if movesMade reaches movesLimit first.
 * After each settled move the board is saved, and writeState and readState add this screen's
 * fields after the base canvas state.
 */
package app.zombie;

import framework.core.app.util.AdManager;
import framework.core.app.util.Engine;

import engine.GridCanvas;
import engine.GridCell;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Cell access, selection, removal, swapping and animation state come from GridCanvas through
 * inherited calls such as cellAt, markForRemoval, applySwap and isAnimating; this subclass
 * supplies the game rules through hooks such as createCell, onCellScored and updateGame.
 */
public final class ZombieBoardScreen extends GridCanvas {

    /**
     * Vibration length passed to Engine.vibrate for each removed line of three or more.
     */
    private int matchSound = 40;
    int gridMargin = 20;
    /**
     * Vibration length for a completed zombie shape in detonateCross.
     */
    private int comboSound = 100;
    /**
     * Vibration length when a kind 5 special clears every cell of one kind.
     */
    int crushSound = 200;

    /**
     * Reset in loadLevel to a third of the cell height; being static, the value is shared by every
     * instance.
     */
    static int fallSpeed = 4;
    static int scrollSpeed = 4;
    /**
     * -1 means no tapped selection, -2 marks a drag swap whose ending touch onCellTouched must
     * swallow, and any other value is the index of the cell picked by the first tap.
     */
    private int selectedIndex = -1;
    /**
     * Score on screen; drawBoard steps it toward targetScore() each frame, so the total counts up.
     */
    private int displayedScore;
    /**
     * Multiplier for spawnEffect: reset to 1 at each accepted swap and raised by one per award, so
     * later awards in one cascade are worth more.
     */
    private int chainIndex = 1;
    /**
     * Set once the moves run out without the goal met; it stops the stage overlay, the game-over
     * check and the per-move save from running again.
     */
    boolean levelDone;
    private Image backgroundImage;

    /**
     * Copied from powerLevel at the start of each updateGame; the values -1, 1, 2 and 3 choose the
     * overlay image.
     */
    int levelStage;
    boolean showLevelImage;
    int levelValue = 1;
    /**
     * Moves charged so far; a swap adds chainBonus, so only swaps that make a plain line count.
     */
    int movesMade = 0;
    int movesLimit = 20;


    Image overlayImage;
    CubeSprite activeEffect = null;
    Image pendingCell;
    int pendingCount;
    boolean levelComplete;
   
    /**
     * Parts of kinds 1, 4, 0, 2 and 3 cleared through a style 1 score; drawBoard caps each at
     * cellTypeGoal and shows how many remain.
     */
    int type1Count;
    int type4Count;
    int type0Count;
    int type2Count;
    int type3Count;
    /**
     * Parts needed of each of the five kinds; isLevelGoalMet needs all five counts to reach it.
     */
    int cellTypeGoal = 5;
    /**
     * Layout positions from here on are defaults that loadLevel replaces with values from the
     * $menu config section when present.
     */
    private int textboxX = 180;
    private int textboxY = 37;
    private int headX  = 90;
    private int headY = 506;
    private int leftX = 47;
    private int leftY = 533;
    private int rightX = 133;
    private int rightY = 533;
    private int bodyX = 47;
    private int bodyY = 578;
    private int legsX = 133;
    private int legsY = 578;
    private int scoreX = 317;
    private int scoreY = 522;
    private int levelX = 317;
    private int levelY = 575;


    private int moveX = 26;
    private int moveY = 446;
    private int moveW = 307;
    private int moveH = 15;
    int levelBoxY = 157;
    int nextKillX = 180;
    /**
     * Computed once from the default levelBoxY, so it is 273 unless y.nextkill is set; a
     * configured y.levelcompletebox does not move it.
     */
    int nextKillY = 116 + levelBoxY ;


    /**
     * The grid defaults to a square as wide as the screen, 73 pixels from the top.
     */
    int gridX = 0;
    int gridY = 73;
    int gridW = Engine.screenWidth;
    int gridH = gridW;
    private boolean swapBusy = false;
    /**
     * Set by canSwap: 0 when the swap forms a zombie shape or moves a special, 1 when it only
     * makes a plain line; it is added to movesMade after the swap.
     */
    private int chainBonus;
    
    /**
     * True while canSwap test-swaps cells, so detonateCross only reports a shape without removing,
     * scoring or vibrating.
     */
    boolean simulating = false;

    /**
     * Cleared by each accepted swap; once the board settles, updateGame saves it and sets the flag
     * again, so each move is saved once.
     */
    private boolean needsRefresh = true;
    int powerLevel = -1;
    /**
     * Kept between calls so playSound can restart it when the same sound index is asked for again;
     * playingSound holds the index it was made for.
     */
    private Player player  = null;
    private int playingSound;

    /**
     * Each grid cell is a CubeSprite tied to this screen, which is why detonateCross, spawnEffect
     * and triggerSpecial can cast cells to CubeSprite.
     */
    public final GridCell createCell() {
        return new CubeSprite(this);
    }

    /**
     * Switches the number font used by drawNumber and returns what GridCanvas.setNumberFont
     * returns. Example: on a screen 320 pixels wide, resolveKey("green") selects "small".
     */
    public static boolean resolveKey(String key) {
       // Narrow screens use the small font in place of the green one
       if(Engine.screenWidth < 360){
        if(key.indexOf("green")>= 0){
            key = "small";
        }
       }
        return GridCanvas.setNumberFont(key);
    }

    /**
     * Prepares the board before play: layout values come from the $menu section with the field
     * values as fallbacks, the grid rectangle is copied into the base canvas, and the grid is
     * either restored from the saved board or built fresh.
     */
    public final void loadLevel() {
        overlayImage = Engine.loadImage("/die_bezombied.png", false);
        pendingCell = null;
        showLevelImage = false;
        pendingCount = 1;
        levelComplete = false;
        Engine.selectSection("$menu");

        Engine.selectView(
                Engine.getInt("view.main", 0));
        textboxX = Engine.getInt("x.textbox", textboxX);
        textboxY = Engine.getInt("y.textbox", textboxY);
        headX = Engine.getInt("x.chead", headX);
        headY = Engine.getInt("y.chead", headY);
        leftX = Engine.getInt("x.cleft", leftX);
        leftY = Engine.getInt("y.cleft", leftY);
        rightX = Engine.getInt("x.cright", rightX);
        rightY = Engine.getInt("y.cright", rightY);
        bodyX = Engine.getInt("x.cbody", bodyX);
        bodyY = Engine.getInt("y.cbody", bodyY);
        legsX = Engine.getInt("x.clegs", legsX);
        legsY = Engine.getInt("y.clegs", legsY);
        scoreX = Engine.getInt("x.score", scoreX);
        scoreY = Engine.getInt("y.score", scoreY);
        levelX = Engine.getInt("x.level", levelX);
        levelY = Engine.getInt("y.level", levelY);
        moveX = Engine.getInt("x.move", moveX);
        moveY = Engine.getInt("y.move", moveY);
          moveW = Engine.getInt("w.move", moveW);
           moveH = Engine.getInt("h.move", moveH);
           levelBoxY = Engine.getInt("y.levelcompletebox", levelBoxY);
           nextKillX = Engine.getInt("x.nextkill", nextKillX);
           nextKillY = Engine.getInt("y.nextkill", nextKillY);
             gridX = Engine.getInt("x.grid", gridX);
                gridY = Engine.getInt("y.grid", gridY);
                gridW = Engine.getInt("w.grid", gridW);
                gridH = Engine.getInt("h.grid", gridH);
                // The base canvas fields take the configured grid rectangle before the grid is
                // created or restored below.
                boardX = gridX;
        boardY = gridY;
        boardW = gridW;
        boardH = gridH;
       // Eight columns share the board width; a 360 pixel board gives 45 pixel cells.
       int cellSize = boardW / 8;
        setLevel(0);
        // Starting the shown score at the target keeps it from counting up from zero.
        displayedScore = targetScore();
        levelDone = false;
        needsRefresh = true;
        // A non-empty game.resume value, written by pauseGame, means a saved board exists;
        // otherwise a new 8 by 8 grid is made.
        if (Engine.getString("game.resume", "").length() > 0) {
            restoreBoard();
        } else {
            createGrid(8, 8, cellSize);
        }
        // Uses cellHeight as set by restoreBoard or createGrid just above; 45 pixel cells give a
        // speed of 15.
        fallSpeed = cellHeight / 3;
       backgroundImage = Engine.loadImage("/gamebg.png", false);
       
         resolveKey("numf");
         // Preload the images used during play
         Engine.loadImage("/die_half.png", false);
        Engine.loadImage("/die_part.png", false);
        Engine.loadImage("/die_full.png", false);
        Engine.loadImage("/level_3.png", false);
        Engine.loadImage("/level_2.png", false);
        Engine.loadImage("/level_1.png", false);
        Engine.loadImage("/white1.png", false);
        Engine.loadImage("/white2.png", false);
        Engine.loadImage("/white3.png", false);
        Engine.loadImage("/white4.png", false);
        Engine.loadImage("/explode1.png", false);
        Engine.loadImage("/explode2.png", false);
        Engine.loadImage("/explode3.png", false);
        Engine.loadImage("/explode4.png", false);
       
         Engine.loadImage("/power_saw.png", false);
        Engine.loadImage("/power_bomb.png", false);
        Engine.loadImage("/power_gun.png", false);
        Engine.loadImage("/dissolve1.png", false);
        Engine.loadImage("/dissolve2.png", false);
        Engine.loadImage("/dissolve3.png", false);
        Engine.loadImage("/dissolve4.png", false);
    }

    /**
     * Saves the board and sets game.resume so that the next loadLevel restores it; after a loss
     * nothing is saved, and the resume value stays as updateGame cleared it.
     */
    public final void pauseGame() {
        if (!levelDone) {
            saveBoard();
            Engine.putString("game.resume", "true", true);
        }
    }

    /**
     * Paints one frame and also advances display state: the shown score steps toward the target,
     * the kind counts are capped, and the level-complete image is loaded. In MIDP Graphics, anchor
     * 20 is TOP|LEFT and anchor 3 is HCENTER|VCENTER.
     */
    public final void drawBoard(Graphics g) {
        g.drawImage(backgroundImage, 0, 0, 20);
        super.drawBoard(g);
        if (activeEffect != null) {
            activeEffect.paintTranslated(g);
        }
        GridCell selection = null;
         // The cell selected in the base canvas gets a white frame (colour -1), hidden once the
         // level is won or lost.
         selection = cellAt(getSelected());
        if (selection != null && !levelComplete && !levelDone) {
            g.setColor(-1);
            g.drawRect(cellX(selection.getIndex()), cellY(selection.getIndex()), cellWidth - 1, cellHeight - 1);
        }
        // Each frame adds 100 when more than 100 remain, then 10 when more than 10 remain, else 1.
        // Example: shown 0 and target 250 give 110, then 220, 230, 240, 241, and then steps of
        // one.
        if (displayedScore < targetScore()) {
            if (displayedScore + 100 < targetScore()) {
                displayedScore += 100;
            }
            if (displayedScore + 10 < targetScore()) {
                displayedScore += 10;
            } else {
                displayedScore++;
            }
        }
        // The first tapped cell gets a red frame; the values -1 and -2 draw nothing.
        if (selectedIndex > -1) {
           g.setColor(255, 0, 0);
            g.drawRect(cellX(cellAt(selectedIndex).getIndex()), cellY(cellAt(selectedIndex).getIndex()), cellWidth - 1, cellHeight - 1);
        }
        
        resolveKey("small");
        // Clamping keeps the remaining numbers drawn below from going negative when more parts are
        // cleared than needed.
        if(type4Count > cellTypeGoal)type4Count = cellTypeGoal;
        if(type3Count > cellTypeGoal)type3Count = cellTypeGoal;
        if(type0Count > cellTypeGoal)type0Count = cellTypeGoal;
        if(type2Count > cellTypeGoal)type2Count = cellTypeGoal;
        if(type1Count > cellTypeGoal)type1Count = cellTypeGoal;
        // Each number is how many parts of that kind are still needed, drawn at its configured
        // position.
        drawNumber(g, cellTypeGoal - type1Count, headX, headY, 3);
        drawNumber(g, cellTypeGoal - type0Count, leftX, leftY, 3);
        drawNumber(g, cellTypeGoal - type2Count, rightX, rightY, 3);
        drawNumber(g, cellTypeGoal - type3Count, bodyX, bodyY, 3);
        drawNumber(g, cellTypeGoal - type4Count, legsX, legsY, 3);
         resolveKey("green");
        drawNumber(g, displayedScore, scoreX, scoreY, 40);
        drawNumber(g, levelValue, levelX, levelY, 40);
        GridCanvas.setNumberFont("num");
        // Each move owns an equal slice of the bar. Example: width 307 and limit 20 give 15.35 per
        // move; after 5 moves the used part is 76 pixels and cur reaches 92, the end of the next
        // move's slice.
        float perMoveWidth = ((float)moveW / (float)movesLimit);
        float cur = perMoveWidth * movesMade;
         cur = cur + perMoveWidth;
        float filled = (perMoveWidth) * movesMade;
         // Clipping to the inside of the bar keeps both fills off its one pixel border.
         Engine.setClip(g, moveX + 1, moveY + 1, moveW - 2, moveH - 2);
         if (!levelComplete) {
            // With one move left, the next move's slice blinks red; otherwise it has a steady
            // colour.
            if (movesMade == movesLimit - 1) {
                // Last move: blink the bar in red
                if (Engine.isBlinkOn()) {
                    g.setColor(255, 0, 0);
                    g.fillRect(moveX, moveY, (int) cur, moveH);
                }
            } else {
                g.setColor(2381855);
                g.fillRect(moveX, moveY, (int) cur, moveH);
            }
         }
        // Once the level is complete, the used part flickers through a random colour offset.
        if (levelComplete) {
            g.setColor(2948630 + Engine.random(100));
        } else {
            g.setColor(2948630);
        }
        g.fillRect(moveX, moveY, (int) filled, moveH);
        Engine.resetClip(g);
        if (pendingCell != null) {
            int i = 0;
            while (i < pendingCount) {
                drawSprite(g, pendingCell);
                i++;
            }
        }
        // On a win the level-complete image shows only on blink-on frames. Otherwise the image is
        // hidden on blink-off frames while levelStage is not -1 or showLevelImage is set, so only
        // the -1 image stays steady, and nothing draws while overlayImage is null.
        if (levelComplete) {
            if (!Engine.isBlinkOn()) {
                return;
            }
            overlayImage = Engine.loadImage("/levelcomplete.png", false);
        } else if (levelStage != -1 && !Engine.isBlinkOn() || overlayImage == null || showLevelImage && !Engine.isBlinkOn()) {
            return;
        }
        g.drawImage(overlayImage, textboxX, textboxY, 3);
    }

    /**
     * Drag path: the cell selected in the base canvas is swapped with the pressed cell. swapBusy
     * blocks a second swap during the same drag until onCellTouched clears it, and nothing happens
     * while cells animate.
     */
    public final void onCellPressed(GridCell cell) {
        if (isAnimating()) {
            return;
        }
        int oldPos = getSelected();
        if (!swapBusy && oldPos != -1 && cell.getIndex() != oldPos) {
            swapBusy = true;
            cellAt(oldPos).setSelected(false);
            cell.setSelected(false);
            if (canSwap(oldPos, cell.getIndex())) {
                chainIndex = 1;
                // A kind 6 start cell acts on the target before the swap: another special (kind 5
                // or more) is chained through activateCells, while a plain part is counted toward
                // the goal through onCellScored style 1 and cleared.
                if (cellAt(oldPos).getKind() == 6) {
                    if (cell.getKind() >= 5) {
                        activateCells(cellAt(oldPos), cell);
                    } else {
                        onCellScored(1, cell);
                        clearCell(cell.getIndex());
                    }
                }
                if (!isAnimating()) {
                    chainIndex = 1;
                }
                // Marks the board unsaved, so updateGame saves it once the swap settles.
                needsRefresh = false;
                applySwap(oldPos, cell.getIndex());
                // Only swaps that make a plain line cost a move; see chainBonus.
                movesMade += chainBonus;
            } else {
                Engine.playEffect("snd.error");
            }
            // Set whether or not the swap was accepted, so onCellTouched swallows the touch that
            // ends this drag.
            selectedIndex = -2;
        }
    }

    /**
     * Accepts a swap only between orthogonal neighbours. Two specials are refused and a special
     * start cell is accepted at once; otherwise the cells are exchanged, tested and exchanged
     * back, so the board is unchanged on return. The result is true when either cell then
     * completes a zombie shape or lies in a row or column of three or more.
     */
    private boolean canSwap(int fromIndex, int toIndex) {
        boolean result = false;
        boolean skip = false;
        int toIndex2 = toIndex;
        int fromIndex2 = fromIndex;
        if (rightOf(fromIndex2) != null && rightOf(fromIndex2).getIndex() == toIndex2) {
            skip = true;
        } else if (leftOf(fromIndex2) != null && leftOf(fromIndex2).getIndex() == toIndex2) {
            skip = true;
        } else if (downOf(fromIndex2) != null && downOf(fromIndex2).getIndex() == toIndex2) {
            skip = true;
        } else if (upOf(fromIndex2) != null && upOf(fromIndex2).getIndex() == toIndex2) {
            skip = true;
        }
        if (skip) {
            chainBonus = 0;
            if (cellAt(fromIndex).getKind() >= 5 && cellAt(toIndex).getKind() >= 5) {
                return false;
            }
            if (cellAt(fromIndex).getKind() >= 5) {
                return true;
            }
            // Try the swap, look for a match, then swap back
            swapCells(fromIndex, toIndex);
            simulating = true;
            // simulating makes detonateCross only report the shape, so nothing is removed or
            // scored during the test. Example: moving legs under a body and head makes this true
            // and leaves chainBonus at 0.
            result = hasMatchAt(fromIndex) || hasMatchAt(toIndex);
           simulating = false;
            // The line check only runs when no zombie shape formed; setting chainBonus to 1 here
            // makes the swap cost a move if it is accepted.
            if (!result) {
                 if (columnCells(fromIndex).length >= 3) {
                    result = true;
                } else if (rowCells(fromIndex).length >= 3) {
                    result = true;
                } else if (columnCells(toIndex).length >= 3) {
                    result = true;
                } else if (rowCells(toIndex).length >= 3) {
                    result = true;
                }
                chainBonus = 1;
            }
            // The second exchange restores the layout; applySwap makes the real move afterwards.
            swapCells(fromIndex, toIndex);
        }
        return result;
    }

    /**
     * Tap path: the first tap selects a cell, tapping it again deselects it, and tapping another
     * cell tries the swap with the same rules as onCellPressed and then clears the selection.
     */
    public final void onCellTouched(GridCell cell, boolean isSwap) {
        // -2 is set by onCellPressed after a drag swap. The touch that ends that drag is swallowed
        // here, and the selection is cleared.
        // This comes ahead of the isAnimating test, so it also runs while the swap animates.
        if (selectedIndex == -2) {
            selectedIndex = -1;
            swapBusy = false;
            return;
        }
        if (isAnimating()) {
            return;
        }
        // Only touches with isSwap false are handled, and they release swapBusy.
        if (!isSwap) {
            swapBusy = false;
            if (selectedIndex != -1) {
                if (selectedIndex == cell.getIndex()) {
                    selectCell(cell.getIndex(), false);
                     selectedIndex = -1;
                    return;
                }
                cellAt(selectedIndex).setSelected(false);
                 if (canSwap(selectedIndex, cell.getIndex())) {
                    chainIndex = 1;
                    // Same kind 6 handling as in the drag path: the target is chained or cleared
                    // before the swap.
                    if (cellAt(selectedIndex).getKind() == 6) {
                        if (cell.getKind() >= 5) {
                            activateCells(cellAt(selectedIndex), cell);
                        } else {
                            onCellScored(1, cell);
                            clearCell(cell.getIndex());
                        }
                    }
                    if (!isAnimating()) {
                        chainIndex = 1;
                    }
                    needsRefresh = false;
                    applySwap(selectedIndex, cell.getIndex());
                    movesMade += chainBonus;
                } else {
                    Engine.playEffect("snd.error");
                }
                selectedIndex = -1;
                return;
            }
            selectedIndex = cell.getIndex();
            selectCell(cell.getIndex(), true);
        }
    }

    /**
     * Awards baseScore times chainIndex with a popup at the cell, then raises chainIndex. Example:
     * three calls with 2 right after a swap award 2, 4 and 6.
     */
    void spawnEffect(int baseScore, CubeSprite cell) {
        int points = baseScore * chainIndex;
        ScorePopup popup = new ScorePopup(this);
        int i = points;
        popup.start(i, cell);
        addScore(i);
        chainIndex++;
    }

    
    /**
     * Reports whether the cell at index belongs to a complete zombie shape by finding its legs
     * cell and passing that to detonateCross; with simulating false, that call also clears the
     * shape. Kind 0 looks for the body to its right, kind 2 to its left, kind 1 for the body below
     * it, and kind 3 for the legs below it.
     */
    final boolean hasMatchAt(int index) {
        GridCell cell = cellAt(index);
        if (cell.getKind() == 4) {
            return detonateCross(index);
        }
         GridCell body = null;
         GridCell legs = null;
        if (cell.getKind() == 0 && (body = rightOf(index)) != null && body.getKind() == 3) {
            if ((legs = downOf(body.getIndex())) != null && legs.getKind() == 4) {
                return detonateCross(legs.getIndex());
            }
        }
        if (cell.getKind() == 2 && (body = leftOf(index)) != null && body.getKind() == 3) {
            if ((legs = downOf(body.getIndex())) != null && legs.getKind() == 4) {
                return detonateCross(legs.getIndex());
            }
        }
        if (cell.getKind() == 1 && (body = downOf(index)) != null && body.getKind() == 3) {
            if ((legs = downOf(body.getIndex())) != null && legs.getKind() == 4) {
                return detonateCross(legs.getIndex());
            }
        }
        if (cell.getKind() == 3 && (legs = downOf(index)) != null && legs.getKind() == 4) {
            return detonateCross(legs.getIndex());
        }
        return false;
    }

    // A zombie is formed by legs (kind 4) with body (3) and head (1) stacked on top;
    // arms (kinds 0 and 2) beside the body raise the bonus.
    private boolean detonateCross(int centerIndex) {
        // valid means the legs, body and head stack exists; left and down then hold the arm cells
        // beside the body.
        boolean valid = false;
        boolean foundChest = false;
        boolean foundHead = false;
        GridCell center = cellAt(centerIndex);
        GridCell chest = null;
         GridCell head = null;
        GridCell left = null;
         GridCell down = null;
        // The shape is legs at centerIndex, body directly above, and head above the body. Arms are
        // checked at the body's left (kind 0) and right (kind 2).
        if (center.getKind() == 4 && (chest = upOf(centerIndex)) != null && chest.getKind() == 3 && (head = upOf(chest.getIndex())) != null && head.getKind() == 1) {
            valid = true;
            // The variable down holds the right-hand arm; a neighbour of the wrong kind is dropped
            // to null.
            if ((left = leftOf(chest.getIndex())) != null && left.getKind() != 0) {
                left = null;
            }
            if ((down = rightOf(chest.getIndex())) != null && down.getKind() != 2) {
                down = null;
            }
            // foundChest means at least one arm and foundHead means both.
            foundChest = down != null || left != null;
            foundHead = down != null && left != null;
        }
        // Removal, flags, scoring and sound only happen outside a canSwap test.
        if (valid && !simulating) {
            Engine.vibrate(comboSound);
            markForRemoval(centerIndex);
            ((CubeSprite) center).whiteFlash = valid;
            ((CubeSprite) center).sawFlag = foundChest;
            ((CubeSprite) center).gunFlag = foundHead;
             // The body is marked and its kind rewritten from the arms: 6 with none, 7 with one
             // arm, 5 with both.
             markForRemoval(chest.getIndex());
            ((CubeSprite) chest).whiteFlash = valid;
            ((CubeSprite) chest).sawFlag = foundChest;
            ((CubeSprite) chest).gunFlag = foundHead;
             ((CubeSprite) chest).kind = foundChest ? 7 : 6;
            if (foundHead) {
                ((CubeSprite) chest).kind = 5;
            }
             markForRemoval(head.getIndex());
            ((CubeSprite) head).whiteFlash = valid;
            ((CubeSprite) head).sawFlag = foundChest;
            ((CubeSprite) head).gunFlag = foundHead;
             if (left != null) {
                markForRemoval(left.getIndex());
                ((CubeSprite) left).whiteFlash = valid;
                ((CubeSprite) left).sawFlag = foundChest;
                ((CubeSprite) left).gunFlag = foundHead;
            }
            if (down != null) {
                markForRemoval(down.getIndex());
                ((CubeSprite) down).whiteFlash = valid;
                ((CubeSprite) down).sawFlag = foundChest;
                ((CubeSprite) down).gunFlag = foundHead;
            }
            // The award lands at the body cell: 1000 with both arms, 200 with one, 100 with none,
            // each multiplied by chainIndex.
            if (foundHead) {
                spawnEffect(1000, (CubeSprite) chest);
            } else if (foundChest) {
                spawnEffect(200, (CubeSprite) chest);
            } else if (valid) {
                spawnEffect(100, (CubeSprite) chest);
            }
            playSound(4);

        }
        return valid;
    }

    public final void updateGame() {
         // levelStage is refreshed from powerLevel before the base update, so the overlay choice
         // below sees the current value.
         levelStage = powerLevel;
        super.updateGame();
       
        // The stage overlay follows levelStage only while the game is running; other values, such
        // as 0, keep the current image.
        if (!isLevelGoalMet() && !levelDone) {
            if (levelStage == -1) {
                overlayImage = Engine.loadImage("/die_bezombied.png", false);
            } else if (levelStage == 1) {
                overlayImage = Engine.loadImage("/die_half.png", false);
            } else if (levelStage == 2) {
                overlayImage = Engine.loadImage("/die_part.png", false);
            } else if (levelStage == 3) {
                overlayImage = Engine.loadImage("/die_full.png", false);
            }
        }
        // Cascades are resolved only on a settled board. Each cell is first tried as the legs of a
        // zombie shape; if none forms there, its row and column lines of three or more are scored
        // and removed.
        if (!isAnimating()) {
             for (int i = 0; i < cellCount(); i++) {
                int[] row = rowCells(i);
                 int[] col = columnCells(i);
                if (!detonateCross(i)) {
                 // Each non-busy cell in a line scores 2 times the rising chainIndex, so a fresh
                 // line of three after a swap pays 2 + 4 + 6 = 12.
                 if (col.length >=  3) {
                    for (int j = 0; j < col.length; j++) {
                        if (!cellAt(col[j]).isBusy()) {
                            spawnEffect(2, (CubeSprite) cellAt(col[j]));
                        }
                    }
                }
                if (row.length >=  3) {
                    for (int j2 = 0; j2 < row.length; j2++) {
                        if (!cellAt(row[j2]).isBusy()) {
                            spawnEffect(2, (CubeSprite) cellAt(row[j2]));
                        }
                    }
                }
                // Lines are removed only after both have been scored, and each removed line
                // vibrates.
                if (row.length >= 3) {
                    removeCells(row);
                    Engine.vibrate(matchSound);
                }
                if (col.length >= 3) {
                    removeCells(col);
                    Engine.vibrate(matchSound);
                }
                }
            }

            // The banner starts once the goal is met and no animation or timer is still running.
            if (!isAnimating() && isLevelGoalMet() && !hasTimers()) {
                new LevelBanner(this).start();
            }
            // Running out of moves without meeting the goal ends the game. The resume data and
            // game_cache are cleared, so the next start cannot resume this board.
            // levelDone makes it run once.
            if (!isAnimating() && !levelDone && (movesMade >= movesLimit && !isLevelGoalMet())) {
                Engine.putString("game.resume", "", true);
                Engine.putString("game.no-resume", "true", true);
                levelDone = true;
                displayedScore = targetScore();
                new GameOverScreen(this).show();
                if (Engine.getString("adson", "").length() > 0) {
                    AdManager.showAd();
                }
                Engine.deleteStore("game_cache");
            }
            // needsRefresh is cleared by a swap, so the board is saved once after each move
            // settles.
            // A lost game is not saved again once its game-over view is up.
            if (!isAnimating() && !needsRefresh && !levelDone) {
                needsRefresh = true;
                saveBoard();
            }
        }
    }

    /**
     * True only when all five part counts have reached cellTypeGoal.
     */
    private boolean isLevelGoalMet() {
         if (type3Count >= cellTypeGoal && type1Count >= cellTypeGoal
                && type0Count >= cellTypeGoal && type2Count >= cellTypeGoal
                && type4Count >= cellTypeGoal) {
            return true;
        }
        return false;
    }

    /**
     * Appends this screen's fields after the base state. readState must read them in exactly this
     * order and with the same types, so a field added here needs its matching read at the same
     * position. displayedScore is not stored.
     */
    public final void writeState(DataOutputStream out) throws IOException {
        super.writeState(out);
        out.writeInt(selectedIndex);
        out.writeInt(chainIndex);
        out.writeInt(levelStage);
        out.writeBoolean(showLevelImage);
        out.writeInt(levelValue);
        out.writeInt(movesMade);
        out.writeInt(movesLimit);
        out.writeInt(pendingCount);
        out.writeBoolean(levelComplete);
        out.writeInt(type1Count);
        out.writeInt(type4Count);
        out.writeInt(type0Count);
        out.writeInt(type2Count);
        out.writeInt(type3Count);
        out.writeInt(cellTypeGoal);
    }

    public final void readState(DataInputStream in) throws IOException {
        super.readState(in);
        selectedIndex = in.readInt();
        chainIndex = in.readInt();
        // The shown score takes the target read with the base state above, so a resumed game does
        // not count up.
        displayedScore = targetScore();
        levelStage = in.readInt();
        showLevelImage = in.readBoolean();
        levelValue = in.readInt();
        movesMade = in.readInt();
        movesLimit = in.readInt();
        pendingCount = in.readInt();
        levelComplete = in.readBoolean();
        type1Count = in.readInt();
        type4Count = in.readInt();
        type0Count = in.readInt();
        type2Count = in.readInt();
        type3Count = in.readInt();
        cellTypeGoal = in.readInt();
    }

    /**
     * Style 7 on a special sets off its effect; style 1 counts a cleared part of kinds 0 to 4
     * toward the goal, and other styles or kinds add nothing here.
     */
    public final void onCellScored(int style, GridCell cell) {
        super.onCellScored(style, cell);
        if (style == 7 && cell.getKind() >= 5) {
            triggerSpecial(cell);
        }
        if (style == 1) {
            if (cell.getKind() == 4) {
                type4Count++;
            }
            if (cell.getKind() == 0) {
                type0Count++;
            }
            if (cell.getKind() == 2) {
                type2Count++;
            }
            if (cell.getKind() == 1) {
                type1Count++;
            }
            if (cell.getKind() == 3) {
                type3Count++;
            }
        }
    }
    /**
     * Chains one special into another. Null cells, as passed by the 3x3 blast at the grid edge,
     * are ignored. A target whose flag is already non-zero is skipped; triggerSpecial sets the
     * flag on a kind 7 cell before its blast, so that cell is not set off twice.
     */
    void activateCells(GridCell start, GridCell target) {
        if (start == null || target == null) {
            return;
        }
        
        if (target.getFlag() != 0) {
            return;
        }
        
        
        // A kind 6 target is only marked for removal; other targets are set off.
        if(target.getKind() == 6){
          markForRemoval(target.getIndex());
        }else{
        triggerSpecial(target);
        } if (start.getKind() == 6) {
            if (start.getState() == 104 || start.getState() == 103) {
                start.advanceState();
                // index / COLUMNS gives the row number; on row 7 the state alternates between 103
                // and 104 instead of going to 101.
                if (start.getIndex() / COLUMNS != 7) {
                    setCellState(start.getIndex(), 101);
                } else if (start.getState() == 104) {
                    setCellState(start.getIndex(), 103);
                } else {
                    setCellState(start.getIndex(), 104);
                }
            } else if (start.getState() == 102 || start.getState() == 101) {
                start.advanceState();
               
                // Chooses 103 or 104 from the countCells result for the start cell.
                if (countCells(start.getIndex()) <= 4) {
                    setCellState(start.getIndex(), 103);
                } else {
                    setCellState(start.getIndex(), 104);
                }
            }
            triggerSpecial(target);
        }
    }
    /**
     * Sets off one special cell by kind: 5 clears a whole kind, 6 takes a state from where its
     * linked partner lies, and 7 clears the 3x3 block around it. Each plain cell cleared here
     * scores 20 times chainIndex through spawnEffect.
     */
    private void triggerSpecial(GridCell cell) {
        if (cell.getKind() == 5) {
            // Clears every cell of the linked cell's kind
            Engine.vibrate(crushSound);
            // Without a linked cell the cleared kind is 4; a linked special also falls back to
            // kind 4 and is chained through activateCells.
            int color = cell.getLinkedIndex() > -1 ?
                    cellAt(cell.getLinkedIndex()).getKind() : 4;
            if (color >= 5) {
                color = 4;
                activateCells(cell, cellAt(cell.getLinkedIndex()));
            }
            int i = 0;
            while (i < cellCount()) {
                GridCell c = cellAt(i);
                if (c.getKind() == color) {
                    // Flag 2 marks the cells taken by this sweep.
                    c.setFlag(2);
                    markForRemoval(c.getIndex());
                   
                    spawnEffect(10 * 2, (CubeSprite) c);
                }
                i++;
            }
            cell.advanceState();
            markForRemoval(cell.getIndex());
            playSound(2);
        }
        if (cell.getKind() == 6) {
            // The partner's direction picks the state: right 101, up 102, left 103, down 104; with
            // no partner, or a partner not beside the cell, 103 stays.
            int state = 103;
             int partnerIndex;
            if ((partnerIndex = cell.getLinkedIndex()) != -1) {
                GridCell other;
                if ((other = leftOf(cell.getIndex())) != null && other.getIndex() == partnerIndex) {
                    state = 103;
                }
                if ((other = downOf(cell.getIndex())) != null && other.getIndex() == partnerIndex) {
                    state = 104;
                }
                if ((other = upOf(cell.getIndex())) != null && other.getIndex() == partnerIndex) {
                    state = 102;
                }
                if ((other = rightOf(cell.getIndex())) != null && other.getIndex() == partnerIndex) {
                    state = 101;
                }
            }
            setCellState(cell.getIndex(), state);
        }
        if (cell.getKind() == 7) {
            // Clears the surrounding 3x3 block
            cell.setFlag(1);
            cell.advanceState();
            markForRemoval(cell.getIndex());
            // The 3x3 block is reached through the right and left neighbours and their up and down
            // cells, plus this cell's own up and down. Normal cells (kind below 5) are cleared
            // and scored 20 each; specials are chained through activateCells.
            GridCell neighbour = rightOf(cell.getIndex());
            if (neighbour != null) {
                 GridCell other = upOf(neighbour.getIndex());
                 GridCell other2 = downOf(neighbour.getIndex());
                if (neighbour.getKind() < 5) {
                     spawnEffect(10 * 2, (CubeSprite) neighbour);
                    
                    neighbour.setFlag(1);
                    neighbour.advanceState();
                    markForRemoval(neighbour.getIndex());
                } else {
                    activateCells(cell, neighbour);
                }
                // A null cell at the grid edge falls into the else branch, and activateCells
                // ignores it.
                if (other != null && other.getKind() < 5) {
                 spawnEffect(10 * 2, (CubeSprite) other);
                    
                    other.setFlag(1);
                    other.advanceState();
                    markForRemoval(other.getIndex());
                } else {
                    activateCells(cell, other);
                }
                if (other2 != null && other2.getKind() < 5) {
                   spawnEffect(10 *2, (CubeSprite) other2);
                    other2.setFlag(1);
                    other2.advanceState();
                    markForRemoval(other2.getIndex());
                } else {
                    activateCells(cell, other2);
                }
            }
            neighbour = leftOf(cell.getIndex());
            if (neighbour != null) {
                 GridCell other = upOf(neighbour.getIndex());
                 GridCell other2 = downOf(neighbour.getIndex());
                if (neighbour.getKind() < 5) {
                   spawnEffect(10 *2, (CubeSprite) neighbour);
                    
                    neighbour.setFlag(1);
                    neighbour.advanceState();
                    markForRemoval(neighbour.getIndex());
                } else {
                    activateCells(cell, neighbour);
                }
                if (other != null && other.getKind() < 5) {
                 spawnEffect(10 *2, (CubeSprite) other);
                    
                    other.setFlag(1);
                    other.advanceState();
                    markForRemoval(other.getIndex());
                } else {
                    activateCells(cell, other);
                }
                if (other2 != null && other2.getKind() < 5) {
                  spawnEffect(10 *2, (CubeSprite) other2);
                   
                    other2.setFlag(1);
                    other2.advanceState();
                    markForRemoval(other2.getIndex());
                } else {
                    activateCells(cell, other2);
                }
            }
            GridCell right;
            // Last, the cells straight above and below complete the block.
            if ((right = upOf(cell.getIndex())) != null) {
                if (right.getKind() < 5) {
                
                    right.setFlag(1);
                    right.advanceState();
                    markForRemoval(right.getIndex());
                      spawnEffect(10 * 2, (CubeSprite) right);
                } else {
                    activateCells(cell, right);
                }
            }
            if ((right = downOf(cell.getIndex())) != null) {
                if (right.getKind() < 5) {
                   
                    right.setFlag(1);
                    right.advanceState();
                    markForRemoval(right.getIndex());
                    spawnEffect(20, (CubeSprite) right);
                } else {
                    activateCells(cell, right);
                }
            }
            playSound(3);
        }
    }
    public final void onPointerMove(int x, int y) {
        super.onPointerMove(x, y);
    }

    /**
     * Plays a short clip: 2 shotgun.wav, 3 dynamite.wav, 4 zombie.wav, 5 wining.wav, and any other
     * index chainsaw3.wav. Sound plays only when enabled and the screen is at least 360 pixels
     * wide. Any exception while loading or starting is caught and dropped, so a sound problem does
     * not stop the game.
     */
    final void playSound(int index) {
       
       if (Engine.isSoundOn() && Engine.screenWidth >= 360){
         try{
             String resouceString = "/chainsaw3.wav";
            if(index == 3){
                resouceString = "/dynamite.wav";
            }else if(index == 2){
                resouceString = "/shotgun.wav";
            }else if(index == 4){
                resouceString = "/zombie.wav";
            }else if(index == 5){
                resouceString = "/wining.wav";
            }
            // Reuse the player when the same sound is requested again
            if(playingSound == index && player != null){
                player.start();
            }else{
            // A different sound closes the old player first, so only one Player is held at a time.
            if(player != null){
                player.close();
                player = null;
            }
            player = Manager.createPlayer(getClass().getResourceAsStream(resouceString),  "audio/x-wav");
          
            player.start();
             playingSound = index;
            }
         }catch(Exception e){
            
         }
       }
    }
}
