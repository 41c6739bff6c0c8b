/*
 * Collects a filter for the map list: an optional data source, and for each of X and Y a less-than
 * or greater-than operator with a decimal bound. It must be built while a MapListScreen is the
 * current screen, since the constructor takes that screen as the one to filter and to return to.
 * On OK the selections go to the map list's setFilter, and both OK and Back then show the map list
 * again.
 */
package unnamed;

import de.zentevia.locviewer.midlet.LocViewer;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class DeleteMapsForm extends Form implements CommandListener {
  private LocViewer locViewer;
  private MapListScreen mapScreen;
  private ChoiceGroup sourceGroup;
  private ChoiceGroup xOperatorGroup;
  private TextField xField;
  private ChoiceGroup yOperatorGroup;
  private TextField yField;

  public DeleteMapsForm(LocViewer locViewer) {
    super(Messages.get("TITLE_DELETE_MAPS"));
    this.locViewer = locViewer;
    // The cast is outside the try, so the constructor throws if any other kind of screen is
    // current.
    mapScreen = (MapListScreen) Display.getDisplay(locViewer).getCurrent();
    try {
      buildForm();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  private void buildForm() throws Exception {
    sourceGroup = new ChoiceGroup(Messages.get("LABEL_DATA_SOURCE"), Choice.POPUP, DataSources.SOURCE_NAMES, null);
    // A blank first entry, preselected, lets the user leave the source unset; commandAction turns
    // that blank into null.
    sourceGroup.insert(0, "", null);
    sourceGroup.setSelectedIndex(0, true);
    xOperatorGroup =
        new ChoiceGroup(Messages.get("LABEL_OPERATION_X"), Choice.POPUP, new String[]{"<", ">"}, null);
    xField = new TextField(Messages.get("LABEL_X"), null, 9, TextField.DECIMAL);
    yOperatorGroup =
        new ChoiceGroup(Messages.get("LABEL_OPERATION_Y"), Choice.POPUP, new String[]{"<", ">"}, null);
    yField = new TextField(Messages.get("LABEL_Y"), null, 8, TextField.DECIMAL);
    // The MIDlet is registered as command listener here, not this form.
    setCommandListener(locViewer);
    addCommand(new Command(Messages.get("LABEL_OK"), Command.OK, 1));
    addCommand(new Command(Messages.get("LABEL_BACK"), Command.BACK, 2));
    append(sourceGroup);
    append(xOperatorGroup);
    append(xField);
    append(yOperatorGroup);
    append(yField);
  }

  public final void commandAction(Command command, Displayable displayable) {
    try {
      if (command.getCommandType() == Command.OK) {
        String source;
        if ((source = sourceGroup.getString(sourceGroup.getSelectedIndex())).length() == 0) {
          source = null;
        }
        mapScreen.setFilter(source, operatorIndex(xOperatorGroup),
            CoordParser.parseDoubleOrNull(xField.getString()), operatorIndex(yOperatorGroup),
            CoordParser.parseDoubleOrNull(yField.getString()));
      }
      // Both OK and Back return to the map list. If parsing throws, setFilter and the return to the
      // list are skipped and the form stays shown.
      Display.getDisplay(locViewer).setCurrent(mapScreen);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Maps the selected operator text to a code: "<" gives 1, ">" gives 2, and any other string
   * gives 0.
   */
  private static int operatorIndex(ChoiceGroup group) {
    String operator = group.getString(group.getSelectedIndex());
    int i = 0;
    if (operator.equals("<")) {
      i = 1;
    } else if (operator.equals(">")) {
      i = 2;
    }
    return i;
  }
}
