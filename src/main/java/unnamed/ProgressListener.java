/*
 * Callbacks through which a long task reports each step and its end.
 */
package unnamed;

public interface ProgressListener {

    public void increment();

    public void finished(boolean aborted, Throwable exception);
}
