/*
 * Runs one of three deferred jobs on the held target, selected by the int mode. Mode 0 passes the
 * fixed result c0_2.k and the value of zzu.zzl() to a PurchasesResponseListener. Mode 1 resets two
 * fields on the target's c before calling a(c0_2.k). Any other mode cleans up directories under a
 * p2_2's storage.
 */
package app.billing.work;

import com.android.billingclient.api.PurchasesResponseListener;
import com.google.android.gms.internal.play_billing.zzu;

import java.io.File;

import x2.p2_2;

public final class BillingTaskRunnable implements Runnable {

    public final int mode;
    public final Object target;

    public BillingTaskRunnable(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                ((PurchasesResponseListener) this.target).onQueryPurchasesResponse(c0_2.k, zzu.zzl());
                return;
            case 1:
                ((a0_2) this.target).c.a = 0;
                ((a0_2) this.target).c.f = null;
                ((a0_2) this.target).a(c0_2.k);
                return;
            default:
                x2.c0_2 storage = ((p2_2) this.target).a;
                // Delete directories whose "stale.tmp" marker is older than the threshold.
                for (File file : storage.j()) {
                    // listFiles() returns null for an entry that is not a directory or cannot be
                    // read, so such entries are skipped instead of throwing.
                    if (file.listFiles() != null) {
                        for (File listFile : file.listFiles()) {
                            File staleFile = new File(listFile, "stale.tmp");
                            // Age is now minus the marker's last-modified time in milliseconds; a
                            // marker modified 5000 ms ago is stale only when the threshold e is
                            // below 5000.
                            if (staleFile.exists() && System.currentTimeMillis() - staleFile.lastModified() > x2.c0_2.e) {
                                x2.c0_2.l(listFile);
                            }
                        }
                    }
                }
                // A() runs after the stale-marker sweep and before storage.i() is examined.
                storage.A();
                if (storage.i().exists()) {
                    File[] listFiles = storage.i().listFiles();
                    for (File file2 : listFiles) {
                        // Entries of i() older than threshold d get the same l() treatment as
                        // stale directories above; younger entries go to k() instead.
                        if (System.currentTimeMillis() - file2.lastModified() > x2.c0_2.d) {
                            x2.c0_2.l(file2);
                        } else {
                            x2.c0_2.k(file2);
                        }
                    }
                }
                return;
        }
    }
}
