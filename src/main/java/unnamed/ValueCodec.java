/*
 * Converts values between XML and Java objects for a SOAP serializer, and registers the type
 * mappings it handles with that serializer.
 */
package unnamed;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public interface ValueCodec {

    public Object readValue(XmlPullParser in, String encodingStyle)
            throws IOException, XmlPullParserException;

    public void writeValue(XmlSerializer out, Object value) throws IOException;

    public void register(SoapSerializer serializer);
}
