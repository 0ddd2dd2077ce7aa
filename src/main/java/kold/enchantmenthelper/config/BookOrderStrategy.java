/*
 * Names the two ways a book order can be ranked and builds each constant's display, cycle-label
 * and objective translation keys from its lowercased name, so renaming a constant changes all
 * three keys.
 */
package kold.enchantmenthelper.config;

import java.util.Locale;

import net.minecraft.network.chat.Component;

public enum BookOrderStrategy {
    LEAST_MIN_XP,
    LEAST_TOTAL_LEVELS;

    public Component getDisplayName() {
        // Locale.ROOT keeps the lowercased key the same under any system locale.
        return Component.translatable("enchantmenthelper.config.enum.book_order_strategy." + name().toLowerCase(Locale.ROOT));
    }

    /** Short label for the cycle button. */
    public Component cycleButtonShortLabel() {
        return Component.translatable("enchantmenthelper.anvil_path.strategy_cycle_short." + name().toLowerCase(Locale.ROOT));
    }

    /** Translation key describing what this strategy minimizes. */
    public String objectiveTranslationKey() {
        return "enchantmenthelper.anvil_path.objective_" + name().toLowerCase(Locale.ROOT);
    }
}
