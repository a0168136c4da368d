/*
 * Maps a television's facing, mount, pitch and yaw onto geometry relative to its anchor block.
 * transform carries a point of the 3-wide, 2-tall, 3/16-deep model through pitch, yaw and facing
 * rotations, using centerZ, pivotY and verticalOffset as pivots and lift. build samples transform
 * over model slices to collect per-cell collision boxes, cells caches them per pose in a shared
 * concurrent map, and bounds unions those cells around a world position.
 */
package dev.peltatec.mobilenetworksiot.television;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Computes television pivots, collision shapes, bounds, and occupied cells for every pose. */
@DiagnosticsInstrumented
public final class TelevisionGeometry {

    /**
     * Keyed only by the four pose properties, so other block state properties never change the
     * cached shapes.
     */
    private static final Map<Key, Map<BlockPos, VoxelShape>> CACHE = new ConcurrentHashMap<>();

    private TelevisionGeometry() {
        // Static utility class.
    }

    /**
     * Horizontal mounts put the 3/16-deep panel against the block face with its midplane at 3/32;
     * floor and ceiling mounts centre it at 0.5.
     */
    public static double centerZ(final BlockState state) {
        return state.getValue(TelevisionBlock.MOUNT).getAxis().isHorizontal() ? 3.0D / 32.0D : 0.5D;
    }

    public static double verticalOffset(final BlockState state) {
        final var mount = state.getValue(TelevisionBlock.MOUNT);
        final int pitch = state.getValue(TelevisionBlock.PITCH);
        // Each pitch step is 45°, so PITCH 1 gives no clearance and PITCH 2 gives 0.7071 × 3/32 ≈
        // 0.066, the height the tilted half-depth reaches; ceiling mounts also drop one block.
        final double clearance = Math.abs(Math.sin(Math.toRadians((pitch - 1) * 45.0D))) * 3.0D / 32.0D;
        return mount == Direction.DOWN ? -1.0D - clearance : mount == Direction.UP ? clearance : 0.0D;
    }

    /**
     * Ceiling mounts pivot about the model's top edge at y = 2, other mounts about its bottom
     * edge.
     */
    public static double pivotY(final BlockState state) {
        return state.getValue(TelevisionBlock.MOUNT) == Direction.DOWN ? 2.0D : 0.0D;
    }

    /** Transforms one local model point into world coordinates relative to the anchor block. */
    public static Vec3 transform(final BlockState state, double x, double y, double z) {
        final double centerZ = centerZ(state);
        final double pivotY = pivotY(state);
        // PITCH 1 and YAW 1 are neutral; pitch turns in the y–z plane about the pivot, then yaw
        // turns about x = 1.5 using the pitched depth.
        final double pitch = Math.toRadians((state.getValue(TelevisionBlock.PITCH) - 1) * 45.0D);
        x -= 1.5D;
        y -= pivotY;
        z -= centerZ;
        final double pitchedY = y * Math.cos(pitch) - z * Math.sin(pitch);
        final double pitchedZ = y * Math.sin(pitch) + z * Math.cos(pitch);
        final double yaw = Math.toRadians(-(state.getValue(TelevisionBlock.YAW) - 1) * 45.0D);
        final double yawedX = x * Math.cos(yaw) + pitchedZ * Math.sin(yaw) + 1.5D;
        final double yawedZ = -x * Math.sin(yaw) + pitchedZ * Math.cos(yaw) + centerZ;
        // Facing turns the result about the anchor block's centre (SOUTH, at 0°, leaves it
        // unchanged); height takes only the pitched y plus pivot and lift, so yaw and facing never
        // change it.
        final double rotation = Math.toRadians(-state.getValue(TelevisionBlock.FACING).toYRot());
        final double worldX = yawedX - 0.5D;
        final double worldZ = yawedZ - 0.5D;
        return new Vec3(
                worldX * Math.cos(rotation) + worldZ * Math.sin(rotation) + 0.5D,
                pitchedY + pivotY + verticalOffset(state),
                -worldX * Math.sin(rotation) + worldZ * Math.cos(rotation) + 0.5D);
    }

