// Stand-in for Minecraft's Holder (net.minecraft.core): a reference to a registry value (by key) or a direct value.
package net.minecraft.core;

import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    boolean is(ResourceLocation location);

    boolean is(ResourceKey<T> key);

    boolean is(TagKey<T> tag);

    default boolean is(Predicate<ResourceKey<T>> predicate) {
        return unwrapKey().map(predicate::test).orElse(false);
    }

    default boolean is(Holder<T> other) {
        return other.unwrapKey().isPresent() ? other.unwrapKey().equals(unwrapKey()) : value() == other.value();
    }

    Optional<ResourceKey<T>> unwrapKey();

    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    record Direct<T>(T value) implements Holder<T> {
        @Override public boolean is(ResourceLocation location) { return false; }
        @Override public boolean is(ResourceKey<T> key) { return false; }
        @Override public boolean is(TagKey<T> tag) { return false; }
        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }
    }

    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private T value;

        protected Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        /** Stand-in: a reference bound to its key and value (Minecraft builds these inside its registries). */
        public static <T> Reference<T> of(ResourceKey<T> key, T value) {
            return new Reference<>(key, value);
        }

        public ResourceKey<T> key() {
            if (key == null) throw new IllegalStateException("Trying to access unbound value '" + value + "' from registry");
            return key;
        }

        @Override public T value() {
            if (value == null) throw new IllegalStateException("Trying to access unbound value '" + key + "' from registry");
            return value;
        }
        @Override public boolean is(ResourceLocation location) { return key != null && key.location().equals(location); }
        @Override public boolean is(ResourceKey<T> other) { return key == other; }

        @Override public boolean is(TagKey<T> tag) {
            // In this stub, tag membership is read from the TagKey's own list of locations.
            // Minecraft's Reference instead checks the tags that its registry has bound to it.
            return key != null && tag.contains(key.location());
        }

        @Override public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.ofNullable(key);
        }

        @Override public boolean equals(Object other) {
            return this == other || other instanceof Reference<?> r && r.key == key && r.value == value;
        }

        @Override public int hashCode() {
            return key == null ? System.identityHashCode(this) : key.hashCode();
        }

        @Override public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}
