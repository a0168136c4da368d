// Stand-in for Create's SimpleRegistry (com.simibubi.create.api.registry): a plain key -> value registry.
package com.simibubi.create.api.registry;

import java.util.HashMap;
import java.util.Map;

public interface SimpleRegistry<K, V> {
    void register(K object, V value);

    V get(K object);

    static <K, V> SimpleRegistry<K, V> create() {
        return new SimpleRegistry<>() {
            private final Map<K, V> values = new HashMap<>();

            @Override
            public synchronized void register(K object, V value) {
                if (values.containsKey(object)) {
                    throw new IllegalArgumentException("Value already registered for " + object);
                }
                values.put(object, value);
            }

            // Only direct registrations are found here, unlike Create's registry, which also asks
            // its registered providers.
            @Override
            public synchronized V get(K object) {
                return values.get(object);
            }
        };
    }
}
