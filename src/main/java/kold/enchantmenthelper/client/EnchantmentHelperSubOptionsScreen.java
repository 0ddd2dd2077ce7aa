/*
 * Base for the scrollable settings pages: a subclass only supplies addRows. init builds a title
 * header and a Save footer, computes a centred two-column grid, and has the subclass place its
 * rows starting below the header, shifted up by the scroll offset. Scrolling changes scrollOffset
 * and rebuilds all widgets rather than moving them, so each init recomputes positions, visibility
 * and the scroll limit. Save writes the shared config and returns to a new root screen; Escape or
 * any other removal reloads the config, dropping edits.
 */
package kold.enchantmenthelper.client;

import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import kold.enchantmenthelper.EnchantmentHelperMod;
import kold.enchantmenthelper.config.ConfigColorPreset;
import kold.enchantmenthelper.config.EnchantmentHelperConfig;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.layouts.HeaderAndFooterLayout;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.util.Mth;

abstract class EnchantmentHelperSubOptionsScreen extends Screen {
	static final int ROW_STEP = 24;
	static final int BUTTON_H = 20;
	static final int COL_GAP = 4;
	static final int MAX_GRID_WIDTH = 560;
	private static final int CONTENT_GAP_BELOW_HEADER = 10;
	static final int SECTION_LABEL_H = 14;

	private final Screen gameParent;
	private HeaderAndFooterLayout layout;

	/**
	 * Pixels the rows are shifted up, kept between 0 and maxScroll; maxScroll is 0 when all rows
	 * fit.
	 */
	private int scrollOffset;
	private int maxScroll;
	/**
	 * True once Save or Escape has decided the outcome, so removed() does not reload on top of it.
	 */
	private boolean closeHandled;

	protected EnchantmentHelperSubOptionsScreen(Component title, Screen gameParent) {
		super(title);
		this.gameParent = gameParent;
	}

	protected final Screen gameParent() {
		return gameParent;
	}

	protected final EnchantmentHelperConfig cfg() {
		return EnchantmentHelperMod.config();
	}

	/**
	 * The grid is at most 560 wide with a 20 px margin on each side. For example, width 300 gives
	 * a grid 260 wide with its left edge at 20, columns (260 - 4) / 2 = 128 wide, and the right
	 * column at 20 + 128 + 4 = 152.
	 */
	protected final int gridWidth() {
		return Math.min(MAX_GRID_WIDTH, width - 40);
	}

	protected final int gridLeft() {
		return width / 2 - gridWidth() / 2;
	}

	protected final int colWidth() {
		return (gridWidth() - COL_GAP) / 2;
	}

	protected final int rightColX() {
		return gridLeft() + colWidth() + COL_GAP;
	}

	private int gridTop() {
		return layout.getHeaderHeight() + CONTENT_GAP_BELOW_HEADER;
	}

	private int contentAvailHeight() {
		// Vertical space between the grid top and the footer, less a 4 px margin; scrolling is
		// needed once the rows are taller than this.
		return height - gridTop() - layout.getFooterHeight() - 4;
	}

	protected static Component onOff(boolean v) {
		return Component.translatable(v ? "enchantmenthelper.settings.on" : "enchantmenthelper.settings.off");
	}

	protected final Button toggle(int x, int y, int w, String labelKey, BooleanSupplier get, Consumer<Boolean> set) {
		return Button
			.builder(Component.translatable(labelKey, onOff(get.getAsBoolean())), b -> {
				// Flips whatever the getter returns now, then relabels from the getter again, so
				// the label follows the stored value.
				set.accept(!get.getAsBoolean());
				b.setMessage(Component.translatable(labelKey, onOff(get.getAsBoolean())));
			})
			.bounds(x, y, w, BUTTON_H)
			.build();
	}

	protected static Component colorRowMessage(String shortLabelKey, ConfigColorPreset p) {
		// The preset name is tinted in the preset's own colour, so the button previews it.
		MutableComponent preset = Component.translatable("enchantmenthelper.settings.color_preset." + p.name().toLowerCase(Locale.ROOT))
			.withStyle(Style.EMPTY.withColor(TextColor.fromRgb(p.getRgb())));
		return Component.translatable(
			"enchantmenthelper.settings.color_row_format",
			Component.translatable(shortLabelKey),
			preset);
	}

	/** Full-width section title; returns the y position below the header strip. */
	protected final int sectionHeader(int gl, int y, int gw, String translationKey) {
		Component label = Component.translatable(translationKey).withStyle(ChatFormatting.GRAY);
		StringWidget w = new StringWidget(gl, y, gw, SECTION_LABEL_H, label, font);
		w.setMaxWidth(gw);
		addRenderableWidget(w);
		// Adds the 14 px label plus a 2 px gap, so each header advances y by 16.
		return y + SECTION_LABEL_H + 2;
	}

