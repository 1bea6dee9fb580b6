/*
 * Runs one of six deferred jobs, selected by the int mode, on the held target and extra. Mode 0
 * cancels a Future that is still running and then runs an optional follow-up. Mode 1 reports the
 * fixed result c0_2.k and the purchase token to a ConsumeResponseListener. Mode 2 drains
 * extraction tasks one at a time on a single looping thread. Mode 3 passes a task's result to a
 * success listener. Mode 4 blocks on a ReferenceQueue, running cleanups until its set is empty.
 * Any other mode runs a Runnable while recording the current thread on a q5.o_2, and clears that
 * record afterwards.
 */
package app.billing.work;

import android.os.Bundle;

import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.play_billing.zzb;

import java.lang.ref.ReferenceQueue;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Future;

import x2.b1_2;
import x2.d2_2;
import x2.f2_2;
import x2.k1_2;
import x2.l2_2;
import x2.r0_2;
import x2.v1_2;
import x2.w0_2;
import x2.w2_2;
import x2.x0_2;
import x2.x1_2;

public final class DispatchRunnable implements Runnable {

    public final int mode;
    public final Object target;
    public final Object extra;

    public DispatchRunnable(Object target, Object extra, int mode) {
        this.mode = mode;
        this.target = target;
        this.extra = extra;
    }

    /**
     * Fixes mode 3, with the task as target and the listener holder as extra.
     */
    public DispatchRunnable(f3.h_2 listenerHolder, f3.d task) {
        this.mode = 3;
        this.extra = listenerHolder;
        this.target = task;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                Future future = (Future) this.target;
                Runnable runnable = (Runnable) this.extra;
                // A Future that has already finished or been cancelled is left alone and the
                // follow-up is not run; cancel(true) interrupts the task if it is running.
                if (!future.isDone() && !future.isCancelled()) {
                    future.cancel(true);
                    zzb.zzo("BillingClient", "Async task is taking too long, cancel it!");
                    if (runnable != null) {
                        runnable.run();
                    }
                }
                return;
            case 1:
                ((ConsumeResponseListener) this.target).onConsumeResponse(c0_2.k, ((ConsumeParams) this.extra).getPurchaseToken());
                return;
            case 2:
                k1_2 sessionState = ((x2.z_2) this.target).g;
                // The k.g_2 check, built in mode 4, is evaluated through sessionState.c; a false
                // result skips the extractor loop entirely.
                if (!((Boolean) sessionState.c(new k.g_2(sessionState, (Bundle) this.extra, 4))).booleanValue()) {
                    return;
                }
                x0_2 extractor = ((x2.z_2) this.target).h;
                Objects.requireNonNull(extractor);
                x0_2.k.f("Run extractor loop");
                // compareAndSet lets only one caller run the loop at a time; a second caller finds
                // j already true and logs and returns.
                if (extractor.j.compareAndSet(false, true)) {
                    while (true) {
                        b1_2 task = null;
                        try {
                            task = extractor.i.a();
                        } catch (w0_2 e) {
                            x0_2.k.g("Error while getting next extraction task: %s", e.getMessage());
                            // A negative b carries no task id, so the error is only logged; for
                            // zero or above, that id is reported through zzi and a().
                            if (e.b >= 0) {
                                ((w2_2) extractor.h.zza()).zzi(e.b);
                                extractor.a(e.b, e);
                            }
                        }
                        // A null task ends the loop, either because none is left or because
                        // fetching failed; clearing j lets a later call start the loop again.
                        if (task == null) {
                            extractor.j.set(false);
                            return;
                        }
                        try {
                            // Each task goes to one of six handlers, b to g, by its concrete type;
                            // an unknown type is logged and the loop moves on.
                            if (task instanceof r0_2) {
                                extractor.b.a((r0_2) task);
                            } else if (task instanceof l2_2) {
                                extractor.c.a((l2_2) task);
                            } else if (task instanceof v1_2) {
                                extractor.d.a((v1_2) task);
                            } else if (task instanceof x1_2) {
                                extractor.e.a((x1_2) task);
                            } else if (task instanceof d2_2) {
                                extractor.f.a((d2_2) task);
                            } else if (task instanceof f2_2) {
                                extractor.g.a((f2_2) task);
                            } else {
                                x0_2.k.g("Unknown task type: %s", task.getClass().getName());
                            }
                        } catch (Exception e2) {
                            // A failing task is reported by its id b, and the loop continues with
                            // the next task.
                            x0_2.k.g("Error during extraction task: %s", e2.getMessage());
                            ((w2_2) extractor.h.zza()).zzi(task.b);
                            extractor.a(task.b, e2);
                        }
                    }
                } else {
                    x0_2.k.j("runLoop already looping; return");
                    return;
                }
            case 3:
                synchronized (((f3.h_2) this.extra).b) {
                    f3.c_2 listener = ((f3.h_2) this.extra).c;
                    // The check runs under lock b, so a listener cleared under that lock is not
                    // called.
                    if (listener != null) {
                        listener.onSuccess(((f3.d) this.target).d());
                    }
                }
                return;
            case 4:
                ReferenceQueue referenceQueue = (ReferenceQueue) this.target;
                Set set = (Set) this.extra;
                // remove() blocks until a reference is enqueued; an interrupt is swallowed, so the
                // loop keeps waiting until the set is empty.
                while (!set.isEmpty()) {
                    try {
                        q5.q_2 reference = (q5.q_2) referenceQueue.remove();
                        // Removing the reference from its set a gates the cleanup, so it runs once
                        // even if the reference is dequeued again, and shrinks the set that ends
                        // the loop.
                        if (reference.a.remove(reference)) {
                            reference.clear();
                            reference.b.run();
                        }
                    } catch (InterruptedException ignored) {
                    }
                }
                return;
            default:
                q5.o_2 executor = (q5.o_2) this.target;
                Runnable runnable2 = (Runnable) this.extra;
                // getAndSet records the running thread; checkState throws IllegalStateException if
                // another run is already recorded, which rejects nested or concurrent runs.
                Preconditions.checkState(executor.d.getAndSet(Thread.currentThread()) == null);
                try {
                    runnable2.run();
                } catch (Throwable error) {
                    try {
                        // Cleanup mirrors the success path so a thrown error never leaves the
                        // executor marked as busy; a cleanup failure is attached as suppressed.
                        executor.d.set(null);
                        executor.b();
                    } catch (Throwable cleanupError) {
                        error.addSuppressed(cleanupError);
                    }
                    throw error;
                }
                // On success the same two steps run in the same order as in the catch block: clear
                // the thread record, then call b().
                executor.d.set(null);
                executor.b();
        }
    }
}
