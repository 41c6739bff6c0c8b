package unnamed;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads and writes one value type; register binds it to a serializer.
 */
public interface ValueCodec {

    public Object readValue(ParserLocation in, String encodingStyle)
            throws IOException, XmlPullParserException;

    public void writeValue(XmlWriter out, Object value) throws IOException;

    public void register(SoapSerializer serializer);
}
