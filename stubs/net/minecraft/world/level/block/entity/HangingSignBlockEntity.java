// Stand-in for Minecraft's HangingSignBlockEntity: a sign of the hanging-sign type.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class HangingSignBlockEntity extends SignBlockEntity {
    public HangingSignBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.HANGING_SIGN, pos, state); }
}
