/*
 * Converts SOAP envelopes to and from XML with kXML. parse reads an envelope from a stream with a
 * namespace-aware parser. serialize writes the header string, then the envelope's XML, then CR LF,
 * and returns the bytes. url and prefixed are only stored here for use by subclasses and callers.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public abstract class SoapRequest
{
	public String url;
	public boolean prefixed;
	private String header = "";
	
	public SoapRequest(){}
	
	public SoapRequest(String url)
	{
		this.url = url;
	}
	
	public static void parse(SoapEnvelope envelope, InputStream inputStream) throws XmlPullParserException, IOException
	{
		KXmlParser parser = new KXmlParser();
		parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", true);
		parser.setInput(inputStream, null);
		envelope.readFrom(parser);
	}
	
	public final byte[] serialize(SoapEnvelope envelope) throws IOException
	{
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// The header goes out before the XML and is empty unless changed; getBytes uses the
		// platform's default encoding.
		stream.write(header.getBytes());
		XmlSerializer writer = new KXmlSerializer();
		writer.setOutput(stream, null);
		envelope.writeTo(writer);
		writer.endDocument();
		// A CR LF pair ends the message after the XML document.
		stream.write(13);
		stream.write(10);
		stream.flush();
		return stream.toByteArray();
	}
}
