/*
 * Stand-in for a minified internal of the tasks library that can't be had: a finished task: its
 * lock a, its result, and its exception e when it failed.
 */
package f3;

public final class n_2 implements d {
    public final Object a = new Object();
    public final Exception e;
    private final Object result;

    public n_2(Object result, Exception e) {
        this.result = result;
        this.e = e;
    }

    @Override
    public Object d() {
        synchronized (a) {
            return result;
        }
    }
}
