// Stand-in for Minecraft's EntityRenderer (net.minecraft.client.renderer.entity): base entity renderer; drawing does nothing.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRenderDispatcher entityRenderDispatcher;
    private final Font font;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.entityRenderDispatcher = context.getEntityRenderDispatcher();
        this.font = context.getFont();
    }

    /**
     * Draws nothing here, whereas Minecraft's base render draws the entity's name tag when one
     * should show.
     */
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
    }

    public abstract ResourceLocation getTextureLocation(T entity);

    public Font getFont() {
        return font;
    }
}
