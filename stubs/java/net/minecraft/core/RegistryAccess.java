// Stand-in for Minecraft's RegistryAccess (the real game is not available here): the registries a level knows, by registry key.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface RegistryAccess {
    /** The registry under that key; throws IllegalStateException when there is none. */
    <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> key);
}
