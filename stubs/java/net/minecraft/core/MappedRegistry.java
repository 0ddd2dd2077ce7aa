// Stand-in for Minecraft's MappedRegistry (the real game is not available here): the registry implementation, filled at start-up.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

import org.jetbrains.annotations.Nullable;

/**
 * Holds each value's holder in two maps, one by id in registration order and one by value
 * identity, so lookups work both ways.
 */
public final class MappedRegistry<T> implements DefaultedRegistry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /** Adds a value under an id; ids and values may each be registered once. */
    public synchronized Holder.Reference<T> register(Identifier id, T value, Set<TagKey<T>> tags) {
        if (byId.containsKey(id) || byValue.containsKey(value)) {
            throw new IllegalStateException("Duplicate registration of " + id + " in " + key.identifier());
        }
        Holder.Reference<T> holder = new Holder.Reference<>(ResourceKey.create(key, id), value, tags);
        byId.put(id, holder);
        byValue.put(value, holder);
        return holder;
    }

    @Override
    public synchronized Stream<Holder.Reference<T>> listElements() {
        return byId.values().stream().toList().stream();
    }

    @Override
    public synchronized Optional<Holder.Reference<T>> get(Identifier id) {
        return Optional.ofNullable(byId.get(id));
    }

    @Override
    @Nullable
    public synchronized Identifier getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? null : holder.key().identifier();
    }

    @Override
    public synchronized Optional<ResourceKey<T>> getResourceKey(T value) {
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key);
    }

    @Override
    @Nullable
    public synchronized T getValue(Identifier id) {
        // A missing id gives null in this stub, unlike the game's defaulted registry, which falls
        // back to its default value.
        Holder.Reference<T> holder = byId.get(id);
        return holder == null ? null : holder.value();
    }

    @Override
    public String toString() {
        return "Registry[" + key.identifier() + "]";
    }
}
