// Stand-in for Minecraft's DataComponents (the real game is not available here): the item data components an anvil looks at.
package net.minecraft.core.component;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class DataComponents {
    /** Prior-work penalty: 0 for a new item, raised by every anvil use. */
    public static final DataComponentType<Integer> REPAIR_COST = register("repair_cost");
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = register("enchantments");
    /** Enchantments held by an enchanted book (to be applied, not active). */
    public static final DataComponentType<ItemEnchantments> STORED_ENCHANTMENTS = register("stored_enchantments");
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name");
    public static final DataComponentType<Integer> DAMAGE = register("damage");
    public static final DataComponentType<Integer> MAX_DAMAGE = register("max_damage");

    private DataComponents() {
    }

    private static <T> DataComponentType<T> register(String name) {
        return new DataComponentType<>() {
            @Override
            public String toString() {
                return "minecraft:" + name;
            }
        };
    }
}
