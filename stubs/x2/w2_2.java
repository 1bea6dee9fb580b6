/*
 * Stand-in for a minified internal of the asset pack library that can't be had: the asset pack
 * service, told of a session that failed.
 */
package x2;

public interface w2_2 {
    void zzi(int sessionId);
}
