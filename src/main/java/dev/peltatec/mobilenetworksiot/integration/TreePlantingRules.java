/*
 * Recognises sapling items and lists the block offsets, from an origin cell, where copies of a
 * sapling are planted. The pattern method picks a layout by item id: a fixed plus shape for one
 * sapling, a 2×2 square for a listed set, and 1×1 otherwise. When Productive Trees is loaded, its
 * answer can then override the square's side.
 */
package dev.peltatec.mobilenetworksiot.integration;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.SaplingBlock;
import net.neoforged.fml.ModList;

/** Rules for recognising saplings and the cells they are planted in. */
@DiagnosticsInstrumented
public final class TreePlantingRules {
    private TreePlantingRules() {}

    public static boolean sapling(Item item) {
        // && binds tighter than ||. So a block qualifies if it is a SaplingBlock, or if it is
        // bonemealable and its default state carries the saplings tag.
        return item instanceof BlockItem block
                && (block.getBlock() instanceof SaplingBlock
                || block.getBlock() instanceof BonemealableBlock
                && block.getBlock().defaultBlockState().is(BlockTags.SAPLINGS));
    }

    public static List<BlockPos> pattern(ServerLevel level, Item seed) {
        var id = BuiltInRegistries.ITEM.getKey(seed).toString();
        if (id.equals("regions_unexplored:kapok_sapling")) {
            // Five cells form a plus centred on (1,0,1) inside a 3×3 area. The origin itself is
            // not planted.
            return List.of(new BlockPos(1, 0, 1), new BlockPos(0, 0, 1), new BlockPos(2, 0, 1),
                    new BlockPos(1, 0, 0), new BlockPos(1, 0, 2));
        }

        int side = switch (id) {
            case "minecraft:dark_oak_sapling",
                    "regions_unexplored:baobab_sapling",
                    "biomeswevegone:baobab_sapling",
                    "biomeswevegone:cypress_sapling",
                    "biomeswevegone:ebony_sapling",
                    "biomeswevegone:redwood_sapling" -> 2;
            default -> 1;
        };
        if (ModList.get().isLoaded("productivetrees")) {
            int nativeSide = ProductiveTreePlanting.side(level, seed);
            // An answer of 1 keeps the id-based side. An answer of 0 or a mega size replaces it,
            // and 0 produces an empty list.
            if (nativeSide != 1) {
                side = nativeSide;
            }
        }

        // Offsets fill x first, then z. For side 2 this gives (0,0,0), (0,0,1), (1,0,0), (1,0,1).
        // List.copyOf returns an unmodifiable list.
        var offsets = new ArrayList<BlockPos>(side * side);
        for (int x = 0; x < side; x++) {
            for (int z = 0; z < side; z++) {
                offsets.add(new BlockPos(x, 0, z));
            }
        }
        return List.copyOf(offsets);
    }
}
