// Stand-in for Minecraft's DefaultedMappedRegistry (net.minecraft.core): unknown ids/values map to the default entry (e.g. minecraft:air).
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DefaultedMappedRegistry<T> extends MappedRegistry<T> implements DefaultedRegistry<T> {
    private final ResourceLocation defaultKey;

    /**
     * Ignores intrusiveHolders, which Minecraft passes on to MappedRegistry.
     */
    public DefaultedMappedRegistry(String defaultKey, ResourceKey<? extends Registry<T>> key, Object lifecycle, boolean intrusiveHolders) {
        super(key, lifecycle);
        this.defaultKey = ResourceLocation.parse(defaultKey);
    }

    @Override public T get(ResourceLocation id) {
        T value = super.get(id);
        return value != null ? value : super.get(defaultKey);
    }

    @Override public java.util.Optional<T> getOptional(ResourceLocation id) {
        return java.util.Optional.ofNullable(super.get(id));
    }

    @Override public ResourceLocation getKey(T value) {
        ResourceLocation id = super.getKey(value);
        return id != null ? id : defaultKey;
    }

    @Override public int getId(T value) {
        int id = super.getId(value);
        return id == DEFAULT ? super.getId(super.get(defaultKey)) : id;
    }

    @Override public T byId(int id) {
        T value = super.byId(id);
        return value != null ? value : super.get(defaultKey);
    }
}
