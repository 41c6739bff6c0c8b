package unnamed;

import de.zentevia.locviewer.midlet.LocViewer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Sends the position as a text message. The number starts as the last one used (option 19), the
 * text as the SMS pattern (option 20) with {0} to {5} replaced by the six values of
 * CoordinateFormat.formatPosition: position (two parts), altitude, speed, time, course.
 */
public final class SendScreen extends Form implements CommandListener, Runnable {

	private LocViewer app;
	private Displayable previousScreen;
	private TextField numberField;
	private TextField textField;
	private Command sendCommand;
	private String number;
	private String text;

	public SendScreen(LocViewer app) {
		super(Messages.get("TITLE_SEND"));
		this.app = app;
		previousScreen = Display.getDisplay(app).getCurrent();
		String message = Messages.fill(app.getOptions().readString(20, false),
				app.getFormat().formatPosition(new String[6]));
		numberField = new TextField(Messages.get("LABEL_NUMBER"), app.getOptions().readString(19, false),
				20, TextField.PHONENUMBER);
		append(numberField);
		textField = new TextField(Messages.get("LABEL_TEXT"), message, Math.max(160, message.length()),
				TextField.ANY);
		append(textField);
		setCommandListener(app);
		sendCommand = new Command(Messages.get("LABEL_SEND"), Command.OK, 1);
		addCommand(sendCommand);
		addCommand(new Command(Messages.get("LABEL_BACK"), Command.BACK, 2));
	}

	public final void commandAction(Command cmd, Displayable disp) {
		if (cmd == sendCommand) {
			number = numberField.getString();
			text = textField.getString();
			if (number.length() == 0) {
				app.showError(Messages.get("TEXT_NO_NUMBER"));
				return;
			}
			app.getOptions().writeString(19, number);
			Display.getDisplay(app).setCurrent(previousScreen);
			// Sending may block (a network, a question of the phone), so it runs on its own thread.
			new Thread(this).start();
		} else if (cmd.getCommandType() == Command.BACK) {
			Display.getDisplay(app).setCurrent(previousScreen);
		}
	}

	public final void run() {
		try {
			MessageSender sender = MessageSender.getInstance();
			if (sender == null) {
				app.showError(Messages.get("TEXT_NO_SMS"));
			} else {
				sender.sendText(number, text);
				app.showInfo(Messages.format("TEXT_SMS_SENT", new Object[] { number }));
			}
		} catch (Exception e) {
			e.printStackTrace();
			app.showError(e.toString());
		}
	}
}
