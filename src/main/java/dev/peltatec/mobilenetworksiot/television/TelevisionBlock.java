/*
 * Places and tears down a television made of several blocks. Six core cells of this block,
 * numbered by PART, form a three-wide, two-high grid that grows up from the root, or down when
 * MOUNT is DOWN. Extra cells from TelevisionGeometry are filled with part blocks whose block
 * entity stores the root. origin and cell convert between any cell and the root, and footprint and
 * belongs define the set. rebuild lays the set out, while UPDATING keeps rebuild's own removals
 * from destroying the root. Only the root holds a block entity and a device record, and breaking
 * any other cell destroys the root, which clears the rest.
 */
package dev.peltatec.mobilenetworksiot.television;

import com.nathan.mobilenetworks.MobileNetworks;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.device.DeviceRecord;
import dev.peltatec.mobilenetworksiot.device.DeviceStore;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class TelevisionBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Index of a core cell: part % 3 is its column and part / 3 its row.
     */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 5);
    /**
     * Holds the face clicked on placement; DOWN flips the grid so it grows downward from the root.
     */
    public static final DirectionProperty MOUNT = DirectionProperty.create("mount");
    public static final IntegerProperty PITCH = IntegerProperty.create("pitch", 0, 2);
    public static final IntegerProperty YAW = IntegerProperty.create("yaw", 0, 2);
    // Roots whose multiblock is currently being rebuilt; part removals there must not destroy the root
    private static final Set<Updating> UPDATING = new HashSet<>();

    private record Updating(Level level, BlockPos root) {
    }

    public static boolean updating(Level level, BlockPos root) {
        return UPDATING.contains(new Updating(level, root));
    }

    public TelevisionBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.SOUTH).setValue(PART, 0).setValue(MOUNT, Direction.UP).setValue(PITCH, 1).setValue(YAW, 1));
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(new Property[]{FACING, PART, MOUNT, PITCH, YAW});
    }

    public static BlockPos cell(BlockPos origin, Direction facing, int part) {
        // Ignores MOUNT and always grows upward: part 4 sits one column counterclockwise of facing
        // and one block up.
        return origin.relative(facing.getCounterClockWise(), part % 3).above(part / 3);
    }

    public static BlockPos origin(BlockPos pos, BlockState state) {
        int part = state.getValue(PART);
        // Inverse of cell(root, state, part): for part 5 with MOUNT UP the root is two columns
        // clockwise and one block down; with MOUNT DOWN it is one block up instead.
        return pos.relative(state.getValue(FACING).getCounterClockWise(), -(part % 3)).above(state.getValue(MOUNT) == Direction.DOWN ? part / 3 : -(part / 3));
    }

    public static BlockPos cell(BlockPos root, BlockState state, int part) {
        return root.relative(state.getValue(FACING).getCounterClockWise(), part % 3).above(state.getValue(MOUNT) == Direction.DOWN ? -(part / 3) : part / 3);
    }

    public static Set<BlockPos> footprint(BlockPos root, BlockState state) {
        HashSet<BlockPos> cells = new HashSet<>();
        for (int i = 0; i < 6; i++) {
            cells.add(cell(root, state, i));
        }
        // Geometry offsets are relative to the root and may coincide with core cells; the set
        // drops duplicates.
        for (BlockPos offset : TelevisionGeometry.cells(state).keySet()) {
            cells.add(root.offset(offset));
        }
        return cells;
    }

    public static boolean belongs(BlockGetter level, BlockPos pos, BlockPos root) {
        BlockState state = level.getBlockState(pos);
        // A position belongs to a root if it is a core cell whose computed origin is that root, or
        // a part block whose stored root equals it.
        return (state.getBlock() instanceof TelevisionBlock) && origin(pos, state).equals(root) || (level.getBlockEntity(pos) instanceof TelevisionPartBlockEntity p) && root.equals(p.root);
    }

    public static boolean fits(Level level, BlockPos root, BlockState state, boolean existing) {
        for (BlockPos pos : footprint(root, state)) {
            // With existing true, occupied cells that already belong to this root count as free,
            // so a new state can be checked in place; otherwise every cell must be air.
            if (level.isOutsideBuildHeight(pos) || !level.getWorldBorder().isWithinBounds(pos) || (!level.getBlockState(pos).isAir() && (!existing || !belongs(level, pos, root)))) {
                return false;
            }
            if (!level.getFluidState(pos).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public static void rebuild(Level level, BlockPos root, BlockState old, BlockState next) {
        Updating marker = new Updating(level, root);
        UPDATING.add(marker);
        try {
            // Only cells the new layout no longer uses are removed; cells it keeps are overwritten
            // in place below.
            Set<BlockPos> needed = footprint(root, next);
            for (BlockPos pos : footprint(root, old)) {
                if (!needed.contains(pos) && belongs(level, pos, root)) {
                    level.removeBlock(pos, false);
                }
            }
            for (int i = 0; i < 6; i++) {
                // Rewriting a core cell with this same block changes only its state, so onRemove
                // skips its teardown branch.
                level.setBlock(cell(root, next, i), next.setValue(PART, i), UPDATE_ALL);
            }
            HashSet<BlockPos> core = new HashSet<>();
            for (int i = 0; i < 6; i++) {
                core.add(cell(root, next, i));
            }
            for (BlockPos pos : needed) {
                if (!core.contains(pos)) {
                    // The part block's entity gets an immutable copy of the root, is saved via
                    // setChanged and is sent to clients so they resolve the same root.
                    level.setBlock(pos, IoTAddon.TV_PART.get().defaultBlockState(), UPDATE_ALL);
                    if (level.getBlockEntity(pos) instanceof TelevisionPartBlockEntity p) {
                        p.root = root.immutable();
                        p.setChanged();
                        level.sendBlockUpdated(pos, p.getBlockState(), p.getBlockState(), UPDATE_ALL);
                    }
                }
            }
        } finally {
            // Removed in finally so a failed rebuild cannot leave the root shielded from teardown.
            UPDATING.remove(marker);
        }
    }

    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // A wall click makes the TV face out from the wall; a floor or ceiling click turns it
        // toward the player, e.g. looking north gives SOUTH.
        Direction facing = context.getClickedFace().getAxis().isHorizontal() ? context.getClickedFace() : context.getHorizontalDirection().getOpposite();
        BlockState state = defaultBlockState().setValue(FACING, facing).setValue(MOUNT, context.getClickedFace());
        // Uses canBeReplaced rather than the air test in fits, so replaceable blocks count as free
        // here.
        for (BlockPos pos : footprint(context.getClickedPos(), state)) {
            // Returning null cancels placement when any footprint cell is blocked; the placing player is told why.
            if (context.getLevel().isOutsideBuildHeight(pos) || !context.getLevel().getWorldBorder().isWithinBounds(pos) || !context.getLevel().getBlockState(pos).canBeReplaced(context) || !context.getLevel().getFluidState(pos).isEmpty()) {
                if (context.getPlayer() instanceof ServerPlayer player) player.displayClientMessage(Component.translatable("iot.tv.obstructed"), true);
                return null;
            }
        }
        return state;
    }

    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the root cell (PART 0) gets a block entity; the other core cells carry none.
        if (state.getValue(PART) == 0) {
            return new TelevisionBlockEntity(pos, state);
        }
        return null;
    }

    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Each cell's shape is looked up by its offset from the root; offsets with no geometry
        // entry get an empty shape.
        return TelevisionGeometry.cells(state).getOrDefault(pos.subtract(origin(pos, state)), Shapes.empty());
    }

    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity entity, ItemStack stack) {
        if (!level.isClientSide) {
            // Old and next are the same state, so nothing is removed and the call lays out every
            // cell around the new root.
            rebuild(level, pos, state, state);
            if ((entity instanceof ServerPlayer) && (level.getBlockEntity(pos) instanceof TelevisionBlockEntity be)) {
                ServerPlayer player = (ServerPlayer) entity;
                DeviceStore store = DeviceStore.get(player.getServer());
                // The record gets a random id, the owner's id and name, a name from nextName, kind
                // "tv", the dimension id and the position; its id is then kept on the root and
                // synced.
                DeviceRecord d = new DeviceRecord(UUID.randomUUID(), player.getUUID(), player.getGameProfile().getName(), store.nextName(player.getUUID(), "TV"), "tv", level.dimension().location().toString(), pos);
                store.add(d);
                be.deviceId = d.id;
                be.setChanged();
                level.sendBlockUpdated(pos, state, state, UPDATE_ALL);
            }
        }
    }

    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (!stack.is(MobileNetworks.SCREWDRIVER.get())) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // Any core cell resolves to its root, so the screwdriver works anywhere on the screen;
        // without a device id nothing opens.
        if ((player instanceof ServerPlayer) && (level.getBlockEntity(origin(pos, state)) instanceof TelevisionBlockEntity be)) {
            if (be.deviceId != null) {
                TelevisionRuntime.settings((ServerPlayer) player, be.deviceId, 0);
            }
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // In creative mode, breaking a non-root cell removes the root first without drops;
        // otherwise onRemove below would destroy the root with drops.
        if (!level.isClientSide && player.isCreative() && state.getValue(PART) != 0) {
            BlockPos root = origin(pos, state);
            if (level.getBlockState(root).is(this)) {
                level.destroyBlock(root, false);
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
        // Acts only when the block really changes to another block and only on the server, so
        // state changes made by rebuild don't tear the set down.
        if (!state.is(next.getBlock()) && (level instanceof ServerLevel)) {
            ServerLevel serverLevel = (ServerLevel) level;
            BlockPos root = origin(pos, state);
            if (state.getValue(PART) == 0) {
                if ((level.getBlockEntity(pos) instanceof TelevisionBlockEntity be) && be.deviceId != null) {
                    DeviceStore.get(serverLevel.getServer()).remove(be.deviceId);
                }
                for (BlockPos other : footprint(root, state)) {
                    // Other cells are removed only if they still point at this root, so a
                    // neighbouring set is left alone.
                    if (!other.equals(root) && belongs(level, other, root)) {
                        level.removeBlock(other, false);
                    }
                }
            } else if (level.getBlockState(root).is(this) && !updating(level, root)) {
                // Breaking any other cell destroys the root with drops, which then clears the
                // remaining cells; skipped while a rebuild of this root removes stale cells.
                level.destroyBlock(root, true);
            }
        }
        super.onRemove(state, level, pos, next, moving);
    }
}
