/*
 * Builds text for anvil combine logging. stackSignature encodes an item's id, count, repair cost
 * and sorted enchant list into one string, and pairSignature joins two of them so a changed input
 * pair can be detected. formatLiveCombineBlock wraps both inputs, the simulated result and the
 * costs into a multi-line block for the log. Enchant entries are sorted so that signatures do not
 * depend on map iteration order.
 */
package kold.enchantmenthelper.client;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/** Helpers that format anvil combine log lines. */
public final class AnvilCombineLogHelper {
    private AnvilCombineLogHelper() {
    }

    /**
     * Stable key: items + enchant list + prior work (repair cost) for this pair.
     * Counts are included in {@link #stackSignature} — different stack sizes must not share a signature.
     */
    public static String pairSignature(ItemStack left, ItemStack right) {
        // Left comes before right, so swapping the inputs yields a different signature.
        return stackSignature(left) + "\n|\n" + stackSignature(right);
    }

    public static String stackSignature(ItemStack stack) {
        if (stack.isEmpty()) {
            return "<empty>";
        }
        // Produces e.g.
        // "minecraft:diamond_pickaxe#x1#priorWorkNbt=3#ench={minecraft:unbreaking=3}" for a single
        // pickaxe with repair cost 3 and Unbreaking III; a missing repair cost prints as 0.
        return BuiltInRegistries.ITEM.getKey(stack.getItem())
            + "#x"
            + stack.getCount()
            + "#priorWorkNbt="
            + stack.getOrDefault(DataComponents.REPAIR_COST, 0)
            + "#"
            + enchantSummary(EnchantmentHelper.getEnchantmentsForCrafting(stack));
    }

    /**
     * Gives the same output as stackSignature, which already returns "<empty>" for empty stacks.
     */
    public static String compactLine(ItemStack stack) {
        if (stack.isEmpty()) {
            return "<empty>";
        }
        return stackSignature(stack);
    }

    /**
     * @param mergeLevelCost vanilla attach level cost (same number as the anvil UI)
     * @param plannerStyleXpPoints one {@link EnchantOrderStepXp#experienceForMergeLevelCost} value, not cumulative XP
     */
    public static String formatLiveCombineBlock(
        ItemStack left,
        ItemStack right,
        int mergeLevelCost,
        long plannerStyleXpPoints,
        ItemStack resultPreview) {
        StringBuilder sb = new StringBuilder(512);
        sb.append("\n--- enchantmenthelper: anvil combine (client sim) ---\n");
        sb.append("mergeLevelCost (vanilla anvil levels shown on UI)=").append(mergeLevelCost);
        sb.append("\nplannerStepXpEstimate (EnchantOrderStepXp for one step at this cost)=")
            .append(plannerStyleXpPoints)
            .append(" (not cumulative player-level XP)\n");
        sb.append("LEFT:  ").append(compactLine(left)).append('\n');
        sb.append("RIGHT: ").append(compactLine(right)).append('\n');
        sb.append("RESULT (simulated): ").append(compactLine(resultPreview)).append('\n');
        // This fixed note is appended to every block regardless of the inputs.
        sb.append(
                "note: merging multi-enchant books adds more anvil cost than separate one-enchant books; ")
            .append(
                "the book-order panel still plans from one-enchant hypotheticals unless that is upgraded.\n");
        sb.append("------\n");
        return sb.toString();
    }

    /**
     * Entries render as "id=level" and are sorted as strings, so "minecraft:sharpness=5" precedes
     * "minecraft:unbreaking=3"; an empty set gives "ench={}".
     */
    static String enchantSummary(ItemEnchantments enchants) {
        if (enchants.isEmpty()) {
            return "ench={}";
        }
        List<String> parts = new ArrayList<>();
        for (Object2IntMap.Entry<Holder<Enchantment>> e : enchants.entrySet()) {
            parts.add(enchantId(e.getKey()) + "=" + e.getIntValue());
        }
        parts.sort(Comparator.naturalOrder());
        return "ench={" + String.join(", ", parts) + "}";
    }

    /**
     * Uses the registry key when present; otherwise it uses the quoted description text, with
     * inner double quotes turned into single quotes so the quoting stays balanced.
     */
    private static String enchantId(Holder<Enchantment> h) {
        Optional<ResourceKey<Enchantment>> k = h.unwrapKey();
        if (k.isPresent()) {
            return k.get().identifier().toString();
        }
        return "\"" + h.value().description().getString().replace("\"", "'") + "\"";
    }
}
