package unnamed;

import java.io.IOException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A SOAP 1.1 Fault read from a reply body.
 */
public final class SoapFault extends IOException {

	public String faultCode;
	public String faultString;

	/**
	 * Reads the Fault element the parser stands on, up to and including its end tag. Children
	 * other than faultcode and faultstring (actor, detail) are skipped.
	 */
	public SoapFault(KXmlParser parser) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, SoapEnvelope.ENV, "Fault");
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			String name = parser.getName();
			if (name.equals("faultcode")) {
				faultCode = parser.nextText();
			} else if (name.equals("faultstring")) {
				faultString = parser.nextText();
			} else {
				parser.skipSubTree();
			}
		}
		parser.require(XmlPullParser.END_TAG, SoapEnvelope.ENV, "Fault");
	}

	public final String getMessage() {
		return faultString;
	}

	public final String toString() {
		return "SoapFault " + faultCode + ": " + faultString;
	}
}
