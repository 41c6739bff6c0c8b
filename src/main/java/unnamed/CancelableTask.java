/*
 * Base for tasks run against a URL; cancel only sets the public cancelled flag, which execute
 * implementations can check.
 */
package unnamed;

import java.io.IOException;

public abstract class CancelableTask {
    public ProgressListener callback;
    public boolean cancelled;

    public abstract void execute(String url) throws Exception;
    public abstract int getResult() throws IOException;

    public final void cancel() {
        cancelled = true;
    }
}
