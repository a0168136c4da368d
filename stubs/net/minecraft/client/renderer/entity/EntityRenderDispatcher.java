// Stand-in for Minecraft's EntityRenderDispatcher (net.minecraft.client.renderer.entity): the level being drawn and the renderer for each entity type.
package net.minecraft.client.renderer.entity;

import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class EntityRenderDispatcher {
    private Map<EntityType<?>, EntityRenderer<?>> renderers;
    public Level level;

    public void setLevel(Level level) {
        this.level = level;
    }

    /** The renderer registered for the entity's type (renderers are built on first use). */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        if (renderers == null) {
            Minecraft minecraft = Minecraft.getInstance();
            renderers = EntityRenderers.createEntityRenderers(new EntityRendererProvider.Context(this,
                    minecraft.getBlockRenderer(), minecraft.getEntityModels(), minecraft.font));
        }
        return (EntityRenderer<? super T>) renderers.get(entity.getType());
    }
}
