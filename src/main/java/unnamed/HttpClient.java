/*
 * Thin wrapper over one MIDP HttpConnection opened for reading and writing. setMethod and
 * setHeader must come before openOutput or openInput, since the connection leaves its setup state
 * once a stream is opened. close closes only the connection, not streams taken from it.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpClient {

    private HttpConnection connection;

    public HttpClient(String url) throws IOException {
        // true asks for timeout exceptions.
        connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
    }

    /**
     * Streams returned by openOutput and openInput are closed by their callers, not here.
     */
    public final void close() throws IOException {
        connection.close();
    }

    public final void setHeader(String name, String value) throws IOException {
        connection.setRequestProperty(name, value);
    }

    public final void setMethod(String method) throws IOException {
        connection.setRequestMethod(method);
    }

    public final OutputStream openOutput() throws IOException {
        return connection.openOutputStream();
    }

    public final InputStream openInput() throws IOException {
        return connection.openInputStream();
    }
}
