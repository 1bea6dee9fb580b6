/*
 * Stand-in for a minified internal of the asset pack library that can't be had: the extraction task
 * that hands a pack on to the caller's pack handler, with its values e and f.
 */
package x2;

public final class f2_2 extends b1_2 {
    public final long e;
    public final long f;

    public f2_2(int sessionId, String packName, long e, long f) {
        super(sessionId, packName);
        this.e = e;
        this.f = f;
    }
}
