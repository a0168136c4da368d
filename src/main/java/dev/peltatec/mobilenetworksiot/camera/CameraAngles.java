/*
 * Converts camera angles to and from small integer states and snaps stored values to 45 degree
 * steps, limited to ±45 in general and ±90 for pitch.
 */
package dev.peltatec.mobilenetworksiot.camera;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;

@DiagnosticsInstrumented
public final class CameraAngles {
    public CameraAngles() {
    }

    // States: 0 = -45, 1 = 0, 2 = 45, 3 = -90, 4 = 90 degrees
    public static int pitchState(float angle) {
        // The cast happens before dividing, so -45, 0 and 45 give 0, 1 and 2. 90 is tested first
        // because the formula would give 3, which is reserved for -90.
        return angle == -90.0F ? 3 : angle == 90.0F ? 4 : (int) angle / 45 + 1;
    }

    public static float pitchAngle(int state) {
        return state == 3 ? -90.0F : state == 4 ? 90.0F : (state - 1) * 45;
    }

    public static boolean validPitch(float angle) {
        return valid(angle) || angle == -90.0F || angle == 90.0F;
    }

    public static float migratePitch(float angle) {
        return Float.isFinite(angle) ? Math.max(-90, Math.min(90, Math.round(angle / 45.0F) * 45)) : 0.0F;
    }

    public static boolean valid(float angle) {
        return angle == -45.0F || angle == 0.0F || angle == 45.0F;
    }

    /**
     * 30 rounds to 45, and NaN or infinity become 0.
     */
    public static float migrate(float angle) {
        return Float.isFinite(angle) ? Math.max(-45, Math.min(45, Math.round(angle / 45.0F) * 45)) : 0.0F;
    }
}
