// Stand-in for Minecraft's BlockAndTintGetter: block reads plus light and shading for rendering.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.lighting.LevelLightEngine;

public interface BlockAndTintGetter extends BlockGetter {
    LevelLightEngine getLightEngine();

    default int getBrightness(LightLayer layer, BlockPos pos) { return getLightEngine().getLayerListener(layer).getLightValue(pos); }

    default int getRawBrightness(BlockPos pos, int skyDarken) { return getLightEngine().getRawBrightness(pos, skyDarken); }
}
