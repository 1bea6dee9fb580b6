/*
 * Stand-in for a minified internal of the billing library that can't be had: the results it reports.
 */
package app.billing.work;

import com.android.billingclient.api.BillingResult;

public final class c0_2 {
    /** Reported when a request can't be served in time. */
    public static final BillingResult k = BillingResult.newBuilder().setResponseCode(-3).setDebugMessage("Timeout communicating with service.").build();

    private c0_2() {
    }
}
