// Stand-in for Minecraft's ClientLevel (the real game is not available here): the loaded world, here only its registries.
package net.minecraft.client.multiplayer;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.EnchantmentTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.enchantment.Enchantment;

/**
 * Serves registry lookups only: one static enchantment registry, built once at class load, backs
 * every instance's access object, so all levels share the same holders.
 */
public class ClientLevel {
    /** The game's enchantments (a subset), shared by every level so each has one holder. */
    private static final Registry<Enchantment> ENCHANTMENTS = createEnchantments();
    private static final Map<ResourceKey<?>, Registry<?>> REGISTRIES = Map.of(Registries.ENCHANTMENT, ENCHANTMENTS);

    private final RegistryAccess registryAccess = new RegistryAccess() {
        @Override
        @SuppressWarnings("unchecked")
        public <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
            // Only the enchantment key resolves in this stub, while the game's client level also
            // holds item, block and other registries.
            Registry<?> registry = REGISTRIES.get(key);
            if (registry == null) {
                throw new IllegalStateException("Missing registry: " + key);
            }
            return (Registry<E>) registry;
        }
    };

    public ClientLevel() {
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    /**
     * The game loads enchantments as data sent by the server; this stub hard-codes eighteen, with
     * only a name, level cap, anvil cost, items, exclusives and tags each.
     */
    private static Registry<Enchantment> createEnchantments() {
        MappedRegistry<Enchantment> r = new MappedRegistry<>(Registries.ENCHANTMENT);
        Set<ResourceKey<Enchantment>> damage = keys("sharpness", "smite", "bane_of_arthropods");
        Set<ResourceKey<Enchantment>> mining = keys("fortune", "silk_touch");
        Set<ResourceKey<Enchantment>> armor = keys("protection", "fire_protection", "blast_protection", "projectile_protection");
        Set<TagKey<Enchantment>> none = Set.of();
        Set<TagKey<Enchantment>> treasure = Set.of(EnchantmentTags.TREASURE);
        Set<TagKey<Enchantment>> curse = Set.of(EnchantmentTags.CURSE, EnchantmentTags.TREASURE);

        add(r, "sharpness", 5, 1, ItemTags.SWORD_ENCHANTABLE, damage, none);
        add(r, "smite", 5, 2, ItemTags.SWORD_ENCHANTABLE, damage, none);
        add(r, "bane_of_arthropods", 5, 2, ItemTags.SWORD_ENCHANTABLE, damage, none);
        add(r, "looting", 3, 4, ItemTags.SWORD_ENCHANTABLE, Set.of(), none);
        add(r, "sweeping_edge", 3, 4, ItemTags.SWORD_ENCHANTABLE, Set.of(), none);
        add(r, "fire_aspect", 2, 4, ItemTags.SWORD_ENCHANTABLE, Set.of(), none);
        add(r, "knockback", 2, 2, ItemTags.SWORD_ENCHANTABLE, Set.of(), none);
        add(r, "efficiency", 5, 1, ItemTags.MINING_ENCHANTABLE, Set.of(), none);
        add(r, "fortune", 3, 4, ItemTags.MINING_ENCHANTABLE, mining, none);
        add(r, "silk_touch", 1, 8, ItemTags.MINING_ENCHANTABLE, mining, none);
        add(r, "protection", 4, 1, ItemTags.ARMOR_ENCHANTABLE, armor, none);
        add(r, "fire_protection", 4, 2, ItemTags.ARMOR_ENCHANTABLE, armor, none);
        add(r, "blast_protection", 4, 4, ItemTags.ARMOR_ENCHANTABLE, armor, none);
        add(r, "projectile_protection", 4, 2, ItemTags.ARMOR_ENCHANTABLE, armor, none);
        add(r, "thorns", 3, 8, ItemTags.CHEST_ARMOR_ENCHANTABLE, Set.of(), none);
        add(r, "unbreaking", 3, 2, ItemTags.DURABILITY_ENCHANTABLE, Set.of(), none);
        add(r, "mending", 1, 4, ItemTags.DURABILITY_ENCHANTABLE, Set.of(), treasure);
        add(r, "vanishing_curse", 1, 8, ItemTags.DURABILITY_ENCHANTABLE, Set.of(), curse);
        return r;
    }

    private static void add(
        MappedRegistry<Enchantment> registry,
        String path,
        int maxLevel,
        int anvilCost,
        TagKey<Item> supportedItems,
        Set<ResourceKey<Enchantment>> exclusiveSet,
        Set<TagKey<Enchantment>> tags) {
        Enchantment enchantment = new Enchantment(
            Component.translatable("enchantment.minecraft." + path), maxLevel, anvilCost, supportedItems, exclusiveSet);
        registry.register(Identifier.withDefaultNamespace(path), enchantment, tags);
    }

    private static Set<ResourceKey<Enchantment>> keys(String... paths) {
        return Arrays.stream(paths)
            .map(p -> ResourceKey.create(Registries.ENCHANTMENT, Identifier.withDefaultNamespace(p)))
            .collect(Collectors.toUnmodifiableSet());
    }
}
