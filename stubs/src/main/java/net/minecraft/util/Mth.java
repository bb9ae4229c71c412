// Stand-in for Minecraft 1.20.1's net.minecraft.util.Mth: only the members cavestalker and the stand-in call (sin/cos through a 65536-entry table).
package net.minecraft.util;

public final class Mth {
    private static final float[] SIN = new float[65536];

    static {
        for (int i = 0; i < SIN.length; i++) {
            SIN[i] = (float) Math.sin(i * Math.PI * 2.0D / 65536.0D);
        }
    }

    private Mth() {
    }

    /** sin (table lookup; radians). */
    public static float m_14031_(float radians) {
        return SIN[(int) (radians * 10430.378F) & 65535];
    }

    /** Stand-in plumbing: cos through the same table (a quarter turn ahead). */
    public static float cos(float radians) {
        return SIN[(int) (radians * 10430.378F + 16384.0F) & 65535];
    }

    /** Stand-in plumbing: largest int not above v. */
    public static int floor(double v) {
        return (int) Math.floor(v);
    }

    public static double m_14008_(double v, double min, double max) {
        return v < min ? min : Math.min(v, max);
    }

    public static float m_14036_(float v, float min, float max) {
        return v < min ? min : Math.min(v, max);
    }

    public static int m_14045_(int v, int min, int max) {
        return Math.min(Math.max(v, min), max);
    }

    /** lerp: a + (b - a) * t. */
    public static double m_14139_(double t, double a, double b) {
        return a + t * (b - a);
    }

    public static float m_14179_(float t, float a, float b) {
        return a + t * (b - a);
    }
}
