// Stand-in for Minecraft's BlockTags (net.minecraft.tags): the vanilla tag keys the mod names (membership: see TagKey).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> LOGS = create("logs");
    public static final TagKey<Block> LEAVES = create("leaves");
    public static final TagKey<Block> SAPLINGS = create("saplings");
    public static final TagKey<Block> FLOWERS = create("flowers");
    public static final TagKey<Block> DIRT = create("dirt");
    public static final TagKey<Block> BASE_STONE_OVERWORLD = create("base_stone_overworld");
    /**
     * These four ids take the form mineable_with_<tool>, while Minecraft's tags are
     * minecraft:mineable/<tool>, so data files under tags/block/mineable/ are not read for them
     * here.
     */
    public static final TagKey<Block> MINEABLE_WITH_AXE = create("mineable_with_axe");
    public static final TagKey<Block> MINEABLE_WITH_HOE = create("mineable_with_hoe");
    public static final TagKey<Block> MINEABLE_WITH_PICKAXE = create("mineable_with_pickaxe");
    public static final TagKey<Block> MINEABLE_WITH_SHOVEL = create("mineable_with_shovel");
    public static final TagKey<Block> INCORRECT_FOR_NETHERITE_TOOL = create("incorrect_for_netherite_tool");
    public static final TagKey<Block> INCORRECT_FOR_WOODEN_TOOL = create("incorrect_for_wooden_tool");
    public static final TagKey<Block> INCORRECT_FOR_STONE_TOOL = create("incorrect_for_stone_tool");
    public static final TagKey<Block> INCORRECT_FOR_IRON_TOOL = create("incorrect_for_iron_tool");
    public static final TagKey<Block> INCORRECT_FOR_DIAMOND_TOOL = create("incorrect_for_diamond_tool");
    public static final TagKey<Block> INCORRECT_FOR_GOLD_TOOL = create("incorrect_for_gold_tool");
    public static final TagKey<Block> PUMPKINS_CARVED = create("pumpkins_carved");
    public static final TagKey<Block> JACK_O_LANTERNS = create("jack_o_lanterns");
    public static final TagKey<Block> CROPS = create("crops");
    public static final TagKey<Block> SAND = create("sand");
    public static final TagKey<Block> SNOW = create("snow");
    public static final TagKey<Block> CANDLES = create("candles");
    public static final TagKey<Block> BANNERS = create("banners");

    private BlockTags() {
    }

    private static TagKey<Block> create(String name) {
        return TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace(name));
    }
}
