/*
 * Builds the anvil page of the settings menu. The inherited sub-options screen calls addRows with
 * the grid geometry, and each widget added here reads and writes a field of the shared config
 * object directly, so an edit takes effect at once and stays until the base screen saves or
 * reloads the config. Rows run top to bottom in three titled sections. Most rows hold two toggles
 * side by side, while the planning-mode button and the autofill hint each span the full width. The
 * returned y tells the base screen how tall the content is.
 */
package kold.enchantmenthelper.client;

import java.util.Locale;

import kold.enchantmenthelper.config.BookPlanningMode;
import kold.enchantmenthelper.config.EnchantmentHelperConfig;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class EnchantmentHelperAnvilOptionsScreen extends EnchantmentHelperSubOptionsScreen {

	/**
	 * Nests the translated mode name inside the row label. The enum constant name is lower-cased
	 * with the root locale so the key is the same under any system locale.
	 */
	private static MutableComponent bookPlanningRowMessage(BookPlanningMode mode) {
		return Component.translatable(
			"enchantmenthelper.settings.book_planning_mode",
			Component.translatable("enchantmenthelper.config.enum.book_planning_mode." + mode.name().toLowerCase(Locale.ROOT)));
	}

	private static Button bookPlanningCycleButton(int gl, int y, int gw, EnchantmentHelperConfig c) {
		return Button
			.builder(bookPlanningRowMessage(c.bookPlanningMode), btn -> {
				BookPlanningMode[] v = BookPlanningMode.values();
				// Steps to the next constant in declaration order and wraps from the last back to
				// the first; with three modes, ordinal 2 becomes (2 + 1) % 3 = 0.
				c.bookPlanningMode = v[(c.bookPlanningMode.ordinal() + 1) % v.length];
				btn.setMessage(bookPlanningRowMessage(c.bookPlanningMode));
			})
			.bounds(gl, y, gw, BUTTON_H)
			.tooltip(Tooltip.create(Component.translatable("enchantmenthelper.settings.book_planning_mode_tooltip")))
			.build();
	}

	public EnchantmentHelperAnvilOptionsScreen(Screen gameParent) {
		super(Component.translatable("enchantmenthelper.settings.anvil_options_title"), gameParent);
	}

	@Override
	protected int addRows(int gl, int gw, int cw, int rx, int y) {

		// A single config reference is captured by all the getter and setter lambdas below.
		final EnchantmentHelperConfig c = cfg();

		y = sectionHeader(gl, y, gw, "enchantmenthelper.settings.section.layout");
		addRenderableWidget(toggle(gl, y, cw, "enchantmenthelper.settings.side_panels",
			() -> c.showAnvilSidePanels, v -> c.showAnvilSidePanels = v));
		addRenderableWidget(toggle(rx, y, cw, "enchantmenthelper.settings.book_order_total_levels",
			() -> c.showBookOrderTotalLevels, v -> c.showBookOrderTotalLevels = v));
		y += ROW_STEP;

		y = sectionHeader(gl, y, gw, "enchantmenthelper.settings.section.book_order_lines");
		// The cycle button spans the whole grid width, so it needs a row of its own before y
		// advances.
		addRenderableWidget(bookPlanningCycleButton(gl, y, gw, c));
		y += ROW_STEP;
		addRenderableWidget(toggle(gl, y, cw, "enchantmenthelper.settings.log_anvil_combines",
			() -> c.logAnvilCombines, v -> c.logAnvilCombines = v));
		addRenderableWidget(toggle(rx, y, cw, "enchantmenthelper.settings.book_order_xp",
			() -> c.showBookOrderXpUsage, v -> c.showBookOrderXpUsage = v));
		y += ROW_STEP;
		addRenderableWidget(toggle(gl, y, cw, "enchantmenthelper.settings.highlight_book_order_books",
			() -> c.highlightBookOrderInventoryBooks, v -> c.highlightBookOrderInventoryBooks = v));
		addRenderableWidget(toggle(rx, y, cw, "enchantmenthelper.settings.book_order_work",
			() -> c.showBookOrderFinalWorkPenalty, v -> c.showBookOrderFinalWorkPenalty = v));
		y += ROW_STEP;
		// The hint label gets the grid width less the info button and one column gap. With gw =
		// 260 the label is 228 wide and the button starts at gl + 232, flush with the right edge.
		int infoW = 28;
		StringWidget autofillHint = new StringWidget(gl, y, gw - infoW - COL_GAP, BUTTON_H,
			Component.translatable("enchantmenthelper.settings.book_order_autofill_where_label"), font);
		autofillHint.setMaxWidth(gw - infoW - COL_GAP);
		addRenderableWidget(autofillHint);
		addRenderableWidget(
			Button.builder(Component.literal("(i)"), b -> {
				// Only shows its tooltip. Clicking does nothing.
				})
				.bounds(gl + gw - infoW, y, infoW, BUTTON_H)
				.tooltip(Tooltip.create(Component.translatable(
					"enchantmenthelper.settings.book_order_autofill_where_tooltip")))
				.build());
		y += ROW_STEP;

		y = sectionHeader(gl, y, gw, "enchantmenthelper.settings.section.colors_path");
		y = colorPair(gl, rx, y, cw,
			"enchantmenthelper.settings.color_short.book_merge",
			"enchantmenthelper.settings.color_book_merge_tooltip",
			p -> c.anvilPathBookMergeColor = p,
			() -> c.anvilPathBookMergeColor,
			"enchantmenthelper.settings.color_short.item_apply",
			"enchantmenthelper.settings.color_item_apply_tooltip",
			p -> c.anvilPathItemApplyColor = p,
			() -> c.anvilPathItemApplyColor);
		return y;
	}

}
