package kold.enchantmenthelper.client;

import net.minecraft.core.Holder;
import net.minecraft.world.item.enchantment.Enchantment;

/**
 * One enchantment on the plan: holder plus level.
 *
 * @param holder      registry Holder for the enchantment
 * @param level       planned enchantment level
 */
public record PlannedEnchant(Holder<Enchantment> holder, int level) {
}
