/*
 * Stand-in for a minified internal of the asset pack library that can't be had: an extraction task, of
 * the session b, for the pack c.
 */
package x2;

public abstract class b1_2 {
    public final int b;
    public final String c;

    protected b1_2(int sessionId, String packName) {
        this.b = sessionId;
        this.c = packName;
    }
}
