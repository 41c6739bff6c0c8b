/*
 * Reads and writes the basic XML types int, long, string and boolean for a SOAP serializer,
 * choosing the Java type from the first letter of the encoding style.
 */
package unnamed;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public final class TypedValueCodec implements ValueCodec {

    public final Object readValue(XmlPullParser in, String encodingStyle) 
    throws IOException, XmlPullParserException {
        
        String txt = in.nextText();

        // E.g. "long" gives a Long. An unknown letter throws RuntimeException, and an empty style
        // throws from charAt.
        switch (encodingStyle.charAt(0)) {
            case 'i': return new Integer(Integer.parseInt(txt));
            case 's': return txt;
            case 'b': return new Boolean(SoapEnvelope.parseBoolean(txt));
            case 'l': return new Long(Long.parseLong(txt));
        }
        throw new RuntimeException();
    }

    public final void writeValue(XmlSerializer writer, Object value) throws IOException {
        // Every value is written as its toString text.
        writer.text(value.toString());
    }

    public final void register(SoapSerializer serializer) {
        // All four type names are registered in the serializer's own namespace, each handled by
        // this same codec.
        serializer.addMapping(serializer.namespace, "int", PropertyInfo.TYPE_INT, this); //$NON-NLS-1$
        serializer.addMapping(serializer.namespace, "long", PropertyInfo.TYPE_LONG, this); //$NON-NLS-1$
        serializer.addMapping(serializer.namespace, "string", PropertyInfo.TYPE_STRING, this); //$NON-NLS-1$
        serializer.addMapping(serializer.namespace, "boolean", PropertyInfo.TYPE_BOOLEAN, this); //$NON-NLS-1$
    }

}
