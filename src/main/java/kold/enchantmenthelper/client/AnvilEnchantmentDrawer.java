/*
 * Draws two side panels around the anvil screen and handles their clicks and scrolling. The left
 * panel lists the enchantments the input tool can take, and a target level is picked for each one.
 * The right panel is a book order panel that shows a combining plan. Each render compares the
 * input slot with a remembered anchor tool, rebuilds the rows when a signature of tool, mode and
 * inventory changes, chooses what the right panel shows, rewraps text when it is dirty or resized,
 * then draws and records the rectangles that later clicks hit-test. All state is static and
 * shared. Generate plans on one background thread, and a result is applied on the client thread
 * only while its job number is still current.
 */
package kold.enchantmenthelper.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import kold.enchantmenthelper.EnchantmentHelperMod;
import kold.enchantmenthelper.config.BookOrderStrategy;
import kold.enchantmenthelper.config.BookPlanningMode;
import kold.enchantmenthelper.config.ConfigColorPreset;
import kold.enchantmenthelper.config.EnchantmentHelperConfig;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AnvilScreen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.client.gui.screens.inventory.tooltip.DefaultTooltipPositioner;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.EnchantmentTags;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.ItemEnchantments;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector2i;

/**
 * The class has only static members and a private constructor, so every anvil screen shares the
 * same scroll, selection and cached line state held in these fields.
 */
public final class AnvilEnchantmentDrawer {

    /**
     * Gap between the anvil background quad and each outer side panel (logical pixels).
     * Side panel width is derived from {@link #ANVIL_SIDE_PANEL_WIDTH_MIN} / {@link #ANVIL_SIDE_PANEL_WIDTH_MAX}
     * (see {@link #sidePanelWidthPx(int, int)}).
     */
    private static final int GAP = 8;
    /** Inner padding for panel titles, boxes and footer buttons. */
    private static final int PADDING = 5;
    /** Clamps for outer side-panel width (logical pixels). */
    private static final int ANVIL_SIDE_PANEL_WIDTH_MIN = 120;
    private static final int ANVIL_SIDE_PANEL_WIDTH_MAX = 320;
    /** GUI scale at which {@link #scaleLength} returns the base length unchanged. */
    private static final float REFERENCE_GUI_SCALE = 2.0f;
    /** Ideal panel width vs anvil background width. */
    private static final float SIDE_PANEL_WIDTH_PER_ANVIL_IMAGE_WIDTH = 1.0113636f;

    /** Applicable panel header color. */
    private static final int APPLICABLE_PANEL_TITLE_COLOR = 0xFFB388FF;
    /** Body text color of the applicable panel. */
    private static final int LINE_COLOR = 0xFFE0E0E0;
    /**
     * The side panels and their rounded frames take their fill and border colors from the shared
     * theme.
     */
    private static final int BG_COLOR = UiTheme.PANEL_BG_ARGB;
    private static final int BORDER_COLOR = UiTheme.BORDER_ARGB;

    /** Rounded corner radius at the reference GUI scale (scaled with GUI scale). */
    private static final int PANEL_CORNER_RADIUS_BASE = 3;

    /** Book order: gap between the summary box and the body box. */
    private static final int BOOK_ORDER_SUMMARY_TO_BODY_GAP = 5;
    /** Book order cost detail rows (uses and XP): scale vs normal body text. */
    private static final float BOOK_ORDER_SUBLINE_SCALE = 0.75f;
    /** Indent of detail lines in GUI pixels. */
    private static final int BOOK_ORDER_SUBLINE_INDENT_PX = 4;

    /** Thin vertical list scrollbar on path / applicable panels when body overflows. */
    private static final int PANEL_SCROLLBAR_TRACK_W = 3;
    /**
     * Feeds the scrollbar text gutter, which is pad + 2 + 1 = 4 pixels; panelScrollbarTextGutterPx
     * removes it from the scrollable text width.
     */
    private static final int PANEL_SCROLLBAR_PAD_RIGHT = 1;
    /** Horizontal gap between body text and the scrollbar. */
    private static final int PANEL_SCROLLBAR_TEXT_GAP_PX = 1;
    /**
     * Lower bound on thumb height, so a very long list still shows a visible thumb;
     * drawVerticalPanelScrollbar also caps the thumb at the track height.
     */
    private static final int PANEL_SCROLLBAR_MIN_THUMB_H = 6;
    /** Track / thumb ARGB (alpha included). */
    private static final int PANEL_SCROLLBAR_TRACK_ARGB = 0x48000000;
    private static final int PANEL_SCROLLBAR_THUMB_ARGB = 0xFF9A9A9A;

    /** Path body hover: translucent yellow fill over the whole 16×16 inventory slot (+1px outline). */
    private static final int BOOK_ORDER_HOVER_SLOT_FILL_ARGB = 0x33FFFF00;
    private static final int BOOK_ORDER_HOVER_SLOT_EDGE_ARGB = 0xCCFFDD33;

    /**
     * Space between the title line and the inner boxes. Both panels' layout, scroll limits and hit
     * tests use it, so changing it moves every dependent rectangle together.
     */
    private static final int PANEL_TITLE_TO_BODY_GAP = 5;
    /**
     * Added to each applicable row's line height; with a 9-pixel font line, rows are 14 pixels
     * apart.
     */
    private static final int APPLICABLE_LIST_LINE_GAP = 5;
    /**
     * Gap between the end of the name zone and the first level numeral; a click in this gap is
     * consumed and changes nothing.
     */
    private static final int APPLICABLE_NAME_TO_ROMAN_GAP = 4;
    /**
     * Space between neighbouring level numerals. romanStripTotalScreenWidth, the drawing loop and
     * the click loop all add it the same way, so the hit boxes line up with the drawn glyphs.
     */
    private static final int APPLICABLE_ROMAN_GAP = 2;
    /**
     * Numeral color under the mouse for an unchosen level; the next constant is the hover color
     * when that level is the chosen one.
     */
    private static final int APPLICABLE_ROMAN_HOVER_ARGB = 0xFFFFFFFF;
    private static final int APPLICABLE_ROMAN_CHOSEN_HOVER_ARGB = 0xFFAAFFAA;
    /**
     * Subtracted from the span that covers both panels to get the tooltip wrap width, so wrapped
     * tooltip text is this many pixels narrower than the span.
     */
    private static final int ANVIL_TOOLTIP_WRAP_INSET = 24;
    /**
     * Minimum distance from any screen edge for tooltips placed by anvilTooltipCenteredOnSpan.
     */
    private static final int ANVIL_TOOLTIP_SCREEN_EDGE_PAD = 6;
    /**
     * 24-bit fallback for curse rows, used by applicableListArgbFromPreset only when the preset
     * passed in is null; drawApplicableEnchantList passes the RED preset.
     */
    private static final int DEFAULT_APPLICABLE_CURSE_RGB = 0xFF5555;

    /**
     * Scroll offsets in pixels for the left list and the right panel body. handleMouseScrolled
     * clamps them to content height minus viewport height, and they go back to zero when the tool
     * changes or reset runs.
     */
    private static int scrollApplicable;
    private static int scrollPath;

    /**
     * One wrapped display line of the book order body. Every wrapped part of a source line keeps
     * that line's subline flag and highlight books, so hovering any part of a wrapped step finds
     * the same books.
     */
    private record BookOrderWrappedRow(FormattedCharSequence text, boolean subline, List<ItemStack> hoverHighlightBooks) {}

    /**
     * Result of hit-testing the body: the books of the hovered step, the row's screen top and
     * height, and the body clip rectangle, whose right and bottom edges are exclusive.
     */
    private record BookOrderStepHover(
            List<ItemStack> books,
            int rowTop,
            int rowHeight,
            int clipLeft,
            int clipTop,
            int clipRightEx,
            int clipBottom
    ) {}

    /**
     * Tool that remains display context after the anvil's input slot is emptied.
     * Not changed on enchanted-book input; replaced when a different tool is placed.
     */
    private static ItemStack panelAnchorItem = ItemStack.EMPTY;

    /** Whether the input slot held an item on the previous render; used to save preferences once when it empties. */
    private static boolean lastRenderSlotHadItem;

    /** Signature of the inputs the current book order plan was built for. */
    private static int pathPlanBuiltForSig = Integer.MIN_VALUE;

    /** What the right-hand book order panel currently shows. */
    private enum PathPanelContentMode {
        /** Slot / pick hints; summary cleared, body is a single hint line. */
        PICK_HINT,
        /** Rows are selected but the user has not clicked Generate yet. */
        CLICK_GENERATE_HINT,
        /** Last Generate produced the current {@link #cachedBookOrderSummary} / {@link #cachedBookOrderBody}. */
        GENERATED_PLAN
    }

    /**
     * Decides whether render may overwrite the right panel. A generated plan or the Generate hint
     * stays until the tool changes, the slot is cleared or a new plan arrives, while PICK_HINT
     * gives way once rows are picked.
     */
    private static PathPanelContentMode pathPanelContentMode = PathPanelContentMode.PICK_HINT;

    /**
     * Rows for the current tool, in display order. A row's index times applicableListLineStep
     * gives its y offset, and the planning order follows this list rather than the order of the
     * clicks.
     */
    private static List<AnvilApplicableEnchantments.SelectableRow> cachedSelectableRows = List.of();
    /** Enchantment key → selected target level (1 … row max); absent = not selected. Survives panel resize. */
    private static final Map<ResourceKey<Enchantment>, Integer> selectedEnchantLevels = new LinkedHashMap<>();
    /**
     * Plain hint lines for the left panel when there are no selectable rows, such as the
     * place-an-item message; they are wrapped into cachedWrappedApplicable.
     */
    private static List<Component> cachedApplicable = List.of();
    /**
     * Unwrapped right panel text: a fixed summary block, and a scrollable body whose lines may be
     * sublines or gap markers and may carry books to highlight.
     */
    private static List<Component> cachedBookOrderSummary = List.of();
    private static List<AnvilEnchantOrderPlanner.BookOrderScrollLine> cachedBookOrderBody = List.of();

    /**
     * Wrapped forms of the sources above. Render rebuilds them only when wrappedDirty is set, when
     * it changed the right panel on this frame, or when the panel width changed.
     */
    private static List<FormattedCharSequence> cachedWrappedApplicable = List.of();
    private static List<FormattedCharSequence> cachedWrappedBookOrderSummary = List.of();
    private static List<BookOrderWrappedRow> cachedWrappedBookOrderBody = List.of();
    /**
     * Set by any change to the selection, the cached lines, the strategy or panel visibility;
     * render clears it after rewrapping.
     */
    private static boolean wrappedDirty = true;
    /** Panel width used for the last wrap; {@link Integer#MIN_VALUE} = never built. */
    private static int wrapBuiltForPanelWidth = Integer.MIN_VALUE;
    /** Hash of inputs used to decide whether {@link #cachedSelectableRows} must be rebuilt. */
    private static int lastSelectableRowsSig = Integer.MIN_VALUE;

    /** Vertical padding inside the footer buttons. */
    private static final int APPLICABLE_FOOTER_BUTTON_VPAD = 5;
    /**
     * Horizontal space between the strategy and Generate buttons; it is subtracted from the
     * strategy button width.
     */
    private static final int APPLICABLE_FOOTER_BUTTON_GAP_X = 5;
    /** Empty strip between the enchant list and the footer. */
    private static final int APPLICABLE_FOOTER_PAD_ABOVE = 5;
    /** Gap from footer button bottom to panel bottom edge. */
    private static final int APPLICABLE_FOOTER_BOTTOM_INSET = 5;

    /**
     * Strategy of the plan now shown; pathPanelTitle appends its short label only in
     * GENERATED_PLAN mode.
     */
    @Nullable
    private static BookOrderStrategy pathPlanBuiltWithStrategy;

    /**
     * Replay inputs captured when Generate succeeds; display config changes re-run {@link AnvilEnchantOrderPlanner#buildPanelLines}
     * with the same anvil base / planned list / starters as {@link #startBookOrderPlanning} used.
     */
    private static ItemStack cachedPathPlanBase = ItemStack.EMPTY;
    /**
     * Player context, planned enchants, strategy and starter books from the last finished
     * planning, reused by the display-config refresh. The starter books stay null when no
     * inventory books were picked.
     */
    @Nullable
    private static BookOrderPlayerContext cachedPathPlanCtx;
    private static List<PlannedEnchant> cachedPathPlanPlanned = List.of();
    @Nullable
    private static BookOrderStrategy cachedPathPlanStrategy;
    @Nullable
    private static List<ItemStack> cachedPathPlanStarterBooks;
    /** {@link #pathPlanDisplayConfigHash} when the cached body/summary were last generated. */
    private static int cachedPathPlanDisplayConfigHash;

    /**
     * Screen rectangles and hover flags of the footer buttons. They are written while drawing and
     * read by tryApplicableFooterClicks, and a width of zero marks a button as not drawn, so
     * clicks skip it.
     */
    private static int applicableStrategyButtonScreenLeft;
    private static int applicableStrategyButtonScreenTop;
    private static int applicableStrategyButtonScreenWidth;
    private static int applicableStrategyButtonScreenHeight;
    private static boolean applicableStrategyButtonHovered;
    private static int applicableGenerateButtonScreenLeft;
    private static int applicableGenerateButtonScreenTop;
    private static int applicableGenerateButtonScreenWidth;
    private static int applicableGenerateButtonScreenHeight;
    private static boolean applicableGenerateButtonHovered;
    /**
     * Copy of runEnabled from the last draw; a click on a disabled Generate button is consumed but
     * starts nothing.
     */
    private static boolean applicableGenerateButtonEnabled;
    /**
     * Area of the left title together with its (i) suffix; hovering it shows the instructions
     * tooltip.
     */
    private static int applicableTitleHintScreenLeft;
    private static int applicableTitleHintScreenTop;
    private static int applicableTitleHintScreenWidth;
    private static int applicableTitleHintScreenHeight;
    private static boolean applicableTitleHintHovered;

    /**
     * Combines the config fields that change how plan lines are worded or colored. When this hash
     * differs from the one stored with the plan, maybeRefreshBookOrderPanelForDisplayConfigChange
     * rebuilds the lines from the cached inputs without a new Generate.
     */
    private static int pathPlanDisplayConfigHash() {
        EnchantmentHelperConfig c = EnchantmentHelperMod.config();
        return Objects.hash(
                c.bookPlanningMode,
                c.anvilPathBookMergeColor,
                c.anvilPathItemApplyColor,
                c.showBookOrderTotalLevels,
                c.showBookOrderXpUsage,
                c.showBookOrderFinalWorkPenalty);
    }

    /**
     * Drops every replay input. Because maybeRefreshBookOrderPanelForDisplayConfigChange needs a
     * context and a non-empty base, a cleared cache means nothing gets rebuilt; the stored hash
     * goes back to 0.
     */
    private static void clearPathPlanReplayCache() {
        cachedPathPlanBase = ItemStack.EMPTY;
        cachedPathPlanCtx = null;
        cachedPathPlanPlanned = List.of();
        cachedPathPlanStrategy = null;
        cachedPathPlanStarterBooks = null;
        cachedPathPlanDisplayConfigHash = 0;
    }

    /**
     * Rebuilds summary/body from {@link #cachedPathPlanBase} when path format-related config changed (line generators read live config).
     */
    private static void maybeRefreshBookOrderPanelForDisplayConfigChange(AnvilScreen screen) {
        // Hint modes are left as they are; only a generated plan is rebuilt.
        if (pathPanelContentMode != PathPanelContentMode.GENERATED_PLAN) {
            return;
        }
        // These inputs are filled only when a plan finished, so without them there is nothing to
        // rebuild.
        if (cachedPathPlanCtx == null || cachedPathPlanBase.isEmpty() || cachedPathPlanStrategy == null) {
            return;
        }
        // An unchanged hash means the shown lines already match the config, so an ordinary frame
        // returns here without doing any planning work.
        int h = pathPlanDisplayConfigHash();
        if (h == cachedPathPlanDisplayConfigHash) {
            return;
        }
        // The planning here runs on the render thread, synchronously. Any throwable is logged and
        // the old lines stay shown with the old hash, so the next frame tries the rebuild again.
        try {
            Player p = Minecraft.getInstance().player;
            AnvilMenu menu = screen.getMenu();
            // A fresh context is taken from the live player and menu when there is a player, so
            // the rebuild reflects the current state; the cached context is the fallback.
            BookOrderPlayerContext ctx = p != null
                    ? BookOrderPlayerContext.from(p, menu)
                    : cachedPathPlanCtx;
            if (ctx == null) {
                return;
            }
            // The base is copied, so the planner works on its own stack and the cached base stays
            // as captured; the starter books are passed as cached, possibly null.
            AnvilEnchantOrderPlanner.BookOrderPanelLines panel =
                    AnvilEnchantOrderPlanner.buildPanelLines(
                            cachedPathPlanBase.copy(),
                            ctx,
                            cachedPathPlanPlanned,
                            cachedPathPlanStrategy,
                            cachedPathPlanStarterBooks);
            cachedBookOrderSummary = panel.summary();
            cachedBookOrderBody = panel.scrollBody();
            cachedPathPlanDisplayConfigHash = h;
            // Render rewraps after this call, so marking dirty here makes the new lines show on
            // this same frame.
            wrappedDirty = true;
        } catch (Throwable t) {
            EnchantmentHelperMod.LOGGER.error("Book order panel refresh failed", t);
        }
    }

    /**
     * Offset of the side-panels checkbox from the anvil's top-right corner;
     * layoutAnvilSidePanelsCheckbox adds a further fixed 3 pixels.
     */
    private static final int ANVIL_PANELS_CB_MARGIN = 1;
    /** Extra space between Path vs Book mode switch and the side-panels checkbox. */
    private static final int ANVIL_BOOK_PLANNING_GAP_BEFORE_PANEL_CB = 3;
    /**
     * The switch and checkbox rectangles are laid out on every frame, even with the panels hidden.
     * handleMouseClicked tests them before checking visibility, so both controls stay usable when
     * the panels are off.
     */
    private static int anvilBookPlanningSwitchScreenLeft;
    private static int anvilBookPlanningSwitchScreenTop;
    private static int anvilBookPlanningSwitchScreenWidth;
    private static int anvilBookPlanningSwitchScreenHeight;
    private static boolean anvilBookPlanningSwitchHovered;
    private static int anvilPanelsToggleScreenLeft;
    private static int anvilPanelsToggleScreenTop;
    private static int anvilPanelsToggleScreenWidth;
    private static boolean anvilPanelsToggleHovered;
    /** Click-fill checkbox on the book order pane's title row, shown while the pane has lines. */
    private static int bookOrderAutofillCheckboxScreenLeft;
    private static int bookOrderAutofillCheckboxScreenTop;
    private static int bookOrderAutofillCheckboxScreenWidth;
    private static int bookOrderAutofillCheckboxScreenHeight;
    private static boolean bookOrderAutofillCheckboxHovered;
    /** Side-panels toggle mark colors (bright / dim) and click-fill check colors (bright / dim). */
    private static final int PANEL_TOGGLE_X_COLOR = 0xFFFF5555;
    private static final int PANEL_TOGGLE_X_COLOR_DIM = 0xFF994444;
    private static final int BOOK_ORDER_AUTOFILL_CHECK_COLOR = 0xFF55FF66;
    private static final int BOOK_ORDER_AUTOFILL_CHECK_COLOR_DIM = 0xFF339944;

