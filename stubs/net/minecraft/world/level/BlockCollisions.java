// Stand-in for Minecraft's BlockCollisions: iterates the block collision shapes that intersect an area.
package net.minecraft.world.level;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.BiFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockCollisions<T> implements Iterator<T> {
    private final CollisionGetter level;
    private final AABB box;
    private final CollisionContext context;
    private final boolean onlySuffocatingBlocks;
    private final BiFunction<BlockPos.MutableBlockPos, VoxelShape, T> result;
    private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
    private final int minX, minY, minZ, maxX, maxY, maxZ;
    private int x, y, z;
    private T next;

    public BlockCollisions(CollisionGetter level, Entity entity, AABB box, boolean onlySuffocatingBlocks,
                           BiFunction<BlockPos.MutableBlockPos, VoxelShape, T> result) {
        this.level = level;
        this.box = box;
        this.context = entity == null ? CollisionContext.empty() : CollisionContext.of(entity);
        this.onlySuffocatingBlocks = onlySuffocatingBlocks;
        this.result = result;
        minX = (int) Math.floor(box.minX - 1.0E-7) - 1;
        minY = (int) Math.floor(box.minY - 1.0E-7) - 1;
        minZ = (int) Math.floor(box.minZ - 1.0E-7) - 1;
        maxX = (int) Math.floor(box.maxX + 1.0E-7) + 1;
        maxY = (int) Math.floor(box.maxY + 1.0E-7) + 1;
        maxZ = (int) Math.floor(box.maxZ + 1.0E-7) + 1;
        x = minX;
        y = minY;
        z = minZ;
    }

    private T computeNext() {
        while (y <= maxY) {
            pos.set(x, y, z);
            advance();
            // Reads every cell, loaded or not; Minecraft skips unloaded chunks, and outer-shell
            // cells unless the block there has a large collision shape.
            BlockState state = level.getBlockState(pos);
            // Filters with isSolid, where Minecraft's BlockCollisions tests the state's
            // isSuffocating.
            if (onlySuffocatingBlocks && !state.isSolid()) continue;
            VoxelShape shape = state.getCollisionShape(level, pos, context);
            if (shape.isEmpty()) continue;
            VoxelShape moved = shape.move(pos.getX(), pos.getY(), pos.getZ());
            for (AABB part : moved.toAabbs()) {
                if (part.intersects(box)) return result.apply(pos, moved);
            }
        }
        return null;
    }

    private void advance() {
        if (++x > maxX) {
            x = minX;
            if (++z > maxZ) {
                z = minZ;
                y++;
            }
        }
    }

    @Override
    public boolean hasNext() {
        if (next == null) next = computeNext();
        return next != null;
    }

    @Override
    public T next() {
        if (!hasNext()) throw new NoSuchElementException();
        T value = next;
        next = null;
        return value;
    }
}
