// Stand-in for Minecraft's BuiltInRegistries (the real game is not available here): the registries fixed by the game code.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class BuiltInRegistries {
    /** Filled by {@link Items}; reading the registry first loads Items, so it is never seen empty. */
    public static final DefaultedRegistry<Item> ITEM = new MappedRegistry<>(Registries.ITEM);

    static {
        // Loads Items (a no-op when Items is what started loading this class).
        Item unused = Items.AIR;
    }

    private BuiltInRegistries() {
    }
}
