// Stand-in for Minecraft's Registry (net.minecraft.core): a map id <-> value (see MappedRegistry); Registry.register adds an entry.
package net.minecraft.core;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Registry<T> extends IdMap<T> {
    ResourceLocation ROOT_REGISTRY_NAME = ResourceLocation.withDefaultNamespace("root");

    ResourceKey<? extends Registry<T>> key();

    T get(ResourceLocation id);

    T get(ResourceKey<T> key);

    ResourceLocation getKey(T value);

    Optional<ResourceKey<T>> getResourceKey(T value);

    boolean containsKey(ResourceLocation id);

    boolean containsKey(ResourceKey<T> key);

    Set<ResourceLocation> keySet();

    Set<Map.Entry<ResourceKey<T>, T>> entrySet();

    Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key);

    Optional<Holder.Reference<T>> getHolder(ResourceLocation id);

    Stream<Holder.Reference<T>> holders();

    Holder<T> wrapAsHolder(T value);

    HolderLookup.RegistryLookup<T> asLookup();

    Optional<HolderSet.Named<T>> getTag(TagKey<T> tag);

    default Optional<T> getOptional(ResourceLocation id) {
        return Optional.ofNullable(get(id));
    }

    default Optional<T> getOptional(ResourceKey<T> key) {
        return Optional.ofNullable(get(key));
    }

    default T getOrThrow(ResourceKey<T> key) {
        T value = get(key);
        if (value == null) throw new IllegalStateException("Missing key in " + key() + ": " + key);
        return value;
    }

    default Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key) {
        return getHolder(key).orElseThrow(() -> new IllegalStateException("Missing key in " + key() + ": " + key));
    }

    default Optional<Holder.Reference<T>> getRandom(net.minecraft.util.RandomSource random) {
        java.util.List<Holder.Reference<T>> all = holders().toList();
        return all.isEmpty() ? Optional.empty() : Optional.of(all.get(random.nextInt(all.size())));
    }

    default Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) {
        return getTag(tag).<Iterable<Holder<T>>>map(s -> s).orElse(java.util.List.of());
    }

    /**
     * This stub always gives an empty stream, whereas Minecraft's registry streams the keys of the
     * tags bound to it.
     */
    default Stream<TagKey<T>> getTagNames() {
        return Stream.empty();
    }

    default Stream<T> stream() {
        return StreamSupport.stream(spliterator(), false);
    }

    static <T> T register(Registry<? super T> registry, String name, T value) {
        return register(registry, ResourceLocation.parse(name), value);
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        return register(registry, ResourceKey.create(registry.key(), id), value);
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        ((WritableRegistry<V>) registry).register(key, value, RegistrationInfo.BUILT_IN);
        return value;
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceKey<T> key, T value) {
        return ((WritableRegistry<T>) registry).register(key, value, RegistrationInfo.BUILT_IN);
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceLocation id, T value) {
        return registerForHolder(registry, ResourceKey.create(registry.key(), id), value);
    }
}
