/*
 * Backs every IoT device block, with the deviceType string choosing how each device is set up and
 * named. When a server player places the block, it creates a DeviceRecord in the server-wide
 * DeviceStore, stores its id in the MinerBlockEntity at that position and loads chunks for the
 * device. A screwdriver opens that device's settings. When the block is replaced by a different
 * block, its device is destroyed through MinerRuntime unless the device is currently moving.
 */
package dev.peltatec.mobilenetworksiot.miner;

import com.nathan.mobilenetworks.MobileNetworks;

import dev.peltatec.mobilenetworksiot.automation.AutomationRuntime;
import dev.peltatec.mobilenetworksiot.automation.BeaconRuntime;
import dev.peltatec.mobilenetworksiot.automation.ItemPortBlock;
import dev.peltatec.mobilenetworksiot.device.DeviceRecord;
import dev.peltatec.mobilenetworksiot.device.DeviceStore;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.integration.MobileNetworkBridge;
import dev.peltatec.mobilenetworksiot.network.IoTNetwork;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;

@DiagnosticsInstrumented
public class MinerBlock extends Block implements EntityBlock, SimpleWaterloggedBlock {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
    /**
     * Decides the record type, the default name, the beacon uniqueness check and which records the
     * removal fallback matches.
     */
    public final String deviceType;
    public MinerBlock(Properties properties) {
    this(properties, "miner");
}
public MinerBlock(Properties properties, String deviceType) {

        super(properties);
        this.deviceType = deviceType;
        // Every state carries both properties, so later getValue calls on FACING or WATERLOGGED
        // cannot fail.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(WATERLOGGED, false));
    }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(FACING, WATERLOGGED); }
    /**
     * The block faces back toward the placer: a player looking north gets a south-facing block. It
     * starts waterlogged when the clicked position holds any water fluid, flowing or source.
     */
    @Override public BlockState getStateForPlacement(BlockPlaceContext context) { return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite()).setValue(WATERLOGGED, context.getLevel().getFluidState(context.getClickedPos()).is(FluidTags.WATER)); }
    /**
     * While waterlogged it reports a water source, so fluid logic treats the block as containing
     * water.
     */
    @Override protected FluidState getFluidState(BlockState state) { return state.getValue(WATERLOGGED) ? Fluids.WATER.getSource(false) : super.getFluidState(state); }
    /**
     * Scheduling a water tick lets water around a waterlogged block keep spreading after neighbour
     * changes.
     */
    @Override protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbor, LevelAccessor level, BlockPos pos, BlockPos neighborPos) { if (state.getValue(WATERLOGGED)) level.scheduleTick(pos, Fluids.WATER, Fluids.WATER.getTickDelay(level)); return super.updateShape(state, direction, neighbor, level, pos, neighborPos); }
    /**
     * The standard block renderer draws no model for this block.
     */
    @Override protected RenderShape getRenderShape(BlockState state) { return RenderShape.INVISIBLE; }
    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new MinerBlockEntity(pos, state); }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        // Runs only for a server player and a MinerBlockEntity that already exists, so client-side
        // placement registers nothing.
        if (placer instanceof ServerPlayer player && level.getBlockEntity(pos) instanceof MinerBlockEntity entity) {
            // Only one multidimensional beacon may exist in a dimension. A duplicate is removed at
            // once and its item is dropped back unless the player is in creative mode.
            if (deviceType.equals("multidimensional_beacon") && !BeaconRuntime.unique((ServerLevel) level)) {
                level.removeBlock(pos, false);
                if (!player.getAbilities().instabuild) Block.popResource(level, pos, new ItemStack(this));
                player.displayClientMessage(Component.translatable("iot.beacon.unique"), true);
                return;
            }
            DeviceStore store = DeviceStore.get(player.getServer());
            java.util.UUID id = java.util.UUID.randomUUID();
            // Unlisted device types fall back to the last default name. The chosen text is only a
            // base name, and store.nextName turns it into a per-owner name for the record.
            String generic = switch (deviceType) { case "crafter" -> "IoT Crafter"; case "miner_central" -> "Miner Central"; case "fast_miner" -> "Fast Miner"; case "forester" -> "Florestador"; case "builder" -> "Builder"; case "architect_table" -> "Mesa de Arquiteto"; case "sentinel" -> "Sentinela"; case "multidimensional_beacon" -> "Multidimensional Beacon"; case "farmer" -> "Fazendeira"; case "caretaker" -> "Animal Rancher"; case "storage" -> "Central"; case "storage_terminal" -> "Storage Terminal"; case "drone" -> "Drone"; case "rescuer" -> "Rescuer"; case "body_guard" -> "Body Guard"; case "connector" -> "Connector"; case "exporter" -> "Exportador"; case "importer" -> "Importador"; default -> "Mineradora"; };
            DeviceRecord record = new DeviceRecord(id, player.getUUID(), player.getGameProfile().getName(), store.nextName(player.getUUID(), generic), deviceType, level.dimension().location().toString(), pos);
            // Home is stored as a packed long so it can be rebuilt later with BlockPos.of.
            record.machine.putLong("home", pos.asLong());
            record.machine.putString("mode", "tunnel");
            // Every type except the plain miner gets automation defaults added to its machine
            // data.
            if (!deviceType.equals("miner")) AutomationRuntime.defaults(record);
            if (dev.peltatec.mobilenetworksiot.automation.ItemPortRuntime.isPort(record)) {
                // Reading ATTACH requires the port's block state to define that property. The
                // chest position is stored only when one is found next to the port.
                var chest = dev.peltatec.mobilenetworksiot.automation.ItemPortRuntime.adjacentChest((ServerLevel) level, pos, state.getValue(ItemPortBlock.ATTACH));
                if (chest != null) record.machine.putLong("portChest", chest.asLong());
            }
            // These keys are written after AutomationRuntime.defaults, so they replace any values
            // it set for the same keys.
            record.machine.putString("filterMode", "off"); record.machine.putString("state", "idle");
            // The beacon joins the network handed down from the placing player.
            if (deviceType.equals("multidimensional_beacon")) record.machine.putString("beaconNetwork", MobileNetworkBridge.inheritedNetwork(player));
            // The record is added to the store before the block entity is linked, so the id stored
            // in the entity always names a registered record.
            store.add(record);
            // setChanged marks the entity as dirty so the deviceId link is saved with the chunk.
            entity.deviceId = id; entity.setChanged();
            dev.peltatec.mobilenetworksiot.device.DeviceChunkLoader.load((ServerLevel) level, record);
            // Sends the linked block entity to clients.
            level.sendBlockUpdated(pos, state, state, Block.UPDATE_ALL);
        }
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult result) {
        // Items other than the screwdriver fall through to the normal block interaction.
        if (!stack.is(MobileNetworks.SCREWDRIVER.get())) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }

        // Settings open only on the server and only for a linked device. The client still reports
        // success.
        if (player instanceof ServerPlayer sp &&
                level.getBlockEntity(pos) instanceof MinerBlockEntity entity &&
                entity.deviceId != null) {

            IoTNetwork.openSettings(sp, entity.deviceId);
        }

        // Returns SUCCESS on the client, so the hand swings, and CONSUME on the server.
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState replacement, boolean moving) {
        // Skips changes that keep the same block, such as FACING or WATERLOGGED updates, and skips
        // client-side removals.
        if (!state.is(replacement.getBlock()) && level instanceof ServerLevel sl) {
            // A block entity flagged pendingPlacement blocks the store fallback, so removing it
            // never matches an existing record.
            boolean pendingPlacement = level.getBlockEntity(pos) instanceof MinerBlockEntity blockEntity && blockEntity.pendingPlacement;
            java.util.UUID id = level.getBlockEntity(pos) instanceof MinerBlockEntity blockEntity ? blockEntity.deviceId : null;
            if (id == null && !pendingPlacement) {
                // Used when the entity has no id. It picks the first record of this type at this
                // position in this dimension whose machine data does not mark entityActive.
                id = DeviceStore.get(sl.getServer()).all().stream().filter(item ->
                        item.type.equals(deviceType) &&
                                item.position.equals(pos) &&
                                item.dimension.equals(sl.dimension().location().toString()) &&
                                !item.machine.getBoolean("entityActive")
                ).map(item -> item.id).findFirst().orElse(null);
            }
            // A device that MinerRuntime reports as moving is left intact, so it survives the
            // removal of its block.
            if (id != null && !MinerRuntime.moving(id)) MinerRuntime.destroy(sl, id);
        }
        // The parent call comes last because it removes the block entity, and the lookups above
        // still need to read it.
        super.onRemove(state, level, pos, replacement, moving);
    }
}
