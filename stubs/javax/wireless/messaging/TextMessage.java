// Stand-in for the JSR-120 Wireless Messaging API interface javax.wireless.messaging.TextMessage
// (a phone's SMS service): the one member the MIDlet calls.
package javax.wireless.messaging;

public interface TextMessage extends Message {

    void setPayloadText(String data);
}
