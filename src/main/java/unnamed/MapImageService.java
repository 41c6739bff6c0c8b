/*
 * Calls a remote map-image SOAP operation and fetches raw bytes over HTTP. getMaps builds a
 * getMaps request from the map areas, the image options and the token. It registers codecs for the
 * first area and the first option on a namespaced envelope, sends the request, and turns each
 * returned item into a MapImageInfo with its extent, scale and URLs. readUrl is a separate GET
 * helper that returns the whole body of an HTTP 200 reply.
 */
package unnamed;

import de.zentevia.util.SoapException;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Stub for the "MapImage" service.
 */
public final class MapImageService {
    public final MapImageInfo[] getMaps(MapAreaMarshaller[] mapAreas, MapImageOptions[] imageOptions, String token) throws IOException, XmlPullParserException {
        SoapObject element = new SoapObject("http://www.arcwebservices.com/v2006_1", "getMaps");
        // Each array is copied into a Vector and passed as one parameter whose type is Vector.
        Vector param = new Vector(mapAreas.length);
        for (int i = 0; i < mapAreas.length; i++) {
            param.addElement(mapAreas[i]);
        }
        addParam(element, "mapAreas", param);
        param = new Vector(imageOptions.length);
        for (int i = 0; i < imageOptions.length; i++) {
            param.addElement(imageOptions[i]);
        }
        addParam(element, "mapImageOptions", param);
        addParam(element, "token", token);
        // Binds the prefixes com and com1 to the mapimage and geom namespaces, the same namespaces
        // that MapImageInfo, MapImageSize and Envelope use.
        NamespacedEnvelope env = new NamespacedEnvelope(new String[] {"com", "com1"},
                new String[] {"http://www.arcwebservices.com/v2006_1/com.esri.aws.dto.mapimage/",
                "http://www.arcwebservices.com/v2006_1/com.esri.aws.dto.geom/"});
        // Codecs are registered only from the first element of each array. An empty mapAreas or
        // imageOptions array therefore throws ArrayIndexOutOfBoundsException here.
        mapAreas[0].register(env);
        imageOptions[0].register(env);
        env.body = element;
        SoapHttpCall http = new SoapHttpCall("http://www.arcwebservices.com/services/v2006_1/MapImage");
        try {
            // A SoapFault from the call is wrapped in SoapException for the caller.
            http.call(null, env);
        } catch (SoapFault fault) {
            throw new SoapException(fault);
        }
        element = (SoapObject)env.getBody();
        // The result holds one MapImageInfo for each property of the response body. Each property
        // must be a SoapObject, or the cast below throws ClassCastException.
        MapImageInfo[] result = new MapImageInfo[element.getPropertyCount()];
        for (int i = 0; i < element.getPropertyCount(); i++) {
            SoapObject mapImageInfo = (SoapObject)element.getValue(i);
            // Only legendURL is checked for null. If getProperty yields null for mapArea, extent,
            // scale, any bound or mapURL, the dereferences below throw NullPointerException.
            SoapProperty legendURL = (SoapProperty)mapImageInfo.getProperty("legendURL");
            SoapObject mapArea = (SoapObject)mapImageInfo.getProperty("mapArea");
            SoapObject extent = (SoapObject)mapArea.getProperty("extent");
            SoapProperty scale = (SoapProperty)mapArea.getProperty("scale");
            SoapProperty maxX = (SoapProperty)extent.getProperty("maxX");
            SoapProperty maxY = (SoapProperty)extent.getProperty("maxY");
            SoapProperty minX = (SoapProperty)extent.getProperty("minX");
            SoapProperty minY = (SoapProperty)extent.getProperty("minY");
            SoapProperty mapURL = (SoapProperty)mapImageInfo.getProperty("mapURL");
            result[i] = new MapImageInfo();
            if (legendURL != null)
                result[i].legendUrl = legendURL.value;
            result[i].mapArea = new MapAreaMarshaller();
            result[i].mapArea.extent = new Envelope();
            // Bounds arrive as text, so "-117.5" parses to -117.5, and text that is not a number
            // throws NumberFormatException.
            result[i].mapArea.extent.maxX = Double.parseDouble(maxX.value);
            result[i].mapArea.extent.maxY = Double.parseDouble(maxY.value);
            result[i].mapArea.extent.minX = Double.parseDouble(minX.value);
            result[i].mapArea.extent.minY = Double.parseDouble(minY.value);
            // Scale must be integer text: "50000" becomes 50000L, while "50000.0" throws
            // NumberFormatException.
            result[i].mapArea.scale = new Long(Long.parseLong(scale.value));
            result[i].mapUrl = mapURL.value;
        }
        return result;
    }


    /**
     * A null value has no class, so its type falls back to PropertyInfo.defaultType.
     */
    private static void addParam(SoapObject element, String name, Object value) {
        PropertyInfo param = new PropertyInfo();
        param.name = name;
        param.namespace = "http://www.arcwebservices.com/v2006_1";
        param.type = value == null ? PropertyInfo.defaultType : value.getClass();
        element.addProperty(param, value);
    }


    /**
     * Opens url and requires response code 200. Any other code throws IOException naming that
     * code, and a connection that is not an HttpConnection is reported as
     * IllegalArgumentException.
     */
    public static byte[] readUrl(String url) throws IOException {
        HttpConnection hc = null;
        InputStream in = null;
        int length = 0;
        byte [] b;
        try {
            hc = (HttpConnection) Connector.open(url);
            final int response = hc.getResponseCode();
            if (response == HttpConnection.HTTP_OK) {
                in = hc.openInputStream();
                // A positive length allows one buffer of exactly that size. Zero, or -1 when the
                // length is unknown, falls through to the growing buffer.
                if ((length = (int) hc.getLength()) > 0) {
                    // length known - read into single buffer
                    int bytesRead = 0;
                    b = new byte[length];
                    int count = 0;
                    do {
                        // read may return fewer bytes than requested, so the loop continues until
                        // the buffer is full or the stream ends; a stream that ends first throws.
                        count = in.read(b, bytesRead, length - bytesRead);
                        // If the body stops short, for example 60 of 100 bytes, the next read
                        // returns -1. The loop then ends and the check below throws.
                        bytesRead += count;
                    } while ((bytesRead != length) && (count != -1));
                    if (count == -1) {
                        throw new EOFException();
                    }
                } else {
                    // read with a buffer that grows
                    final ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    int ch;
                    // Bytes are read one at a time until the end of the stream, so an empty body
                    // yields a zero-length array.
                    while ((ch = in.read()) != -1) {
                        bout.write(ch);
                    }
                    b = bout.toByteArray();
                    bout.close();
                }
            } else {
                throw new IOException("HTTP response code: " + response);
            }
        } catch (final ClassCastException e) {
            throw new IllegalArgumentException("Not an HTTP URL");
        } finally {
            // The finally block closes the stream and then the connection, whether reading ends
            // normally or fails.
            if (in != null) {
                in.close();
            }
            if (hc != null) {
                hc.close();
            }
        }

        return b;
    }
}
