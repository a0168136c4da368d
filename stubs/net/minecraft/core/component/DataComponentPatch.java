// Stand-in for Minecraft's DataComponentPatch (net.minecraft.core.component): changes against default components (type -> Optional value; Optional.empty() removes a default). CODEC keys are type ids, "!id" for removals.
package net.minecraft.core.component;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());
    public static final Codec<DataComponentPatch> CODEC = new Codec<>() {
        // Like the map codec above, this ignores prefix and passes every value through NbtOps,
        // unlike Minecraft's patch codec, which writes directly in the given ops.
        @Override public <T> DataResult<T> encode(DataComponentPatch input, DynamicOps<T> ops, T prefix) {
            CompoundTag out = new CompoundTag();
            for (Map.Entry<DataComponentType<?>, Optional<?>> entry : input.map.entrySet()) {
                DataComponentType<?> type = entry.getKey();
                if (type.isTransient()) continue;
                ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
                if (id == null) return DataResult.error(() -> "Unregistered component type " + type);
                if (entry.getValue().isEmpty()) {
                    out.put("!" + id, new CompoundTag());
                    continue;
                }
                DataResult<T> value = encodeValue(type, entry.getValue().get(), ops);
                if (value.isError()) return DataResult.error(() -> "Component " + id + ": " + value.error().get().message());
                out.put(id.toString(), ops.convertTo(NbtOps.INSTANCE, value.getOrThrow()));
            }
            return DataResult.success(NbtOps.INSTANCE.convertTo(ops, out));
        }

        @Override public <T> DataResult<Pair<DataComponentPatch, T>> decode(DynamicOps<T> ops, T input) {
            Tag tag = ops.convertTo(NbtOps.INSTANCE, input);
            if (!(tag instanceof CompoundTag compound)) return DataResult.error(() -> "Not a compound: " + tag);
            Map<DataComponentType<?>, Optional<?>> map = new LinkedHashMap<>();
            for (String key : compound.getAllKeys()) {
                boolean removed = key.startsWith("!");
                ResourceLocation id = ResourceLocation.tryParse(removed ? key.substring(1) : key);
                DataComponentType<?> type = id == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.get(id);
                // Minecraft's patch key codec also rejects a transient type with "Encountered
                // transient component". This stub lacks that check: it accepts a "!" key for a
                // transient type, and for a plain key it lets codecOrThrow throw
                // IllegalStateException instead of returning an error.
                if (type == null) return DataResult.error(() -> "No component with type: " + key);
                if (removed) {
                    map.put(type, Optional.empty());
                    continue;
                }
                DataResult<?> value = type.codecOrThrow().parse(ops, NbtOps.INSTANCE.convertTo(ops, compound.get(key)));
                if (value.isError()) return DataResult.error(() -> "Component " + key + ": " + value.error().get().message());
                map.put(type, Optional.of(value.getOrThrow()));
            }
            return DataResult.success(Pair.of(new DataComponentPatch(map), ops.empty()));
        }
    };

    private final Map<DataComponentType<?>, Optional<?>> map;

    DataComponentPatch(Map<DataComponentType<?>, Optional<?>> map) {
        this.map = map;
    }

    private static <V, T> DataResult<T> encodeValue(DataComponentType<V> type, Object value, DynamicOps<T> ops) {
        @SuppressWarnings("unchecked") V typed = (V) value;
        return type.codecOrThrow().encodeStart(ops, typed);
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The change for this type: null if the patch does not touch it, Optional.empty() if it removes it. */
    @SuppressWarnings("unchecked")
    public <T> Optional<? extends T> get(DataComponentType<? extends T> type) {
        return (Optional<? extends T>) map.get(type);
    }

    public Set<Map.Entry<DataComponentType<?>, Optional<?>>> entrySet() {
        return Collections.unmodifiableMap(map).entrySet();
    }

    public int size() {
        return map.size();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public DataComponentPatch forget(java.util.function.Predicate<DataComponentType<?>> drop) {
        Map<DataComponentType<?>, Optional<?>> kept = new LinkedHashMap<>(map);
        kept.keySet().removeIf(drop);
        return kept.isEmpty() ? EMPTY : new DataComponentPatch(kept);
    }

    @Override public boolean equals(Object other) {
        return this == other || other instanceof DataComponentPatch p && p.map.equals(map);
    }

    @Override public int hashCode() {
        return map.hashCode();
    }

    @Override public String toString() {
        return map.toString();
    }

    public static class Builder {
        private final Map<DataComponentType<?>, Optional<?>> map = new LinkedHashMap<>();

        Builder() {
        }

        public <T> Builder set(DataComponentType<T> type, T value) {
            map.put(type, Optional.of(value));
            return this;
        }

        public <T> Builder remove(DataComponentType<T> type) {
            map.put(type, Optional.empty());
            return this;
        }

        public <T> Builder set(TypedDataComponent<T> component) {
            return set(component.type(), component.value());
        }

        public DataComponentPatch build() {
            return map.isEmpty() ? EMPTY : new DataComponentPatch(new LinkedHashMap<>(map));
        }
    }
}
