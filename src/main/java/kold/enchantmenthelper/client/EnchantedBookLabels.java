/*
 * Builds chat Components that describe enchanted books and anvil steps. describeBook does the
 * formatting; describeMerge and describeApplyBookToItem join its output with " + ".
 */
package kold.enchantmenthelper.client;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/** Tooltip-style labels for enchanted books using enchant names and levels. */
public final class EnchantedBookLabels {
	private EnchantedBookLabels() {
	}

	/**
	 * Single-line "Name Level, Name Level" from stored enchants, sorted by name;
	 * other stacks fall back to the hover name.
	 */
	public static Component describeBook(ItemStack book) {
		// Empty stacks and stacks that are not enchanted books get their hover name.
		if (book.isEmpty() || !book.is(Items.ENCHANTED_BOOK)) {
			return book.getHoverName();
		}
		ItemEnchantments enchants = EnchantmentHelper.getEnchantmentsForCrafting(book);
		// An enchanted book with no stored enchants also falls back to its hover name.
		if (enchants.isEmpty()) {
			return book.getHoverName();
		}
		List<Object2IntMap.Entry<Holder<Enchantment>>> entries = new ArrayList<>();
		for (var e : enchants.entrySet()) {
			entries.add(e);
		}
		// Sorted by the whole localized "Name Level" string, so one enchant at two levels orders
		// by the level text.
		entries.sort(Comparator.comparing(e -> Enchantment.getFullname(e.getKey(), e.getIntValue()).getString()));
		// copy() gives a MutableComponent to append to; later entries are each prefixed with ", ".
		MutableComponent out = Enchantment.getFullname(entries.get(0).getKey(), entries.get(0).getIntValue()).copy();
		for (int i = 1; i < entries.size(); i++) {
			out.append(Component.literal(", ")).append(
				Enchantment.getFullname(entries.get(i).getKey(), entries.get(i).getIntValue())
			);
		}
		return out;
	}

	public static Component describeMerge(ItemStack a, ItemStack b) {
		// An empty root makes both book labels siblings, giving text like "A + B".
		return Component.empty().append(describeBook(a)).append(Component.literal(" + ")).append(describeBook(b));
	}

	public static Component describeApplyBookToItem(ItemStack tool, ItemStack book) {
		// The tool side always uses its hover name, even when the tool is itself a book; only the
		// right side gets the enchant listing.
		return Component.empty().append(tool.getHoverName()).append(Component.literal(" + ")).append(describeBook(book));
	}
}
