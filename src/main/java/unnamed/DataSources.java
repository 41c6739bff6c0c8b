package unnamed;

/**
 * The application's settings in the record store "Options", with the data sources of the map
 * service.
 */
public final class DataSources extends SettingsStore {

    public static final String VERSION = "1";

    public static final String SOURCE_NAMES[] = new String[]{
        "ArcWeb:TA.Streets.EU", //$NON-NLS-1$
        "ArcWeb:TA.Streets.NA", //$NON-NLS-1$
        "ArcWeb:GDT.Streets.US", //$NON-NLS-1$
        "ArcWeb:TA.Topo.EU", //$NON-NLS-1$
        "ArcWeb:i3.Imagery.World", //$NON-NLS-1$
        "ArcWeb:ESRI.Shaded.World", //$NON-NLS-1$
        "ArcWeb:TA.Streets.World" //$NON-NLS-1$
    };

    public DataSources() {
        super("Options", VERSION, defaults()); //$NON-NLS-1$
    }

    /**
     * Index i is the default of setting i. The trial end is now + 3 days, so it counts from the
     * start at which the store is first written.
     */
    private static String[] defaults() {
        return new String[]{
            "", //$NON-NLS-1$
            VERSION,
            SettingsStore.getConnectionType(),
            "", // GPS URL, set by the reader //$NON-NLS-1$
            "50", // backlight in percent //$NON-NLS-1$
            String.valueOf(System.currentTimeMillis() + 3L * 24L * 3600L * 1000L),
            "0", // last start //$NON-NLS-1$
            "", // licence key //$NON-NLS-1$
            "", // user //$NON-NLS-1$
            "", // password //$NON-NLS-1$
            SOURCE_NAMES[6],
            "km/h", //$NON-NLS-1$
            "0", // altitude correction mode //$NON-NLS-1$
            "0", // altitude correction value //$NON-NLS-1$
            "100", // map scale //$NON-NLS-1$
            "1", // coordinate system //$NON-NLS-1$
            "48.137", // map centre latitude //$NON-NLS-1$
            "11.575", // map centre longitude //$NON-NLS-1$
            PlatformUtil.getInstance().getFolderPath() + "/nmea.txt", //$NON-NLS-1$
            "", // last SMS number //$NON-NLS-1$
            "{0} {1}", // SMS text //$NON-NLS-1$
            "1", // display mode //$NON-NLS-1$
            "1" //$NON-NLS-1$
        };
    }
}
