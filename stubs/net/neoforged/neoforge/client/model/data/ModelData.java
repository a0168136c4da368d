// Stand-in for NeoForge's ModelData (net.neoforged.neoforge.client.model.data): per-block extra model data (none is used here).
package net.neoforged.neoforge.client.model.data;

import java.util.Map;

public final class ModelData {
    public static final ModelData EMPTY = new ModelData(Map.of());
    private final Map<Object, Object> properties;

    private ModelData(Map<Object, Object> properties) {
        this.properties = properties;
    }

    public boolean has(Object property) {
        return properties.containsKey(property);
    }
}
