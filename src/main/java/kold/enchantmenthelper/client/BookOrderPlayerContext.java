/*
 * Captures a player's planning inputs at one moment: infinite-materials flag, XP level and
 * progress, the configured planning mode and, in inventory-book mode only, an unmodifiable map
 * from enchant key to the highest level the player's books can reach. That map starts from the
 * best level on any single book. When a client level is loaded, each entry is replaced by
 * achievableMaxLevelFromMergedBooks, which also considers every individual enchanted book. Keys
 * with no registry holder keep the single-book value, and in other modes the map is null.
 */
package kold.enchantmenthelper.client;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kold.enchantmenthelper.EnchantmentHelperMod;
import kold.enchantmenthelper.config.BookPlanningMode;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;

import org.jetbrains.annotations.Nullable;

/** Snapshot of player context used for planning. */
public record BookOrderPlayerContext(
	boolean infiniteMaterials,
	int experienceLevel,
	float experienceProgress,
	BookPlanningMode planningMode,
	@Nullable Map<ResourceKey<Enchantment>, Integer> inventoryEnchantMaxLevels
) {
	public static BookOrderPlayerContext from(Player player) {
		// Convenience overload with no anvil menu.
		return from(player, null);
	}

	/**
	 * The optional menu is forwarded to both InventoryEnchantedBooks queries.
	 */
	public static BookOrderPlayerContext from(Player player, @Nullable AnvilMenu anvilMenu) {
		BookPlanningMode mode = EnchantmentHelperMod.config().bookPlanningMode;
		Map<ResourceKey<Enchantment>, Integer> inv = null;
		if (mode == BookPlanningMode.INVENTORY_BOOKS) {
			Map<ResourceKey<Enchantment>, Integer> base = InventoryEnchantedBooks.maxLevelsByKey(player, anvilMenu);
			List<ItemStack> singles = InventoryEnchantedBooks.allEnchantedBookSingles(player, anvilMenu);
			var mc = Minecraft.getInstance();
			// Without a loaded level there is no registry to resolve holders, so single-book
			// values are kept. An empty base also skips the merge loop.
			if (mc.level != null && !base.isEmpty()) {
				Registry<Enchantment> registry = mc.level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
				Map<ResourceKey<Enchantment>, Integer> merged = new HashMap<>(Math.max(16, base.size()));
				for (Map.Entry<ResourceKey<Enchantment>, Integer> e : base.entrySet()) {
					var holder = holderForResourceKey(registry, e.getKey());
					if (holder == null) {
						merged.put(e.getKey(), e.getValue());
					} else {
						merged.put(
							e.getKey(),
							InventoryEnchantedBooks.achievableMaxLevelFromMergedBooks(
								holder,
								e.getValue(),
								singles
							)
						);
					}
				}
				// Map.copyOf yields an unmodifiable map, so the snapshot cannot change after
				// construction.
				inv = Map.copyOf(merged);
			} else {
				inv = Map.copyOf(base);
			}
		}
		return new BookOrderPlayerContext(
			player.hasInfiniteMaterials(),
			player.experienceLevel,
			player.experienceProgress,
			mode,
			inv
		);
	}

	@Nullable
	private static Holder<net.minecraft.world.item.enchantment.Enchantment> holderForResourceKey(
		Registry<net.minecraft.world.item.enchantment.Enchantment> registry,
		ResourceKey<net.minecraft.world.item.enchantment.Enchantment> key
	) {
		// Linear walk over every registered enchantment, returning the first holder whose key
		// equals the given one, or null when none does.
		for (Holder<net.minecraft.world.item.enchantment.Enchantment> h : registry.listElements().toList()) {
			if (h.unwrapKey().map(k -> k.equals(key)).orElse(false)) {
				return h;
			}
		}
		return null;
	}
}
