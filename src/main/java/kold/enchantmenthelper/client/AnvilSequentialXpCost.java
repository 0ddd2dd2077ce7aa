package kold.enchantmenthelper.client;

import java.util.List;

import net.minecraft.world.entity.player.Player;

/**
 * Converts anvil level costs into vanilla experience points.
 */
public final class AnvilSequentialXpCost {
    private AnvilSequentialXpCost() {
    }

    /**
     * Total experience points needed to go from level 0 to {@code targetLevel}.
     */
    public static long xpFromZeroToReachLevel(int targetLevel) {
        // Zero or negative levels cost nothing.
        if (targetLevel <= 0) {
            return 0L;
        }
        return totalExperiencePoints(targetLevel, 0f);
    }

    /**
     * Points needed from level 0 to reach the sum of all positive step costs (all levels held at once).
     */
    public static long bookOrderMaxXpUsagePoints(List<Integer> stepLevelCosts) {
        int totalLevels = 0;
        for (int c : stepLevelCosts) {
            if (c > 0) {
                totalLevels += c;
            }
        }
        // Example for costs [10, 20]: max gives level 30 = 1395 points, while min gives 160 + 550
        // = 710.
        return xpFromZeroToReachLevel(totalLevels);
    }

    /**
     * Sum of {@link #xpFromZeroToReachLevel} per positive step cost (each step paid from level 0).
     */
    public static long bookOrderMinXpUsagePoints(List<Integer> stepLevelCosts) {
        long sum = 0L;
        for (int c : stepLevelCosts) {
            if (c > 0) {
                sum += xpFromZeroToReachLevel(c);
            }
        }
        return sum;
    }

    /** Vanilla XP points needed to advance one level at the current level. */
    public static int xpNeededForNextLevelAt(int level) {
        // Three vanilla bands. For example, level 0 needs 7, level 15 needs 37 and level 30 needs
        // 112.
        if (level >= 30) {
            return 112 + 9 * (level - 30);
        }
        if (level >= 15) {
            return 37 + 5 * (level - 15);
        }
        return 7 + 2 * level;
    }

    /** Total experience points represented by a level + progress pair on the real bar. */
    public static long totalExperiencePoints(int level, float progress) {
        long total = 0L;
        // Summed level by level, so the work grows linearly with the level.
        for (int i = 0; i < level; i++) {
            total += xpNeededForNextLevelAt(i);
        }
        int needHere = xpNeededForNextLevelAt(level);
        // Partial progress is floored. For example, 0.5 at level 0 gives floor(3.5) = 3.
        total += (long) Math.floor(progress * needHere);
        return total;
    }

    /**
     * {@link #pointsForSequentialLevelCosts} starting from the player's current level and progress.
     */
    public static long totalPointsForSequentialLevelCosts(Player player, List<Integer> levelCosts) {
        return pointsForSequentialLevelCosts(
            player.experienceLevel, player.experienceProgress, levelCosts);
    }

    /**
     * Experience points removed when the level costs are paid in order from the given start;
     * the bar never goes below level 0.
     */
    public static long pointsForSequentialLevelCosts(
        int startLevel,
        float startProgress,
        List<Integer> levelCosts) {
        int level = startLevel;
        float progress = startProgress;
        long spent = 0L;
        for (int c : levelCosts) {
            if (c <= 0) {
                continue;
            }
            long before = totalExperiencePoints(level, progress);
            int newLevel = level - c;
            // A cost at or above the current level empties the bar and drops progress. Otherwise
            // the progress fraction carries over to the lower level.
            if (newLevel <= 0) {
                level = 0;
                progress = 0f;
            } else {
                level = newLevel;
            }
            // Spending never exceeds what the player holds. For example, level 5 with no progress
            // paying 10 spends 55.
            spent += (before - totalExperiencePoints(level, progress));
        }
        return spent;
    }

}
