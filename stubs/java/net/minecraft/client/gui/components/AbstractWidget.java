// Stand-in for Minecraft's AbstractWidget (the real game is not available here): a positioned, clickable, drawable widget with a message and tooltip.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.layouts.LayoutElement;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.inventory.tooltip.DefaultTooltipPositioner;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractWidget implements Renderable, GuiEventListener, NarratableEntry, LayoutElement {
    private int x;
    private int y;
    protected int width;
    protected int height;
    private Component message;
    private @Nullable Tooltip tooltip;
    private boolean focused;
    protected boolean isHovered;
    /** A hidden widget is neither drawn nor under the mouse. */
    public boolean visible = true;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    @Override
    public final void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (!visible) {
            return;
        }
        isHovered = isMouseOver(mouseX, mouseY);
        extractWidgetRenderState(graphics, mouseX, mouseY, partialTick);
        if (isHovered && tooltip != null) {
            Font font = Minecraft.getInstance().font;
            graphics.setTooltipForNextFrame(font, tooltip.toCharSequence(font), Optional.empty(),
                    DefaultTooltipPositioner.INSTANCE, mouseX, mouseY, false, null);
        }
    }

    protected abstract void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick);

    /** Left click inside the bounds. */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // No active flag is checked and no click sound is played. Minecraft widgets ignore clicks
        // while inactive and play the button-press sound when clicked.
        if (event.button() == 0 && isMouseOver(event.x(), event.y())) {
            onClick(event, doubleClick);
            return true;
        }
        return false;
    }

    public void onClick(MouseButtonEvent event, boolean doubleClick) {
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return visible && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    @Override
    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean isFocused() {
        return focused;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    public Component getMessage() {
        return message;
    }

    public void setTooltip(@Nullable Tooltip tooltip) {
        this.tooltip = tooltip;
    }

    public @Nullable Tooltip getTooltip() {
        return tooltip;
    }

    @Override
    public void setX(int x) {
        this.x = x;
    }

    @Override
    public void setY(int y) {
        this.y = y;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public void visitWidgets(Consumer<AbstractWidget> visitor) {
        visitor.accept(this);
    }

    /** The text as it fits in maxWidth, cut with "..." when longer; styles kept. */
    static FormattedCharSequence fitted(Font font, Component text, int maxWidth) {
        if (font.width(text) <= maxWidth) {
            return text.getVisualOrderText();
        }
        int room = maxWidth - font.width("...");
        List<FormattedCharSequence> parts = new ArrayList<>();
        int[] used = {0};
        Style[] last = {Style.EMPTY};
        text.getVisualOrderText().accept((index, style, codePoint) -> {
            String ch = new String(Character.toChars(codePoint));
            int w = font.width(ch);
            if (used[0] + w > room) {
                return false;
            }
            used[0] += w;
            last[0] = style;
            parts.add(FormattedCharSequence.forward(ch, style));
            return true;
        });
        parts.add(FormattedCharSequence.forward("...", last[0]));
        return FormattedCharSequence.composite(parts);
    }
}
