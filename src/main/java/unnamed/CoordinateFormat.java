package unnamed;

/**
 * Formats the receiver's values for display in the chosen coordinate system: 0 UTM, 1 WGS84
 * latitude/longitude, 2 UTM grid reference. In WGS84 the display mode in latFormat gives the
 * notation: 1 degrees and decimal minutes as received, 2 decimal degrees, 3 degrees minutes
 * seconds, 4 signed decimal degrees.
 */
public final class CoordinateFormat {

    public int system;
    public int latFormat;
    public int lonFormat;
    public NmeaReader gpsReceiver;

    /**
     * Fills position ([0], [1]), altitude, speed, time and course ([5], null when empty) into the
     * array and returns it. Without a position the first two are empty.
     */
    public final String[] formatPosition(String[] p) {
        NmeaReader gps = gpsReceiver;
        p[0] = "";
        p[1] = "";
        if (gps == null) {
            p[2] = "";
            p[3] = "";
            p[4] = "";
            p[5] = null;
            return p;
        }
        if (CoordParser.isValidNumber(gps.latitude) && CoordParser.isValidNumber(gps.longitude)) {
            if (system == 1) {
                p[0] = formatAngle(gps.latitude, "N", "S");
                p[1] = formatAngle(gps.longitude, "E", "W");
            } else {
                UtmConverter.UtmCoordinate utm = UtmConverter.toUtm(
                        CoordParser.parseDms(gps.longitude), CoordParser.parseDms(gps.latitude));
                if (system == 2) {
                    UtmConverter.UtmGridReference grid = UtmConverter.fromUtm(utm);
                    p[0] = grid.zone + " " + grid.gridSquare + " " + grid.easting;
                    p[1] = grid.northing;
                } else {
                    p[0] = utm.zone + " " + utm.easting;
                    p[1] = utm.northing;
                }
            }
        }
        p[2] = gps.altitude;
        p[3] = gps.speed;
        p[4] = gps.time;
        p[5] = gps.course.length() > 0 ? gps.course : null;
        return p;
    }

    /**
     * angle is the receiver's text, e.g. "48°7.038' N".
     */
    private String formatAngle(String angle, String positive, String negative) {
        if (latFormat <= 1) {
            return angle;
        }
        double value = CoordParser.parseDms(angle);
        if (latFormat == 4) {
            return CoordParser.formatDecimal(value, 5);
        }
        String hemisphere = value < 0 ? negative : positive;
        value = Math.abs(value);
        if (latFormat == 2) {
            return CoordParser.formatDecimal(value, 5) + "\u00B0 " + hemisphere;
        }
        // counted in tenths of a second, so the parts carry over exactly
        long tenths = (long) (value * 36000.0 + 0.5);
        return tenths / 36000 + "\u00B0" + tenths / 600 % 60 + "'" + tenths / 10 % 60 + "."
                + tenths % 10 + "\" " + hemisphere;
    }
}
