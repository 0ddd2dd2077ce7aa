// Stand-in for Minecraft's Enchantment (the real game is not available here): an enchantment's name, levels, anvil cost, items and exclusions.
package net.minecraft.world.item.enchantment;

import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.EnchantmentTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class Enchantment {
    private final Component description;
    private final int maxLevel;
    private final int anvilCost;
    private final TagKey<Item> supportedItems;
    private final Set<ResourceKey<Enchantment>> exclusiveSet;

    /**
     * @param anvilCost levels per enchantment level when applied at an anvil (halved from a book)
     * @param exclusiveSet enchantments that cannot sit on the same item as this one
     */
    public Enchantment(
        Component description,
        int maxLevel,
        int anvilCost,
        TagKey<Item> supportedItems,
        Set<ResourceKey<Enchantment>> exclusiveSet) {
        this.description = description;
        this.maxLevel = maxLevel;
        this.anvilCost = anvilCost;
        this.supportedItems = supportedItems;
        this.exclusiveSet = Set.copyOf(exclusiveSet);
    }

    /** Name with the level numeral ("Sharpness V"); no numeral when the max level is 1; curses red, others gray. */
    public static Component getFullname(Holder<Enchantment> enchantment, int level) {
        MutableComponent name = enchantment.value().description().copy();
        if (enchantment.value().getMaxLevel() != 1) {
            name.append(Component.literal(" ")).append(Component.translatable("enchantment.level." + level));
        }
        return name.withStyle(enchantment.is(EnchantmentTags.CURSE) ? ChatFormatting.RED : ChatFormatting.GRAY);
    }

    /** Two different enchantments fit together unless either lists the other as exclusive. */
    public static boolean areCompatible(Holder<Enchantment> first, Holder<Enchantment> second) {
        return !first.equals(second) && !first.value().excludes(second) && !second.value().excludes(first);
    }

    private boolean excludes(Holder<Enchantment> other) {
        return other.unwrapKey().map(exclusiveSet::contains).orElse(false);
    }

    public Component description() {
        return description;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public int getAnvilCost() {
        return anvilCost;
    }

    public boolean canEnchant(ItemStack stack) {
        return stack.is(supportedItems);
    }

    @Override
    public String toString() {
        return "Enchantment[" + description.getString() + "]";
    }
}
