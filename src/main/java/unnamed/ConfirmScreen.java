/*
 * Shows the question with Yes and No commands; commandAction turns the pressed command into a
 * boolean and passes it, with the command stored at construction, to the callback, and any
 * exception from the callback is printed and shown through the app.
 */
package unnamed;

import de.zentevia.locviewer.midlet.LocViewer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Asks a yes/no question; either answer is handed to the callback with the command that asked.
 */
public final class ConfirmScreen extends Form implements CommandListener {

    private LocViewer app;
    private Command command;
    private ConfirmationCallback callback;
    private Command yesCommand;

    public ConfirmScreen(String title, String text, LocViewer app, Command command,
            ConfirmationCallback callback) {
        super(title);
        this.app = app;
        this.command = command;
        this.callback = callback;
        append(text);
        // Kept in a field because commandAction tells the answer by identity: any command other
        // than this one, No included, counts as refused.
        yesCommand = new Command(Messages.get("LABEL_YES"), Command.OK, 1);
        addCommand(yesCommand);
        addCommand(new Command(Messages.get("LABEL_NO"), Command.CANCEL, 2));
        // The app, not this form, is set as command listener, so commandAction runs only when
        // called from outside.
        setCommandListener(app);
    }

    public final void commandAction(Command cmd, Displayable displayable) {
        try {
            callback.runCommand(command, cmd == yesCommand);
        } catch (Exception e) {
            e.printStackTrace();
            app.showError(e.toString());
        }
    }
}
