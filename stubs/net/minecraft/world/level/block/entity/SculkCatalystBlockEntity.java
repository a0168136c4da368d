// Stand-in for Minecraft's SculkCatalystBlockEntity (net.minecraft.world.level.block.entity): a sculk catalyst.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Keeps no spread cursors, unlike Minecraft's catalyst, which saves them under cursors.
 */
public class SculkCatalystBlockEntity extends BlockEntity {

    public SculkCatalystBlockEntity(BlockPos pos, BlockState state) { this(BlockEntityType.SCULK_CATALYST, pos, state); }

    protected SculkCatalystBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }
}
