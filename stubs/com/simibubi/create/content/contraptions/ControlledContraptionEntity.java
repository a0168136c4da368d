// Stand-in for Create's ControlledContraptionEntity (com.simibubi.create.content.contraptions): a contraption rotated about one axis
// by a controller (bearing); keeps the current and previous tick's angle.
package com.simibubi.create.content.contraptions;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ControlledContraptionEntity extends AbstractContraptionEntity {
    protected float angle;
    protected float prevAngle;
    protected Direction.Axis rotationAxis;

    public ControlledContraptionEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    /**
     * This stub blends linearly, so going from 350 to 10 at half a tick gives 180; Create
     * interpolates along the shorter arc.
     */
    public float getAngle(float partialTicks) {
        return partialTicks == 1.0F ? angle : prevAngle + (angle - prevAngle) * partialTicks;
    }

    public Direction.Axis getRotationAxis() {
        return rotationAxis;
    }

    @Override
    protected void tickContraption() {
        prevAngle = angle;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        angle = tag.getFloat("Angle");
        prevAngle = angle;
        rotationAxis = tag.contains("Axis") ? Direction.Axis.valueOf(tag.getString("Axis")) : null;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putFloat("Angle", angle);
        if (rotationAxis != null) {
            tag.putString("Axis", rotationAxis.name());
        }
    }
}
