// Stand-in for Minecraft's IronGolem (net.minecraft.world.entity.animal): remembers whether a player built it.
package net.minecraft.world.entity.animal;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class IronGolem extends AbstractGolem {
    /**
     * Only set from save data here; Minecraft's IronGolem also has a setter that marks golems
     * built by players.
     */
    private boolean playerCreated;

    public IronGolem(EntityType<? extends IronGolem> type, Level level) {
        super(type, level);
    }

    @Override
    protected float defaultMaxHealth() {
        return 100f;
    }

    public boolean isPlayerCreated() {
        return playerCreated;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("PlayerCreated", playerCreated);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        playerCreated = tag.getBoolean("PlayerCreated");
    }
}
