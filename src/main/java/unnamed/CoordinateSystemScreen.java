package unnamed;

import de.zentevia.locviewer.midlet.LocViewer;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Offers the three coordinate systems in the order of their numbers: 0 UTM, 1 WGS84, 2 UTM grid
 * reference. Choosing one makes it the viewer's system, stores it (option 15) and returns.
 */
public final class CoordinateSystemScreen extends List implements CommandListener {

	private LocViewer app;
	private Displayable previousScreen;

	public CoordinateSystemScreen(LocViewer app) {
		super(Messages.get("TITLE_COORDINATE_SYSTEM"), Choice.IMPLICIT, new String[] {
				Messages.get("ELEMENT_SYSTEM_UTM"), Messages.get("ELEMENT_SYSTEM_WGS84"),
				Messages.get("ELEMENT_SYSTEM_UTM_GRID") }, null);
		this.app = app;
		previousScreen = Display.getDisplay(app).getCurrent();
		setSelectedIndex(app.getSystem(), true);
		setCommandListener(app);
		addCommand(new Command(Messages.get("LABEL_BACK"), Command.BACK, 1));
	}

	public final void commandAction(Command cmd, Displayable disp) {
		if (cmd == List.SELECT_COMMAND) {
			int system = getSelectedIndex();
			app.setSystem(system);
			app.getOptions().writeInt(15, system);
		}
		Display.getDisplay(app).setCurrent(previousScreen);
	}
}
