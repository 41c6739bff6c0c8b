/*
 * Shows the names of stored routes in an implicit list and turns its commands into screen changes,
 * confirmations and record-store deletions. The constructor captures the screen shown before it as
 * previous. That screen decides where back and selection lead and which view a deleted route must
 * be detached from. Export (only when the target file exists), delete and delete-all first open a
 * ConfirmScreen with this list as callback. runCommand carries out a command once accepted, and
 * reloadRoutes rebuilds the entries from the route index store.
 */
package unnamed;

import de.zentevia.locviewer.midlet.LocViewer;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class RouteListScreen extends List implements CommandListener, ConfirmationCallback {

	private LocViewer viewer;
	private Displayable previous;
	
	private Command importCommand;
	private Command newCommand;
	private Command exportCommand;
	private Command deleteCommand;
	private Command deleteAllCommand;
	
	public RouteListScreen(LocViewer lv) {
		super(Messages.get("TITLE_AVAILABLE_ROUTES"), Choice.IMPLICIT);
		viewer = lv;
		// Captured at construction, so the list must be built while the screen to return to is
		// still current.
		previous = Display.getDisplay(lv).getCurrent();
		try {
			initCommands();
			reloadRoutes();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

    private void initCommands() throws Exception {
	    // Commands on this list are delivered to the viewer as listener, not directly to this
	    // object's commandAction.
	    this.setCommandListener(viewer);
	    this.addCommand(new Command(Messages.get("LABEL_BACK"), Command.BACK, 1));
	    importCommand = new Command(Messages.get("LABEL_IMPORT"), Command.SCREEN, 2);
	    this.addCommand(importCommand);
	    newCommand = new Command(Messages.get("LABEL_NEW"), Command.SCREEN, 3);
	    this.addCommand(newCommand);
	    exportCommand = new Command(Messages.get("LABEL_EXPORT"), Command.ITEM, 4);
	    this.addCommand(exportCommand);
	    deleteCommand = new Command(Messages.get("LABEL_DELETE"), Command.ITEM, 5);
	    this.addCommand(deleteCommand);
	    deleteAllCommand = new Command(Messages.get("LABEL_DELETE_ALL"), Command.SCREEN, 6);
	    this.addCommand(deleteAllCommand);
    }

	public final void commandAction(Command cmd, Displayable dsp) {
		try {
			// In an implicit list, picking an entry fires SELECT_COMMAND.
			if (cmd == List.SELECT_COMMAND) {
				// show route summary
				Displayable next = previous;
				// When coming from a Canvas such as the map, the summary returns there; from any
				// other screen it returns to this list.
				if(!(previous instanceof Canvas)) {
					next = this;
				}
				Display.getDisplay(viewer).setCurrent(new RouteSummaryForm(viewer, 
						getString(getSelectedIndex()), next));
			} else if (cmd.getCommandType() == Command.BACK) {
				// Back simply restores the screen that was current when this list was built.
				Display.getDisplay(viewer).setCurrent(previous);
			} else if (cmd == importCommand) {
				if(canAccessFolder()) {
					Display.getDisplay(viewer).setCurrent(new ImportScreen(viewer));
				}
			} else if (cmd == newCommand) {
				Displayable next = previous;
				if(!(previous instanceof Canvas)) {
					next = this;
				}
				Display.getDisplay(viewer).setCurrent(new RouteNameForm(viewer, next));
			} else if (cmd == exportCommand) {
				
				// The file name is the route name plus ".gpx", so route "Hike" is checked as
				// "<folder>/Hike.gpx"; only an existing file triggers the overwrite question,
				// otherwise export starts at once.
				if (canAccessFolder()) {
					// ask user if he wants to overwrite existing files
					String newFileName = getString(getSelectedIndex()) + ".gpx";
					// check file existence
					if(PlatformUtil.getInstance().fileExists(PlatformUtil.getInstance().getFolderPath()
						+ "/" + newFileName)) {
						Display.getDisplay(viewer).setCurrent(new ConfirmScreen(
								Messages.get("TITLE_OVERWRITE_FILE"), 
								Messages.format("TEXT_OVERWRITE_FILE", new Object[] { newFileName }),
								viewer, cmd, this));
					} else {
						runCommand(cmd, true);
					}
				}
			} else if (cmd == deleteCommand) {
				// ask user for confirmation
				int i = getSelectedIndex();
				// getSelectedIndex gives -1 on an empty list, so no confirmation is shown then.
				if (i >= 0) {
					Display.getDisplay(viewer).setCurrent(new ConfirmScreen(
							Messages.get("TITLE_DELETE_ROUTE"), 
							Messages.format("TEXT_DELETE_ROUTE", new Object[] { getString(i) }),
							viewer, cmd, this));
				}
			} else if (cmd == deleteAllCommand) {
				// ask user for confirmation
				Display.getDisplay(viewer).setCurrent(new ConfirmScreen(
						Messages.get("TITLE_DELETE_ALL"), 
						Messages.get("TEXT_DELETE_ALL_ROUTES"),
						viewer, cmd, this));
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
    }

	/**
	 * Fills the list with names of the recorded data.
	 * 
	 * @throws RecordStoreException
	 * @throws IOException
	 */
	public final void reloadRoutes() throws RecordStoreException, IOException {

		// Clearing first keeps repeated reloads from appending duplicate names.
		deleteAll();
		
		RouteRecord comparator = new RouteRecord();

		RecordStore routeStore = viewer.getRouteStore();
		// A null filter takes every index record, and the RouteRecord comparator sets the order;
		// keepUpdated is false, so the enumeration is a snapshot.
		RecordEnumeration enu = routeStore.enumerateRecords(null, comparator, false);
		while (enu.hasNextElement()) {
			final byte[] data = enu.nextRecord();
			RouteRecord route = new RouteRecord(data);
			append(route.name, null);
		}
		// Releases the enumeration once all names are appended.
		enu.destroy();
	}
	
	/**
	 * Returns true only when the platform object is a subclass of PlatformUtil and reports a
	 * non-null folder path; in either failing case a modal error alert replaces the current screen
	 * and false is returned, so the caller does nothing more.
	 */
	private boolean canAccessFolder() {
		boolean result = false;
		// the base platform class offers no file access
		if(PlatformUtil.getInstance().getClass() == PlatformUtil.class) {
			Alert alert = new Alert(Messages.get("TITLE_ERROR"));
			alert.setString(Messages.get("TEXT_NO_FILE_ACCESS"));
			// FOREVER keeps the alert until the user dismisses it.
			alert.setTimeout(Alert.FOREVER);
			alert.setType(AlertType.ERROR);
			Display.getDisplay(viewer).setCurrent(alert);
		} else {
			if(PlatformUtil.getInstance().getFolderPath() == null) {
				Alert alert = new Alert(Messages.get("TITLE_ERROR"));
				alert.setString(Messages.get("TEXT_NO_FOLDER_FOUND"));
				alert.setTimeout(Alert.FOREVER);
				alert.setType(AlertType.ERROR);
				Display.getDisplay(viewer).setCurrent(alert);
			} else {
				result = true;
			}
		}
		return result;
	}

	public final void runCommand(Command cmd, boolean accepted) throws Exception {
		// A rejected command skips all work and just falls through to show this list again.
		if (accepted) {
			if (cmd == exportCommand) {
				ExportForm exportForm = new ExportForm(viewer, getString(getSelectedIndex()), this);
				Display.getDisplay(viewer).setCurrent(exportForm);
				// The export runs on its own thread so the UI thread stays free; the return skips
				// the final setCurrent, which would hide the export form.
				new Thread(exportForm).start();
				// the form returns to this list when the export has finished
				return;
				
			} else if (cmd == deleteCommand) {
				// remove the selected route
				String name = getString(getSelectedIndex());
				
				// first detach it if loaded in canvas or summary form
				detachRoute(name);

				try {
					// Each route's data lives in its own record store named after the route; a
					// missing store is only printed, so the index record is still removed below.
					RecordStore.deleteRecordStore(name);
				} catch (RecordStoreNotFoundException e) {
					e.printStackTrace();
				}
				
				
				RecordStore store = viewer.getRouteStore();
				// Only the first index record matching the name is deleted.
				RecordEnumeration enumeration = store.enumerateRecords(new RecordNameFilter(name), null, false);
				if(enumeration.hasNextElement()) {
					store.deleteRecord(enumeration.nextRecordId());
				}
				enumeration.destroy();

				// refresh list
				reloadRoutes();
			} else if (cmd == deleteAllCommand) {
				// detach route
				detachRoute(null);

				RecordStore store = viewer.getRouteStore();
				RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
				// delete all record stores
				while (enumeration.hasNextElement()) {
					// First pass: read each index record to get the route name and delete that
					// route's record store.
					RouteRecord route = new RouteRecord(enumeration.nextRecord());
					try {
						RecordStore.deleteRecordStore(route.name);
					} catch (RecordStoreNotFoundException x) {
						x.printStackTrace();
					}
				}

				// remove all records
				enumeration.reset();
				while (enumeration.hasNextElement()) {
					store.deleteRecord(enumeration.nextRecordId());
				}
				enumeration.destroy();
				
				// refresh list
				deleteAll();
			}
		}
		// return to this list
		Display.getDisplay(viewer).setCurrent(this);
    }

	/**
	 * Detaches a route if in MapCanvas or GpsDataScreen.
	 * @param name name of route to detach. if <tt>null</tt> it will be detached, no matter 
	 * which name it has.
	 * @throws RecordStoreException
	 * @throws IOException
	 */
	private void detachRoute(String name) throws IOException, RecordStoreException {
		// Only a MapCanvas or GpsDataScreen captured as previous can hold a loaded route; a null
		// name matches whatever route it holds.
		if(previous instanceof MapCanvas) {
			MapCanvas canvas = (MapCanvas) previous;
			RouteStore store = canvas.route;

			if (store != null && (name == null || store.info.name.equals(name))) {
				canvas.setRoute(null);
			}
		} else if(previous instanceof GpsDataScreen) {
			GpsDataScreen gpsScreen = (GpsDataScreen) previous;
			RouteStore store = gpsScreen.route;
			if (store != null && (name == null || store.info.name.equals(name))) {
				gpsScreen.setRoute(null);
			}
		} 					
	}
}
