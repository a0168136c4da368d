// Stand-in for Minecraft's Blocks (net.minecraft.world.level.block): the vanilla blocks the mod and the stand-ins name,
// registered into BuiltInRegistries.BLOCK as minecraft:<name>; also fills the vanilla block tags they plainly belong to.
package net.minecraft.world.level.block;

import java.util.Optional;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.grower.TreeGrower;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Fluids;

public class Blocks {
    public static final Block AIR = register("air", new AirBlock(BlockBehaviour.Properties.of().air().replaceable().noCollission().noLootTable()));
    public static final Block VOID_AIR = register("void_air", new AirBlock(BlockBehaviour.Properties.of().air().replaceable().noCollission().noLootTable()));
    public static final Block CAVE_AIR = register("cave_air", new AirBlock(BlockBehaviour.Properties.of().air().replaceable().noCollission().noLootTable()));
    /**
     * None of these entries set a sound type, map colour, instrument or piston reaction, which
     * Minecraft's entries do, so those keep whatever Properties.of() gives in this stub.
     */
    public static final Block STONE = register("stone", new Block(BlockBehaviour.Properties.of().requiresCorrectToolForDrops().strength(1.5F, 6.0F)));
    public static final Block COBBLESTONE = register("cobblestone", new Block(BlockBehaviour.Properties.of().requiresCorrectToolForDrops().strength(2.0F, 6.0F)));
    public static final Block DEEPSLATE = register("deepslate", new Block(BlockBehaviour.Properties.of().requiresCorrectToolForDrops().strength(3.0F, 6.0F)));
    public static final Block GRANITE = register("granite", new Block(BlockBehaviour.Properties.of().requiresCorrectToolForDrops().strength(1.5F, 6.0F)));
    public static final Block DIORITE = register("diorite", new Block(BlockBehaviour.Properties.of().requiresCorrectToolForDrops().strength(1.5F, 6.0F)));
    public static final Block ANDESITE = register("andesite", new Block(BlockBehaviour.Properties.of().requiresCorrectToolForDrops().strength(1.5F, 6.0F)));
    public static final Block NETHERRACK = register("netherrack", new Block(BlockBehaviour.Properties.of().requiresCorrectToolForDrops().strength(0.4F)));
    public static final Block END_STONE = register("end_stone", new Block(BlockBehaviour.Properties.of().requiresCorrectToolForDrops().strength(3.0F, 9.0F)));
    public static final Block BEDROCK = register("bedrock", new Block(BlockBehaviour.Properties.of().strength(-1.0F, 3600000.0F).noLootTable()));
    public static final Block DIRT = register("dirt", new Block(BlockBehaviour.Properties.of().strength(0.5F)));
    public static final Block COARSE_DIRT = register("coarse_dirt", new Block(BlockBehaviour.Properties.of().strength(0.5F)));
    public static final Block ROOTED_DIRT = register("rooted_dirt", new Block(BlockBehaviour.Properties.of().strength(0.5F)));
    public static final Block PODZOL = register("podzol", new Block(BlockBehaviour.Properties.of().strength(0.5F)));
    /**
     * Mycelium gets strength 0.5 and a plain Block here; Minecraft uses 0.6 and a MyceliumBlock
     * that spreads and decays on random ticks.
     */
    public static final Block MYCELIUM = register("mycelium", new Block(BlockBehaviour.Properties.of().strength(0.5F)));
    public static final Block MUD = register("mud", new Block(BlockBehaviour.Properties.of().strength(0.5F)));
    /**
     * Minecraft's moss block has strength 0.1, not 0.5, and is a MossBlock that can be bonemealed.
     */
    public static final Block MOSS_BLOCK = register("moss_block", new Block(BlockBehaviour.Properties.of().strength(0.5F)));
    /**
     * A plain Block with random ticks; Minecraft's GrassBlock spreads to nearby dirt and turns
     * back to dirt when covered, which this class does not define.
     */
    public static final Block GRASS_BLOCK = register("grass_block", new Block(BlockBehaviour.Properties.of().strength(0.6F).randomTicks()));
    /**
     * Minecraft's DirtPathBlock is slightly lower than a full block and turns into dirt when
     * covered; this plain Block has neither behaviour.
     */
    public static final Block DIRT_PATH = register("dirt_path", new Block(BlockBehaviour.Properties.of().strength(0.65F)));
    public static final FarmBlock FARMLAND = register("farmland", new FarmBlock(BlockBehaviour.Properties.of().strength(0.6F).randomTicks()));
    /**
     * Sand, red sand and gravel are plain Blocks here, so they do not fall; in Minecraft they are
     * falling blocks, and gravel has strength 0.6 rather than 0.5.
     */
    public static final Block SAND = register("sand", new Block(BlockBehaviour.Properties.of().strength(0.5F)));
    public static final Block RED_SAND = register("red_sand", new Block(BlockBehaviour.Properties.of().strength(0.5F)));
    public static final Block GRAVEL = register("gravel", new Block(BlockBehaviour.Properties.of().strength(0.5F)));
    public static final Block SOUL_SAND = register("soul_sand", new Block(BlockBehaviour.Properties.of().strength(0.5F)));
    public static final Block GLOWSTONE = register("glowstone", new Block(BlockBehaviour.Properties.of().strength(0.3F).lightLevel(s -> 15)));
    public static final Block SOUL_SOIL = register("soul_soil", new Block(BlockBehaviour.Properties.of().strength(0.5F)));
    public static final Block CLAY = register("clay", new Block(BlockBehaviour.Properties.of().strength(0.6F)));
    public static final LiquidBlock WATER = register("water", new LiquidBlock(Fluids.WATER, BlockBehaviour.Properties.of().replaceable().noCollission().strength(100.0F).liquid().noLootTable()));
    public static final LiquidBlock LAVA = register("lava", new LiquidBlock(Fluids.LAVA, BlockBehaviour.Properties.of().replaceable().noCollission().randomTicks().strength(100.0F).lightLevel(s -> 15).liquid().noLootTable()));
    /**
     * The ores are plain Blocks here, so mining them yields no experience as Minecraft's
     * experience-dropping ore blocks do, and redstone ore does not light up when touched.
     */
    public static final Block COAL_ORE = register("coal_ore", new Block(BlockBehaviour.Properties.of().requiresCorrectToolForDrops().strength(3.0F, 3.0F)));
    public static final Block IRON_ORE = register("iron_ore", new Block(BlockBehaviour.Properties.of().requiresCorrectToolForDrops().strength(3.0F, 3.0F)));
    public static final Block COPPER_ORE = register("copper_ore", new Block(BlockBehaviour.Properties.of().requiresCorrectToolForDrops().strength(3.0F, 3.0F)));
    public static final Block GOLD_ORE = register("gold_ore", new Block(BlockBehaviour.Properties.of().requiresCorrectToolForDrops().strength(3.0F, 3.0F)));
    public static final Block REDSTONE_ORE = register("redstone_ore", new Block(BlockBehaviour.Properties.of().requiresCorrectToolForDrops().strength(3.0F, 3.0F)));
    public static final Block LAPIS_ORE = register("lapis_ore", new Block(BlockBehaviour.Properties.of().requiresCorrectToolForDrops().strength(3.0F, 3.0F)));
    public static final Block DIAMOND_ORE = register("diamond_ore", new Block(BlockBehaviour.Properties.of().requiresCorrectToolForDrops().strength(3.0F, 3.0F)));
    public static final Block EMERALD_ORE = register("emerald_ore", new Block(BlockBehaviour.Properties.of().requiresCorrectToolForDrops().strength(3.0F, 3.0F)));
    public static final Block DEEPSLATE_IRON_ORE = register("deepslate_iron_ore", new Block(BlockBehaviour.Properties.of().requiresCorrectToolForDrops().strength(4.5F, 3.0F)));
    public static final Block DEEPSLATE_DIAMOND_ORE = register("deepslate_diamond_ore", new Block(BlockBehaviour.Properties.of().requiresCorrectToolForDrops().strength(4.5F, 3.0F)));
    public static final Block IRON_BLOCK = register("iron_block", new Block(BlockBehaviour.Properties.of().requiresCorrectToolForDrops().strength(5.0F, 6.0F)));
    /**
     * Minecraft's gold block has strength 3.0, not 5.0; resistance 6.0 matches.
     */
    public static final Block GOLD_BLOCK = register("gold_block", new Block(BlockBehaviour.Properties.of().requiresCorrectToolForDrops().strength(5.0F, 6.0F)));
    public static final Block DIAMOND_BLOCK = register("diamond_block", new Block(BlockBehaviour.Properties.of().requiresCorrectToolForDrops().strength(5.0F, 6.0F)));
    public static final Block OBSIDIAN = register("obsidian", new Block(BlockBehaviour.Properties.of().requiresCorrectToolForDrops().strength(50.0F, 1200.0F)));
    public static final RotatedPillarBlock OAK_LOG = register("oak_log", new RotatedPillarBlock(BlockBehaviour.Properties.of().strength(2.0F)));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(BlockBehaviour.Properties.of().strength(2.0F, 3.0F)));
    public static final LeavesBlock OAK_LEAVES = register("oak_leaves", new LeavesBlock(BlockBehaviour.Properties.of().strength(0.2F).randomTicks().noOcclusion()));
    public static final SaplingBlock OAK_SAPLING = register("oak_sapling", new SaplingBlock(new TreeGrower("oak", Optional.empty(), Optional.empty(), Optional.empty()), BlockBehaviour.Properties.of().noCollission().randomTicks().instabreak()));
    public static final RotatedPillarBlock SPRUCE_LOG = register("spruce_log", new RotatedPillarBlock(BlockBehaviour.Properties.of().strength(2.0F)));
    public static final Block SPRUCE_PLANKS = register("spruce_planks", new Block(BlockBehaviour.Properties.of().strength(2.0F, 3.0F)));
    public static final LeavesBlock SPRUCE_LEAVES = register("spruce_leaves", new LeavesBlock(BlockBehaviour.Properties.of().strength(0.2F).randomTicks().noOcclusion()));
    public static final SaplingBlock SPRUCE_SAPLING = register("spruce_sapling", new SaplingBlock(new TreeGrower("spruce", Optional.empty(), Optional.empty(), Optional.empty()), BlockBehaviour.Properties.of().noCollission().randomTicks().instabreak()));
    public static final RotatedPillarBlock BIRCH_LOG = register("birch_log", new RotatedPillarBlock(BlockBehaviour.Properties.of().strength(2.0F)));
    public static final Block BIRCH_PLANKS = register("birch_planks", new Block(BlockBehaviour.Properties.of().strength(2.0F, 3.0F)));
    public static final LeavesBlock BIRCH_LEAVES = register("birch_leaves", new LeavesBlock(BlockBehaviour.Properties.of().strength(0.2F).randomTicks().noOcclusion()));
    public static final SaplingBlock BIRCH_SAPLING = register("birch_sapling", new SaplingBlock(new TreeGrower("birch", Optional.empty(), Optional.empty(), Optional.empty()), BlockBehaviour.Properties.of().noCollission().randomTicks().instabreak()));
    public static final RotatedPillarBlock JUNGLE_LOG = register("jungle_log", new RotatedPillarBlock(BlockBehaviour.Properties.of().strength(2.0F)));
    public static final Block JUNGLE_PLANKS = register("jungle_planks", new Block(BlockBehaviour.Properties.of().strength(2.0F, 3.0F)));
    public static final LeavesBlock JUNGLE_LEAVES = register("jungle_leaves", new LeavesBlock(BlockBehaviour.Properties.of().strength(0.2F).randomTicks().noOcclusion()));
    public static final SaplingBlock JUNGLE_SAPLING = register("jungle_sapling", new SaplingBlock(new TreeGrower("jungle", Optional.empty(), Optional.empty(), Optional.empty()), BlockBehaviour.Properties.of().noCollission().randomTicks().instabreak()));
    public static final RotatedPillarBlock ACACIA_LOG = register("acacia_log", new RotatedPillarBlock(BlockBehaviour.Properties.of().strength(2.0F)));
    public static final Block ACACIA_PLANKS = register("acacia_planks", new Block(BlockBehaviour.Properties.of().strength(2.0F, 3.0F)));
    public static final LeavesBlock ACACIA_LEAVES = register("acacia_leaves", new LeavesBlock(BlockBehaviour.Properties.of().strength(0.2F).randomTicks().noOcclusion()));
    public static final SaplingBlock ACACIA_SAPLING = register("acacia_sapling", new SaplingBlock(new TreeGrower("acacia", Optional.empty(), Optional.empty(), Optional.empty()), BlockBehaviour.Properties.of().noCollission().randomTicks().instabreak()));
    public static final RotatedPillarBlock DARK_OAK_LOG = register("dark_oak_log", new RotatedPillarBlock(BlockBehaviour.Properties.of().strength(2.0F)));
    public static final Block DARK_OAK_PLANKS = register("dark_oak_planks", new Block(BlockBehaviour.Properties.of().strength(2.0F, 3.0F)));
    public static final LeavesBlock DARK_OAK_LEAVES = register("dark_oak_leaves", new LeavesBlock(BlockBehaviour.Properties.of().strength(0.2F).randomTicks().noOcclusion()));
    public static final SaplingBlock DARK_OAK_SAPLING = register("dark_oak_sapling", new SaplingBlock(new TreeGrower("dark_oak", Optional.empty(), Optional.empty(), Optional.empty()), BlockBehaviour.Properties.of().noCollission().randomTicks().instabreak()));
    public static final Block GLASS = register("glass", new Block(BlockBehaviour.Properties.of().strength(0.3F).noOcclusion()));
    /**
     * A plain Block, so using the table opens no crafting menu, unlike Minecraft's
     * CraftingTableBlock.
     */
    public static final Block CRAFTING_TABLE = register("crafting_table", new Block(BlockBehaviour.Properties.of().strength(2.5F)));
    /**
     * Minecraft's TorchBlock needs support below, has a small shape and shows flame particles;
     * this plain Block only carries the light level 14.
     */
    public static final Block TORCH = register("torch", new Block(BlockBehaviour.Properties.of().noCollission().instabreak().lightLevel(s -> 14)));
    public static final CropBlock WHEAT = register("wheat", new CropBlock(BlockBehaviour.Properties.of().noCollission().randomTicks().instabreak()));
    public static final CropBlock CARROTS = register("carrots", new CropBlock(BlockBehaviour.Properties.of().noCollission().randomTicks().instabreak()));
    public static final CropBlock POTATOES = register("potatoes", new CropBlock(BlockBehaviour.Properties.of().noCollission().randomTicks().instabreak()));
    public static final SweetBerryBushBlock SWEET_BERRY_BUSH = register("sweet_berry_bush", new SweetBerryBushBlock(BlockBehaviour.Properties.of().randomTicks().noCollission()));
    public static final BeetrootBlock BEETROOTS = register("beetroots", new BeetrootBlock(BlockBehaviour.Properties.of().noCollission().randomTicks().instabreak()));
    /**
     * These plants are plain Blocks here; in Minecraft they are bush or flower blocks that need
     * suitable ground and break when it is removed.
     */
    public static final Block SHORT_GRASS = register("short_grass", new Block(BlockBehaviour.Properties.of().replaceable().noCollission().instabreak()));
    public static final Block FERN = register("fern", new Block(BlockBehaviour.Properties.of().replaceable().noCollission().instabreak()));
    public static final Block DEAD_BUSH = register("dead_bush", new Block(BlockBehaviour.Properties.of().replaceable().noCollission().instabreak()));
    public static final Block SEAGRASS = register("seagrass", new Block(BlockBehaviour.Properties.of().replaceable().noCollission().instabreak()));
    public static final Block NETHER_SPROUTS = register("nether_sprouts", new Block(BlockBehaviour.Properties.of().replaceable().noCollission().instabreak()));
    public static final Block DANDELION = register("dandelion", new Block(BlockBehaviour.Properties.of().replaceable().noCollission().instabreak()));
    public static final Block POPPY = register("poppy", new Block(BlockBehaviour.Properties.of().replaceable().noCollission().instabreak()));
    public static final Block BLUE_ORCHID = register("blue_orchid", new Block(BlockBehaviour.Properties.of().replaceable().noCollission().instabreak()));
    public static final Block ALLIUM = register("allium", new Block(BlockBehaviour.Properties.of().replaceable().noCollission().instabreak()));
    public static final Block AZURE_BLUET = register("azure_bluet", new Block(BlockBehaviour.Properties.of().replaceable().noCollission().instabreak()));
    public static final Block RED_TULIP = register("red_tulip", new Block(BlockBehaviour.Properties.of().replaceable().noCollission().instabreak()));
    public static final Block OXEYE_DAISY = register("oxeye_daisy", new Block(BlockBehaviour.Properties.of().replaceable().noCollission().instabreak()));
    public static final Block CORNFLOWER = register("cornflower", new Block(BlockBehaviour.Properties.of().replaceable().noCollission().instabreak()));
    public static final Block LILY_OF_THE_VALLEY = register("lily_of_the_valley", new Block(BlockBehaviour.Properties.of().replaceable().noCollission().instabreak()));
    public static final DoublePlantBlock TALL_GRASS = register("tall_grass", new DoublePlantBlock(BlockBehaviour.Properties.of().replaceable().noCollission().instabreak()));
    public static final DoublePlantBlock LARGE_FERN = register("large_fern", new DoublePlantBlock(BlockBehaviour.Properties.of().replaceable().noCollission().instabreak()));
    public static final DoublePlantBlock TALL_SEAGRASS = register("tall_seagrass", new DoublePlantBlock(BlockBehaviour.Properties.of().replaceable().noCollission().instabreak()));
    public static final DoublePlantBlock SUNFLOWER = register("sunflower", new DoublePlantBlock(BlockBehaviour.Properties.of().noCollission().instabreak()));
    public static final DoublePlantBlock LILAC = register("lilac", new DoublePlantBlock(BlockBehaviour.Properties.of().noCollission().instabreak()));
    public static final DoublePlantBlock ROSE_BUSH = register("rose_bush", new DoublePlantBlock(BlockBehaviour.Properties.of().noCollission().instabreak()));
    public static final DoublePlantBlock PEONY = register("peony", new DoublePlantBlock(BlockBehaviour.Properties.of().noCollission().instabreak()));
    public static final VineBlock VINE = register("vine", new VineBlock(BlockBehaviour.Properties.of().replaceable().noCollission().randomTicks().strength(0.2F)));
    public static final Block GLOW_LICHEN = register("glow_lichen", new Block(BlockBehaviour.Properties.of().replaceable().noCollission().strength(0.2F).lightLevel(s -> 7)));
    /**
     * A plain Block, so entities are not slowed inside it as with Minecraft's WebBlock.
     */
    public static final Block COBWEB = register("cobweb", new Block(BlockBehaviour.Properties.of().noCollission().requiresCorrectToolForDrops().strength(4.0F)));
    public static final SnowLayerBlock SNOW = register("snow", new SnowLayerBlock(BlockBehaviour.Properties.of().replaceable().randomTicks().strength(0.1F).requiresCorrectToolForDrops()));
    public static final Block SNOW_BLOCK = register("snow_block", new Block(BlockBehaviour.Properties.of().requiresCorrectToolForDrops().strength(0.2F)));
    /**
     * Minecraft's PowderSnowBlock lets entities sink in and freeze; this plain Block only drops
     * collision.
     */
    public static final Block POWDER_SNOW = register("powder_snow", new Block(BlockBehaviour.Properties.of().strength(0.25F).noCollission()));
    /**
     * Ice here has random ticks but is a plain Block; Minecraft's IceBlock melts near bright light
     * and leaves water when broken over a solid block.
     */
    public static final Block ICE = register("ice", new Block(BlockBehaviour.Properties.of().strength(0.5F).randomTicks()));
    /**
     * A plain Block, so shears cannot carve it as they can Minecraft's PumpkinBlock.
     */
    public static final Block PUMPKIN = register("pumpkin", new Block(BlockBehaviour.Properties.of().strength(1.0F)));
    public static final Block MELON = register("melon", new Block(BlockBehaviour.Properties.of().strength(1.0F)));
    public static final CarvedPumpkinBlock CARVED_PUMPKIN = register("carved_pumpkin", new CarvedPumpkinBlock(BlockBehaviour.Properties.of().strength(1.0F)));
    public static final CarvedPumpkinBlock JACK_O_LANTERN = register("jack_o_lantern", new CarvedPumpkinBlock(BlockBehaviour.Properties.of().strength(1.0F).lightLevel(s -> 15)));
    public static final LightBlock LIGHT = register("light", new LightBlock(BlockBehaviour.Properties.of().replaceable().strength(-1.0F, 3600000.8F).noLootTable().noOcclusion().lightLevel(s -> s.getValue(LightBlock.LEVEL))));
    public static final BubbleColumnBlock BUBBLE_COLUMN = register("bubble_column", new BubbleColumnBlock(BlockBehaviour.Properties.of().replaceable().noCollission().noLootTable().liquid()));
    public static final SugarCaneBlock SUGAR_CANE = register("sugar_cane", new SugarCaneBlock(BlockBehaviour.Properties.of().noCollission().randomTicks().instabreak()));
    public static final CactusBlock CACTUS = register("cactus", new CactusBlock(BlockBehaviour.Properties.of().randomTicks().strength(0.4F)));
    public static final NetherWartBlock NETHER_WART = register("nether_wart", new NetherWartBlock(BlockBehaviour.Properties.of().noCollission().randomTicks()));
    public static final ChorusFlowerBlock CHORUS_FLOWER = register("chorus_flower", new ChorusFlowerBlock(BlockBehaviour.Properties.of().randomTicks().strength(0.4F).noOcclusion()));
    public static final TurtleEggBlock TURTLE_EGG = register("turtle_egg", new TurtleEggBlock(BlockBehaviour.Properties.of().strength(0.5F).randomTicks().noOcclusion()));
    public static final RespawnAnchorBlock RESPAWN_ANCHOR = register("respawn_anchor", new RespawnAnchorBlock(BlockBehaviour.Properties.of().requiresCorrectToolForDrops().strength(50.0F, 1200.0F)));
    public static final ComparatorBlock COMPARATOR = register("comparator", new ComparatorBlock(BlockBehaviour.Properties.of().instabreak()));
    public static final BellBlock BELL = register("bell", new BellBlock(BlockBehaviour.Properties.of().requiresCorrectToolForDrops().strength(5.0F)));
    public static final CampfireBlock CAMPFIRE = register("campfire", new CampfireBlock(BlockBehaviour.Properties.of().strength(2.0F).noOcclusion().lightLevel(s -> s.getValue(CampfireBlock.LIT) ? 15 : 0)));
    public static final CampfireBlock SOUL_CAMPFIRE = register("soul_campfire", new CampfireBlock(BlockBehaviour.Properties.of().strength(2.0F).noOcclusion().lightLevel(s -> s.getValue(CampfireBlock.LIT) ? 10 : 0)));
    public static final DecoratedPotBlock DECORATED_POT = register("decorated_pot", new DecoratedPotBlock(BlockBehaviour.Properties.of().strength(0.0F, 0.0F).noOcclusion()));
    /**
     * The empty cauldron is a plain Block, so it does not fill from buckets, rain or dripstone as
     * Minecraft's CauldronBlock does.
     */
    public static final Block CAULDRON = register("cauldron", new Block(BlockBehaviour.Properties.of().requiresCorrectToolForDrops().strength(2.0F).noOcclusion()));
    public static final LayeredCauldronBlock WATER_CAULDRON = register("water_cauldron", new LayeredCauldronBlock(BlockBehaviour.Properties.of().requiresCorrectToolForDrops().strength(2.0F).noOcclusion()));
    /**
     * Minecraft's lava cauldron burns entities standing inside it; this plain Block only gives off
     * light 15.
     */
    public static final Block LAVA_CAULDRON = register("lava_cauldron", new Block(BlockBehaviour.Properties.of().requiresCorrectToolForDrops().strength(2.0F).noOcclusion().lightLevel(s -> 15)));
    public static final LayeredCauldronBlock POWDER_SNOW_CAULDRON = register("powder_snow_cauldron", new LayeredCauldronBlock(BlockBehaviour.Properties.of().requiresCorrectToolForDrops().strength(2.0F).noOcclusion()));
    public static final SkullBlock SKELETON_SKULL = register("skeleton_skull", new SkullBlock(BlockBehaviour.Properties.of().strength(1.0F)));
    public static final WallSkullBlock SKELETON_WALL_SKULL = register("skeleton_wall_skull", new WallSkullBlock(BlockBehaviour.Properties.of().strength(1.0F)));
    public static final SkullBlock WITHER_SKELETON_SKULL = register("wither_skeleton_skull", new SkullBlock(BlockBehaviour.Properties.of().strength(1.0F)));
    public static final WallSkullBlock WITHER_SKELETON_WALL_SKULL = register("wither_skeleton_wall_skull", new WallSkullBlock(BlockBehaviour.Properties.of().strength(1.0F)));
    public static final SkullBlock ZOMBIE_HEAD = register("zombie_head", new SkullBlock(BlockBehaviour.Properties.of().strength(1.0F)));
    public static final WallSkullBlock ZOMBIE_WALL_HEAD = register("zombie_wall_head", new WallSkullBlock(BlockBehaviour.Properties.of().strength(1.0F)));
    public static final SkullBlock PLAYER_HEAD = register("player_head", new SkullBlock(BlockBehaviour.Properties.of().strength(1.0F)));
    public static final WallSkullBlock PLAYER_WALL_HEAD = register("player_wall_head", new WallSkullBlock(BlockBehaviour.Properties.of().strength(1.0F)));
    public static final SkullBlock CREEPER_HEAD = register("creeper_head", new SkullBlock(BlockBehaviour.Properties.of().strength(1.0F)));
    public static final WallSkullBlock CREEPER_WALL_HEAD = register("creeper_wall_head", new WallSkullBlock(BlockBehaviour.Properties.of().strength(1.0F)));
    public static final SkullBlock DRAGON_HEAD = register("dragon_head", new SkullBlock(BlockBehaviour.Properties.of().strength(1.0F)));
    public static final WallSkullBlock DRAGON_WALL_HEAD = register("dragon_wall_head", new WallSkullBlock(BlockBehaviour.Properties.of().strength(1.0F)));
    public static final SkullBlock PIGLIN_HEAD = register("piglin_head", new SkullBlock(BlockBehaviour.Properties.of().strength(1.0F)));
    public static final WallSkullBlock PIGLIN_WALL_HEAD = register("piglin_wall_head", new WallSkullBlock(BlockBehaviour.Properties.of().strength(1.0F)));
    public static final ChestBlock CHEST = register("chest", new ChestBlock(BlockBehaviour.Properties.of().strength(2.5F)));
    public static final TrappedChestBlock TRAPPED_CHEST = register("trapped_chest", new TrappedChestBlock(BlockBehaviour.Properties.of().strength(2.5F)));
    public static final EnderChestBlock ENDER_CHEST = register("ender_chest", new EnderChestBlock(BlockBehaviour.Properties.of().requiresCorrectToolForDrops().strength(22.5F, 600.0F).lightLevel(s -> 7)));
    public static final BarrelBlock BARREL = register("barrel", new BarrelBlock(BlockBehaviour.Properties.of().strength(2.5F)));
    public static final FurnaceBlock FURNACE = register("furnace", new FurnaceBlock(BlockBehaviour.Properties.of().requiresCorrectToolForDrops().strength(3.5F)));
    public static final HopperBlock HOPPER = register("hopper", new HopperBlock(BlockBehaviour.Properties.of().requiresCorrectToolForDrops().strength(3.0F, 4.8F).noOcclusion()));
    public static final LecternBlock LECTERN = register("lectern", new LecternBlock(BlockBehaviour.Properties.of().strength(2.5F)));
    public static final ComposterBlock COMPOSTER = register("composter", new ComposterBlock(BlockBehaviour.Properties.of().strength(0.6F)));
    public static final BeehiveBlock BEEHIVE = register("beehive", new BeehiveBlock(BlockBehaviour.Properties.of().strength(0.6F)));
    public static final BeehiveBlock BEE_NEST = register("bee_nest", new BeehiveBlock(BlockBehaviour.Properties.of().strength(0.3F)));
    public static final BedBlock RED_BED = register("red_bed", new BedBlock(BlockBehaviour.Properties.of().strength(0.2F).noOcclusion()));
    public static final BedBlock WHITE_BED = register("white_bed", new BedBlock(BlockBehaviour.Properties.of().strength(0.2F).noOcclusion()));
    public static final DoorBlock OAK_DOOR = register("oak_door", new DoorBlock(BlockBehaviour.Properties.of().strength(3.0F).noOcclusion()));
    public static final DoorBlock IRON_DOOR = register("iron_door", new DoorBlock(BlockBehaviour.Properties.of().requiresCorrectToolForDrops().strength(5.0F).noOcclusion()));
    public static final CakeBlock CAKE = register("cake", new CakeBlock(BlockBehaviour.Properties.of().strength(0.5F)));
    /**
     * No light level is set for candles here, so they stay dark even when lit; Minecraft gives 3
     * light per lit candle.
     */
    public static final CandleBlock CANDLE = register("candle", new CandleBlock(BlockBehaviour.Properties.of().noOcclusion().strength(0.1F)));
    public static final CandleBlock WHITE_CANDLE = register("white_candle", new CandleBlock(BlockBehaviour.Properties.of().noOcclusion().strength(0.1F)));
    public static final CandleCakeBlock CANDLE_CAKE = register("candle_cake", new CandleCakeBlock(CANDLE, BlockBehaviour.Properties.ofLegacyCopy(CAKE).lightLevel(s -> s.getValue(CandleCakeBlock.LIT) ? 3 : 0)));
    public static final CandleCakeBlock WHITE_CANDLE_CAKE = register("white_candle_cake", new CandleCakeBlock(WHITE_CANDLE, BlockBehaviour.Properties.ofLegacyCopy(CANDLE_CAKE)));
    public static final CommandBlock COMMAND_BLOCK = register("command_block", new CommandBlock(BlockBehaviour.Properties.of().requiresCorrectToolForDrops().strength(-1.0F, 3600000.0F).noLootTable()));

    static {
        TagKey.addValues(BlockTags.LOGS, ids("oak_log", "spruce_log", "birch_log", "jungle_log", "acacia_log", "dark_oak_log"));
        TagKey.addValues(BlockTags.LEAVES, ids("oak_leaves", "spruce_leaves", "birch_leaves", "jungle_leaves", "acacia_leaves", "dark_oak_leaves"));
        TagKey.addValues(BlockTags.SAPLINGS, ids("oak_sapling", "spruce_sapling", "birch_sapling", "jungle_sapling", "acacia_sapling", "dark_oak_sapling"));
        TagKey.addValues(BlockTags.CROPS, ids("wheat", "carrots", "potatoes", "beetroots"));
        TagKey.addValues(BlockTags.DIRT, ids("dirt", "grass_block", "podzol", "coarse_dirt", "mycelium", "rooted_dirt", "moss_block", "mud"));
        TagKey.addValues(BlockTags.SAND, ids("sand", "red_sand"));
        TagKey.addValues(BlockTags.FLOWERS, ids("dandelion", "poppy", "blue_orchid", "allium", "azure_bluet", "red_tulip", "oxeye_daisy",
                "cornflower", "lily_of_the_valley", "sunflower", "lilac", "rose_bush", "peony"));
        TagKey.addValues(BlockTags.BASE_STONE_OVERWORLD, ids("stone", "granite", "diorite", "andesite", "deepslate"));
        TagKey.addValues(BlockTags.MINEABLE_WITH_PICKAXE, ids("stone", "cobblestone", "deepslate", "granite", "diorite", "andesite", "netherrack",
                "end_stone", "coal_ore", "iron_ore", "copper_ore", "gold_ore", "redstone_ore", "lapis_ore", "diamond_ore", "emerald_ore",
                "deepslate_iron_ore", "deepslate_diamond_ore", "iron_block", "gold_block", "diamond_block", "obsidian", "ice", "furnace",
                "hopper", "bell", "cauldron", "water_cauldron", "lava_cauldron", "powder_snow_cauldron", "respawn_anchor", "ender_chest", "iron_door"));
        TagKey.addValues(BlockTags.MINEABLE_WITH_AXE, ids("oak_log", "spruce_log", "birch_log", "jungle_log", "acacia_log", "dark_oak_log",
                "oak_planks", "spruce_planks", "birch_planks", "jungle_planks", "acacia_planks", "dark_oak_planks", "crafting_table", "chest",
                "trapped_chest", "barrel", "lectern", "composter", "beehive", "bee_nest", "oak_door", "campfire", "soul_campfire",
                "pumpkin", "carved_pumpkin", "jack_o_lantern", "melon", "vine"));
        TagKey.addValues(BlockTags.MINEABLE_WITH_SHOVEL, ids("dirt", "coarse_dirt", "rooted_dirt", "podzol", "mycelium", "mud", "grass_block",
                "dirt_path", "farmland", "sand", "red_sand", "gravel", "soul_sand", "soul_soil", "clay", "snow", "snow_block", "powder_snow"));
        TagKey.addValues(BlockTags.MINEABLE_WITH_HOE, ids("oak_leaves", "spruce_leaves", "birch_leaves", "jungle_leaves", "acacia_leaves",
                "dark_oak_leaves", "moss_block", "nether_wart"));
    }

    private static String[] ids(String... names) {
        String[] out = new String[names.length];
        for (int i = 0; i < names.length; i++) out[i] = "minecraft:" + names[i];
        return out;
    }

    private static <T extends Block> T register(String name, T block) { return Registry.register(BuiltInRegistries.BLOCK, name, block); }

    /** Tag membership of a block: its registry id is in the tag (see TagKey). */
    static boolean isInTag(Block block, TagKey<Block> tag) {
        var id = BuiltInRegistries.BLOCK.getKey(block);
        return id != null && BuiltInRegistries.BLOCK.containsKey(id) && tag.contains(id);
    }
}
