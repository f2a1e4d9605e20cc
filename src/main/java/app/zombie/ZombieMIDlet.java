/*
 * Starts the game once per MIDlet instance. startApp sets the Engine up, creates the board,
 * registers it and two game-over forms under view ids read from settings, then builds the level
 * under the board's lock. Pausing, destroying and the forms' Exit command all go through the
 * board's pauseGame, and Exit then ends the MIDlet.
 */
package app.zombie;

import framework.core.app.util.Engine;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The start: sets the Engine up, creates the board, registers the views and builds the level,
 * resuming the board that the last pause saved.
 */
public final class ZombieMIDlet extends MIDlet implements CommandListener {
    private ZombieBoardScreen board;

    protected void startApp() throws MIDletStateChangeException {
        // startApp runs again on each resume after a pause; a non-null board means setup is done,
        // so resuming changes nothing here.
        if (board != null) {
            return;
        }
        try {
            Engine.setUp(this);
        } catch (IOException e) {
            throw new MIDletStateChangeException(e.toString());
        }
        board = new ZombieBoardScreen();
        // The section is selected before the view ids are read, so getInt finds them under [$menu]
        // before the unsectioned values; an id found in neither falls back to 0.
        Engine.selectSection("$menu");
        Engine.registerView(Engine.getInt("view.main", 0), board);
        Engine.registerView(Engine.getInt("view.gameover", 0), gameOverView(false));
        Engine.registerView(Engine.getInt("view.adgameover", 0), gameOverView(true));
        // The board's first frame waits until the level is built
        synchronized (board) {
            board.loadLevel();
        }
    }

    private Form gameOverView(boolean withAd) {
        Form form = new Form("Game over");
        form.append("The game is over.\n");
        if (withAd) {
            form.append("[ advertisement ]\n");
        }
        form.addCommand(new Command("Exit", Command.EXIT, 1));
        form.setCommandListener(this);
        return form;
    }

    protected void pauseApp() {
        board.pauseGame();
    }

    protected void destroyApp(boolean unconditional) {
        board.pauseGame();
    }

    public void commandAction(Command command, Displayable screen) {
        // notifyDestroyed does not call destroyApp, so it is called first to run the board's
        // pauseGame; any command on either form ends the app.
        destroyApp(true);
        notifyDestroyed();
    }
}
