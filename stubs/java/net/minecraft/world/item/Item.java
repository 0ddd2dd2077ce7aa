// Stand-in for Minecraft's Item (the real game is not available here): an item type with its default components, stack size and tags.
package net.minecraft.world.item;

import java.util.Map;
import java.util.Set;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;

public class Item {
    private final Map<DataComponentType<?>, Object> components;
    private final int maxStackSize;
    private final Set<TagKey<Item>> tags;

    Item(Map<DataComponentType<?>, Object> components, int maxStackSize, Set<TagKey<Item>> tags) {
        this.components = Map.copyOf(components);
        this.maxStackSize = maxStackSize;
        this.tags = Set.copyOf(tags);
    }

    /** Components every new stack of this item starts with (max damage, empty enchantments, ...). */
    Map<DataComponentType<?>, Object> components() {
        return components;
    }

    int maxStackSize() {
        return maxStackSize;
    }

    Set<TagKey<Item>> tags() {
        return tags;
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.ITEM.getKey(this));
    }

    /** Where a tooltip is built (unused here). */
    public interface TooltipContext {
    }
}
