// Stand-in for Minecraft's Rotation (net.minecraft.world.level.block): a horizontal rotation by quarter turns.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Rotation {
    NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90;

    public Direction rotate(Direction direction) {
        if (direction.getAxis() == Direction.Axis.Y) return direction;
        return switch (this) {
            case NONE -> direction;
            case CLOCKWISE_90 -> direction.getClockWise();
            case CLOCKWISE_180 -> direction.getOpposite();
            case COUNTERCLOCKWISE_90 -> direction.getCounterClockWise();
        };
    }

    public int rotate(int rotation, int positions) {
        return switch (this) {
            case NONE -> rotation;
            case CLOCKWISE_90 -> (rotation + positions / 4) % positions;
            case CLOCKWISE_180 -> (rotation + positions / 2) % positions;
            case COUNTERCLOCKWISE_90 -> (rotation + positions * 3 / 4) % positions;
        };
    }
}
