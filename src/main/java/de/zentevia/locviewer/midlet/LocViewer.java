/*
 * Starts the application by reading numbered settings from DataSources, applying the backlight,
 * checking the license or the trial period, building the shared CoordinateFormat and opening the
 * map and route stores. It then shows a splash screen and schedules a timer task that moves on to
 * the main menu. The GPS receiver is created from the settings only on demand. A settings change
 * either restarts the receiver or updates it in place. destroyApp lets the superclass stop GPS and
 * close MapStores, then closes the route store and the settings.
 */
package de.zentevia.locviewer.midlet;

import de.zentevia.midlet.AbstractMIDlet;

import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.AlertDismissTask;
import unnamed.PlatformUtil;
import unnamed.AppListener;
import unnamed.CoordinateFormat;
import unnamed.DataSources;
import unnamed.LicenseChecker;
import unnamed.MainMenu;
import unnamed.MapStore;
import unnamed.Messages;
import unnamed.NmeaReader;
import unnamed.SplashCanvas;

public class LocViewer extends AbstractMIDlet implements Runnable, CommandListener, AppListener {

    /**
     * Passed to LicenseChecker.verify together with the key stored under setting 7.
     */
    public static final String LICENSE_VERSION = "LOCVIEWER_1_0";
    public static final String ROUTE_RECORD_STORE_NAME = "Routes";
    private DataSources options;
    /**
     * Set when the trial check fails and stays set until setExpired changes it; others read it
     * through isExpired.
     */
    private boolean expired;
    private MapStore mapStore;
    private RecordStore routeStore;
    private MainMenu mainMenu;
    /**
     * Mirrored in format.system, and setSystem keeps the two in step.
     */
    private int system;
    private CoordinateFormat format;

    static {
        System.gc();
    }

    public void startApp() {
        super.startApp();
        options = new DataSources();
        PlatformUtil.getInstance().setBacklight(options.readInt(4, false));

        Alert alert = null;
        // Without a valid license the application runs as a time-limited trial
        if (!LicenseChecker.verify(LICENSE_VERSION, options.readString(7, false))) {
            long now = System.currentTimeMillis();
            long expire = options.readLong(5, false);
            long lastStart = options.readLong(6, false);
            // The trial counts only when three things hold: expiry is still ahead, at most three
            // days remain, and the clock is not earlier than the stored last start. A current time
            // before lastStart therefore falls to the expired branch.
            if (now < expire && expire - now <= 3L * 24L * 3600L * 1000L && lastStart <= now) {
                // The stored last start only moves forward; an equal time writes nothing.
                if (now > lastStart) {
                    options.writeLong(6, now);
                }

                // Integer division rounds down, so 60 hours left gives 2 and the plural text.
                // Under one day gives 0, also with the plural text, because the singular text is
                // chosen only for exactly 1.
                long days = (expire - now) / (24L * 3600L * 1000L);
                alert = new Alert(Messages.get("TITLE_INFO"));
                alert.setString(Messages.format(days != 1L ? "TEXT_DAYS_REMAINING" : "TEXT_DAY_REMAINING", new Object[]{
                            new Long(days)
                        }));
                // The info alert closes after 3 s, while the expiry alert below stays until the
                // user dismisses it.
                alert.setTimeout(3000);
                alert.setType(AlertType.INFO);
            } else {
                alert = new Alert(Messages.get("TITLE_ERROR"));
                alert.setString(Messages.get("TEXT_EXPIRED"));
                alert.setTimeout(Alert.FOREVER);
                alert.setType(AlertType.ERROR);
                expired = true;
            }
        }

        // Rebuilt on every startApp from settings 21, 22 and 15, so a resume picks up stored
        // format changes.
        format = new CoordinateFormat();
        format.latFormat = options.readInt(21, false);
        format.lonFormat = options.readInt(22, false);
        system = options.readInt(15, false);
        format.system = system;

        // One exception skips the rest of the block, so a failing MapStore also skips opening
        // routeStore.
        try {
            mapStore = new MapStore(this);
            // A resume after pauseApp runs startApp again; the route store opened before is
            // kept, so destroyApp closes it.
            if (routeStore == null) {
                routeStore = RecordStore.openRecordStore(ROUTE_RECORD_STORE_NAME, true);
            }
        } catch (RecordStoreException x) {
            x.printStackTrace();
        }

        mainMenu = new MainMenu(this);

        // The splash screen and the dismiss task share one Timer, and alert is still null here
        // when the license is valid. The task is given 5000 ms.
        Timer timer = new Timer();
        Display.getDisplay(this).setCurrent(new SplashCanvas(this, alert, mainMenu, timer, "/res/images/Map.png", Messages.get("TEXT_INTRO_LOCVIEWER")));
        timer.schedule(new AlertDismissTask(this, alert, mainMenu, timer), 5000L);
    }

