/*
 * Handles the two-block Chipped workbench, whose halves are told apart by the name of the enum
 * value in its "model" property, MAIN or SIDE. From a horizontal facing, the SIDE half sits
 * clockwise of MAIN, and MAIN sits counter-clockwise of SIDE. The methods use this layout to find
 * a removed half's partner, swap a state between the two halves, and confirm that a SIDE half has
 * a matching MAIN beside it. Any block that is not a workbench yields an empty part name, which
 * each method treats as "not handled".
 */
package dev.peltatec.mobilenetworksiot.schematic;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

@DiagnosticsInstrumented
public final class ChippedWorkbenchMaterials {

    private ChippedWorkbenchMaterials() {
    }

    static boolean secondary(BlockState state) {
        return part(state).equals("SIDE");
    }

    /**
     * Returns the partner of a removed half, or null when the block is not a workbench. For
     * example, a MAIN half at 0,0,0 facing north has its partner clockwise, to the east, at 1,0,0.
     */
    public static BlockPos destroyedCompanion(Level level, BlockPos removed, BlockState state) {
        String part = part(state);
        if (part.isEmpty()) {
            return null;
        }
        // Assumes every workbench state has a horizontal facing; otherwise getValue throws.
        Direction facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
        BlockPos companion = removed.relative(part.equals("MAIN") ? facing.getClockWise() : facing.getCounterClockWise());
        // A partner in an unloaded chunk is still returned because it cannot be checked. A loaded
        // partner is returned only if it holds the same block.
        return !level.hasChunkAt(companion) || level.getBlockState(companion).is(state.getBlock()) ? companion.immutable() : null;
    }

    /**
     * Swaps MAIN and SIDE and leaves non-workbench states unchanged. It throws if the "model"
     * property has no constant with the wanted name.
     */
    static BlockState reflected(BlockState state) {
        String part = part(state);
        if (part.isEmpty()) {
            return state;
        }
        String wanted = part.equals("MAIN") ? "SIDE" : "MAIN";
        for (Property<?> candidate : state.getProperties()) {
            if (candidate.getName().equals("model")) {
                for (Comparable<?> value : candidate.getPossibleValues()) {
                    if (value instanceof Enum<?> enumerationValue && enumerationValue.name().equals(wanted)) {
                        // The raw casts are needed because a wildcard Property cannot be given a
                        // value of its captured type directly.
                        return (BlockState) state.setValue((Property) candidate, (Comparable) value);
                    }
                }
            }
        }
        throw new IllegalArgumentException("iot.builder.unsupported");
    }

    /**
     * A SIDE half facing north finds its primary to the west, counter-clockwise.
     */
    static BlockPos primaryPosition(BlockState state, BlockPos secondary) {
        return secondary.relative(state.getValue(BlockStateProperties.HORIZONTAL_FACING).getCounterClockWise());
    }

    static boolean primaryPresent(Level level, BlockPos side, BlockState state) {
        BlockPos pos = primaryPosition(state, side);
        if (!level.hasChunkAt(pos)) {
            return false;
        }
        BlockState candidate = level.getBlockState(pos);
        // The primary must be the same block, in its MAIN part, with the same facing as the SIDE
        // half.
        return candidate.is(state.getBlock())
                && part(candidate).equals("MAIN")
                && candidate.getValue(BlockStateProperties.HORIZONTAL_FACING) == state.getValue(BlockStateProperties.HORIZONTAL_FACING);
    }

    // Name of the "model" enum value of a Chipped workbench, or "" for any other block.
    private static String part(BlockState state) {
        // Both the "chipped" namespace and the exact class name must match before any property is
        // read.
        if (!BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace().equals("chipped")
                || !state.getBlock().getClass().getName().equals("earth.terrarium.chipped.common.blocks.WorkbenchBlock")) {
            return "";
        }
        // The first property named "model" with an enum value supplies the name. Properties with
        // non-enum values are ignored.
        for (Map.Entry<Property<?>, Comparable<?>> entry : state.getValues().entrySet()) {
            if (entry.getKey().getName().equals("model") && entry.getValue() instanceof Enum<?> value) {
                return value.name();
            }
        }
        return "";
    }
}
