// Stand-in for Minecraft's AbstractContainerMenu (the real game is not available here): slots, the cursor stack and PICKUP clicks.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    /** Slot id for a click outside the window. */
    public static final int SLOT_CLICKED_OUTSIDE = -999;

    public final NonNullList<Slot> slots = NonNullList.create();
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(int containerId) {
        this.containerId = containerId;
    }

    protected Slot addSlot(Slot slot) {
        slots.add(slot);
        return slot;
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        this.carried = stack;
    }

    /** The menu closes: the carried stack goes back to the inventory. */
    public void removed(Inventory inventory) {
        inventory.add(carried);
        carried = ItemStack.EMPTY;
    }

    /**
     * A click on a slot. PICKUP with button 0 moves whole stacks, button 1 half a stack (picking up)
     * or one item (putting down). A click outside the window drops the cursor stack (button 1: one
     * item); dropped items are simply gone here. Other inputs and buttons do nothing.
     */
    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        if (input != ContainerInput.PICKUP || (button != 0 && button != 1)) {
            return;
        }
        if (slotId == SLOT_CLICKED_OUTSIDE) {
            if (!carried.isEmpty()) {
                if (button == 0) {
                    carried = ItemStack.EMPTY;
                } else {
                    carried.shrink(1);
                }
            }
            return;
        }
        if (slotId < 0 || slotId >= slots.size()) {
            return;
        }
        Slot slot = slots.get(slotId);
        ItemStack inSlot = slot.getItem();
        if (inSlot.isEmpty()) {
            // Put down: all of the cursor, or one item.
            if (!carried.isEmpty() && slot.mayPlace(carried)) {
                int n = Math.min(button == 0 ? carried.getCount() : 1, slot.getMaxStackSize(carried));
                slot.set(take(carried, n));
            }
        } else if (carried.isEmpty()) {
            // Pick up: the whole stack, or the larger half.
            int n = button == 0 ? inSlot.getCount() : (inSlot.getCount() + 1) / 2;
            carried = take(inSlot, n);
            if (inSlot.isEmpty()) {
                slot.set(ItemStack.EMPTY);
            }
        } else if (slot.mayPlace(carried)) {
            if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
                // Merge into the slot as far as it holds.
                int n = Math.min(button == 0 ? carried.getCount() : 1, slot.getMaxStackSize(carried) - inSlot.getCount());
                if (n > 0) {
                    inSlot.grow(n);
                    carried.shrink(n);
                }
            } else if (carried.getCount() <= slot.getMaxStackSize(carried)) {
                slot.set(carried);
                carried = inSlot;
            }
        } else if (ItemStack.isSameItemSameComponents(inSlot, carried)
            && carried.getCount() + inSlot.getCount() <= carried.getMaxStackSize()) {
            // An output slot: its whole stack joins the cursor stack.
            carried.grow(inSlot.getCount());
            slot.set(ItemStack.EMPTY);
        }
        if (carried.isEmpty()) {
            carried = ItemStack.EMPTY;
        }
    }

    /** Splits {@code n} items off {@code stack} into a new stack. */
    private static ItemStack take(ItemStack stack, int n) {
        ItemStack part = stack.copy();
        part.setCount(n);
        stack.shrink(n);
        return part;
    }
}
