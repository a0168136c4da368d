// Stand-in for Minecraft's VoxelShape: a block-local shape kept as a union of boxes, with bounds, move and ray clipping.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = Collections.unmodifiableList(new ArrayList<>(boxes)); }

    public List<AABB> toAabbs() { return boxes; }

    public boolean isEmpty() { return boxes.isEmpty(); }

    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB b = boxes.get(0);
        for (AABB a : boxes) b = b.minmax(a);
        return b;
    }

    public double min(Direction.Axis axis) {
        return boxes.isEmpty() ? Double.POSITIVE_INFINITY : boxes.stream().mapToDouble(b -> b.min(axis)).min().getAsDouble();
    }

    public double max(Direction.Axis axis) {
        return boxes.isEmpty() ? Double.NEGATIVE_INFINITY : boxes.stream().mapToDouble(b -> b.max(axis)).max().getAsDouble();
    }

    public VoxelShape move(double x, double y, double z) {
        List<AABB> moved = new ArrayList<>();
        for (AABB b : boxes) moved.add(b.move(x, y, z));
        return new VoxelShape(moved);
    }

    /**
     * Returns this same shape, unlike Minecraft, which builds a new shape with merged boxes.
     */
    public VoxelShape optimize() { return this; }

    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        if (boxes.isEmpty()) return null;
        Vec3 delta = to.subtract(from);
        if (delta.lengthSqr() < 1.0E-7) return null;
        BlockHitResult best = null;
        double bestDist = Double.MAX_VALUE;
        for (AABB box : boxes) {
            AABB world = box.move(pos.getX(), pos.getY(), pos.getZ());
            if (world.contains(from)) {
                return new BlockHitResult(from, Direction.getNearest(delta.x, delta.y, delta.z).getOpposite(), pos, true);
            }
            Optional<Vec3> hit = world.clip(from, to);
            if (hit.isPresent()) {
                double d = hit.get().distanceToSqr(from);
                if (d < bestDist) {
                    bestDist = d;
                    best = new BlockHitResult(hit.get(), face(world, hit.get()), pos, false);
                }
            }
        }
        return best;
    }

    /**
     * Guesses the hit face from which box face the point lies within 1.0E-7 of, testing x, then y,
     * then z, and falls back to SOUTH; Minecraft takes the face from the clip itself.
     */
    private static Direction face(AABB box, Vec3 p) {
        double eps = 1.0E-7;
        if (Math.abs(p.x - box.minX) < eps) return Direction.WEST;
        if (Math.abs(p.x - box.maxX) < eps) return Direction.EAST;
        if (Math.abs(p.y - box.minY) < eps) return Direction.DOWN;
        if (Math.abs(p.y - box.maxY) < eps) return Direction.UP;
        if (Math.abs(p.z - box.minZ) < eps) return Direction.NORTH;
        return Direction.SOUTH;
    }

    @Override
    public String toString() { return "VoxelShape" + boxes; }
}
