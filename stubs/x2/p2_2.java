/*
 * Stand-in for a minified internal of the asset pack library that can't be had: a storage clean-up
 * request and the storage it cleans.
 */
package x2;

public final class p2_2 {
    public final c0_2 a;

    public p2_2(c0_2 storage) {
        this.a = storage;
    }
}
