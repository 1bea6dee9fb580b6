/*
 * Stand-in for a minified internal of the asset pack library that can't be had: the extractor: where it
 * takes its tasks from, a handler for each kind of task, and the sessions that failed.
 */
package x2;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class x0_2 {
    public static final Logger k = new Logger("ExtractorLooper");
    /** Set while the extraction loop runs. */
    public final AtomicBoolean j = new AtomicBoolean(false);
    public final TaskSource i;
    public final ServiceProvider h;
    public Handler<r0_2> b;
    public Handler<l2_2> c;
    public Handler<v1_2> d;
    public Handler<x1_2> e;
    public Handler<d2_2> f;
    public Handler<f2_2> g;
    /** The sessions that failed, by id. */
    public final Map<Integer, Exception> failedSessions = new ConcurrentHashMap<Integer, Exception>();

    public x0_2(TaskSource tasks, ServiceProvider service) {
        this.i = tasks;
        this.h = service;
    }

    /** Marks a session failed. */
    public void a(int sessionId, Exception e) {
        failedSessions.put(sessionId, e);
    }

    public interface TaskSource {
        /** The next task, or null when there is none. */
        b1_2 a() throws w0_2;
    }

    public interface ServiceProvider {
        w2_2 zza();
    }

    public interface Handler<T extends b1_2> {
        void a(T task);
    }

    public static final class Logger {
        private final String tag;

        Logger(String tag) {
            this.tag = tag;
        }

        public void f(String format, Object... args) {
            Log.i(tag, String.format(format, args));
        }

        public void g(String format, Object... args) {
            Log.e(tag, String.format(format, args));
        }

        public void j(String format, Object... args) {
            Log.d(tag, String.format(format, args));
        }
    }
}
