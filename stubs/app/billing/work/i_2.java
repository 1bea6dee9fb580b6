/*
 * Stand-in for a minified internal of the billing library that can't be had: the caller's listener
 * for a consume request.
 */
package app.billing.work;

public interface i_2 {
    void onConsumeResponse(g_2 result, String purchaseToken);
}
