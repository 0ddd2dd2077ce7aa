// Stand-in for Minecraft's ItemStack (the real game is not available here): an item, a count and a map of data components.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;

import org.jetbrains.annotations.Nullable;

/** Mutable; compared by identity like the game's (use isSameItemSameComponents for content). */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);

    private final Item item;
    private int count;
    /** The item's default components, then whatever was set on this stack. */
    private final Map<DataComponentType<?>, Object> components;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this(item, count, item.components());
    }

    private ItemStack(Item item, int count, Map<DataComponentType<?>, Object> components) {
        this.item = item;
        this.count = count;
        this.components = new LinkedHashMap<>(components);
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem();
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.getItem() != b.getItem()) {
            return false;
        }
        return a.isEmpty() && b.isEmpty() || a.components.equals(b.components);
    }

    public boolean isEmpty() {
        return item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    /** True when the item belongs to the tag (e.g. an enchantment's supported items). */
    public boolean is(TagKey<Item> tag) {
        return getItem().tags().contains(tag);
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        setCount(count - amount);
    }

    public int getMaxStackSize() {
        return getItem().maxStackSize();
    }

    /** An independent stack with the same item, count and components. */
    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(item, count, components);
    }

    public int getDamageValue() {
        int damage = getOrDefault(DataComponents.DAMAGE, 0);
        return Math.clamp(damage, 0, Math.max(0, getOrDefault(DataComponents.MAX_DAMAGE, 0)));
    }

    /** The custom name, else the item's translated name. */
    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        if (custom != null) {
            return custom;
        }
        Identifier id = BuiltInRegistries.ITEM.getKey(getItem());
        return Component.translatable(id == null ? "item.unregistered" : "item." + id.getNamespace() + "." + id.getPath());
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T defaultValue) {
        T value = get(type);
        return value != null ? value : defaultValue;
    }

    public boolean has(DataComponentType<?> type) {
        return components.containsKey(type);
    }

    /** Sets a component; null removes it. The shared EMPTY stack is never changed. */
    public <T> void set(DataComponentType<T> type, @Nullable T value) {
        if (this == EMPTY) {
            return;
        }
        if (value == null) {
            components.remove(type);
        } else {
            components.put(type, value);
        }
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
