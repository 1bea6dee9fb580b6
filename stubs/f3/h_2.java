/*
 * Stand-in for a minified internal of the tasks library that can't be had: the holder of a success
 * listener c (null when none is registered), guarded by the lock b.
 */
package f3;

public final class h_2 {
    public final Object b = new Object();
    public final c_2 c;

    public h_2(c_2 listener) {
        this.c = listener;
    }
}
