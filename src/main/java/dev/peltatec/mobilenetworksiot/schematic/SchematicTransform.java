/*
 * Represents schematic orientation changes as integer 3x3 matrices, each stored as a row-major
 * nine-element array, and applies them to block positions, directions, bounding boxes and block
 * states. Matrices come from operation and are chained with combine. apply multiplies a matrix by
 * a position taken as a column vector, and direction and minimum build on it. state uses direction
 * to choose a vanilla mirror and rotation when the matrix allows one, and otherwise rewrites each
 * property on its own.
 */
package dev.peltatec.mobilenetworksiot.schematic;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

@DiagnosticsInstrumented
public final class SchematicTransform {
    // Row-major 3x3 matrix
    public static final int[] IDENTITY = {1,0,0, 0,1,0, 0,0,1};

    public SchematicTransform() {}

    public static int[] combine(int[] a, int[] b) {
        int[] out = new int[9];
        // Plain product a·b; because apply treats positions as column vectors, apply(combine(a,
        // b), p) equals apply(a, apply(b, p)), so b takes effect first.
        for (int row = 0; row < 3; row++) for (int col = 0; col < 3; col++) for (int k = 0; k < 3; k++) out[row*3+col] += a[row*3+k]*b[k*3+col];
        return out;
    }

    public static int[] operation(String type) {
        return switch (type) {
            case "rotateX" -> new int[]{1,0,0, 0,0,-1, 0,1,0};
            case "rotateY" -> new int[]{0,0,-1, 0,1,0, 1,0,0};
            case "mirrorY" -> new int[]{1,0,0, 0,-1,0, 0,0,1};
            case "mirrorZ" -> new int[]{1,0,0, 0,1,0, 0,0,-1};
            default -> IDENTITY.clone();
        };
    }

    public static BlockPos apply(int[] m, BlockPos p) {
        return new BlockPos(m[0]*p.getX()+m[1]*p.getY()+m[2]*p.getZ(), m[3]*p.getX()+m[4]*p.getY()+m[5]*p.getZ(), m[6]*p.getX()+m[7]*p.getY()+m[8]*p.getZ());
    }

    public static Direction direction(int[] m, Direction source) {
        // The direction's unit step goes through the matrix; with rotateY, NORTH (0,0,-1) becomes
        // (1,0,0), which fromDelta reads back as EAST.
        BlockPos p = apply(m, new BlockPos(source.getStepX(), source.getStepY(), source.getStepZ()));
        return Direction.fromDelta(p.getX(), p.getY(), p.getZ());
    }

    /**
     * All eight corners of the box are transformed and the per-axis minimum is kept; with rotateY,
     * which maps (x,y,z) to (-z,y,x), the box (0,0,0)-(2,0,3) gives (-3,0,0).
     */
    public static BlockPos minimum(int[] m, BlockPos first, BlockPos last) {
        BlockPos min = null;
        for (int x : new int[]{first.getX(), last.getX()}) for (int y : new int[]{first.getY(), last.getY()}) for (int z : new int[]{first.getZ(), last.getZ()}) {
            BlockPos p = apply(m, new BlockPos(x, y, z));
            min = min == null ? p : new BlockPos(Math.min(min.getX(), p.getX()), Math.min(min.getY(), p.getY()), Math.min(min.getZ(), p.getZ()));
        }
        return min;
    }

    public static BlockState state(int[] m, BlockState state) {
        // Transforms that keep the Y axis separate map onto a vanilla mirror and rotation, plus an optional vertical flip
        if (m[1] == 0 && m[3] == 0 && m[5] == 0 && m[7] == 0) {
            for (var mirror : new Mirror[]{Mirror.NONE, Mirror.LEFT_RIGHT}) for (var rotation : Rotation.values()) {
                // LEFT_RIGHT swaps NORTH and SOUTH but leaves EAST alone, so only the north check
                // mirrors its input; rotateY sends NORTH to EAST and EAST to SOUTH, which matches
                // NONE with CLOCKWISE_90.
                Direction north = rotation.rotate(mirror == Mirror.LEFT_RIGHT ? Direction.SOUTH : Direction.NORTH);
                if (north == direction(m, Direction.NORTH) && rotation.rotate(Direction.EAST) == direction(m, Direction.EAST)) {
                    BlockState transformed = state.mirror(mirror).rotate(rotation);
                    // When the Y entry m[4] is not positive, up and down facings are reversed and
                    // top/bottom, upper/lower and floor/ceiling are swapped on top of the
                    // horizontal change.
                    if (m[4] <= 0) for (Property<?> property : transformed.getProperties()) {
                        Comparable<?> value = transformed.getValue(property);
                        if (value instanceof Direction facing && facing.getAxis() == Direction.Axis.Y) transformed = (BlockState) transformed.setValue((Property) property, facing.getOpposite());
                        else if (property.getName().equals("half") || property.getName().equals("type") || property.getName().equals("face")) {
                            String name = ((Property) property).getName(value);
                            String opposite = switch (name) {
                                case "top" -> "bottom"; case "bottom" -> "top"; case "upper" -> "lower"; case "lower" -> "upper"; case "floor" -> "ceiling"; case "ceiling" -> "floor"; default -> name;
                            };
                            // The swapped name is parsed back through the property, so a name the
                            // property rejects leaves the value as it was.
                            Optional<?> parsed = property.getValue(opposite);
                            if (parsed.isPresent()) transformed = (BlockState) transformed.setValue((Property) property, (Comparable) parsed.get());
                        }
                    }
                    return transformed;
                }
            }
        }
        // Reached when the matrix mixes Y with a horizontal axis or no mirror and rotation pair
        // matches it.
        for (Property<?> property : state.getProperties()) {
            Comparable<?> value = state.getValue(property);
            if (value instanceof Direction facing) {
                Direction target = direction(m, facing);
                // A mapped facing is set only if the property allows it; a horizontal-only facing
                // mapped to UP keeps its old value.
                if (property.getPossibleValues().contains(target)) state = (BlockState) state.setValue((Property) property, target);
            } else if (value instanceof Direction.Axis axis) {
                // Only the axis of the mapped direction is kept, so it does not matter which way
                // the chosen direction points.
                Direction target = direction(m, axis == Direction.Axis.X ? Direction.EAST : axis == Direction.Axis.Y ? Direction.UP : Direction.SOUTH);
                if (property.getPossibleValues().contains(target.getAxis())) state = (BlockState) state.setValue((Property) property, target.getAxis());
            } else if (m[4] < 0 && (property.getName().equals("half") || property.getName().equals("type"))) {
                String name = ((Property) property).getName(value);
                String opposite = name.equals("top") ? "bottom" : name.equals("bottom") ? "top" : name.equals("upper") ? "lower" : name.equals("lower") ? "upper" : name;
                Optional<?> parsed = property.getValue(opposite);
                if (parsed.isPresent()) state = (BlockState) state.setValue((Property) property, (Comparable) parsed.get());
            }
        }
        return state;
    }
}
