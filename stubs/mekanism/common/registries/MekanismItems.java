// Stand-in for Mekanism's MekanismItems (mekanism.common.registries): the upgrade items, registered into
// BuiltInRegistries.ITEM as "mekanism:upgrade_<kind>" when this class loads (Mekanism registers them at startup).
package mekanism.common.registries;

import java.util.EnumMap;
import java.util.Map;
import mekanism.api.Upgrade;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class MekanismItems {
    private static final Map<Upgrade, Item> UPGRADES = new EnumMap<>(Upgrade.class);

    static {
        for (Upgrade upgrade : Upgrade.values()) {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("mekanism", "upgrade_" + upgrade.getRawName());
            Item item = BuiltInRegistries.ITEM.containsKey(id) ? BuiltInRegistries.ITEM.get(id)
                    : Registry.register(BuiltInRegistries.ITEM, id, new Item(new Item.Properties()));
            UPGRADES.put(upgrade, item);
        }
    }

    private MekanismItems() {}

    public static Item upgrade(Upgrade upgrade) {
        return UPGRADES.get(upgrade);
    }
}
