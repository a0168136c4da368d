// Stand-in for Minecraft's Mth (net.minecraft.util): math helpers.
package net.minecraft.util;

public class Mth {
    public static final float PI = (float) Math.PI;
    public static final float DEG_TO_RAD = (float) (Math.PI / 180.0);
    public static final float EPSILON = 1.0E-5F;

    /**
     * Computed exactly with Math.sin and Math.cos, unlike Minecraft's Mth, which reads a
     * precomputed lookup table, so results can differ slightly.
     */
    public static float sin(float v) { return (float) Math.sin(v); }
    public static float cos(float v) { return (float) Math.cos(v); }
    public static float sqrt(float v) { return (float) Math.sqrt(v); }
    public static int floor(float v) { return (int) Math.floor(v); }
    public static int floor(double v) { return (int) Math.floor(v); }
    public static int ceil(float v) { return (int) Math.ceil(v); }
    public static int ceil(double v) { return (int) Math.ceil(v); }
    public static float abs(float v) { return Math.abs(v); }
    public static int abs(int v) { return Math.abs(v); }
    public static int clamp(int v, int min, int max) { return Math.min(Math.max(v, min), max); }
    public static long clamp(long v, long min, long max) { return Math.min(Math.max(v, min), max); }
    public static float clamp(float v, float min, float max) { return v < min ? min : Math.min(v, max); }
    public static double clamp(double v, double min, double max) { return v < min ? min : Math.min(v, max); }
    public static float lerp(float t, float a, float b) { return a + t * (b - a); }
    public static double lerp(double t, double a, double b) { return a + t * (b - a); }
    public static int sign(double v) { return v == 0 ? 0 : v > 0 ? 1 : -1; }
    public static double length(double x, double y, double z) { return Math.sqrt(x * x + y * y + z * z); }
    /**
     * Exact Math.atan2, unlike Minecraft's Mth.atan2, which uses a table-based approximation, so
     * angles may differ in the low bits.
     */
    public static double atan2(double y, double x) { return Math.atan2(y, x); }

    public static int wrapDegrees(int degrees) {
        int d = degrees % 360;
        if (d >= 180) d -= 360;
        if (d < -180) d += 360;
        return d;
    }

    public static float wrapDegrees(float degrees) {
        float d = degrees % 360.0F;
        if (d >= 180.0F) d -= 360.0F;
        if (d < -180.0F) d += 360.0F;
        return d;
    }

    public static double wrapDegrees(double degrees) {
        double d = degrees % 360.0;
        if (d >= 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }
    public static float rotLerp(float t, float a, float b) { return a + t * wrapDegrees(b - a); }
    public static double rotLerp(double t, double a, double b) { return a + t * wrapDegrees(b - a); }

    public static float approach(float current, float target, float step) {
        step = Math.abs(step);
        return current < target ? clamp(current + step, current, target) : clamp(current - step, target, current);
    }

    public static int color(float r, float g, float b) {
        return color(floor(r * 255), floor(g * 255), floor(b * 255));
    }

    public static int color(int r, int g, int b) {
        return (r << 16) + (g << 8) + b;
    }
}
