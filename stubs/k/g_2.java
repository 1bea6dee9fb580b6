/*
 * Stand-in for a minified internal of the asset pack library that can't be had: a job in the
 * workers' shape (target, extra, mode), run through x2.k1_2.c. Its one caller uses mode 4, which
 * stores the Bundle's entries in the k1_2 and answers whether that changed anything.
 */
package k;

import android.os.Bundle;

import java.util.Objects;
import java.util.concurrent.Callable;

import x2.k1_2;

public final class g_2 implements Callable<Object> {
    public final int mode;
    public final Object target;
    public final Object extra;

    public g_2(Object target, Object extra, int mode) {
        this.mode = mode;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public Object call() {
        if (mode != 4) {
            throw new UnsupportedOperationException("No caller here uses mode " + mode);
        }
        k1_2 state = (k1_2) target;
        Bundle bundle = (Bundle) extra;
        boolean changed = false;
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (!state.a.containsKey(key) || !Objects.deepEquals(state.a.get(key), value)) {
                state.a.put(key, value);
                changed = true;
            }
        }
        return changed;
    }
}
