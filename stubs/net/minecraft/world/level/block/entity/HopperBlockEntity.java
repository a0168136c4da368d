// Stand-in for Minecraft's HopperBlockEntity (net.minecraft.world.level.block.entity): a 5-slot hopper inventory; getContainerAt finds the container at a position.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;
import java.util.List;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.AABB;

public class HopperBlockEntity extends BaseContainerBlockEntity {
    public HopperBlockEntity(BlockPos pos, BlockState state) { this(BlockEntityType.HOPPER, pos, state); }

    protected HopperBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state, 5); }

    @Override
    protected Component getDefaultName() { return Component.translatable("container.hopper"); }

    /** The container at a position: a container block entity (a double chest as both halves), else a container entity there. */
    public static Container getContainerAt(Level level, BlockPos pos) {
        // Blocks such as the composter that hand out their own container give nothing here, unlike
        // Minecraft, which asks a WorldlyContainerHolder block for it first.
        BlockState state = level.getBlockState(pos);
        BlockEntity entity = level.getBlockEntity(pos);
        if (entity instanceof ChestBlockEntity chest && state.getBlock() instanceof ChestBlock
                && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
            BlockPos otherPos = pos.relative(ChestBlock.getConnectedDirection(state));
            BlockState otherState = level.getBlockState(otherPos);
            if (otherState.is(state.getBlock()) && otherState.getValue(ChestBlock.TYPE) == state.getValue(ChestBlock.TYPE).getOpposite()
                    && level.getBlockEntity(otherPos) instanceof ChestBlockEntity other) {
                return state.getValue(ChestBlock.TYPE) == ChestType.RIGHT ? new CompoundContainer(chest, other) : new CompoundContainer(other, chest);
            }
        }
        if (entity instanceof Container container) return container;
        List<Entity> found = level.getEntities((Entity) null, new AABB(pos), e -> e instanceof Container && e.isAlive());
        return found.isEmpty() ? null : (Container) found.get(level.random.nextInt(found.size()));
    }
}
