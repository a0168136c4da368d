// Stand-in for Minecraft's FallingBlockEntity (net.minecraft.world.entity.item): a block state falling as an entity.
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class FallingBlockEntity extends Entity {
    /**
     * No way to set this here, so every falling block places sand; Minecraft takes the state of
     * the block that started falling.
     */
    private BlockState blockState = Blocks.SAND.defaultBlockState();
    public int time;

    public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, Level level) {
        super(type, level);
    }

    public BlockState getBlockState() {
        return blockState;
    }

    @Override
    protected double getDefaultGravity() {
        return 0.04;
    }

    @Override
    public void tick() {
        super.tick();
        time++;
        setDeltaMovement(getDeltaMovement().add(0, -getGravity(), 0));
        move(net.minecraft.world.entity.MoverType.SELF, getDeltaMovement());
        if (level().isClientSide) {
            return;
        }
        BlockPos below = BlockPos.containing(getX(), getY() - 0.01, getZ());
        if (!level().getBlockState(below).isAir() || below.getY() < level().getMinBuildHeight()) {
            BlockPos here = blockPosition();
            if (level().getBlockState(here).isAir()) {
                // When the spot is occupied the block is lost with no item dropped, unlike
                // Minecraft, which drops it as an item.
                level().setBlock(here, blockState, 3);
            }
            discard();
        } else if (time > 600) {
            discard();
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Only Time is saved; Minecraft also writes the BlockState, so here a reloaded entity
        // falls as sand.
        tag.putInt("Time", time);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        time = tag.getInt("Time");
    }
}
