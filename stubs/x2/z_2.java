/*
 * Stand-in for a minified internal of the asset pack library that can't be had: an extraction request:
 * the session state it updates and the extractor that runs.
 */
package x2;

public final class z_2 {
    public final k1_2 g;
    public final x0_2 h;

    public z_2(k1_2 state, x0_2 extractor) {
        this.g = state;
        this.h = extractor;
    }
}
