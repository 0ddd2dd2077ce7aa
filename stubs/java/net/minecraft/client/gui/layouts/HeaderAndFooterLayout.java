// Stand-in for Minecraft's HeaderAndFooterLayout (the real game is not available here): a title header and a footer row at the screen's top and bottom.
package net.minecraft.client.gui.layouts;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class HeaderAndFooterLayout {
    public static final int DEFAULT_HEADER_AND_FOOTER_HEIGHT = 33;
    private static final int SPACING = 8;

    private final Screen screen;
    private final List<LayoutElement> header = new ArrayList<>();
    private final List<LayoutElement> footer = new ArrayList<>();
    /**
     * Both heights are fixed at 33 here, while the game's layout has setters to change them.
     */
    private final int headerHeight = DEFAULT_HEADER_AND_FOOTER_HEIGHT;
    private final int footerHeight = DEFAULT_HEADER_AND_FOOTER_HEIGHT;

    public HeaderAndFooterLayout(Screen screen) {
        this.screen = screen;
    }

    public void addTitleHeader(Component title, Font font) {
        header.add(new StringWidget(0, 0, font.width(title), font.lineHeight, title, font));
    }

    public <T extends LayoutElement> T addToFooter(T child) {
        footer.add(child);
        return child;
    }

    public void visitWidgets(Consumer<AbstractWidget> visitor) {
        header.forEach(e -> e.visitWidgets(visitor));
        footer.forEach(e -> e.visitWidgets(visitor));
    }

    /** Each part's elements sit in one row, centred across the screen and within the part's height. */
    public void arrangeElements() {
        arrangeRow(header, 0, headerHeight);
        arrangeRow(footer, screen.height - footerHeight, footerHeight);
    }

    private void arrangeRow(List<LayoutElement> row, int top, int rowHeight) {
        int total = -SPACING;
        for (LayoutElement e : row) {
            total += e.getWidth() + SPACING;
        }
        int x = (screen.width - total) / 2;
        for (LayoutElement e : row) {
            e.setX(x);
            e.setY(top + (rowHeight - e.getHeight()) / 2);
            x += e.getWidth() + SPACING;
        }
    }

    public int getHeaderHeight() {
        return headerHeight;
    }

    public int getFooterHeight() {
        return footerHeight;
    }
}
