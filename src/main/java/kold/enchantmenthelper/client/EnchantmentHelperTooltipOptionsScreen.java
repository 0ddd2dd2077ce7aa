/*
 * Tooltip page of the settings menu. addRows places a section of four on/off toggles in two rows
 * and a section of two text fields for the tooltip line templates, each bound directly to a field
 * of the shared config. It returns the y below them so the base screen can size its scrolling.
 */
package kold.enchantmenthelper.client;

import kold.enchantmenthelper.config.EnchantmentHelperConfig;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class EnchantmentHelperTooltipOptionsScreen extends EnchantmentHelperSubOptionsScreen {

	public EnchantmentHelperTooltipOptionsScreen(Screen gameParent) {
		super(Component.translatable("enchantmenthelper.settings.tooltip_options_title"), gameParent);
	}

	@Override
	protected int addRows(int gl, int gw, int cw, int rx, int y) {
		final EnchantmentHelperConfig c = cfg();

		y = sectionHeader(gl, y, gw, "enchantmenthelper.settings.section.tooltip_display");
		addRenderableWidget(toggle(gl, y, cw, "enchantmenthelper.settings.only_in_anvil",
			() -> c.onlyInAnvilScreen, v -> c.onlyInAnvilScreen = v));
		addRenderableWidget(toggle(rx, y, cw, "enchantmenthelper.settings.tooltips_on_books",
			() -> c.showTooltipsOnBooks, v -> c.showTooltipsOnBooks = v));
		y += ROW_STEP;
		addRenderableWidget(toggle(gl, y, cw, "enchantmenthelper.settings.show_work_penalty_line",
			() -> c.showAnvilUsesLine, v -> c.showAnvilUsesLine = v));
		addRenderableWidget(toggle(rx, y, cw, "enchantmenthelper.settings.show_repair_cost_line",
			() -> c.showRepairCostLine, v -> c.showRepairCostLine = v));
		y += ROW_STEP;

		y = sectionHeader(gl, y, gw, "enchantmenthelper.settings.section.tooltip_templates");
		// Each text field shows the current template and writes back on every keystroke; the base
		// screen's Save or Escape decides whether the edit is kept.
		addRenderableWidget(labeledEdit(gl, y, cw, "enchantmenthelper.settings.work_penalty_template",
			c.anvilUsesLineText, s -> c.anvilUsesLineText = s));
		addRenderableWidget(labeledEdit(rx, y, cw, "enchantmenthelper.settings.repair_cost_template",
			c.repairCostLineText, s -> c.repairCostLineText = s));
		y += ROW_STEP;
		return y;
	}
}
