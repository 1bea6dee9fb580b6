/*
 * Stand-in for a minified ML Kit internal that can't be had: a phantom reference kept in
 * the set a until its cleanup b has run.
 */
package q5;

import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;
import java.util.Set;

public final class q_2 extends PhantomReference<Object> {
    public final Set<q_2> a;
    public final Runnable b;

    public q_2(Object referent, ReferenceQueue<Object> queue, Set<q_2> set, Runnable cleanup) {
        super(referent, queue);
        this.a = set;
        this.b = cleanup;
        set.add(this);
    }
}
