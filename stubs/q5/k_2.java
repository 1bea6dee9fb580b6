/*
 * Stand-in for a minified ML Kit internal (can't be had): a shared resource that counts its users.
 */
package q5;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class k_2 {
    /** The count of its users. */
    public final AtomicInteger b = new AtomicInteger(0);
    /** Cleared when the last user releases it. */
    public final AtomicBoolean c = new AtomicBoolean(false);
}
