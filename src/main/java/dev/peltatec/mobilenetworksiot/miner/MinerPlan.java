/*
 * Turns a job tag into block positions for mining. The mode is read from the tag: flatten lifts
 * the corners "a" and "b" to a ten-block slab above "layer", tunnel builds a three-wide, two-high
 * bore from "origin", and any other mode uses the corners as they are. bounds gives the enclosing
 * box, and target maps a step index, by default the tag's "cursor", to the block for that step.
 * volume sizes a corner-defined box, and spiral is a top-down, ring-by-ring ordering of one.
 */
package dev.peltatec.mobilenetworksiot.miner;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.AABB;

@DiagnosticsInstrumented
public final class MinerPlan {
    private MinerPlan() {}

    public static AABB bounds(CompoundTag tag) {
        BlockPos first = BlockPos.of(tag.getLong("a"));
        BlockPos second = BlockPos.of(tag.getLong("b"));
        if (tag.getString("mode").equals("flatten")) {
            first = new BlockPos(first.getX(), tag.getInt("layer") + 1, first.getZ());
            second = new BlockPos(second.getX(), tag.getInt("layer") + 10, second.getZ());
        } else if (tag.getString("mode").equals("tunnel")) {
            BlockPos origin = BlockPos.of(tag.getLong("origin"));
            Direction direction = Direction.from3DDataValue(tag.getInt("direction"));
            Direction side = direction.getClockWise();
            first = origin.relative(direction).relative(side, -1);
            second = origin.relative(direction, tag.getInt("length")).relative(side).above();
        }
        // Block coordinates are inclusive corners, so each maximum gets +1 to make the box cover
        // the far blocks.
        return new AABB(Math.min(first.getX(), second.getX()), Math.min(first.getY(), second.getY()), Math.min(first.getZ(), second.getZ()),
                Math.max(first.getX(), second.getX()) + 1, Math.max(first.getY(), second.getY()) + 1, Math.max(first.getZ(), second.getZ()) + 1);
    }

    public static long volume(BlockPos first, BlockPos second) {
        // Casting to long before subtracting and multiplying keeps wide boxes from overflowing
        // int.
        return (Math.abs((long) first.getX() - second.getX()) + 1) * (Math.abs((long) first.getY() - second.getY()) + 1)
                * (Math.abs((long) first.getZ() - second.getZ()) + 1);
    }

    // Walks each layer from the top down, circling each ring of the layer inward
    public static BlockPos spiral(BlockPos first, BlockPos second, long index) {
        int x = Math.min(first.getX(), second.getX());
        int z = Math.min(first.getZ(), second.getZ());
        int w = Math.abs(first.getX() - second.getX()) + 1;
        int h = Math.abs(first.getZ() - second.getZ()) + 1;
        long layer = (long) w * h;
        // Whole layers are consumed from the top, so index w*h is the first block one level below
        // the highest Y.
        int y = Math.max(first.getY(), second.getY()) - (int) (index / layer);
        long i = index % layer;
        while (w > 0 && h > 0) {
            if (h == 1) return new BlockPos(x + (int) i, y, z);
            if (w == 1) return new BlockPos(x, y, z + (int) i);
            long perimeter = 2L * w + 2L * h - 4;
            // An offset past this ring skips to the next ring inward, two blocks narrower and two
            // shorter.
            if (i >= perimeter) {
                i -= perimeter;
                x++;
                z++;
                w -= 2;
                h -= 2;
                continue;
            }
            // A ring runs along the near row, down the far column, back along the far row, then up
            // the near column. In a 3x3 layer, offset 5 lands at (x+1, z+2) on the far row, and
            // offset 8 reaches the single centre block.
            if (i < w) return new BlockPos(x + (int) i, y, z);
            i -= w;
            if (i < h - 1) return new BlockPos(x + w - 1, y, z + 1 + (int) i);
            i -= h - 1;
            if (i < w - 1) return new BlockPos(x + w - 2 - (int) i, y, z + h - 1);
            i -= w - 1;
            return new BlockPos(x, y, z + h - 2 - (int) i);
        }
        // Reached only when the rings shrink to nothing before the offset is used up.
        throw new IllegalArgumentException("Invalid spiral index");
    }

    public static BlockPos target(CompoundTag tag) {
        return target(tag, tag.getLong("cursor"));
    }

    public static BlockPos target(CompoundTag tag, long index) {
        String mode = tag.getString("mode");
        if (mode.equals("tunnel")) {
            // Tunnel cross-section is three blocks wide and two high
            int length = tag.getInt("length");
            // Six blocks per forward step, so the tunnel ends after length*6 indices and returns
            // null.
            if (index >= length * 6L) return null;
            BlockPos origin = BlockPos.of(tag.getLong("origin"));
            Direction forward = Direction.from3DDataValue(tag.getInt("direction"));
            Direction side = forward.getClockWise();
            // Index 7 gives forward step 2, lateral offset 0 (centre) and height 0. Lateral runs
            // -1..1 and height is 0 for index%6 below 3 and 1 otherwise.
            return origin.relative(forward, (int) (index / 6) + 1).relative(side, (int) (index % 3) - 1).above((int) (index % 6) / 3);
        }
        BlockPos first = BlockPos.of(tag.getLong("a"));
        BlockPos second = BlockPos.of(tag.getLong("b"));
        if (mode.equals("flatten")) {
            int y = tag.getInt("layer");
            // Same ten-block slab above "layer" as bounds, so targets stay inside that box.
            first = new BlockPos(first.getX(), y + 1, first.getZ());
            second = new BlockPos(second.getX(), y + 10, second.getZ());
        }
        // Tags without a "strategy" entry fall back to "spiral".
        return MiningStrategies.target(first, second, index, tag.contains("strategy") ? tag.getString("strategy") : "spiral");
    }
}
