/*
 * A single static draw call paints the box in UiTheme's colours and draws nothing when the width
 * or height is zero or less.
 */
package kold.enchantmenthelper.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Filled box with a single-pixel border. */
public final class InnerBox {

	private InnerBox() {}

	public static void draw(GuiGraphicsExtractor g, int x, int y, int w, int h) {
		if (w <= 0 || h <= 0)
			return;
		int b = 1;
		int border = UiTheme.INNER_BOX_BORDER_ARGB;
		int fill = UiTheme.INNER_BOX_BG_ARGB;
		g.fill(x, y, x + w, y + b, border);
		g.fill(x, y + h - b, x + w, y + h, border);
		g.fill(x, y + b, x + b, y + h - b, border);
		g.fill(x + w - b, y + b, x + w, y + h - b, border);
		// The fill is skipped when no interior remains; for example, w = 2 leaves only the two
		// border columns.
		if (w > 2 * b && h > 2 * b) {
			g.fill(x + b, y + b, x + w - b, y + h - b, fill);
		}
	}
}
