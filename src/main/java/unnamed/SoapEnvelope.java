package unnamed;

import java.io.IOException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * A SOAP 1.1 envelope: body is what is sent and, after readFrom, what came back.
 */
public class SoapEnvelope {

	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String XSD = "http://www.w3.org/2001/XMLSchema";
	public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	public Object body;

	/**
	 * "true" and "1" are true, anything else false.
	 */
	public static boolean parseBoolean(String text) {
		text = text.trim();
		return text.equals("1") || text.equals("true");
	}

	public final Object getBody() {
		return body;
	}

	/**
	 * Writes the Envelope and Body elements around the body.
	 */
	public void writeTo(XmlSerializer writer) throws IOException {
		writer.setPrefix("i", XSI);
		writer.setPrefix("d", XSD);
		writer.setPrefix("v", ENV);
		writer.startTag(ENV, "Envelope");
		writer.startTag(ENV, "Body");
		writeBody(writer);
		writer.endTag(ENV, "Body");
		writer.endTag(ENV, "Envelope");
	}

	/**
	 * Subclasses write their own body types.
	 */
	protected void writeBody(XmlSerializer writer) throws IOException {
	}

	/**
	 * Reads a reply. The first element of the Body becomes a SoapFault, or a SoapObject whose
	 * children are SoapObjects or, for elements holding only text, SoapProperty values (null for
	 * an element marked xsi:nil). An empty Body gives null.
	 */
	public void readFrom(KXmlParser parser) throws IOException, XmlPullParserException {
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, ENV, "Envelope");
		parser.nextTag();
		if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("Header")) {
			parser.skipSubTree();
			parser.nextTag();
		}
		parser.require(XmlPullParser.START_TAG, ENV, "Body");
		body = null;
		if (parser.nextTag() == XmlPullParser.START_TAG) {
			if (ENV.equals(parser.getNamespace()) && parser.getName().equals("Fault")) {
				body = new SoapFault(parser);
			} else {
				body = readElement(parser, true);
			}
		}
	}

	private static Object readElement(XmlPullParser parser, boolean asObject)
			throws IOException, XmlPullParserException {
		String namespace = parser.getNamespace();
		String name = parser.getName();
		String nil = parser.getAttributeValue(XSI, "nil");
		SoapObject object = asObject ? new SoapObject(namespace, name) : null;
		StringBuffer text = new StringBuffer();
		int type;
		while ((type = parser.next()) != XmlPullParser.END_TAG) {
			if (type == XmlPullParser.START_TAG) {
				if (object == null) {
					object = new SoapObject(namespace, name);
				}
				PropertyInfo info = new PropertyInfo();
				info.namespace = parser.getNamespace();
				info.name = parser.getName();
				Object value = readElement(parser, false);
				info.type = value == null ? PropertyInfo.defaultType : value.getClass();
				object.addProperty(info, value);
			} else if (type == XmlPullParser.TEXT) {
				text.append(parser.getText());
			} else if (type == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("unexpected end of document", parser, null);
			}
		}
		if (object != null) {
			return object;
		}
		if (nil != null && parseBoolean(nil)) {
			return null;
		}
		return new SoapProperty(text.toString());
	}
}
