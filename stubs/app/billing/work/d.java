/*
 * Stand-in for a minified internal of the billing library that can't be had: the broadcast side of
 * the client, whose manager d holds the receiver d_3.
 */
package app.billing.work;

public final class d {
    public final Manager d;

    public d(h0_2 receiver) {
        this.d = new Manager(receiver);
    }

    public static final class Manager {
        public final Object d_3;

        Manager(h0_2 receiver) {
            this.d_3 = receiver;
        }
    }
}
