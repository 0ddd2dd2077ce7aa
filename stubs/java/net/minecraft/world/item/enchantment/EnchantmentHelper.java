// Stand-in for Minecraft's EnchantmentHelper (the real game is not available here): reading and writing a stack's enchantments.
package net.minecraft.world.item.enchantment;

import java.util.List;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class EnchantmentHelper {
    private static final List<TagKey<Item>> ENCHANTABLE = List.of(
        ItemTags.SWORD_ENCHANTABLE,
        ItemTags.MINING_ENCHANTABLE,
        ItemTags.ARMOR_ENCHANTABLE,
        ItemTags.CHEST_ARMOR_ENCHANTABLE,
        ItemTags.DURABILITY_ENCHANTABLE);

    private EnchantmentHelper() {
    }

    /** Enchantable items and enchanted books. */
    public static boolean canStoreEnchantments(ItemStack stack) {
        return stack.is(Items.ENCHANTED_BOOK) || ENCHANTABLE.stream().anyMatch(stack::is);
    }

    /** The stored enchantments of an enchanted book, the active ones of anything else. */
    public static ItemEnchantments getEnchantmentsForCrafting(ItemStack stack) {
        return stack.getOrDefault(componentFor(stack), ItemEnchantments.EMPTY);
    }

    /** Replaces the enchantments (the stored ones on an enchanted book). */
    public static void setEnchantments(ItemStack stack, ItemEnchantments enchantments) {
        stack.set(componentFor(stack), enchantments);
    }

    private static DataComponentType<ItemEnchantments> componentFor(ItemStack stack) {
        return stack.is(Items.ENCHANTED_BOOK) ? DataComponents.STORED_ENCHANTMENTS : DataComponents.ENCHANTMENTS;
    }
}
