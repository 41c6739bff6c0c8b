/*
 * Sends a text as an SMS to the given number over a wireless-messaging connection opened for
 * writing.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender extends MessageSender {

    public final void sendText(String number, String text) throws IOException {

        String url = "sms://" + number;
        MessageConnection connection = (MessageConnection) Connector.open(
                url, Connector.WRITE);

        try {
            TextMessage message = (TextMessage) connection.newMessage(
                    MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(text);
            connection.send(message);
        } finally {
            // Closed after sending or on failure, so each call opens a fresh connection.
            connection.close();
        }
    }
}
