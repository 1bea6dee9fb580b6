/*
 * Stand-in for a minified internal of the billing library that can't be had: the receiver of
 * purchase updates and the caller's listener for them, which may be null.
 */
package app.billing.work;

import com.android.billingclient.api.PurchasesUpdatedListener;

public final class h0_2 {
    public final PurchasesUpdatedListener a;

    public h0_2(PurchasesUpdatedListener listener) {
        this.a = listener;
    }
}
