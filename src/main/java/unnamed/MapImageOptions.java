/*
 * Writes a MapImageOptions as a SOAP object with dataSource and mapImageSize in the mapimage
 * namespace; reading is not supported and throws. register must run before writeValue, because it
 * stores the serializer that writeValue uses, registers the nested MapImageSize codec and maps the
 * class to the name MapImageOptions.
 */
package unnamed;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Proxy for the MapImageOptions data type: the data source and the image size.
 */
public final class MapImageOptions implements ValueCodec {
    public String dataSource;
    public MapImageSize mapImageSize;

    private SoapSerializer serializer;

    public final Object readValue(XmlPullParser reader, String name)
            throws IOException, XmlPullParserException {
        throw new RuntimeException("Not yet implemented.");
    }

    public final void writeValue(XmlSerializer writer, Object value)
            throws IOException {
        // The fields come from value, not this instance; any other type makes this cast throw
        // ClassCastException.
        MapImageOptions data = (MapImageOptions) value;
        SoapObject object = new SoapObject(null, null);
        // Null fields are left out.
        if (data.dataSource != null) {
            object.addProperty("http://www.arcwebservices.com/v2006_1/com.esri.aws.dto.mapimage/", "dataSource", data.dataSource);
        }
        if (data.mapImageSize != null) {
            object.addProperty("http://www.arcwebservices.com/v2006_1/com.esri.aws.dto.mapimage/", "mapImageSize", data.mapImageSize);
        }
        // serializer is null until register has run.
        serializer.writeObject(writer, object);
    }

    /**
     * Registers this type and the image size type with the specified serializer.
     */
    public final void register(SoapSerializer serializer) {
        this.serializer = serializer;
        // Gives a nested mapImageSize value its mapping before this type is written.
        new MapImageSize().register(serializer);
        // Class.forName runs only while the static cache is null; later calls reuse it.
        Class type = mapImageOptionsClass == null
                ? (mapImageOptionsClass = loadClass("unnamed.MapImageOptions")) : mapImageOptionsClass;
        serializer.addMapping(
                "http://www.arcwebservices.com/v2006_1/com.esri.aws.dto.mapimage/",
                "MapImageOptions", type, this);
    }

    public static Class mapImageOptionsClass;

    /**
     * A missing class becomes NoClassDefFoundError, so register declares no checked exception.
     */
    private static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
