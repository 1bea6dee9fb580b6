/*
 * Stand-in for the native game engine's receiving end of the bridge, which is not part of this
 * project. Each delivery is logged and kept in arrival order, so that whoever plays the engine's
 * part can read them back.
 */
package com.dorralio.mynba2k23;

import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class CDAndroidNativeCalls {
    private static final String TAG = "CDAndroidNativeCalls";
    private static final List<Delivery> deliveries = new ArrayList<Delivery>();

    /** One delivery: the id it came on and the bundle or object it carried. */
    public static final class Delivery {
        public final int id;
        public final Object value;

        Delivery(int id, Object value) {
            this.id = id;
            this.value = value;
        }

        @Override
        public String toString() {
            if (!(value instanceof Bundle)) {
                return id + ": " + value;
            }
            Bundle bundle = (Bundle) value;
            List<String> entries = new ArrayList<String>();
            for (String key : bundle.keySet()) {
                Object item = bundle.get(key);
                entries.add(key + "=" + (item instanceof int[] ? Arrays.toString((int[]) item) : item));
            }
            return id + ": " + entries;
        }
    }

    private CDAndroidNativeCalls() {
    }

    public static void deliverBundle(int id, Bundle bundle) {
        receive(new Delivery(id, bundle));
    }

    public static void deliverObject(int id, Object object) {
        receive(new Delivery(id, object));
    }

    private static synchronized void receive(Delivery delivery) {
        Log.d(TAG, "deliver " + delivery);
        deliveries.add(delivery);
    }

    /** Hands back every delivery received since the last call, in arrival order. */
    public static synchronized List<Delivery> take() {
        List<Delivery> received = new ArrayList<Delivery>(deliveries);
        deliveries.clear();
        return received;
    }
}
