/*
 * Stand-in for a minified internal of the tasks library that can't be had: the holder of a failure
 * listener c (null when none is registered), guarded by the lock b.
 */
package f3;

public final class g_2 {
    public final Object b = new Object();
    public final b_2 c;

    public g_2(b_2 listener) {
        this.c = listener;
    }
}