	protected final int colorPair(
		int leftX,
		int rightX,
		int y,
		int colW,
		String shortLabelLeft,
		String tooltipLeft,
		Consumer<ConfigColorPreset> applyLeft,
		Supplier<ConfigColorPreset> getLeft,
		String shortLabelRight,
		String tooltipRight,
		Consumer<ConfigColorPreset> applyRight,
		Supplier<ConfigColorPreset> getRight)
	{
		Button b1 = Button
			.builder(colorRowMessage(shortLabelLeft, getLeft.get()), btn -> {
				ConfigColorPreset[] v = ConfigColorPreset.values();
				// Moves to the next preset in declaration order, wrapping from the last to the
				// first.
				applyLeft.accept(v[(getLeft.get().ordinal() + 1) % v.length]);
				btn.setMessage(colorRowMessage(shortLabelLeft, getLeft.get()));
			})
			.bounds(leftX, y, colW, BUTTON_H)
			.tooltip(Tooltip.create(Component.translatable(tooltipLeft)))
			.build();
		Button b2 = Button
			.builder(colorRowMessage(shortLabelRight, getRight.get()), btn -> {
				ConfigColorPreset[] v = ConfigColorPreset.values();
				applyRight.accept(v[(getRight.get().ordinal() + 1) % v.length]);
				btn.setMessage(colorRowMessage(shortLabelRight, getRight.get()));
			})
			.bounds(rightX, y, colW, BUTTON_H)
			.tooltip(Tooltip.create(Component.translatable(tooltipRight)))
			.build();
		addRenderableWidget(b1);
		addRenderableWidget(b2);
		return y + ROW_STEP;
	}

	protected final EditBox labeledEdit(int x, int y, int w, String labelKey, String initial, Consumer<String> apply) {
		EditBox box = new EditBox(font, x, y, w, BUTTON_H, Component.translatable(labelKey));
		box.setMaxLength(256);
		// The value is set before the responder is attached, so the initial text is not written
		// back. After that, each edit is stored in the config as it is typed.
		box.setValue(initial);
		box.setResponder(apply);
		box.setTooltip(Tooltip.create(Component.translatable(labelKey)));
		return box;
	}

	/** Start at {@code y} within the grid; return y after last row. */
	protected abstract int addRows(int gl, int gw, int cw, int rx, int y);

	protected void returnToRoot() {
		EnchantmentHelperMod.saveConfig();
		closeHandled = true;
		// A new root screen is built here because the sub-screen was opened with the game screen,
		// not the root, as its parent.
		Minecraft.getInstance().setScreenAndShow(new EnchantmentHelperRootScreen(gameParent));
	}

	@Override
	public void removed() {
		if (!closeHandled) {
			EnchantmentHelperMod.loadConfig();
		}
		super.removed();
	}

	@Override
	public boolean shouldCloseOnEsc() {
		return false;
	}

	@Override
	protected void init() {
		super.init();
		layout = new HeaderAndFooterLayout(this);
		layout.addTitleHeader(title, font);

		layout.addToFooter(
			Button.builder(Component.translatable("enchantmenthelper.settings.save"), b -> returnToRoot())
				.width(200)
				.build());

		layout.visitWidgets(this::addRenderableWidget);
		layout.arrangeElements();

		int gl = gridLeft();
		int gw = gridWidth();
		int cw = colWidth();
		int rx = rightColX();
		int y = gridTop() - scrollOffset;
		// Only the header and footer widgets exist at this point, so the widgets added after this
		// index are exactly the scrolled rows.
		int firstRow = children().size();
		y = addRows(gl, gw, cw, rx, y);
		// Rows reaching into the header or the footer are hidden, so they neither draw over them
		// nor sit over the Save button, which is added first and would take their clicks.
		for (GuiEventListener row : children().subList(firstRow, children().size())) {
			if (row instanceof AbstractWidget w) {
				// A row counts as inside only when it lies fully between the header and the
				// footer, so a partly covered row is hidden entirely.
				w.visible = w.getY() >= layout.getHeaderHeight() && w.getY() + w.getHeight() <= height - layout.getFooterHeight();
			}
		}

		// Content height does not depend on the offset. For example, the tooltip page's rows add
		// up to 104 px, so with 80 px available maxScroll is 24.
		int totalContentHeight = y - (gridTop() - scrollOffset);
		maxScroll = Math.max(0, totalContentHeight - contentAvailHeight());
		// After a resize the offset can lie past the new maxScroll; the rows are then built again at
		// the clamped offset.
		int clamped = Mth.clamp(scrollOffset, 0, maxScroll);
		if (clamped != scrollOffset) {
			scrollOffset = clamped;
			rebuildWidgets();
		}
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		if (super.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) {
			return true;
		}
		int gl = gridLeft();
		int gw = gridWidth();
		if (maxScroll > 0
			&& mouseY >= gridTop()
			&& mouseY < height - layout.getFooterHeight()
			&& mouseX >= gl
			&& mouseX < gl + gw)
		{
			int prev = scrollOffset;
			// One wheel notch moves 20 px. A positive scrollY (wheel up) lowers the offset toward
			// 0, and the result is clamped; for example, offset 10 with one notch up gives 0.
			scrollOffset = Mth.clamp(scrollOffset - (int) Math.round(20.0 * scrollY), 0, maxScroll);
			if (scrollOffset != prev) {
				rebuildWidgets();
			}
			// Wheel events inside the grid are consumed even when clamping left the offset
			// unchanged.
			return true;
		}
		return false;
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		super.extractRenderState(graphics, mouseX, mouseY, partialTick);
		if (maxScroll > 0) {
			// The hint appears only when there is something to scroll, drawn 14 px above the
			// footer.
			graphics.centeredText(
				font,
				Component.translatable("enchantmenthelper.settings.scroll_hint"),
				width / 2,
				height - layout.getFooterHeight() - 14,
				0xFFA0A0A0);
		}
	}

	@Override
	public boolean keyPressed(KeyEvent input) {
		if (input.isEscape()) {
			// Escape discards edits by reloading the config before going back to a fresh root
			// screen.
			EnchantmentHelperMod.loadConfig();
			closeHandled = true;
			Minecraft.getInstance().setScreenAndShow(new EnchantmentHelperRootScreen(gameParent));
			return true;
		}
		return super.keyPressed(input);
	}
}
