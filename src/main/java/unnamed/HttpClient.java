package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

public final class HttpClient {

    private HttpConnection connection;

    public HttpClient(String url) throws IOException {
        // Mode 3 is READ_WRITE; true asks for timeout exceptions.
        connection = (HttpConnection) Connector.open(url, 3, true);
    }

    public final void close() throws IOException {
        ((Connection) connection).close();
    }

    /**
     * Headers and method can only be set before any stream is opened.
     */
    public final void setHeader(String name, String value) throws IOException {
        connection.setRequestProperty(name, value);
    }

    public final void setMethod(String name) throws IOException {
        connection.setRequestMethod(name);
    }

    public final OutputStream openOutput() throws IOException {
        return ((OutputConnection) connection).openOutputStream();
    }

    public final InputStream openInput() throws IOException {
        return ((InputConnection) connection).openInputStream();
    }
}
