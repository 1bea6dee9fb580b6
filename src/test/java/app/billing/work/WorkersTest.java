/*
 * Runs background and callback runnables one at a time by calling run() directly, so each result
 * is already recorded when the assertions follow. BillingTaskRunnable, CallbackRunnable and
 * DispatchRunnable are each built with the arguments for one kind of job and, in most tests, a
 * trailing int that differs with that kind. Listener lambdas append what they receive to the
 * shared heard list, which the tests then compare in order. extractor() builds an extractor fed
 * from a queue whose handlers also record into heard, and bundle() builds the status bundle the
 * extraction loop reads.
 */
package app.billing.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.ref.ReferenceQueue;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

import x2.b1_2;
import x2.d2_2;
import x2.f2_2;
import x2.k1_2;
import x2.l2_2;
import x2.r0_2;
import x2.v1_2;
import x2.w0_2;
import x2.x0_2;
import x2.x1_2;
import x2.z_2;

@RunWith(RobolectricTestRunner.class)
public class WorkersTest {
    /**
     * A synchronized list, so appends from a job on another thread and reads from the test do not
     * interleave badly; JUnit makes a new instance for each test, so it starts empty.
     */
    private final List<Object> heard = Collections.synchronizedList(new ArrayList<Object>());

    @Test
    public void theFactoryNumbersItsThreads() {
        BillingThreadFactory factory = new BillingThreadFactory();
        // Numbering is per factory and starts at 1, so the second thread from the same factory
        // ends in -2.
        assertEquals("PlayBillingLibrary-1", factory.newThread(() -> { }).getName());
        assertEquals("PlayBillingLibrary-2", factory.newThread(() -> { }).getName());
    }

    @Test
    public void aPurchasesQueryIsAnsweredWithTheTimeout() {
        // With 0 and a purchases listener, the listener is expected to be called at once with
        // c0_2.k and an empty list; wrapping both arguments in one list checks them in a single
        // comparison.
        new BillingTaskRunnable((PurchasesResponseListener) (result, purchases) -> heard.add(List.of(result, purchases)), 0).run();
        assertEquals(List.of(List.of(c0_2.k, List.of())), heard);
    }

