/*
 * Stand-in for a minified internal of the billing library that can't be had: the results it reports.
 */
package app.billing.work;

public final class c0_2 {
    /** Reported when a request can't be served in time. */
    public static final g_2 k = new g_2(-3, "Timeout communicating with service.");

    private c0_2() {
    }
}
