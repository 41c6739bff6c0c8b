/*
 * Main list leading to the map, GPS data, waypoint list and an NMEA log toggle, with commands for
 * maps, options, about and exit. Every list selection first checks that the application is not
 * expired, then starts the GPS receiver before switching screens. The map canvas and GPS data
 * screen are created once and reused; the GPS screen is always made location listener, the canvas
 * only while it tracks GPS. The log entry's label holds the logging state, and an existing log
 * file is confirmed through a ConfirmScreen that receives this menu as its callback.
 */
package unnamed;

import de.zentevia.locviewer.midlet.LocViewer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class MainMenu extends List implements CommandListener, ConfirmationCallback {
  private LocViewer locViewer;
  private Command mapsCommand;
  private Command optionsCommand;
  private Command aboutCommand;
  /**
   * Cached across selections until clearNavigationScreen drops it.
   */
  private MapCanvas mapCanvas;
  private GpsDataScreen gpsScreen;

  public MainMenu(LocViewer locViewer) {
    super(Messages.get("TITLE_MENU"), Choice.IMPLICIT, new String[]{
      Messages.get("ELEMENT_MAP"),
        Messages.get("ELEMENT_GPS_DATA"), Messages.get("ELEMENT_WAYPOINTS"),
        Messages.get("ELEMENT_NMEA_LOG_ON")}, null);
    this.locViewer = locViewer;
    try {
      buildCommands();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  private void buildCommands() throws Exception {
    setCommandListener(locViewer);
    mapsCommand = new Command(Messages.get("LABEL_MAPS"), Command.SCREEN, 1);
    addCommand(mapsCommand);
    optionsCommand = new Command(Messages.get("LABEL_OPTIONS"), Command.SCREEN, 2);
    addCommand(optionsCommand);
    aboutCommand = new Command(Messages.get("LABEL_ABOUT"), Command.SCREEN, 3);
    addCommand(aboutCommand);
    addCommand(new Command(Messages.get("LABEL_EXIT"), Command.EXIT, 4));
  }

  public final void commandAction(Command command, Displayable displayable) {
    try {
      if (command == List.SELECT_COMMAND) {
        if (locViewer.isExpired()) {
          Alert alert;
          (alert = new Alert(Messages.get("TITLE_ERROR"))).setString(Messages.get("TEXT_EXPIRED"));
          alert.setTimeout(-2);
          alert.setType(AlertType.ERROR);
          Display.getDisplay(locViewer).setCurrent(alert);
        } else {
          // Runs for each of the four entries, before the chosen screen is shown.
          locViewer.startGPSReceiver();
          int selectedIndex;
          if ((selectedIndex = getSelectedIndex()) == 0) {
            if (mapCanvas == null) {
              mapCanvas = new MapCanvas(locViewer);
            }
            Display.getDisplay(locViewer).setCurrent(mapCanvas);
            // Only a tracking canvas is made listener; otherwise the location listener is left as
            // it was.
            if (mapCanvas.gpsTracking) {
              locViewer.setLocationListener(mapCanvas);
            }
          } else if (selectedIndex == 1) {
            if (gpsScreen == null) {
              gpsScreen = new GpsDataScreen(locViewer);
            }
            Display.getDisplay(locViewer).setCurrent(gpsScreen);
            locViewer.setLocationListener(gpsScreen);
          } else if (selectedIndex == 2) {
            // A fresh route list is built on each selection, unlike the two cached screens above.
            Display.getDisplay(locViewer).setCurrent(new RouteListScreen(locViewer));
          } else if (selectedIndex == 3) {
            // The entry's current label is the only record of whether logging is on: the ON label
            // starts a log, any other label stops it and puts the ON label back.
            if (getString(selectedIndex).equals(Messages.get("ELEMENT_NMEA_LOG_ON"))) {
              // the base platform implementation offers no file access
              if (PlatformUtil.getInstance().getClass() == PlatformUtil.class) {
                Alert alert;
                (alert = new Alert(Messages.get("TITLE_ERROR")))
                  .setString(Messages.get("TEXT_NO_FILE_ACCESS"));
                alert.setTimeout(Alert.FOREVER);
                alert.setType(AlertType.ERROR);
                Display.getDisplay(locViewer).setCurrent(alert);
              } else {
                // Key 18 is the same setting that OptionsScreen edits and stores as the log file
                // name.
                String logFileName = locViewer.getOptions().readString(18, false);
                // An existing file needs confirmation first, and runCommand starts the log
                // if the user accepts.
                if (PlatformUtil.getInstance().fileExists(logFileName)) {
                  Display.getDisplay(locViewer).setCurrent(
                      new ConfirmScreen(Messages.get("TITLE_OVERWRITE_FILE"),
                          Messages.format("TEXT_OVERWRITE_FILE", new Object[]{logFileName}), locViewer, null, this));
                } else {
                  locViewer.getGPSReceiver().openLog(logFileName);
                  set(selectedIndex, Messages.get("ELEMENT_NMEA_LOG_OFF"), null);
                }
              }
            } else {
              locViewer.getGPSReceiver().closeLog();
              set(selectedIndex, Messages.get("ELEMENT_NMEA_LOG_ON"), null);
            }
          }
        }
      } else if (command == mapsCommand) {
        Display.getDisplay(locViewer).setCurrent(new MapListScreen(locViewer));
      } else if (command == optionsCommand) {
        Display.getDisplay(locViewer).setCurrent(new OptionsScreen(locViewer));
      } else if (command == aboutCommand) {
        Alert alert;
        (alert = new Alert(Messages.get("TITLE_ABOUT")))
            .setString(Messages.format("TEXT_ABOUT_LOCVIEWERPRO", new Object[]{
          locViewer.getAppProperty("MIDlet-Version"), LicenseChecker.getInfo()}));
        alert.setTimeout(Alert.FOREVER);
        Display.getDisplay(locViewer).setCurrent(alert);
      } else if (command.getCommandType() == Command.EXIT) {
        // The MIDlet's own destroyApp runs before notifyDestroyed announces the end.
        locViewer.destroyApp(true);
        locViewer.notifyDestroyed();
      }
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  /**
   * Callback for the ConfirmScreen raised in commandAction. When overwrite is accepted, it opens
   * the log under the stored file name read again from key 18 and relabels the selected entry with
   * the OFF text; in either case the menu is shown again. It relies on the log entry still being
   * the selected one.
   */
  public final void runCommand(Command command, boolean overwrite) throws Exception {
    if (overwrite) {
      locViewer.getGPSReceiver().openLog(locViewer.getOptions().readString(18, false));
      set(getSelectedIndex(), Messages.get("ELEMENT_NMEA_LOG_OFF"), null);
    }
    Display.getDisplay(locViewer).setCurrent(this);
  }

  /**
   * Dropping the canvas makes the next map selection build a new MapCanvas.
   */
  public final void clearNavigationScreen() {
    mapCanvas = null;
  }
}
