/*
 * Shows a progress gauge while a GPX exporter writes out one record store, then returns to the
 * screen passed in. The constructor makes this form the exporter's listener, so the exporter can
 * call increment and finished. It also sizes the gauge from the store's record count. Calling run
 * performs the export. Each increment advances the gauge by one, and finished either switches back
 * directly or shows an error alert first. The stop command cancels the exporter and leaves at
 * once.
 */
package unnamed;

import de.zentevia.locviewer.midlet.LocViewer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ExportForm extends Form implements CommandListener, ProgressListener, Runnable {

    private LocViewer midlet;
    private String recordStoreName;
    /**
     * Screen restored when the export ends or is stopped.
     */
    private Displayable previousDisplayable;
    private Gauge progressGauge;
    private GpxExporter exporter;

    public ExportForm(
            LocViewer midlet,
            String recordStoreName,
            Displayable previousDisplayable) {

        super(Messages.get("TITLE_EXPORT")); //$NON-NLS-1$

        this.midlet = midlet;
        this.recordStoreName = recordStoreName;
        this.previousDisplayable = previousDisplayable;

        exporter = new GpxExporter(midlet.getRouteStore());
        exporter.listener = this;

        // A failure while building the UI, such as the record store not opening, is only printed
        // and leaves the form without its gauge.
        try {
            initUi();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initUi() throws Exception {
        progressGauge = new Gauge(Messages.get("LABEL_PROGRESS"), //$NON-NLS-1$
                false, countRecords(), 0);

        // Commands from this form are delivered to the midlet's listener, not to this object's
        // commandAction.
        this.setCommandListener(midlet);

        Command stopCommand = new Command(Messages.get("LABEL_STOP"), Command.STOP, 1); //$NON-NLS-1$
        this.addCommand(stopCommand);

        this.append(progressGauge);
    }

    public final void commandAction(Command command, Displayable displayable) {

        if (command.getCommandType() == Command.STOP) {
            // The exporter is asked to cancel, and the previous screen is shown without waiting
            // for the export to end.
            exporter.cancel();
            Display.getDisplay(midlet).setCurrent(previousDisplayable);

        }
    }

    public final void increment() {
        // Gauge.setValue clamps values above the maximum, so increments beyond the record count
        // leave the gauge full.
        progressGauge.setValue(progressGauge.getValue() + 1);
    }

    public final void finished(boolean aborted, Throwable exception) {

        // The screen depends only on whether an exception is present; the aborted flag is ignored.
        if (exception == null) {
            Display.getDisplay(midlet).setCurrent(previousDisplayable);
        } else {
            Alert alert = new Alert(Messages.get("TITLE_ERROR")); //$NON-NLS-1$
            alert.setString(exception.toString());
            alert.setTimeout(Alert.FOREVER);
            alert.setType(AlertType.ERROR);
            Display.getDisplay(midlet).setCurrent(alert, previousDisplayable);
        }
    }

    public final void run() {
        try {
            // Blocks until the export returns; exceptions that escape it are only printed here.
            exporter.exportTrack(recordStoreName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int countRecords() throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore(recordStoreName, false);
        int count = store.getNumRecords();
        store.closeRecordStore();
        // A non-interactive gauge cannot have a maximum of zero, so an empty store yields 1; e.g.
        // 0 records gives a maximum of 1, and 25 records gives 25.
        return count > 0 ? count : 1;
    }
}
