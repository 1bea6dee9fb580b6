/*
 * Stand-in for a minified internal of the asset pack library that can't be had: one kind of extraction
 * task.
 */
package x2;

public final class v1_2 extends b1_2 {
    public v1_2(int sessionId, String packName) {
        super(sessionId, packName);
    }
}
