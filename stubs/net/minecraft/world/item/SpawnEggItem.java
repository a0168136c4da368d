// Stand-in for Minecraft's SpawnEggItem (net.minecraft.world.item): an egg for one entity type; byId finds it.
package net.minecraft.world.item;

import java.util.IdentityHashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

public class SpawnEggItem extends Item {
    private static final Map<EntityType<?>, SpawnEggItem> BY_ID = new IdentityHashMap<>();
    private final EntityType<?> defaultType;

    public SpawnEggItem(EntityType<? extends Mob> defaultType, int backgroundColor, int highlightColor, Properties properties) {
        super(properties);
        this.defaultType = defaultType;
        BY_ID.put(defaultType, this);
    }

    public static SpawnEggItem byId(EntityType<?> type) {
        // Forces Items to load, so its four eggs are in the map.
        Items.AIR.getClass();
        return BY_ID.get(type);
    }
}
