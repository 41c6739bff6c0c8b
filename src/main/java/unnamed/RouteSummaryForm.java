/*
 * Displays the stored header of a named route and, on OK, hands that route with its record id to
 * the screen that opened it. The constructor looks up the first record whose name matches, builds
 * read-only text items from it, and remembers both the screen current at construction and the
 * caller screen. OK passes the route to the caller only if the caller is a waypoint or route
 * acceptor, then shows the caller. Back exists only for waypoint acceptors and returns to the
 * screen shown before this form.
 */
package unnamed;

import de.zentevia.locviewer.midlet.LocViewer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class RouteSummaryForm extends Form implements CommandListener {

    private LocViewer midlet;
    /**
     * Whatever screen was showing when this form was built; the back command returns to it.
     */
    private Displayable previousDisplayable;
    private Displayable callerScreen;
    /**
     * Record id of the route header, later wrapped together with route into a RouteStore.
     */
    private int routeId;
    private RouteRecord route;

    public RouteSummaryForm(
            LocViewer midlet,
            String routeName,
            Displayable callerScreen) {

        super(Messages.get("TITLE_SUMMARY")); //$NON-NLS-1$

        this.midlet = midlet;
        this.previousDisplayable = Display.getDisplay(midlet).getCurrent();
        this.callerScreen = callerScreen;

        try {
            initCommands();

            RecordStore store = midlet.getRouteStore();
            // The first record matching routeName is taken as the route header. If none exists,
            // nextRecord throws and the form stays empty.
            RecordEnumeration enumeration = store.enumerateRecords(
                    new RecordNameFilter(routeName), null, false);
            try {
                byte data[] = enumeration.nextRecord();
                route = new RouteRecord(data);

                // nextRecord moved past the first match, so the enumeration is rewound to read
                // that same record's id.
                enumeration.reset();
                routeId = enumeration.nextRecordId();
            } finally {
                // Released whether or not reading the record succeeds.
                enumeration.destroy();
            }

            StringItem item;
            item = new StringItem(null, route.name);
            // Each item but the last forces a line break after it, giving one value per line.
            item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            this.append(item);
            item = new StringItem(null, route.description);
            item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            this.append(item);
            item = new StringItem(Messages.get("LABEL_CREATION_TIME"), route.time.toString()); //$NON-NLS-1$
            item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            this.append(item);
            // Bounds are shown as raw decimal degrees followed by a degree sign.
            item = new StringItem(Messages.get("LABEL_MIN_LAT"), String.valueOf(route.minLatitude) + '\u00b0'); //$NON-NLS-1$
            item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            this.append(item);
            item = new StringItem(Messages.get("LABEL_MIN_LON"), String.valueOf(route.minLongitude) + '\u00b0'); //$NON-NLS-1$
            item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            this.append(item);
            item = new StringItem(Messages.get("LABEL_MAX_LAT"), String.valueOf(route.maxLatitude) + '\u00b0'); //$NON-NLS-1$
            item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            this.append(item);
            this.append(new StringItem(Messages.get("LABEL_MAX_LON"), String.valueOf(route.maxLongitude) + '\u00b0')); //$NON-NLS-1$

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initCommands() throws Exception {
        // Commands are delivered to the midlet's listener, not directly to commandAction.
        this.setCommandListener(midlet);

        Command okCommand = new Command(Messages.get("LABEL_OK"), Command.OK, 1); //$NON-NLS-1$
        this.addCommand(okCommand);

        // Only waypoint-accepting callers get a back command; other callers can leave only through
        // OK.
        if (callerScreen instanceof WaypointAcceptor) {
            Command backCommand = new Command(Messages.get("LABEL_BACK"), Command.BACK, 2); //$NON-NLS-1$
            this.addCommand(backCommand);
        }
    }

    public final void commandAction(Command command, Displayable displayable) {

        if (command.getCommandType() == Command.OK) {
            try {
                // WaypointAcceptor is tested first, so a screen implementing both interfaces
                // receives the route through that one.
                if (callerScreen instanceof WaypointAcceptor) {
                    ((WaypointAcceptor) callerScreen).setRoute(
                            new RouteStore(routeId, route));
                } else if (callerScreen instanceof RouteAcceptor) {
                    ((RouteAcceptor) callerScreen).setRoute(
                            new RouteStore(routeId, route));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // The caller is shown even if handing over the route failed.
            Display.getDisplay(midlet).setCurrent(callerScreen);

        } else if (command.getCommandType() == Command.BACK) {
            Display.getDisplay(midlet).setCurrent(previousDisplayable);
        }
    }
}
