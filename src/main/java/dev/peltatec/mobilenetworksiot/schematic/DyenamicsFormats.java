/*
 * Recognises dyed banner, wall banner, shulker box and bed blocks from one namespace by checking a
 * block state together with its block entity. Each public check delegates to matches. matches
 * requires the registry namespace, the exact block and entity class names, the entity type key,
 * and type validity for the state to agree. A null entity always yields false.
 */
package dev.peltatec.mobilenetworksiot.schematic;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

@DiagnosticsInstrumented
final class DyenamicsFormats {
    private DyenamicsFormats() {}

    static boolean banner(BlockState state, BlockEntity entity) {
        return matches(state, entity, "Banner", "banner")
                || matches(state, entity, "WallBanner", "banner");
    }

    static boolean shulker(BlockState state, BlockEntity entity) {
        return matches(state, entity, "ShulkerBox", "shulker_box");
    }

    static boolean bed(BlockState state, BlockEntity entity) {
        return matches(state, entity, "Bed", "bed");
    }

    private static boolean matches(
            BlockState state, BlockEntity entity,
            String blockKind, String type
    ) {
        // Wall banners share the standing banner's entity class, so for WallBanner the block class
        // ends in DyenamicWallBannerBlock while the entity class ends in DyenamicBannerBlockEntity
        // and the type is banner.
        var entityKind = blockKind.equals("WallBanner") ? "Banner" : blockKind;
        return entity != null
                && BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace()
                .equals("dyenamics")
                && state.getBlock().getClass().getName()
                .equals("cy.jdkdigital.dyenamics.common.block.Dyenamic" + blockKind + "Block")
                && entity.getClass().getName()
                .equals("cy.jdkdigital.dyenamics.common.blockentity.Dyenamic"
                        + entityKind + "BlockEntity")
                && ("dyenamics:" + type)
                .equals(String.valueOf(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(
                        entity.getType()
                )))
                && entity.getType().isValid(state);
    }
}
