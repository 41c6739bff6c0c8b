/*
 * Maps the SOAP type name double to java.lang.Double in a SoapSerializer registry. Reading parses
 * the element text with Double.valueOf, and writing emits Double.toString output. register caches
 * the Class in a static field the first time it runs.
 */
package unnamed;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public final class DoubleSerializer implements ValueCodec {
    public DoubleSerializer() {
    }

    public final Object readValue(XmlPullParser reader, String name)
            throws IOException, XmlPullParserException {
        // Text that is not a number makes Double.valueOf throw NumberFormatException.
        return Double.valueOf(reader.nextText());
    }

    public final void writeValue(XmlSerializer writer, Object value)
            throws IOException {
        // value must be a Double. The text is Double.toString output: 1.5 gives "1.5" and 1e10 gives
        // "1.0E10".
        writer.text(((Double) value).toString());
    }

    public final void register(SoapSerializer registry) {
        // The first call resolves the class by name and stores it in doubleClass, and later calls
        // reuse the cached value.
        Class type = doubleClass == null
                ? (doubleClass = loadClass("java.lang.Double")) : doubleClass;
        registry.addMapping(registry.namespace, "double", type, this);
    }

    public static Class doubleClass;

    private static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
