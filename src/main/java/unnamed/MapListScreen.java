package unnamed;

import de.zentevia.locviewer.midlet.LocViewer;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Lists the stored maps, one line each: data source, centre x (longitude) and y (latitude). Delete
 * opens DeleteMapsForm, which hands its filter back through setFilter.
 */
public final class MapListScreen extends List implements CommandListener {

    private LocViewer app;
    private Displayable previous;
    private Command deleteCommand;

    public MapListScreen(LocViewer app) {
        super(Messages.get("LABEL_MAPS"), Choice.IMPLICIT);
        this.app = app;
        // Back returns to the screen shown when this list was built.
        previous = Display.getDisplay(app).getCurrent();
        try {
            setCommandListener(app);
            addCommand(new Command(Messages.get("LABEL_BACK"), Command.BACK, 1));
            deleteCommand = new Command(Messages.get("LABEL_DELETE"), Command.SCREEN, 2);
            addCommand(deleteCommand);
            reload();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void reload() throws Exception {
        deleteAll();
        Vector maps = app.getMapStore().listMaps();
        for (int i = 0; i < maps.size(); i++) {
            String[] map = (String[]) maps.elementAt(i);
            append(map[0] + " " + map[1] + ", " + map[2], null);
        }
    }

    public final void commandAction(Command cmd, Displayable dsp) {
        try {
            if (cmd.getCommandType() == Command.BACK) {
                Display.getDisplay(app).setCurrent(previous);
            } else if (cmd == deleteCommand) {
                // The form takes this list as the current screen to return to.
                Display.getDisplay(app).setCurrent(new DeleteMapsForm(app));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            app.showError(ex.toString());
        }
    }

    /**
     * Deletes every stored map that matches: source null for any data source, op 1 "<" and 2 ">"
     * against the centre x (longitude) and y (latitude), a null bound for any. Then reloads.
     */
    public final void setFilter(String source, int xOp, Double x, int yOp, Double y) throws Exception {
        app.getMapStore().deleteMaps(source, xOp, x, yOp, y);
        reload();
    }
}
