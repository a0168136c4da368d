/*
 * Smooths a remotely reported pose by blending from the last shown pose toward the newest one over
 * a fixed window. Each update restarts the blend from wherever sample currently puts the pose, so
 * motion stays continuous between snapshots.
 */
package dev.peltatec.mobilenetworksiot.client;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

@DiagnosticsInstrumented
public final class RemoteMotion {
    /**
     * The blend lasts 50 ms. After that, sample returns the target pose unchanged.
     */
    private static final long SNAPSHOT_NANOS = 50_000_000L;
    private Pose from;
    private Pose to;
    private long started;

    public RemoteMotion(Pose pose, long now) {
        to = pose;
        from = pose;
        started = now;
    }

    public void update(Pose next, long now) {
        // Starting from the sampled pose, not the old target, keeps an update that arrives
        // mid-blend from snapping.
        from = sample(now);
        to = next;
        started = now;
        // Jump straight to the new pose when it is more than 8 blocks away instead of gliding there.
        if (from.position().distanceToSqr(next.position()) > 64) from = next;
    }

    Pose sample(long now) {
        // t is clamped to 0..1. For example, 25 ms after an update gives t = 0.5, and a now
        // earlier than started gives 0.
        float t = (float)Math.max(0, Math.min(1, (now - started) / (double)SNAPSHOT_NANOS));
        return new Pose(
                from.position().lerp(to.position(), t),
                angle(from.yaw(), to.yaw(), t),
                angle(from.pitch(), to.pitch(), t),
                angle(from.headYaw(), to.headYaw(), t),
                angle(from.bodyYaw(), to.bodyYaw(), t));
    }

    // Interpolates along the shortest way around the circle.
    private static float angle(float a, float b, float t) { return a + Mth.wrapDegrees(b - a) * t; }

    @DiagnosticsInstrumented public record Pose(Vec3 position, float yaw, float pitch, float headYaw, float bodyYaw) {}
}
