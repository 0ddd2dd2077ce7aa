// Stand-in for Minecraft's ContainerInput (the real game is not available here): the kind of a click in a container screen.
package net.minecraft.world.inventory;

public enum ContainerInput {
    /** Plain left/right click: pick up, put down, merge or swap with the cursor stack. */
    PICKUP
}
