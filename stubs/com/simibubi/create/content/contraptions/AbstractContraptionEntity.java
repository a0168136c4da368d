// Stand-in for Create's AbstractContraptionEntity (com.simibubi.create.content.contraptions): an entity carrying a contraption;
// it becomes ready for rendering on its first tick with a contraption.
package com.simibubi.create.content.contraptions;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class AbstractContraptionEntity extends Entity {
    protected Contraption contraption;
    protected boolean initialized;
    protected boolean stalled;

    public AbstractContraptionEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public Contraption getContraption() {
        return contraption;
    }

    public boolean isReadyForRender() {
        return initialized;
    }

    public boolean isStalled() {
        return stalled;
    }

    @Override
    public void tick() {
        super.tick();
        if (contraption != null) {
            initialized = true;
            tickContraption();
        }
    }

    protected void tickContraption() {
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    /**
     * This stub saves and loads only the stalled flag; Create also saves the contraption, so here
     * a loaded entity has none.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        stalled = tag.getBoolean("Stalled");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putBoolean("Stalled", stalled);
    }
}
