// Stand-in for Minecraft's Block: a block type with its state definition, default state, item link and drop helpers.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_KNOWN_SHAPE = 16;
    public static final int UPDATE_SUPPRESS_DROPS = 32;
    public static final int UPDATE_MOVE_BY_PISTON = 64;
    public static final int UPDATE_ALL = 3;

    private static final List<BlockState> BLOCK_STATE_IDS = new ArrayList<>();
    private static final java.util.Map<BlockState, Integer> IDS_BY_STATE = new java.util.IdentityHashMap<>();

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        stateDefinition = builder.create(Block::defaultBlockState, BlockState::new);
        registerDefaultState(stateDefinition.any());
        // Ids are handed out here as each block is built; Minecraft fills its state id map in the
        // Blocks class after registration, so numbers here need not match Minecraft's.
        synchronized (BLOCK_STATE_IDS) {
            for (BlockState state : stateDefinition.getPossibleStates()) {
                IDS_BY_STATE.put(state, BLOCK_STATE_IDS.size());
                BLOCK_STATE_IDS.add(state);
            }
        }
    }

    public static int getId(BlockState state) {
        synchronized (BLOCK_STATE_IDS) {
            Integer id = IDS_BY_STATE.get(state);
            // An unknown or null state gives -1 in this stub; Minecraft's getId returns 0 for
            // both.
            return id == null ? -1 : id;
        }
    }

    public static BlockState stateById(int id) {
        synchronized (BLOCK_STATE_IDS) {
            return id >= 0 && id < BLOCK_STATE_IDS.size() ? BLOCK_STATE_IDS.get(id) : Blocks.AIR.defaultBlockState();
        }
    }

    @Override
    protected Block asBlock() { return this; }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {}

    protected final void registerDefaultState(BlockState state) { defaultBlockState = state; }

    public final BlockState defaultBlockState() { return defaultBlockState; }

    public StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }

    public BlockState getStateForPlacement(BlockPlaceContext context) { return defaultBlockState(); }

    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {}

    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) { return state; }

    public void destroy(LevelAccessor level, BlockPos pos, BlockState state) {}

    @Override
    public Item asItem() { return Item.BY_BLOCK.getOrDefault(this, Items.AIR); }

    /** NeoForge's tool hook: a hoe tills grass, dirt and paths to farmland, coarse and rooted dirt to dirt, under air. */
    public BlockState getToolModifiedState(BlockState state, net.minecraft.world.item.context.UseOnContext context, net.neoforged.neoforge.common.ItemAbility ability, boolean simulate) {
        // Only hoe tilling is handled in this stub; NeoForge's default also answers axe stripping,
        // scraping and wax removal and shovel flattening, all of which return null here.
        if (ability != net.neoforged.neoforge.common.ItemAbilities.HOE_TILL || !context.getLevel().getBlockState(context.getClickedPos().above()).isAir()) return null;
        if (this == Blocks.GRASS_BLOCK || this == Blocks.DIRT || this == Blocks.DIRT_PATH) return Blocks.FARMLAND.defaultBlockState();
        return this == Blocks.COARSE_DIRT || this == Blocks.ROOTED_DIRT ? Blocks.DIRT.defaultBlockState() : null;
    }

    public static Block byItem(Item item) { return item instanceof net.minecraft.world.item.BlockItem b ? b.getBlock() : Blocks.AIR; }

    public String getDescriptionId() {
        ResourceLocation key = BuiltInRegistries.BLOCK.getKey(this);
        return "block." + (key == null ? "unregistered" : key.getNamespace() + "." + key.getPath().replace('/', '.'));
    }

    public MutableComponent getName() { return Component.translatable(getDescriptionId()); }

    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.box(x1 / 16, y1 / 16, z1 / 16, x2 / 16, y2 / 16, z2 / 16);
    }

    public static boolean isInTag(Block block, TagKey<Block> tag) { return Blocks.isInTag(block, tag); }

    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity) {
        return new ArrayList<>(state.getDrops(level, pos));
    }

    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity, Entity entity, ItemStack tool) {
        // The entity and tool are dropped here, unlike Minecraft, which passes them into the loot
        // context so tool-dependent drops such as silk touch or fortune apply.
        return getDrops(state, level, pos, blockEntity);
    }

    public static void dropResources(BlockState state, Level level, BlockPos pos) { dropResources(state, level, pos, null); }

    public static void dropResources(BlockState state, LevelAccessor level, BlockPos pos, BlockEntity blockEntity) {
        // Minecraft also calls spawnAfterBreak on the state after popping the drops; this stub
        // does not.
        if (level instanceof ServerLevel server) for (ItemStack stack : getDrops(state, server, pos, blockEntity)) popResource(server, pos, stack);
    }

    /** A block broken by an entity: its drops go through NeoForge's BlockDropsEvent before they spawn. */
    public static void dropResources(BlockState state, Level level, BlockPos pos, BlockEntity blockEntity, Entity entity, ItemStack tool) {
        if (!(level instanceof ServerLevel server)) return;
        List<ItemEntity> drops = new ArrayList<>();
        for (ItemStack stack : getDrops(state, server, pos, blockEntity, entity, tool)) {
            if (stack.isEmpty()) continue;
            ItemEntity drop = new ItemEntity(server, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
            drop.setDefaultPickUpDelay();
            drops.add(drop);
        }
        net.neoforged.neoforge.common.CommonHooks.handleBlockDrops(server, pos, state, blockEntity, drops, entity, tool);
    }

    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        if (level.isClientSide || stack.isEmpty()) return;
        // Items spawn at the exact block centre in this stub; Minecraft jitters the spawn position
        // and spawns nothing when the doTileDrops game rule is off.
        ItemEntity entity = new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
        entity.setDefaultPickUpDelay();
        level.addFreshEntity(entity);
    }

    /** Vanilla stand-in blocks: turns every direction, axis and 16-step rotation property of a state. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected static BlockState rotateProperties(BlockState state, Rotation rotation) {
        BlockState result = state;
        for (Property<?> property : state.getProperties()) {
            Object value = state.getValue(property);
            Object turned = value;
            if (value instanceof Direction direction) turned = rotation.rotate(direction);
            else if (value instanceof Direction.Axis axis && axis != Direction.Axis.Y
                    && (rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90)) turned = axis == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X;
            else if (property == BlockStateProperties.ROTATION_16) turned = rotation.rotate((Integer) value, 16);
            if (turned != value && property.getPossibleValues().contains(turned)) result = result.setValue((Property) property, (Comparable) turned);
        }
        return result;
    }

    /** Vanilla stand-in blocks: mirrors every direction and 16-step rotation property of a state. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected static BlockState mirrorProperties(BlockState state, Mirror mirror) {
        BlockState result = state;
        for (Property<?> property : state.getProperties()) {
            Object value = state.getValue(property);
            Object turned = value;
            if (value instanceof Direction direction) turned = mirror.mirror(direction);
            else if (property == BlockStateProperties.ROTATION_16) turned = mirror.mirror((Integer) value, 16);
            if (turned != value && property.getPossibleValues().contains(turned)) result = result.setValue((Property) property, (Comparable) turned);
        }
        return result;
    }

    public static boolean shouldRenderFace(BlockState state, BlockGetter level, BlockPos pos, Direction face, BlockPos neighborPos) {
        BlockState neighbor = level.getBlockState(neighborPos);
        return !(neighbor.canOcclude() && Shapes.isFullBlock(neighbor.getShape(level, neighborPos)));
    }

    public static BlockState updateFromNeighbourShapes(BlockState state, LevelAccessor level, BlockPos pos) {
        BlockState result = state;
        for (Direction direction : Direction.values()) {
            BlockPos neighbor = pos.relative(direction);
            result = result.updateShape(direction, level.getBlockState(neighbor), level, pos, neighbor);
        }
        return result;
    }

    @Override
    public String toString() {
        ResourceLocation key = BuiltInRegistries.BLOCK.getKey(this);
        return "Block{" + (key == null ? getClass().getSimpleName() : key) + "}";
    }
}
