// Stand-in for a phone's SMS service behind the JSR-120 "sms:" connection. MicroEmulator's
// Connector opens scheme X through the class org.microemu.cldc.X.Connection (a ClosedConnection
// whose open gets the whole URL); the one in microemu-jsr-120 sends nothing, so this class stands
// ahead of it on the classpath. Each message sent is written to standard output as
// "SMS to NUMBER: TEXT" in place of going out over the network; nothing is ever received.
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

    private String number;

    /** A text message as this connection makes it: the payload set by the MIDlet. */
    private static final class Text implements TextMessage {
        String address;
        String payload;

        public String getAddress() {
            return address;
        }

        public void setAddress(String addr) {
            address = addr;
        }

        public Date getTimestamp() {
            return null;
        }

        public String getPayloadText() {
            return payload;
        }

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
        int colon = address.indexOf(':');
        number = colon >= 0 ? address.substring(0, colon) : address;
        if (number.length() == 0) {
            throw new IOException("no number in " + url);
        }
        return this;
    }

    public Message newMessage(String type) {
        return newMessage(type, "sms://" + number);
    }

    public Message newMessage(String type, String address) {
        Text text = new Text();
        text.address = address;
        return text;
    }

    /** One segment for each 160 characters begun. */
    public int numberOfSegments(Message msg) {
        return (((Text) msg).payload.length() + 159) / 160;
    }

    public Message receive() throws IOException {
        throw new IOException("no messages are received here");
    }

    public void setMessageListener(MessageListener listener) {
    }

    public void send(Message msg) throws IOException {
        System.out.println("SMS to " + number + ": " + ((Text) msg).payload);
        System.out.flush();
    }

    public void close() throws IOException {
    }
}
