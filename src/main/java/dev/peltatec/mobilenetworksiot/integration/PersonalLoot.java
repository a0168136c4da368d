/*
 * Reports whether LootrBridge counts a block entity as a container. A null entity, or a server
 * without the lootr mod, gives false before the bridge is called.
 */
package dev.peltatec.mobilenetworksiot.integration;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.fml.ModList;

@DiagnosticsInstrumented
public final class PersonalLoot {
    private PersonalLoot() {}

    public static boolean container(BlockEntity entity) {
        return entity != null
                && ModList.get().isLoaded("lootr")
                && LootrBridge.container(entity);
    }
}
