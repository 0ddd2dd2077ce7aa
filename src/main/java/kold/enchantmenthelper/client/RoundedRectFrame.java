package kold.enchantmenthelper.client;

import java.util.Arrays;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Filled rectangle with rounded corners and a one-pixel border that follows the rounded outline.
 * Every pixel is filled exactly once, so translucent colors stay even.
 */
public final class RoundedRectFrame {

    private RoundedRectFrame() {
    }

    /**
     * Draws the frame with its top-left corner at {@code x, y}. The radius is clamped to half the
     * shorter side; a radius of 0 or less draws a square frame.
     */
    public static void draw(GuiGraphicsExtractor g, int x, int y, int width, int height, int cornerRadius, int borderArgb, int fillArgb) {
        if (width <= 0 || height <= 0) {
            return;
        }
        int r = Math.max(0, Math.min(cornerRadius, Math.min(width, height) / 2));
        int[] inset = cornerInsets(r);

        // Each row of the shape covers [left, right). A pixel is border when the pixel above,
        // below, left or right of it lies outside the shape; the rest of the row is fill.
        // Consecutive rows with the same pieces are merged into one fill, so the straight middle
        // section costs three fills however tall it is.
        int runStart = 0;
        int[] run = rowPieces(width, height, inset, 0);
        for (int row = 1; row <= height; row++) {
            int[] next = row < height ? rowPieces(width, height, inset, row) : null;
            if (next != null && Arrays.equals(next, run)) {
                continue;
            }
            fillPieces(g, x, y + runStart, y + row, run, borderArgb, fillArgb);
            runStart = row;
            run = next;
        }
    }

    /**
     * How far each of the first {@code r} rows is cut in from the side. A pixel of the corner
     * square is cut when its center lies farther than r - 0.3 from the arc center, measured in
     * twentieths of a pixel so the test is exact. Radius 3 gives 2, 1, 0 and radius 6 gives
     * 5, 3, 2, 1, 1, 0.
     */
    private static int[] cornerInsets(int r) {
        int[] inset = new int[r];
        long limit = (long) (20 * r - 6) * (20 * r - 6);
        for (int i = 0; i < r; i++) {
            long dy = 20L * r - 20L * i - 10;
            int cut = 0;
            while (cut < r) {
                long dx = 20L * r - 20L * cut - 10;
                if (dx * dx + dy * dy <= limit) {
                    break;
                }
                cut++;
            }
            inset[i] = cut;
        }
        return inset;
    }

    /** Row span relative to x as {left, right}; left == right means the row is empty. */
    private static int[] span(int width, int height, int[] inset, int row) {
        if (row < 0 || row >= height) {
            return new int[] {0, 0};
        }
        int fromEdge = Math.min(row, height - 1 - row);
        int cut = fromEdge < inset.length ? inset[fromEdge] : 0;
        return new int[] {cut, Math.max(cut, width - cut)};
    }

    /**
     * The row as {borderL0, borderL1, fill0, fill1, borderR0, borderR1}, relative to x. Fill is
     * the part of the row whose four neighbours are inside the shape; with no fill the whole row
     * is border (left piece) and the other pieces are empty.
     */
    private static int[] rowPieces(int width, int height, int[] inset, int row) {
        int[] here = span(width, height, inset, row);
        int[] up = span(width, height, inset, row - 1);
        int[] down = span(width, height, inset, row + 1);
        int fill0 = Math.max(here[0] + 1, Math.max(up[0], down[0]));
        int fill1 = Math.min(here[1] - 1, Math.min(up[1], down[1]));
        if (fill0 >= fill1) {
            return new int[] {here[0], here[1], 0, 0, 0, 0};
        }
        return new int[] {here[0], fill0, fill0, fill1, fill1, here[1]};
    }

    private static void fillPieces(GuiGraphicsExtractor g, int x, int y0, int y1, int[] p, int borderArgb, int fillArgb) {
        if (p[0] < p[1]) {
            g.fill(x + p[0], y0, x + p[1], y1, borderArgb);
        }
        if (p[2] < p[3]) {
            g.fill(x + p[2], y0, x + p[3], y1, fillArgb);
        }
        if (p[4] < p[5]) {
            g.fill(x + p[4], y0, x + p[5], y1, borderArgb);
        }
    }
}
