package unnamed;

import de.zentevia.locviewer.midlet.LocViewer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStoreException;

/**
 * Shows the values of the GPS receiver as text lines: position, altitude, speed, time and course
 * in the coordinate system of the viewer's format, then satellites, HDOP and the fix. Waypoints
 * of the current position are saved into the attached route.
 */
public final class GpsDataScreen extends Canvas implements CommandListener, LocationListener, RouteAcceptor {

	private LocViewer app;
	private Displayable previousScreen;
	private Command waypointsCommand;
	private Command saveCommand;

	public RouteStore route;

	public GpsDataScreen(LocViewer app) {
		this.app = app;
		// Taken before this canvas becomes current, so Back returns to the screen that opened it.
		previousScreen = Display.getDisplay(app).getCurrent();
		setTitle(Messages.get("TITLE_GPS_DATA"));
		setCommandListener(app);
		addCommand(new Command(Messages.get("LABEL_BACK"), Command.BACK, 1));
		waypointsCommand = new Command(Messages.get("LABEL_WAYPOINTS"), Command.SCREEN, 2);
		addCommand(waypointsCommand);
		saveCommand = new Command(Messages.get("LABEL_SAVE"), Command.SCREEN, 3);
		addCommand(saveCommand);
	}

	public final void commandAction(Command cmd, Displayable disp) {
		if (cmd.getCommandType() == Command.BACK) {
			app.setLocationListener(null);
			setRoute(null);
			Display.getDisplay(app).setCurrent(previousScreen);
		} else if (cmd == waypointsCommand) {
			Display.getDisplay(app).setCurrent(new RouteListScreen(app));
		} else if (cmd == saveCommand) {
			if (route != null) {
				Display.getDisplay(app).setCurrent(new WaypointSaveForm(app, route));
			} else {
				app.showError(Messages.get("TEXT_NO_ROUTE_OPEN"));
			}
		}
	}

	/**
	 * Closes the route attached before; null only detaches it.
	 */
	public final void setRoute(RouteStore route) {
		if (this.route != null) {
			try {
				this.route.close();
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}
		}
		this.route = route;
		repaint();
	}

	public final void notifyUpdate() {
		repaint();
	}

	/**
	 * The text lines the screen shows, in painting order; values the receiver has not sent yet
	 * are empty.
	 */
	public final String[] getLines() {
		NmeaReader gps = app.getGPSReceiver();
		if (gps == null) {
			return new String[] { Messages.get("TEXT_NO_DATA") };
		}
		String[] p = app.getFormat().formatPosition(new String[6]);
		String fix;
		if (!gps.receiving) {
			fix = Messages.get("TEXT_NO_DATA");
		} else if (!gps.hasFix()) {
			fix = Messages.get("TEXT_NO_FIX");
		} else {
			fix = gps.fixQuality;
		}
		return new String[] {
				route != null ? Messages.get("LABEL_ROUTE") + ": " + route.info.name : "",
				text(p[0]),
				text(p[1]),
				Messages.get("LABEL_ALTITUDE") + ": " + text(p[2]),
				Messages.get("LABEL_SPEED") + ": " + text(p[3]),
				Messages.get("LABEL_TIME") + ": " + text(p[4]),
				Messages.get("LABEL_COURSE") + ": " + text(p[5]),
				Messages.get("LABEL_SATELLITES") + ": " + gps.satelliteCount,
				Messages.get("LABEL_HDOP") + ": " + gps.hdop,
				Messages.get("LABEL_FIX") + ": " + fix };
	}

	private static String text(String value) {
		return value != null ? value : "";
	}

	public final void paint(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		g.setFont(font);
		NmeaReader gps = app.getGPSReceiver();
		String[] lines = getLines();
		int y = 1;
		for (int i = 0; i < lines.length; i++) {
			if (i == lines.length - 1 && gps != null) {
				// Blue means no data, red receiving without a fix, and green a fix, as on the map.
				g.setColor(!gps.receiving ? 0x0000FF : (!gps.hasFix() ? 0xFF0000 : 0x008000));
			} else {
				g.setColor(0x000000);
			}
			if (lines[i].length() > 0) {
				g.drawString(lines[i], 2, y, Graphics.TOP | Graphics.LEFT);
				y += font.getHeight();
			}
		}
	}
}
