package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Receives the answer of a ConfirmScreen together with the command that asked for it.
 */
public interface ConfirmationCallback {

    public void runCommand(Command cmd, boolean accepted) throws Exception;
}
