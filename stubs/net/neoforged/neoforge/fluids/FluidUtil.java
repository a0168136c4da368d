// Stand-in for NeoForge's FluidUtil (net.neoforged.neoforge.fluids): fluid helpers.
package net.neoforged.neoforge.fluids;

import java.util.Optional;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;

public class FluidUtil {
    // The fluid handler of the stack, if its item provides one; fills and drains act on that stack.
    public static Optional<IFluidHandlerItem> getFluidHandler(ItemStack stack) {
        if (stack.isEmpty()) return Optional.empty();
        return Optional.ofNullable(Capabilities.FluidHandler.ITEM.getCapability(stack, null));
    }
}
