// Stand-in for Minecraft's AgeableMob (net.minecraft.world.entity): negative age = baby growing up, positive = breeding cooldown.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public abstract class AgeableMob extends PathfinderMob {
    public static final int BABY_START_AGE = -24000;
    protected int age;

    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) {
        super(type, level);
    }

    public abstract AgeableMob getBreedOffspring(ServerLevel level, AgeableMob partner);

    public int getAge() {
        return age;
    }

    /**
     * This only refreshes dimensions when age crosses zero. Minecraft's setAge instead sets the
     * synced baby flag and calls ageBoundaryReached.
     */
    public void setAge(int age) {
        boolean wasBaby = isBaby();
        this.age = age;
        if (wasBaby != isBaby()) {
            refreshDimensions();
        }
    }

    public void ageUp(int seconds) {
        setAge(age < 0 ? Math.min(0, age + seconds * 20) : age);
    }

    @Override
    public boolean isBaby() {
        return age < 0;
    }

    public void setBaby(boolean baby) {
        setAge(baby ? BABY_START_AGE : 0);
    }

    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        EntityDimensions base = super.getDefaultDimensions(pose);
        return isBaby() ? base.scale(0.5f) : base;
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (!level().isClientSide && isAlive()) {
            if (age < 0) {
                setAge(age + 1);
            } else if (age > 0) {
                setAge(age - 1);
            }
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Age", age);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        setAge(tag.getInt("Age"));
    }
}
