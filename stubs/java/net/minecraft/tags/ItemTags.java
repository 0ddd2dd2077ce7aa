// Stand-in for Minecraft's ItemTags (the real game is not available here): the item groups enchantments apply to.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

public final class ItemTags {
    public static final TagKey<Item> SWORD_ENCHANTABLE = create("enchantable/sword");
    public static final TagKey<Item> MINING_ENCHANTABLE = create("enchantable/mining");
    public static final TagKey<Item> ARMOR_ENCHANTABLE = create("enchantable/armor");
    public static final TagKey<Item> CHEST_ARMOR_ENCHANTABLE = create("enchantable/chest_armor");
    public static final TagKey<Item> DURABILITY_ENCHANTABLE = create("enchantable/durability");

    private ItemTags() {
    }

    private static TagKey<Item> create(String path) {
        return TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace(path));
    }
}
