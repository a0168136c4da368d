package dev.peltatec.mobilenetworksiot.rack;

import com.nathan.mobilenetworks.MobileNetworks;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.device.DeviceRecord;
import dev.peltatec.mobilenetworksiot.device.DeviceStore;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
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
import net.minecraft.world.phys.BlockHitResult;

/**
 * The 44U cabinet, three blocks tall. PART counts up from the bottom block, the root, which alone
 * holds the RackBlockEntity and the "rack" device record.
 */
@DiagnosticsInstrumented
public final class RackBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 2);

    public RackBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(PART, 0));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(FACING, PART); }

    /** Any block of the cabinet maps to the bottom block, where the block entity lives. */
    public static BlockPos root(BlockPos pos, BlockState state) { return pos.below(state.getValue(PART)); }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return state.getValue(PART) == 0 ? new RackBlockEntity(pos, state) : null; }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front faces the player. Null cancels the placement when the two blocks above can't
        // take the cabinet.
        for (int part = 1; part < 3; part++) {
            BlockPos pos = context.getClickedPos().above(part);
            if (context.getLevel().isOutsideBuildHeight(pos) || !context.getLevel().getBlockState(pos).canBeReplaced(context)) return null;
        }
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        if (level.isClientSide) return;
        for (int part = 1; part < 3; part++) level.setBlock(pos.above(part), state.setValue(PART, part), UPDATE_ALL);
        // As with the TV, only a server player's placement registers a device.
        if (placer instanceof ServerPlayer player && level.getBlockEntity(pos) instanceof RackBlockEntity rack) {
            DeviceStore store = DeviceStore.get(player.getServer());
            DeviceRecord d = new DeviceRecord(UUID.randomUUID(), player.getUUID(), player.getGameProfile().getName(), store.nextName(player.getUUID(), "Rack"), "rack", level.dimension().location().toString(), pos);
            store.add(d);
            rack.deviceId = d.id;
            rack.changed();
        }
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // The screwdriver opens the rack menu and an empty JBOD goes in as a blade, from any of the
        // three blocks.
        boolean screwdriver = stack.is(MobileNetworks.SCREWDRIVER.get());
        if (!screwdriver && !stack.is(IoTAddon.EMPTY_JBOD.get())) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        if (player instanceof ServerPlayer sp && level.getBlockEntity(root(pos, state)) instanceof RackBlockEntity rack) {
            if (screwdriver) RackRuntime.open(sp, rack); else RackRuntime.installBlade(sp, rack, stack);
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // In creative, breaking an upper block takes the root without drops, as the TV does.
        BlockPos root = root(pos, state);
        if (!level.isClientSide && player.isCreative() && state.getValue(PART) != 0 && level.getBlockState(root).is(this)) level.destroyBlock(root, false);
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
        if (!state.is(next.getBlock()) && level instanceof ServerLevel serverLevel) {
            if (state.getValue(PART) == 0) {
                // Drives are unmounted on the way out, then they and the blades drop at the root.
                if (level.getBlockEntity(pos) instanceof RackBlockEntity rack) {
                    for (int i = 0; i < RackBlockEntity.DRIVES; i++) if (!rack.disks.get(i).isEmpty()) Block.popResource(level, pos, rack.remove(i));
                    if (rack.blades > 0) Block.popResource(level, pos, new ItemStack(IoTAddon.EMPTY_JBOD.get(), rack.blades));
                    if (rack.deviceId != null) DeviceStore.get(serverLevel.getServer()).remove(rack.deviceId);
                }
                for (int part = 1; part < 3; part++) {
                    BlockState above = level.getBlockState(pos.above(part));
                    if (above.is(this) && above.getValue(PART) == part) level.removeBlock(pos.above(part), false);
                }
            } else if (level.getBlockState(root(pos, state)).is(this)) {
                // Breaking an upper block breaks the root with drops, which clears the rest.
                level.destroyBlock(root(pos, state), true);
            }
        }
        super.onRemove(state, level, pos, next, moving);
    }
}
