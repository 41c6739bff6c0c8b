/*
 * Holds an image's pixel height and width and writes them as SOAP XML. register stores the
 * serializer and maps the MapImageSize type name to this class. writeValue boxes both dimensions
 * as Integers in an unnamed SoapObject, height first, and passes it to the stored serializer.
 */
package unnamed;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Proxy for the MapImageSize data type.
 */
public final class MapImageSize implements ValueCodec {
    /**
     * The dimensions are copied as they are, so zero or negative values are written unchanged.
     */
    public int height;
    public int width;

    private SoapSerializer serializer;

    public final Object readValue(XmlPullParser reader, String name)
            throws IOException, XmlPullParserException {
        throw new RuntimeException("Not yet implemented.");
    }

    public final void writeValue(XmlSerializer writer, Object value)
            throws IOException {
        // value must be a MapImageSize, or this cast throws ClassCastException.
        MapImageSize data = (MapImageSize) value;
        SoapObject object = new SoapObject(null, null);
        // For height 480 and width 640, the object holds height 480 and then width 640, in that
        // order.
        object.addProperty("http://www.arcwebservices.com/v2006_1/com.esri.aws.dto.mapimage/", "height", new Integer(data.height));
        object.addProperty("http://www.arcwebservices.com/v2006_1/com.esri.aws.dto.mapimage/", "width", new Integer(data.width));
        // register must have set serializer before this runs.
        serializer.writeObject(writer, object);
    }

    /**
     * Registers this type with the specified serializer.
     */
    public final void register(SoapSerializer serializer) {
        this.serializer = serializer;
        // The Class object is resolved by name only once and cached in the static field that all
        // instances share.
        Class type = mapImageSizeClass == null
                ? (mapImageSizeClass = loadClass("unnamed.MapImageSize")) : mapImageSizeClass;
        serializer.addMapping(
                "http://www.arcwebservices.com/v2006_1/com.esri.aws.dto.mapimage/",
                "MapImageSize", type, this);
    }

    public static Class mapImageSizeClass;

    private static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
