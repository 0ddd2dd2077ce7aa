// Stand-in for Minecraft's Slot (the real game is not available here): one slot of a menu, backed by a container index.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Slot {
    public final Container container;
    private final int slot;
    /** Position inside the screen's image, in GUI pixels. */
    public final int x;
    public final int y;

    public Slot(Container container, int index, int x, int y) {
        this.container = container;
        this.slot = index;
        this.x = x;
        this.y = y;
    }

    public int getContainerSlot() {
        return slot;
    }

    public ItemStack getItem() {
        return container.getItem(slot);
    }

    public void set(ItemStack stack) {
        container.setItem(slot, stack);
    }

    public boolean hasItem() {
        return !getItem().isEmpty();
    }

    /** Whether a click may put this stack into the slot. */
    boolean mayPlace(ItemStack stack) {
        return true;
    }

    /** Most items this slot holds of the given stack. */
    int getMaxStackSize(ItemStack stack) {
        return Math.min(64, stack.getMaxStackSize());
    }
}
