/*
 * A cable block whose state has one boolean per side, true when the block on that side is
 * something the cable links to. getStateForPlacement sets all six sides from the neighbours,
 * updateShape redoes only the side whose neighbour changed, and both use connects as the shared
 * rule. getShape then draws a centre cube plus an arm for each true side. CONNECTIONS is filled in
 * the static initializer, so createBlockStateDefinition and the constructor see the same six
 * properties. Every method reports entry to IoTDiagnostics, and on any Throwable passes it to
 * IoTDiagnostics.unexpected and rethrows it.
 */
package dev.peltatec.mobilenetworksiot.automation;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;
import dev.peltatec.mobilenetworksiot.rack.RackBlock;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

@DiagnosticsInstrumented
public final class StorageCableBlock extends Block {
    /**
     * One property per direction, named with Direction.getName (for example "north"), kept in an
     * EnumMap so iteration follows Direction declaration order.
     */
    private static final Map<Direction, BooleanProperty> CONNECTIONS;
    static {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.StorageCableBlock#<clinit>()V");
        try {
        CONNECTIONS = new EnumMap<>(Direction.class);
        for (Direction d : Direction.values()) CONNECTIONS.put(d, BooleanProperty.create(d.getName()));
        } catch (Throwable e) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.StorageCableBlock#<clinit>()V", e, null); throw e; }
    }

    /**
     * Block's constructor builds stateDefinition through createBlockStateDefinition, which is why
     * the state below can only be read after super(properties).
     */
    public StorageCableBlock(BlockBehaviour.Properties properties) {
        super(properties);
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.StorageCableBlock#<init>(Lnet/minecraft/world/level/block/state/BlockBehaviour$Properties;)V");
        try {
        BlockState state = stateDefinition.any();
        // Every side starts false, so a cable that has not yet been placed or updated shows only
        // its core.
        for (BooleanProperty property : CONNECTIONS.values()) state = state.setValue(property, false);
        registerDefaultState(state);
    } catch (Throwable e) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.StorageCableBlock#<init>(Lnet/minecraft/world/level/block/state/BlockBehaviour$Properties;)V", e, null); throw e; } }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.StorageCableBlock#createBlockStateDefinition(Lnet/minecraft/world/level/block/state/StateDefinition$Builder;)V");
        try {
        // builder.add takes an array, so the six map values are copied into a BooleanProperty[]
        // sized by the generator.
        builder.add(CONNECTIONS.values().toArray(size -> { IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.StorageCableBlock#lambda$createBlockStateDefinition$0(I)[Lnet/minecraft/world/level/block/state/properties/BooleanProperty;"); try {
return new BooleanProperty[size]; } catch (Throwable e) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.StorageCableBlock#lambda$createBlockStateDefinition$0(I)[Lnet/minecraft/world/level/block/state/properties/BooleanProperty;", e, null); throw e; } }));
    } catch (Throwable e) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.StorageCableBlock#createBlockStateDefinition(Lnet/minecraft/world/level/block/state/StateDefinition$Builder;)V", e, null); throw e; } }

    /**
     * Decides whether the cable links to the neighbour `state` at `pos`, where fromCable points
     * from the cable towards that neighbour. For example, with an item port east of the cable,
     * fromCable is EAST and the link exists only if the port's ATTACH is EAST.
     */
    private static boolean connects(BlockState state, Direction fromCable, LevelAccessor level, BlockPos pos) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.StorageCableBlock#connects(Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/core/Direction;Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/core/BlockPos;)Z");
        try {
        // Item ports only link to the cable on the side they are attached to
        if (state.getBlock() instanceof ItemPortBlock) {
            return state.getValue(ItemPortBlock.ATTACH) == fromCable;
        }
        // The block identity checks short-circuit before the inventory lookup, and that lookup
        // asks for the face pointing back at the cable. It runs only when level is a full Level,
        // so in any other LevelAccessor a plain inventory does not connect.
        return state.is(IoTAddon.CABLE.get()) || state.is(IoTAddon.STORAGE.get()) || state.is(IoTAddon.CONNECTOR.get()) || state.is(IoTAddon.EXPORTER.get()) || state.is(IoTAddon.IMPORTER.get()) || state.is(IoTAddon.CRAFTER.get())
                || (level instanceof Level actual && InventoryAccess.find(actual, pos, fromCable.getOpposite()) != null) || state.getBlock() instanceof RackBlock;
    } catch (Throwable e) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.StorageCableBlock#connects(Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/core/Direction;Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/core/BlockPos;)Z", e, null); throw e; } }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.StorageCableBlock#getStateForPlacement(Lnet/minecraft/world/item/context/BlockPlaceContext;)Lnet/minecraft/world/level/block/state/BlockState;");
        try {
        BlockState s = defaultBlockState();
        for (Direction d : Direction.values())
            s = s.setValue(CONNECTIONS.get(d), connects(context.getLevel().getBlockState(context.getClickedPos().relative(d)), d, context.getLevel(), context.getClickedPos().relative(d)));
        return s;
    } catch (Throwable e) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.StorageCableBlock#getStateForPlacement(Lnet/minecraft/world/item/context/BlockPlaceContext;)Lnet/minecraft/world/level/block/state/BlockState;", e, null); throw e; } }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState other, LevelAccessor level, BlockPos pos, BlockPos neighbor) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.StorageCableBlock#updateShape(Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/core/Direction;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/core/BlockPos;Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/state/BlockState;");
        try {
        // Only the property for `direction` is rewritten. The other five sides keep their earlier
        // values until their own neighbours change.
        return state.setValue(CONNECTIONS.get(direction), connects(other, direction, level, neighbor));
    } catch (Throwable e) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.StorageCableBlock#updateShape(Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/core/Direction;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/core/BlockPos;Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/state/BlockState;", e, null); throw e; } }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter getter, BlockPos pos, CollisionContext context) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.StorageCableBlock#getShape(Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/phys/shapes/CollisionContext;)Lnet/minecraft/world/phys/shapes/VoxelShape;");
        try {
        // Central core plus one arm per connected side
        VoxelShape shape = Block.box(5, 5, 5, 11, 11, 11);
        // Each arm runs from a core face to the block edge, for example NORTH covers z 0 to 5 and
        // SOUTH covers z 11 to 16. The switch covers all six directions, so it needs no default.
        for (Direction d : Direction.values()) if (state.getValue(CONNECTIONS.get(d))) shape = Shapes.or(shape, switch (d) {
            case NORTH -> Block.box(5, 5, 0, 11, 11, 5); case SOUTH -> Block.box(5, 5, 11, 11, 11, 16);
            case WEST -> Block.box(0, 5, 5, 5, 11, 11); case EAST -> Block.box(11, 5, 5, 16, 11, 11);
            case DOWN -> Block.box(5, 0, 5, 11, 5, 11); case UP -> Block.box(5, 11, 5, 11, 16, 11);
        });
        return shape;
    } catch (Throwable e) { IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.StorageCableBlock#getShape(Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/phys/shapes/CollisionContext;)Lnet/minecraft/world/phys/shapes/VoxelShape;", e, null); throw e; } }
}
