// Stand-in for Minecraft's GuiGraphicsExtractor (the real game is not available here): records what a frame draws (no pixels).
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;
import org.joml.Vector2ic;

/**
 * Positions are GUI coordinates after the pose transform. Anything entirely outside the active
 * scissor is not recorded; fills are cut to it.
 */
public class GuiGraphicsExtractor {
    public sealed interface Drawn permits Fill, Text, Item, Scissor {
    }

    /** x1/y1 exclusive. */
    public record Fill(int x0, int y0, int x1, int y1, int argb) implements Drawn {
    }

    /** A run of characters drawn in one colour. */
    public record Span(String text, int argb) {
    }

    public record Text(int x, int y, float scale, List<Span> spans) implements Drawn {
        public String string() {
            StringBuilder sb = new StringBuilder();
            spans.forEach(s -> sb.append(s.text()));
            return sb.toString();
        }
    }

    public record Item(int x, int y, String name, int count) implements Drawn {
    }

    /** enabled = false: no clip any more. */
    public record Scissor(int x0, int y0, int x1, int y1, boolean enabled) implements Drawn {
    }

    /** The tooltip set for the frame: box origin, size and its lines (white unless styled). */
    public record TooltipBox(int x, int y, int width, int height, List<Text> lines) {
    }

    private static final int TOOLTIP_TEXT = 0xFFFFFFFF;

    private final int guiWidth;
    private final int guiHeight;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final List<Drawn> drawn = new ArrayList<>();
    private @Nullable TooltipBox tooltip;

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public List<Drawn> drawn() {
        return List.copyOf(drawn);
    }

    public @Nullable TooltipBox tooltip() {
        return tooltip;
    }

    public void fill(int x0, int y0, int x1, int y1, int argb) {
        Vector2f a = pose.transformPosition(x0, y0, new Vector2f());
        Vector2f b = pose.transformPosition(x1, y1, new Vector2f());
        int[] r = {Math.round(Math.min(a.x, b.x)), Math.round(Math.min(a.y, b.y)), Math.round(Math.max(a.x, b.x)), Math.round(Math.max(a.y, b.y))};
        int[] clip = scissors.peek();
        if (clip != null) {
            r = new int[] {Math.max(r[0], clip[0]), Math.max(r[1], clip[1]), Math.min(r[2], clip[2]), Math.min(r[3], clip[3])};
        }
        if (r[0] < r[2] && r[1] < r[3]) {
            drawn.add(new Fill(r[0], r[1], r[2], r[3], argb));
        }
    }

    public void text(Font font, Component text, int x, int y, int argb, boolean shadow) {
        text(font, text.getVisualOrderText(), x, y, argb, shadow);
    }

    /**
     * The shadow flag is ignored and no shadow is recorded, whereas Minecraft draws a darker copy
     * of the text one pixel down and to the right when it is true.
     */
    public void text(Font font, FormattedCharSequence text, int x, int y, int argb, boolean shadow) {
        List<Span> spans = spans(text, argb);
        if (spans.isEmpty()) {
            return;
        }
        Vector2f p = pose.transformPosition(x, y, new Vector2f());
        float scale = pose.m00();
        int px = Math.round(p.x);
        int py = Math.round(p.y);
        if (visible(px, py, px + Math.round(font.width(text) * scale), py + Math.round(font.lineHeight * scale))) {
            drawn.add(new Text(px, py, scale, spans));
        }
    }

    public void centeredText(Font font, Component text, int centerX, int y, int color) {
        text(font, text, centerX - font.width(text) / 2, y, color, true);
    }

    /** A 16 x 16 item icon with its count. */
    public void item(ItemStack stack, int x, int y) {
        if (stack.isEmpty()) {
            return;
        }
        Vector2f p = pose.transformPosition(x, y, new Vector2f());
        int px = Math.round(p.x);
        int py = Math.round(p.y);
        if (visible(px, py, px + 16, py + 16)) {
            drawn.add(new Item(px, py, stack.getHoverName().getString(), stack.getCount()));
        }
    }

    /** Nested scissors intersect. */
    public void enableScissor(int x0, int y0, int x1, int y1) {
        Vector2f a = pose.transformPosition(x0, y0, new Vector2f());
        Vector2f b = pose.transformPosition(x1, y1, new Vector2f());
        int[] r = {Math.round(a.x), Math.round(a.y), Math.round(b.x), Math.round(b.y)};
        int[] outer = scissors.peek();
        if (outer != null) {
            r = new int[] {Math.max(r[0], outer[0]), Math.max(r[1], outer[1]), Math.min(r[2], outer[2]), Math.min(r[3], outer[3])};
        }
        r[2] = Math.max(r[0], r[2]);
        r[3] = Math.max(r[1], r[3]);
        scissors.push(r);
        drawn.add(new Scissor(r[0], r[1], r[2], r[3], true));
    }

    public void disableScissor() {
        if (scissors.isEmpty()) {
            throw new IllegalStateException("scissor stack underflow");
        }
        scissors.pop();
        int[] r = scissors.peek();
        drawn.add(r == null ? new Scissor(0, 0, 0, 0, false) : new Scissor(r[0], r[1], r[2], r[3], true));
    }

    /** The tooltip drawn on top at the end of the frame; a later call replaces an earlier one. */
    public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, Optional<TooltipComponent> image,
            ClientTooltipPositioner positioner, int mouseX, int mouseY, boolean focused, @Nullable Identifier background) {
        if (lines.isEmpty()) {
            return;
        }
        int w = 0;
        for (FormattedCharSequence line : lines) {
            w = Math.max(w, font.width(line));
        }
        // Lines are 10 px apart; the last one is 8 px tall.
        int h = 8 + (lines.size() - 1) * 10;
        Vector2ic at = positioner.positionTooltip(guiWidth, guiHeight, mouseX, mouseY, w, h);
        List<Text> texts = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            texts.add(new Text(at.x(), at.y() + i * 10, 1f, spans(lines.get(i), TOOLTIP_TEXT)));
        }
        tooltip = new TooltipBox(at.x(), at.y(), w, h, List.copyOf(texts));
    }

    private boolean visible(int x0, int y0, int x1, int y1) {
        int[] c = scissors.peek();
        return c == null || (x0 < c[2] && x1 > c[0] && y0 < c[3] && y1 > c[1]);
    }

    /** Splits the text into runs of one colour: the style colour where set (keeping the given alpha), else the given colour. */
    private static List<Span> spans(FormattedCharSequence text, int argb) {
        List<Span> out = new ArrayList<>();
        StringBuilder run = new StringBuilder();
        int[] runColor = {0};
        text.accept((index, style, codePoint) -> {
            TextColor color = style == null ? null : style.getColor();
            int c = color == null ? argb : (argb & 0xFF000000) | (color.getValue() & 0xFFFFFF);
            if (run.length() > 0 && c != runColor[0]) {
                out.add(new Span(run.toString(), runColor[0]));
                run.setLength(0);
            }
            runColor[0] = c;
            run.appendCodePoint(codePoint);
            return true;
        });
        if (run.length() > 0) {
            out.add(new Span(run.toString(), runColor[0]));
        }
        return out;
    }
}
