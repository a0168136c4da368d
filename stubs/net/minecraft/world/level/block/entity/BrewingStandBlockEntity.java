// Stand-in for Minecraft's BrewingStandBlockEntity (net.minecraft.world.level.block.entity): a 5-slot brewing stand inventory.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Unlike Minecraft, no brewing, fuel or brew time is handled or saved.
 */
public class BrewingStandBlockEntity extends BaseContainerBlockEntity {
    public BrewingStandBlockEntity(BlockPos pos, BlockState state) { this(BlockEntityType.BREWING_STAND, pos, state); }

    protected BrewingStandBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state, 5); }

    @Override
    protected Component getDefaultName() { return Component.translatable("container.brewing"); }
}
