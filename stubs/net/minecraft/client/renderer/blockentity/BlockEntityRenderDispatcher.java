// Stand-in for Minecraft's BlockEntityRenderDispatcher (net.minecraft.client.renderer.blockentity): the level being drawn and the renderer for each block entity type.
package net.minecraft.client.renderer.blockentity;

import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BlockEntityRenderDispatcher {
    private Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers;
    public Level level;

    public void setLevel(Level level) {
        this.level = level;
    }
}
