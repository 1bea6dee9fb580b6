/*
 * Stand-in for a minified ML Kit internal that can't be had: an executor that runs one
 * queued task at a time on the executor it is given.
 */
package q5;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

import app.billing.work.DispatchRunnable;

public final class o_2 implements Executor {
    /** The thread running a task now, or null. */
    public final AtomicReference<Thread> d = new AtomicReference<Thread>();
    private final Executor executor;
    private final ArrayDeque<Runnable> queue = new ArrayDeque<Runnable>();
    private boolean handedOn = false;

    public o_2(Executor executor) {
        this.executor = executor;
    }

    @Override
    public void execute(Runnable task) {
        synchronized (this) {
            queue.add(task);
            if (handedOn) {
                return;
            }
        }
        b();
    }

    /** Hands the next queued task on, once the one before it has finished. */
    public void b() {
        Runnable next;
        synchronized (this) {
            next = queue.poll();
            handedOn = next != null;
        }
        if (next != null) {
            executor.execute(new DispatchRunnable(this, next, 5));
        }
    }
}
