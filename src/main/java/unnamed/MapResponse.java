package unnamed;

/**
 * A map: its bounds (minX/maxX longitudes, minY/maxY latitudes) and its image (PNG bytes).
 */
public final class MapResponse {
    public Envelope bounds;
    public byte[] imageData;
}
