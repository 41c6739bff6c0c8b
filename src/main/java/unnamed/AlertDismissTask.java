/*
 * Timer task that, when it fires, shows the given alert followed by returnScreen, or returnScreen
 * alone when the alert is null, then cancels its timer so no further tasks scheduled on that timer
 * run.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class AlertDismissTask extends TimerTask {
  private MIDlet midlet;
  private Alert alert;
  private Displayable returnScreen;
  private Timer timer;

  public AlertDismissTask(MIDlet midlet, Alert alert, Displayable returnScreen, Timer timer) {
    this.midlet = midlet;
    this.alert = alert;
    this.returnScreen = returnScreen;
    this.timer = timer;
  }

  public final void run() {
    Display display = Display.getDisplay(midlet);
    if (alert != null) {
      display.setCurrent(alert, returnScreen);
    } else {
      display.setCurrent(returnScreen);
    }
    timer.cancel();
  }
}