    /**
     * The superclass runs first and stops the GPS receiver and closes the registered MapStores.
     * The null checks and resets let a second call do nothing more.
     */
    public void destroyApp(boolean unconditional) {
        super.destroyApp(unconditional);
        if (routeStore != null) {
            try {
                routeStore.closeRecordStore();
            } catch (RecordStoreException x) {
                x.printStackTrace();
            }

            routeStore = null;
        }

        if (options != null) {
            options.close();
            options = null;
        }

    }

    public DataSources getOptions() {
        return options;
    }

    public MapStore getMapStore() {
        return mapStore;
    }

    public RecordStore getRouteStore() {
        return routeStore;
    }

    public CoordinateFormat getFormat() {
        return format;
    }

    public boolean isExpired() {
        return expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public int getSystem() {
        return system;
    }

    /**
     * Updates format.system as well, so formatting follows the new system at once.
     */
    public void setSystem(int system) {
        this.system = system;
        format.system = system;
    }

    /**
     * Does nothing while a receiver exists. A stored connection URL (setting 3) wins over the
     * default (setting 2), and speed is in km/h only when setting 11 equals "km/h". format gets
     * the same reference before start.
     */
    public void startGPSReceiver() {
        if (super.gpsReceiver == null) {
            String defaultURL = options.readString(2, false);
            String connectionURL = options.readString(3, false);
            super.gpsReceiver = NmeaReader.create(this,
                    connectionURL != null ? connectionURL : defaultURL,
                    options.readString(11, false).equals("km/h"),
                    options.readInt(12, false),
                    options.readString(13, false));
            format.gpsReceiver = super.gpsReceiver;
            super.gpsReceiver.start();
        }
    }

    /**
     * The superclass nulls the receiver, and copying that into format drops format's reference
     * too.
     */
    public void stopGPSReceiver() {
        super.stopGPSReceiver();
        format.gpsReceiver = super.gpsReceiver;
    }

    /**
     * Only a running receiver is touched. A scheme change recreates it, and any other change
     * updates speed unit and altitude settings in place. The map refresh and navigation-screen
     * clear run on every call.
     */
    public void notifyOptionsChange(boolean settingsChanged, boolean schemeChanged) {
        if (settingsChanged && super.gpsReceiver != null) {
            if (schemeChanged) {
                super.gpsReceiver.shutdown();
                // Without this reset startGPSReceiver would see a receiver and create none.
                super.gpsReceiver = null;
                startGPSReceiver();
            } else {
                super.gpsReceiver.useKmh = options.readString(11, false).equals("km/h");
                super.gpsReceiver.altitudeMode = options.readInt(12, false);
                super.gpsReceiver.setAltitude(options.readString(13, false));
            }
        }

        mapStore.refresh();
        mainMenu.clearNavigationScreen();
    }

    /**
     * Stored under setting 3, which startGPSReceiver prefers the next time it creates a receiver.
     */
    public void setConnectionURL(String connectionURL) {
        options.writeString(3, connectionURL);
    }
}
