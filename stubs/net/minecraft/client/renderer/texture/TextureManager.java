// Stand-in for Minecraft's TextureManager (net.minecraft.client.renderer.texture): the registered textures by id.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureManager implements AutoCloseable {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();

    /**
     * Stores the texture without calling load, unlike Minecraft, which first loads it from the
     * resource manager.
     */
    public void register(ResourceLocation path, AbstractTexture texture) {
        AbstractTexture old = byPath.put(path, texture);
        if (old != null && old != texture) {
            old.close();
        }
    }

    public void release(ResourceLocation path) {
        AbstractTexture texture = byPath.remove(path);
        if (texture != null) {
            texture.close();
        }
    }

    @Override
    public void close() {
        byPath.values().forEach(AbstractTexture::close);
        byPath.clear();
    }
}
