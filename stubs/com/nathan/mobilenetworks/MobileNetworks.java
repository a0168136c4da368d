// Stand-in for Mobile Networks' mod class (com.nathan.mobilenetworks): its registers, the phone/screwdriver items and creative tab.
package com.nathan.mobilenetworks;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod(MobileNetworks.MODID)
public final class MobileNetworks {
    public static final String MODID = "mobilenetworks";

    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MODID);
    public static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, MODID);

    public static final DeferredItem<Item> MOBILE_PHONE = ITEMS.register("mobile_phone", () -> new Item(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<Item> SCREWDRIVER = ITEMS.register("screwdriver", () -> new Item(new Item.Properties().stacksTo(1)));

    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MOBILE_NETWORKS_TAB = TABS.register("mobile_networks",
            () -> CreativeModeTab.builder().title(Component.literal("Mobile Networks"))
                    .icon(() -> new ItemStack(MOBILE_PHONE.get())).build());

    /** Mod construction: attaches the registers and payload registration to the mod bus. */
    public MobileNetworks(IEventBus modBus) {
        ITEMS.register(modBus);
        TABS.register(modBus);
        modBus.addListener(ModNetwork::register);
    }
}