    /** True while a background book order plan is being built. */
    private static volatile boolean pathPlanWorkerRunning;
    /** Bumped on each new plan request; results of older jobs are discarded. */
    private static final AtomicInteger pathPlanJobId = new AtomicInteger();
    /** Single daemon thread that builds book order plans off the render thread. */
    private static final Executor BOOK_ORDER_PLAN_EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        // A daemon thread does not keep the JVM running at exit. The single thread runs queued
        // plan jobs one after another in submission order.
        Thread t = new Thread(r, "EnchantmentHelper-BookOrder");
        t.setDaemon(true);
        return t;
    });

    /**
     * Not instantiable; every member is static.
     */
    private AnvilEnchantmentDrawer() {
    }

    /**
     * Plain hint when the user has an input item but has not picked an applicable row yet.
     */
    private static Component pickOnLeftHint() {
        // The translation key is chosen from the planning mode at the time of the call; hint lines
        // already cached keep the wording they were built with.
        return Component.translatable(EnchantmentHelperMod.config().bookPlanningMode == BookPlanningMode.INVENTORY_BOOKS
                        ? "enchantmenthelper.anvil_path.pick_on_left_inventory"
                        : "enchantmenthelper.anvil_path.pick_on_left")
                .withStyle(ChatFormatting.DARK_GRAY);
    }

    private static int guiScaledScreenWidth() {
        // Width in GUI-scaled units, the same coordinate space as leftPos and the panel positions.
        return Minecraft.getInstance().getWindow().getGuiScaledWidth();
    }

    /**
     * Panel width scales with anvil background width, clamped to
     * {@link #ANVIL_SIDE_PANEL_WIDTH_MIN} / {@link #ANVIL_SIDE_PANEL_WIDTH_MAX}; shrinks if left/right side margins would go
     * off-screen.
     */
    private static int sidePanelWidthPx(int anvilImageWidth, int guiLeft) {
        // A width of zero or less falls back to 176. Example: 176 × 1.0113636 rounds to 178, which
        // is inside the 120…320 clamp.
        int wBg = anvilImageWidth > 0 ? anvilImageWidth : 176;
        int ideal = Math.round(wBg * SIDE_PANEL_WIDTH_PER_ANVIL_IMAGE_WIDTH);
        ideal = Math.clamp(ideal, ANVIL_SIDE_PANEL_WIDTH_MIN, ANVIL_SIDE_PANEL_WIDTH_MAX);
        int screenW = guiScaledScreenWidth();
        int edgePad = 2;
        // Example: with guiLeft 100 on a 480-wide screen, maxLeft = 100 − 8 − 2 = 90 and maxRight
        // = 480 − 2 − 100 − 176 − 8 = 194, so the width is min(178, 90) = 90. Near a screen edge
        // the result can drop below the 120 minimum or reach 0.
        int maxLeft = guiLeft - GAP - edgePad;
        int maxRight = screenW - edgePad - guiLeft - wBg - GAP;
        int maxW = Math.min(Math.max(0, maxLeft), Math.max(0, maxRight));
        return Math.min(ideal, maxW);
    }

    /** Vertical scrollbar for an overflowing panel body; draws nothing when the content fits. */
    private static void drawVerticalPanelScrollbar(
            GuiGraphicsExtractor graphics,
            int trackX,
            int trackTop,
            int trackBottom,
            int scrollPixels,
            int contentHeight,
            int viewportHeight) {
        // Nothing is drawn when the content fits or the viewport has no height.
        if (viewportHeight <= 0 || contentHeight <= viewportHeight) {
            return;
        }
        int trackH = trackBottom - trackTop;
        if (trackH < 4) {
            return;
        }
        int maxScroll = contentHeight - viewportHeight;
        // Thumb height is proportional to viewport over content. Example: a track of 100, a
        // viewport of 100 and content of 400 give round(100 × 0.25) = 25; at scroll 150 of a
        // maximum 300, thumbY = top + round(75 × 0.5) = top + 38.
        int thumbH = Math.min(trackH,
                Math.max(PANEL_SCROLLBAR_MIN_THUMB_H, Math.round(trackH * ((float) viewportHeight / contentHeight))));
        float denom = Math.max(1, maxScroll);
        int thumbY = trackTop + Math.round((trackH - thumbH) * (scrollPixels / denom));
        // The clamp keeps the thumb inside the track when scrollPixels is larger than the current
        // maximum, for example after the content shrinks before the next scroll event clamps the
        // offset again.
        thumbY = Math.clamp(thumbY, trackTop, trackBottom - thumbH);
        int x2 = trackX + PANEL_SCROLLBAR_TRACK_W;
        graphics.fill(trackX, trackTop, x2, trackBottom, PANEL_SCROLLBAR_TRACK_ARGB);
        graphics.fill(trackX, thumbY, x2, thumbY + thumbH, PANEL_SCROLLBAR_THUMB_ARGB);
    }

    /** Text width inside the inner box (padding, border and inset removed on both sides). */
    private static int innerBoxContentWidthPx(int panelWidth) {
        // Removes padding on both sides (10), one pixel on each side (2) and a 3-pixel text inset
        // on each side (6). A 178-wide panel gives 160 text pixels, and the result never goes
        // below 40.
        return Math.max(40, panelWidth - PADDING * 2 - 2 - 2 * 3);
    }

    /** Left edge of text inside the inner box. */
    private static int innerBoxContentMinX(int panelLeft) {
        // Matches the left-hand terms of innerBoxContentWidthPx: padding 5, then 1, then the
        // 3-pixel inset.
        return panelLeft + PADDING + 1 + 3;
    }

    /** First x not allowed for content when no scrollbar gutter is reserved. */
    private static int innerBoxContentMaxXExclusive(int panelLeft, int panelWidth) {
        return innerBoxContentMinX(panelLeft) + innerBoxContentWidthPx(panelWidth);
    }

    /** Right edge (exclusive) of the inner box; the scrollbar track is placed relative to it. */
    private static int innerBoxOuterRightExclusive(int panelLeft, int panelWidth) {
        return panelLeft + panelWidth - PADDING;
    }

    /** Horizontal inset of the scrollbar track from the inner box's right edge. */
    private static int panelScrollbarRightInsetFromOuterPx() {
        return 2;
    }

    /** Horizontal band inside the text rect reserved for the scrollbar. */
    private static int panelScrollbarTextGutterPx() {
        // Example: for a 178-wide panel at x 0, scrollable text ends before x 165 and the 3-pixel
        // track spans 168 to 171, leaving a 3-pixel gap between them.
        return PANEL_SCROLLBAR_PAD_RIGHT + 2 + 1;
    }

    /** Text width of a scrollable list (content width minus the scrollbar gutter). */
    private static int innerBoxScrollableTextWidthPx(int panelWidth) {
        return Math.max(40, innerBoxContentWidthPx(panelWidth) - panelScrollbarTextGutterPx());
    }

    private static int innerBoxScrollableContentMaxXExclusive(int panelLeft, int panelWidth) {
        return innerBoxContentMinX(panelLeft) + innerBoxScrollableTextWidthPx(panelWidth);
    }

    /**
     * Visible height of the applicable enchant list clip: {@code panelHeight} minus the same vertical rules as
     * {@link #renderApplicablePanelWithStrategyFooter} / {@link #applicablePanelScrollBodyHeight}.
     */
    private static int applicableListViewportHeight(int panelHeight, Font font, boolean withFooterButtons) {
        // Subtracts the 3-pixel inset above and below the list (6) from the scroll body height, at
        // least 8. This equals listBottom − listTop in the drawing code as long as the footer pad
        // above and the bottom inset stay equal.
        return Math.max(8, applicablePanelScrollBodyHeight(panelHeight, font, withFooterButtons) - 6);
    }

    /**
     * Returns the tool used for enchantment list panels: the slot item, or {@link #panelAnchorItem} when the slot is empty
     * or holds an enchanted book.
     */
    private static ItemStack effectivePanelTool(ItemStack leftSlot) {
        // A book in the slot keeps the panels on the last tool, so placing a book to combine does
        // not clear that tool's list.
        if (leftSlot.isEmpty() || leftSlot.is(Items.ENCHANTED_BOOK)) {
            return panelAnchorItem;
        }
        return leftSlot;
    }

    /**
     * Context for rebuilding the applicable list and book-order row selection. Empty input uses {@link #panelAnchorItem}
     * only in generated-plan mode so the slot can be emptied without losing the plan.
     */
    private static ItemStack panelListContextTool(ItemStack leftSlot) {
        // This differs from effectivePanelTool only for an empty slot: the anchor is used then
        // only while a generated plan is shown. Otherwise the result is empty and render clears
        // the left list.
        if (!leftSlot.isEmpty()) {
            return effectivePanelTool(leftSlot);
        }
        if (pathPanelContentMode == PathPanelContentMode.GENERATED_PLAN && !panelAnchorItem.isEmpty()) {
            return panelAnchorItem;
        }
        return ItemStack.EMPTY;
    }

    /** Clears all panel state including scroll positions, saving the current selection first. */
    public static void reset() {
        // Preferences are saved before anything is cleared, because persistCurrentPreferences
        // reads the current selection and that map is cleared below.
        if (!panelAnchorItem.isEmpty()) {
            persistCurrentPreferences(panelAnchorItem);
        }
        scrollApplicable = 0;
        scrollPath = 0;
        panelAnchorItem = ItemStack.EMPTY;
        lastRenderSlotHadItem = false;
        pathPlanBuiltForSig = Integer.MIN_VALUE;
        pathPlanBuiltWithStrategy = null;
        clearPathPlanReplayCache();
        pathPanelContentMode = PathPanelContentMode.PICK_HINT;
        cachedSelectableRows = List.of();
        selectedEnchantLevels.clear();
        cachedApplicable = List.of();
        cachedBookOrderSummary = List.of();
        cachedBookOrderBody = List.of();
        cachedWrappedApplicable = List.of();
        cachedWrappedBookOrderSummary = List.of();
        cachedWrappedBookOrderBody = List.of();
        wrappedDirty = true;
        wrapBuiltForPanelWidth = Integer.MIN_VALUE;
        lastSelectableRowsSig = Integer.MIN_VALUE;
        pathPlanWorkerRunning = false;
    }

    /** Clears panel state when the anvil screen closes, saving the current selection first. */
    public static void onAnvilScreenClosed() {
        // Clears the same state as reset, except that the scroll offsets are left as they are.
        if (!panelAnchorItem.isEmpty()) {
            persistCurrentPreferences(panelAnchorItem);
        }
        panelAnchorItem = ItemStack.EMPTY;
        lastRenderSlotHadItem = false;
        pathPlanBuiltForSig = Integer.MIN_VALUE;
        pathPlanBuiltWithStrategy = null;
        clearPathPlanReplayCache();
        pathPanelContentMode = PathPanelContentMode.PICK_HINT;
        selectedEnchantLevels.clear();
        cachedSelectableRows = List.of();
        cachedApplicable = List.of();
        cachedBookOrderSummary = List.of();
        cachedBookOrderBody = List.of();
        cachedWrappedApplicable = List.of();
        cachedWrappedBookOrderSummary = List.of();
        cachedWrappedBookOrderBody = List.of();
        lastSelectableRowsSig = Integer.MIN_VALUE;
        wrapBuiltForPanelWidth = Integer.MIN_VALUE;
        wrappedDirty = true;
        pathPlanWorkerRunning = false;
    }

    /**
     * Handles left clicks only. The mode switch and the side-panels checkbox are tested first
     * because they work even with the panels hidden; then come the click-fill checkbox, the footer
     * buttons and the plan steps, with the left list last. Each handler hit-tests rectangles
     * stored by the last render.
     */
    public static boolean handleMouseClicked(
            AnvilScreen screen,
            int leftPos,
            int topPos,
            int imageWidth,
            int imageHeight,
            MouseButtonEvent event) {
        if (event.button() != 0) {
            return false;
        }
        if (tryAnvilBookPlanningSwitchClick(event.x(), event.y())) {
            return true;
        }
        if (tryAnvilSidePanelsToggleClick(event.x(), event.y())) {
            return true;
        }
        if (!EnchantmentHelperMod.config().showAnvilSidePanels) {
            return false;
        }
        if (tryBookOrderAutofillCheckboxClick(event.x(), event.y())) {
            return true;
        }
        if (tryApplicableFooterClicks(screen, leftPos, topPos, imageWidth, imageHeight, event.x(), event.y())) {
            return true;
        }
        if (tryBookOrderStepAutoFill(screen, leftPos, topPos, imageWidth, imageHeight, event.x(), event.y())) {
            return true;
        }
        return handleApplicablePanelClick(screen, leftPos, topPos, imageWidth, imageHeight, event.x(), event.y());
    }

    /**
     * Consumes the wheel only when the pointer is over a panel that has content, within the
     * anvil's vertical span. Each notch moves 12 pixels; a positive amount scrolls up, so it is
     * subtracted from the offset.
     */
    public static boolean handleMouseScrolled(
            AnvilScreen screen,
            int leftPos,
            int topPos,
            int imageWidth,
            int imageHeight,
            double mouseX,
            double mouseY,
            double scrollAmount) {
        if (!EnchantmentHelperMod.config().showAnvilSidePanels) {
            return false;
        }
        boolean applicableHasList = !cachedSelectableRows.isEmpty() || !cachedWrappedApplicable.isEmpty();
        if (!applicableHasList && !bookOrderPanelHasLines()) {
            return false;
        }
        // Both panels share the anvil image's vertical bounds.
        if (mouseY < topPos || mouseY > topPos + imageHeight) {
            return false;
        }
        int panelW = sidePanelWidthPx(imageWidth, leftPos);
        int applicableLeft = leftPos - GAP - panelW;
        int applicableRight = applicableLeft + panelW;
        int pathLeft = leftPos + imageWidth + GAP;
        int pathRight = pathLeft + panelW;
        Font font = Minecraft.getInstance().font;
        int innerScrollTextW = innerBoxScrollableTextWidthPx(panelW);
        // The footer is drawn only when there is a player, so the viewport height here follows the
        // same condition as rendering does.
        boolean applicableFooter = Minecraft.getInstance().player != null;
        int applicableViewportH = applicableListViewportHeight(imageHeight, font, applicableFooter);
        if (mouseX >= applicableLeft && mouseX <= applicableRight && applicableHasList) {
            int wrapW = sidePanelWrapWidth(innerScrollTextW);
            int lineCount = !cachedSelectableRows.isEmpty()
                    ? cachedSelectableRows.size()
                    : countWrappedLines(font, cachedApplicable, wrapW);
            // Example: 20 rows at a 14-pixel step are 280 pixels; with a 120-pixel viewport,
            // scrolling stops at 160.
            int maxScroll = Math.max(0, lineCount * applicableListLineStep(font) - applicableViewportH);
            scrollApplicable = (int) Math.round(Math.clamp(scrollApplicable - scrollAmount * 12, 0, maxScroll));
            return true;
        }
        if (mouseX >= pathLeft && mouseX <= pathRight && bookOrderPanelHasLines()) {
            int inset = 3;
            int pathBodyHeight = pathPanelScrollBodyHeight(imageHeight, font);
            int wrapW = sidePanelWrapWidth(innerBoxScrollableTextWidthPx(panelW));
            // The summary block does not scroll, so its boxed height and the gap below it shrink
            // the body viewport; this follows the same layout as renderBookOrderPanel.
            int summaryBlockPx = 0;
            if (!cachedWrappedBookOrderSummary.isEmpty()) {
                summaryBlockPx = inset
                        + bookOrderWrappedSequencesHeightPx(font, cachedWrappedBookOrderSummary)
                        + inset
                        + BOOK_ORDER_SUMMARY_TO_BODY_GAP;
            }
            int scrollViewportH = Math.max(8, pathBodyHeight - summaryBlockPx - 2 * inset);
            // Content height is measured from the unwrapped body, split again at the same wrap
            // width that drawing uses.
            int contentPx = bookOrderScrollBodyHeightPx(font, cachedBookOrderBody, wrapW);
            int maxScroll = Math.max(0, contentPx - scrollViewportH);
            scrollPath = (int) Math.round(Math.clamp(scrollPath - scrollAmount * 12, 0, maxScroll));
            return true;
        }
        return false;
    }

    /** Scales a length given at {@link #REFERENCE_GUI_SCALE} to the current GUI scale (at least 1). */
    private static int scaleLength(int base) {
        // Example: at GUI scale 4 a base of 3 becomes 6; at scale 1 it becomes round(1.5) = 2.
        return Math.max(1, Math.round(base * effectiveGuiScale() / REFERENCE_GUI_SCALE));
    }

    private static float effectiveGuiScale() {
        return Minecraft.getInstance().getWindow().getGuiScale();
    }

    /** Corner radius shared by both panels: base 3 scaled with GUI scale, capped by the short side. */
    private static int uniformPanelCornerRadius(int width, int height) {
        // The scaled radius never goes below the base of 3. Example: at scale 4 it is 6, and a 178
        // × 166 panel allows up to 166 / 4 = 41, so the radius is 6.
        int scaled = Math.max(PANEL_CORNER_RADIUS_BASE, scaleLength(PANEL_CORNER_RADIUS_BASE));
        int capByShortSide = Math.min(width, height) / 4;
        return Math.min(Math.min(scaled, capByShortSide), Math.min(width, height) / 2);
    }

    /**
     * Runs every frame. It syncs the anchor tool with the input slot, refreshes the rows and the
     * right panel's mode, and rewraps when needed. It then draws the panels, the top-right
     * controls, the tooltips and the slot highlights, and stores the rectangles that the click
     * handlers read.
     */
    public static void render(
            AnvilScreen screen,
            int leftPos,
            int topPos,
            int imageWidth,
            int imageHeight,
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY) {
        AnvilLiveCombineLogger.onAnvilScreenTick(screen);
        boolean panelsOn = EnchantmentHelperMod.config().showAnvilSidePanels;
        // Zeroed widths stop tryApplicableFooterClicks from acting on buttons that are not drawn.
        if (!panelsOn) {
            applicableStrategyButtonScreenWidth = 0;
            applicableGenerateButtonScreenWidth = 0;
        }
        AnvilMenu anvilMenu = screen.getMenu();
        ItemStack input = anvilMenu.getSlot(0).getItem();
        boolean slotHasItem = !input.isEmpty();
        // Runs once, on the frame the slot becomes empty.
        if (!slotHasItem && lastRenderSlotHadItem) {
            if (!panelAnchorItem.isEmpty()) {
                persistCurrentPreferences(panelAnchorItem);
            }
            /* Keep the selection while a generated plan is shown so emptying the slot does not drop it.
               Otherwise the saved picks come back when a tool is placed again, as after closing. */
            if (pathPanelContentMode != PathPanelContentMode.GENERATED_PLAN) {
                selectedEnchantLevels.clear();
                panelAnchorItem = ItemStack.EMPTY;
                wrappedDirty = true;
            }
        }
        boolean toolChanged = false;
        // Books never replace the anchor. A tool counts as changed when the anchor is empty, the
        // item differs, or the fingerprint (item id, damage, custom name) differs; for example,
        // putting in a more damaged sword of the same kind is a change.
        if (slotHasItem && !input.is(Items.ENCHANTED_BOOK)) {
            boolean sameKind = !panelAnchorItem.isEmpty() && ItemStack.isSameItem(input, panelAnchorItem);
            boolean samePhysical = sameKind && preferenceFingerprint(input) == preferenceFingerprint(panelAnchorItem);
            toolChanged = panelAnchorItem.isEmpty() || !sameKind || !samePhysical;
            // The old tool's picks are saved before the selection is cleared below.
            if (toolChanged && !panelAnchorItem.isEmpty()) {
                persistCurrentPreferences(panelAnchorItem);
            }
            if (toolChanged) {
                pathPlanBuiltForSig = Integer.MIN_VALUE;
                pathPlanBuiltWithStrategy = null;
                clearPathPlanReplayCache();
                pathPanelContentMode = PathPanelContentMode.PICK_HINT;
                cachedBookOrderSummary = List.of();
                cachedBookOrderBody = List.of();
                selectedEnchantLevels.clear();
                scrollApplicable = 0;
                scrollPath = 0;
                wrappedDirty = true;
            }
            // A copy is stored on every frame, so the anchor also follows changes the fingerprint
            // ignores, such as new enchantments on the same tool.
            panelAnchorItem = input.copy();
        }
        lastRenderSlotHadItem = slotHasItem;

        ItemStack listTool = panelListContextTool(input);
        Player player = Minecraft.getInstance().player;
        boolean pathRebuilt = false;

        // With no tool, the left panel shows the place-an-item hint. Bumping the job id
        // invalidates any running plan, so its result is dropped when it arrives.
        if (listTool.isEmpty()) {
            cachedSelectableRows = List.of();
            cachedApplicable = List.of(Component.translatable("enchantmenthelper.anvil_drawer.place_item").withStyle(ChatFormatting.DARK_GRAY));
            lastSelectableRowsSig = Integer.MIN_VALUE;
            pathPlanJobId.incrementAndGet();
            pathPlanWorkerRunning = false;
            pathPlanBuiltForSig = Integer.MIN_VALUE;
            pathPlanBuiltWithStrategy = null;
            clearPathPlanReplayCache();
            if (player != null) {
                cachedBookOrderSummary = List.of();
                cachedBookOrderBody = List.of(AnvilEnchantOrderPlanner.BookOrderScrollLine.line(pickOnLeftHint()));
            } else {
                cachedBookOrderSummary = List.of();
                cachedBookOrderBody = List.of(AnvilEnchantOrderPlanner.BookOrderScrollLine.line(
                        Component.translatable("enchantmenthelper.anvil_path.no_player")
                                .withStyle(ChatFormatting.DARK_GRAY)));
            }
            pathPanelContentMode = PathPanelContentMode.PICK_HINT;
            pathRebuilt = true;
        } else {
            // Rows are rebuilt only when the signature changes, for example after an enchantment,
            // damage, a rename, a mode switch or a change in the inventory-books signature.
            // Pruning then drops or clamps picks that no longer fit the new rows.
            int rowsSig = selectableRowsSignature(listTool, player, anvilMenu);
            if (rowsSig != lastSelectableRowsSig) {
                lastSelectableRowsSig = rowsSig;
                cachedSelectableRows = AnvilApplicableEnchantments.buildSelectableRows(listTool, player, anvilMenu);
                pruneSelectionToRows();
                wrappedDirty = true;
                // The debug log gets copies, so later edits to the tool or the selection do not
                // change what was logged.
                if (EnchantmentHelperMod.config().logAnvilCombines && player != null) {
                    BookOrderPlanningDebugLog.logInputSlotApplicableRefresh(
                            player,
                            listTool.copy(),
                            cachedSelectableRows,
                            new LinkedHashMap<>(selectedEnchantLevels));
                }
            }
            // Stored picks for a newly placed tool are loaded after the rows exist, because the
            // tokens are matched against cachedSelectableRows; pruning again clamps them to the
            // rows.
            if (slotHasItem && !input.is(Items.ENCHANTED_BOOK) && toolChanged) {
                applyStoredPreferencesForItem(input);
                pruneSelectionToRows();
            }

            cachedApplicable = List.of();
            // With no selectable rows, a right panel that is not a generated plan is cleared, and
            // a running or shown job is invalidated through the job id. A generated plan is kept.
            if (cachedSelectableRows.isEmpty()) {
                if (pathPanelContentMode != PathPanelContentMode.GENERATED_PLAN) {
                    if (bookOrderPanelHasLines() || pathPlanWorkerRunning
                            || pathPanelContentMode == PathPanelContentMode.CLICK_GENERATE_HINT) {
                        pathPlanJobId.incrementAndGet();
                        pathPlanWorkerRunning = false;
                        pathRebuilt = true;
                    }
                    cachedBookOrderSummary = List.of();
                    cachedBookOrderBody = List.of();
                    pathPanelContentMode = PathPanelContentMode.PICK_HINT;
                    /* No plan applies without selectable rows; drop the built-plan markers as well. */
                    pathPlanBuiltForSig = Integer.MIN_VALUE;
                    pathPlanBuiltWithStrategy = null;
                    clearPathPlanReplayCache();
                    scrollPath = 0;
                }
            } else if (player != null) {
                // Nothing is picked: a shown plan or pick hint is kept; otherwise the pick hint is
                // shown and the starter books are forgotten.
                if (plannedEnchantsInRowOrder().isEmpty()) {
                    if (pathPanelContentMode == PathPanelContentMode.GENERATED_PLAN
                            || (pathPanelContentMode == PathPanelContentMode.PICK_HINT && bookOrderPanelHasLines())) {
                        /* Keep a generated plan or an already shown pick hint. */
                    } else {
                        cachedBookOrderSummary = List.of();
                        cachedBookOrderBody = List.of(AnvilEnchantOrderPlanner.BookOrderScrollLine.line(
                                pickOnLeftHint()));
                        pathPanelContentMode = PathPanelContentMode.PICK_HINT;
                        pathRebuilt = true;
                        cachedPathPlanStarterBooks = null;
                    }
                } else {
                    // Something is picked: a hint or plan already on screen stays until Generate
                    // is clicked, and otherwise the Generate hint appears. Render never starts
                    // planning.
                    if (pathPanelContentMode == PathPanelContentMode.GENERATED_PLAN
                            || pathPanelContentMode == PathPanelContentMode.CLICK_GENERATE_HINT) {
                        /* Already on path UI; wait for an explicit Generate. */
                    } else {
                        cachedBookOrderSummary = List.of();
                        cachedBookOrderBody = List.of(AnvilEnchantOrderPlanner.BookOrderScrollLine.line(
                                Component.translatable("enchantmenthelper.anvil_path.click_generate")
                                        .withStyle(ChatFormatting.DARK_GRAY)));
                        pathPanelContentMode = PathPanelContentMode.CLICK_GENERATE_HINT;
                        pathRebuilt = true;
                    }
                }
            } else {
                if (bookOrderPanelHasLines()) {
                    /* Keep the current path view while there is no player. */
                } else {
                    cachedBookOrderSummary = List.of();
                    cachedBookOrderBody = List.of(AnvilEnchantOrderPlanner.BookOrderScrollLine.line(
                            Component.translatable("enchantmenthelper.anvil_path.no_player")
                                    .withStyle(ChatFormatting.DARK_GRAY)));
                    pathRebuilt = true;
                }
            }
        }

        // Called every frame; it returns early unless a generated plan's display-config hash has
        // changed.
        maybeRefreshBookOrderPanelForDisplayConfigChange(screen);
        // Laid out before drawing, because both the checkbox drawing and the autofill hover check
        // below read its rectangle.
        layoutBookOrderAutofillCheckbox(leftPos, topPos, imageWidth, mouseX, mouseY);

        // Everything up to the matching brace is skipped while the panels are hidden.
        if (panelsOn) {

        int panelW = sidePanelWidthPx(imageWidth, leftPos);
        // pathRebuilt forces a rewrap even when a right panel change did not set wrappedDirty.
        if (wrappedDirty || pathRebuilt || panelW != wrapBuiltForPanelWidth) {
            Font font = Minecraft.getInstance().font;
            int innerFullTextW = innerBoxContentWidthPx(panelW);
            int innerScrollTextW = innerBoxScrollableTextWidthPx(panelW);
            /* Selectable list: always paint through {@link #drawApplicableEnchantList} in raw one-line rows. */
            rebuildApplicableWrap(font, innerScrollTextW);
            // The summary box has no scrollbar, so it wraps at the full text width; the body wraps
            // narrower to leave room for the scrollbar gutter.
            int pathSummaryWrapW = sidePanelWrapWidth(innerFullTextW);
            int pathBodyWrapW = sidePanelWrapWidth(innerScrollTextW);
            cachedWrappedBookOrderSummary = cachedBookOrderSummary.isEmpty()
                    ? List.of()
                    : wrapLines(font, cachedBookOrderSummary, pathSummaryWrapW);
            cachedWrappedBookOrderBody = cachedBookOrderBody.isEmpty()
                    ? List.of()
                    : wrapBookOrderScrollBody(font, cachedBookOrderBody, pathBodyWrapW);
            wrapBuiltForPanelWidth = panelW;
            wrappedDirty = false;
        }

        // Panels are drawn only when they have content. The title hint and button widths are
        // zeroed first, so only what is drawn on this frame can be hovered or clicked.
        if (!cachedSelectableRows.isEmpty()
                || !cachedWrappedApplicable.isEmpty()
                || !cachedWrappedBookOrderSummary.isEmpty()
                || !cachedWrappedBookOrderBody.isEmpty()) {

        int applicableLeft = leftPos - GAP - panelW;
        int pathLeft = leftPos + imageWidth + GAP;
        int panelCornerR = uniformPanelCornerRadius(panelW, imageHeight);
        applicableTitleHintScreenWidth = 0;
        applicableStrategyButtonScreenWidth = 0;
        applicableGenerateButtonScreenWidth = 0;

        Font font = Minecraft.getInstance().font;
        Component leftTitle = Component.translatable("enchantmenthelper.anvil_drawer.title");
        if (!cachedSelectableRows.isEmpty() || !cachedWrappedApplicable.isEmpty()) {
            if (player != null) {
                // Generate needs a real tool in the slot (not the remembered anchor, not a book)
                // and no job running.
                boolean runEnabled = !input.isEmpty() && !input.is(Items.ENCHANTED_BOOK)
                        && !pathPlanWorkerRunning;
                renderApplicablePanelWithStrategyFooter(
                        graphics, font, applicableLeft, topPos, panelW, imageHeight, panelCornerR,
                        leftTitle, APPLICABLE_PANEL_TITLE_COLOR, LINE_COLOR,
                        cachedWrappedApplicable, scrollApplicable, runEnabled,
                        mouseX, mouseY, listTool);
            } else {
                // Without a player there is no footer, and the plain panel draws the list.
                renderPanel(
                        graphics, font, applicableLeft, topPos, panelW, imageHeight, panelCornerR,
                        leftTitle, APPLICABLE_PANEL_TITLE_COLOR, LINE_COLOR,
                        cachedWrappedApplicable, scrollApplicable, true, 0, false,
                        listTool, mouseX, mouseY);
            }
        }
        if (!cachedWrappedBookOrderSummary.isEmpty() || !cachedWrappedBookOrderBody.isEmpty()) {
            // The title width leaves room for the click-fill checkbox and 4 more pixels at the
            // right of the title row.
            int titleMaxW = panelW - PADDING * 2
                    - PixelCheckbox.outerSize()
                    - 4;
            Component pathTitle = pathPanelTitle(font, titleMaxW);
            renderBookOrderPanel(
                    graphics, font, pathLeft, topPos, panelW, imageHeight, panelCornerR,
                    pathTitle, 0xFFFFFFFF, 0xFFFFFFFF,
                    cachedWrappedBookOrderSummary, cachedWrappedBookOrderBody, scrollPath);
            PixelCheckbox.draw(
                    graphics,
                    bookOrderAutofillCheckboxScreenLeft,
                    bookOrderAutofillCheckboxScreenTop,
                    EnchantmentHelperMod.config().bookOrderClickFillAnvilSlots,
                    bookOrderAutofillCheckboxHovered,
                    false,
                    BOOK_ORDER_AUTOFILL_CHECK_COLOR,
                    BOOK_ORDER_AUTOFILL_CHECK_COLOR_DIM,
                    PixelCheckbox.MarkStyle.CHECK);
            // The working dots sit left of the checkbox, keeping its width plus 4 pixels clear.
            if (player != null && pathPlanWorkerRunning) {
                drawPathPanelWorkingIndicator(
                        graphics,
                        font,
                        pathLeft,
                        topPos,
                        panelW,
                        PixelCheckbox.outerSize() + 4);
            }
        }
        // The strategy tooltip takes precedence over the title hint tooltip; only one of them is
        // set per frame.
        if (player != null && applicableStrategyButtonScreenWidth > 0 && applicableStrategyButtonHovered) {
            BookOrderStrategy s = EnchantmentHelperMod.config().bookOrderStrategy;
            List<Component> tip = new ArrayList<>(6);
            tip.add(s.getDisplayName());
            tip.add(Component.translatable(s.objectiveTranslationKey()).withStyle(ChatFormatting.GRAY));
            tip.add(Component.literal(" "));
            tip.add(Component.translatable("enchantmenthelper.anvil_path.strategy_cycle_hint_footer")
                    .withStyle(ChatFormatting.DARK_GRAY));
            if (pathPlanWorkerRunning) {
                tip.add(Component.translatable("enchantmenthelper.anvil_path.strategy_cycle_hint_busy")
                        .withStyle(ChatFormatting.DARK_RED));
            }
            setAnvilLayoutTooltipForNextFrame(graphics, font, tip, leftPos, imageWidth, mouseX, mouseY);
        } else if (applicableTitleHintScreenWidth > 0 && applicableTitleHintHovered) {
            setAnvilLayoutTooltipForNextFrame(graphics, font, applicablePanelInstructionsTooltip(), leftPos, imageWidth, mouseX, mouseY);
        }
        }
        }

        layoutAnvilSidePanelsCheckbox(leftPos, topPos, imageWidth, mouseX, mouseY);
        boolean invBookMode = EnchantmentHelperMod.config().bookPlanningMode == BookPlanningMode.INVENTORY_BOOKS;
        PixelOnOffSwitch.draw(
                graphics,
                anvilBookPlanningSwitchScreenLeft,
                anvilBookPlanningSwitchScreenTop,
                invBookMode,
                anvilBookPlanningSwitchHovered);
        renderAnvilSidePanelsCheckbox(graphics, Minecraft.getInstance().font, panelsOn);
        Font cbFont = Minecraft.getInstance().font;
        if (anvilBookPlanningSwitchHovered) {
            List<Component> tip = List.of(Component.translatable("enchantmenthelper.anvil_gui.book_planning_switch_tooltip"));
            // With the panels hidden, the tooltip wraps to the screen width instead of the panel
            // span.
            if (panelsOn) {
                setAnvilLayoutTooltipForNextFrame(graphics, cbFont, tip, leftPos, imageWidth, mouseX, mouseY);
            } else {
                setFullWidthStyleTooltipForNextFrame(graphics, cbFont, tip, mouseX, mouseY);
            }
        } else if (anvilPanelsToggleHovered) {
            List<Component> cbTip = List.of(Component.translatable("enchantmenthelper.anvil_gui.side_panels_checkbox_tooltip"));
            if (panelsOn) {
                setAnvilLayoutTooltipForNextFrame(graphics, cbFont, cbTip, leftPos, imageWidth, mouseX, mouseY);
            } else {
                setFullWidthStyleTooltipForNextFrame(graphics, cbFont, cbTip, mouseX, mouseY);
            }
        } else if (bookOrderAutofillCheckboxHovered && panelsOn) {
            setAnvilLayoutTooltipForNextFrame(
                    graphics,
                    cbFont,
                    List.of(Component.translatable("enchantmenthelper.anvil_path.book_order_autofill_checkbox_tooltip")),
                    leftPos,
                    imageWidth,
                    mouseX,
                    mouseY);
        }

        // Slot highlighting needs the option on, a generated plan that contains numbered steps,
        // and visible panels.
        if (EnchantmentHelperMod.config().highlightBookOrderInventoryBooks
                && pathPanelContentMode == PathPanelContentMode.GENERATED_PLAN
                && bookOrderPanelShowsExecutablePlan(cachedBookOrderBody)
                && EnchantmentHelperMod.config().showAnvilSidePanels) {
            int panelW = sidePanelWidthPx(imageWidth, leftPos);
            int pathLeft = leftPos + imageWidth + GAP;
            Font font = Minecraft.getInstance().font;
            BookOrderStepHover stepHover = bookOrderHoveredStepHover(mouseX, mouseY, pathLeft, topPos, panelW, imageHeight, font);
            // Hovering any top-right control or the click-fill checkbox takes priority over step
            // highlighting.
            if (stepHover != null && !anvilBookPlanningSwitchHovered && !anvilPanelsToggleHovered
                    && !bookOrderAutofillCheckboxHovered) {
                // When any needed book is missing, a tooltip says so instead of highlighting a
                // partial set.
                boolean haveAll = inventoryCoversHighlightBooks(screen, stepHover.books());
                if (haveAll) {
                    renderBookOrderHoverSlotHighlights(screen, graphics, leftPos, topPos, stepHover.books());
                } else {
                    setAnvilLayoutTooltipForNextFrame(
                            graphics,
                            font,
                            List.of(Component.translatable("enchantmenthelper.anvil_path.book_not_in_inventory")
                                    .withStyle(ChatFormatting.YELLOW)),
                            leftPos,
                            imageWidth,
                            mouseX,
                            mouseY);
                }
            }
        }
    }

    /** Animated dots while a background path plan is building. */
    private static void drawPathPanelWorkingIndicator(
            GuiGraphicsExtractor graphics,
            Font font,
            int panelLeft,
            int top,
            int panelWidth,
            int reserveRightPx) {
        // Example: 700 ms into the 1200 ms cycle gives tick 3, so two dots show; each dot count
        // lasts two ticks, 400 ms.
        int tick = (int) ((System.currentTimeMillis() % 1200L) / 200L);
        String dots = switch (tick % 6) {
            case 0, 1 -> ".";
            case 2, 3 -> "..";
            default -> "...";
        };
        Component c = Component.literal(dots);
        // Right-aligned, so the dots end reserveRightPx before the padding edge whatever their
        // count.
        int x = panelLeft + panelWidth - PADDING - reserveRightPx - font.width(c);
        int y = top + PADDING;
        graphics.text(font, c, x, y, 0xFFB8B8B8, false);
    }

    /** Click-only checkbox on the book order pane (hidden when the panel has no lines). */
    private static void layoutBookOrderAutofillCheckbox(
            int leftPos,
            int topPos,
            int imageWidth,
            int mouseX,
            int mouseY) {
        // A zero width keeps clicks away from the checkbox whenever the panels are off or the
        // right panel is empty.
        bookOrderAutofillCheckboxScreenWidth = 0;
        bookOrderAutofillCheckboxHovered = false;
        if (!EnchantmentHelperMod.config().showAnvilSidePanels || !bookOrderPanelHasLines()) {
            return;
        }
        int panelW = sidePanelWidthPx(imageWidth, leftPos);
        int pathLeft = leftPos + imageWidth + GAP;
        Font font = Minecraft.getInstance().font;
        int o = PixelCheckbox.outerSize();
        bookOrderAutofillCheckboxScreenLeft = pathLeft + panelW - PADDING - o;
        // Centred vertically on the title line.
        bookOrderAutofillCheckboxScreenTop = topPos + PADDING + (font.lineHeight - o) / 2;
        bookOrderAutofillCheckboxScreenWidth = o;
        bookOrderAutofillCheckboxScreenHeight = o;
        bookOrderAutofillCheckboxHovered =
                mouseX >= bookOrderAutofillCheckboxScreenLeft
                        && mouseX < bookOrderAutofillCheckboxScreenLeft + bookOrderAutofillCheckboxScreenWidth
                        && mouseY >= bookOrderAutofillCheckboxScreenTop
                        && mouseY < bookOrderAutofillCheckboxScreenTop + bookOrderAutofillCheckboxScreenHeight;
    }

    /**
     * Flips the click-fill option and saves the config at once; this works only while the last
     * layout gave the checkbox a width.
     */
    private static boolean tryBookOrderAutofillCheckboxClick(double mx, double my) {
        if (bookOrderAutofillCheckboxScreenWidth <= 0) {
            return false;
        }
        if (mx < bookOrderAutofillCheckboxScreenLeft
                || mx >= bookOrderAutofillCheckboxScreenLeft + bookOrderAutofillCheckboxScreenWidth
                || my < bookOrderAutofillCheckboxScreenTop
                || my >= bookOrderAutofillCheckboxScreenTop + bookOrderAutofillCheckboxScreenHeight) {
            return false;
        }
        EnchantmentHelperConfig cfg = EnchantmentHelperMod.config();
        cfg.bookOrderClickFillAnvilSlots = !cfg.bookOrderClickFillAnvilSlots;
        EnchantmentHelperMod.saveConfig();
        return true;
    }

    /**
     * Top-right of the anvil: the side-panels checkbox, and to its left the Path vs Book mode switch
     * ({@link BookPlanningMode}). Book mode = planning may pull enchanted books from your inventory.
     */
    private static void layoutAnvilSidePanelsCheckbox(int leftPos, int topPos, int imageWidth, int mouseX, int mouseY) {
        // Example, taking a checkbox size of 9: with leftPos 100 and imageWidth 176, the checkbox
        // left is 100 + 176 − 9 − 1 − 3 = 263 and its top is topPos + 4. The switch ends 3 pixels
        // left of it and is centred on it vertically.
        int o = PixelCheckbox.outerSize();
        anvilPanelsToggleScreenWidth = o;
        anvilPanelsToggleScreenLeft = leftPos + imageWidth - o - ANVIL_PANELS_CB_MARGIN - 3;
        anvilPanelsToggleScreenTop = topPos + ANVIL_PANELS_CB_MARGIN + 3;
        int sw = PixelOnOffSwitch.width();
        int sh = PixelOnOffSwitch.height();
        anvilBookPlanningSwitchScreenWidth = sw;
        anvilBookPlanningSwitchScreenHeight = sh;
        anvilBookPlanningSwitchScreenLeft =
                anvilPanelsToggleScreenLeft - ANVIL_BOOK_PLANNING_GAP_BEFORE_PANEL_CB - sw;
        anvilBookPlanningSwitchScreenTop = anvilPanelsToggleScreenTop + (o - sh) / 2;
        anvilBookPlanningSwitchHovered =
                mouseX >= anvilBookPlanningSwitchScreenLeft
                        && mouseX < anvilBookPlanningSwitchScreenLeft + anvilBookPlanningSwitchScreenWidth
                        && mouseY >= anvilBookPlanningSwitchScreenTop
                        && mouseY < anvilBookPlanningSwitchScreenTop + anvilBookPlanningSwitchScreenHeight;
        anvilPanelsToggleHovered =
                mouseX >= anvilPanelsToggleScreenLeft
                        && mouseX < anvilPanelsToggleScreenLeft + anvilPanelsToggleScreenWidth
                        && mouseY >= anvilPanelsToggleScreenTop
                        && mouseY < anvilPanelsToggleScreenTop + o;
    }

    private static void renderAnvilSidePanelsCheckbox(GuiGraphicsExtractor graphics, Font font, boolean panelsOn) {
        PixelCheckbox.draw(
                graphics,
                anvilPanelsToggleScreenLeft,
                anvilPanelsToggleScreenTop,
                panelsOn,
                anvilPanelsToggleHovered,
                false,
                PANEL_TOGGLE_X_COLOR,
                PANEL_TOGGLE_X_COLOR_DIM);
    }

    /**
     * Toggles between inventory-book and vanilla planning and saves the config.
     */
    private static boolean tryAnvilBookPlanningSwitchClick(double mx, double my) {
        if (mx < anvilBookPlanningSwitchScreenLeft
                || mx >= anvilBookPlanningSwitchScreenLeft + anvilBookPlanningSwitchScreenWidth
                || my < anvilBookPlanningSwitchScreenTop
                || my >= anvilBookPlanningSwitchScreenTop + anvilBookPlanningSwitchScreenHeight) {
            return false;
        }
        EnchantmentHelperConfig cfg = EnchantmentHelperMod.config();
        cfg.bookPlanningMode =
                cfg.bookPlanningMode == BookPlanningMode.INVENTORY_BOOKS
                        ? BookPlanningMode.VANILLA
                        : BookPlanningMode.INVENTORY_BOOKS;
        EnchantmentHelperMod.saveConfig();
        /*
         * Inventory vs vanilla mode affects {@link #selectableRowsSignature} / {@link #pathPlanDisplayConfigHash};
         * force both to be recomputed.
         */
        lastSelectableRowsSig = Integer.MIN_VALUE;
        cachedPathPlanDisplayConfigHash = Integer.MIN_VALUE;
        wrappedDirty = true;
        wrapBuiltForPanelWidth = Integer.MIN_VALUE;
        // The button rectangles are zeroed until the next render lays them out again.
        applicableStrategyButtonScreenWidth = 0;
        applicableGenerateButtonScreenWidth = 0;
        return true;
    }

    private static boolean tryAnvilSidePanelsToggleClick(double mx, double my) {
        int o = PixelCheckbox.outerSize();
        if (mx < anvilPanelsToggleScreenLeft || mx >= anvilPanelsToggleScreenLeft + anvilPanelsToggleScreenWidth
                || my < anvilPanelsToggleScreenTop
                || my >= anvilPanelsToggleScreenTop + o) {
            return false;
        }
        // The footer widths are zeroed so the buttons stop taking clicks until render lays them
        // out again.
        EnchantmentHelperMod.config().showAnvilSidePanels = !EnchantmentHelperMod.config().showAnvilSidePanels;
        EnchantmentHelperMod.saveConfig();
        wrappedDirty = true;
        wrapBuiltForPanelWidth = Integer.MIN_VALUE;
        applicableStrategyButtonScreenWidth = 0;
        applicableGenerateButtonScreenWidth = 0;
        return true;
    }

    /** Height of the book order panel below its title row (padding, title line and title→body gap removed). */
    private static int pathPanelScrollBodyHeight(int panelHeight, Font font) {
        // Example: a 166-tall panel with a 9-pixel font gives 166 − 10 − 9 − 5 = 142.
        return Math.max(8, panelHeight - PADDING * 2 - font.lineHeight - PANEL_TITLE_TO_BODY_GAP);
    }

    private static int applicableFooterButtonHeight(Font font) {
        return PanelFooterButton.heightFor(font, APPLICABLE_FOOTER_BUTTON_VPAD);
    }

    /**
     * Padding, title line and title gap: 5 + 9 + 5 = 19 for a 9-pixel font.
     */
    private static int applicablePanelListTopOffset(Font font) {
        return PADDING + font.lineHeight + PANEL_TITLE_TO_BODY_GAP;
    }

    private static int applicablePanelListInnerTop(int top, Font font) {
        return top + applicablePanelListTopOffset(font);
    }

    /**
     * Draws the title with a muted (i) suffix and records their combined area as the hover target
     * for the instructions tooltip, so the target follows the translated title's width.
     */
    private static void drawApplicablePanelTitleRow(
            GuiGraphicsExtractor graphics,
            Font font,
            int left,
            int top,
            Component title,
            int titleColor,
            int mouseX,
            int mouseY) {
        int titleX = left + PADDING;
        int titleY = top + PADDING;
        Component infoSuffix = Component.literal(" (i)").withStyle(ChatFormatting.DARK_GRAY);
        int titleW = font.width(title);
        int infoW = font.width(infoSuffix);
        graphics.text(font, title, titleX, titleY, titleColor, false);
        graphics.text(font, infoSuffix, titleX + titleW, titleY, UiTheme.TEXT_MUTED_ARGB, false);
        applicableTitleHintScreenLeft = titleX;
        applicableTitleHintScreenTop = titleY;
        applicableTitleHintScreenWidth = titleW + infoW;
        applicableTitleHintScreenHeight = font.lineHeight;
        applicableTitleHintHovered = mouseX >= applicableTitleHintScreenLeft
                && mouseX < applicableTitleHintScreenLeft + applicableTitleHintScreenWidth
                && mouseY >= applicableTitleHintScreenTop
                && mouseY < applicableTitleHintScreenTop + applicableTitleHintScreenHeight;
    }

    /**
     * Splits the translated text at any line break, trimming each part and dropping blank ones;
     * when nothing is left, the whole translation is used as one line.
     */
    private static List<Component> applicablePanelInstructionsTooltip() {
        String raw = Component.translatable("enchantmenthelper.anvil_drawer.applicable_tooltip").getString();
        List<Component> lines = new ArrayList<>();
        for (String line : raw.split("\\R")) {
            String t = line.trim();
            if (!t.isEmpty()) {
                lines.add(Component.literal(t).withStyle(ChatFormatting.GRAY));
            }
        }
        if (lines.isEmpty()) {
            lines.add(Component.translatable("enchantmenthelper.anvil_drawer.applicable_tooltip").withStyle(ChatFormatting.GRAY));
        }
        return lines;
    }

    /**
     * Left edge of the area from the left enchant panel to the right book order panel (across the anvil) — used to wrap
     * tooltips to match both boxes.
     */
    private static int anvilSidePanelsOuterLeftX(int guiLeft, int imageWidth) {
        int panelW = sidePanelWidthPx(imageWidth, guiLeft);
        return guiLeft - GAP - panelW;
    }

    private static int anvilSidePanelsOuterRightX(int guiLeft, int imageWidth) {
        int panelW = sidePanelWidthPx(imageWidth, guiLeft);
        return guiLeft + imageWidth + GAP + panelW;
    }

    /**
     * Example: panel 178, gap 8 and image 176 give a span of 178 + 8 + 176 + 8 + 178 = 548,
     * wrapped at 524.
     */
    private static int anvilSidePanelsTooltipTextWrapWidth(int guiLeft, int imageWidth) {
        int span = anvilSidePanelsOuterRightX(guiLeft, imageWidth) - anvilSidePanelsOuterLeftX(guiLeft, imageWidth);
        return Math.max(40, span - ANVIL_TOOLTIP_WRAP_INSET);
    }

    private static List<FormattedCharSequence> wrapTooltipComponentsToWidth(Font font, List<Component> lines, int maxTextPx) {
        List<FormattedCharSequence> out = new ArrayList<>();
        for (Component line : lines) {
            out.addAll(font.split(line, maxTextPx));
        }
        return out;
    }

    /**
     * Centres the tooltip horizontally on the span covering both side panels, just below the mouse, kept on screen.
     */
    private static ClientTooltipPositioner anvilTooltipCenteredOnSpan(int spanLeft, int spanRight) {
        // Centred on the span, 12 pixels below the mouse, then clamped to the screen. Taking the
        // max with the edge pad keeps the clamp range valid when the tooltip is wider or taller
        // than the screen; the tooltip then sits at the pad.
        return (screenWidth, screenHeight, mouseX, mouseY, tooltipWidth, tooltipHeight) -> {
            int mid = (spanLeft + spanRight) / 2;
            int x = mid - tooltipWidth / 2;
            int y = mouseY + 12;
            int maxX = Math.max(ANVIL_TOOLTIP_SCREEN_EDGE_PAD, screenWidth - tooltipWidth - ANVIL_TOOLTIP_SCREEN_EDGE_PAD);
            int maxY = Math.max(ANVIL_TOOLTIP_SCREEN_EDGE_PAD, screenHeight - tooltipHeight - ANVIL_TOOLTIP_SCREEN_EDGE_PAD);
            x = Math.clamp(x, ANVIL_TOOLTIP_SCREEN_EDGE_PAD, maxX);
            y = Math.clamp(y, ANVIL_TOOLTIP_SCREEN_EDGE_PAD, maxY);
            return new Vector2i(x, y);
        };
    }

    /**
     * The lines are wrapped here, so the positioner only places a box that already has its size.
     */
    private static void setAnvilLayoutTooltipForNextFrame(
            GuiGraphicsExtractor graphics,
            Font font,
            List<Component> components,
            int guiLeft,
            int imageWidth,
            int mouseX,
            int mouseY) {
        int wrap = anvilSidePanelsTooltipTextWrapWidth(guiLeft, imageWidth);
        List<FormattedCharSequence> lines = wrapTooltipComponentsToWidth(font, components, wrap);
        int spanLeft = anvilSidePanelsOuterLeftX(guiLeft, imageWidth);
        int spanRight = anvilSidePanelsOuterRightX(guiLeft, imageWidth);
        graphics.setTooltipForNextFrame(font, lines, Optional.empty(), anvilTooltipCenteredOnSpan(spanLeft, spanRight), mouseX, mouseY,
                false, null);
    }

    /** When the side panels are hidden, wrap tooltips to the screen width instead. */
    private static void setFullWidthStyleTooltipForNextFrame(
            GuiGraphicsExtractor graphics,
            Font font,
            List<Component> components,
            int mouseX,
            int mouseY) {
        int sw = guiScaledScreenWidth();
        int wrap = Math.max(40, sw - 12 - ANVIL_TOOLTIP_WRAP_INSET);
        List<FormattedCharSequence> lines = wrapTooltipComponentsToWidth(font, components, wrap);
        graphics.setTooltipForNextFrame(font, lines, Optional.empty(), DefaultTooltipPositioner.INSTANCE, mouseX, mouseY,
                false, null);
    }

    /**
     * Screen Y of the footer buttons, measured from the panel bottom edge; used for layout and hover.
     * Pairs with {@link #applicablePanelScrollBodyHeight} for the list scroll rect.
     */
    private static int applicablePanelFooterButtonTop(int top, int panelHeight, Font font) {
        return top + panelHeight - PADDING - applicableFooterButtonHeight(font);
    }

    /** Scissor height for {@link #renderPanel} (no footer) or applicable list viewport when footer is drawn below. */
    private static int applicablePanelScrollBodyHeight(int panelHeight, Font font, boolean withFooterButtons) {
        // Without a footer the list box reaches the bottom padding; with one it stops above the
        // button and its bottom inset. Example: a 166-tall panel, 9-pixel font and 19-pixel button
        // give 166 − 19 − 5 − 19 − 5 = 118.
        int listTopOffset = applicablePanelListTopOffset(font);
        if (!withFooterButtons) {
            return Math.max(8, panelHeight - PADDING - listTopOffset);
        }
        return Math.max(8,
                panelHeight - listTopOffset - PADDING
                        - applicableFooterButtonHeight(font)
                        - APPLICABLE_FOOTER_BOTTOM_INSET);
    }

    /**
     * Path-panel title in gold; with a generated plan the strategy name follows in gray, shortened with an ellipsis
     * when the line is too wide.
     */
    private static Component pathPanelTitle(Font font, int panelInnerWidth) {
        // When the full title is too wide, characters are dropped from the end of the strategy
        // label one at a time, with an ellipsis added, until it fits. If even one character does
        // not fit, only the ellipsis is left.
        MutableComponent head = Component.translatable("enchantmenthelper.anvil_path.section_title")
                .withStyle(ChatFormatting.GOLD);
        if (pathPanelContentMode != PathPanelContentMode.GENERATED_PLAN || pathPlanBuiltWithStrategy == null) {
            return head;
        }
        final MutableComponent sep = Component.literal(" - ").withStyle(ChatFormatting.DARK_GRAY);
        final MutableComponent strat = pathPlanBuiltWithStrategy.cycleButtonShortLabel().copy()
                .withStyle(ChatFormatting.GRAY);
        MutableComponent full = Component.empty().append(head).append(sep).append(strat);
        if (font.width(full) <= panelInnerWidth) {
            return full;
        }
        String ell = "\u2026";
        String s = strat.getString();
        while (s.length() > 1) {
            s = s.substring(0, s.length() - 1);
            MutableComponent tryFull = Component.empty().append(head).append(sep)
                    .append(Component.literal(s + ell).withStyle(ChatFormatting.GRAY));
            if (font.width(tryFull) <= panelInnerWidth) {
                return tryFull;
            }
        }
        return Component.empty().append(head).append(sep).append(Component.literal(ell).withStyle(ChatFormatting.GRAY));
    }

    /**
     * Draws the frame and title, the inner list box above the footer, the clipped list with its
     * scrollbar and the two footer buttons, and records the button rectangles that
     * tryApplicableFooterClicks reads.
     */
    private static void renderApplicablePanelWithStrategyFooter(
            GuiGraphicsExtractor graphics,
            Font font,
            int left,
            int top,
            int width,
            int height,
            int cornerRadius,
            Component title,
            int titleColor,
            int lineColor,
            List<FormattedCharSequence> wrapped,
            int scrollPixels,
            boolean runEnabled,
            int mouseX,
            int mouseY,
            ItemStack listTool) {
        applicableGenerateButtonEnabled = runEnabled;
        RoundedRectFrame.draw(graphics, left, top, width, height, cornerRadius, BORDER_COLOR, BG_COLOR);
        drawApplicablePanelTitleRow(graphics, font, left, top, title, titleColor, mouseX, mouseY);
        int innerTop = applicablePanelListInnerTop(top, font);
        int btnH = applicableFooterButtonHeight(font);
        int innerBottom = applicablePanelFooterButtonTop(top, height, font) - APPLICABLE_FOOTER_PAD_ABOVE;
        if (innerTop < innerBottom) {
            int boxLeft = left + PADDING;
            int boxW = width - PADDING * 2;
            InnerBox.draw(graphics, boxLeft, innerTop, boxW, innerBottom - innerTop);
        }

        int totalBtnW = width - PADDING * 2;
        // Generate takes 20% of the row, at least 28, and the strategy button gets the rest minus
        // the gap. Example: a 178-wide panel gives 168, so Generate is round(33.6) = 34 and
        // strategy is 168 − 34 − 5 = 129.
        int genW = Math.max(28, (int) Math.round(totalBtnW * 0.20));
        int stratW = totalBtnW - genW - APPLICABLE_FOOTER_BUTTON_GAP_X;
        stratW = Math.max(28, stratW);
        int btnTop = applicablePanelFooterButtonTop(top, height, font);
        applicableStrategyButtonScreenLeft = left + PADDING;
        applicableStrategyButtonScreenTop = btnTop;
        applicableStrategyButtonScreenWidth = stratW;
        applicableStrategyButtonScreenHeight = btnH;
        applicableGenerateButtonScreenLeft = applicableStrategyButtonScreenLeft + stratW + APPLICABLE_FOOTER_BUTTON_GAP_X;
        applicableGenerateButtonScreenTop = btnTop;
        applicableGenerateButtonScreenWidth = genW;
        applicableGenerateButtonScreenHeight = btnH;

        applicableStrategyButtonHovered = mouseX >= applicableStrategyButtonScreenLeft
                && mouseX < applicableStrategyButtonScreenLeft + applicableStrategyButtonScreenWidth
                && mouseY >= applicableStrategyButtonScreenTop
                && mouseY < applicableStrategyButtonScreenTop + applicableStrategyButtonScreenHeight;
        // A disabled Generate button is never shown as hovered.
        applicableGenerateButtonHovered = runEnabled
                && mouseX >= applicableGenerateButtonScreenLeft
                && mouseX < applicableGenerateButtonScreenLeft + applicableGenerateButtonScreenWidth
                && mouseY >= applicableGenerateButtonScreenTop
                && mouseY < applicableGenerateButtonScreenTop + applicableGenerateButtonScreenHeight;

        int inset = 3;
        int listTop = innerTop + inset;
        int listBottom = innerBottom - inset;
        // The scissor is enabled and disabled under the same check, so the two calls stay paired.
        boolean listClipOk = listTop < listBottom;
        if (listClipOk) {
            graphics.enableScissor(
                    innerBoxContentMinX(left),
                    listTop,
                    innerBoxScrollableContentMaxXExclusive(left, width),
                    listBottom);
        }
        if (!cachedSelectableRows.isEmpty()) {
            drawApplicableEnchantList(
                    graphics,
                    font,
                    innerBoxContentMinX(left),
                    listTop,
                    listBottom,
                    scrollPixels,
                    innerBoxScrollableContentMaxXExclusive(left, width),
                    lineColor,
                    listTool,
                    mouseX,
                    mouseY);
        } else {
            drawWrappedLines(
                    graphics,
                    font,
                    innerBoxContentMinX(left),
                    listTop,
                    scrollPixels,
                    wrapped,
                    lineColor,
                    true,
                    false);
        }
        if (listClipOk) {
            graphics.disableScissor();
        }
        if (listClipOk) {
            int innerTextW = innerBoxScrollableTextWidthPx(width);
            // Content height comes from the same cached rows the list was drawn from.
            int listContentH = sidePanelApplicableListContentHeight(font, true, innerTextW);
            int listViewportH = listBottom - listTop;
            if (listContentH > listViewportH) {
                int trackRight = innerBoxOuterRightExclusive(left, width) - panelScrollbarRightInsetFromOuterPx();
                drawVerticalPanelScrollbar(graphics, trackRight - PANEL_SCROLLBAR_TRACK_W, listTop, listBottom,
                        scrollPixels, listContentH, listViewportH);
            }
        }

        Component stratLabel = truncateComponentToWidth(font, EnchantmentHelperMod.config().bookOrderStrategy.cycleButtonShortLabel(), stratW - 6);
        // The strategy button is drawn disabled while a plan job runs, and the click handler also
        // refuses to cycle then.
        PanelFooterButton.draw(
                graphics,
                font,
                applicableStrategyButtonScreenLeft,
                applicableStrategyButtonScreenTop,
                applicableStrategyButtonScreenWidth,
                applicableStrategyButtonScreenHeight,
                applicableStrategyButtonHovered,
                !pathPlanWorkerRunning,
                stratLabel);

        PanelFooterButton.draw(
                graphics,
                font,
                applicableGenerateButtonScreenLeft,
                applicableGenerateButtonScreenTop,
                applicableGenerateButtonScreenWidth,
                applicableGenerateButtonScreenHeight,
                applicableGenerateButtonHovered,
                runEnabled,
                Component.translatable("enchantmenthelper.anvil_path.generate_short"));
    }

    /**
     * Shortens text the same way pathPanelTitle does; a shortened label becomes an unstyled
     * literal.
     */
    private static Component truncateComponentToWidth(Font font, Component base, int maxWidth) {
        if (font.width(base) <= maxWidth) {
            return base;
        }
        String ell = "\u2026";
        String s = base.getString();
        while (s.length() > 1) {
            s = s.substring(0, s.length() - 1);
            Component tryC = Component.literal(s + ell);
            if (font.width(tryC) <= maxWidth) {
                return tryC;
            }
        }
        return Component.literal(ell);
    }

    /**
     * Advances to the next strategy, wrapping from the last to the first. Only the setting
     * changes; a shown plan keeps its own strategy until Generate runs again.
     */
    private static void cycleBookOrderStrategy() {
        BookOrderStrategy[] values = BookOrderStrategy.values();
        int o = EnchantmentHelperMod.config().bookOrderStrategy.ordinal();
        EnchantmentHelperMod.config().bookOrderStrategy = values[(o + 1) % values.length];
        EnchantmentHelperMod.saveConfig();
        wrappedDirty = true;
    }

    /**
     * Captures what the planner needs on the client thread: the base copy, the player context, the
     * ordered picks and the strategy. It bumps the job id so earlier jobs are superseded, then
     * either finishes at once with an error line or hands the work to the background executor.
     */
    private static void startBookOrderPlanning(AnvilScreen screen) {
        Player player = Minecraft.getInstance().player;
        if (player == null) {
            return;
        }
        ItemStack input = screen.getMenu().getSlot(0).getItem();
        ItemStack listTool = panelListContextTool(input);
        if (listTool.isEmpty()) {
            return;
        }
        BookOrderStrategy strategyForJob = EnchantmentHelperMod.config().bookOrderStrategy;
        Minecraft mc = Minecraft.getInstance();
        ItemStack baseCopy = listTool.copy();
        AnvilMenu menu = screen.getMenu();
        BookOrderPlayerContext planCtx = BookOrderPlayerContext.from(player, menu);
        // Copied, so later clicks in the left panel do not change what this job plans.
        List<PlannedEnchant> planned = List.copyOf(plannedEnchantsInRowOrder());
        // Starter books that the plan would need; in inventory-book mode they have to be matched
        // by real books.
        List<ItemStack> hypStarters =
                AnvilEnchantOrderPlanner.startingHypotheticalBooksForPlan(baseCopy, planned);
        // The signature of tool, mode, inventory books and picks is stored with the finished plan.
        int sig = pathPlanSignature(listTool, player, menu);
        int job = pathPlanJobId.incrementAndGet();
        pathPlanWorkerRunning = true;
        wrappedDirty = true;
        @Nullable List<ItemStack> starterOverrideForJob = null;
        // In inventory-book mode the real books that were picked replace the hypothetical starters
        // for this job.
        if (planCtx.planningMode() == BookPlanningMode.INVENTORY_BOOKS && !hypStarters.isEmpty()) {
            List<ItemStack> picked =
                    InventoryBooksForPlan.pickBooksCoveringHypotheticals(player, menu, hypStarters);
            // When inventory books cannot cover the starters, the error line is stored as a
            // generated plan right away and no background job runs. The job id was still bumped,
            // so any older pending job is dropped.
            if (picked == null) {
                if (EnchantmentHelperMod.config().logAnvilCombines) {
                    BookOrderPlanningDebugLog.logGenerateClick(
                            player,
                            baseCopy,
                            planCtx,
                            planned,
                            cachedSelectableRows,
                            new LinkedHashMap<>(selectedEnchantLevels),
                            hypStarters,
                            null);
                }
                pathPlanWorkerRunning = false;
                cachedPathPlanBase = baseCopy.copy();
                cachedPathPlanCtx = planCtx;
                cachedPathPlanPlanned = List.copyOf(planned);
                cachedPathPlanStrategy = strategyForJob;
                cachedPathPlanStarterBooks = null;
                cachedPathPlanDisplayConfigHash = pathPlanDisplayConfigHash();
                cachedBookOrderSummary = List.of();
                cachedBookOrderBody =
                        List.of(AnvilEnchantOrderPlanner.BookOrderScrollLine.line(
                                Component.translatable("enchantmenthelper.anvil_path.inventory_cannot_cover")
                                        .withStyle(ChatFormatting.RED)));
                pathPanelContentMode = PathPanelContentMode.GENERATED_PLAN;
                pathPlanBuiltForSig = sig;
                pathPlanBuiltWithStrategy = strategyForJob;
                scrollPath = 0;
                wrappedDirty = true;
                return;
            }
            starterOverrideForJob = picked;
        }
        if (EnchantmentHelperMod.config().logAnvilCombines) {
            BookOrderPlanningDebugLog.logGenerateClick(
                    player,
                    baseCopy,
                    planCtx,
                    planned,
                    cachedSelectableRows,
                    new LinkedHashMap<>(selectedEnchantLevels),
                    hypStarters,
                    starterOverrideForJob);
        }
        @Nullable
        List<ItemStack> starterOverrideFinal = starterOverrideForJob;
        // The planner runs on the single plan thread. Any throwable becomes a one-line red error
        // body, so the callback below still runs and clears the running flag.
        CompletableFuture.supplyAsync(() -> {
            try {
                return AnvilEnchantOrderPlanner.buildPanelLines(
                        baseCopy, planCtx, planned, strategyForJob, starterOverrideFinal);
            } catch (Throwable t) {
                EnchantmentHelperMod.LOGGER.error("Book order planning failed", t);
                return new AnvilEnchantOrderPlanner.BookOrderPanelLines(
                        List.of(),
                        List.of(AnvilEnchantOrderPlanner.BookOrderScrollLine.line(
                                Component.translatable("enchantmenthelper.anvil_path.no_valid_order")
                                        .withStyle(ChatFormatting.RED))));
            }
        }, BOOK_ORDER_PLAN_EXECUTOR).thenAccept(panel -> mc.execute(() -> {
            // Runs on the client thread through mc.execute, so the static panel fields are written
            // on the same thread that renders them. The job number taken at submission is compared
            // next. Any later submission or clear bumps pathPlanJobId, so a stale result is
            // dropped without touching the panel or the running flag, which belongs to the newer
            // job.
            // A newer request superseded this job.
            if (job != pathPlanJobId.get()) {
                return;
            }
            pathPlanWorkerRunning = false;
            cachedBookOrderSummary = panel.summary();
            cachedBookOrderBody = panel.scrollBody();
            // The stored copies keep the replay base and starter books apart from the job's own
            // objects.
            cachedPathPlanBase = baseCopy.copy();
            cachedPathPlanCtx = planCtx;
            cachedPathPlanPlanned = List.copyOf(planned);
            cachedPathPlanStrategy = strategyForJob;
            cachedPathPlanStarterBooks =
                    starterOverrideFinal == null
                            ? null
                            : starterOverrideFinal.stream().map(ItemStack::copy).toList();
            cachedPathPlanDisplayConfigHash = pathPlanDisplayConfigHash();
            pathPlanBuiltForSig = sig;
            pathPanelContentMode = PathPanelContentMode.GENERATED_PLAN;
            pathPlanBuiltWithStrategy = strategyForJob;
            scrollPath = 0;
            wrappedDirty = true;
        }));
    }

    /**
     * Acts only when the footer was drawn last frame (strategy width above zero) and the click
     * falls inside the left panel. A click on a button is consumed even when its action is
     * blocked, so it does not reach the list.
     */
    private static boolean tryApplicableFooterClicks(
            AnvilScreen screen,
            int leftPos,
            int topPos,
            int imageWidth,
            int imageHeight,
            double mouseX,
            double mouseY) {
        Player player = Minecraft.getInstance().player;
        if (player == null || applicableStrategyButtonScreenWidth <= 0) {
            return false;
        }
        int panelW = sidePanelWidthPx(imageWidth, leftPos);
        int applicableLeft = leftPos - GAP - panelW;
        int applicableRight = applicableLeft + panelW;
        if (mouseX < applicableLeft || mouseX > applicableRight || mouseY < topPos || mouseY > topPos + imageHeight) {
            return false;
        }
        if (mouseX >= applicableStrategyButtonScreenLeft
                && mouseX < applicableStrategyButtonScreenLeft + applicableStrategyButtonScreenWidth
                && mouseY >= applicableStrategyButtonScreenTop
                && mouseY < applicableStrategyButtonScreenTop + applicableStrategyButtonScreenHeight) {
            if (!pathPlanWorkerRunning) {
                cycleBookOrderStrategy();
            }
            return true;
        }
        if (mouseX >= applicableGenerateButtonScreenLeft
                && mouseX < applicableGenerateButtonScreenLeft + applicableGenerateButtonScreenWidth
                && mouseY >= applicableGenerateButtonScreenTop
                && mouseY < applicableGenerateButtonScreenTop + applicableGenerateButtonScreenHeight) {
            if (!applicableGenerateButtonEnabled) {
                return true;
            }
            startBookOrderPlanning(screen);
            return true;
        }
        return false;
    }

    /**
     * Nothing can be clicked without a context tool and rows; hint lines are not interactive.
     */
    private static boolean handleApplicablePanelClick(
            AnvilScreen screen,
            int leftPos,
            int topPos,
            int imageWidth,
            int imageHeight,
            double mouseX,
            double mouseY) {
        ItemStack input = screen.getMenu().getSlot(0).getItem();
        ItemStack toolForPanel = panelListContextTool(input);
        if (toolForPanel.isEmpty() || cachedSelectableRows.isEmpty()) {
            return false;
        }
        return handleApplicableEnchantListClick(toolForPanel, leftPos, topPos, imageWidth, imageHeight, mouseX, mouseY);
    }

    /**
     * Recomputes the drawing geometry to find the row: (mouseY − listTop + scroll) / rowStep.
     * Example: listTop 60, scroll 28 and a click at y 75 give (75 − 60 + 28) / 14 = 3, which is
     * the fourth row.
     */
    private static boolean handleApplicableEnchantListClick(
            ItemStack toolForPanel,
            int leftPos,
            int topPos,
            int imageWidth,
            int imageHeight,
            double mouseX,
            double mouseY) {
        int panelW = sidePanelWidthPx(imageWidth, leftPos);
        int applicableLeft = leftPos - GAP - panelW;
        int applicableRight = applicableLeft + panelW;
        if (mouseX < applicableLeft || mouseX > applicableRight || mouseY < topPos || mouseY > topPos + imageHeight) {
            return false;
        }
        int anchorX = innerBoxContentMinX(applicableLeft);
        int fullTextMaxXEx = innerBoxContentMaxXExclusive(applicableLeft, panelW);
        if (mouseX < anchorX || mouseX >= fullTextMaxXEx) {
            return false;
        }
        Font font = Minecraft.getInstance().font;
        Player clickPlayer = Minecraft.getInstance().player;
        int innerTop = applicablePanelListInnerTop(topPos, font);
        // Whether there is a player decides whether a footer takes space, as it does in render.
        int innerBottom = innerTop + applicablePanelScrollBodyHeight(imageHeight, font, clickPlayer != null);
        int inset = 3;
        int listTop = innerTop + inset;
        int listBottom = innerBottom - inset;
        int drawMaxXEx = innerBoxScrollableContentMaxXExclusive(applicableLeft, panelW);
        if (mouseY < listTop || mouseY >= listBottom) {
            return false;
        }
        int relY = (int) mouseY - listTop + scrollApplicable;
        if (relY < 0) {
            return false;
        }
        int rowStep = applicableListLineStep(font);
        int rowIdx = relY / rowStep;
        if (rowIdx < 0 || rowIdx >= cachedSelectableRows.size()) {
            return false;
        }
        AnvilApplicableEnchantments.SelectableRow row = cachedSelectableRows.get(rowIdx);
        Optional<ResourceKey<Enchantment>> keyOpt = row.holder().unwrapKey();
        // A row without a registry key cannot be stored in the selection, so a click on it is
        // consumed and ignored.
        if (keyOpt.isEmpty()) {
            return true;
        }
        ResourceKey<Enchantment> k = keyOpt.get();
        // displayLevel sets how many numerals are shown; numerals above maxPickLevel are drawn dim
        // and rejected below.
        int maxLv = row.displayLevel();
        int romanTotal = romanStripTotalScreenWidth(font, maxLv);
        int romanStart = drawMaxXEx - romanTotal;
        int nameZoneEndEx = romanStart - APPLICABLE_NAME_TO_ROMAN_GAP;
        // Clicking the name deselects the row.
        if (mouseX >= anchorX && mouseX < nameZoneEndEx) {
            if (selectedEnchantLevels.containsKey(k)) {
                selectedEnchantLevels.remove(k);
                wrappedDirty = true;
                persistCurrentPreferences(toolForPanel);
            }
            return true;
        }
        if (mouseX < romanStart || mouseX >= drawMaxXEx) {
            return true;
        }
        int hitLevel = -1;
        int x = romanStart;
        // Walks the numerals left to right with the same widths and gaps as drawing to find the
        // one under the pointer; the gaps between numerals hit nothing.
        for (int lv = 1; lv <= maxLv; lv++) {
            int w = romanNumeralScreenWidth(font, lv);
            if (mouseX >= x && mouseX < x + w) {
                hitLevel = lv;
                break;
            }
            x += w;
            if (lv < maxLv) {
                x += APPLICABLE_ROMAN_GAP;
            }
        }
        if (hitLevel < 0) {
            return true;
        }
        // Levels above the pick limit, or at or below the level already on the tool, cannot be
        // chosen.
        if (hitLevel > row.maxPickLevel()) {
            return true;
        }
        int onToolLv = enchantLevelOnTool(toolForPanel, row.holder());
        if (hitLevel <= onToolLv) {
            return true;
        }
        // Changing the level of an enchantment that is already picked skips the selectable and
        // compatibility checks, so an existing pick can always be adjusted.
        boolean alreadyOn = selectedEnchantLevels.containsKey(k);
        if (!alreadyOn) {
            if (!row.selectable()) {
                return true;
            }
            if (!rowCompatibleWithSelectionAndTool(row, toolForPanel)) {
                return true;
            }
        }
        // Clicking the chosen level again deselects it.
        Integer prev = selectedEnchantLevels.get(k);
        if (prev != null && prev.intValue() == hitLevel) {
            selectedEnchantLevels.remove(k);
        } else {
            selectedEnchantLevels.put(k, hitLevel);
        }
        wrappedDirty = true;
        // Each change is saved for this tool straight away, keyed by item id and fingerprint.
        persistCurrentPreferences(toolForPanel);
        return true;
    }

    /**
     * Keeps the selection consistent with cachedSelectableRows: keys with no row, or whose row
     * maximum is below 1, are dropped, and levels are clamped to 1…max. Example: a pick of V on a
     * row now capped at III becomes III.
     */
    private static void pruneSelectionToRows() {
        if (selectedEnchantLevels.isEmpty()) {
            return;
        }
        HashSet<ResourceKey<Enchantment>> allowed = new HashSet<>();
        for (AnvilApplicableEnchantments.SelectableRow r : cachedSelectableRows) {
            r.holder().unwrapKey().ifPresent(allowed::add);
        }
        selectedEnchantLevels.keySet().removeIf(k -> !allowed.contains(k));
        // Iterates over a copy of the keys because the map changes inside the loop.
        for (ResourceKey<Enchantment> k : new ArrayList<>(selectedEnchantLevels.keySet())) {
            AnvilApplicableEnchantments.SelectableRow row = selectableRowForEnchant(k);
            if (row == null) {
                selectedEnchantLevels.remove(k);
                continue;
            }
            int max = row.maxPickLevel();
            if (max < 1) {
                selectedEnchantLevels.remove(k);
                continue;
            }
            int level = selectedEnchantLevels.get(k);
            if (level < 1) {
                selectedEnchantLevels.put(k, 1);
                continue;
            }
            if (level > max) {
                selectedEnchantLevels.put(k, max);
            }
        }
    }

    /**
     * Registry id as namespace:path text, or null for an empty stack or an item with no registry
     * key; no preferences are saved without it.
     */
    @Nullable
    private static String itemRegistryId(ItemStack stack) {
        if (stack.isEmpty()) {
            return null;
        }
        return BuiltInRegistries.ITEM.getResourceKey(stack.getItem()).map(k -> k.identifier().toString()).orElse(null);
    }

    /**
     * Tells stacks of the same item apart by damage and custom name, so each keeps its own saved
     * picks; enchantments are not part of it. An empty stack gives 0.
     */
    private static int preferenceFingerprint(ItemStack stack) {
        if (stack.isEmpty()) {
            return 0;
        }
        int h = Objects.hashCode(itemRegistryId(stack));
        h = 31 * h + stack.getDamageValue();
        Component customName = stack.get(DataComponents.CUSTOM_NAME);
        h = 31 * h + (customName == null ? 0 : customName.hashCode());
        return h;
    }

    /**
     * Saves the picks in row order as namespace:path@level tokens; for example, sharpness at level
     * 3 becomes minecraft:sharpness@3. An empty selection is saved as an empty list.
     */
    private static void persistCurrentPreferences(ItemStack tool) {
        String id = itemRegistryId(tool);
        if (id == null) {
            return;
        }
        List<String> list = new ArrayList<>();
        for (PlannedEnchant p : plannedEnchantsInRowOrder()) {
            p.holder().unwrapKey().ifPresent(k -> list.add(k.identifier().toString() + "@" + p.level()));
        }
        AnvilPreferredEnchantsStorage.setEnchantOrderResolved(id, preferenceFingerprint(tool), list);
    }

    private static void applyStoredPreferencesForItem(ItemStack tool) {
        String id = itemRegistryId(tool);
        if (id == null) {
            return;
        }
        applyPreferredSelectionOrderFromTokens(
                tool, AnvilPreferredEnchantsStorage.getEnchantOrderResolved(id, preferenceFingerprint(tool)));
    }

    /**
     * @param tokens order tokens as {@code namespace:path@level}; tokens that are unknown, not selectable or incompatible
     *               with earlier picks are skipped, and out-of-range levels fall back to the row maximum.
     */
    private static void applyPreferredSelectionOrderFromTokens(ItemStack tool, List<String> tokens) {
        // Example: for tokens sharpness@9 then smite@2 on a sword whose rows cap sharpness at V,
        // sharpness is taken at V because 9 is out of range, and smite is skipped as incompatible
        // with the sharpness already accepted.
        selectedEnchantLevels.clear();
        Map<ResourceKey<Enchantment>, Integer> acc = new LinkedHashMap<>();
        for (String token : tokens) {
            ParsedEnchantPreference parsed = parseEnchantPreferenceToken(token);
            if (parsed == null) {
                continue;
            }
            AnvilApplicableEnchantments.SelectableRow row = selectableRowForEnchant(parsed.key);
            if (row == null || !row.selectable()) {
                continue;
            }
            int max = row.maxPickLevel();
            int level = (parsed.level >= 1 && parsed.level <= max) ? parsed.level : max;
            if (!canAddSelection(row.holder(), tool, acc.keySet())) {
                continue;
            }
            acc.put(parsed.key, level);
        }
        selectedEnchantLevels.putAll(acc);
    }

    @Nullable
    private static ParsedEnchantPreference parseEnchantPreferenceToken(String token) {
        // Splits at the last @ only when there is text on both sides of it. A missing or
        // non-numeric level becomes −1, which applyPreferredSelectionOrderFromTokens turns into
        // the row maximum; an id that Identifier.parse rejects gives null.
        int at = token.lastIndexOf('@');
        String idPart = token;
        int level = -1;
        if (at > 0 && at < token.length() - 1) {
            idPart = token.substring(0, at);
            try {
                level = Integer.parseInt(token.substring(at + 1));
            } catch (NumberFormatException ignored) {
                level = -1;
            }
        }
        try {
            Identifier enchantId = Identifier.parse(idPart);
            return new ParsedEnchantPreference(ResourceKey.create(Registries.ENCHANTMENT, enchantId), level);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * A parsed token; level −1 means the level was absent or not a number.
     */
    private record ParsedEnchantPreference(ResourceKey<Enchantment> key, int level) {
    }

    /**
     * Linear search over the current rows; null means the enchantment has no row, and pruning
     * treats that as removal.
     */
    @Nullable
    private static AnvilApplicableEnchantments.SelectableRow selectableRowForEnchant(ResourceKey<Enchantment> key) {
        for (AnvilApplicableEnchantments.SelectableRow r : cachedSelectableRows) {
            if (r.holder().unwrapKey().filter(key::equals).isPresent()) {
                return r;
            }
        }
        return null;
    }

    /**
     * An enchantment may join when it is compatible with every enchantment on the tool and every
     * other selected key. Identical holders and its own key are skipped, so picking the same
     * enchantment at another level passes; selected keys with no current row are ignored.
     */
    private static boolean canAddSelection(Holder<Enchantment> h, ItemStack tool, Set<ResourceKey<Enchantment>> otherSelectedKeys) {
        Optional<ResourceKey<Enchantment>> selfKey = h.unwrapKey();
        for (var e : EnchantmentHelper.getEnchantmentsForCrafting(tool).entrySet()) {
            Holder<Enchantment> onTool = e.getKey();
            if (onTool.equals(h) || Enchantment.areCompatible(h, onTool)) {
                continue;
            }
            return false;
        }
        for (ResourceKey<Enchantment> sel : otherSelectedKeys) {
            if (selfKey.isPresent() && sel.equals(selfKey.get())) {
                continue;
            }
            Holder<Enchantment> other = holderForEnchantKey(sel);
            if (other == null || other.equals(h) || Enchantment.areCompatible(h, other)) {
                continue;
            }
            return false;
        }
        return true;
    }

    private static boolean rowCompatibleWithSelectionAndTool(AnvilApplicableEnchantments.SelectableRow candidate, ItemStack tool) {
        return canAddSelection(candidate.holder(), tool, selectedEnchantLevels.keySet());
    }

    /** {@code preset} from {@link ConfigColorPreset}; {@code defaultRgb24} when null (24-bit RGB, OR alpha). */
    private static int applicableListArgbFromPreset(@Nullable ConfigColorPreset preset, int defaultRgb24) {
        // Masks to 24 bits and forces full alpha, so the color always draws opaque.
        int rgb = (preset != null ? preset.getRgb() : defaultRgb24) & 0xFFFFFF;
        return 0xFF000000 | rgb;
    }

    /** How many levels this enchantment already has on the tool. */
    private static int enchantLevelOnTool(ItemStack tool, Holder<Enchantment> candidate) {
        // Tries three lookups: the holder itself, then a matching registry key, then the same
        // enchantment value; the later ones find the enchantment when the tool's holder is a
        // different object for the same key or value. Gives 0 when the enchantment is absent or
        // the tool is empty.
        if (tool.isEmpty()) {
            return 0;
        }
        ItemEnchantments onTool = EnchantmentHelper.getEnchantmentsForCrafting(tool);
        int direct = onTool.getLevel(candidate);
        if (direct > 0) {
            return direct;
        }
        Optional<ResourceKey<Enchantment>> target = candidate.unwrapKey();
        if (target.isEmpty()) {
            return 0;
        }
        for (var e : onTool.entrySet()) {
            Optional<ResourceKey<Enchantment>> k = e.getKey().unwrapKey();
            if (k.isPresent() && k.get().equals(target.get())) {
                return e.getIntValue();
            }
        }
        for (var e : onTool.entrySet()) {
            if (e.getKey().value() == candidate.value()) {
                return e.getIntValue();
            }
        }
        return 0;
    }

    /**
     * Resolves a selected key through the current rows; null when no row has it.
     */
    @Nullable
    private static Holder<Enchantment> holderForEnchantKey(ResourceKey<Enchantment> key) {
        for (AnvilApplicableEnchantments.SelectableRow r : cachedSelectableRows) {
            Optional<ResourceKey<Enchantment>> k = r.holder().unwrapKey();
            if (k.isPresent() && k.get().equals(key)) {
                return r.holder();
            }
        }
        return null;
    }

    /**
     * Selectable rows are drawn row by row and need no wrapped text, so the wrapped hint list is
     * emptied.
     */
    private static void rebuildApplicableWrap(Font font, int innerTextWidth) {
        if (!cachedSelectableRows.isEmpty()) {
            cachedWrappedApplicable = List.of();
            return;
        }
        int wrapW = sidePanelWrapWidth(innerTextWidth);
        List<FormattedCharSequence> wrapped = new ArrayList<>();
        for (int row = 0; row < cachedApplicable.size(); row++) {
            wrapped.addAll(font.split(cachedApplicable.get(row), wrapW));
        }
        cachedWrappedApplicable = wrapped;
    }

    /**
     * Builds the planner input in row order, not in the order of clicks. It skips keyless rows,
     * unpicked rows and rows whose maximum is below 1, and clamps each level to 1…max again.
     */
    private static List<PlannedEnchant> plannedEnchantsInRowOrder() {
        if (selectedEnchantLevels.isEmpty()) {
            return List.of();
        }
        List<PlannedEnchant> out = new ArrayList<>();
        for (AnvilApplicableEnchantments.SelectableRow r : cachedSelectableRows) {
            Optional<ResourceKey<Enchantment>> key = r.holder().unwrapKey();
            if (key.isEmpty()) {
                continue;
            }
            Integer selectedLevel = selectedEnchantLevels.get(key.get());
            if (selectedLevel == null) {
                continue;
            }
            int max = r.maxPickLevel();
            if (max < 1) {
                continue;
            }
            int level = Math.clamp(selectedLevel, 1, max);
            out.add(new PlannedEnchant(r.holder(), level));
        }
        return out;
    }

    /**
     * Hashes the tool state, the mode, the inventory books (inventory mode only) and each picked
     * key and level. Iteration follows the rows, so the same picks made in a different order give
     * the same value.
     */
    private static int pathPlanSignature(ItemStack input, Player player, AnvilMenu anvilMenu) {
        int h = toolSignatureForPath(input);
        BookPlanningMode mode = EnchantmentHelperMod.config().bookPlanningMode;
        h = 31 * h + mode.hashCode();
        if (mode == BookPlanningMode.INVENTORY_BOOKS) {
            h = 31 * h + InventoryEnchantedBooks.inventoryBooksSignature(player, anvilMenu);
        }
        for (AnvilApplicableEnchantments.SelectableRow r : cachedSelectableRows) {
            Optional<ResourceKey<Enchantment>> key = r.holder().unwrapKey();
            if (key.isEmpty()) {
                continue;
            }
            Integer level = selectedEnchantLevels.get(key.get());
            if (level != null) {
                h = 31 * h + key.get().hashCode();
                h = 31 * h + level;
            }
        }
        return h;
    }

    /**
     * Includes only whether a custom name exists, not its text.
     */
    private static int toolSignatureForPath(ItemStack tool) {
        return Objects.hash(
                tool.getItem(),
                enchantmentLevelsSignature(tool),
                tool.getOrDefault(DataComponents.REPAIR_COST, 0),
                tool.getDamageValue(),
                tool.has(DataComponents.CUSTOM_NAME));
    }

    /**
     * Order-dependent hash over the tool's enchantment entries and their levels.
     */
    private static int enchantmentLevelsSignature(ItemStack tool) {
        int h = 1;
        for (var e : EnchantmentHelper.getEnchantmentsForCrafting(tool).entrySet()) {
            h = 31 * h + e.getKey().hashCode();
            h = 31 * h + e.getIntValue();
        }
        return h;
    }

    /**
     * Layout from the top: title, an optional summary box sized to its lines that never scrolls, a
     * gap, then the body box that fills the rest with its own clip and scrollbar.
     * bookOrderHoveredStepHover and handleMouseScrolled recompute this same layout.
     */
    private static void renderBookOrderPanel(
            GuiGraphicsExtractor graphics,
            Font font,
            int left,
            int top,
            int width,
            int height,
            int cornerRadius,
            Component title,
            int titleColor,
            int lineColor,
            List<FormattedCharSequence> wrappedSummary,
            List<BookOrderWrappedRow> wrappedBody,
            int scrollPixels) {
        RoundedRectFrame.draw(graphics, left, top, width, height, cornerRadius, BORDER_COLOR, BG_COLOR);
        graphics.text(font, title, left + PADDING, top + PADDING, titleColor, false);
        int innerBottom = top + height - PADDING;
        int innerTop = top + PADDING + font.lineHeight + PANEL_TITLE_TO_BODY_GAP;
        int boxLeft = left + PADDING;
        int boxW = width - PADDING * 2;
        int inset = 3;
        int textX = innerBoxContentMinX(left);
        int textMaxXFullEx = innerBoxContentMaxXExclusive(left, width);
        int bodyTextMaxXEx = innerBoxScrollableContentMaxXExclusive(left, width);
        int summaryH = wrappedSummary.isEmpty() ? 0 : bookOrderWrappedSequencesHeightPx(font, wrappedSummary);
        int gapAfterSummary = wrappedSummary.isEmpty() ? 0 : BOOK_ORDER_SUMMARY_TO_BODY_GAP;
        // Summary box (not scrolled).
        if (!wrappedSummary.isEmpty()) {
            int summaryBoxH = inset + summaryH + inset;
            InnerBox.draw(graphics, boxLeft, innerTop, boxW, summaryBoxH);
            int summaryTextY = innerTop + inset;
            // A summary taller than the panel is clipped at the panel's inner bottom.
            int summaryClipBottom = Math.min(innerBottom, summaryTextY + summaryH);
            graphics.enableScissor(textX, summaryTextY, textMaxXFullEx, summaryClipBottom);
            drawWrappedLines(graphics, font, textX, summaryTextY, 0, wrappedSummary, lineColor, false, true);
            graphics.disableScissor();
        }
        // Scrollable body box.
        int bodyTop = innerTop + (wrappedSummary.isEmpty() ? 0 : inset + summaryH + inset) + gapAfterSummary;
        if (bodyTop < innerBottom) {
            InnerBox.draw(graphics, boxLeft, bodyTop, boxW, innerBottom - bodyTop);
            int bodyTextY = bodyTop + inset;
            int bodyClipBottom = innerBottom - inset;
            if (bodyTextY < bodyClipBottom) {
                graphics.enableScissor(textX, bodyTextY, bodyTextMaxXEx, bodyClipBottom);
                drawBookOrderWrappedBodyLines(graphics, font, textX, bodyTextY, scrollPixels, wrappedBody, lineColor);
                graphics.disableScissor();
                int pathWrapW = sidePanelWrapWidth(innerBoxScrollableTextWidthPx(width));
                // Body content height is measured from the unwrapped body at the drawing wrap
                // width, the same way handleMouseScrolled computes its limit.
                int bodyContentH = bookOrderScrollBodyHeightPx(font, cachedBookOrderBody, pathWrapW);
                int bodyViewportH = bodyClipBottom - bodyTextY;
                if (bodyContentH > bodyViewportH && bodyViewportH > 0) {
                    int trackRight = innerBoxOuterRightExclusive(left, width) - panelScrollbarRightInsetFromOuterPx();
                    drawVerticalPanelScrollbar(graphics, trackRight - PANEL_SCROLLBAR_TRACK_W, bodyTextY, bodyClipBottom,
                            scrollPixels, bodyContentH, bodyViewportH);
                }
            }
        }
    }

    /** Panel without footer buttons; with {@code applicableEnchantListSpacing} it draws the applicable list layout. */
    private static void renderPanel(
            GuiGraphicsExtractor graphics,
            Font font,
            int left,
            int top,
            int width,
            int height,
            int cornerRadius,
            Component title,
            int titleColor,
            int lineColor,
            List<FormattedCharSequence> wrapped,
            int scrollPixels,
            boolean applicableEnchantListSpacing,
            int extraTitleToBodyGapPx,
            boolean bookOrderVGapLines,
            ItemStack listTool,
            int mouseX,
            int mouseY) {
        // In the shown code this is called only for the left panel without a player, with
        // applicableEnchantListSpacing set to true.
        RoundedRectFrame.draw(graphics, left, top, width, height, cornerRadius, BORDER_COLOR, BG_COLOR);
        if (applicableEnchantListSpacing) {
            drawApplicablePanelTitleRow(graphics, font, left, top, title, titleColor, mouseX, mouseY);
        } else {
            graphics.text(font, title, left + PADDING, top + PADDING, titleColor, false);
        }
        int innerBottom = top + height - PADDING;
        // The applicable layout uses the list box with 3-pixel insets; the other layout draws
        // plain text from the padding edges, lowered by the extra gap.
        int innerTop = applicableEnchantListSpacing
                ? applicablePanelListInnerTop(top, font)
                : top + PADDING + font.lineHeight + PANEL_TITLE_TO_BODY_GAP + extraTitleToBodyGapPx;
        int right = left + width;
        if (applicableEnchantListSpacing && innerTop < innerBottom) {
            int boxLeft = left + PADDING;
            int boxW = width - PADDING * 2;
            InnerBox.draw(graphics, boxLeft, innerTop, boxW, innerBottom - innerTop);
        }
        int inset = 3;
        int listTop = innerTop + (applicableEnchantListSpacing ? inset : 0);
        int listBottom = innerBottom - (applicableEnchantListSpacing ? inset : 0);
        int drawX = applicableEnchantListSpacing ? innerBoxContentMinX(left) : left + PADDING;
        int drawMaxXEx = applicableEnchantListSpacing ? innerBoxScrollableContentMaxXExclusive(left, width) : right - PADDING;
        graphics.enableScissor(drawX, listTop, drawMaxXEx, listBottom);
        if (applicableEnchantListSpacing && !cachedSelectableRows.isEmpty()) {
            drawApplicableEnchantList(graphics, font, drawX, listTop, listBottom, scrollPixels, drawMaxXEx, lineColor,
                    listTool, mouseX, mouseY);
        } else {
            drawWrappedLines(graphics, font, drawX, listTop, scrollPixels, wrapped, lineColor,
                    applicableEnchantListSpacing, bookOrderVGapLines);
        }
        graphics.disableScissor();
        int innerTextW = innerBoxScrollableTextWidthPx(width);
        int listContentH = sidePanelApplicableListContentHeight(font, applicableEnchantListSpacing, innerTextW);
        int listViewportH = listBottom - listTop;
        if (innerTop < innerBottom && listViewportH > 0 && listContentH > listViewportH) {
            int trackRight = innerBoxOuterRightExclusive(left, width) - panelScrollbarRightInsetFromOuterPx();
            drawVerticalPanelScrollbar(graphics, trackRight - PANEL_SCROLLBAR_TRACK_W, listTop, listBottom, scrollPixels,
                    listContentH, listViewportH);
        }
    }

    private static int sidePanelWrapWidth(int innerTextWidth) {
        return Math.max(40, innerTextWidth);
    }

    private static int listLineStep(Font font) {
        return Math.max(6, font.lineHeight);
    }

    /** Row pitch for the applicable list: a text line plus {@link #APPLICABLE_LIST_LINE_GAP}. */
    private static int applicableListLineStep(Font font) {
        return listLineStep(font) + APPLICABLE_LIST_LINE_GAP;
    }

    /**
     * Total pixel height of the left applicable list for vertical scrollbar geometry.
     *
     * @param innerBoxTextWidthPx        same {@code innerBoxTextWidth} as wrapped text in the inner pane
     * @param applicableEnchantListSpacing whether wrapped hint lines (no selectable rows) use {@link #applicableListLineStep}
     *                                     instead of {@link #listLineStep}.
     */
    private static int sidePanelApplicableListContentHeight(
            Font font, boolean applicableEnchantListSpacing, int innerBoxTextWidthPx) {
        int wrapW = sidePanelWrapWidth(innerBoxTextWidthPx);
        if (!cachedSelectableRows.isEmpty()) {
            return cachedSelectableRows.size() * applicableListLineStep(font);
        }
        int lineCount = countWrappedLines(font, cachedApplicable, wrapW);
        int step = applicableEnchantListSpacing ? applicableListLineStep(font) : listLineStep(font);
        return lineCount * step;
    }

    /**
     * Sublines at 0.75 scale advance by ceil(lineHeight × 0.75): 7 pixels for a 9-pixel font,
     * never below 5.
     */
    private static int bookOrderSublineLineStep(Font font) {
        return Math.max(5, (int) Math.ceil(font.lineHeight * BOOK_ORDER_SUBLINE_SCALE));
    }

    /** Split width for sublines: drawn inset and scaled down, so they can hold more unscaled text. */
    private static int bookOrderSublineSplitWidthPx(int wrapW) {
        // Example: wrap width 156 minus the 4-pixel indent is 152; divided by 0.75 and rounded up
        // that gives 203 unscaled pixels, which draw at about 152.
        int inner = wrapW - BOOK_ORDER_SUBLINE_INDENT_PX;
        return Math.max(40, (int) Math.ceil(inner / BOOK_ORDER_SUBLINE_SCALE));
    }

    /**
     * Splits each line the same way wrapBookOrderScrollBody does. Gap markers count 5 pixels,
     * sublines the subline step and other lines the line step; the source is split again on every
     * call.
     */
    private static int bookOrderScrollBodyHeightPx(
            Font font, List<AnvilEnchantOrderPlanner.BookOrderScrollLine> lines, int wrapW) {
        int total = 0;
        for (var e : lines) {
            int lineWrapW = e.subline() ? bookOrderSublineSplitWidthPx(wrapW) : wrapW;
            for (FormattedCharSequence part : font.split(e.line(), lineWrapW)) {
                // Marker line that stands for a small vertical gap.
                if (AnvilEnchantOrderPlanner.BOOK_ORDER_VGAP_MARKER.contentEquals(formattedCharSequenceToPlain(part))) {
                    total += BOOK_ORDER_SUMMARY_TO_BODY_GAP;
                    continue;
                }
                total += e.subline() ? bookOrderSublineLineStep(font) : listLineStep(font);
            }
        }
        return total;
    }

    private static List<BookOrderWrappedRow> wrapBookOrderScrollBody(
            Font font,
            List<AnvilEnchantOrderPlanner.BookOrderScrollLine> lines,
            int maxWidth) {
        List<BookOrderWrappedRow> out = new ArrayList<>();
        for (var e : lines) {
            int lineMaxW = e.subline() ? bookOrderSublineSplitWidthPx(maxWidth) : maxWidth;
            for (FormattedCharSequence part : font.split(e.line(), lineMaxW)) {
                out.add(new BookOrderWrappedRow(part, e.subline(), e.hoverHighlightBooks()));
            }
        }
        return out;
    }

    /**
     * Gap markers only advance y and are not drawn. A subline is drawn under a pushed pose that is
     * translated to the indent and then scaled, so text at 0,0 lands indented and shrunk;
     * popMatrix restores the pose for the rows after it.
     */
    private static void drawBookOrderWrappedBodyLines(
            GuiGraphicsExtractor graphics,
            Font font,
            int anchorX,
            int startY,
            int scrollPixels,
            List<BookOrderWrappedRow> rows,
            int color) {
        int y = startY - scrollPixels;
        for (BookOrderWrappedRow row : rows) {
            FormattedCharSequence seq = row.text();
            if (AnvilEnchantOrderPlanner.BOOK_ORDER_VGAP_MARKER.contentEquals(formattedCharSequenceToPlain(seq))) {
                y += BOOK_ORDER_SUMMARY_TO_BODY_GAP;
                continue;
            }
            if (row.subline()) {
                graphics.pose().pushMatrix();
                graphics.pose().translate(anchorX + BOOK_ORDER_SUBLINE_INDENT_PX, y);
                graphics.pose().scale(BOOK_ORDER_SUBLINE_SCALE, BOOK_ORDER_SUBLINE_SCALE);
                graphics.text(font, seq, 0, 0, color, false);
                graphics.pose().popMatrix();
                y += bookOrderSublineLineStep(font);
            } else {
                graphics.text(font, seq, anchorX, y, color, false);
                y += listLineStep(font);
            }
        }
    }

    /**
     * Rebuilds renderBookOrderPanel's body geometry from the cached wrapped lines, then adds row
     * heights until reaching the row that holds contentY. Example: scroll 10 with the mouse 25
     * pixels below the body text top gives contentY 35, which is the fourth 9-pixel row (27–36).
     * Sublines and rows without books give null.
     */
    @Nullable
    private static BookOrderStepHover bookOrderHoveredStepHover(
            int mouseX,
            int mouseY,
            int pathLeft,
            int top,
            int panelW,
            int panelHeight,
            Font font) {
        if (!bookOrderPanelHasLines() || cachedWrappedBookOrderBody.isEmpty()) {
            return null;
        }
        int innerBottom = top + panelHeight - PADDING;
        int innerTop = top + PADDING + font.lineHeight + PANEL_TITLE_TO_BODY_GAP;
        int textX = innerBoxContentMinX(pathLeft);
        int bodyTextMaxXEx = innerBoxScrollableContentMaxXExclusive(pathLeft, panelW);
        int summaryH = cachedWrappedBookOrderSummary.isEmpty()
                ? 0
                : bookOrderWrappedSequencesHeightPx(font, cachedWrappedBookOrderSummary);
        int inset = 3;
        int gapAfterSummary = cachedWrappedBookOrderSummary.isEmpty() ? 0 : BOOK_ORDER_SUMMARY_TO_BODY_GAP;
        int bodyTop = innerTop + (cachedWrappedBookOrderSummary.isEmpty()
                ? 0
                : inset + summaryH + inset) + gapAfterSummary;
        int bodyTextY = bodyTop + inset;
        int bodyClipBottom = innerBottom - inset;
        if (mouseX < textX || mouseX >= bodyTextMaxXEx || mouseY < bodyTextY || mouseY >= bodyClipBottom) {
            return null;
        }
        int contentY = mouseY - bodyTextY + scrollPath;
        int acc = 0;
        for (BookOrderWrappedRow row : cachedWrappedBookOrderBody) {
            FormattedCharSequence seq = row.text();
            int rowH;
            if (AnvilEnchantOrderPlanner.BOOK_ORDER_VGAP_MARKER.contentEquals(formattedCharSequenceToPlain(seq))) {
                rowH = BOOK_ORDER_SUMMARY_TO_BODY_GAP;
            } else if (row.subline()) {
                rowH = bookOrderSublineLineStep(font);
            } else {
                rowH = listLineStep(font);
            }
            if (contentY >= acc && contentY < acc + rowH) {
                if (row.subline()) {
                    return null;
                }
                List<ItemStack> hb = row.hoverHighlightBooks();
                if (hb.isEmpty()) {
                    return null;
                }
                int rowTop = bodyTextY + acc - scrollPath;
                return new BookOrderStepHover(
                        hb,
                        rowTop,
                        rowH,
                        textX,
                        bodyTextY,
                        bodyTextMaxXEx,
                        bodyClipBottom);
            }
            acc += rowH;
        }
        return null;
    }

    /** Whether the player's inventory (plus anvil slots and cursor) holds all books a hovered step needs. */
    private static boolean inventoryCoversHighlightBooks(AnvilScreen screen, List<ItemStack> highlightBooks) {
        // Counts the books needed per enchantment signature, then subtracts the books in the three
        // anvil slots, on the cursor and in the player's inventory slots. Example: a step that
        // needs two identical books is covered by one in the anvil and one in the inventory. An
        // empty need map counts as not covered.
        Player player = Minecraft.getInstance().player;
        if (player == null) {
            return false;
        }
        Map<String, Integer> remaining = bookOrderNeedCounts(highlightBooks);
        if (remaining.isEmpty()) {
            return false;
        }
        AnvilMenu menu = screen.getMenu();
        subtractEnchantedBooksOnStack(menu.getSlot(0).getItem(), remaining);
        subtractEnchantedBooksOnStack(menu.getSlot(1).getItem(), remaining);
        subtractEnchantedBooksOnStack(menu.getSlot(2).getItem(), remaining);
        subtractEnchantedBooksOnStack(menu.getCarried(), remaining);
        Inventory inv = player.getInventory();
        for (Slot slot : menu.slots) {
            if (slot.container != inv) {
                continue;
            }
            subtractEnchantedBooksOnStack(slot.getItem(), remaining);
        }
        for (int v : remaining.values()) {
            if (v > 0) {
                return false;
            }
        }
        return true;
    }

    /** Needed count per enchanted book signature. */
    private static Map<String, Integer> bookOrderNeedCounts(List<ItemStack> highlightBooks) {
        // Skips anything that is not an enchanted book and books with no keyed enchantments;
        // counts of equal signatures are summed.
        Map<String, Integer> remaining = new HashMap<>();
        for (ItemStack b : highlightBooks) {
            if (b.isEmpty() || !b.is(Items.ENCHANTED_BOOK)) {
                continue;
            }
            String sig = enchantedBookEnchantSignature(b);
            if (!sig.isEmpty()) {
                remaining.merge(sig, b.getCount(), Integer::sum);
            }
        }
        return remaining;
    }

    /**
     * Lowers the need for this stack's signature by up to the stack's count, never below 0.
     */
    private static void subtractEnchantedBooksOnStack(ItemStack st, Map<String, Integer> remaining) {
        if (st.isEmpty() || !st.is(Items.ENCHANTED_BOOK)) {
            return;
        }
        String sig = enchantedBookEnchantSignature(st);
        int n = remaining.getOrDefault(sig, 0);
        if (n <= 0) {
            return;
        }
        int take = Math.min(st.getCount(), n);
        remaining.put(sig, n - take);
    }

    /** Highlights the inventory slots holding the books of the hovered step (anvil slots and cursor count first). */
    private static void renderBookOrderHoverSlotHighlights(
            AnvilScreen screen,
            GuiGraphicsExtractor graphics,
            int leftPos,
            int topPos,
            List<ItemStack> highlightBooks) {
        // Anvil slots and the cursor are subtracted first, so only books still needed are marked;
        // inventory slots are then marked in menu order until each need reaches 0.
        Player player = Minecraft.getInstance().player;
        if (player == null) {
            return;
        }
        Map<String, Integer> remaining = bookOrderNeedCounts(highlightBooks);
        if (remaining.isEmpty()) {
            return;
        }
        AnvilMenu menu = screen.getMenu();
        subtractEnchantedBooksOnStack(menu.getSlot(0).getItem(), remaining);
        subtractEnchantedBooksOnStack(menu.getSlot(1).getItem(), remaining);
        subtractEnchantedBooksOnStack(menu.getSlot(2).getItem(), remaining);
        subtractEnchantedBooksOnStack(menu.getCarried(), remaining);
        Inventory inv = player.getInventory();
        for (Slot slot : menu.slots) {
            if (slot.container != inv) {
                continue;
            }
            ItemStack st = slot.getItem();
            if (st.isEmpty() || !st.is(Items.ENCHANTED_BOOK)) {
                continue;
            }
            String sig = enchantedBookEnchantSignature(st);
            int n = remaining.getOrDefault(sig, 0);
            if (n <= 0) {
                continue;
            }
            int take = Math.min(st.getCount(), n);
            int sx = leftPos + slot.x;
            int sy = topPos + slot.y;
            graphics.fill(sx, sy, sx + 16, sy + 16, BOOK_ORDER_HOVER_SLOT_FILL_ARGB);
            drawBookOrderSlotEdgeGlow(graphics, sx, sy);
            remaining.put(sig, n - take);
        }
    }

    /**
     * Four one-pixel strips: the top and bottom strips span the corners, and the left and right
     * strips fill the sides between them.
     */
    private static void drawBookOrderSlotEdgeGlow(GuiGraphicsExtractor graphics, int sx, int sy) {
        int e = BOOK_ORDER_HOVER_SLOT_EDGE_ARGB;
        int o = 1;
        graphics.fill(sx - o, sy - o, sx + 16 + o, sy, e);
        graphics.fill(sx - o, sy + 16, sx + 16 + o, sy + 16 + o, e);
        graphics.fill(sx - o, sy, sx, sy + 16, e);
        graphics.fill(sx + 16, sy, sx + 16 + o, sy + 16, e);
    }

    /** Sorted {@code id=level} list joined by {@code |}; empty when the stack has no keyed enchantments. */
    private static String enchantedBookEnchantSignature(ItemStack stack) {
        // Sorting makes books with the same enchantments and levels match whatever their entry
        // order is.
        ItemEnchantments ench = EnchantmentHelper.getEnchantmentsForCrafting(stack);
        if (ench.isEmpty()) {
            return "";
        }
        List<String> parts = new ArrayList<>();
        for (var e : ench.entrySet()) {
            Holder<Enchantment> holder = e.getKey();
            holder.unwrapKey().ifPresent(k -> parts.add(k.identifier() + "=" + e.getIntValue()));
        }
        if (parts.isEmpty()) {
            return "";
        }
        Collections.sort(parts);
        return String.join("|", parts);
    }

    /**
     * Height of the summary lines: 5 pixels per gap marker and one line step per other line.
     */
    private static int bookOrderWrappedSequencesHeightPx(Font font, List<FormattedCharSequence> wrapped) {
        int step = listLineStep(font);
        int total = 0;
        for (FormattedCharSequence seq : wrapped) {
            if (AnvilEnchantOrderPlanner.BOOK_ORDER_VGAP_MARKER.contentEquals(formattedCharSequenceToPlain(seq))) {
                total += BOOK_ORDER_SUMMARY_TO_BODY_GAP;
                continue;
            }
            total += step;
        }
        return total;
    }

    /**
     * Uses the game's level translation keys, so the numerals follow the client's language.
     */
    private static Component romanLevelComponent(int level) {
        return Component.translatable("enchantment.level." + level);
    }

    private static int romanNumeralScreenWidth(Font font, int level) {
        return font.width(romanLevelComponent(level));
    }

    /**
     * Example: if I, II and III are 3, 6 and 9 pixels wide, with 2-pixel gaps the strip is 3 + 2 +
     * 6 + 2 + 9 = 22.
     */
    private static int romanStripTotalScreenWidth(Font font, int maxLevel) {
        int sum = 0;
        for (int lv = 1; lv <= maxLevel; lv++) {
            sum += romanNumeralScreenWidth(font, lv);
            if (lv < maxLevel) {
                sum += APPLICABLE_ROMAN_GAP;
            }
        }
        return sum;
    }

    /** One row per enchantment: name on the left, clickable level numerals right-aligned. */
    private static void drawApplicableEnchantList(
            GuiGraphicsExtractor graphics,
            Font font,
            int anchorX,
            int listTop,
            int listClipBottom,
            int scrollPixels,
            int drawMaxXEx,
            int lineColor,
            ItemStack tool,
            int mouseX,
            int mouseY) {
        // Draws every row and relies on the scissor to hide rows outside the clip. A row is
        // interactive when it is selectable and either already picked or compatible with the
        // current picks and the tool. Name color priority is: not interactive, curse, fully on the
        // tool, picked, default.
        int y = listTop - scrollPixels;
        int rowStep = applicableListLineStep(font);
        int curseArgb = applicableListArgbFromPreset(ConfigColorPreset.RED, DEFAULT_APPLICABLE_CURSE_RGB);
        for (int i = 0; i < cachedSelectableRows.size(); i++) {
            AnvilApplicableEnchantments.SelectableRow row = cachedSelectableRows.get(i);
            Holder<Enchantment> holder = row.holder();
            Optional<ResourceKey<Enchantment>> keyOpt = holder.unwrapKey();
            boolean on = keyOpt.map(selectedEnchantLevels::containsKey).orElse(false);
            Integer chosenLv = keyOpt.map(selectedEnchantLevels::get).orElse(null);
            boolean baseOk = row.selectable();
            boolean compatible = rowCompatibleWithSelectionAndTool(row, tool);
            boolean canInteract = baseOk && (on || compatible);
            boolean isCurse = holder.is(EnchantmentTags.CURSE);
            int onToolLv = enchantLevelOnTool(tool, holder);
            boolean rowFullyOnItem = onToolLv > 0 && row.maxPickLevel() <= onToolLv;
            int maxLv = row.displayLevel();
            int romanTotal = romanStripTotalScreenWidth(font, maxLv);
            int romanStart = drawMaxXEx - romanTotal;
            // The name gets the width left of the numerals minus the gap, and only the first
            // wrapped part is drawn, so long names are cut off.
            int nameZoneWidthPx = Math.max(1, romanStart - APPLICABLE_NAME_TO_ROMAN_GAP - anchorX);
            MutableComponent nameComp = holder.value().description().copy();
            int nameColor;
            if (!canInteract) {
                nameColor = 0xFF555555;
            } else if (isCurse) {
                nameColor = curseArgb;
            } else if (rowFullyOnItem) {
                nameColor = 0xFF555555;
            } else if (on) {
                nameColor = 0xFF55FF55;
            } else {
                nameColor = lineColor;
            }
            List<FormattedCharSequence> nameParts = font.split(nameComp, nameZoneWidthPx);
            FormattedCharSequence nameLine = nameParts.isEmpty() ? FormattedCharSequence.EMPTY : nameParts.get(0);
            graphics.text(font, nameLine, anchorX, y, nameColor, false);
            int romanBase;
            if (!canInteract) {
                romanBase = 0xFF555555;
            } else if (isCurse) {
                romanBase = curseArgb;
            } else {
                romanBase = 0xFFAAAAAA;
            }
            int xRom = romanStart;
            for (int lv = 1; lv <= maxLv; lv++) {
                // A numeral is live only above the tool's current level and up to the pick limit.
                boolean romanEnabled = lv <= row.maxPickLevel() && lv > onToolLv;
                boolean isChosen = on && chosenLv != null && chosenLv.intValue() == lv;
                int rw = romanNumeralScreenWidth(font, lv);
                // Hover also needs the mouse inside the list clip, so rows scrolled under the
                // title or footer do not highlight.
                boolean mouseInListClip = mouseY >= listTop && mouseY < listClipBottom;
                boolean overRow = mouseY >= y && mouseY < y + rowStep;
                boolean overGlyph = mouseX >= xRom && mouseX < xRom + rw;
                boolean romanHover = romanEnabled && canInteract && mouseInListClip && overRow && overGlyph;
                int col;
                if (!romanEnabled) {
                    col = 0xFF404040;
                } else if (isChosen) {
                    col = romanHover ? APPLICABLE_ROMAN_CHOSEN_HOVER_ARGB : 0xFF55FF55;
                } else if (romanHover) {
                    col = APPLICABLE_ROMAN_HOVER_ARGB;
                } else {
                    col = romanBase;
                }
                graphics.text(font, romanLevelComponent(lv), xRom, y, col, false);
                xRom += rw;
                if (lv < maxLv) {
                    xRom += APPLICABLE_ROMAN_GAP;
                }
            }
            y += rowStep;
        }
    }

    /** Draws pre-wrapped lines at normal scale; gap marker lines add a small vertical gap when enabled. */
    private static void drawWrappedLines(
            GuiGraphicsExtractor graphics,
            Font font,
            int anchorX,
            int startY,
            int scrollPixels,
            List<FormattedCharSequence> wrapped,
            int color,
            boolean applicableEnchantListSpacing,
            boolean bookOrderVGapLines) {
        // Gap markers count as gaps only when bookOrderVGapLines is set; otherwise they are drawn
        // as text.
        int y = startY - scrollPixels;
        for (int i = 0; i < wrapped.size(); i++) {
            FormattedCharSequence seq = wrapped.get(i);
            if (bookOrderVGapLines && AnvilEnchantOrderPlanner.BOOK_ORDER_VGAP_MARKER.contentEquals(formattedCharSequenceToPlain(seq))) {
                y += BOOK_ORDER_SUMMARY_TO_BODY_GAP;
            } else {
                int contentH = listLineStep(font);
                int lineStep = applicableEnchantListSpacing ? applicableListLineStep(font) : contentH;
                graphics.text(font, seq, anchorX, y, color, false);
                y += lineStep;
            }
        }
    }

    /**
     * Collects the code points and drops styling, so gap markers are recognised whatever style
     * their line has.
     */
    private static String formattedCharSequenceToPlain(FormattedCharSequence seq) {
        StringBuilder sb = new StringBuilder();
        seq.accept((index, style, codePoint) -> {
            sb.appendCodePoint(codePoint);
            return true;
        });
        return sb.toString();
    }

    /**
     * Unlike the path signature, this includes the full enchantment set and whether a player
     * exists; render rebuilds the rows whenever it changes.
     */
    private static int selectableRowsSignature(ItemStack tool, Player player, AnvilMenu anvilMenu) {
        BookPlanningMode mode = EnchantmentHelperMod.config().bookPlanningMode;
        return Objects.hash(
                mode,
                mode == BookPlanningMode.INVENTORY_BOOKS
                        ? InventoryEnchantedBooks.inventoryBooksSignature(player, anvilMenu)
                        : 0,
                tool.getItem(),
                EnchantmentHelper.getEnchantmentsForCrafting(tool),
                tool.getOrDefault(DataComponents.REPAIR_COST, 0),
                tool.getDamageValue(),
                tool.has(DataComponents.CUSTOM_NAME),
                player != null);
    }

    private static int countWrappedLines(Font font, List<Component> lines, int maxWidth) {
        int n = 0;
        for (Component line : lines) {
            n += font.split(line, maxWidth).size();
        }
        return n;
    }

    private static List<FormattedCharSequence> wrapLines(Font font, List<Component> lines, int maxWidth) {
        List<FormattedCharSequence> out = new ArrayList<>();
        for (Component line : lines) {
            out.addAll(font.split(line, maxWidth));
        }
        return out;
    }

    /**
     * True for hint lines as well as for plans.
     */
    private static boolean bookOrderPanelHasLines() {
        return !cachedBookOrderSummary.isEmpty() || !cachedBookOrderBody.isEmpty();
    }

    /**
     * Path board shows a real anvil plan only when the body contains executable steps (e.g. {@code "1. …"}).
     * Pick-hint / Generate-hint / errors use a single line without an {@code N. } prefix.
     */
    private static boolean bookOrderPanelShowsExecutablePlan(
            List<AnvilEnchantOrderPlanner.BookOrderScrollLine> body) {
        // Example: a line such as "12. Combine" passes (digits, dot, space), while a hint line or
        // a bare "12." does not. Sublines are ignored.
        if (body.isEmpty()) {
            return false;
        }
        for (var row : body) {
            if (row.subline()) {
                continue;
            }
            String t = row.line().getString();
            int i = 0;
            while (i < t.length() && Character.isDigit(t.charAt(i))) {
                i++;
            }
            if (i > 0 && i + 1 < t.length() && t.charAt(i) == '.' && t.charAt(i + 1) == ' ') {
                return true;
            }
        }
        return false;
    }

    /** Clicking a plan step moves its tool / books from the inventory into the anvil slots. */
    private static boolean tryBookOrderStepAutoFill(
            AnvilScreen screen,
            int leftPos,
            int topPos,
            int imageWidth,
            int imageHeight,
            double mouseX,
            double mouseY) {
        // Needs the option on, visible panels, a generated plan with numbered steps, a player and
        // an empty cursor. A hovered step with one book is an apply step (tool to slot 0, book to
        // slot 1), and one with two books is a merge into slots 0 and 1. Misses return false;
        // blocked steps play the refusal sound and consume the click.
        if (!EnchantmentHelperMod.config().bookOrderClickFillAnvilSlots) {
            return false;
        }
        if (!EnchantmentHelperMod.config().showAnvilSidePanels) {
            return false;
        }
        if (pathPanelContentMode != PathPanelContentMode.GENERATED_PLAN
                || !bookOrderPanelShowsExecutablePlan(cachedBookOrderBody)) {
            return false;
        }
        Player player = Minecraft.getInstance().player;
        if (player == null) {
            return false;
        }
        AnvilMenu menu = screen.getMenu();
        // The moves work by picking up and placing with the cursor, and each move helper returns
        // false when the cursor is not empty.
        if (!menu.getCarried().isEmpty()) {
            return false;
        }
        int panelW = sidePanelWidthPx(imageWidth, leftPos);
        int pathLeft = leftPos + imageWidth + GAP;
        Font font = Minecraft.getInstance().font;
        BookOrderStepHover hover = bookOrderHoveredStepHover(
                (int) Math.floor(mouseX),
                (int) Math.floor(mouseY),
                pathLeft,
                topPos,
                panelW,
                imageHeight,
                font);
        if (hover == null) {
            return false;
        }
        List<ItemStack> books = hover.books();
        if (books.isEmpty()) {
            return false;
        }
        if (!inventoryCoversHighlightBooks(screen, books)) {
            player.playSound(SoundEvents.VILLAGER_NO, 0.35f, 1.2f);
            return true;
        }
        // An item waiting in the result slot blocks filling.
        if (!menu.getSlot(2).getItem().isEmpty()) {
            player.playSound(SoundEvents.VILLAGER_NO, 0.35f, 1.2f);
            return true;
        }
        if (books.size() == 1) {
            return fillApplyStepFromBookOrder(menu, player, books.getFirst());
        }
        if (books.size() == 2) {
            return fillMergeStepFromBookOrder(menu, player, books.get(0), books.get(1));
        }
        // Steps with more than two books are not filled.
        return false;
    }

    private static void playBookOrderFillClick(Player player) {
        player.playSound(SoundEvents.UI_BUTTON_CLICK.value(), 0.25f, 1.15f);
    }

    private static boolean fillMergeStepFromBookOrder(
            AnvilMenu menu, Player player, ItemStack leftBook, ItemStack rightBook) {
        String sigL = enchantedBookEnchantSignature(leftBook);
        String sigR = enchantedBookEnchantSignature(rightBook);
        if (sigL.isEmpty() || sigR.isEmpty()) {
            return false;
        }
        // A slot that already holds the right book is kept; any other content refuses the fill.
        if (!anvilBookSlotEmptyOrMatchingBook(menu, 0, sigL)
                || !anvilBookSlotEmptyOrMatchingBook(menu, 1, sigR)) {
            player.playSound(SoundEvents.VILLAGER_NO, 0.35f, 1.2f);
            return true;
        }
        // Both sources are allocated together, so one single-book slot is not used twice. Only
        // the books of still-empty slots need a source.
        List<ItemStack> wanted = new ArrayList<>(2);
        if (menu.getSlot(0).getItem().isEmpty()) {
            wanted.add(leftBook);
        }
        if (menu.getSlot(1).getItem().isEmpty()) {
            wanted.add(rightBook);
        }
        Optional<List<Integer>> src = allocateOrderedBookMenuSlots(menu, player, wanted);
        if (src.isEmpty()) {
            player.playSound(SoundEvents.VILLAGER_NO, 0.35f, 1.2f);
            return true;
        }
        List<Integer> slots = src.get();
        // Example: when both slots are empty there are two sources, the first for the left book
        // and the last for the right. When slot 0 is already filled, only one source exists and
        // getLast gives it to the right book.
        int fromLeft = slots.isEmpty() ? -1 : slots.getFirst();
        int fromRight = slots.isEmpty() ? -1 : slots.getLast();
        if (menu.getSlot(0).getItem().isEmpty()) {
            if (!moveOneEnchantedBook(menu, player, fromLeft, 0)) {
                player.playSound(SoundEvents.VILLAGER_NO, 0.35f, 1.2f);
                return true;
            }
        }
        if (menu.getSlot(1).getItem().isEmpty()) {
            if (!moveOneEnchantedBook(menu, player, fromRight, 1)) {
                player.playSound(SoundEvents.VILLAGER_NO, 0.35f, 1.2f);
                return true;
            }
        }
        playBookOrderFillClick(player);
        return true;
    }

    /** Picks one inventory slot per book in order, preferring single-book slots, then the smallest stacks. */
    private static Optional<List<Integer>> allocateOrderedBookMenuSlots(
            AnvilMenu menu, Player player, List<ItemStack> orderedBooks) {
        // Tracks the remaining count per inventory slot, so a slot is not used more times than it
        // has books. Example: when one book is needed and slots hold 1, 3 and 5 of it, the single
        // book scores 0 and is taken; with only 3 and 5, the 3-stack wins. Empty when any book has
        // no source.
        Inventory inv = player.getInventory();
        Map<Integer, Integer> remainingInSlot = new HashMap<>();
        for (int i = 0; i < menu.slots.size(); i++) {
            Slot sl = menu.getSlot(i);
            if (sl.container != inv) {
                continue;
            }
            ItemStack st = sl.getItem();
            if (st.isEmpty() || !st.is(Items.ENCHANTED_BOOK)) {
                continue;
            }
            String sig = enchantedBookEnchantSignature(st);
            if (!sig.isEmpty()) {
                remainingInSlot.put(i, st.getCount());
            }
        }
        List<Integer> picked = new ArrayList<>(orderedBooks.size());
        for (ItemStack book : orderedBooks) {
            String need = enchantedBookEnchantSignature(book);
            if (need.isEmpty()) {
                return Optional.empty();
            }
            int choice = -1;
            int bestScore = Integer.MAX_VALUE;
            for (Map.Entry<Integer, Integer> e : remainingInSlot.entrySet()) {
                int idx = e.getKey();
                int cnt = e.getValue();
                if (cnt <= 0) {
                    continue;
                }
                ItemStack st = menu.getSlot(idx).getItem();
                if (!need.equals(enchantedBookEnchantSignature(st))) {
                    continue;
                }
                int score = (cnt == 1) ? 0 : cnt;
                if (score < bestScore) {
                    bestScore = score;
                    choice = idx;
                }
            }
            if (choice < 0) {
                return Optional.empty();
            }
            remainingInSlot.merge(choice, -1, Integer::sum);
            picked.add(choice);
        }
        return Optional.of(picked);
    }

    /**
     * When slot 0 is empty, the anchor tool is found in the inventory and moved whole; then, when
     * slot 1 is empty, one copy of the book is moved. The tool moves first, so a later book
     * failure leaves the tool in the anvil.
     */
    private static boolean fillApplyStepFromBookOrder(AnvilMenu menu, Player player, ItemStack book) {
        String sigB = enchantedBookEnchantSignature(book);
        if (sigB.isEmpty()) {
            return false;
        }
        if (!anvilBookSlotEmptyOrMatchingBook(menu, 1, sigB)) {
            player.playSound(SoundEvents.VILLAGER_NO, 0.35f, 1.2f);
            return true;
        }
        if (menu.getSlot(0).getItem().isEmpty()) {
            ItemStack tool = panelAnchorItem.isEmpty() ? ItemStack.EMPTY : panelAnchorItem;
            if (tool.isEmpty() || tool.is(Items.ENCHANTED_BOOK)) {
                player.playSound(SoundEvents.VILLAGER_NO, 0.35f, 1.2f);
                return true;
            }
            OptionalInt toolSlot = findInventoryToolSlot(menu, player, tool);
            if (toolSlot.isEmpty()) {
                player.playSound(SoundEvents.VILLAGER_NO, 0.35f, 1.2f);
                return true;
            }
            if (!moveWholeStackToSlot(menu, player, toolSlot.getAsInt(), 0)) {
                player.playSound(SoundEvents.VILLAGER_NO, 0.35f, 1.2f);
                return true;
            }
        }
        if (menu.getSlot(1).getItem().isEmpty()) {
            Optional<List<Integer>> bookSlots = allocateOrderedBookMenuSlots(menu, player, List.of(book));
            if (bookSlots.isEmpty()) {
                player.playSound(SoundEvents.VILLAGER_NO, 0.35f, 1.2f);
                return true;
            }
            int bookSlot = bookSlots.get().getFirst();
            if (!moveOneEnchantedBook(menu, player, bookSlot, 1)) {
                player.playSound(SoundEvents.VILLAGER_NO, 0.35f, 1.2f);
                return true;
            }
        }
        playBookOrderFillClick(player);
        return true;
    }

    /**
     * Passes when the slot is empty or already holds the wanted book; a different book or a
     * non-book fails.
     */
    private static boolean anvilBookSlotEmptyOrMatchingBook(AnvilMenu menu, int slotIndex, String needSig) {
        ItemStack st = menu.getSlot(slotIndex).getItem();
        if (st.isEmpty()) {
            return true;
        }
        if (!st.is(Items.ENCHANTED_BOOK)) {
            return false;
        }
        return needSig.equals(enchantedBookEnchantSignature(st));
    }

    /** First inventory slot with an exact match of the tool, else the first with the same item. */
    private static OptionalInt findInventoryToolSlot(AnvilMenu menu, Player player, ItemStack template) {
        // Enchanted books are never taken as the tool.
        Inventory inv = player.getInventory();
        for (int i = 0; i < menu.slots.size(); i++) {
            Slot sl = menu.getSlot(i);
            if (sl.container != inv) {
                continue;
            }
            ItemStack st = sl.getItem();
            if (st.isEmpty() || st.is(Items.ENCHANTED_BOOK)) {
                continue;
            }
            if (ItemStack.isSameItemSameComponents(template, st)) {
                return OptionalInt.of(i);
            }
        }
        for (int i = 0; i < menu.slots.size(); i++) {
            Slot sl = menu.getSlot(i);
            if (sl.container != inv) {
                continue;
            }
            ItemStack st = sl.getItem();
            if (st.isEmpty() || st.is(Items.ENCHANTED_BOOK)) {
                continue;
            }
            if (ItemStack.isSameItem(template, st)) {
                return OptionalInt.of(i);
            }
        }
        return OptionalInt.empty();
    }

    /**
     * Uses two left clicks through the game mode: pick up the source stack, then place it in the
     * target. If anything stays on the cursor, a third click puts it back on the source and the
     * move counts as failed. Refuses when the target is filled or the cursor holds anything.
     */
    private static boolean moveWholeStackToSlot(AnvilMenu menu, Player player, int fromMenuIndex, int toMenuIndex) {
        Minecraft mc = Minecraft.getInstance();
        MultiPlayerGameMode gm = mc.gameMode;
        if (gm == null) {
            return false;
        }
        if (!menu.getSlot(toMenuIndex).getItem().isEmpty()) {
            return false;
        }
        if (!menu.getCarried().isEmpty()) {
            return false;
        }
        gm.handleContainerInput(menu.containerId, fromMenuIndex, 0, ContainerInput.PICKUP, player);
        if (menu.getCarried().isEmpty()) {
            return false;
        }
        gm.handleContainerInput(menu.containerId, toMenuIndex, 0, ContainerInput.PICKUP, player);
        if (!menu.getCarried().isEmpty()) {
            gm.handleContainerInput(menu.containerId, fromMenuIndex, 0, ContainerInput.PICKUP, player);
            return false;
        }
        return !menu.getSlot(toMenuIndex).getItem().isEmpty();
    }

    /** Vanilla: count 1 => left click; count >= 2 => left click on source then right click on destination for one copy. */
    private static boolean moveOneEnchantedBook(AnvilMenu menu, Player player, int fromMenuIndex, int toMenuIndex) {
        Minecraft mc = Minecraft.getInstance();
        MultiPlayerGameMode gm = mc.gameMode;
        if (gm == null) {
            return false;
        }
        if (!menu.getCarried().isEmpty()) {
            return false;
        }
        gm.handleContainerInput(menu.containerId, fromMenuIndex, 0, ContainerInput.PICKUP, player);
        if (menu.getCarried().isEmpty()) {
            return false;
        }
        // A right click places a single item from the held stack and a left click places all of
        // it, so a lone book goes with a left click.
        int button = menu.getCarried().getCount() == 1 ? 0 : 1;
        gm.handleContainerInput(menu.containerId, toMenuIndex, button, ContainerInput.PICKUP, player);
        // Anything still on the cursor, such as the rest of a larger stack, is clicked back onto
        // the source slot.
        if (!menu.getCarried().isEmpty()) {
            gm.handleContainerInput(menu.containerId, fromMenuIndex, 0, ContainerInput.PICKUP, player);
        }
        ItemStack placed = menu.getSlot(toMenuIndex).getItem();
        return !placed.isEmpty() && placed.is(Items.ENCHANTED_BOOK);
    }

}
