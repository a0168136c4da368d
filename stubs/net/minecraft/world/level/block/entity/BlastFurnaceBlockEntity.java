// Stand-in for Minecraft's BlastFurnaceBlockEntity (net.minecraft.world.level.block.entity): the blast furnace.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Unlike Minecraft, no blasting recipes and no halved fuel burn time apply here.
 */
public class BlastFurnaceBlockEntity extends AbstractFurnaceBlockEntity {
    public BlastFurnaceBlockEntity(BlockPos pos, BlockState state) { this(BlockEntityType.BLAST_FURNACE, pos, state); }

    protected BlastFurnaceBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    @Override
    protected Component getDefaultName() { return Component.translatable("container.blast_furnace"); }
}
