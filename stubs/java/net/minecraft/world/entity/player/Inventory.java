// Stand-in for Minecraft's Inventory (the real game is not available here): the player's 36 item slots (0-8 hotbar, 9-35 main).
package net.minecraft.world.entity.player;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

public class Inventory extends SimpleContainer {
    Inventory() {
        super(36);
    }

    /**
     * Moves the stack into the first free slot; the given stack is left empty. False (and the stack
     * untouched) when it is empty or no slot is free.
     */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        for (int i = 0; i < getContainerSize(); i++) {
            if (getItem(i).isEmpty()) {
                setItem(i, stack.copy());
                stack.setCount(0);
                return true;
            }
        }
        return false;
    }
}
