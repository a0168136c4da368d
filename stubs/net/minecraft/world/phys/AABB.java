// Stand-in for Minecraft's AABB (net.minecraft.world.phys): an immutable axis-aligned box.
package net.minecraft.world.phys;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class AABB {
    private static final double EPSILON = 1.0E-7;
    public final double minX;
    public final double minY;
    public final double minZ;
    public final double maxX;
    public final double maxY;
    public final double maxZ;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2);
        minY = Math.min(y1, y2);
        minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2);
        maxY = Math.max(y1, y2);
        maxZ = Math.max(z1, z2);
    }

    public AABB(BlockPos pos) {
        this(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1);
    }

    public AABB(Vec3 a, Vec3 b) {
        this(a.x, a.y, a.z, b.x, b.y, b.z);
    }

    public double min(Direction.Axis axis) { return axis.choose(minX, minY, minZ); }
    public double max(Direction.Axis axis) { return axis.choose(maxX, maxY, maxZ); }

    public AABB contract(double x, double y, double z) {
        double x0 = minX, y0 = minY, z0 = minZ, x1 = maxX, y1 = maxY, z1 = maxZ;
        if (x < 0) x0 -= x; else if (x > 0) x1 -= x;
        if (y < 0) y0 -= y; else if (y > 0) y1 -= y;
        if (z < 0) z0 -= z; else if (z > 0) z1 -= z;
        return new AABB(x0, y0, z0, x1, y1, z1);
    }

    public AABB expandTowards(Vec3 v) {
        return expandTowards(v.x, v.y, v.z);
    }

    public AABB expandTowards(double x, double y, double z) {
        double x0 = minX, y0 = minY, z0 = minZ, x1 = maxX, y1 = maxY, z1 = maxZ;
        if (x < 0) x0 += x; else if (x > 0) x1 += x;
        if (y < 0) y0 += y; else if (y > 0) y1 += y;
        if (z < 0) z0 += z; else if (z > 0) z1 += z;
        return new AABB(x0, y0, z0, x1, y1, z1);
    }

    public AABB inflate(double x, double y, double z) {
        return new AABB(minX - x, minY - y, minZ - z, maxX + x, maxY + y, maxZ + z);
    }

    public AABB inflate(double v) {
        return inflate(v, v, v);
    }

    public AABB deflate(double x, double y, double z) {
        return inflate(-x, -y, -z);
    }

    public AABB deflate(double v) {
        return inflate(-v);
    }

    public AABB intersect(AABB o) {
        return new AABB(Math.max(minX, o.minX), Math.max(minY, o.minY), Math.max(minZ, o.minZ),
                Math.min(maxX, o.maxX), Math.min(maxY, o.maxY), Math.min(maxZ, o.maxZ));
    }

    public AABB minmax(AABB o) {
        return new AABB(Math.min(minX, o.minX), Math.min(minY, o.minY), Math.min(minZ, o.minZ),
                Math.max(maxX, o.maxX), Math.max(maxY, o.maxY), Math.max(maxZ, o.maxZ));
    }

    public AABB move(double x, double y, double z) {
        return new AABB(minX + x, minY + y, minZ + z, maxX + x, maxY + y, maxZ + z);
    }

    public AABB move(BlockPos pos) {
        return move(pos.getX(), pos.getY(), pos.getZ());
    }

    public AABB move(Vec3 v) {
        return move(v.x, v.y, v.z);
    }

    public boolean intersects(AABB o) {
        return intersects(o.minX, o.minY, o.minZ, o.maxX, o.maxY, o.maxZ);
    }

    public boolean intersects(double x0, double y0, double z0, double x1, double y1, double z1) {
        return minX < x1 && maxX > x0 && minY < y1 && maxY > y0 && minZ < z1 && maxZ > z0;
    }

    public boolean intersects(Vec3 a, Vec3 b) {
        return intersects(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.min(a.z, b.z), Math.max(a.x, b.x), Math.max(a.y, b.y), Math.max(a.z, b.z));
    }

    public boolean contains(Vec3 v) {
        return contains(v.x, v.y, v.z);
    }

    public boolean contains(double x, double y, double z) {
        return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ;
    }

    public Vec3 getCenter() {
        return new Vec3((minX + maxX) / 2, (minY + maxY) / 2, (minZ + maxZ) / 2);
    }

    public double distanceToSqr(Vec3 v) {
        double dx = Math.max(Math.max(minX - v.x, v.x - maxX), 0.0);
        double dy = Math.max(Math.max(minY - v.y, v.y - maxY), 0.0);
        double dz = Math.max(Math.max(minZ - v.z, v.z - maxZ), 0.0);
        return dx * dx + dy * dy + dz * dz;
    }

    /** The point where the segment from -> to first enters this box (slab method), if it does. */
    public Optional<Vec3> clip(Vec3 from, Vec3 to) {
        // If from lies inside the box, every a is at most 0, so t0 stays 0 and the start point
        // itself is returned; Minecraft's clip gives an empty result when the segment starts
        // inside the box.
        double t0 = 0.0, t1 = 1.0;
        double[] start = {from.x, from.y, from.z};
        double[] delta = {to.x - from.x, to.y - from.y, to.z - from.z};
        double[] lo = {minX, minY, minZ};
        double[] hi = {maxX, maxY, maxZ};
        for (int i = 0; i < 3; i++) {
            if (Math.abs(delta[i]) < EPSILON) {
                if (start[i] < lo[i] || start[i] > hi[i]) return Optional.empty();
                continue;
            }
            double a = (lo[i] - start[i]) / delta[i];
            double b = (hi[i] - start[i]) / delta[i];
            if (a > b) {
                double t = a;
                a = b;
                b = t;
            }
            t0 = Math.max(t0, a);
            t1 = Math.min(t1, b);
            if (t0 > t1) return Optional.empty();
        }
        return Optional.of(from.add(delta[0] * t0, delta[1] * t0, delta[2] * t0));
    }

    public static BlockHitResult clip(Iterable<AABB> boxes, Vec3 from, Vec3 to, BlockPos pos) {
        BlockHitResult best = null;
        double bestDist = Double.MAX_VALUE;
        for (AABB box : boxes) {
            AABB moved = box.move(pos);
            Optional<Vec3> hit = moved.clip(from, to);
            if (hit.isPresent() && hit.get().distanceToSqr(from) < bestDist) {
                bestDist = hit.get().distanceToSqr(from);
                best = new BlockHitResult(hit.get(), moved.faceOf(hit.get()), pos, false);
            }
        }
        return best;
    }

    /**
     * The face is the one nearest the hit point, not the face the ray entered through as in
     * Minecraft, so near an edge or for a start inside the box it can differ; ties go to the
     * earlier entry, WEST first.
     */
    private Direction faceOf(Vec3 p) {
        double[] d = {Math.abs(p.x - minX), Math.abs(p.x - maxX), Math.abs(p.y - minY), Math.abs(p.y - maxY), Math.abs(p.z - minZ), Math.abs(p.z - maxZ)};
        Direction[] faces = {Direction.WEST, Direction.EAST, Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH};
        int best = 0;
        for (int i = 1; i < 6; i++) if (d[i] < d[best]) best = i;
        return faces[best];
    }

    @Override public boolean equals(Object other) {
        return this == other || other instanceof AABB b && Double.compare(b.minX, minX) == 0 && Double.compare(b.minY, minY) == 0
                && Double.compare(b.minZ, minZ) == 0 && Double.compare(b.maxX, maxX) == 0 && Double.compare(b.maxY, maxY) == 0
                && Double.compare(b.maxZ, maxZ) == 0;
    }

    @Override public int hashCode() {
        return java.util.Objects.hash(minX, minY, minZ, maxX, maxY, maxZ);
    }

    @Override public String toString() {
        return "AABB[" + minX + ", " + minY + ", " + minZ + "] -> [" + maxX + ", " + maxY + ", " + maxZ + "]";
    }
}
