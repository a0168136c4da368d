// Stand-in for Minecraft's AbstractTexture (net.minecraft.client.renderer.texture): a texture with a (counter-issued) GL id.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.GlStateManager;
import java.io.IOException;
import net.minecraft.server.packs.resources.ResourceManager;

public abstract class AbstractTexture implements AutoCloseable {
    protected int id = -1;

    public int getId() {
        if (id == -1) {
            id = GlStateManager._genTexture();
        }
        return id;
    }

    public void releaseId() {
        if (id != -1) {
            GlStateManager._deleteTexture(id);
            id = -1;
        }
    }

    public abstract void load(ResourceManager resourceManager) throws IOException;

    /**
     * Binds nothing here, unlike Minecraft, which binds the texture's GL id.
     */
    public void bind() {
    }

    @Override
    public void close() {
    }
}
