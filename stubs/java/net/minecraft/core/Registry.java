// Stand-in for Minecraft's Registry (the real game is not available here): id -> holder lookup in registration order.
package net.minecraft.core;

import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;

public interface Registry<T> {
    /** Every entry, in registration order. */
    Stream<Holder.Reference<T>> listElements();

    Optional<Holder.Reference<T>> get(Identifier id);
}
