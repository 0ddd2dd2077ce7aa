// Stand-in for Minecraft's DefaultTooltipPositioner (the real game is not available here): up-right of the mouse, kept on screen.
package net.minecraft.client.gui.screens.inventory.tooltip;

import org.joml.Vector2i;
import org.joml.Vector2ic;

public final class DefaultTooltipPositioner implements ClientTooltipPositioner {
    public static final DefaultTooltipPositioner INSTANCE = new DefaultTooltipPositioner();

    private DefaultTooltipPositioner() {
    }

    @Override
    public Vector2ic positionTooltip(int screenWidth, int screenHeight, int mouseX, int mouseY, int tooltipWidth, int tooltipHeight) {
        // 12 px right of and above the mouse; flipped to the left side when it would leave the screen.
        int x = mouseX + 12;
        if (x + tooltipWidth > screenWidth - 4) {
            x = Math.max(4, mouseX - 16 - tooltipWidth);
        }
        int y = mouseY - 12;
        y = Math.max(4, Math.min(y, screenHeight - tooltipHeight - 4));
        return new Vector2i(x, y);
    }
}
