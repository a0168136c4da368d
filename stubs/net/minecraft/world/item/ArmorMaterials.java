// Stand-in for Minecraft's ArmorMaterials (net.minecraft.world.item): the vanilla armor materials the mod names.
package net.minecraft.world.item;

import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public class ArmorMaterials {
    /**
     * Holder.direct gives unregistered holders here; Minecraft's materials are registry
     * references.
     */
    public static final Holder<ArmorMaterial> DIAMOND = Holder.direct(new ArmorMaterial(
            Map.of(ArmorItem.Type.BOOTS, 3, ArmorItem.Type.LEGGINGS, 6, ArmorItem.Type.CHESTPLATE, 8,
                    ArmorItem.Type.HELMET, 3, ArmorItem.Type.BODY, 11),
            10, List.of(new ArmorMaterial.Layer(ResourceLocation.withDefaultNamespace("diamond"))), 2f, 0f));
    public static final Holder<ArmorMaterial> IRON = Holder.direct(new ArmorMaterial(
            Map.of(ArmorItem.Type.BOOTS, 2, ArmorItem.Type.LEGGINGS, 5, ArmorItem.Type.CHESTPLATE, 6,
                    ArmorItem.Type.HELMET, 2, ArmorItem.Type.BODY, 5),
            9, List.of(new ArmorMaterial.Layer(ResourceLocation.withDefaultNamespace("iron"))), 0f, 0f));

    private ArmorMaterials() {
    }
}
