package org.xmlpull.v1;


public class XmlPullParserException extends Exception {

    public Throwable cause;

    public XmlPullParserException(String message, XmlPullParser location, Throwable cause) {
        // Each part is left out when null, giving for example "bad tag (position:...) caused by:
        // ...".
        super(new StringBuffer().append(((message == null) ? "" : new StringBuffer().append(message).append(" ").toString())).append(((location == null) ? "" : new StringBuffer().append("(position:").append(location.getPositionDescription()).append(") ").toString())).append(((cause == null) ? "" : new StringBuffer().append("caused by: ").append(cause).toString())).toString());

        this.cause = cause;
    }

    /**
     * With a cause, only this message line is printed, followed by the cause's trace.
     */
    public final void printStackTrace() {
        if (cause == null) {
            super.printStackTrace();
        } else {
            // Locking System.err keeps both parts together against other code that locks it.
            synchronized (System.err) {
                System.err.println(new StringBuffer().append(super.getMessage()).append("; nested exception is:").toString());
                cause.printStackTrace();
            }
        }
    }
}
