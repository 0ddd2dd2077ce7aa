package kold.enchantmenthelper.client;

import kold.enchantmenthelper.config.ConfigColorPreset;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

import org.jetbrains.annotations.Nullable;

/** Text colors for anvil book-path rows in the book order list (from config presets). */
public final class AnvilPathTextColors {
    /** {@code 0xCC_88_FF} */
    public static final int DEFAULT_BOOK_MERGE_RGB = 0xCC_88_FF;
    /** {@code 0xFF_FF_FF} */
    public static final int DEFAULT_ITEM_APPLY_RGB = 0xFF_FF_FF;

    private AnvilPathTextColors() {
    }

    /**
     * A null preset uses the caller's fallback, e.g. DEFAULT_BOOK_MERGE_RGB.
     */
    public static TextColor fromPreset(@Nullable ConfigColorPreset preset, int fallbackRgb) {
        if (preset == null) {
            return TextColor.fromRgb(fallbackRgb);
        }
        return TextColor.fromRgb(preset.getRgb());
    }

    /** @return component with plain string and a fixed {@link TextColor} (e.g. book-order step lines) */
    public static Component withStepTextColor(Component label, TextColor color) {
        // Flattens the label to its plain string when called. Any styles, colors and child
        // components are replaced by the single color.
        return Component.literal(label.getString()).withStyle(Style.EMPTY.withColor(color));
    }
}
