// Stand-in for Minecraft's TagKey (net.minecraft.tags): a named tag of a registry, plus the stand-in's tag membership.
package net.minecraft.tags;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Membership of a tag is a set of element ids: read once from every classpath resource
 * data/<namespace>/tags/<registry path>/<path>.json ("values": ids or "#ns:other" tag references; entries may be
 * {"id": ..., "required": false}; "replace" is ignored: all files are merged), plus ids added from code with addValues.
 */
public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
    private static final Map<TagKey<?>, Set<String>> ADDED = new ConcurrentHashMap<>();
    private static final Map<TagKey<?>, Set<ResourceLocation>> RESOLVED = new ConcurrentHashMap<>();

    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return new TagKey<>(registry, location);
    }

    public boolean isFor(ResourceKey<? extends Registry<?>> other) {
        return registry == other || registry.location().equals(other.location());
    }

    @SuppressWarnings("unchecked")
    public <E> Optional<TagKey<E>> cast(ResourceKey<? extends Registry<E>> other) {
        return isFor(other) ? Optional.of((TagKey<E>) this) : Optional.empty();
    }

    /** Stand-in: adds member ids from code (vanilla tags the stand-in content fills, or tests). */
    public static void addValues(TagKey<?> tag, ResourceLocation... ids) {
        for (ResourceLocation id : ids) add(tag, id.toString());
    }

    /** Stand-in: adds members given as strings ("minecraft:oak_log", or "#minecraft:logs" to include another tag). */
    public static void addValues(TagKey<?> tag, String... ids) {
        for (String id : ids) {
            ResourceLocation.parse(id.startsWith("#") ? id.substring(1) : id);
            add(tag, id);
        }
    }

    private static void add(TagKey<?> tag, String entry) {
        ADDED.computeIfAbsent(tag, k -> ConcurrentHashMap.newKeySet()).add(entry);
        RESOLVED.clear();
    }

    /** Stand-in: forgets tag data read from files so it is read again (after test resources change). */
    public static void reload() {
        RESOLVED.clear();
    }

    /** Stand-in: the resolved member ids of this tag. */
    public Set<ResourceLocation> values() {
        Set<ResourceLocation> cached = RESOLVED.get(this);
        if (cached != null) return cached;
        Set<ResourceLocation> out = new LinkedHashSet<>();
        resolve(this, out, new HashSet<>());
        Set<ResourceLocation> result = Collections.unmodifiableSet(out);
        RESOLVED.put(this, result);
        return result;
    }

    /** Stand-in: whether the element with this id is in the tag. */
    public boolean contains(ResourceLocation id) {
        return id != null && values().contains(id);
    }

    /** Stand-in: whether a registered value is in the tag (its id is looked up in the matching built-in registry). */
    @SuppressWarnings("unchecked")
    public boolean contains(T value) {
        Registry<T> reg = (Registry<T>) BuiltInRegistries.REGISTRY.get(registry.location());
        if (reg == null) return false;
        Optional<ResourceKey<T>> key = reg.getResourceKey(value);
        return key.isPresent() && contains(key.get().location());
    }

    private static void resolve(TagKey<?> tag, Set<ResourceLocation> out, Set<TagKey<?>> visiting) {
        if (!visiting.add(tag)) return;
        Set<String> entries = new LinkedHashSet<>(ADDED.getOrDefault(tag, Set.of()));
        readFiles(tag, entries);
        for (String entry : entries) {
            if (entry.startsWith("#")) {
                resolve(new TagKey<>(tag.registry, ResourceLocation.parse(entry.substring(1))), out, visiting);
            } else {
                ResourceLocation id = ResourceLocation.tryParse(entry);
                if (id != null) out.add(id);
            }
        }
    }

    private static void readFiles(TagKey<?> tag, Set<String> entries) {
        String path = "data/" + tag.location.getNamespace() + "/tags/" + Registries.tagsDirPath(tag.registry) + "/" + tag.location.getPath() + ".json";
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = TagKey.class.getClassLoader();
        try {
            Enumeration<URL> urls = loader.getResources(path);
            while (urls.hasMoreElements()) {
                try (Reader reader = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    JsonElement root = JsonParser.parseReader(reader);
                    if (!root.isJsonObject() || !root.getAsJsonObject().has("values")) continue;
                    JsonArray values = root.getAsJsonObject().getAsJsonArray("values");
                    for (JsonElement value : values) {
                        if (value.isJsonPrimitive()) entries.add(value.getAsString());
                        else if (value.isJsonObject()) {
                            JsonObject o = value.getAsJsonObject();
                            if (o.has("id")) entries.add(o.get("id").getAsString());
                        }
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("Could not read tag file " + path, e);
        }
    }

    @Override public String toString() {
        return "TagKey[" + registry.location() + " / " + location + "]";
    }
}
