/*
 * Stand-in for a minified internal of the billing library that can't be had: a connection request:
 * the client it connects and the caller's listener that hears how it ended.
 */
package app.billing.work;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

public final class a0_2 {
    /** The client. */
    public final Client c;
    private final BillingClientStateListener listener;

    public a0_2(Client client, BillingClientStateListener listener) {
        this.c = client;
        this.listener = listener;
    }

    /** Reports the result to the caller's listener. */
    public void a(BillingResult result) {
        listener.onBillingSetupFinished(result);
    }

    public static final class Client {
        /** The connection state. */
        public int a;
        /** The billing service. */
        public Object f;
    }
}
