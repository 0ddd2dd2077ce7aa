// Stand-in for Minecraft's Mth (the real game is not available here): small math helpers.
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    /** Never throws, even when min > max. */
    public static int clamp(int value, int min, int max) {
        return value < min ? min : Math.min(value, max);
    }
}
