/*
 * Form that edits the stored settings: GPS connection scheme and baud rate, backlight, user name
 * and password, data source, speed unit, correction mode and value, SMS format, log file name and
 * URL, plus a license key while no valid one is stored. loadOptions copies the store into the
 * items, and OK validates, writes everything back and tells the MIDlet which connection-related
 * settings changed. The baud rate popup and the manual correction field are inserted or deleted as
 * the scheme and mode selections change, with flags recording whether each is on the form. A
 * successful OK and Back both return to the screen that was current when the form was built.
 */
package unnamed;

import de.zentevia.locviewer.midlet.LocViewer;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public final class OptionsScreen extends Form implements CommandListener, ItemStateListener {
  /**
   * Base label; the gauge label is this plus the current level and a percent sign.
   */
  private static final String gaugeLabel = Messages.get("LABEL_LIGHTING_LEVEL");
  private LocViewer locViewer;
  /**
   * Captured in the constructor and shown again on a successful OK and on Back.
   */
  private Displayable previousScreen;
  private TextField licenseField;
  private ChoiceGroup schemeGroup;
  private ChoiceGroup baudrateGroup;
  private Gauge lightingGauge;
  private TextField usernameField;
  private TextField passwordField;
  private ChoiceGroup dataSourceGroup;
  private ChoiceGroup unitGroup;
  private ChoiceGroup correctionModeGroup;
  private TextField correctionValueField;
  private TextField smsFormatField;
  private TextField logFileField;
  private TextField urlField;
  /**
   * Read by loadOptions and written back unchanged on OK, so key 14 is kept without being edited
   * here.
   */
  private String storedMapScale;
  private boolean licenseRequired;
  /**
   * Connection targets parallel to schemeGroup: entry i of the popup uses element i here, so both
   * must always be appended together.
   */
  private Vector schemeTargets;
  /**
   * True while baudrateGroup is on the form, so it is inserted at most once and deleted only when
   * present.
   */
  private boolean baudrateShown;
  /**
   * Same role for correctionValueField.
   */
  private boolean correctionFieldShown;

  public OptionsScreen(LocViewer locViewer) {
    super(Messages.get("TITLE_OPTIONS"));
    this.locViewer = locViewer;
    previousScreen = Display.getDisplay(locViewer).getCurrent();
    try {
      buildForm();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    loadOptions(false);
    setItemStateListener(this);
  }

  private void buildForm() throws Exception {
    // The license field appears only when the stored key, setting 7, fails verification.
    licenseRequired = !LicenseChecker.verify("LOCVIEWER_1_0",
        locViewer.getOptions().readString(7, false));
    if (licenseRequired) {
      licenseField =
          new TextField(Messages.get("LABEL_LICENSE_KEY"), null, 32, TextField.SENSITIVE | TextField.NON_PREDICTIVE);
    }
    schemeTargets = new Vector();
    schemeGroup = new ChoiceGroup(Messages.get("LABEL_SCHEME"), Choice.POPUP);
    // Targets are added in a fixed order: Bluetooth, then each serial port as comm: plus the port
    // name, then the location API when version 1.0 is reported.
    if (PlatformUtil.isBluetoothSupported()) {
      schemeTargets.addElement("btspp");
      schemeGroup.append(Messages.get("ELEMENT_SCHEME_BTSPP"), null);
    }
    Enumeration enumeration = PlatformUtil.getSerialPorts();
    while (enumeration.hasMoreElements()) {
      String port = (String) enumeration.nextElement();
      schemeTargets.addElement("comm:" + port);
      schemeGroup.append(Messages.format("ELEMENT_SCHEME_COMM", new Object[]{port}), null);
    }
    if (PlatformUtil.hasProperty("microedition.location.version", "1.0")) {
      schemeTargets.addElement("loc");
      schemeGroup.append(Messages.get("ELEMENT_SCHEME_LOCATION"), null);
    }
    baudrateGroup = new ChoiceGroup(Messages.get("LABEL_BAUDRATE"),
        Choice.POPUP, SettingsStore.BAUD_RATES, null);
    lightingGauge = new Gauge(gaugeLabel, true, 100, 0);
    usernameField = new TextField(Messages.get("LABEL_USERNAME"), null, 20, TextField.NON_PREDICTIVE);
    passwordField =
        new TextField(Messages.get("LABEL_PASSWORD"), null, 20, TextField.PASSWORD);
    dataSourceGroup = new ChoiceGroup(Messages.get("LABEL_DATA_SOURCE"), Choice.POPUP,
        DataSources.SOURCE_NAMES, null);
    unitGroup = new ChoiceGroup(Messages.get("LABEL_UNIT"), Choice.POPUP,
        new String[]{"km/h", "kn"}, null);
    correctionModeGroup =
        new ChoiceGroup(Messages.get("LABEL_CORR_MODE"), Choice.POPUP, new String[]{
          Messages.get("ELEMENT_MODE_NONE"),
          Messages.get("ELEMENT_MODE_AUTO"), Messages.get("ELEMENT_MODE_MANU")}, null);
    correctionValueField = new TextField(Messages.get("LABEL_CORR_VALUE"), null, 7, TextField.DECIMAL);
    smsFormatField = new TextField(Messages.get("LABEL_SMS_FORMAT"), null, 160, TextField.ANY);
    logFileField = new TextField(Messages.get("LABEL_LOG_FILE_NAME"), null, 80, TextField.NON_PREDICTIVE);
    urlField = new TextField(Messages.get("LABEL_URL"), null, 80, TextField.URL | TextField.UNEDITABLE);
    setCommandListener(locViewer);
    addCommand(new Command(Messages.get("LABEL_OK"), Command.OK, 1));
    addCommand(new Command(Messages.get("LABEL_BACK"), Command.BACK, 2));
    addCommand(new Command(Messages.get("LABEL_DEFAULT"), Command.SCREEN, 3));
    if (licenseRequired) {
      append(licenseField);
    }
    append(schemeGroup);
    // The backlight gauge is shown only when that device control class is present, though
    // commandAction saves its value either way.
    if (PlatformUtil.getInstance().hasClass("com.nokia.mid.ui.DeviceControl")) {
      append(lightingGauge);
    }
    append(usernameField);
    append(passwordField);
    append(dataSourceGroup);
    append(unitGroup);
    append(correctionModeGroup);
    append(smsFormatField);
    // the log file field is only offered when a specialised platform implementation is active
    if (PlatformUtil.getInstance().getClass() != PlatformUtil.class) {
      append(logFileField);
    }
    append(urlField);
  }

  public final void commandAction(Command command, Displayable displayable) {
    if (command.getCommandType() == Command.OK) {
      SettingsStore options = locViewer.getOptions();
      // A manual correction the receiver cannot read is refused like a wrong key: nothing is saved.
      if (correctionModeGroup.getSelectedIndex() == 2) {
        try {
          Double.parseDouble(correctionValueField.getString());
        } catch (NumberFormatException e) {
          Alert alert;
          (alert = new Alert(Messages.get("TITLE_ERROR"))).setString(Messages.get("TEXT_NO_NUMBER"));
          alert.setTimeout(Alert.FOREVER);
          alert.setType(AlertType.ERROR);
          Display.getDisplay(locViewer).setCurrent(alert);
          return;
        }
      }
      // A nonempty key must verify before anything is saved, and a valid one clears the expired
      // state. The field text, even when empty, is then stored as setting 7.
      if (licenseRequired) {
        String licenseKey;
        if ((licenseKey = licenseField.getString()).length() > 0) {
          if (!LicenseChecker.verify("LOCVIEWER_1_0", licenseKey)) {
            Alert alert;
            (alert = new Alert(Messages.get("TITLE_ERROR"))).setString(Messages.get("TEXT_LICENSE_INVALID"));
            alert.setTimeout(-2);
            alert.setType(AlertType.ERROR);
            Display.getDisplay(locViewer).setCurrent(alert);
            return;
          }
          locViewer.setExpired(false);
        }
        options.writeString(7, licenseKey);
      }
      // Stored values are read before any writing, so the change flags below compare against them.
      String storedScheme = options.readString(2, false);
      String storedUnit = options.readString(11, false);
      int storedMode = options.readInt(12, false);
      String storedCorrectionValue = options.readString(13, false);
      options.readString(3, false);
      int selectedIndex;
      String selectedScheme = null;
      // Builds the scheme string from the selected target; a comm target gets the baud rate
      // appended, so port COM1 with a chosen rate of 9600 is stored as comm:COM1;baudrate=9600,
      // the form that loadOptions splits again.
      if ((selectedIndex = schemeGroup.getSelectedIndex()) != -1) {
        if ((selectedScheme = (String) schemeTargets.elementAt(selectedIndex))
          .startsWith("comm")) {
          selectedScheme +=
            ";baudrate=" + baudrateGroup.getString(baudrateGroup.getSelectedIndex());
        }
      }
      String unit = unitGroup.isSelected(1) ? "kn" : "km/h";
      int mode = correctionModeGroup.getSelectedIndex();
      String correctionValue = correctionValueField.getString();
      String url = urlField.getString();
      // changed covers scheme, unit, mode and the manual correction value, while schemeChanged
      // covers only the scheme; both go to notifyOptionsChange.
      boolean changed = false;
      boolean schemeChanged = false;
      if (selectedScheme != null && !selectedScheme.equals(storedScheme)) {
        options.writeString(2, selectedScheme);
        changed = true;
        schemeChanged = true;
      }
      if (!unit.equals(storedUnit)) {
        options.writeString(11, unit);
        changed = true;
      }
      if (mode != storedMode) {
        options.writeInt(12, mode);
        changed = true;
      }
      // The value is only compared and written in manual mode, so other modes keep the last stored
      // value.
      if (mode == 2 && !correctionValue.equals(storedCorrectionValue)) {
        options.writeString(13, correctionValue);
        changed = true;
      }
      // The remaining settings are written on every OK, whether or not they changed, and never set
      // the flags.
      options.writeInt(4, lightingGauge.getValue());
      options.writeString(8, usernameField.getString());
      options.writeString(9, passwordField.getString());
      options.writeString(10, dataSourceGroup.getString(dataSourceGroup
          .getSelectedIndex()));
      options.writeString(20, smsFormatField.getString());
      options.writeString(18, logFileField.getString());
      options.writeString(3, url);
      options.writeString(14, storedMapScale);
      locViewer.notifyOptionsChange(changed, schemeChanged);
      Display.getDisplay(locViewer).setCurrent(previousScreen);
    } else if (command.getCommandType() == Command.BACK) {
      // Back restores the stored backlight level, undoing the live preview that itemStateChanged
      // applies while the gauge moves.
      PlatformUtil.getInstance()
          .setBacklight(locViewer.getOptions().readInt(4, false));
      Display.getDisplay(locViewer).setCurrent(previousScreen);
    } else if (command.getCommandType() == Command.SCREEN) {
      // The third command rereads each setting with true as the second argument, replacing any
      // unsaved edits in the items.
      setItemStateListener(null);
      loadOptions(true);
      setItemStateListener(this);
    }
  }

  public final void itemStateChanged(Item item) {
    if (item == schemeGroup) {
      // Choosing a comm target inserts the baud popup right after the scheme popup and resets it
      // to index 3; any other target removes it.
      if (((String) schemeTargets.elementAt(schemeGroup.getSelectedIndex())).startsWith("comm")) {
        if (!baudrateShown) {
          insert(itemIndex(schemeGroup) + 1, baudrateGroup);
          baudrateShown = true;
        }
        baudrateGroup.setSelectedIndex(3, true);
      } else if (baudrateShown) {
        delete(itemIndex(baudrateGroup));
        baudrateShown = false;
      }
      // Any change to scheme or baud rate empties the URL field.
      urlField.setString(null);
    } else if (item == baudrateGroup) {
      urlField.setString(null);
    } else if (item == lightingGauge) {
      // Moving the gauge updates the label and applies the level at once; the value is only stored
      // on OK.
      lightingGauge.setLabel(gaugeLabel + lightingGauge.getValue() + " %");
      PlatformUtil.getInstance().setBacklight(lightingGauge.getValue());
    } else if (item == correctionModeGroup) {
      // Manual mode, index 2, shows the value field below the mode popup and fills it from setting
      // 13 read with true; other modes hide it.
      if (correctionModeGroup.getSelectedIndex() == 2) {
        if (!correctionFieldShown) {
          insert(itemIndex(correctionModeGroup) + 1, correctionValueField);
          correctionFieldShown = true;
        }
        correctionValueField.setString(locViewer.getOptions().readString(
            13,
          true));
      } else if (correctionFieldShown) {
        delete(itemIndex(correctionValueField));
        correctionFieldShown = false;
      }
    }
  }

  private void loadOptions(boolean reload) {
    SettingsStore options = locViewer.getOptions();
    if (licenseRequired) {
      licenseField.setString(options.readString(7, reload));
    }
    // The stored scheme is split at the first ';' so its target part can be found in
    // schemeTargets; for comm:COM1;baudrate=9600 the prefix is comm:COM1 and the rate 9600. A
    // target not in the list leaves the popup selection as it is.
    String scheme = options.readString(2, reload);
    String schemePrefix = scheme;
    int separatorIndex;
    if ((separatorIndex = scheme.indexOf(';')) >= 0) {
      schemePrefix = scheme.substring(0, separatorIndex);
    }
    int schemeIndex;
    if ((schemeIndex = schemeTargets.indexOf(schemePrefix)) != -1) {
      schemeGroup.setSelectedIndex(schemeIndex, true);
    }
    if (scheme.startsWith("comm")) {
      // the baud rate follows ";baudrate="
      String storedBaud = scheme.substring(separatorIndex + ";baudrate=".length(), scheme
        .length());
      // A rate not found in BAUD_RATES falls back to index 3.
      int baudIndex = 3;
      for (int idx = 0; idx < SettingsStore.BAUD_RATES.length; ++idx) {
        if (storedBaud.equals(SettingsStore.BAUD_RATES[idx])) {
          baudIndex = idx;
          break;
        }
      }
      baudrateGroup.setSelectedIndex(baudIndex, true);
      if (!baudrateShown) {
        insert(itemIndex(schemeGroup) + 1, baudrateGroup);
        baudrateShown = true;
      }
    } else if (baudrateShown) {
      delete(itemIndex(baudrateGroup));
      baudrateShown = false;
    }
    int backlight = options.readInt(4, reload);
    lightingGauge.setLabel(gaugeLabel + backlight + " %");
    lightingGauge.setValue(backlight);
    usernameField.setString(options.readString(8, reload));
    passwordField.setString(options.readString(9, reload));
    String dataSourceName = options.readString(10, reload);
    // A source name not found in SOURCE_NAMES falls back to index 6.
    int sourceIndex = 6;
    for (int idx = 0; idx < DataSources.SOURCE_NAMES.length; ++idx) {
      if (dataSourceName.equals(DataSources.SOURCE_NAMES[idx])) {
        sourceIndex = idx;
        break;
      }
    }
    dataSourceGroup.setSelectedIndex(sourceIndex, true);
    String unit;
    // A unit other than the two known strings leaves the current selection unchanged.
    if ((unit = options.readString(11, reload)).equals("km/h")) {
      unitGroup.setSelectedIndex(0, true);
    } else if (unit.equals("kn")) {
      unitGroup.setSelectedIndex(1, true);
    }
    // The stored mode must be a valid index into the three-entry popup, since it is selected
    // directly.
    int correctionMode = options.readInt(12, reload);
    correctionModeGroup.setSelectedIndex(correctionMode, true);
    if (correctionMode == 2) {
      correctionValueField.setString(options.readString(13, reload));
      if (!correctionFieldShown) {
        insert(itemIndex(correctionModeGroup) + 1, correctionValueField);
        correctionFieldShown = true;
      }
    } else if (correctionFieldShown) {
      delete(itemIndex(correctionValueField));
      correctionFieldShown = false;
    }
    smsFormatField.setString(options.readString(20, reload));
    logFileField.setString(options.readString(18, reload));
    urlField.setString(options.readString(3, reload));
    storedMapScale = options.readString(14, reload);
  }

  /**
   * Finds an item's position by identity with a linear scan, returning -1 when it is not on the
   * form; needed because the optional items shift positions.
   */
  private int itemIndex(Item item) {
    int index = -1;
    for (int i = 0; i < size(); ++i) {
      if (get(i) == item) {
        index = i;
        break;
      }
    }
    return index;
  }
}
