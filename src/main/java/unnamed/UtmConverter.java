/*
 * Turns longitude and latitude in degrees into a UTM zone, easting and northing as strings.
 * fromUtm then splits such a coordinate into two 100 km grid square letters plus five-digit
 * remainders. fromUtm reads the zone as two digits plus a band letter and cuts the first two
 * digits off the easting and northing strings toUtm produces.
 */
package unnamed;

public final class UtmConverter {

    public static class UtmCoordinate {

        public String zone;
        public String easting;
        public String northing;
    }

    /**
     * Adds the two square letters; easting and northing here hold only the five digits after them.
     */
    public static class UtmGridReference extends UtmCoordinate {

        public String gridSquare;
    }

    public static UtmCoordinate toUtm(double lon, double lat) throws IllegalArgumentException {
        UtmCoordinate result = new UtmCoordinate();
        // Accepts longitude from -180 up to below 180 and latitude strictly between -80 and 84;
        // anything else throws.
        if (!(lon < -180.0D) && !(lon >= 180.0D) && !(lat <= -80.0D) && !(lat >= 84.0D)) {
            // lon 9 gives 189 / 6 + 1 = 32.5, so zone 32.
            int zone = (int) ((lon + 180.0D) / 6.0D + 1.0D);
            // Two digits, as fromUtm reads them: lon -170 gives "02".
            String zoneLabel = CoordParser.padLeft(zone, 2);
            // Eight-degree bands counted from 1 at 80 S: lat 71 gives 19.875, so band 19, W.
            int band = (int) (1.0D + (lat + 80.0D) / 8.0D);
            // X appears twice, so band 21 (80 to below 84 N) also gives X: lat 83 gives 21.375, so
            // band 21.
            String latZones = "CDEFGHJKLMNPQRSTUVWXX";
            String bandLabel = latZones.substring(band - 1, band);
            double latRad = lat * Math.PI / 180.0D;
            double tanLat;
            double tan2 = (tanLat = Math.tan(latRad)) * tanLat;
            double tan4 = tan2 * tan2;
            double cosLat;
            double cos2;
            double cos3 = (cos2 = (cosLat = Math.cos(latRad)) * cosLat) * cosLat;
            double cos4 = cos2 * cos2;
            double cos5 = cos4 * cosLat;
            double ca = 0.006739496773090375D * cos2;
            double nu = 6399593.625856431D / Math.sqrt(1.0D + ca);
            double a2 = -16038.508686878376D * Math.sin(2.0D * latRad);
            double a4 = 16.832627424514854D * Math.sin(4.0D * latRad);
            double a6 = -0.02198090722059709D * Math.sin(6.0D * latRad);
            // Built from the latitude in degrees plus sine terms of two, four and six times it,
            // and used as the base of the northing series.
            double M = 111132.95254809859D * lat + a2 + a4 + a6;
            // The subtracted value is the zone's middle longitude: zone 32 gives 2 * 6 - 3 = 9, so
            // lon 9 has lonDiff 0 and easting exactly 500000.
            double lonDiff = lon - ((zone - 30) * 6 - 3);
            double dlRad = lonDiff * Math.PI / 180.0D;
            double dl2 = dlRad * dlRad;
            double dl3 = dl2 * dlRad;
            double dl4 = dl2 * dl2;
            double dl5 = dl4 * dlRad;
            double northing;
            // The two branches differ only by 10,000,000 m added south of the equator, which keeps
            // southern northings positive.
            if (lat < 0.0D) {
                northing = 1.0E7D + 0.9996D * (M + nu * cos2 * tanLat * dl2 / 2.0D + nu * cos4 * tanLat * (5.0D - tan2 + 9.0D * ca) * dl4 / 24.0D);
            } else {
                northing = 0.9996D * (M + nu * cos2 * tanLat * dl2 / 2.0D + nu * cos4 * tanLat * (5.0D - tan2 + 9.0D * ca) * dl4 / 24.0D);
            }
            double easting = 0.9996D * (nu * cosLat * dlRad + nu * cos3 * (1.0D - tan2 + ca) * dl3 / 6.0D + nu * cos5 * (5.0D - 18.0D * tan2 + tan4) * dl5 / 120.0D) + 500000.0D;
            result.zone = zoneLabel + bandLabel;
            // floor(x + 0.5) rounds halves up to whole metres before padding to seven characters.
            result.northing = CoordParser.padLeft((int) Math.floor(northing + 0.5D), 7);
            result.easting = CoordParser.padLeft((int) Math.floor(easting + 0.5D), 7);
            return result;
        } else {
            throw new IllegalArgumentException("Werte nicht im Bereich des UTM Systems\n-180\u00b0 <= LW < +180\u00b0, -80\u00b0 < BW < 84\u00b0 N");
        }
    }

    public static UtmGridReference fromUtm(UtmCoordinate coordinate) throws IllegalArgumentException {
        UtmGridReference result = new UtmGridReference();
        // A non-numeric zone makes parseInt throw NumberFormatException, which is an
        // IllegalArgumentException too.
        int zone = Integer.parseInt(coordinate.zone.substring(0, 2));
        char band = coordinate.zone.charAt(2);
        int column;
        if (!(zone < 1) && zone <= 60 && band >= 'C' && band <= 'X') {
            // 100 km square letters: column from the easting, row from the northing
            column = Integer.parseInt(coordinate.easting.substring(0, 2)) - 1;
            // Worked case, zone 32 with easting "0500000": 5 - 1 = 4, and 32 % 3 = 2 adds 8,
            // giving column 12, letter N.
            switch (zone % 3) {
            case 0:
                column += 16;
                break;

            case 2:
                column += 8;
                break;

            default:
                break;
            }
            // Worked case, northing "5300000" in zone 32: 53 plus 5 for an even zone is 58, and 58
            // % 20 = 18 gives letter U, so the square is "NU".
            int row = Integer.parseInt(coordinate.northing.substring(0, 2));
            if (zone % 2 == 0) {
                row += 5;
            }
            row = row % 20;
            result.zone = coordinate.zone;
            result.gridSquare = new StringBuffer(2).append("ABCDEFGHJKLMNPQRSTUVWXYZ".charAt(column)).append("ABCDEFGHJKLMNPQRSTUV".charAt(row)).toString();
            result.easting = coordinate.easting.substring(2, 7);
            result.northing = coordinate.northing.substring(2, 7);
            return result;
        } else {
            throw new IllegalArgumentException("Keine g\u00fcltige UTM Rasterangabe");
        }
    }
}
