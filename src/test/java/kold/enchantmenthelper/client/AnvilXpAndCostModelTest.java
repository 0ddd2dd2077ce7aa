package kold.enchantmenthelper.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The game's XP formulas at their band edges, the survival cap and the work penalty read from a repair cost. */
class AnvilXpAndCostModelTest {
    /** Total points from level 0: L^2+6L up to 16, 2.5L^2-40.5L+360 up to 31, 4.5L^2-162.5L+2220 above. */
    @ParameterizedTest(name = "level {0}: {1} points")
    @CsvSource({"1, 7", "16, 352", "17, 394", "30, 1395", "31, 1507", "32, 1628", "40, 2920"})
    void totalPointsForALevelAtTheBandEdges(int level, long points) {
        assertEquals(points, EnchantOrderStepXp.experienceForMergeLevelCost(level));
        assertEquals(points, AnvilSequentialXpCost.xpFromZeroToReachLevel(level));
    }

    /** Points to the next level: 2L+7 below 16, 5L-38 up to 30, 9L-158 above; they must add up to the totals. */
    @Test
    void pointsPerLevelAddUpToTheTotalFormula() {
        assertEquals(37, AnvilSequentialXpCost.xpNeededForNextLevelAt(15));
        assertEquals(42, AnvilSequentialXpCost.xpNeededForNextLevelAt(16));
        assertEquals(112, AnvilSequentialXpCost.xpNeededForNextLevelAt(30));
        assertEquals(121, AnvilSequentialXpCost.xpNeededForNextLevelAt(31));
        for (int level = 0; level < 40; level++) {
            assertEquals(EnchantOrderStepXp.experienceForMergeLevelCost(level + 1) - EnchantOrderStepXp.experienceForMergeLevelCost(level),
                AnvilSequentialXpCost.xpNeededForNextLevelAt(level), "level " + level);
        }
    }

    @Test
    void planXpBoundsSumStepsOrLevels() {
        // Each step paid from level 0, versus all levels held at once; non-positive costs add nothing.
        assertEquals(710, EnchantOrderStepXp.bookOrderMinXpSum(List.of(10, 0, 20, -3)));
        assertEquals(1395, EnchantOrderStepXp.bookOrderMaxXpForTotalLevels(List.of(10, 0, 20, -3)));
        assertEquals(710, AnvilSequentialXpCost.bookOrderMinXpUsagePoints(List.of(10, 20)));
        assertEquals(1395, AnvilSequentialXpCost.bookOrderMaxXpUsagePoints(List.of(10, 20)));
    }

    /** Paying levels from the player's bar: progress carries over, and the bar never goes below level 0. */
    @ParameterizedTest(name = "from {0} ({1}) paying {2}: {3}")
    @CsvSource({
        "32, 0, 1, 121",
        "17, 0, 1, 42",
        "20, 0.5, 3, 164", // 550+31 -> 394+23
        "5, 0.5, 10, 63", // 55+8, all of it
    })
    void sequentialPaymentFromThePlayersBar(int level, float progress, int cost, long spent) {
        assertEquals(spent, AnvilSequentialXpCost.pointsForSequentialLevelCosts(level, progress, List.of(cost)));
    }

    @Test
    void survivalCapIsThirtyNineUnlessCreative() {
        assertTrue(EnchantOrderCostModel.isMergeAllowed(39, false));
        assertFalse(EnchantOrderCostModel.isMergeAllowed(40, false));
        assertTrue(EnchantOrderCostModel.isMergeAllowed(40, true));
        assertTrue(EnchantOrderCostModel.isMergeAllowed(Integer.MAX_VALUE / 4, true));
    }

    /** The repair cost runs 0, 1, 3, 7, 15...; the work penalty is the step count, else round(log2(cost+1)). */
    @ParameterizedTest(name = "repair cost {0} -> {1}")
    @CsvSource({"0, 0", "-5, 0", "1, 1", "3, 2", "7, 3", "15, 4", "2147483647, 31", "2, 2", "10, 3"})
    void workPenaltyFromRepairCost(int repairCost, int penalty) {
        assertEquals(penalty, EnchantOrderCostModel.workPenaltyFromRepairCost(repairCost));
    }

    /** A listed weight is what a book pays a level: half the anvil cost, at least 1. */
    @Test
    void listedWeightsAreTheBookCostOfEachEnchantment() {
        TestStacks.REGISTRY.listElements().forEach(e -> assertEquals(Math.max(1, e.value().getAnvilCost() / 2),
            EnchantOrderCostModel.enchantWeight(e), e.unwrapKey().orElseThrow().toString()));
    }

    @Test
    void mergeLevelCostAddsBothPenaltiesAndStaysInIntRange() {
        assertEquals(9, EnchantOrderCostModel.mergeLevelCost(2, 5, 1));
        assertEquals(Integer.MAX_VALUE / 4, EnchantOrderCostModel.mergeLevelCost(31, 1, 31));
        assertEquals(Integer.MAX_VALUE / 4, EnchantOrderCostModel.mergeLevelCost(30, 5, 30));
    }
}
