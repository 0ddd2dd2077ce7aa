// Stand-in for Minecraft's Style (the real game is not available here): immutable text style (colour only).
package net.minecraft.network.chat;

import java.util.Objects;

import net.minecraft.ChatFormatting;
import org.jetbrains.annotations.Nullable;

public final class Style {
    public static final Style EMPTY = new Style(null);

    @Nullable
    private final TextColor color;

    private Style(@Nullable TextColor color) {
        this.color = color;
    }

    @Nullable
    public TextColor getColor() {
        return color;
    }

    public Style withColor(@Nullable TextColor color) {
        return Objects.equals(color, this.color) ? this : new Style(color);
    }

    public Style withColor(ChatFormatting format) {
        Integer rgb = format.getColor();
        return rgb == null ? this : withColor(TextColor.fromRgb(rgb));
    }

    /** This style with every unset property taken from {@code parent} (how children inherit). */
    Style applyTo(Style parent) {
        return color != null ? this : parent;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Style s && Objects.equals(s.color, color);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(color);
    }

    @Override
    public String toString() {
        return "Style{color=" + color + "}";
    }
}
