// Stand-in for Minecraft's DataComponentMap (net.minecraft.core.component): a read-only map component type -> value; CODEC writes a compound keyed by the types' registry ids, each value through its type's codec.
package net.minecraft.core.component;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

public interface DataComponentMap extends Iterable<TypedDataComponent<?>> {
    DataComponentMap EMPTY = new Simple(Map.of());
    Codec<DataComponentMap> CODEC = new Codec<>() {
        // Unlike Minecraft's map codec, which encodes straight through the given ops and builds
        // onto prefix, this one ignores prefix and sends every value through NbtOps, returning an
        // NBT compound converted back into ops.
        @Override public <T> DataResult<T> encode(DataComponentMap input, DynamicOps<T> ops, T prefix) {
            CompoundTag out = new CompoundTag();
            for (TypedDataComponent<?> component : input) {
                if (component.type().isTransient()) continue;
                ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(component.type());
                if (id == null) return DataResult.error(() -> "Unregistered component type " + component.type());
                DataResult<T> value = encodeValue(component, ops);
                if (value.isError()) return DataResult.error(() -> "Component " + id + ": " + value.error().get().message());
                out.put(id.toString(), ops.convertTo(NbtOps.INSTANCE, value.getOrThrow()));
            }
            return DataResult.success(NbtOps.INSTANCE.convertTo(ops, out));
        }

        @Override public <T> DataResult<Pair<DataComponentMap, T>> decode(DynamicOps<T> ops, T input) {
            // The input is first converted to NBT here, while Minecraft's codec reads the map
            // directly through the given ops.
            Tag tag = ops.convertTo(NbtOps.INSTANCE, input);
            if (!(tag instanceof CompoundTag compound)) return DataResult.error(() -> "Not a compound: " + tag);
            Builder builder = builder();
            for (String key : compound.getAllKeys()) {
                ResourceLocation id = ResourceLocation.tryParse(key);
                DataComponentType<?> type = id == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.get(id);
                if (type == null) return DataResult.error(() -> "No component with type: " + key);
                if (type.isTransient()) return DataResult.error(() -> "Encountered transient component " + key);
                DataResult<?> value = decodeValue(type, ops, NbtOps.INSTANCE.convertTo(ops, compound.get(key)), builder);
                if (value.isError()) return DataResult.error(() -> "Component " + key + ": " + value.error().get().message());
            }
            return DataResult.success(Pair.of(builder.build(), ops.empty()));
        }
    };

    <T> T get(DataComponentType<? extends T> type);

    Set<DataComponentType<?>> keySet();

    default boolean has(DataComponentType<?> type) {
        return get(type) != null;
    }

    default <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    default int size() {
        return keySet().size();
    }

    default boolean isEmpty() {
        return size() == 0;
    }

    @Override default Iterator<TypedDataComponent<?>> iterator() {
        return stream().iterator();
    }

    default Stream<TypedDataComponent<?>> stream() {
        return keySet().stream().<TypedDataComponent<?>>map(t -> TypedDataComponent.createUnchecked(t, get(t))).toList().stream();
    }

    default DataComponentMap filter(java.util.function.Predicate<DataComponentType<?>> keep) {
        Builder builder = builder();
        for (TypedDataComponent<?> c : this) if (keep.test(c.type())) builder.setUnchecked(c.type(), c.value());
        return builder.build();
    }

    static Builder builder() {
        return new Builder();
    }

    /**
     * This snapshot copies prototype and then overrides, so overrides win. Minecraft's composite
     * is instead a view whose get asks overrides first and then prototype on every lookup.
     */
    static DataComponentMap composite(DataComponentMap prototype, DataComponentMap overrides) {
        Builder builder = builder();
        builder.addAll(prototype);
        builder.addAll(overrides);
        return builder.build();
    }

    private static <V, T> DataResult<T> encodeValue(TypedDataComponent<V> component, DynamicOps<T> ops) {
        return component.type().codecOrThrow().encodeStart(ops, component.value());
    }

    private static <V, T> DataResult<V> decodeValue(DataComponentType<V> type, DynamicOps<T> ops, T input, Builder builder) {
        DataResult<V> value = type.codecOrThrow().parse(ops, input);
        value.result().ifPresent(v -> builder.set(type, v));
        return value;
    }

    class Builder {
        private final Map<DataComponentType<?>, Object> map = new LinkedHashMap<>();

        Builder() {
        }

        public <T> Builder set(DataComponentType<T> type, T value) {
            setUnchecked(type, value);
            return this;
        }

        <T> void setUnchecked(DataComponentType<T> type, Object value) {
            if (value != null) map.put(type, value);
            else map.remove(type);
        }

        public Builder addAll(DataComponentMap other) {
            for (TypedDataComponent<?> c : other) map.put(c.type(), c.value());
            return this;
        }

        public DataComponentMap build() {
            return map.isEmpty() ? EMPTY : new Simple(new LinkedHashMap<>(map));
        }
    }

    /** An immutable map; equal to any DataComponentMap with the same entries. */
    final class Simple implements DataComponentMap {
        private final Map<DataComponentType<?>, Object> map;

        Simple(Map<DataComponentType<?>, Object> map) {
            this.map = map;
        }

        @Override @SuppressWarnings("unchecked") public <T> T get(DataComponentType<? extends T> type) {
            return (T) map.get(type);
        }

        @Override public Set<DataComponentType<?>> keySet() {
            return Collections.unmodifiableSet(map.keySet());
        }

        @Override public boolean equals(Object other) {
            return other instanceof DataComponentMap m && DataComponentMap.sameEntries(this, m);
        }

        @Override public int hashCode() {
            return map.hashCode();
        }

        @Override public String toString() {
            return map.toString();
        }
    }

    /** Whether two maps hold the same types with equal values. */
    static boolean sameEntries(DataComponentMap a, DataComponentMap b) {
        if (!a.keySet().equals(b.keySet())) return false;
        for (DataComponentType<?> type : a.keySet()) if (!java.util.Objects.equals(a.get(type), b.get(type))) return false;
        return true;
    }
}
