// Stand-in for Minecraft's BellBlockEntity (net.minecraft.world.level.block.entity): a bell.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Unlike Minecraft's bell, this stub never rings or shakes.
 */
public class BellBlockEntity extends BlockEntity {

    public BellBlockEntity(BlockPos pos, BlockState state) { this(BlockEntityType.BELL, pos, state); }

    protected BellBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }
}
