package kold.enchantmenthelper.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Small pixel-style checkbox: one-pixel border, filled interior, mark inset one pixel inside the border.
 */
public final class PixelCheckbox {
    public enum MarkStyle {
        X,
        CHECK
    }

    private static final int BORDER_PX = 1;
    private static final int MARK_SIZE = 5;
    private static final int OUTER = 9;

    private PixelCheckbox() {
    }

    public static int outerSize() {
        return OUTER;
    }

    /**
     * Draws the checkbox at integer position (top-left outer square).
     *
     * @param dimmed when true, darker interior and {@code markColorDim} for the mark
     */
    public static void draw(GuiGraphicsExtractor g, int x, int y, boolean checked, boolean hovered, boolean dimmed, int markColorBright, int markColorDim) {
        draw(g, x, y, checked, hovered, dimmed, markColorBright, markColorDim, MarkStyle.X);
    }

    public static void draw(GuiGraphicsExtractor g, int x, int y, boolean checked, boolean hovered, boolean dimmed, int markColorBright, int markColorDim, MarkStyle markStyle) {
        final int b = BORDER_PX;
        final int o = OUTER;
        final int borderColor = UiTheme.BORDER_ARGB;
        // The border is four strips, top and bottom full width and the sides between them, so no
        // pixel is filled twice. With OUTER 9 and a 1 px border the interior is 7x7.
        g.fill(x, y, x + o, y + b, borderColor);
        g.fill(x, y + b, x + b, y + o - b, borderColor);
        g.fill(x + o - b, y + b, x + o, y + o - b, borderColor);
        g.fill(x, y + o - b, x + o, y + o, borderColor);

        final int innerBgDim = 0xFF282828;
        final int innerBgBright = 0xFF383838;
        final int innerBgDimHover = 0xFF404040;
        final int innerBgBrightHover = 0xFF585858;
        int inner;
        if (dimmed) {
            inner = hovered ? innerBgDimHover : innerBgDim;
        } else {
            inner = hovered ? innerBgBrightHover : innerBgBright;
        }

        g.fill(x + b, y + b, x + o - b, y + o - b, inner);

        // An unchecked box ends after border and background, and neither mark color is used.
        if (!checked) {
            return;
        }
        int markColor = dimmed ? markColorDim : markColorBright;

        // The mark starts one more pixel in, so its MARK_SIZE 5x5 area sits centered in the 7x7
        // interior (1 + 5 + 1 = 7).
        int ix = x + b + 1;
        int iy = y + b + 1;
        if (markStyle == MarkStyle.CHECK) {
            // Check points stay inside the 5x5 mark area: x 0..4, y 0..3.
            int[][] pts = {
                    {0, 2}, {1, 3}, {2, 2}, {3, 1}, {4, 0}
            };
            for (int[] p : pts) {
                int cx = ix + p[0];
                int cy = iy + p[1];
                g.fill(cx, cy, cx + 1, cy + 1, markColor);
            }
        } else {
            // Fills both diagonals of the 5x5 area. At i = 2 both fills land on the same center
            // pixel.
            for (int i = 0; i < MARK_SIZE; i++) {
                g.fill(ix + i, iy + i, ix + i + 1, iy + i + 1, markColor);
                g.fill(ix + (MARK_SIZE - 1 - i), iy + i, ix + (MARK_SIZE - 1 - i) + 1, iy + i + 1, markColor);
            }
        }
    }
}
