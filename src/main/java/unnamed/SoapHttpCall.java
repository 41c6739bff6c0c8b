/*
 * Performs a SOAP call over HTTP: the envelope is serialized and posted with SOAP headers, and the
 * reply is parsed back into the same envelope. The connection and streams are held in public
 * fields during the call and are released by close afterwards. A fault returned in the body is
 * thrown to the caller after the connection has been closed.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import org.xmlpull.v1.XmlPullParserException;

public final class SoapHttpCall extends SoapRequest { 
	public HttpClient connection;
	public OutputStream outputStream;
	public InputStream inputStream;
	
	private boolean callActive = false;
	
	public SoapHttpCall(String url) {
		super(url);
	}
	
	public final void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
		// The SOAPAction header is always sent; without an action it carries a quoted empty
		// string.
		if (soapAction == null) { soapAction = "\"\""; }
		byte[] request = serialize(envelope);

		try {
			callActive = true;
			connection = openConnection();
			connection.setHeader("SOAPAction", soapAction);
			connection.setHeader("Content-Type", "text/xml");
			// The length is the serialized request's byte count, so the body must be written
			// exactly as serialized.
			connection.setHeader("Content-Length", "" + request.length);
			connection.setHeader("User-Agent", "kSOAP/2.0");
			connection.setMethod("POST");
			outputStream = connection.openOutput();
			outputStream.write(request, 0, request.length);
			// Closing the output ends the request before the reply is opened for reading.
			outputStream.close();
			inputStream = connection.openInput();
			// With prefixed set, the whole reply is buffered first, and parsing then reads from
			// memory.
			if (prefixed) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte buf[] = new byte[256];
				int read;
				// Reads in 256-byte chunks until the end of the stream.
				while ((read = inputStream.read(buf, 0, buf.length)) != -1) { bos.write(buf, 0, read); }
				bos.flush();
				buf = bos.toByteArray();
				inputStream.close();
				inputStream = new ByteArrayInputStream(buf);
			}
			parse(envelope, inputStream);
		} finally { if (!callActive) { throw new InterruptedIOException(); } else { close(); } }
		if (envelope.body instanceof SoapFault) { 
			throw (SoapFault) envelope.body; }
	}

	// Immediately closes the connection
	private void close() { 
		callActive = false;
		if (inputStream != null) { 
			// Errors while closing are ignored and the fields are set to null, so close can run
			// repeatedly.
			try { inputStream.close(); } catch (Throwable ignore) { } inputStream = null; }
		if (connection != null) { 
			try { connection.close(); } catch (Throwable ignore) { } connection = null; }
	}

	private HttpClient openConnection() throws IOException 
	{ return new HttpClient(super.url); }
}
