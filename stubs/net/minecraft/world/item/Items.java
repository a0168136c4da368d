// Stand-in for Minecraft's Items (net.minecraft.world.item): the vanilla items the mod names, registered as minecraft:<name>.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;

public class Items {
    /**
     * AIR is a plain Item registered by name with no block behind it, while the game's air item is
     * an AirItem tied to the air block.
     */
    public static final Item AIR = registerItem("air", new Item(new Item.Properties()));
    public static final Item DIRT = registerBlock(Blocks.DIRT);
    public static final Item SAND = registerBlock(Blocks.SAND);
    public static final Item RED_SAND = registerBlock(Blocks.RED_SAND);
    public static final Item GRAVEL = registerBlock(Blocks.GRAVEL);
    public static final Item GRASS_BLOCK = registerBlock(Blocks.GRASS_BLOCK);
    public static final Item DIRT_PATH = registerBlock(Blocks.DIRT_PATH);
    public static final Item FARMLAND = registerBlock(Blocks.FARMLAND);
    public static final Item IRON_BLOCK = registerBlock(Blocks.IRON_BLOCK);
    public static final Item SNOW_BLOCK = registerBlock(Blocks.SNOW_BLOCK);
    public static final Item SNOW = registerBlock(Blocks.SNOW);
    public static final Item COBWEB = registerBlock(Blocks.COBWEB);
    public static final Item FERN = registerBlock(Blocks.FERN);
    public static final Item LARGE_FERN = registerBlock(Blocks.LARGE_FERN);
    public static final Item SHORT_GRASS = registerBlock(Blocks.SHORT_GRASS);
    public static final Item TALL_GRASS = registerBlock(Blocks.TALL_GRASS);
    public static final Item DEAD_BUSH = registerBlock(Blocks.DEAD_BUSH);
    public static final Item SEAGRASS = registerBlock(Blocks.SEAGRASS);
    public static final Item VINE = registerBlock(Blocks.VINE);
    public static final Item GLOW_LICHEN = registerBlock(Blocks.GLOW_LICHEN);
    public static final Item BELL = registerBlock(Blocks.BELL);
    public static final Item CAMPFIRE = registerBlock(Blocks.CAMPFIRE);
    public static final Item SOUL_CAMPFIRE = registerBlock(Blocks.SOUL_CAMPFIRE);
    public static final Item CARVED_PUMPKIN = registerBlock(Blocks.CARVED_PUMPKIN);
    public static final Item JACK_O_LANTERN = registerBlock(Blocks.JACK_O_LANTERN);
    public static final Item COMPARATOR = registerBlock(Blocks.COMPARATOR);
    public static final Item RESPAWN_ANCHOR = registerBlock(Blocks.RESPAWN_ANCHOR);
    public static final Item LIGHT = registerBlock(Blocks.LIGHT);
    public static final Item NETHER_SPROUTS = registerBlock(Blocks.NETHER_SPROUTS);
    public static final Item CACTUS = registerBlock(Blocks.CACTUS);
    public static final Item SOUL_SAND = registerBlock(Blocks.SOUL_SAND);
    public static final Item SUGAR_CANE = registerBlock(Blocks.SUGAR_CANE);
    public static final Item DECORATED_POT = registerBlock(Blocks.DECORATED_POT);
    public static final Item CHEST = registerBlock(Blocks.CHEST);
    public static final Item OAK_LOG = registerBlock(Blocks.OAK_LOG);
    public static final Item OAK_SAPLING = registerBlock(Blocks.OAK_SAPLING);
    public static final Item BIRCH_LOG = registerBlock(Blocks.BIRCH_LOG);
    public static final Item BIRCH_SAPLING = registerBlock(Blocks.BIRCH_SAPLING);
    public static final Item CAULDRON = registerBlock(Blocks.CAULDRON);
    public static final Item GLOWSTONE = registerBlock(Blocks.GLOWSTONE);
    public static final Item CAKE = registerBlock(new BlockItem(Blocks.CAKE, new Item.Properties().stacksTo(1)));
    public static final Item SKELETON_SKULL = registerBlock(new StandingAndWallBlockItem(Blocks.SKELETON_SKULL, Blocks.SKELETON_WALL_SKULL, new Item.Properties()));
    public static final Item WITHER_SKELETON_SKULL = registerBlock(new StandingAndWallBlockItem(Blocks.WITHER_SKELETON_SKULL, Blocks.WITHER_SKELETON_WALL_SKULL, new Item.Properties()));
    public static final Item PLAYER_HEAD = registerBlock(new StandingAndWallBlockItem(Blocks.PLAYER_HEAD, Blocks.PLAYER_WALL_HEAD, new Item.Properties()));
    public static final Item ZOMBIE_HEAD = registerBlock(new StandingAndWallBlockItem(Blocks.ZOMBIE_HEAD, Blocks.ZOMBIE_WALL_HEAD, new Item.Properties()));
    public static final Item CREEPER_HEAD = registerBlock(new StandingAndWallBlockItem(Blocks.CREEPER_HEAD, Blocks.CREEPER_WALL_HEAD, new Item.Properties()));
    public static final Item DRAGON_HEAD = registerBlock(new StandingAndWallBlockItem(Blocks.DRAGON_HEAD, Blocks.DRAGON_WALL_HEAD, new Item.Properties()));
    public static final Item PIGLIN_HEAD = registerBlock(new StandingAndWallBlockItem(Blocks.PIGLIN_HEAD, Blocks.PIGLIN_WALL_HEAD, new Item.Properties()));
    public static final Item WHEAT_SEEDS = registerItem("wheat_seeds", new ItemNameBlockItem(Blocks.WHEAT, new Item.Properties()));
    public static final Item CARROT = registerItem("carrot", new ItemNameBlockItem(Blocks.CARROTS, new Item.Properties()));
    public static final Item SWEET_BERRIES = registerItem("sweet_berries", new ItemNameBlockItem(Blocks.SWEET_BERRY_BUSH, new Item.Properties()));
    public static final Item POTATO = registerItem("potato", new ItemNameBlockItem(Blocks.POTATOES, new Item.Properties()));
    public static final Item BEETROOT_SEEDS = registerItem("beetroot_seeds", new ItemNameBlockItem(Blocks.BEETROOTS, new Item.Properties()));
    public static final Item NETHER_WART = registerItem("nether_wart", new ItemNameBlockItem(Blocks.NETHER_WART, new Item.Properties()));
    public static final Item WHEAT = registerItem("wheat", new Item(new Item.Properties()));
    public static final Item BEETROOT = registerItem("beetroot", new Item(new Item.Properties()));
    public static final Item MELON_SEEDS = registerItem("melon_seeds", new Item(new Item.Properties()));
    public static final Item PUMPKIN_SEEDS = registerItem("pumpkin_seeds", new Item(new Item.Properties()));
    /**
     * These raw meats, like the carrot and potato items above, carry no food properties here,
     * which the game's ones have.
     */
    public static final Item BEEF = registerItem("beef", new Item(new Item.Properties()));
    public static final Item LEATHER = registerItem("leather", new Item(new Item.Properties()));
    public static final Item PORKCHOP = registerItem("porkchop", new Item(new Item.Properties()));
    public static final Item MUTTON = registerItem("mutton", new Item(new Item.Properties()));
    public static final Item CHICKEN = registerItem("chicken", new Item(new Item.Properties()));
    public static final Item FEATHER = registerItem("feather", new Item(new Item.Properties()));
    public static final Item BRICK = registerItem("brick", new Item(new Item.Properties()));
    /**
     * Glow ink sac and honeycomb are plain Items in this stub, while the game gives each its own
     * item class that acts when used on blocks.
     */
    public static final Item GLOW_INK_SAC = registerItem("glow_ink_sac", new Item(new Item.Properties()));
    public static final Item HONEYCOMB = registerItem("honeycomb", new Item(new Item.Properties()));
    public static final Item BUCKET = registerItem("bucket", new BucketItem(Fluids.EMPTY, new Item.Properties().stacksTo(16)));
    public static final Item WATER_BUCKET = registerItem("water_bucket",
            new BucketItem(Fluids.WATER, new Item.Properties().craftRemainder(BUCKET).stacksTo(1)));
    public static final Item LAVA_BUCKET = registerItem("lava_bucket",
            new BucketItem(Fluids.LAVA, new Item.Properties().craftRemainder(BUCKET).stacksTo(1)));
    /**
     * The powder snow bucket is a plain BlockItem here, whereas the game uses a bucket-type item
     * that places powder snow with its own sound.
     */
    public static final Item POWDER_SNOW_BUCKET = registerItem("powder_snow_bucket",
            new BlockItem(Blocks.POWDER_SNOW, new Item.Properties().stacksTo(1)));
    public static final Item DIAMOND_HOE = registerItem("diamond_hoe",
            new HoeItem(Tiers.DIAMOND, new Item.Properties()));
    /**
     * The netherite sword is a plain Item with only durability and fire resistance, not a
     * SwordItem as in the game.
     */
    public static final Item NETHERITE_SWORD = registerItem("netherite_sword",
            new Item(new Item.Properties().durability(2031).fireResistant()));
    public static final Item NETHERITE_SHOVEL = registerItem("netherite_shovel",
            new ShovelItem(Tiers.NETHERITE, new Item.Properties().fireResistant()));
    public static final Item NETHERITE_PICKAXE = registerItem("netherite_pickaxe",
            new PickaxeItem(Tiers.NETHERITE, new Item.Properties().fireResistant()));
    public static final Item NETHERITE_AXE = registerItem("netherite_axe",
            new AxeItem(Tiers.NETHERITE, new Item.Properties().fireResistant()));
    public static final Item NETHERITE_HOE = registerItem("netherite_hoe",
            new HoeItem(Tiers.NETHERITE, new Item.Properties().fireResistant()));
    /**
     * Shears are a plain Item with durability here, where the game uses ShearsItem.
     */
    public static final Item SHEARS = registerItem("shears", new Item(new Item.Properties().durability(238)));
    public static final Item WRITABLE_BOOK = registerItem("writable_book", new Item(new Item.Properties().stacksTo(1)));
    public static final Item WRITTEN_BOOK = registerItem("written_book", new Item(new Item.Properties().stacksTo(16)));
    public static final Item WHITE_DYE = registerItem("white_dye", new DyeItem(DyeColor.WHITE, new Item.Properties()));
    public static final Item ORANGE_DYE = registerItem("orange_dye", new DyeItem(DyeColor.ORANGE, new Item.Properties()));
    public static final Item MAGENTA_DYE = registerItem("magenta_dye", new DyeItem(DyeColor.MAGENTA, new Item.Properties()));
    public static final Item LIGHT_BLUE_DYE = registerItem("light_blue_dye", new DyeItem(DyeColor.LIGHT_BLUE, new Item.Properties()));
    public static final Item YELLOW_DYE = registerItem("yellow_dye", new DyeItem(DyeColor.YELLOW, new Item.Properties()));
    public static final Item LIME_DYE = registerItem("lime_dye", new DyeItem(DyeColor.LIME, new Item.Properties()));
    public static final Item PINK_DYE = registerItem("pink_dye", new DyeItem(DyeColor.PINK, new Item.Properties()));
    public static final Item GRAY_DYE = registerItem("gray_dye", new DyeItem(DyeColor.GRAY, new Item.Properties()));
    public static final Item LIGHT_GRAY_DYE = registerItem("light_gray_dye", new DyeItem(DyeColor.LIGHT_GRAY, new Item.Properties()));
    public static final Item CYAN_DYE = registerItem("cyan_dye", new DyeItem(DyeColor.CYAN, new Item.Properties()));
    public static final Item PURPLE_DYE = registerItem("purple_dye", new DyeItem(DyeColor.PURPLE, new Item.Properties()));
    public static final Item BLUE_DYE = registerItem("blue_dye", new DyeItem(DyeColor.BLUE, new Item.Properties()));
    public static final Item BROWN_DYE = registerItem("brown_dye", new DyeItem(DyeColor.BROWN, new Item.Properties()));
    public static final Item GREEN_DYE = registerItem("green_dye", new DyeItem(DyeColor.GREEN, new Item.Properties()));
    public static final Item RED_DYE = registerItem("red_dye", new DyeItem(DyeColor.RED, new Item.Properties()));
    public static final Item BLACK_DYE = registerItem("black_dye", new DyeItem(DyeColor.BLACK, new Item.Properties()));
    public static final Item CHICKEN_SPAWN_EGG = registerItem("chicken_spawn_egg",
            new SpawnEggItem(EntityType.CHICKEN, 0xA1A1A1, 0xFF0000, new Item.Properties()));
    public static final Item COW_SPAWN_EGG = registerItem("cow_spawn_egg",
            new SpawnEggItem(EntityType.COW, 0x443626, 0xA1A1A1, new Item.Properties()));
    public static final Item PIG_SPAWN_EGG = registerItem("pig_spawn_egg",
            new SpawnEggItem(EntityType.PIG, 0xF0A5A2, 0xDB635F, new Item.Properties()));
    public static final Item SHEEP_SPAWN_EGG = registerItem("sheep_spawn_egg",
            new SpawnEggItem(EntityType.SHEEP, 0xE7E7E7, 0xFFB5B5, new Item.Properties()));

