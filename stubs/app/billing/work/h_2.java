/*
 * Stand-in for a minified internal of the billing library that can't be had: a consume request.
 */
package app.billing.work;

public final class h_2 {
    /** The purchase token. */
    public final String a;

    public h_2(String purchaseToken) {
        this.a = purchaseToken;
    }
}