    /** Occupied cells and their voxel shapes for the requested state, cached per pose. */
    public static Map<BlockPos, VoxelShape> cells(final BlockState state) {
        final var key = new Key(
                state.getValue(TelevisionBlock.FACING),
                state.getValue(TelevisionBlock.MOUNT),
                state.getValue(TelevisionBlock.PITCH),
                state.getValue(TelevisionBlock.YAW));
        // The first state seen for a pose builds the entry, and later calls with the same four
        // properties share that unmodifiable map.
        return CACHE.computeIfAbsent(key, ignored -> build(state));
    }

    private static Map<BlockPos, VoxelShape> build(final BlockState state) {
        final var byCell = new HashMap<BlockPos, VoxelShape>();
        // The neutral pose is one axis-aligned box, so a single bound is exact; rotated poses use
        // 12×8 slices so each slice's box hugs the tilted panel.
        final boolean animated = state.getValue(TelevisionBlock.PITCH) != 1 || state.getValue(TelevisionBlock.YAW) != 1;
        final int horizontalSlices = animated ? 12 : 1;
        final int verticalSlices = animated ? 8 : 1;
        final double centerZ = centerZ(state);
        for (int x = 0; x < horizontalSlices; x++) {
            for (int y = 0; y < verticalSlices; y++) {
                final double x0 = 3.0D * x / horizontalSlices;
                final double x1 = 3.0D * (x + 1) / horizontalSlices;
                final double y0 = 2.0D * y / verticalSlices;
                final double y1 = 2.0D * (y + 1) / verticalSlices;
                // Bounds the slice's eight transformed corners, which hold the hull of the rotated
                // slice.
                AABB localBounds = null;
                for (final double modelX : new double[] {x0, x1}) {
                    for (final double modelY : new double[] {y0, y1}) {
                        for (final double modelZ : new double[] {
                                centerZ - 3.0D / 32.0D,
                                centerZ + 3.0D / 32.0D}) {
                            final Vec3 point = transform(state, modelX, modelY, modelZ);
                            final AABB corner = new AABB(point, point);
                            localBounds = localBounds == null ? corner : localBounds.minmax(corner);
                        }
                    }
                }
                // The 1e-7 nudges keep a bound lying on a block face out of the next cell: facing
                // SOUTH, horizontal mount and neutral pose give x 0 to 3, ceil(3 − 1e-7) = 3, so
                // cells x 0–2, y 0–1, z 0: six cells.
                for (int cellX = (int) Math.floor(localBounds.minX + 0.0000001D);
                        cellX < Math.ceil(localBounds.maxX - 0.0000001D); cellX++) {
                    for (int cellY = (int) Math.floor(localBounds.minY + 0.0000001D);
                            cellY < Math.ceil(localBounds.maxY - 0.0000001D); cellY++) {
                        for (int cellZ = (int) Math.floor(localBounds.minZ + 0.0000001D);
                                cellZ < Math.ceil(localBounds.maxZ - 0.0000001D); cellZ++) {
                            final var pos = new BlockPos(cellX, cellY, cellZ);
                            // Clips the slice to this cell, shifts it into the cell's 0–1 space
                            // and unions it with earlier slices there.
                            final AABB localClip = localBounds.intersect(new AABB(pos)).move(-cellX, -cellY, -cellZ);
                            byCell.merge(pos, Shapes.create(localClip), Shapes::or);
                        }
                    }
                }
            }
        }
        byCell.replaceAll((ignored, shape) -> shape.optimize());
        return Map.copyOf(byCell);
    }

    /** Bounds covering the given position and every occupied cell around it. */
    public static AABB bounds(final BlockState state, final BlockPos pos) {
        // Cell keys are offsets from the anchor; starting from the anchor's block keeps it inside
        // the result.
        var bounds = new AABB(pos);
        for (final BlockPos cell : cells(state).keySet()) {
            bounds = bounds.minmax(new AABB(pos.offset(cell)));
        }
        return bounds;
    }

    /** Cache key for a television pose. */
    private record Key(Direction facing, Direction mount, int pitch, int yaw) {
    }
}
