// Stand-in for Minecraft's EntityRenderDispatcher (net.minecraft.client.renderer.entity): the level being drawn and the renderer for each entity type.
package net.minecraft.client.renderer.entity;

import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class EntityRenderDispatcher {
    private Map<EntityType<?>, EntityRenderer<?>> renderers;
    public Level level;

    public void setLevel(Level level) {
        this.level = level;
    }
}
