// Stand-in for Minecraft's Items (the real game is not available here): the items a player brings to an anvil.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class Items {
    public static final Item AIR = register("air", plain(64));
    public static final Item DIAMOND_SWORD = register("diamond_sword", damageable(1561, Set.of(ItemTags.SWORD_ENCHANTABLE)));
    public static final Item IRON_SWORD = register("iron_sword", damageable(250, Set.of(ItemTags.SWORD_ENCHANTABLE)));
    public static final Item NETHERITE_SWORD = register("netherite_sword", damageable(2031, Set.of(ItemTags.SWORD_ENCHANTABLE)));
    public static final Item DIAMOND_PICKAXE = register("diamond_pickaxe", damageable(1561, Set.of(ItemTags.MINING_ENCHANTABLE)));
    public static final Item IRON_PICKAXE = register("iron_pickaxe", damageable(250, Set.of(ItemTags.MINING_ENCHANTABLE)));
    public static final Item DIAMOND_CHESTPLATE = register("diamond_chestplate",
        damageable(528, Set.of(ItemTags.ARMOR_ENCHANTABLE, ItemTags.CHEST_ARMOR_ENCHANTABLE)));
    public static final Item BOOK = register("book", plain(64));
    public static final Item ENCHANTED_BOOK = register("enchanted_book", enchantedBook());
    public static final Item DIAMOND = register("diamond", plain(64));
    public static final Item IRON_INGOT = register("iron_ingot", plain(64));

    private Items() {
    }

    /**
     * Item tags are fixed here, set once at registration, whereas the game fills item tags from
     * data packs when they load, so items there can carry more tags than these few.
     */
    private static Item register(String path, Item item) {
        ((MappedRegistry<Item>) BuiltInRegistries.ITEM).register(Identifier.withDefaultNamespace(path), item, item.tags());
        return item;
    }

    private static Map<DataComponentType<?>, Object> baseComponents() {
        Map<DataComponentType<?>, Object> c = new HashMap<>();
        c.put(DataComponents.REPAIR_COST, 0);
        c.put(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
        return c;
    }

    private static Item plain(int maxStackSize) {
        return new Item(baseComponents(), maxStackSize, Set.of());
    }

    /** A tool or armour piece: one per stack, worn down, and enchantable for its group and for durability. */
    private static Item damageable(int maxDamage, Set<TagKey<Item>> groups) {
        Map<DataComponentType<?>, Object> c = baseComponents();
        c.put(DataComponents.MAX_DAMAGE, maxDamage);
        c.put(DataComponents.DAMAGE, 0);
        Set<TagKey<Item>> tags = new HashSet<>(groups);
        tags.add(ItemTags.DURABILITY_ENCHANTABLE);
        return new Item(c, 1, tags);
    }

    private static Item enchantedBook() {
        Map<DataComponentType<?>, Object> c = baseComponents();
        c.put(DataComponents.STORED_ENCHANTMENTS, ItemEnchantments.EMPTY);
        return new Item(c, 1, Set.of());
    }
}
