// Stand-in for Minecraft's BlockGetter: read access to block states, fluids and block entities, plus ray clipping through block shapes.
package net.minecraft.world.level;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface BlockGetter extends LevelHeightAccessor {
    BlockEntity getBlockEntity(BlockPos pos);

    BlockState getBlockState(BlockPos pos);

    FluidState getFluidState(BlockPos pos);

    @SuppressWarnings("unchecked")
    default <T extends BlockEntity> Optional<T> getBlockEntity(BlockPos pos, BlockEntityType<T> type) {
        BlockEntity entity = getBlockEntity(pos);
        return entity != null && entity.getType() == type ? Optional.of((T) entity) : Optional.empty();
    }

    default int getLightEmission(BlockPos pos) { return getBlockState(pos).getLightEmission(); }

    default BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        Vec3 d = to.subtract(from);
        Vec3 back = from.subtract(to);
        BlockHitResult miss = BlockHitResult.miss(to, Direction.getNearest(back.x, back.y, back.z), BlockPos.containing(to));
        if (d.lengthSqr() < 1.0E-14) return miss;
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int sx = (int) Math.signum(d.x), sy = (int) Math.signum(d.y), sz = (int) Math.signum(d.z);
        double dx = sx == 0 ? Double.MAX_VALUE : Math.abs(1 / d.x);
        double dy = sy == 0 ? Double.MAX_VALUE : Math.abs(1 / d.y);
        double dz = sz == 0 ? Double.MAX_VALUE : Math.abs(1 / d.z);
        double tx = sx > 0 ? (x + 1 - from.x) * dx : sx < 0 ? (from.x - x) * dx : Double.MAX_VALUE;
        double ty = sy > 0 ? (y + 1 - from.y) * dy : sy < 0 ? (from.y - y) * dy : Double.MAX_VALUE;
        double tz = sz > 0 ? (z + 1 - from.z) * dz : sz < 0 ? (from.z - z) * dz : Double.MAX_VALUE;
        while (true) {
            BlockHitResult hit = clipOne(context, new BlockPos(x, y, z), from, to);
            if (hit != null) return hit;
            if (tx > 1 && ty > 1 && tz > 1) return miss;
            if (tx <= ty && tx <= tz) { x += sx; tx += dx; }
            else if (ty <= tz) { y += sy; ty += dy; }
            else { z += sz; tz += dz; }
        }
    }

    private BlockHitResult clipOne(ClipContext context, BlockPos pos, Vec3 from, Vec3 to) {
        BlockState state = getBlockState(pos);
        VoxelShape shape = context.getBlockShape(state, this, pos);
        BlockHitResult blockHit = clipWithInteractionOverride(from, to, pos, shape, state);
        FluidState fluid = getFluidState(pos);
        VoxelShape fluidShape = context.getFluidShape(fluid, this, pos);
        BlockHitResult fluidHit = fluidShape.clip(from, to, pos);
        if (blockHit == null) return fluidHit;
        if (fluidHit == null) return blockHit;
        return from.distanceToSqr(blockHit.getLocation()) <= from.distanceToSqr(fluidHit.getLocation()) ? blockHit : fluidHit;
    }

    default BlockHitResult clipWithInteractionOverride(Vec3 from, Vec3 to, BlockPos pos, VoxelShape shape, BlockState state) {
        // Only clips the given shape; Minecraft also clips the state's interaction shape and, when
        // that hit is closer, takes its face direction.
        return shape.clip(from, to, pos);
    }
}
