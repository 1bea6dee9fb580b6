/*
 * Stand-in for a minified internal of the billing library that can't be had: a billing result, its
 * response code and debug message.
 */
package app.billing.work;

public final class g_2 {
    public final int a;
    public final String b;

    public g_2(int responseCode, String debugMessage) {
        this.a = responseCode;
        this.b = debugMessage;
    }
}
