/*
 * Client entry point that loads the stored per-item enchant preferences, registers key bindings,
 * then hooks item tooltips so eligible items gain up to two configurable lines: the work penalty
 * and the raw repair cost. Each tooltip pass reads the shared config fresh, so toggling options
 * takes effect without registering the callback again.
 */
package kold.enchantmenthelper;

import kold.enchantmenthelper.client.AnvilPreferredEnchantsStorage;
import kold.enchantmenthelper.client.EnchantOrderCostModel;
import kold.enchantmenthelper.client.EnchantmentHelperKeybinds;
import kold.enchantmenthelper.config.EnchantmentHelperConfig;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AnvilScreen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

public class EnchantmentHelperClient implements ClientModInitializer {
	@Override
	public void onInitializeClient() {
		AnvilPreferredEnchantsStorage.load();
		EnchantmentHelperKeybinds.register();

		ItemTooltipCallback.EVENT.register((stack, context, tooltipType, lines) -> {
			EnchantmentHelperConfig config = EnchantmentHelperMod.config();

			boolean enchantedBook = stack.is(Items.ENCHANTED_BOOK);
			// Enchanted books pass this check whether or not they can store enchantments; any
			// other item must be able to hold enchantments to get lines.
			if (!enchantedBook && !EnchantmentHelper.canStoreEnchantments(stack)) {
				return;
			}
			if (enchantedBook && !config.showTooltipsOnBooks) {
				return;
			}
			if (!config.showAnvilUsesLine && !config.showRepairCostLine) {
				return;
			}
			// With onlyInAnvilScreen set, lines appear only while the currently open screen is an
			// anvil screen.
			if (config.onlyInAnvilScreen
				&& !(Minecraft.getInstance().gui.screen() instanceof AnvilScreen)) {
				return;
			}

			// The work penalty comes from the cost model, while the repair cost is the raw
			// component, which defaults to 0 when absent; each line is added only for a positive
			// value, so a never-worked item shows nothing.
			int workPenalty = EnchantOrderCostModel.workPenaltyW(stack);
			int repairCost = stack.getOrDefault(DataComponents.REPAIR_COST, 0);

			if (config.showAnvilUsesLine && workPenalty > 0) {
				// Only the literal placeholder {WorkPenalty} is substituted, e.g. a template
				// "Uses: {WorkPenalty}" with penalty 3 gives "Uses: 3".
				String t = config.anvilUsesLineText.replace("{WorkPenalty}", String.valueOf(workPenalty));
				lines.add(Component.literal(t));
			}

			if (config.showRepairCostLine && repairCost > 0) {
				String t = config.repairCostLineText.replace("{RepairCost}", String.valueOf(repairCost));
				lines.add(Component.literal(t));
			}
		});
	}
}
