// Stand-in for Minecraft's LevelReader: block reads plus chunk presence, build height and light/sky queries.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.dimension.DimensionType;

public interface LevelReader extends BlockAndTintGetter, CollisionGetter {
    ChunkAccess getChunk(int x, int z);

    boolean hasChunk(int x, int z);

    boolean isClientSide();

    DimensionType dimensionType();

    RegistryAccess registryAccess();

    Holder<Biome> getBiome(BlockPos pos);

    default ChunkAccess getChunk(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    default boolean hasChunkAt(BlockPos pos) { return hasChunkAt(pos.getX(), pos.getZ()); }

    default boolean hasChunkAt(int x, int z) { return hasChunk(x >> 4, z >> 4); }

    default boolean hasChunksAt(BlockPos from, BlockPos to) {
        return hasChunksAt(from.getX(), from.getY(), from.getZ(), to.getX(), to.getY(), to.getZ());
    }

    default boolean hasChunksAt(int x1, int y1, int z1, int x2, int y2, int z2) {
        if (y2 < getMinBuildHeight() || y1 >= getMaxBuildHeight()) return false;
        for (int x = x1 >> 4; x <= x2 >> 4; x++) for (int z = z1 >> 4; z <= z2 >> 4; z++) if (!hasChunk(x, z)) return false;
        return true;
    }

    @Deprecated
    default boolean isLoaded(BlockPos pos) { return hasChunkAt(pos); }
}
