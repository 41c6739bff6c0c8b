/*
 * Holds a rectangle's bounds as four doubles and writes them as SOAP XML. writeValue copies the
 * bounds of the given Envelope into an unnamed SoapObject in the order maxX, maxY, minX, minY and
 * passes it to the serializer that register saved. register stores that serializer, registers the
 * double codec for the four values, and then maps the Envelope type name to this class.
 */
package unnamed;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Proxy for the Envelope data type.
 */
public final class Envelope implements ValueCodec {
    /**
     * These are plain bounds, and nothing checks that a min value stays below its max.
     */
    public double minX;
    public double minY;
    public double maxX;
    public double maxY;

    private SoapSerializer serializer;

    public final Object readValue(XmlPullParser reader, String name)
            throws IOException, XmlPullParserException {
        throw new RuntimeException("Not yet implemented.");
    }

    public final void writeValue(XmlSerializer writer, Object value)
            throws IOException {
        // value must be an Envelope, or this cast throws ClassCastException.
        Envelope data = (Envelope) value;
        SoapObject object = new SoapObject(null, null);
        // Each bound is boxed as a Double, the type DoubleSerializer maps. With minX 0, minY 0,
        // maxX 10 and maxY 5, the properties read 10.0, 5.0, 0.0, 0.0 in the order written.
        object.addProperty("http://www.arcwebservices.com/v2006_1/com.esri.aws.dto.geom/", "maxX", new Double(data.maxX));
        object.addProperty("http://www.arcwebservices.com/v2006_1/com.esri.aws.dto.geom/", "maxY", new Double(data.maxY));
        object.addProperty("http://www.arcwebservices.com/v2006_1/com.esri.aws.dto.geom/", "minX", new Double(data.minX));
        object.addProperty("http://www.arcwebservices.com/v2006_1/com.esri.aws.dto.geom/", "minY", new Double(data.minY));
        // serializer is null until register runs.
        serializer.writeObject(writer, object);
    }

    /**
     * Registers this type and the double type with the specified serializer.
     */
    public final void register(SoapSerializer serializer) {
        this.serializer = serializer;
        // The double mapping is registered here because every bound is written as a Double.
        new DoubleSerializer().register(serializer);
        // The class is resolved by name once, cached in the static field and shared by all
        // instances.
        Class type = envelopeClass == null
                ? (envelopeClass = loadClass("unnamed.Envelope")) : envelopeClass;
        serializer.addMapping(
                "http://www.arcwebservices.com/v2006_1/com.esri.aws.dto.geom/",
                "Envelope", type, this);
    }

    public static Class envelopeClass;

    private static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
