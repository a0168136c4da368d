// Stand-in for Minecraft's WritableLevelData: level data with writable spawn point (kept as plain fields).
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;

public interface WritableLevelData extends LevelData {
    void setSpawn(BlockPos pos, float angle);

    BlockPos getSpawnPos();

    float getSpawnAngle();
}
