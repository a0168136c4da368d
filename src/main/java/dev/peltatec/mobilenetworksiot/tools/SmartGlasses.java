package dev.peltatec.mobilenetworksiot.tools;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.integration.CuriosBridge;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

/**
 * Smart glasses, worn in the helmet slot or a Curios slot.
 */
@DiagnosticsInstrumented
public final class SmartGlasses extends ArmorItem {

    public SmartGlasses() {
        // The helmet has a fixed durability of 363, with diamond armor's protection values.
        super(ArmorMaterials.DIAMOND, Type.HELMET, new Item.Properties().durability(363));
    }

    @Override
    public ResourceLocation getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, ArmorMaterial.Layer layer, boolean innerModel) {
        // The same texture is used for every layer and model, whichever slot is asked for.
        return ResourceLocation.fromNamespaceAndPath("mobilenetworksiot", "textures/models/armor/smart_glasses.png");
    }

    /** Whether {@code entity} is wearing the glasses. */
    public static boolean worn(LivingEntity entity) {
        // The head slot counts, and with Curios loaded an active curio slot too; glasses held in a
        // hand or stored do not count as worn.
        return entity.getItemBySlot(EquipmentSlot.HEAD).is(IoTAddon.SMART_GLASSES.get())
                || ModList.get().isLoaded("curios") && CuriosBridge.wearingGlasses(entity);
    }
}
