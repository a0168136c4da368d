// Stand-in for Minecraft's BlockPattern: a 3D grid of block predicates matched at a position in any orientation
// (forwards x up directions); find returns the first match covering the position.
package net.minecraft.world.level.block.state.pattern;

import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelReader;

public class BlockPattern {
    private final Predicate<BlockInWorld>[][][] pattern;
    private final int depth;
    private final int height;
    private final int width;

    public BlockPattern(Predicate<BlockInWorld>[][][] pattern) {
        this.pattern = pattern;
        this.depth = pattern.length;
        this.height = pattern[0].length;
        this.width = pattern[0][0].length;
    }

    public int getDepth() { return depth; }

    public int getHeight() { return height; }

    public int getWidth() { return width; }

    /** Checks the whole pattern with its (0,0,0) corner at frontTopLeft, or null. */
    public BlockPatternMatch matches(LevelReader level, BlockPos frontTopLeft, Direction forwards, Direction up) {
        for (int x = 0; x < width; x++) for (int y = 0; y < height; y++) for (int z = 0; z < depth; z++) {
            BlockInWorld block = new BlockInWorld(level, translateAndRotate(frontTopLeft, forwards, up, x, y, z), false);
            if (!pattern[z][y][x].test(block)) return null;
        }
        return new BlockPatternMatch(frontTopLeft, forwards, up, level, width, height, depth);
    }

    public BlockPatternMatch find(LevelReader level, BlockPos pos) {
        int size = Math.max(Math.max(width, height), depth);
        for (BlockPos corner : BlockPos.betweenClosed(pos, pos.offset(size - 1, size - 1, size - 1))) {
            for (Direction forwards : Direction.values()) for (Direction up : Direction.values()) {
                if (up == forwards || up == forwards.getOpposite()) continue;
                // Each matches call rereads every block through new BlockInWorld objects;
                // Minecraft's find shares one cache of them across all corners and orientations.
                BlockPatternMatch match = matches(level, corner, forwards, up);
                if (match != null) return match;
            }
        }
        return null;
    }

    /** Maps pattern coordinates (x: across, y: down, z: depth) to a world position from the front top left corner. */
    protected static BlockPos translateAndRotate(BlockPos origin, Direction forwards, Direction up, int x, int y, int z) {
        if (forwards == up || forwards == up.getOpposite()) throw new IllegalArgumentException("Invalid forwards & up combination");
        int fx = forwards.getStepX(), fy = forwards.getStepY(), fz = forwards.getStepZ();
        int ux = up.getStepX(), uy = up.getStepY(), uz = up.getStepZ();
        int rx = uy * fz - uz * fy, ry = uz * fx - ux * fz, rz = ux * fy - uy * fx;
        return origin.offset(ux * -y + rx * x + fx * z, uy * -y + ry * x + fy * z, uz * -y + rz * x + fz * z);
    }

    public static class BlockPatternMatch {
        private final BlockPos frontTopLeft;
        private final Direction forwards;
        private final Direction up;
        private final LevelReader level;
        private final int width;
        private final int height;
        private final int depth;

        public BlockPatternMatch(BlockPos frontTopLeft, Direction forwards, Direction up, LevelReader level, int width, int height, int depth) {
            this.frontTopLeft = frontTopLeft;
            this.forwards = forwards;
            this.up = up;
            this.level = level;
            this.width = width;
            this.height = height;
            this.depth = depth;
        }

        public int getWidth() { return width; }

        public int getHeight() { return height; }

        public int getDepth() { return depth; }

        public BlockInWorld getBlock(int x, int y, int z) {
            return new BlockInWorld(level, translateAndRotate(frontTopLeft, forwards, up, x, y, z), false);
        }
    }
}
