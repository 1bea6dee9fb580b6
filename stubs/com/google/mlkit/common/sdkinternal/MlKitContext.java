/*
 * Stand-in for ML Kit face detection, which is not served here: detection itself can't be had.
 * The context that hands out ML Kit's components: one instance of each class, made on first use.
 */
package com.google.mlkit.common.sdkinternal;

import java.util.HashMap;
import java.util.Map;

public class MlKitContext {
    private static final MlKitContext instance = new MlKitContext();
    private final Map<Class<?>, Object> components = new HashMap<Class<?>, Object>();

    public static MlKitContext getInstance() {
        // Always ready here, whereas ML Kit's getInstance throws until the context has been
        // initialized.
        return instance;
    }

    public synchronized <T> T get(Class<T> type) {
        Object component = components.get(type);
        if (component == null) {
            try {
                component = type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot make " + type.getName(), e);
            }
            components.put(type, component);
        }
        return type.cast(component);
    }
}
