package dev.peltatec.mobilenetworksiot.television;

import com.nathan.mobilenetworks.MobileNetworks;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Filler cell for the parts of a tilted TV that leave the 3x2 core. It has no state of its own: its
 * block entity names the root, and the shape, the screwdriver and breaking all go to that root.
 */
@DiagnosticsInstrumented
public final class TelevisionPartBlock extends Block implements EntityBlock {
    public TelevisionPartBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new TelevisionPartBlockEntity(pos, state); }

    private static BlockPos root(BlockGetter level, BlockPos pos) { return level.getBlockEntity(pos) instanceof TelevisionPartBlockEntity part ? part.root : null; }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The root's pose gives the geometry; a part whose root is unknown or gone has no shape.
        BlockPos root = root(level, pos);
        BlockState tv = root == null ? null : level.getBlockState(root);
        return tv != null && tv.getBlock() instanceof TelevisionBlock ? TelevisionGeometry.cells(tv).getOrDefault(pos.subtract(root), Shapes.empty()) : Shapes.empty();
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (!stack.is(MobileNetworks.SCREWDRIVER.get())) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        BlockPos root = root(level, pos);
        if (player instanceof ServerPlayer sp && root != null && level.getBlockEntity(root) instanceof TelevisionBlockEntity be && be.deviceId != null) TelevisionRuntime.settings(sp, be.deviceId, 0);
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // As with TelevisionBlock's cells, a creative break takes the root without drops first.
        BlockPos root = root(level, pos);
        if (!level.isClientSide && player.isCreative() && root != null && level.getBlockState(root).getBlock() instanceof TelevisionBlock) level.destroyBlock(root, false);
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
        // Outside a rebuild, losing a part breaks the root with drops, and the root's onRemove
        // clears the other cells.
        if (!state.is(next.getBlock()) && level instanceof ServerLevel) {
            BlockPos root = root(level, pos);
            if (root != null && level.getBlockState(root).getBlock() instanceof TelevisionBlock && !TelevisionBlock.updating(level, root)) level.destroyBlock(root, true);
        }
        super.onRemove(state, level, pos, next, moving);
    }
}
