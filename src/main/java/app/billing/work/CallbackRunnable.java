/*
 * Runs one of four deferred callbacks on the held target and extra, selected by the int mode. Mode
 * 0 delivers a BillingResult with a null purchase list to the listener held by the receiver, or
 * logs when there is none. Mode 1 forwards three fields of an f2_2 to the handler's a.b. Mode 2
 * reports a task's stored exception to a failure listener. Any other mode releases one use of a
 * shared resource, tearing it down when the count reaches zero, then completes a
 * TaskCompletionSource.
 */
package app.billing.work;

import com.android.billingclient.api.BillingResult;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.mlkit_common.zzkw;
import com.google.android.gms.internal.play_billing.zzb;
import com.google.android.gms.tasks.TaskCompletionSource;

import x2.f2_2;
import x2.g2_2;

public final class CallbackRunnable implements Runnable {

    public final int mode;
    public final Object target;
    public final Object extra;

    public CallbackRunnable(Object target, Object extra, int mode) {
        this.mode = mode;
        this.target = target;
        this.extra = extra;
    }

    /**
     * Fixes mode 2, with the task as target and the listener holder as extra.
     */
    public CallbackRunnable(f3.g_2 listenerHolder, f3.d task) {
        this.mode = 2;
        this.extra = listenerHolder;
        this.target = task;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                d receiver = (d) this.target;
                BillingResult result = (BillingResult) this.extra;
                if (((h0_2) receiver.d.d_3).a != null) {
                    ((h0_2) receiver.d.d_3).a.onPurchasesUpdated(result, null);
                    return;
                }
                zzb.zzo("BillingClient", "No valid listener is set in BroadcastManager");
                return;
            case 1:
                g2_2 handler = (g2_2) this.target;
                f2_2 packTask = (f2_2) this.extra;
                handler.a.b(packTask.c, packTask.e, packTask.f);
                return;
            case 2:
                // Holding the holder's lock b means the listener c cannot be changed or cleared
                // while it is being read and called.
                synchronized (((f3.g_2) this.extra).b) {
                    f3.b_2 listener = ((f3.g_2) this.extra).c;
                    if (listener != null) {
                        f3.n_2 task = (f3.n_2) this.target;
                        Exception e;
                        // The exception is read under the task's own lock a, separate from the
                        // holder's lock.
                        synchronized (task.a) {
                            e = task.e;
                        }
                        listener.onFailure(e);
                    }
                }
                return;
            default:
                q5.k_2 resource = (q5.k_2) this.target;
                TaskCompletionSource taskCompletionSource = (TaskCompletionSource) this.extra;
                int users = resource.b.decrementAndGet();
                // checkState throws IllegalStateException if more releases than acquisitions push
                // the count below zero.
                Preconditions.checkState(users >= 0);
                // With a count of 1 the decrement gives 0 and the teardown runs; with a count of 2
                // it gives 1 and only the completion below runs.
                if (users == 0) {
                    w5.g_2 resourceImpl = (w5.g_2) resource;
                    synchronized (resourceImpl) {
                        resourceImpl.g.zzb();
                        w5.g_2.j.set(true);
                    }
                    resource.c.set(false);
                }
                zzkw.zza();
                // The task completes with a null result whether or not the teardown ran.
                taskCompletionSource.setResult(null);
                return;
        }
    }
}
