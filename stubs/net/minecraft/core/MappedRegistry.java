// Stand-in for Minecraft's MappedRegistry (net.minecraft.core): the registry implementation, insertion-ordered maps id <-> value.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements WritableRegistry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<T, Integer> toId = new IdentityHashMap<>();

    /**
     * The lifecycle argument is neither stored nor used in this stub, whereas Minecraft's
     * MappedRegistry keeps it.
     */
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, Object lifecycle) {
        this.key = key;
    }

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this(key, null);
    }

    @Override public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    /**
     * This stub has no frozen state, so it accepts a registration at any time, and it drops the
     * RegistrationInfo argument. Minecraft's registry stores that info and rejects new entries
     * once the registry is frozen.
     */
    @Override public synchronized Holder.Reference<T> register(ResourceKey<T> entryKey, T value, RegistrationInfo info) {
        if (value == null) throw new NullPointerException("value for " + entryKey);
        if (byLocation.containsKey(entryKey.location())) throw new IllegalStateException("Adding duplicate key '" + entryKey + "' to registry " + key);
        if (byValue.containsKey(value)) throw new IllegalStateException("Adding duplicate value '" + value + "' to registry " + key);
        Holder.Reference<T> holder = Holder.Reference.of(entryKey, value);
        toId.put(value, byId.size());
        byId.add(holder);
        byLocation.put(entryKey.location(), holder);
        byValue.put(value, holder);
        return holder;
    }

    @Override public boolean isEmpty() {
        return byId.isEmpty();
    }

    @Override public T get(ResourceLocation id) {
        Holder.Reference<T> h = id == null ? null : byLocation.get(id);
        return h == null ? null : h.value();
    }

    @Override public T get(ResourceKey<T> entryKey) {
        Holder.Reference<T> h = entryKey == null ? null : byLocation.get(entryKey.location());
        return h == null ? null : h.value();
    }

    @Override public ResourceLocation getKey(T value) {
        Holder.Reference<T> h = byValue.get(value);
        return h == null ? null : h.key().location();
    }

    @Override public Optional<ResourceKey<T>> getResourceKey(T value) {
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key);
    }

    @Override public int getId(T value) {
        Integer id = toId.get(value);
        return id == null ? DEFAULT : id;
    }

    @Override public T byId(int id) {
        return id >= 0 && id < byId.size() ? byId.get(id).value() : null;
    }

    @Override public int size() {
        return byId.size();
    }

    @Override public boolean containsKey(ResourceLocation id) {
        return byLocation.containsKey(id);
    }

    @Override public boolean containsKey(ResourceKey<T> entryKey) {
        return entryKey.isFor(key) && byLocation.containsKey(entryKey.location());
    }

    @Override public Set<ResourceLocation> keySet() {
        return Collections.unmodifiableSet(byLocation.keySet());
    }

    @Override public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Map<ResourceKey<T>, T> out = new LinkedHashMap<>();
        for (Holder.Reference<T> h : byId) out.put(h.key(), h.value());
        return Collections.unmodifiableSet(out.entrySet());
    }

    @Override public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> entryKey) {
        return Optional.ofNullable(byLocation.get(entryKey.location()));
    }

    @Override public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) {
        return Optional.ofNullable(byLocation.get(id));
    }

    @Override public Stream<Holder.Reference<T>> holders() {
        return new ArrayList<>(byId).stream();
    }

    @Override public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> h = byValue.get(value);
        return h != null ? h : Holder.direct(value);
    }

    /**
     * The set is built from the locations listed in the TagKey itself, and ids that are not
     * registered are skipped. If no member is registered, the result is empty. Minecraft's
     * registry returns the tags bound to it rather than reading members from the key.
     */
    @Override public Optional<HolderSet.Named<T>> getTag(TagKey<T> tag) {
        if (!tag.isFor(key)) return Optional.empty();
        List<Holder<T>> members = new ArrayList<>();
        for (ResourceLocation id : tag.values()) {
            Holder.Reference<T> h = byLocation.get(id);
            if (h != null) members.add(h);
        }
        return members.isEmpty() ? Optional.empty() : Optional.of(new HolderSet.Named<>(tag, members));
    }

    @Override public Iterator<T> iterator() {
        return byId.stream().map(Holder.Reference::value).toList().iterator();
    }

    @Override public HolderLookup.RegistryLookup<T> asLookup() {
        MappedRegistry<T> self = this;
        return new HolderLookup.RegistryLookup<>() {
            @Override public ResourceKey<? extends Registry<? extends T>> key() {
                return self.key;
            }

            @Override public Optional<Holder.Reference<T>> get(ResourceKey<T> entryKey) {
                return self.getHolder(entryKey);
            }

            @Override public Optional<HolderSet.Named<T>> get(TagKey<T> tag) {
                return self.getTag(tag);
            }
        };
    }

    @Override public String toString() {
        return "Registry[" + key + " (" + byId.size() + ")]";
    }
}
