package kold.enchantmenthelper.client;

import net.minecraft.core.Holder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/**
 * Enchanted books the planner assumes it can get: one enchantment each, never used at an anvil.
 */
public final class HypotheticalEnchantedBook {
    private HypotheticalEnchantedBook() {
    }

    /**
     * A new single enchanted book holding exactly this holder at this level, with no prior work.
     * Callers pass a level already within 1 and the max level. Safe on any thread.
     */
    static ItemStack singleEnchant(Holder<Enchantment> enchantment, int level) {
        ItemStack book = new ItemStack(Items.ENCHANTED_BOOK);
        ItemEnchantments.Mutable stored = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        stored.set(enchantment, level);
        EnchantmentHelper.setEnchantments(book, stored.toImmutable());
        return book;
    }
}
