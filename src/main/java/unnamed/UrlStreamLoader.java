/*
 * Opens the NMEA source named by sourceName as a read-only stream, then starts the inherited
 * watchdog. A failed open is reported through the callback, and the watchdog is still started.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class UrlStreamLoader extends NmeaReader
{
	public void startWatchdog() throws IOException
	{
		callback.setConnectionURL(sourceName);
		try
		{
			inputConnection = (StreamConnection) Connector.open(sourceName, Connector.READ);
			inputStream = inputConnection.openInputStream();
			// receiving is set only after both the connection and its stream have opened.
			receiving = true;
		}
		catch (IOException ex)
		{
			callback.showError(ex.getMessage());
		}
		super.startWatchdog();
	}
}
