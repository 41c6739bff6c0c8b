package unnamed;

import de.zentevia.locviewer.midlet.LocViewer;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Lists the GPX files of the device folder. Choosing one imports it through an ImportForm on its
 * own thread; after a finished import the form asks whether to delete the file and hands the
 * answer to runCommand here, which deletes it on Yes and returns to the route list.
 */
public final class ImportScreen extends List implements CommandListener, ConfirmationCallback {

	private LocViewer app;
	// The route list that opened this screen; the import reloads it and returns to it.
	private Displayable routeScreen;
	private String fileName;

	public ImportScreen(LocViewer app) {
		super(Messages.get("TITLE_IMPORT"), Choice.IMPLICIT);
		this.app = app;
		routeScreen = Display.getDisplay(app).getCurrent();
		setCommandListener(app);
		addCommand(new Command(Messages.get("LABEL_BACK"), Command.BACK, 1));
		try {
			String[] files = PlatformUtil.getInstance().listFiles(PlatformUtil.getInstance().getFolderPath());
			for (int i = 0; i < files.length; i++) {
				if (files[i].toLowerCase().endsWith(".gpx")) {
					append(files[i], null);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			app.showError(e.toString());
		}
	}

	public final void commandAction(Command cmd, Displayable disp) {
		if (cmd == List.SELECT_COMMAND) {
			if (getSelectedIndex() >= 0) {
				fileName = getString(getSelectedIndex());
				// Built while this screen is current: the form comes back here on Stop or an error.
				ImportForm form = new ImportForm(app, fileName, routeScreen);
				Display.getDisplay(app).setCurrent(form);
				new Thread(form).start();
			}
		} else if (cmd.getCommandType() == Command.BACK) {
			Display.getDisplay(app).setCurrent(routeScreen);
		}
	}

	public final void runCommand(Command cmd, boolean accepted) throws Exception {
		if (accepted) {
			PlatformUtil.getInstance().deleteFile(PlatformUtil.getInstance().getFolderPath() + "/" + fileName);
		}
		Display.getDisplay(app).setCurrent(routeScreen);
	}
}
