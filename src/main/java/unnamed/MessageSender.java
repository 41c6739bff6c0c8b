package unnamed;

import java.io.IOException;

/**
 * Sends a text message; SmsSender is loaded by name only where the messaging API is present.
 */
public abstract class MessageSender {

    private static MessageSender instance;

    /**
     * Null when the device has no messaging API.
     */
    public static MessageSender getInstance() {
        if (instance == null
                && PlatformUtil.getInstance().hasClass("javax.wireless.messaging.MessageConnection")) {
            try {
                instance = (MessageSender) Class.forName("unnamed.SmsSender").newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return instance;
    }

    public abstract void sendText(String number, String text) throws IOException;
}
