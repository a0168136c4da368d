// Stand-in for Minecraft's SnowGolem (net.minecraft.world.entity.animal).
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SnowGolem extends AbstractGolem {
    public SnowGolem(EntityType<? extends SnowGolem> type, Level level) {
        super(type, level);
    }

    @Override
    protected float defaultMaxHealth() {
        return 4f;
    }
}
