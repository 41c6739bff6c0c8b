// Stand-in for the JSR-120 Wireless Messaging API interface
// javax.wireless.messaging.MessageConnection (a phone's SMS service): the members the MIDlet
// calls. Connector.open("sms://NUMBER") gives one through org.microemu.cldc.sms.Connection.
package javax.wireless.messaging;

import java.io.IOException;

public interface MessageConnection extends javax.microedition.io.Connection {

    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
