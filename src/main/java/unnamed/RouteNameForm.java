/*
 * Form that asks for a new route's name and description, saves the route, and then moves to a
 * follow-up screen. The form's command listener is the midlet, so commandAction runs only when
 * something calls it directly. On OK with a non-empty name, it serializes a new route record into
 * the midlet's route store. It passes the new id and route to the next screen if that is a map or
 * GPS data screen, and otherwise reloads the route list it came from.
 */
package unnamed;

import de.zentevia.locviewer.midlet.LocViewer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class RouteNameForm extends Form implements CommandListener {

	private Displayable returnScreen;
	private LocViewer midlet;
	private Displayable nextScreen;
	private TextField nameField;
	private TextField descriptionField;
	private RouteRecord route;

	/**
	 * Creates the form for entering the name and description of a new route.
	 * 
	 * @param aMidlet
	 * @param aScreen screen shown after the route has been saved
	 */
	public RouteNameForm(LocViewer aMidlet, Displayable aScreen) {
		super(Messages.get("TITLE_SUMMARY"));
		midlet = aMidlet;
		// This is read before the form is shown, so it is the screen that was current when the
		// form was built, and BACK returns to it.
		returnScreen = Display.getDisplay(aMidlet).getCurrent();
		nextScreen = aScreen;

		try {
			addCommands();

			// The name holds at most 32 characters and the description at most 80.
			nameField = new TextField(Messages.get("LABEL_NAME"), null, 32, TextField.INITIAL_CAPS_SENTENCE);
			this.append(nameField);
			descriptionField = new TextField(Messages.get("LABEL_DESCRIPTION"),
							null, 80, TextField.INITIAL_CAPS_SENTENCE);
			this.append(descriptionField);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds the OK and back commands; the midlet handles them.
	 */
	private void addCommands() throws Exception {
		this.setCommandListener(midlet);
		this.addCommand(new Command(Messages.get("LABEL_OK"), Command.OK, 1));
		this.addCommand(new Command(Messages.get("LABEL_BACK"), Command.BACK, 2));
	}

	public final void commandAction(final Command c, final Displayable d) {
		try {
			if (c.getCommandType() == Command.OK) {
				final String name = nameField.getString();
				if ((name != null) && (name.length() > 0)) {
					route = new RouteRecord();
					route.setName(name);
					route.description = descriptionField.getString();

					// The store created for this name is closed at once. The record itself is
					// added to midlet.getRouteStore().
					GpxImporter.createRouteStore(name).closeRecordStore();
					final byte[] data = route.serialize();
					final int id = midlet.getRouteStore().addRecord(data, 0, data.length);

					// In the last branch, returnScreen is assumed to be a RouteListScreen. Any
					// other type throws ClassCastException, which is caught below and shown as an
					// error.
					if (nextScreen instanceof MapCanvas) {
						((MapCanvas) nextScreen).setRoute(new RouteStore(id, route));
					} else if (nextScreen instanceof GpsDataScreen) {
						((GpsDataScreen) nextScreen).setRoute(new RouteStore(id, route));
					} else {
						((RouteListScreen) returnScreen).reloadRoutes();
					}

					Display.getDisplay(midlet).setCurrent(nextScreen);
				} else {
					// A null or empty name saves nothing and shows an error.
					midlet.showError(Messages.get("TEXT_NO_NAME"));
				}
			} else if (c.getCommandType() == Command.BACK) {
				Display.getDisplay(midlet).setCurrent(returnScreen);
			}
		} catch (final Exception e) {
			// Any failure, including record store errors, is reported with the exception's
			// message.
			midlet.showError(e.getMessage());
			e.printStackTrace();
		}
	}

}
