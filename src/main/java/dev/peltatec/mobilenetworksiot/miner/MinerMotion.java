/*
 * Eases and orients a miner's step between blocks: a smoothstep progress curve over TICKS ticks
 * feeds the yaw interpolation, while the quarter-turn and adjacency checks pick the next facing
 * and confirm a one-block move.
 */
package dev.peltatec.mobilenetworksiot.miner;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

@DiagnosticsInstrumented
public final class MinerMotion {
    public static final int TICKS = 6;

    private MinerMotion() {}

    // Smoothstep easing over TICKS ticks
    public static double progress(double elapsed) {
        // Elapsed time is clamped to [0, 1] first, so the curve holds at 0 before the move and at
        // 1 once TICKS have passed.
        double t = Math.max(0, Math.min(1, elapsed / TICKS));
        return t * t * (3 - 2 * t);
    }

    // Interpolates along the shortest rotation between the two facings
    public static float yaw(Direction from, Direction to, double progress) {
        float difference = to.toYRot() - from.toYRot();
        // Wraps the raw difference into [-180, 180); from 270 to 0, -270 becomes (270 % 360) - 180
        // = 90, a quarter turn instead of three.
        difference = (difference + 540) % 360 - 180;
        return from.toYRot() + (float) progress * difference;
    }

    public static Direction quarterTurn(Direction from, Direction to) {
        if (from == to) return from;
        // Any target that is not the counter-clockwise neighbour, including the opposite facing,
        // turns clockwise, so one call moves at most 90 degrees.
        return from.getCounterClockWise() == to ? from.getCounterClockWise() : from.getClockWise();
    }

    public static boolean adjacent(BlockPos from, BlockPos to) {
        return from.distManhattan(to) == 1;
    }
}
