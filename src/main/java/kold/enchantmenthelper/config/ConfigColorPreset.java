/*
 * Holds sixteen named colors for config options, each stored as a 24-bit RGB int; closestTo maps
 * any packed color onto the nearest of them.
 */
package kold.enchantmenthelper.config;

import java.awt.Color;

/**
 * Named colors for config enum options; see {@link ConfigColorPresetTypeAdapter} for JSON load.
 */
public enum ConfigColorPreset {
    MAUVE(0xCC88FF),
    WHITE(0xFFFFFF),
    RED(0xFF5555),
    GREEN(0x55FF55),
    BLUE(0x5555FF),
    YELLOW(0xFFFF55),
    CYAN(0x55FFFF),
    MAGENTA(0xFF55FF),
    ORANGE(0xFFAA00),
    PINK(0xFF66CC),
    GRAY(0xAAAAAA),
    DARK_GRAY(0x555555),
    GOLD(0xFFCC00),
    LIME(0xAAFF55),
    PURPLE(0x8844FF),
    SOFT_BLUE(0x66AAFF);

    private final int rgb;

    ConfigColorPreset(int rgb) {
        // The mask drops any alpha byte, so every stored value lies in 0..0xFFFFFF.
        this.rgb = rgb & 0xFFFFFF;
    }

    public int getRgb() {
        return rgb;
    }

    public Color toAwtColor() {
        return new Color(rgb);
    }

    /**
     * Compares squared RGB distance, and only a strictly smaller distance replaces the best, so
     * ties keep the earlier constant. Example: 0xFE0000 scores 14451 against RED and 28901 against
     * ORANGE, giving RED.
     */
    public static ConfigColorPreset closestTo(int rgb24) {
        int r = (rgb24 >> 16) & 0xFF;
        int g = (rgb24 >> 8) & 0xFF;
        int b = rgb24 & 0xFF;
        ConfigColorPreset best = MAUVE;
        int bestD = Integer.MAX_VALUE;
        for (ConfigColorPreset p : values()) {
            int r2 = (p.rgb >> 16) & 0xFF;
            int g2 = (p.rgb >> 8) & 0xFF;
            int b2 = p.rgb & 0xFF;
            int d = (r - r2) * (r - r2) + (g - g2) * (g - g2) + (b - b2) * (b - b2);
            if (d < bestD) {
                bestD = d;
                best = p;
            }
        }
        return best;
    }
}
