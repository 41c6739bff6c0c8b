/*
 * A form that shows a progress gauge while a GpxImporter reads a file, and that serves as the
 * importer's progress listener. run() performs the import on whichever thread calls it. Stop
 * cancels the import and returns to the screen that was current when the form was built. finished
 * chooses the next screen: the previous one after a cancel, an error alert after a failure, or,
 * after success, a reloaded route list and a prompt to delete the imported file.
 */
package unnamed;

import de.zentevia.locviewer.midlet.LocViewer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

public final class ImportForm extends Form implements CommandListener, ProgressListener, Runnable {

	private LocViewer app;

	private String fileName;

	private RouteListScreen routeScreen;

	private Displayable previousScreen;

	private Gauge progressGauge;

	private CancelableTask importer;

	public ImportForm(LocViewer app, String fileName, Displayable routeScreen) {
		super(Messages.get("TITLE_IMPORT"));
		this.app = app;
		this.fileName = fileName;
		this.routeScreen = (RouteListScreen) routeScreen;
		// The previous screen is captured here, so the form has to be built before it is shown.
		previousScreen = Display.getDisplay(app).getCurrent();
		importer = new GpxImporter(app.getRouteStore());
		importer.callback = this;
		try {
			initProgressGauge();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initProgressGauge() throws Exception {
		final int result = importer.getResult();
		// getResult gives Gauge.INDEFINITE here, so the gauge has no maximum and starts in
		// incremental-updating mode.
		progressGauge = new Gauge(Messages.get("LABEL_PROGRESS"), false, result, result == Gauge.INDEFINITE ? Gauge.INCREMENTAL_UPDATING : Gauge.CONTINUOUS_IDLE);

		setCommandListener(app);
		addCommand(new Command(Messages.get("LABEL_STOP"), Command.STOP, 1));
		append(progressGauge);
	}

	public final void commandAction(Command command, Displayable screen) {
		if (command.getCommandType() == Command.STOP) {
			importer.cancel();
			Display.getDisplay(app).setCurrent(previousScreen);
		}
	}

	public final void increment() {
		// On an indefinite gauge, this advances the animation by one step. The importer calls it
		// once per point.
		progressGauge.setValue(Gauge.INCREMENTAL_UPDATING);
	}

	public final void finished(boolean aborted, Throwable throwable) {
		if (throwable == null) {
			if (aborted) {
				Display.getDisplay(app).setCurrent(previousScreen);
			}
			else {
				try {
					routeScreen.reloadRoutes();
					Display display = Display.getDisplay(app);
					ConfirmScreen confirmScreen = new ConfirmScreen(Messages.get("TITLE_DELETE_FILE"), Messages.format("TEXT_DELETE_FILE", new Object[] { fileName }),
							app, null, (ConfirmationCallback) previousScreen);
					display.setCurrent(confirmScreen);
				}
				catch (IllegalArgumentException e) {
					// ignore exception
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		else {
			Alert alert = new Alert(Messages.get("TITLE_ERROR"));
			alert.setString(throwable.toString());
			alert.setTimeout(Alert.FOREVER);
			alert.setType(AlertType.ERROR);
			// The alert stays until it is dismissed, and then the previous screen returns.
			Display.getDisplay(app).setCurrent(alert, previousScreen);
		}
	}

	public final void run() {
		try {
			importer.execute(fileName);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

}
