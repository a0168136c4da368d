// Stand-in for Minecraft's WorldBorder: a square border by centre and size.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class WorldBorder {
    public static final double MAX_SIZE = 5.999997E7F;
    private double centerX;
    private double centerZ;
    /**
     * The centre stays at 0,0 and the size at MAX_SIZE because this stub has no setters, unlike
     * Minecraft's WorldBorder, which can be moved and resized.
     */
    private double size = MAX_SIZE;

    public boolean isWithinBounds(BlockPos pos) { return isWithinBounds(pos.getX(), pos.getZ(), pos.getX() + 1, pos.getZ() + 1); }

    public boolean isWithinBounds(Vec3 pos) { return isWithinBounds(pos.x, pos.z); }

    public boolean isWithinBounds(ChunkPos pos) { return isWithinBounds(pos.getMinBlockX(), pos.getMinBlockZ(), pos.getMaxBlockX() + 1, pos.getMaxBlockZ() + 1); }

    public boolean isWithinBounds(AABB box) { return isWithinBounds(box.minX, box.minZ, box.maxX, box.maxZ); }

    public boolean isWithinBounds(double x, double z) { return x >= getMinX() && x < getMaxX() && z >= getMinZ() && z < getMaxZ(); }

    public boolean isWithinBounds(double x, double z, double margin) {
        return x >= getMinX() - margin && x < getMaxX() + margin && z >= getMinZ() - margin && z < getMaxZ() + margin;
    }

    private boolean isWithinBounds(double minX, double minZ, double maxX, double maxZ) {
        return maxX > getMinX() && minX < getMaxX() && maxZ > getMinZ() && minZ < getMaxZ();
    }

    public double getMinX() { return Math.max(centerX - size / 2, -MAX_SIZE / 2); }

    public double getMinZ() { return Math.max(centerZ - size / 2, -MAX_SIZE / 2); }

    public double getMaxX() { return Math.min(centerX + size / 2, MAX_SIZE / 2); }

    public double getMaxZ() { return Math.min(centerZ + size / 2, MAX_SIZE / 2); }
}
