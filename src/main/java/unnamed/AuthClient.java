/*
 * Obtains an authentication token from a SOAP service and reuses it. getToken returns the cached
 * token while it is at most 3600000 ms (one hour) old. Otherwise it sends a getToken request that
 * carries both credentials as namespaced properties, and it caches the response text.
 */
package unnamed;

import de.zentevia.util.SoapException;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public final class AuthClient {

	private String cachedToken;

	private long tokenTime;

	public final String getToken(String username, String password) throws IOException, XmlPullParserException {
		long currentTime = System.currentTimeMillis();
		if (cachedToken != null && currentTime - tokenTime <= 3600000L) {
			return cachedToken;
		}
		SoapObject soap = new SoapObject("http://www.arcwebservices.com/v2006_1", "getToken");
		addParameter(soap, "username", username);
		addParameter(soap, "password", password);

		SoapSerializer soapEnvelope = new SoapSerializer();
		soapEnvelope.body = soap;

		// The password goes over TLS only.
		SoapHttpCall call = new SoapHttpCall("https://www.arcwebservices.com/services/v2006_1/Authentication");
		try {
			call.call(null, soapEnvelope);
		}
		catch(SoapFault fault) {
			// A missing or empty fault string is replaced, so the fault handed to SoapException
			// has a message to show.
			if (fault.faultString == null || fault.faultString.length() == 0) {
				fault.faultString = "Username and/or password not set";
			}
			throw new SoapException(fault);
		}
		catch (NullPointerException e) {
			throw new IOException("Request error");
		}
		cachedToken = soapEnvelope.getResponse().toString();
		// The time read before the call is the one stored, so the one-hour window counts from when
		// the request started.
		tokenTime = currentTime;
		return cachedToken;
	}

	private static void addParameter(SoapObject soap, String name, Object value) {
		PropertyInfo info = new PropertyInfo();
		info.name = name;
		info.namespace = "http://www.arcwebservices.com/v2006_1";
		// A null value has no class to take, so it gets the default property type.
		info.type = value == null ? PropertyInfo.defaultType : value.getClass();
		soap.addProperty(info, value);
	}

}
