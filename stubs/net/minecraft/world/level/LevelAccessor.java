// Stand-in for Minecraft's LevelAccessor: a level that can be written, has entities, ticks, a server and randomness.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.ticks.LevelTickAccess;
import net.minecraft.world.ticks.ScheduledTick;
import net.minecraft.world.ticks.TickPriority;

public interface LevelAccessor extends LevelReader, EntityGetter {
    boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft);

    default boolean setBlock(BlockPos pos, BlockState state, int flags) { return setBlock(pos, state, flags, 512); }

    boolean removeBlock(BlockPos pos, boolean movedByPiston);

    boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity entity, int recursionLeft);

    default boolean destroyBlock(BlockPos pos, boolean dropBlock) { return destroyBlock(pos, dropBlock, null); }

    default boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity entity) { return destroyBlock(pos, dropBlock, entity, 512); }

    boolean addFreshEntity(Entity entity);

    long dayTime();

    long nextSubTickCount();

    LevelTickAccess<Block> getBlockTicks();

    LevelTickAccess<Fluid> getFluidTicks();

    MinecraftServer getServer();

    RandomSource getRandom();

    default void scheduleTick(BlockPos pos, Block block, int delay, TickPriority priority) {
        getBlockTicks().schedule(new ScheduledTick<>(block, pos.immutable(), getLevelData().getGameTime() + delay, priority, nextSubTickCount()));
    }

    default void scheduleTick(BlockPos pos, Block block, int delay) { scheduleTick(pos, block, delay, TickPriority.NORMAL); }

    default void scheduleTick(BlockPos pos, Fluid fluid, int delay, TickPriority priority) {
        getFluidTicks().schedule(new ScheduledTick<>(fluid, pos.immutable(), getLevelData().getGameTime() + delay, priority, nextSubTickCount()));
    }

    default void scheduleTick(BlockPos pos, Fluid fluid, int delay) { scheduleTick(pos, fluid, delay, TickPriority.NORMAL); }

    LevelData getLevelData();
}
