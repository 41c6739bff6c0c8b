// Stand-in for a phone's SMS service behind the JSR-120 "sms:" connection. MicroEmulator's
// Connector opens scheme X through the class org.microemu.cldc.X.Connection (a ClosedConnection
// whose open gets the whole URL). Each message sent is written to standard output as
// "SMS to NUMBER: TEXT" in place of going out over the network.
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

    private String number;
    private boolean closed;

    /** A text message as this connection makes it: the payload set by the MIDlet. */
    private static final class Text implements TextMessage {
        String payload;

        public void setPayloadText(String data) {
            payload = data;
        }
    }

    /** url is "sms://NUMBER" with an optional ":PORT"; a URL without a number cannot send. */
    public javax.microedition.io.Connection open(String url) throws IOException {
        if (!url.startsWith("sms://")) {
            throw new IllegalArgumentException("not an sms URL: " + url);
        }
        String address = url.substring("sms://".length());
        int port = address.indexOf(':');
        number = port >= 0 ? address.substring(0, port) : address;
        if (number.length() == 0) {
            throw new IOException("no number in " + url);
        }
        return this;
    }

    public Message newMessage(String type) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("message type not served: " + type);
        }
        return new Text();
    }

    public void send(Message msg) throws IOException {
        if (closed) {
            throw new IOException("connection closed");
        }
        if (!(msg instanceof Text) || ((Text) msg).payload == null) {
            throw new IllegalArgumentException("no text to send");
        }
        System.out.println("SMS to " + number + ": " + ((Text) msg).payload);
        System.out.flush();
    }

    public void close() throws IOException {
        closed = true;
    }
}
