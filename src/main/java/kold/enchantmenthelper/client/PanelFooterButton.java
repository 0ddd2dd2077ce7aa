package kold.enchantmenthelper.client;

import java.util.Objects;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * Footer-style button: filled face with a single text label, vertical padding on both sides.
 */
public final class PanelFooterButton {
    private PanelFooterButton() {
    }

    /** Total widget height: text line plus vertical padding on top and bottom. */
    public static int heightFor(Font font, int verticalPadEachSide) {
        return font.lineHeight + 2 * verticalPadEachSide;
    }

    public static void draw(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h, boolean hovered, boolean enabled, Component label) {
        // Defaults: no label offset, and a label too wide for the face starts UiTheme.SPACE px
        // from the left edge.
        draw(g, font, x, y, w, h, hovered, enabled, label, 0, 0, UiTheme.SPACE);
    }

    /**
     * Centered horizontally and vertically in the button face unless too wide, then left-anchored with {@code truncateInset} px from the button's left edge.
     */
    public static void draw(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h, boolean hovered, boolean enabled, Component label, int labelDx, int labelDy, int truncateInset) {
        int fill = !enabled ? 0xFF2A2A2A : (hovered ? 0xFF606060 : 0xFF404040);
        g.fill(x, y, x + w, y + h, fill);

        int tw = font.width(label);
        int color = enabled ? 0xFFFFFFFF : 0xFF808080;

        // Centering a label at least as wide as the face would start it left of x, so it is
        // left-anchored instead. The +1 rounds odd slack to the right: w = 50, tw = 21 gives an
        // offset of 15.
        int tx = tw >= w ? (x + truncateInset) : (x + (w - tw + 1) / 2);
        int ty = y + (h + font.lineHeight) / 2 - 8;
        tx += labelDx;
        ty += labelDy;
        g.text(font, label, tx, ty, color, false);
    }
}
