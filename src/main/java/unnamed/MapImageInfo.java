package unnamed;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Proxy for the MapImageInfo data type.
 */
public final class MapImageInfo implements ValueCodec {
    public String legendUrl;
    public MapAreaMarshaller mapArea;
    public String mapUrl;

    private SoapSerializer serializer;

    public final Object readValue(XmlPullParser reader, String name)
            throws IOException, XmlPullParserException {
        throw new RuntimeException("Not yet implemented.");
    }

    public final void writeValue(XmlSerializer writer, Object value)
            throws IOException {
        // value must be a MapImageInfo; any other type makes this cast throw ClassCastException. The values
        // come from value, not from this instance.
        MapImageInfo data = (MapImageInfo) value;
        SoapObject object = new SoapObject(null, null);
        object.addProperty("http://www.arcwebservices.com/v2006_1/com.esri.aws.dto.mapimage/", "legendUrl", data.legendUrl);
        object.addProperty("http://www.arcwebservices.com/v2006_1/com.esri.aws.dto.mapimage/", "mapArea", data.mapArea);
        object.addProperty("http://www.arcwebservices.com/v2006_1/com.esri.aws.dto.mapimage/", "mapUrl", data.mapUrl);
        // serializer is set only in register, so register must run before writeValue.
        serializer.writeObject(writer, object);
    }

    /**
     * Registers this type and the map area type with the specified serializer.
     */
    public final void register(SoapSerializer serializer) {
        this.serializer = serializer;
        // Registered first so the nested mapArea value has a mapping when this type is written.
        new MapAreaMarshaller().register(serializer);
        // Class.forName runs only while the static cache is null; later calls reuse it.
        Class type = mapImageInfoClass == null
                ? (mapImageInfoClass = loadClass("unnamed.MapImageInfo")) : mapImageInfoClass;
        serializer.addMapping(
                "http://www.arcwebservices.com/v2006_1/com.esri.aws.dto.mapimage/",
                "MapImageInfo", type, this);
    }

    public static Class mapImageInfoClass;

    /**
     * Turns the checked ClassNotFoundException into an unchecked error, so callers need no throws
     * clause.
     */
    private static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
