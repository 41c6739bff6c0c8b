/*
 * Lets the user save the current GPS position as a named waypoint in an open route. The
 * constructor fills read-only fields from the receiver's current text values and records whether a
 * fix existed at that moment. On OK, the coordinates are checked and parsed, and a waypoint is
 * built and added to the route. The route header's bounding box is then widened and written back
 * to the route store if it changed, and the screen shown before this form returns. Back returns
 * without saving, and any exception is reported through the midlet's error display.
 */
package unnamed;

import de.zentevia.locviewer.midlet.LocViewer;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class WaypointSaveForm extends Form implements CommandListener {

    private TextField altitudeField;

    private LocViewer midlet;
    private Displayable previousDisplayable;
    private RouteStore route;
    private TextField nameField;
    private TextField descriptionField;
    private TextField latitudeField;
    private TextField longitudeField;
    private TextField timeField;
    /**
     * Fix state at construction; OK refuses to save without it, even if a fix arrives later.
     */
    private boolean hasGpsFix;

    public WaypointSaveForm(
            LocViewer midlet,
            RouteStore route) {

        super(Messages.get("TITLE_SAVE_WAYPOINT")); //$NON-NLS-1$

        this.midlet = midlet;
        this.previousDisplayable = Display.getDisplay(midlet).getCurrent();
        this.route = route;

        try {
            initCommands();

            NmeaReader gps = midlet.getGPSReceiver();
            // Receiver data is read once here, and the fields do not update while the form is
            // open.
            hasGpsFix = gps.receiving && gps.hasFix();
            nameField = new TextField(
                    Messages.get("LABEL_NAME"), null, 20, TextField.INITIAL_CAPS_SENTENCE); //$NON-NLS-1$
            this.append(nameField);
            descriptionField = new TextField(
                    Messages.get("LABEL_DESCRIPTION"), null, 80, TextField.INITIAL_CAPS_SENTENCE); //$NON-NLS-1$
            this.append(descriptionField);
            latitudeField = new TextField(Messages.get("LABEL_LATITUDE"),
                    gps.latitude, 13, TextField.UNEDITABLE); //$NON-NLS-1$
            this.append(latitudeField);
            longitudeField = new TextField(Messages.get("LABEL_LONGITUDE"),
                    gps.longitude, 14, TextField.UNEDITABLE); //$NON-NLS-1$
            this.append(longitudeField);
            altitudeField = new TextField(Messages.get("LABEL_ALTITUDE"),
                    gps.altitude, 9, TextField.UNEDITABLE); //$NON-NLS-1$
            this.append(altitudeField);
            timeField = new TextField(Messages.get("LABEL_TIME"),
                    gps.time, 8, TextField.UNEDITABLE); //$NON-NLS-1$
            this.append(timeField);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initCommands() throws Exception {
        // Commands are delivered to the midlet's listener, not directly to commandAction.
        this.setCommandListener(midlet);

        Command okCommand = new Command(Messages.get("LABEL_OK"), Command.OK, 1); //$NON-NLS-1$
        this.addCommand(okCommand);

        Command backCommand = new Command(Messages.get("LABEL_BACK"), Command.BACK, 2); //$NON-NLS-1$
        this.addCommand(backCommand);
    }

    public final void commandAction(Command command, Displayable displayable) {

        try {
            if (command.getCommandType() == Command.OK) {
                String sLat = latitudeField.getString();
                String sLon = longitudeField.getString();
                // Latitude and longitude must look like numbers before parseDms converts them.
                if (!hasGpsFix
                        || !CoordParser.isValidNumber(sLat)
                        || !CoordParser.isValidNumber(sLon)) {
                    midlet.showError(
                            Messages.get("TEXT_COORDINATES_INVALID")); //$NON-NLS-1$
                    return;
                }

                double altitude = 0.0;
                String sAlt = altitudeField.getString();
                if (CoordParser.isValidNumber(sAlt)) {
                    int altEnd = sAlt.indexOf(' ');
                    // Altitude text is expected as a number, a space and a unit; e.g. "123.4 m"
                    // gives 123.4. Non-numeric text leaves 0.0.
                    altitude = Double.parseDouble(sAlt.substring(0, altEnd));
                }

                Date recordTime;
                String sTime = timeField.getString();
                if (sTime.length() > 0) {
                    Calendar calendar = Calendar.getInstance();
                    // Time text is expected as HH:MM:SS; e.g. "14:05:09" sets 14, 5 and 9 on
                    // today's date and keeps the current milliseconds.
                    calendar.set(Calendar.HOUR_OF_DAY,
                            Integer.parseInt(sTime.substring(0, 2)));
                    calendar.set(Calendar.MINUTE,
                            Integer.parseInt(sTime.substring(3, 5)));
                    calendar.set(Calendar.SECOND,
                            Integer.parseInt(sTime.substring(6, 8)));
                    recordTime = calendar.getTime();
                } else {
                    // Without GPS time, the current time is used.
                    recordTime = new Date();
                }

                Waypoint point = new Waypoint(
                        CoordParser.parseDms(sLat),
                        CoordParser.parseDms(sLon),
                        altitude,
                        recordTime,
                        nameField.getString(),
                        descriptionField.getString());

                route.add(point);

                RouteRecord info = route.info;
                // The header time is set in memory on every save but is written to the store only
                // when a bound changes below.
                info.time = recordTime;

                boolean changed = false;

                // Update bounding box
                double lat = point.lat;
                double lon = point.lon;
                // A bound of 0.0 counts as unset, so the first waypoint of a new route sets all
                // four; e.g. a minimum latitude of 48.1 and a new latitude of 47.9 lowers the
                // minimum to 47.9.
                if (lat < info.minLatitude || info.minLatitude == 0.0) {
                    info.minLatitude = lat;
                    changed = true;
                }
                if (lon < info.minLongitude || info.minLongitude == 0.0) {
                    info.minLongitude = lon;
                    changed = true;
                }
                if (lat > info.maxLatitude || info.maxLatitude == 0.0) {
                    info.maxLatitude = lat;
                    changed = true;
                }
                if (lon > info.maxLongitude || info.maxLongitude == 0.0) {
                    info.maxLongitude = lon;
                    changed = true;
                }

                // The header is rewritten only when the box grew.
                if (changed) {
                    byte data[] = info.serialize();
                    // The route header is stored in the route store under record id route.routeId.
                    midlet.getRouteStore().setRecord(
                            route.routeId, data, 0, data.length);
                }

                Display.getDisplay(midlet).setCurrent(previousDisplayable);

            } else if (command.getCommandType() == Command.BACK) {
                Display.getDisplay(midlet).setCurrent(previousDisplayable);
            }
        } catch (Exception e) {
            // Failures, such as time text that does not parse, are reported to the user through
            // the midlet.
            midlet.showError(e.getMessage());
            e.printStackTrace();
        }
    }
}
