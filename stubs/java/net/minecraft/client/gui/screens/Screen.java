// Stand-in for Minecraft's Screen (the real game is not available here): a full-window GUI with widgets, focus, keys, clicks and scrolling.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public abstract class Screen implements Renderable, GuiEventListener {
    protected final Component title;
    public int width;
    public int height;
    protected Font font;
    private final List<Renderable> renderables = new ArrayList<>();
    private final List<GuiEventListener> children = new ArrayList<>();
    private @Nullable GuiEventListener focused;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    /** Sizes the screen and builds its widgets afresh (called each time the screen is shown). */
    public void init(int width, int height) {
        this.width = width;
        this.height = height;
        this.font = Minecraft.getInstance().font;
        rebuildWidgets();
    }

    protected void init() {
    }

    protected void rebuildWidgets() {
        renderables.clear();
        children.clear();
        setFocused(null);
        init();
    }

    protected <T extends GuiEventListener & Renderable & NarratableEntry> T addRenderableWidget(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    public List<? extends GuiEventListener> children() {
        return children;
    }

    /** Called when another screen (or none) replaces this one. */
    public void removed() {
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    public void onClose() {
        Minecraft.getInstance().setScreenAndShow(null);
    }

    public @Nullable GuiEventListener getFocused() {
        return focused;
    }

    public void setFocused(@Nullable GuiEventListener listener) {
        if (focused != null && focused != listener) {
            focused.setFocused(false);
        }
        focused = listener;
        if (listener != null) {
            listener.setFocused(true);
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Only Escape is handled here; before passing other keys on, the game's screen also moves
        // focus between widgets with Tab and the arrow keys.
        if (event.isEscape() && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        return focused != null && focused.keyPressed(event);
    }

    @Override
    public boolean charTyped(char character) {
        return focused != null && focused.charTyped(character);
    }

    /** The first widget that takes the click gets the focus; a click on nothing clears it. */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.mouseClicked(event, doubleClick)) {
                if (children.contains(child)) {
                    setFocused(child);
                }
                return true;
            }
        }
        setFocused(null);
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.isMouseOver(mouseX, mouseY) && child.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Only the added widgets are drawn here; the game's screen draws a background behind them
        // first.
        for (Renderable renderable : renderables) {
            renderable.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
    }
}
