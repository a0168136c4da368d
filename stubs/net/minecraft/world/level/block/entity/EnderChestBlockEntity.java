// Stand-in for Minecraft's EnderChestBlockEntity (net.minecraft.world.level.block.entity): an ender chest (its items live in the player, not here).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public class EnderChestBlockEntity extends BlockEntity {

    public EnderChestBlockEntity(BlockPos pos, BlockState state) { this(BlockEntityType.ENDER_CHEST, pos, state); }

    protected EnderChestBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }
}
