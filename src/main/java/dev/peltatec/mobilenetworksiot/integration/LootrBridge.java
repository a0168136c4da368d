/*
 * Asks Lootr to resolve a block entity. Any non-null result marks it as a Lootr container, and
 * null means it is not.
 */
package dev.peltatec.mobilenetworksiot.integration;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;

import net.minecraft.world.level.block.entity.BlockEntity;

import noobanidus.mods.lootr.common.api.LootrAPI;

/** Whether a block entity is a Lootr container. */
@DiagnosticsInstrumented
final class LootrBridge {
    LootrBridge() {}

    static boolean container(BlockEntity entity) {
        return LootrAPI.resolveBlockEntity(entity) != null;
    }
}
