/*
 * Stand-in for a minified internal of the asset pack library that can't be had: the session state, which
 * runs each job under its lock.
 */
package x2;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public final class k1_2 {
    /** The stored session entries. */
    public final Map<String, Object> a = new HashMap<String, Object>();

    /** Runs the job under this state's lock and returns its result. */
    public synchronized <T> T c(Callable<T> job) {
        try {
            return job.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
