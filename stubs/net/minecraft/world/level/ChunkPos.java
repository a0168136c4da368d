// Stand-in for Minecraft's ChunkPos: a 16x16 column position with its packed long form and block bounds.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;

public class ChunkPos {
    public static final ChunkPos ZERO = new ChunkPos(0, 0);
    public static final long INVALID_CHUNK_POS = asLong(1875066, 1875066);
    public final int x;
    public final int z;

    public ChunkPos(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public ChunkPos(BlockPos pos) { this(SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ())); }

    public ChunkPos(long packed) { this((int) packed, (int) (packed >> 32)); }

    public static ChunkPos minFromRegion(int x, int z) { return new ChunkPos(x << 5, z << 5); }

    public static ChunkPos maxFromRegion(int x, int z) { return new ChunkPos((x << 5) + 31, (z << 5) + 31); }

    public long toLong() { return asLong(x, z); }

    public static long asLong(int x, int z) { return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32; }

    public static long asLong(BlockPos pos) { return asLong(pos.getX() >> 4, pos.getZ() >> 4); }

    public static int getX(long packed) { return (int) (packed & 0xFFFFFFFFL); }

    public static int getZ(long packed) { return (int) (packed >>> 32 & 0xFFFFFFFFL); }

    public int getMiddleBlockX() { return getBlockX(8); }

    public int getMiddleBlockZ() { return getBlockZ(8); }

    public int getMinBlockX() { return x << 4; }

    public int getMinBlockZ() { return z << 4; }

    public int getMaxBlockX() { return getBlockX(15); }

    public int getMaxBlockZ() { return getBlockZ(15); }

    public int getRegionX() { return x >> 5; }

    public int getRegionZ() { return z >> 5; }

    public int getRegionLocalX() { return x & 31; }

    public int getRegionLocalZ() { return z & 31; }

    public BlockPos getBlockAt(int x, int y, int z) { return new BlockPos(getBlockX(x), y, getBlockZ(z)); }

    public int getBlockX(int offset) { return (x << 4) + offset; }

    public int getBlockZ(int offset) { return (z << 4) + offset; }

    public BlockPos getMiddleBlockPosition(int y) { return new BlockPos(getMiddleBlockX(), y, getMiddleBlockZ()); }

    public BlockPos getWorldPosition() { return new BlockPos(getMinBlockX(), 0, getMinBlockZ()); }

    public int getChessboardDistance(ChunkPos other) { return Math.max(Math.abs(x - other.x), Math.abs(z - other.z)); }

    public int distanceSquared(ChunkPos other) {
        int dx = x - other.x;
        int dz = z - other.z;
        return dx * dx + dz * dz;
    }

    @Override
    public int hashCode() { return 1664525 * x + 1013904223 ^ 1664525 * (z ^ -559038737) + 1013904223; }

    @Override
    public boolean equals(Object o) { return this == o || o instanceof ChunkPos c && x == c.x && z == c.z; }

    @Override
    public String toString() { return "[" + x + ", " + z + "]"; }
}
