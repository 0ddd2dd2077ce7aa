/*
 * Fixed lookup from default-namespace enchantment paths to merge weights. weightOrUnknown returns
 * -1 for a holder without a key or for an id missing from the table, and callers treat that value
 * as unknown.
 */
package kold.enchantmenthelper.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.enchantment.Enchantment;

/**
 * Enchant rarity weights for merge cost; unknown ids use tags / anvil cost.
 */
public final class EnchantOrderMergeWeights {
	/**
	 * Filled once by the static initializer and only read afterwards.
	 */
	private static final Map<Identifier, Integer> WEIGHTS = new HashMap<>();

	static {
		put("protection", 1);
		put("aqua_affinity", 2);
		put("bane_of_arthropods", 1);
		put("blast_protection", 2);
		put("channeling", 4);
		put("depth_strider", 2);
		put("efficiency", 1);
		put("feather_falling", 1);
		put("fire_aspect", 2);
		put("fire_protection", 1);
		put("flame", 2);
		put("fortune", 2);
		put("frost_walker", 2);
		put("impaling", 2);
		put("infinity", 4);
		put("knockback", 1);
		put("looting", 2);
		put("loyalty", 1);
		put("luck_of_the_sea", 2);
		put("lure", 2);
		put("lunge", 1);
		put("mending", 2);
		put("multishot", 2);
		put("piercing", 1);
		put("power", 1);
		put("projectile_protection", 1);
		put("punch", 2);
		put("quick_charge", 1);
		put("respiration", 2);
		put("riptide", 2);
		put("sharpness", 1);
		put("silk_touch", 4);
		put("smite", 1);
		put("soul_speed", 4);
		put("sweeping", 2);
		put("sweeping_edge", 2);
		put("swift_sneak", 4);
		put("thorns", 4);
		put("unbreaking", 1);
		put("binding_curse", 4);
		put("vanishing_curse", 4);
		put("density", 1);
		put("breach", 2);
		put("wind_burst", 2);
	}

	private static void put(String path, int weight) {
		// withDefaultNamespace means only enchantments in the default namespace can match; ids in
		// any other namespace fall through to -1.
		WEIGHTS.put(Identifier.withDefaultNamespace(path), weight);
	}

	private EnchantOrderMergeWeights() {
	}

	public static int weightOrUnknown(Holder<Enchantment> holder) {
		// -1 is the not-listed sentinel; listed weights here are all positive, so a caller can
		// test for >= 0.
		return holder.unwrapKey()
			.map(key -> WEIGHTS.getOrDefault(key.identifier(), -1))
			.orElse(-1);
	}
}
