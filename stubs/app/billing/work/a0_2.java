/*
 * Stand-in for a minified internal of the billing library that can't be had: a connection request:
 * the client it connects and the caller's listener that hears how it ended.
 */
package app.billing.work;

public final class a0_2 {
    /** The client. */
    public final Client c;
    private final Listener listener;

    public a0_2(Client client, Listener listener) {
        this.c = client;
        this.listener = listener;
    }

    /** Reports the result to the caller's listener. */
    public void a(g_2 result) {
        listener.onBillingSetupFinished(result);
    }

    public interface Listener {
        void onBillingSetupFinished(g_2 result);
    }

    public static final class Client {
        /** The connection state. */
        public int a;
        /** The billing service. */
        public Object f;
    }
}
