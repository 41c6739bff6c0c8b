// Stand-in for the JSR-120 Wireless Messaging API interface javax.wireless.messaging.Message
// (a phone's SMS service): only the type the MIDlet uses; no member of it is called.
package javax.wireless.messaging;

public interface Message {
}
