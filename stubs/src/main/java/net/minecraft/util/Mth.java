// Stand-in for the game's Mth: the small maths helpers (sin/cos in radians, clamp, lerp, angle wrapping, HSV colour).
package net.minecraft.util;

public final class Mth {
    public static final float PI = (float) Math.PI;
    public static final float HALF_PI = PI / 2f;
    public static final float TWO_PI = PI * 2f;
    public static final float DEG_TO_RAD = PI / 180f;
    public static final float RAD_TO_DEG = 180f / PI;

    private Mth() {}

    public static int floor(double v) { return (int) Math.floor(v); }

    public static float sin(float rad) {
        return (float) Math.sin(rad);
    }

    public static float cos(float rad) {
        return (float) Math.cos(rad);
    }

    public static float sqrt(float v) {
        return (float) Math.sqrt(v);
    }

    public static double atan2(double y, double x) {
        return Math.atan2(y, x);
    }

    public static int clamp(int v, int min, int max) {
        return Math.min(Math.max(v, min), max);
    }

    public static float clamp(float v, float min, float max) {
        return v < min ? min : Math.min(v, max);
    }

    public static float lerp(float t, float a, float b) {
        return a + t * (b - a);
    }

    public static double lerp(double t, double a, double b) {
        return a + t * (b - a);
    }

    /** Angle in degrees brought into [-180, 180). */
    public static float wrapDegrees(float deg) {
        float d = deg % 360f;
        if (d >= 180f) d -= 360f;
        if (d < -180f) d += 360f;
        return d;
    }

    /** Goes from angle a towards angle b by t, the short way round. */
    public static float rotLerp(float t, float a, float b) {
        return a + t * wrapDegrees(b - a);
    }

    /** The angle nearest to {@code current} that is at most {@code max} degrees away from {@code target}. */
    public static float rotateIfNecessary(float current, float target, float max) {
        float lejos = wrapDegrees(current - target);
        return target + clamp(lejos, -max, max);
    }

    /** Hue, saturation and value in 0..1 to a 0xRRGGBB colour. */
    public static int hsvToRgb(float h, float s, float v) {
        return java.awt.Color.HSBtoRGB(h, s, v) & 0xFFFFFF;
    }
}
