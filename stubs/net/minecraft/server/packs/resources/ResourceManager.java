// Stand-in for Minecraft's ResourceManager (net.minecraft.server.packs.resources): resources of all packs by id.
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceLocation;

/**
 * Lacks Minecraft's namespace, pack and resource-stack methods; only lookup and listing remain.
 */
public interface ResourceManager extends ResourceProvider {

    Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter);

    enum Empty implements ResourceManager {
        INSTANCE;
        @Override public Optional<Resource> getResource(ResourceLocation id) { return Optional.empty(); }
        @Override public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) { return Map.of(); }
    }
}
