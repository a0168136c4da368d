/*
 * Places a camera on whichever face of a block the player clicks and links each camera placed by a
 * player to a device record in the server's DeviceStore. setPlacedBy creates the record and stores
 * its id in the CameraBlockEntity. Using a screwdriver on the camera opens that device's settings
 * by id. onRemove deletes the record once the block becomes a different block. PITCH and YAW hold
 * the view angles in the block state, and CameraBlockEntity rewrites them from the record when it
 * loads.
 */
package dev.peltatec.mobilenetworksiot.camera;

import com.nathan.mobilenetworks.MobileNetworks;

import dev.peltatec.mobilenetworksiot.device.DeviceChunkLoader;
import dev.peltatec.mobilenetworksiot.device.DeviceRecord;
import dev.peltatec.mobilenetworksiot.device.DeviceStore;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.network.IoTNetwork;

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
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Camera that can be mounted on any face of a block. */
@DiagnosticsInstrumented
public final class CameraBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * MOUNT can take all six directions, while FACING is limited to horizontal ones, so getShape's
     * switch needs one case per direction and no default.
     */
    public static final DirectionProperty MOUNT = DirectionProperty.create("mount");
    public static final IntegerProperty PITCH = IntegerProperty.create("pitch", 0, 4);
    public static final IntegerProperty YAW = IntegerProperty.create("yaw", 0, 2);

    public CameraBlock(final BlockBehaviour.Properties properties) {
        super(properties);
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(MOUNT, Direction.UP)
                .setValue(PITCH, 1)
                .setValue(YAW, 1));
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, MOUNT, PITCH, YAW);
    }

    @Override
    public BlockState getStateForPlacement(final BlockPlaceContext context) {
        // The clicked face points away from the supporting block. MOUNT stores it as is. FACING
        // copies it when it is horizontal; for a top or bottom face it uses the side facing the
        // placer, so a player looking north at a floor gets FACING SOUTH.
        final Direction face = context.getClickedFace();
        return this.defaultBlockState().setValue(MOUNT, face)
                .setValue(FACING, face.getAxis().isHorizontal() ? face : context.getHorizontalDirection().getOpposite());
    }

    @Override
    public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
        return new CameraBlockEntity(pos, state);
    }

    @Override
    protected VoxelShape getShape(final BlockState state, final BlockGetter level, final BlockPos pos, final CollisionContext context) {
        // Boxes use 0 to 16 pixel units. Each shape touches the side toward the supporting block:
        // a NORTH mount sits on the block to the south, so it reaches z 16.
        return switch (state.getValue(MOUNT)) {
            case UP -> Block.box(1D, 0D, 1D, 15D, 14D, 15D);
            case DOWN -> Block.box(1D, 2D, 1D, 15D, 16D, 15D);
            case NORTH -> Block.box(1D, 2D, 1D, 15D, 14D, 16D);
            case SOUTH -> Block.box(1D, 2D, 0D, 15D, 14D, 15D);
            case EAST -> Block.box(0D, 2D, 1D, 15D, 14D, 15D);
            case WEST -> Block.box(1D, 2D, 1D, 16D, 14D, 15D);
        };
    }

    @Override
    public void setPlacedBy(final Level level, final BlockPos pos, final BlockState state, final LivingEntity entity, final ItemStack stack) {
        // Only a server player creates a record, so a camera placed any other way keeps a null
        // deviceId, and the screwdriver and removal steps then skip it.
        if (entity instanceof final ServerPlayer player && level.getBlockEntity(pos) instanceof final CameraBlockEntity be) {
            final DeviceStore store = DeviceStore.get(player.getServer());
            final UUID id = UUID.randomUUID();
            final DeviceRecord device = new DeviceRecord(id, player.getUUID(), player.getGameProfile().getName(), store.nextName(player.getUUID()), "camera",
                    level.dimension().location().toString(), pos);
            store.add(device);
            // The id is stored on the block entity and marked changed so it is saved with the
            // chunk; later screwdriver use and removal find the record through this id alone.
            be.deviceId = id;
            be.setChanged();
            DeviceChunkLoader.load((ServerLevel) level, device);
        }
    }

    @Override
    protected ItemInteractionResult useItemOn(final ItemStack stack, final BlockState state, final Level level, final BlockPos pos, final Player player,
            final InteractionHand hand, final BlockHitResult result) {
        // Any other item falls through to the normal block interaction, so only the screwdriver is
        // handled here.
        if (!stack.is(MobileNetworks.SCREWDRIVER.get())) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (player instanceof final ServerPlayer serverPlayer && level.getBlockEntity(pos) instanceof final CameraBlockEntity be && be.deviceId != null) {
            IoTNetwork.openSettings(serverPlayer, be.deviceId);
        }
        // The screwdriver counts as used on both sides even when no settings open, because the
        // client has no deviceId check and only the server opens the screen.
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public void onRemove(final BlockState state, final Level level, final BlockPos pos, final BlockState next, final boolean moving) {
        // Comparing blocks means a state-only change, such as CameraBlockEntity updating PITCH or
        // YAW, keeps the record; only replacing or breaking the camera removes it.
        if (!state.is(next.getBlock()) && level instanceof final ServerLevel serverLevel
                && level.getBlockEntity(pos) instanceof final CameraBlockEntity be
                && be.deviceId != null) {
            DeviceStore.get(serverLevel.getServer()).remove(be.deviceId);
        }
        // The block entity is read before the super call, since the super call is what removes the
        // block entity.
        super.onRemove(state, level, pos, next, moving);
    }
}
