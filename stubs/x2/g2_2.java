/*
 * Stand-in for a minified internal of the asset pack library that can't be had: the caller's pack
 * handler, to which pack tasks are handed.
 */
package x2;

public final class g2_2 {
    public final PackHandler a;

    public g2_2(PackHandler handler) {
        this.a = handler;
    }

    public interface PackHandler {
        void b(String packName, long e, long f);
    }
}
