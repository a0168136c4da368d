// Stand-in for NeoForge's IFluidHandlerItem (net.neoforged.neoforge.fluids.capability): a fluid handler over an item;
// getContainer() is the item after the fills and drains so far.
package net.neoforged.neoforge.fluids.capability;

import net.minecraft.world.item.ItemStack;

public interface IFluidHandlerItem extends IFluidHandler {
    ItemStack getContainer();
}
