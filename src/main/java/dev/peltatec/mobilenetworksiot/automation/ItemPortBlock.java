/*
 * Defines a miner-derived block that can only be placed against a neighbouring block that
 * InventoryAccess reports as available, and stores the side facing that neighbour in the ATTACH
 * state property. The outline shape is then picked from ATTACH so the body sits flush against that
 * neighbour.
 */
package dev.peltatec.mobilenetworksiot.automation;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.miner.MinerBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

@DiagnosticsInstrumented

public final class ItemPortBlock extends MinerBlock {
    public static final DirectionProperty ATTACH = DirectionProperty.create("attach");

    public ItemPortBlock(BlockBehaviour.Properties properties, String type) {
        super(properties, type);
        // ATTACH needs a default value because the state definition includes it; NORTH is only the
        // starting value, and placement overwrites it.
        registerDefaultState(defaultBlockState().setValue(ATTACH, Direction.NORTH));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The parent's properties are registered first so the inherited state keeps them, and
        // ATTACH is added alongside.
        super.createBlockStateDefinition(builder); builder.add(ATTACH);
    }

    @Override public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The side points back at the clicked block: clicking the top face of a block gives face
        // UP, so side is DOWN and the checked neighbour is directly below.
        Direction side = context.getClickedFace().getOpposite();
        // Returning null cancels the placement, so the block can never exist without an available
        // inventory on its attached side.
        return InventoryAccess.available(context.getLevel(), context.getClickedPos().relative(side)) ? super.getStateForPlacement(context).setValue(ATTACH, side) : null;
    }

    @Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Each shape is a 10-by-10 cross-section, 11 pixels deep, touching the attached face: for
        // NORTH, z runs from 0 to 11.
        return switch (state.getValue(ATTACH)) {
            case NORTH -> box(3, 3, 0, 13, 13, 11);
            case SOUTH -> box(3, 3, 5, 13, 13, 16);
            case WEST -> box(0, 3, 3, 11, 13, 13);
            case EAST -> box(5, 3, 3, 16, 13, 13);
            case DOWN -> box(3, 0, 3, 13, 11, 13);
            case UP -> box(3, 5, 3, 13, 16, 13);
        };
    }
}
