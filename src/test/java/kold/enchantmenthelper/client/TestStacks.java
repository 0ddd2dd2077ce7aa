/*
 * Builds enchanted stacks and reads their levels back for tests. Each enchantment path is resolved
 * against the enchantment registry of a fresh ClientLevel. stack() fills a mutable enchantment set
 * from alternating path and level arguments and writes it onto a new stack. book and sword fix the
 * item. repairCost sets the anvil penalty component on an existing stack, and level reads one
 * enchantment back.
 */
package kold.enchantmenthelper.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/** Stacks for the tests: enchantments come from the game's registry, as the mod gets them. */
final class TestStacks {
    /**
     * Built once when the class loads, and every ench lookup goes through this one registry.
     */
    static final Registry<Enchantment> REGISTRY = new ClientLevel().registryAccess().lookupOrThrow(Registries.ENCHANTMENT);

    private TestStacks() {
    }

    static Holder<Enchantment> ench(String path) {
        // Paths get the default namespace, so "sharpness" is looked up as minecraft:sharpness; an
        // unknown path throws NoSuchElementException from orElseThrow.
        return REGISTRY.get(Identifier.withDefaultNamespace(path)).orElseThrow();
    }

    /** {@code idLevelPairs} alternate enchantment path and level, e.g. "sharpness", 5. */
    static ItemStack stack(Item item, Object... idLevelPairs) {
        ItemStack stack = new ItemStack(item);
        ItemEnchantments.Mutable m = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        // Steps two at a time: an odd argument count fails with ArrayIndexOutOfBoundsException on
        // the last path, and a non-String path or non-Integer level fails with ClassCastException.
        for (int i = 0; i < idLevelPairs.length; i += 2) {
            m.set(ench((String) idLevelPairs[i]), (Integer) idLevelPairs[i + 1]);
        }
        // setEnchantments stores onto enchanted books as stored enchantments and onto other items
        // as regular ones, so book() and sword() each get the right component.
        EnchantmentHelper.setEnchantments(stack, m.toImmutable());
        return stack;
    }

    static ItemStack book(Object... idLevelPairs) {
        return stack(Items.ENCHANTED_BOOK, idLevelPairs);
    }

    static ItemStack sword(Object... idLevelPairs) {
        return stack(Items.DIAMOND_SWORD, idLevelPairs);
    }

    /**
     * Mutates and returns the same stack, so it can wrap a book(...) or sword(...) call inline.
     */
    static ItemStack repairCost(ItemStack stack, int repairCost) {
        stack.set(DataComponents.REPAIR_COST, repairCost);
        return stack;
    }

    static int level(ItemStack stack, String path) {
        // getEnchantmentsForCrafting reads stored enchantments on books and regular ones
        // otherwise; getLevel gives 0 when the enchantment is absent.
        return EnchantmentHelper.getEnchantmentsForCrafting(stack).getLevel(ench(path));
    }
}
