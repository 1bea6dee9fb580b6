/*
 * Stand-in for a minified internal of the asset pack library that can't be had: the failure to get the
 * next extraction task, with the session it belongs to, or a negative id for none.
 */
package x2;

public final class w0_2 extends Exception {
    public final int b;

    public w0_2(String message, int sessionId) {
        super(message);
        this.b = sessionId;
    }
}
