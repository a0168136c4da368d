// Stand-in for NeoForge's BlockDropsEvent (net.neoforged.neoforge.event.level): the item entities and experience a
// broken block is about to drop; listeners may edit them, cancelling drops nothing (see CommonHooks.handleBlockDrops).
package net.neoforged.neoforge.event.level;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.ICancellableEvent;

public class BlockDropsEvent extends BlockEvent implements ICancellableEvent {
    private final BlockEntity blockEntity;
    private final List<ItemEntity> drops;
    private final Entity breaker;
    /**
     * There is no getter here, unlike NeoForge's getTool.
     */
    private final ItemStack tool;
    /**
     * This is only set here; NeoForge reads it back through getDroppedExperience.
     */
    private int experience;

    public BlockDropsEvent(ServerLevel level, BlockPos pos, BlockState state, BlockEntity blockEntity,
            List<ItemEntity> drops, Entity breaker, ItemStack tool) {
        super(level, pos, state);
        this.blockEntity = blockEntity;
        this.drops = drops;
        this.breaker = breaker;
        this.tool = tool;
    }

    public List<ItemEntity> getDrops() {
        return drops;
    }

    public BlockEntity getBlockEntity() {
        return blockEntity;
    }

    public Entity getBreaker() {
        return breaker;
    }

    public void setDroppedExperience(int experience) {
        if (experience < 0) throw new IllegalArgumentException("negative experience");
        this.experience = experience;
    }

    @Override
    public ServerLevel getLevel() {
        return (ServerLevel) super.getLevel();
    }
}
