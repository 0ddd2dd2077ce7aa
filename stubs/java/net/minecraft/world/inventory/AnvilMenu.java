// Stand-in for Minecraft's AnvilMenu (the real game is not available here): the anvil's slots; the result is not computed here.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/** Slots 0 and 1: inputs; 2: result (left empty); 3-29: inventory 9-35; 30-38: hotbar 0-8. */
public class AnvilMenu extends AbstractContainerMenu {
    public AnvilMenu(int containerId, Inventory inventory) {
        super(containerId);
        SimpleContainer inputs = new SimpleContainer(2);
        addSlot(new Slot(inputs, 0, 27, 47));
        addSlot(new Slot(inputs, 1, 76, 47));
        addSlot(new Slot(new SimpleContainer(1), 0, 134, 47) {
            @Override
            boolean mayPlace(ItemStack stack) {
                return false;
            }
        });
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(inventory, 9 + row * 9 + col, 8 + col * 18, 84 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inventory, col, 8 + col * 18, 142));
        }
    }

    /** The menu closes: the inputs go back to the inventory too. */
    @Override
    public void removed(Inventory inventory) {
        super.removed(inventory);
        for (int i = 0; i < 2; i++) {
            inventory.add(getSlot(i).getItem());
            getSlot(i).set(ItemStack.EMPTY);
        }
    }

    /** Prior-work penalty after one more anvil use: c * 2 + 1 (capped at Integer.MAX_VALUE). */
    public static int calculateIncreasedRepairCost(int oldRepairCost) {
        return (int) Math.min(oldRepairCost * 2L + 1L, Integer.MAX_VALUE);
    }
}
