// Stand-in for Minecraft's PatchedDataComponentMap (net.minecraft.core.component): default components plus a changeable patch.
package net.minecraft.core.component;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class PatchedDataComponentMap implements DataComponentMap {
    private final DataComponentMap prototype;
    private final Map<DataComponentType<?>, Optional<?>> patch;

    public PatchedDataComponentMap(DataComponentMap prototype) {
        this(prototype, new LinkedHashMap<>());
    }

    private PatchedDataComponentMap(DataComponentMap prototype, Map<DataComponentType<?>, Optional<?>> patch) {
        this.prototype = prototype;
        this.patch = patch;
    }

    public static PatchedDataComponentMap fromPatch(DataComponentMap prototype, DataComponentPatch changes) {
        PatchedDataComponentMap map = new PatchedDataComponentMap(prototype);
        map.applyPatch(changes);
        return map;
    }

    @Override @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        Optional<?> change = patch.get(type);
        return change != null ? (T) change.orElse(null) : prototype.get(type);
    }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) {
        DataComponentType<T> typed = (DataComponentType<T>) type;
        T old = get(typed);
        if (value == null) return remove(typed);
        if (java.util.Objects.equals(value, prototype.get(type))) patch.remove(type);
        else patch.put(type, Optional.of(value));
        return old;
    }

    public <T> T remove(DataComponentType<? extends T> type) {
        T old = get(type);
        if (prototype.get(type) != null) patch.put(type, Optional.empty());
        else patch.remove(type);
        return old;
    }

    public void applyPatch(DataComponentPatch changes) {
        for (Map.Entry<DataComponentType<?>, Optional<?>> entry : changes.entrySet()) {
            if (entry.getValue().isPresent()) setUnchecked(entry.getKey(), entry.getValue().get());
            else remove(entry.getKey());
        }
    }

    @SuppressWarnings("unchecked")
    private <T> void setUnchecked(DataComponentType<T> type, Object value) {
        set(type, (T) value);
    }

    public void restorePatch(DataComponentPatch changes) {
        patch.clear();
        applyPatch(changes);
    }

    public void setAll(DataComponentMap components) {
        for (TypedDataComponent<?> c : components) setUnchecked(c.type(), c.value());
    }

    public DataComponentPatch asPatch() {
        return patch.isEmpty() ? DataComponentPatch.EMPTY : new DataComponentPatch(new LinkedHashMap<>(patch));
    }

    public PatchedDataComponentMap copy() {
        return new PatchedDataComponentMap(prototype, new LinkedHashMap<>(patch));
    }

    @Override public Set<DataComponentType<?>> keySet() {
        Set<DataComponentType<?>> keys = new LinkedHashSet<>(prototype.keySet());
        for (Map.Entry<DataComponentType<?>, Optional<?>> entry : patch.entrySet()) {
            if (entry.getValue().isPresent()) keys.add(entry.getKey());
            else keys.remove(entry.getKey());
        }
        return keys;
    }

    @Override public boolean equals(Object other) {
        return this == other || other instanceof DataComponentMap m && DataComponentMap.sameEntries(this, m);
    }

    @Override public int hashCode() {
        return DataComponentMap.hashEntries(this);
    }

    @Override public String toString() {
        return "{" + prototype + " + " + patch + "}";
    }
}
