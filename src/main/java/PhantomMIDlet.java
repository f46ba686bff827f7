/*
 * Runs the game as a MIDlet. It builds the canvas once, shows it on start, saves settings on
 * destroy, and offers a name-entry form whose Save command records a high score before returning
 * to the canvas. State is shared through static fields of GameState and GameCanvas.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class PhantomMIDlet extends MIDlet implements CommandListener {
    public GameCanvas canvas;
    public TextField nameField;
    public Command saveCommand;

    public PhantomMIDlet() {
        canvas = new GameCanvas(this);
    }

    public final void startApp() throws MIDletStateChangeException {
        Display.getDisplay(this).setCurrent(canvas);
        // startApp can run again after a pause, so the null check keeps the existing game rather
        // than replacing it.
        if(canvas.game == null) canvas.game = new GameState(canvas);
    }

    public final void pauseApp() {}

    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        GameCanvas.ready = false;
        GameState.saveSettings();
        this.notifyDestroyed();
    }

    public final void exitApp() {
        // Any exception from destroyApp is swallowed, so exitApp never throws.
        try {
            GameCanvas.ready = false;
            destroyApp(true);
            this.notifyDestroyed();
        } catch(Exception e) {}
    }

    public final void showNameEntry() {
        Form form = new Form("    High Score    ");
        form.append("Please Enter Name");
        // Entry is limited to five characters of any input type.
        nameField = new TextField("", "", 5, TextField.ANY);
        form.append(nameField);
        saveCommand = new Command("Save", Command.BACK, 1);
        form.addCommand(saveCommand);
        form.setCommandListener(this);
        Display.getDisplay(this).setCurrent(form);
    }

    public final void commandAction(Command c, Displayable d) {
        // Any other command skips saving and only returns to the canvas.
        if(c == saveCommand) {
            // Store the entered name with the score, then return to the high score screen
            GameState.highScoreNames[GameState.highScoreIndex] = nameField.getString();
            // The name and score share highScoreIndex, which must already hold a valid slot before
            // this runs.
            GameState.scores[GameState.highScoreIndex] = GameState.score;
            GameState.saveScores();
            GameCanvas.state = 2;
            GameState.menuPage = 7;
            GameCanvas.menuSelection = -1;
            GameCanvas.showUpArrow = false;
            GameCanvas.showDownArrow = false;
        }
        Display.getDisplay(this).setCurrent(canvas);
        System.gc();
    }
}
