// Stand-in for Minecraft's RegistryAccess (net.minecraft.core): the set of registries a level or connection knows.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    /**
     * ImmutableRegistryAccess falls back to the built-in registries in this stub, so EMPTY still
     * returns any built-in registry asked for. Minecraft's EMPTY holds no registries.
     */
    Frozen EMPTY = new ImmutableRegistryAccess(List.of()).freeze();

    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    Stream<RegistryEntry<?>> registries();

    @Override default <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>registry(key).map(Registry::asLookup);
    }

    default Frozen freeze() {
        RegistryAccess self = this;
        // The frozen view here passes every call on to this access, so later changes show through.
        // Minecraft's freeze copies the entries and freezes each registry.
        return new Frozen() {
            @Override public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
                return self.registry(key);
            }

            @Override public Stream<RegistryEntry<?>> registries() {
                return self.registries();
            }
        };
    }

    /** The built-in registries (BuiltInRegistries.REGISTRY) as a RegistryAccess. */
    static Frozen fromRegistryOfRegistries(Registry<? extends Registry<?>> registries) {
        return new Frozen() {
            @Override @SuppressWarnings("unchecked")
            public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
                return Optional.ofNullable((Registry<E>) registries.get(key.location()));
            }

            @Override public Stream<RegistryEntry<?>> registries() {
                return registries.stream().map(RegistryEntry::fromUntyped);
            }
        };
    }

    interface Frozen extends RegistryAccess {
        @Override default Frozen freeze() {
            return this;
        }
    }

    record RegistryEntry<T>(ResourceKey<? extends Registry<T>> key, Registry<T> value) {
        @SuppressWarnings("unchecked")
        static <T> RegistryEntry<T> fromUntyped(Registry<?> registry) {
            Registry<T> typed = (Registry<T>) registry;
            return new RegistryEntry<>(typed.key(), typed);
        }
    }

    /** Registries given by list; lookups of registries not in the list fall back to the built-in ones. */
    class ImmutableRegistryAccess implements RegistryAccess {
        private final Map<ResourceKey<? extends Registry<?>>, Registry<?>> registries = new LinkedHashMap<>();

        public ImmutableRegistryAccess(List<? extends Registry<?>> registries) {
            for (Registry<?> registry : registries) this.registries.put(registry.key(), registry);
        }

        @Override @SuppressWarnings("unchecked")
        public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
            Registry<?> own = registries.get(key);
            if (own != null) return Optional.of((Registry<E>) own);
            // Minecraft's ImmutableRegistryAccess returns empty for a key missing from its own
            // map; this stub looks in the built-in registries instead.
            return Optional.ofNullable((Registry<E>) BuiltInRegistries.REGISTRY.get(key.location()));
        }

        @Override public Stream<RegistryEntry<?>> registries() {
            return registries.values().stream().map(RegistryEntry::fromUntyped);
        }
    }
}
