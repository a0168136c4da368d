// Stand-in for Minecraft's Mth (net.minecraft.util): math helpers.
package net.minecraft.util;

public class Mth {
    public static final float PI = (float) Math.PI;
    public static final float HALF_PI = (float) (Math.PI / 2);
    public static final float TWO_PI = (float) (Math.PI * 2);
    public static final float DEG_TO_RAD = (float) (Math.PI / 180.0);
    public static final float RAD_TO_DEG = (float) (180.0 / Math.PI);
    public static final float EPSILON = 1.0E-5F;

    public static float sin(float v) { return (float) Math.sin(v); }
    public static float cos(float v) { return (float) Math.cos(v); }
    public static float sqrt(float v) { return (float) Math.sqrt(v); }
    public static int floor(float v) { return (int) Math.floor(v); }
    public static int floor(double v) { return (int) Math.floor(v); }
    public static long lfloor(double v) { return (long) Math.floor(v); }
    public static int ceil(float v) { return (int) Math.ceil(v); }
    public static int ceil(double v) { return (int) Math.ceil(v); }
    public static float abs(float v) { return Math.abs(v); }
    public static int abs(int v) { return Math.abs(v); }
    public static int clamp(int v, int min, int max) { return Math.min(Math.max(v, min), max); }
    public static long clamp(long v, long min, long max) { return Math.min(Math.max(v, min), max); }
    public static float clamp(float v, float min, float max) { return v < min ? min : Math.min(v, max); }
    public static double clamp(double v, double min, double max) { return v < min ? min : Math.min(v, max); }
    public static double clampedLerp(double a, double b, double t) { return t < 0 ? a : t > 1 ? b : lerp(t, a, b); }
    public static float clampedLerp(float a, float b, float t) { return t < 0 ? a : t > 1 ? b : lerp(t, a, b); }
    public static float lerp(float t, float a, float b) { return a + t * (b - a); }
    public static double lerp(double t, double a, double b) { return a + t * (b - a); }
    public static int lerpInt(float t, int a, int b) { return a + floor(t * (b - a)); }
    public static double inverseLerp(double v, double a, double b) { return (v - a) / (b - a); }
    public static float inverseLerp(float v, float a, float b) { return (v - a) / (b - a); }
    public static int positiveModulo(int a, int b) { return Math.floorMod(a, b); }
    public static float positiveModulo(float a, float b) { return (a % b + b) % b; }
    public static double positiveModulo(double a, double b) { return (a % b + b) % b; }
    public static int square(int v) { return v * v; }
    public static float square(float v) { return v * v; }
    public static double square(double v) { return v * v; }
    public static long square(long v) { return v * v; }
    public static int sign(double v) { return v == 0 ? 0 : v > 0 ? 1 : -1; }
    public static boolean equal(float a, float b) { return Math.abs(b - a) < EPSILON; }
    public static boolean equal(double a, double b) { return Math.abs(b - a) < EPSILON; }
    public static double length(double x, double y, double z) { return Math.sqrt(x * x + y * y + z * z); }
    public static double lengthSquared(double x, double y, double z) { return x * x + y * y + z * z; }
    public static double atan2(double y, double x) { return Math.atan2(y, x); }
    public static int roundToward(int v, int step) { return (v + step - 1) / step * step; }
    public static int smallestEncompassingPowerOfTwo(int v) { return v <= 1 ? 1 : Integer.highestOneBit(v - 1) << 1; }
    public static int log2(int v) { return 31 - Integer.numberOfLeadingZeros(v); }
    public static int ceillog2(int v) { return log2(smallestEncompassingPowerOfTwo(v)); }
    public static float frac(float v) { return v - floor(v); }
    public static double frac(double v) { return v - lfloor(v); }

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

    public static float degreesDifference(float a, float b) { return wrapDegrees(b - a); }
    public static float degreesDifferenceAbs(float a, float b) { return Math.abs(degreesDifference(a, b)); }
    public static float rotLerp(float t, float a, float b) { return a + t * wrapDegrees(b - a); }
    public static double rotLerp(double t, double a, double b) { return a + t * wrapDegrees(b - a); }

    public static float approachDegrees(float current, float target, float step) {
        float diff = degreesDifference(current, target);
        return approach(current, current + diff, step);
    }

    public static float approach(float current, float target, float step) {
        step = Math.abs(step);
        return current < target ? clamp(current + step, current, target) : clamp(current - step, target, current);
    }

    public static int hsvToRgb(float hue, float saturation, float value) {
        int h = (int) (hue * 6.0F) % 6;
        float f = hue * 6.0F - (float) Math.floor(hue * 6.0F);
        float p = value * (1 - saturation), q = value * (1 - f * saturation), t = value * (1 - (1 - f) * saturation);
        float r, g, b;
        switch (h) {
            case 0 -> { r = value; g = t; b = p; }
            case 1 -> { r = q; g = value; b = p; }
            case 2 -> { r = p; g = value; b = t; }
            case 3 -> { r = p; g = q; b = value; }
            case 4 -> { r = t; g = p; b = value; }
            default -> { r = value; g = p; b = q; }
        }
        return clamp((int) (r * 255), 0, 255) << 16 | clamp((int) (g * 255), 0, 255) << 8 | clamp((int) (b * 255), 0, 255);
    }

    public static int color(float r, float g, float b) {
        return color(floor(r * 255), floor(g * 255), floor(b * 255));
    }

    public static int color(int r, int g, int b) {
        return (r << 16) + (g << 8) + b;
    }

    public static long getSeed(int x, int y, int z) {
        long seed = (long) (x * 3129871) ^ (long) z * 116129781L ^ (long) y;
        seed = seed * seed * 42317861L + seed * 11L;
        return seed >> 16;
    }
}
