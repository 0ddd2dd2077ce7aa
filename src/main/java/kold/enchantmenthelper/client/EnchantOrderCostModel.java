package kold.enchantmenthelper.client;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.tags.EnchantmentTags;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

/**
 * Estimates anvil level costs: prior-work penalty, enchant value and the survival cap.
 */
public final class EnchantOrderCostModel {
	public static final int MAXIMUM_MERGE_LEVELS = 39;

	private EnchantOrderCostModel() {}

	/**
	 * Penalty is 2^w − 1; for example w=3 gives 7. From w=31 on, a large sentinel is returned so
	 * adding a few of them cannot overflow a long.
	 */
	public static long priorWorkCost(int w) {
		if (w <= 0) {
			return 0;
		}
		if (w >= 31) {
			return Long.MAX_VALUE / 4;
		}
		return (1L << w) - 1L;
	}

	/**
	 * Level cost of one anvil merge: right-hand enchant value plus both prior-work penalties, capped.
	 */
	public static int mergeLevelCost(int leftW, int rightL, int rightW) {
		// Summed in long, then clamped to Integer.MAX_VALUE/4 so callers adding costs stay in int
		// range. Example: rightL=5, leftW=2, rightW=1 gives 5+3+1=9.
		long c = rightL + priorWorkCost(leftW) + priorWorkCost(rightW);
		if (c > Integer.MAX_VALUE / 4) {
			return Integer.MAX_VALUE / 4;
		}
		return (int) c;
	}

	/** Merges above the survival level cap are refused unless creative. */
	public static boolean isMergeAllowed(int mergeLevelCost, boolean creative) {
		// A cost of 39 is allowed and 40 is refused, unless creative.
		return creative || mergeLevelCost <= MAXIMUM_MERGE_LEVELS;
	}

	/** Per-enchant weight: listed value, else derived from curse/treasure tags and anvil cost. */
	public static int enchantWeight(Holder<Enchantment> holder) {
		int listed = EnchantOrderMergeWeights.weightOrUnknown(holder);
		if (listed >= 0) {
			return listed;
		}
		if (holder.is(EnchantmentTags.CURSE)) {
			return 4;
		}
		if (holder.is(EnchantmentTags.TREASURE)) {
			return 8;
		}
		// Fallback buckets by anvil cost: ≤1→1, 2–3→2, 4–5→4, else 8.
		int ac = holder.value().getAnvilCost();
		if (ac <= 1) {
			return 1;
		}
		if (ac <= 3) {
			return 2;
		}
		if (ac <= 5) {
			return 4;
		}
		return 8;
	}

	/** Enchant value L = Σ level × weight (from the crafting view of item enchantments). */
	public static int totalEnchantValue(ItemStack stack) {
		int sum = 0;
		for (var e : EnchantmentHelper.getEnchantmentsForCrafting(stack).entrySet()) {
			// Example: a level-5 enchant of weight 1 adds 5.
			sum += e.getIntValue() * enchantWeight(e.getKey());
		}
		return sum;
	}

	public static int workPenaltyFromRepairCost(int repairCost) {
		if (repairCost <= 0) {
			return 0;
		}
		int w = 0;
		int s = 0;
		// Steps the repair-cost sequence up from 0 and returns the step count once it hits
		// repairCost exactly. It gives up after 40 steps or once the sequence stops growing.
		while (w < 40) {
			int n = AnvilMenu.calculateIncreasedRepairCost(s);
			if (n <= s) {
				break;
			}
			s = n;
			w++;
			if (s == repairCost) {
				return w;
			}
		}
		// Used when no exact match is found: round(log2(cost+1)) capped at 31, e.g. 10 →
		// log2(11)≈3.46 → 3.
		return Math.min(31, (int) Math.round(Math.log((double) repairCost + 1) / Math.log(2.0)));
	}

	public static int workPenaltyW(ItemStack stack) {
		// A stack with no repair-cost component counts as 0, i.e. no prior work.
		return workPenaltyFromRepairCost(stack.getOrDefault(DataComponents.REPAIR_COST, 0));
	}
}
