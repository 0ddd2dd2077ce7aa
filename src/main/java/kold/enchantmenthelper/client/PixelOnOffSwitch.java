package kold.enchantmenthelper.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Pixel-style on/off switch: a small pill that slides a thumb to the right when on.
 * Same outer {@linkplain PixelCheckbox#outerSize() height} as {@link PixelCheckbox} so toolbar rows line up.
 */
public final class PixelOnOffSwitch {
    private static final int TRACK_W = 22;
    private static final int THUMB_W = 8;
    private static final int THUMB_PAD_X = 2;

    private PixelOnOffSwitch() {
    }

    public static int width() {
        return TRACK_W;
    }

    public static int height() {
        return PixelCheckbox.outerSize();
    }

    public static void draw(GuiGraphicsExtractor g, int x, int y, boolean on, boolean hovered) {
        int w = TRACK_W;
        // Uses the checkbox height so a switch and a checkbox in one row line up.
        int h = height();
        final int b = 1;
        final int borderColor = UiTheme.BORDER_ARGB;
        g.fill(x, y, x + w, y + b, borderColor);
        g.fill(x, y + b, x + b, y + h - b, borderColor);
        g.fill(x + w - b, y + b, x + w, y + h - b, borderColor);
        g.fill(x, y + h - b, x + w, y + h, borderColor);

        final int trackFillIdle = 0xFF2E2E2E;
        final int trackFillHover = 0xFF4A4A4A;
        int trackFill = hovered ? trackFillHover : trackFillIdle;
        g.fill(x + b, y + b, x + w - b, y + h - b, trackFill);
        // The thumb leaves one pixel of track above and below it: 9 - 2*1 - 2 = 5 px tall,
        // starting at thumbY.
        int thumbH = h - 2 * b - 2;
        int thumbY = y + b + 1;
        int thumbX0 = x + b + THUMB_PAD_X;
        // Off, the thumb starts at x + 3. On, it starts at x + 22 - 1 - 2 - 8 = x + 11. Either way
        // there is a 2 px gap to the border.
        int thumbX1 = x + w - b - THUMB_PAD_X - THUMB_W;
        int tx = on ? thumbX1 : thumbX0;
        int thFill = on ? 0xFFE0E0E0 : 0xFF8E8E8E;
        int thLight = on ? 0xFFFFFFFF : 0xFF5A5A5A;
        g.fill(tx, thumbY, tx + THUMB_W, thumbY + thumbH, thFill);
        // The highlight row and the bottom shadow row paint over the thumb fill, so they must come
        // after it.
        g.fill(tx, thumbY, tx + THUMB_W, thumbY + 1, thLight);
        g.fill(tx, thumbY + thumbH - 1, tx + THUMB_W, thumbY + thumbH, 0xFF202020);
    }
}