    static {
        // Item tags are filled from code when this class loads, whereas the game reads them from
        // data pack tag files.
        TagKey.addValues(ItemTags.COW_FOOD, "minecraft:wheat");
        TagKey.addValues(ItemTags.SHEEP_FOOD, "minecraft:wheat");
        TagKey.addValues(ItemTags.PIG_FOOD, "minecraft:carrot", "minecraft:potato", "minecraft:beetroot");
        TagKey.addValues(ItemTags.CHICKEN_FOOD, "minecraft:wheat_seeds", "minecraft:melon_seeds", "minecraft:pumpkin_seeds",
                "minecraft:beetroot_seeds");
        TagKey.addValues(ItemTags.DECORATED_POT_INGREDIENTS, "minecraft:brick", "#minecraft:decorated_pot_sherds");
    }

    private Items() {
    }

    public static Item registerBlock(Block block) {
        return registerBlock(new BlockItem(block, new Item.Properties()));
    }

    public static Item registerBlock(BlockItem item) {
        return registerItem(BuiltInRegistries.BLOCK.getKey(item.getBlock()), item);
    }

    public static Item registerItem(String name, Item item) {
        return registerItem(ResourceLocation.withDefaultNamespace(name), item);
    }

    public static Item registerItem(ResourceLocation id, Item item) {
        if (item instanceof BlockItem blockItem) {
            blockItem.registerBlocks(Item.BY_BLOCK, item);
        }
        return Registry.register(BuiltInRegistries.ITEM, id, item);
    }
}