    @Test
    public void aConnectionIsResetAndItsResultReported() {
        a0_2.Client client = new a0_2.Client();
        // client.a and client.f get non-default values so the assertions can show that the job set
        // them back to 0 and null.
        client.a = 2;
        client.f = new Object();
        new BillingTaskRunnable(new a0_2(client, new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                heard.add(result);
            }

            @Override
            public void onBillingServiceDisconnected() {
                heard.add("disconnected");
            }
        }), 1).run();
        assertEquals(0, client.a);
        assertNull(client.f);
        // Only onBillingSetupFinished is expected, with c0_2.k; a disconnect call would add a
        // second entry.
        assertEquals(List.of(c0_2.k), heard);
    }

    /**
     * Makes an empty file backdated by age milliseconds through its modification time, creating
     * parent folders first so nested pack folders exist.
     */
    private static File touch(File file, long age) throws Exception {
        file.getParentFile().mkdirs();
        file.createNewFile();
        file.setLastModified(System.currentTimeMillis() - age);
        return file;
    }

    @Test
    public void staleAssetPackFoldersAreRemoved() throws Exception {
        File root = Files.createTempDirectory("packs").toFile();
        x2.c0_2 storage = new x2.c0_2(root);
        // Folder 3 holds a .tmp file 60000 ms older than x2.c0_2.e, so it is past that age and the
        // whole folder is expected to go.
        File stale = touch(new File(root, "court/3/stale.tmp"), x2.c0_2.e + 60000).getParentFile();
        // Same file name with the current time, so folder 4 must stay.
        File recent = touch(new File(root, "court/4/stale.tmp"), 0).getParentFile();
        // As old as folder 3 but holding no .tmp file, so folder 5 must stay too.
        File unmarked = touch(new File(root, "court/5/pack.dat"), x2.c0_2.e + 60000).getParentFile();
        // Files under storage.i() are measured against x2.c0_2.d instead; this one is 60000 ms
        // past it, the next one is new.
        File oldTemp = touch(new File(storage.i(), "old.part"), x2.c0_2.d + 60000);
        File newTemp = touch(new File(storage.i(), "new.part"), 0);

        new BillingTaskRunnable(new x2.p2_2(storage), 2).run();
        assertFalse(stale.exists());
        assertTrue(recent.exists());
        assertTrue(unmarked.exists());
        assertFalse(oldTemp.exists());
        assertTrue(newTemp.exists());
        x2.c0_2.l(root);
    }

    @Test
    public void aPurchasesUpdateReachesItsListenerOrIsLogged() {
        BillingResult result = BillingResult.newBuilder().setResponseCode(0).build();
        // With 0, the result reaches the listener held by h0_2 through d; the second run, with a
        // null listener, only logs under the BillingClient tag.
        new CallbackRunnable(new d(new h0_2((r, purchases) -> heard.add(r))), result, 0).run();
        assertEquals(List.of(result), heard);

        new CallbackRunnable(new d(new h0_2(null)), result, 0).run();
        // Reads the first BillingClient entry, so this holds only because the first run logged
        // nothing under that tag.
        assertEquals("No valid listener is set in BroadcastManager", ShadowLog.getLogsForTag("BillingClient").get(0).msg);
    }

    @Test
    public void aPackTaskGoesToItsHandler() {
        // The handler receives the f2_2's name and its third and fourth values; the first value,
        // 7, is not part of the expected text.
        x2.g2_2 handler = new x2.g2_2((pack, e, f) -> heard.add(pack + " " + e + " " + f));
        new CallbackRunnable(handler, new f2_2(7, "arena", 3, 4096), 1).run();
        assertEquals(List.of("arena 3 4096"), heard);
    }

    @Test
    public void aFailureListenerHearsTheTasksException() {
        Exception failure = new Exception("offline");
        // The two-argument form: the listener gets the exception held by f3.n_2, and the run with
        // a null listener must add nothing and not throw.
        new CallbackRunnable(new f3.g_2(heard::add), new f3.n_2(null, failure)).run();
        new CallbackRunnable(new f3.g_2(null), new f3.n_2(null, failure)).run();
        assertEquals(List.of(failure), heard);
    }

    @Test
    public void onlyTheLastReleaseShutsTheResourceDown() {
        w5.g_2 resource = new w5.g_2();
        // b starts at 2 and c at true, so two runs with 3 are needed before c turns false.
        resource.b.set(2);
        resource.c.set(true);
        TaskCompletionSource<Void> first = new TaskCompletionSource<Void>();
        new CallbackRunnable(resource, first, 3).run();
        assertTrue(first.getTask().isSuccessful());
        assertTrue(resource.c.get());
        // After the first run a(null) still works and answers empty.
        assertTrue(resource.a(null).isEmpty());

        // The second run is expected to turn c false and set the static flag j.
        new CallbackRunnable(resource, new TaskCompletionSource<Void>(), 3).run();
        assertFalse(resource.c.get());
        assertTrue(w5.g_2.j.get());
        // From then on a(null) and a further run with 3 both throw IllegalStateException.
        assertThrows(IllegalStateException.class, () -> resource.a(null));
        assertThrows(IllegalStateException.class, () -> new CallbackRunnable(resource, new TaskCompletionSource<Void>(), 3).run());
    }

    @Test
    public void aSlowFutureIsCancelledAndItsFallbackRun() {
        FutureTask<Void> slow = new FutureTask<Void>(() -> null);
        // With 0, a future that has not run is expected to be cancelled and its Runnable run.
        new DispatchRunnable(slow, (Runnable) () -> heard.add("fallback"), 0).run();
        assertTrue(slow.isCancelled());
        assertEquals(List.of("fallback"), heard);

        FutureTask<Void> finished = new FutureTask<Void>(() -> null);
        finished.run();
        new DispatchRunnable(finished, (Runnable) () -> heard.add("late fallback"), 0).run();
        // A finished future is left alone and its Runnable never runs; a null Runnable with an
        // unfinished future must not throw.
        new DispatchRunnable(new FutureTask<Void>(() -> null), null, 0).run();
        assertFalse(finished.isCancelled());
        assertEquals(List.of("fallback"), heard);
    }

    @Test
    public void aConsumeResultCarriesItsToken() {
        // With 1, the consume listener is expected to get c0_2.k and the token taken from the
        // ConsumeParams.
        new DispatchRunnable((ConsumeResponseListener) (result, token) -> heard.add(List.of(result, token)), ConsumeParams.newBuilder().setPurchaseToken("token-9").build(), 1).run();
        assertEquals(List.of(List.of(c0_2.k, "token-9")), heard);
    }

    /** An extractor whose tasks come from a queue; an exception in it is thrown by the source. */
    private x0_2 extractor(Object... tasks) {
        ArrayDeque<Object> queue = new ArrayDeque<Object>(List.of(tasks));
        // The task source: a queued w0_2 is thrown, anything else is cast to b1_2, and an empty
        // queue gives null.
        x0_2 extractor = new x0_2(() -> {
            Object next = queue.poll();
            if (next instanceof w0_2) {
                throw (w0_2) next;
            }
            return (b1_2) next;
        }, () -> sessionId -> heard.add("failed " + sessionId));
        // Handlers b to f record their task type and c value, so the order of dispatch shows in
        // heard; g always throws, for the failure path.
        extractor.b = task -> heard.add("r0 " + task.c);
        extractor.c = task -> heard.add("l2 " + task.c);
        extractor.d = task -> heard.add("v1 " + task.c);
        extractor.e = task -> heard.add("x1 " + task.c);
        extractor.f = task -> heard.add("d2 " + task.c);
        extractor.g = task -> {
            throw new IllegalStateException("disk full");
        };
        return extractor;
    }

    private static Bundle bundle(int status) {
        Bundle bundle = new Bundle();
        // One session, 1, whose status the loop stores in k1_2, as state.a.get reads back.
        bundle.putInt("session.1.status", status);
        return bundle;
    }

    @Test
    public void theExtractionLoopRunsEachTaskWithItsHandler() {
        k1_2 state = new k1_2();
        x0_2 extractor = extractor(new r0_2(1, "a"), new l2_2(2, "b"), new v1_2(3, "c"), new x1_2(4, "d"), new d2_2(5, "e"));
        // With 2, a z_2 and a bundle, the five tasks go in queue order, each to its own handler,
        // and j is false again once the loop ends.
        new DispatchRunnable(new z_2(state, extractor), bundle(2), 2).run();
        assertEquals(List.of("r0 a", "l2 b", "v1 c", "x1 d", "d2 e"), heard);
        assertEquals(2, state.a.get("session.1.status"));
        assertFalse(extractor.j.get());
    }

    @Test
    public void theExtractionLoopReportsFailuresAndRunsOnce() {
        k1_2 state = new k1_2();
        x0_2 extractor = extractor(new w0_2("no session", -1), new w0_2("corrupt", 8));
        new DispatchRunnable(new z_2(state, extractor), bundle(2), 2).run();
        // Each run takes one failure from the queue: the w0_2 for session -1 is reported nowhere.
        assertEquals(List.of(), heard);
        new DispatchRunnable(new z_2(state, extractor), bundle(3), 2).run();
        // The second run, with a new status, reaches session 8, reports it through the callback
        // and keeps the exception in failedSessions.
        assertEquals(List.of("failed 8"), heard);
        assertTrue(extractor.failedSessions.get(8) instanceof w0_2);

        x0_2 failing = extractor(new f2_2(6, "f", 0, 0), new r0_2(9, "g"));
        new DispatchRunnable(new z_2(state, failing), bundle(4), 2).run();
        // A handler that throws counts as a failure of its session, 6, and the loop goes on to the
        // next task, r0 g.
        assertEquals(List.of("failed 8", "failed 6", "r0 g"), heard);
        assertEquals("disk full", failing.failedSessions.get(6).getMessage());

        // The same entries again change nothing, and a loop already running is not started twice.
        x0_2 busy = extractor(new r0_2(10, "h"));
        // Status 4 again matches what state holds, so nothing runs; then with j set, as if a loop
        // were already running, status 5 is skipped as well, leaving heard at three entries.
        new DispatchRunnable(new z_2(state, busy), bundle(4), 2).run();
        busy.j.set(true);
        new DispatchRunnable(new z_2(state, busy), bundle(5), 2).run();
        assertEquals(3, heard.size());
    }

    @Test
    public void aSuccessListenerHearsTheTasksResult() {
        // Same rule as the failure listener: only the run with a listener records its result.
        new DispatchRunnable(new f3.h_2(heard::add), new f3.n_2("receipt", null)).run();
        new DispatchRunnable(new f3.h_2(null), new f3.n_2("lost", null)).run();
        assertEquals(List.of("receipt"), heard);
    }

    @Test(timeout = 10000)
    public void enqueuedReferencesRunTheirCleanupOnce() {
        ReferenceQueue<Object> queue = new ReferenceQueue<Object>();
        Set<q5.q_2> registered = ConcurrentHashMap.newKeySet();
        q5.q_2 dropped = new q5.q_2(new Object(), queue, registered, () -> heard.add("dropped"));
        // Removed from registered before it is enqueued, so the drain must skip its cleanup.
        registered.remove(dropped);
        dropped.enqueue();
        new q5.q_2(new Object(), queue, registered, () -> heard.add("texture")).enqueue();
        new q5.q_2(new Object(), queue, registered, () -> heard.add("buffer")).enqueue();

        // With 4 the queue is drained and only references still registered run their cleanup; the
        // order is not asserted, hence the set comparison.
        new DispatchRunnable(queue, registered, 4).run();
        assertEquals(2, heard.size());
        assertEquals(Set.of("texture", "buffer"), Set.copyOf(heard));
    }

    @Test
    public void theExecutorRunsOneTaskAtATime() {
        // Runnable::run as the underlying executor runs work inline, so everything happens during
        // execute.
        q5.o_2 executor = new q5.o_2(Runnable::run);
        AtomicInteger running = new AtomicInteger();
        executor.execute(() -> {
            // Submitted while the first task runs, it is expected to wait until that task ends, so
            // it sees running back at 0.
            executor.execute(() -> heard.add("second, with " + running.get() + " running"));
            running.set(1);
            heard.add("first");
            running.set(0);
        });
        assertEquals(List.of("first", "second, with 0 running"), heard);
        // d is expected to be null once nothing is left to run.
        assertNull(executor.d.get());
    }

    @Test
    public void theExecutorRefusesASecondRunnerAndSurvivesAThrowingTask() {
        q5.o_2 executor = new q5.o_2(Runnable::run);
        // A thread already in d makes the run with 5 throw before its task runs.
        executor.d.set(new Thread());
        assertThrows(IllegalStateException.class, () -> new DispatchRunnable(executor, (Runnable) () -> heard.add("ran"), 5).run());
        assertEquals(List.of(), heard);

        executor.d.set(null);
        RuntimeException error = new RuntimeException("boom");
        // The task's own exception comes out unchanged, yet d is cleared, so the executor still
        // accepts work afterwards.
        assertSame(error, assertThrows(RuntimeException.class, () -> new DispatchRunnable(executor, (Runnable) () -> {
            throw error;
        }, 5).run()));
        assertNull(executor.d.get());
        executor.execute(() -> heard.add("next"));
        assertEquals(List.of("next"), heard);
    }
}
