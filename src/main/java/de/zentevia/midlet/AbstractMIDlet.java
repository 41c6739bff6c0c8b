/*
 * Base MIDlet that moves each command from the UI thread to one worker thread through a shared
 * lock. It also holds the GPS receiver, the location listener and a list of MapStores that
 * destroyApp closes, and shows short error and info alerts. startApp must run before addClosable,
 * because it creates the list.
 */
package de.zentevia.midlet;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.AppListener;
import unnamed.LocationListener;
import unnamed.MapStore;
import unnamed.Messages;
import unnamed.NmeaReader;

public abstract class AbstractMIDlet extends MIDlet implements Runnable, CommandListener, AppListener {

    /**
     * Guards command and displayable, which are handed from commandAction to run.
     */
    private Object lock = new Object();
    private Command command;
    private Displayable displayable;
    public NmeaReader gpsReceiver;
    private LocationListener locationListener;
    /**
     * Holds only MapStore instances; each one gets close() in destroyApp.
     */
    private Vector closables;

    public void startApp() {
        // The worker starts before closables exists; addClosable needs startApp to have run. A
        // resume after pauseApp keeps both.
        if (closables == null) {
            new Thread(this).start();
            closables = new Vector();
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        stopGPSReceiver();
        if (closables != null) {
            Enumeration it = closables.elements();

            while (it.hasMoreElements()) {
                MapStore closable = (MapStore) it.nextElement();
                closable.close();
            }
        }

    }

    // Commands are handled on this worker thread instead of the UI thread
    public void run() {
        // The loop never ends. The handoff holds a single command, and the worker runs whatever
        // command and displayable are stored when it wakes.
        while (true) {
            synchronized (lock) {
                try {
                    lock.wait();
                } catch (InterruptedException x) {
                    ;
                }

                ((CommandListener) displayable).commandAction(command, displayable);
            }
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        synchronized (lock) {
            this.command = command;
            this.displayable = displayable;
            lock.notify();
        }
    }

    public void addClosable(MapStore closable) {
        closables.addElement(closable);
    }

    public void setLocationListener(LocationListener locationListener) {
        this.locationListener = locationListener;
    }

    public NmeaReader getGPSReceiver() {
        return gpsReceiver;
    }

    public void stopGPSReceiver() {
        if (gpsReceiver != null) {
            gpsReceiver.shutdown();
            gpsReceiver = null;
        }

    }

    /**
     * Synchronized on this object, not on lock, so listener updates do not wait for a running
     * command.
     */
    public synchronized void notifyUpdate() {
        if (locationListener != null) {
            locationListener.notifyUpdate();
        }

    }

    public void showError(String message) {
        Displayable current;
        // An alert already on screen is reused: only its text and timeout change, and its title
        // and type stay.
        if ((current = Display.getDisplay(this).getCurrent()) instanceof Alert) {
            Alert alert = (Alert) current;
            alert.setString(message);
            alert.setTimeout(3000);
            Display.getDisplay(this).setCurrent(alert);
        } else {
            Alert alert = new Alert(Messages.get("TITLE_ERROR"));
            alert.setString(message);
            alert.setTimeout(3000);
            alert.setType(AlertType.ERROR);
            Display.getDisplay(this).setCurrent(alert);
        }
    }

    public void showInfo(String message) {
        // Does nothing while any alert is showing, so an info message never replaces an error.
        if (!(Display.getDisplay(this).getCurrent() instanceof Alert)) {
            Alert alert = new Alert(Messages.get("TITLE_INFO"));
            alert.setString(message);
            alert.setTimeout(2000);
            alert.setType(AlertType.INFO);
            Display.getDisplay(this).setCurrent(alert);
        }

    }

    public abstract void setConnectionURL(String connectionURL);
}
