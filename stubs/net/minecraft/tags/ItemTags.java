// Stand-in for Minecraft's ItemTags (net.minecraft.tags): the vanilla tag keys the mod names (membership: see TagKey).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class ItemTags {
    public static final TagKey<Item> COW_FOOD = create("cow_food");
    public static final TagKey<Item> SHEEP_FOOD = create("sheep_food");
    public static final TagKey<Item> PIG_FOOD = create("pig_food");
    public static final TagKey<Item> CHICKEN_FOOD = create("chicken_food");
    public static final TagKey<Item> DECORATED_POT_INGREDIENTS = create("decorated_pot_ingredients");
    public static final TagKey<Item> LOGS = create("logs");
    public static final TagKey<Item> SAPLINGS = create("saplings");
    public static final TagKey<Item> BANNERS = create("banners");
    public static final TagKey<Item> CANDLES = create("candles");

    private ItemTags() {
    }

    private static TagKey<Item> create(String name) {
        return TagKey.create(Registries.ITEM, ResourceLocation.withDefaultNamespace(name));
    }
}
