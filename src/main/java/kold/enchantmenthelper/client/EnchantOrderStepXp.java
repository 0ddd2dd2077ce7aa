package kold.enchantmenthelper.client;

import java.util.List;

/**
 * Approximate survival XP scaling from anvil "cost".
 * Total track levels for book order = sum of merge costs (no per-merge level lock).
 */
public final class EnchantOrderStepXp {
	private EnchantOrderStepXp() {
	}

	/**
	 * Total experience points for a level count (piecewise: levels 1–16 vs 17–31 vs 32+).
	 */
	public static long experienceForMergeLevelCost(int level) {
		// Examples: level 10 → 100+60=160; level 20 → 1000−810+360=550.
		if (level <= 0) {
			return 0L;
		}
		long L = level;
		if (level <= 16) {
			return L * L + 6L * L;
		}
		if (level <= 31) {
			return Math.round(2.5 * L * L - 40.5 * L + 360.0);
		}
		return Math.round(4.5 * L * L - 162.5 * L + 2220.0);
	}

	public static long bookOrderMinXpSum(List<Integer> stepLevelCosts) {
		long sum = 0L;
		for (int c : stepLevelCosts) {
			// Non-positive step costs add nothing.
			if (c > 0) {
				sum += experienceForMergeLevelCost(c);
			}
		}
		return sum;
	}

	/**
	 * Sums the levels first, then converts. Since each level costs more XP, this is at least the
	 * per-step sum: two steps of 5 give 160 here, for 10 levels, versus 110 step by step.
	 */
	public static long bookOrderMaxXpForTotalLevels(List<Integer> stepLevelCosts) {
		int total = 0;
		for (int c : stepLevelCosts) {
			if (c > 0) {
				total += c;
			}
		}
		return experienceForMergeLevelCost(total);
	}
}
