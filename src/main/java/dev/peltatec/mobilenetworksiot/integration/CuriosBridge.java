/*
 * Reports whether a living entity has the mod's smart glasses in an active Curios slot, scanning
 * every slot of every curio type in the entity's Curios inventory.
 */
package dev.peltatec.mobilenetworksiot.integration;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;

import java.util.Map;
import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

@DiagnosticsInstrumented
public final class CuriosBridge {
    private CuriosBridge() {}

    public static boolean wearingGlasses(LivingEntity entity) {
        Optional<ICuriosItemHandler> optional = CuriosApi.getCuriosInventory(entity);
        // An entity without a Curios inventory counts as not wearing glasses.
        if (optional.isEmpty()) {
            return false;
        }
        ICuriosItemHandler inventory = optional.get();
        for (Map.Entry<String, ICurioStacksHandler> entry : inventory.getCurios().entrySet()) {
            IDynamicStackHandler stacks = entry.getValue().getStacks();
            for (int slot = 0; slot < stacks.getSlots(); slot++) {
                // The slot must be active as well as holding the glasses, so glasses in an
                // inactive slot do not count. The first match returns at once.
                if (inventory.isSlotActive(entry.getKey(), slot)
                        && stacks.getStackInSlot(slot).is(IoTAddon.SMART_GLASSES.get())) {
                    return true;
                }
            }
        }
        return false;
    }
}
