/*
 * Converts between meters and degrees on a sphere of radius 6,371,000.785 m: distanceMeters gives
 * the great-circle distance between two points, and the two metersToDegrees methods turn a
 * distance into a latitude or longitude span.
 */
package unnamed;

public final class GeoMath {
    
    /**
     * Returns the non-negative root, which is the cosine for any latitude within ±90°.
     */
    private static double cosFromSin(double sine) {
        // sqrt(1 - x^2): cosine from a sine value
        return Math.sqrt(1.0 - sine * sine);
    }
    
    // great-circle distance in meters (spherical law of cosines)
    public static double distanceMeters(double latitude1, double latitude2,
            double longitude1, double longitude2) {
        double sinOfLatitude1 = Math.sin(Math.toRadians(latitude1));
        double sinOfLatitude2 = Math.sin(Math.toRadians(latitude2));
        
        return Trigonometry.acos(sinOfLatitude1 * 
                sinOfLatitude2 + cosFromSin(sinOfLatitude1) *
                cosFromSin(sinOfLatitude2) *
                Math.cos(Math.toRadians(longitude1 - longitude2))) * 6.371000785E06;
    }
    
    /**
     * The factor equals 180/(π·6,371,000.785), the degrees of arc one meter spans on the same
     * sphere.
     */
    public static double metersToDegreesLat(double meters) {
        // degrees of latitude per meter
        return 8.993214951092228e-06 * meters;
    }
    
    public static double metersToDegreesLon(double latitude, double meters) {
        double sinOfLatitude = Math.sin(Math.toRadians(latitude));
        double sinOfLatitudeSquared = sinOfLatitude * sinOfLatitude;
        double cosOfAngle = Math.cos(meters / 6.371000785E06);
        
        return Math.toDegrees(Trigonometry.acos((cosOfAngle - sinOfLatitudeSquared) 
                / (1.0 - sinOfLatitudeSquared)));
    }
}
