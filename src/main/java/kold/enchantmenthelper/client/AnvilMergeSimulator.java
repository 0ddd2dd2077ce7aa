package kold.enchantmenthelper.client;

import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/**
 * Replays the vanilla anvil combine of two stacks (no rename) to get its level cost and result
 * before anything is clicked. Pure and deterministic: the inputs are never changed and no client
 * state is read, so the boolean form may run on the planner thread.
 */
public final class AnvilMergeSimulator {
    /** Vanilla shows "Too Expensive!" from this cost on, unless the player has infinite materials. */
    private static final int TOO_EXPENSIVE_COST = 40;
    /** Same cap as EnchantOrderCostModel.mergeLevelCost, so callers summing costs in int stay in range. */
    private static final int MAX_COST = Integer.MAX_VALUE / 4;

    /**
     * @param cost anvil level cost, both prior-work penalties included
     * @param result a new output stack; callers may keep or change it
     */
    public record MergeResult(int cost, ItemStack result) {
    }

    private AnvilMergeSimulator() {
    }

    /** Client-thread form: the player's game mode decides the infinite-materials rules. */
    static Optional<MergeResult> simulate(ItemStack left, ItemStack right, Player player) {
        return simulate(left, right, player.hasInfiniteMaterials());
    }

    /**
     * Empty when the anvil would refuse: nothing usable in either slot, a right stack that is neither
     * an enchanted book nor the same damageable item, every enchantment of the right stack rejected,
     * nothing to do, or a cost of 40 or more without infinite materials.
     */
    static Optional<MergeResult> simulate(ItemStack left, ItemStack right, boolean infiniteMaterials) {
        if (left.isEmpty() || !EnchantmentHelper.canStoreEnchantments(left) || right.isEmpty()) {
            return Optional.empty();
        }
        boolean rightIsBook = right.has(DataComponents.STORED_ENCHANTMENTS);
        int maxDamage = left.getOrDefault(DataComponents.MAX_DAMAGE, 0);
        boolean sameDamageable = maxDamage > 0 && ItemStack.isSameItem(left, right);
        // Repair materials (e.g. diamonds on a diamond sword) are not simulated.
        if (!rightIsBook && !sameDamageable) {
            return Optional.empty();
        }

        ItemStack result = left.copy();
        long cost = 0;
        if (sameDamageable && !rightIsBook) {
            // Both durabilities add up plus a 12% bonus. Costs 2 only when it repairs something.
            int remaining = (maxDamage - left.getDamageValue()) + (maxDamage - right.getDamageValue()) + maxDamage * 12 / 100;
            int newDamage = Math.max(0, maxDamage - remaining);
            if (newDamage < left.getDamageValue()) {
                result.set(DataComponents.DAMAGE, newDamage);
                cost += 2;
            }
        }

        // The result's enchantments grow from the left ones, in their order; new ones go last.
        Object2IntLinkedOpenHashMap<Holder<Enchantment>> merged = new Object2IntLinkedOpenHashMap<>();
        for (Object2IntMap.Entry<Holder<Enchantment>> e : EnchantmentHelper.getEnchantmentsForCrafting(left).entrySet()) {
            merged.put(e.getKey(), e.getIntValue());
        }
        boolean anyAccepted = false;
        boolean anyRejected = false;
        for (Object2IntMap.Entry<Holder<Enchantment>> e : EnchantmentHelper.getEnchantmentsForCrafting(right).entrySet()) {
            Holder<Enchantment> holder = e.getKey();
            Enchantment enchantment = holder.value();
            // Equal levels go up by one (V + V stays V at the cap); otherwise the higher level wins.
            int onLeft = merged.getInt(holder);
            int level = e.getIntValue();
            level = onLeft == level ? level + 1 : Math.max(level, onLeft);
            level = Math.min(level, enchantment.getMaxLevel());

            boolean accepted = enchantment.canEnchant(left) || infiniteMaterials || left.is(Items.ENCHANTED_BOOK);
            // Each clash with an enchantment already on the result costs one level, accepted or not.
            for (Holder<Enchantment> other : merged.keySet()) {
                if (!other.equals(holder) && !Enchantment.areCompatible(holder, other)) {
                    accepted = false;
                    cost++;
                }
            }
            if (!accepted) {
                anyRejected = true;
                continue;
            }
            anyAccepted = true;
            merged.put(holder, level);
            // Books carry enchantments at half the anvil cost, but never below 1 per level.
            int anvilCost = enchantment.getAnvilCost();
            if (rightIsBook) {
                anvilCost = Math.max(1, anvilCost / 2);
            }
            cost += (long) anvilCost * level;
            if (left.getCount() > 1) {
                // A whole stack on the left is always too expensive.
                cost = TOO_EXPENSIVE_COST;
            }
        }
        if (anyRejected && !anyAccepted) {
            return Optional.empty();
        }
        if (cost <= 0) {
            return Optional.empty();
        }

        int leftRepairCost = left.getOrDefault(DataComponents.REPAIR_COST, 0);
        int rightRepairCost = right.getOrDefault(DataComponents.REPAIR_COST, 0);
        long total = Math.clamp(cost + leftRepairCost + rightRepairCost, 0L, (long) MAX_COST);
        if (total >= TOO_EXPENSIVE_COST && !infiniteMaterials) {
            return Optional.empty();
        }

        ItemEnchantments.Mutable enchantments = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        for (Object2IntMap.Entry<Holder<Enchantment>> e : merged.object2IntEntrySet()) {
            enchantments.set(e.getKey(), e.getIntValue());
        }
        EnchantmentHelper.setEnchantments(result, enchantments.toImmutable());
        result.set(DataComponents.REPAIR_COST,
            AnvilMenu.calculateIncreasedRepairCost(Math.max(leftRepairCost, rightRepairCost)));
        return Optional.of(new MergeResult((int) total, result));
    }
}
