/*
 * Joins optional message text, parser position and cause into one message, leaving out each null
 * part, and keeps the cause. printStackTrace then prints this message and the cause's own trace
 * instead of this exception's trace.
 */
package org.xmlpull.v1;


public class XmlPullParserException extends Exception {

    public Throwable cause;

    public XmlPullParserException(String message, XmlPullParser parser, Throwable cause) {
        super((message == null ? "" : message + " ")
                + (parser == null ? "" : "(position:" + parser.getPositionDescription() + ") ")
                + (cause == null ? "" : "caused by: " + cause));

        this.cause = cause;
    }

    public final void printStackTrace() {
        if (cause == null) {
            super.printStackTrace();
        } else {
            synchronized (System.err) {
                System.err.println(super.getMessage() + "; nested exception is:");
                cause.printStackTrace();
            }
        }
    }
}
