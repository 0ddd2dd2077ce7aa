// Stand-in for Minecraft's DefaultedRegistry (the real game is not available here): a registry also looked up by value.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import org.jetbrains.annotations.Nullable;

public interface DefaultedRegistry<T> extends Registry<T> {
    /** Id of a registered value; null when the value is not registered. */
    @Nullable
    Identifier getKey(T value);

    Optional<ResourceKey<T>> getResourceKey(T value);

    /** Value registered under the id; null when absent. */
    @Nullable
    T getValue(Identifier id);
}
