/*
 * Decides which real enchanted books a player would spend to produce a plan's hypothetical books.
 * The public method turns the hypotheticals into single-unit requirements. It turns the inventory,
 * anvil inputs and cursor into a pool of single-unit books. It then repeatedly consumes one of two
 * things: the pool book that exactly matches the most remaining requirements, or, failing that, a
 * smallest cluster of pool books that AnvilMergeSimulator can merge into one book at a
 * single-enchant requirement's level. Requirements and pool are local lists that shrink as books
 * are chosen, and the player and menu are only read; one requirement that neither step can meet
 * makes the whole result null.
 */
package kold.enchantmenthelper.client;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.ItemEnchantments;

import org.jetbrains.annotations.Nullable;

/**
 * Enchanted books in the player's inventory and the open anvil (its slots and the cursor) for showing a
 * concrete put-together plan ("use")—only books that match the hypothetical books of the plan.
 */
public final class InventoryBooksForPlan {

    /** Max books (operations) in one merge cluster — avoids combinatorial explosion. */
    private static final int MAX_BOOKS_PER_MERGE_CLUSTER = 7;

    /** When trimming: keep the strongest candidates for a given enchant first. */
    private static final int MAX_MERGE_CANDIDATE_POOL_INDEXES = 16;

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private InventoryBooksForPlan() {
    }

    /**
     * Returns one stack per enchanted book to "consume" for a full put-together plan to match hypothetical
     * book outputs, or null if the books at hand cannot cover them. Does not mutate the player or anvil.
     * Empty hypotheticals → empty list. Uses a covering heuristic: hardest requirements first, best single
     * match, then merge-combos.
     */
    @Nullable
    public static List<ItemStack> pickBooksCoveringHypotheticals(Player player, List<ItemStack> hypotheticalBooks) {
        // Inventory-only form: with no anvil menu, books in the anvil slots or on the cursor are
        // not counted.
        return pickBooksCoveringHypotheticals(player, null, hypotheticalBooks);
    }

    /**
     * Anvil-aware form; a null menu gives the same pool as the inventory-only overload.
     */
    @Nullable
    public static List<ItemStack> pickBooksCoveringHypotheticals(
            Player player,
            @Nullable AnvilMenu anvilMenu,
            List<ItemStack> hypotheticalBooks) {
        // Each hypothetical stack becomes one requirement whatever its count, so a hypothetical
        // stack of two asks for one book; non-book stacks are ignored.
        List<ItemStack> requirements = new ArrayList<>();
        for (ItemStack h : hypotheticalBooks) {
            if (h.isEmpty() || !h.is(Items.ENCHANTED_BOOK)) {
                continue;
            }
            ItemStack one = h.copy();
            one.setCount(1);
            requirements.add(one);
        }
        if (requirements.isEmpty()) {
            return List.of();
        }

        // The pool holds one single-count copy per physical book, so a stack of three identical
        // books can serve up to three picks, each copy being removed once used.
        List<ItemStack> pool = new ArrayList<>();
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.isEmpty() || !s.is(Items.ENCHANTED_BOOK)) {
                continue;
            }
            for (int j = 0; j < s.getCount(); j++) {
                ItemStack one = s.copy();
                one.setCount(1);
                pool.add(one);
            }
        }
        if (anvilMenu != null) {
            // Only the input slots 0 and 1 are read: the result slot holds a preview made from
            // them, not a book of its own.
            for (int slot : new int[] {
                0, 1
            }) {
                ItemStack s = anvilMenu.getSlot(slot).getItem();
                if (s.isEmpty() || !s.is(Items.ENCHANTED_BOOK)) {
                    continue;
                }
                for (int j = 0; j < s.getCount(); j++) {
                    ItemStack one = s.copy();
                    one.setCount(1);
                    pool.add(one);
                }
            }
            ItemStack carried = anvilMenu.getCarried();
            if (!carried.isEmpty() && carried.is(Items.ENCHANTED_BOOK)) {
                for (int j = 0; j < carried.getCount(); j++) {
                    ItemStack one = carried.copy();
                    one.setCount(1);
                    pool.add(one);
                }
            }
        }

        // Order matters only to the merge fallback below, which tries targets from the highest
        // required level down; the single-book pick scans the whole pool regardless.
        sortRequirementsHardestFirst(requirements);

        // Each pass removes at least one requirement or returns null, so the loop always ends.
        List<ItemStack> chosen = new ArrayList<>();
        while (!requirements.isEmpty()) {
            int bestIdx = -1;
            int bestCover = 0;
            for (int pi = 0; pi < pool.size(); pi++) {
                ItemStack cand = pool.get(pi);
                int cover = countRequirementsCovered(cand, requirements);
                // Strict comparison: among books covering the same number, the earliest pool index
                // wins, i.e. inventory slots before anvil inputs before the cursor. Example:
                // coverage counts 2, 2, 1 pick index 0.
                if (cover > bestCover) {
                    bestCover = cover;
                    bestIdx = pi;
                }
            }
            if (bestIdx >= 0 && bestCover > 0) {
                ItemStack pick = pool.remove(bestIdx);
                chosen.add(pick.copy());
                // A book carrying several enchantments at the needed levels can settle several
                // requirements at once.
                requirements.removeIf(r -> bookCoversRequirement(pick, r));
                continue;
            }

            // Reached only when no remaining pool book exactly matches any remaining requirement.
            boolean mergedSomething = false;
            for (ItemStack targetReq : new ArrayList<>(requirements)) {
                // Requirements with zero or several enchantments have no merge target and are
                // skipped here.
                Target t = extractSingleEnchantTarget(targetReq);
                if (t == null) {
                    continue;
                }
                int[] subset = findMergeSubsetIndices(t, pool);
                if (subset == null) {
                    continue;
                }
                // Prefer consuming the last indices first to avoid shifting.
                List<ItemStack> taken = new ArrayList<>(subset.length);
                for (int i = subset.length - 1; i >= 0; i--) {
                    int idx = subset[i];
                    // findMergeSubsetIndices returns indices in ascending order, so removing from
                    // the end leaves the smaller indices still pointing at their books.
                    taken.add(pool.remove(idx).copy());
                }
                for (ItemStack b : taken) {
                    chosen.add(b.copy());
                }
                // Besides the target, any other requirement that one of the taken books already
                // matches on its own is settled too.
                requirements.removeIf(r -> bookCoversAny(taken, r));
                // The target is dropped explicitly because no taken book matches it individually;
                // only their merge does.
                requirements.remove(targetReq);
                mergedSomething = true;
                break;
            }
            if (!mergedSomething) {
                // Some requirement can be met neither by one book nor by a merge, so the partial
                // selection is discarded.
                return null;
            }
        }
        return List.copyOf(chosen);
    }

    /**
     * Enchantment and exact level that a single-enchant requirement asks for.
     */
    private record Target(Holder<Enchantment> holder, int level) {

    }

    /**
     * Yields a target only for a requirement with exactly one enchantment; zero or several give
     * null.
     */
    @Nullable
    private static Target extractSingleEnchantTarget(ItemStack hypotheticalNeed) {
        ItemEnchantments need = EnchantmentHelper.getEnchantmentsForCrafting(hypotheticalNeed);
        if (need.size() != 1) {
            return null;
        }
        Object2IntMap.Entry<Holder<Enchantment>> e = need.entrySet().iterator().next();
        return new Target(e.getKey(), e.getIntValue());
    }

    /**
     * Sorts by the highest level on each requirement, descending, then by the key's hash code so
     * equal levels keep a consistent order; requirements without a single keyed enchantment sort
     * as 0 within their level.
     */
    private static void sortRequirementsHardestFirst(List<ItemStack> requirements) {
        requirements.sort(
            Comparator.comparingInt((ItemStack r) -> -maxEnchantLevelOnBook(r))
                .thenComparingInt(r -> holderSortKey(extractHolderKey(r))));
    }

    private static int holderSortKey(@Nullable ResourceKey<Enchantment> k) {
        return k == null ? 0 : k.hashCode();
    }

    /**
     * Key of the sole enchantment; null for zero or several enchantments or for a holder without a
     * resource key.
     */
    @Nullable
    private static ResourceKey<Enchantment> extractHolderKey(ItemStack r) {
        ItemEnchantments n = EnchantmentHelper.getEnchantmentsForCrafting(r);
        if (n.size() != 1) {
            return null;
        }
        return n.entrySet()
            .iterator()
            .next()
            .getKey()
            .unwrapKey()
            .orElse(null);
    }

    /**
     * Highest level of any enchantment on the book, 0 for a book with none.
     */
    private static int maxEnchantLevelOnBook(ItemStack book) {
        int m = 0;
        for (Object2IntMap.Entry<Holder<Enchantment>> e : EnchantmentHelper.getEnchantmentsForCrafting(book).entrySet()) {
            m = Math.max(m, e.getIntValue());
        }
        return m;
    }

    @Nullable
    private static int[] findMergeSubsetIndices(Target target, List<ItemStack> pool) {
        // A level above the enchantment's maximum, or at most 0, can't come from a merge. Example:
        // a need of level 6 for an enchantment capped at 5 returns null at once.
        int maxLevel = target.holder().value().getMaxLevel();
        if (target.level() > maxLevel || target.level() <= 0) {
            return null;
        }
        // Strict: only books that carry the target enchant; then relaxed: any book in the pool.
        for (boolean relaxed : new boolean[] { false, true }) {
            List<Integer> candidates = trimMergeCandidates(
                pool,
                candidateIndicesForMerge(pool, target.holder(), relaxed),
                target.holder());
            if (candidates.isEmpty()) {
                continue;
            }
            // Clusters start at two books because a single exactly matching book would already
            // have been taken by the single-book step.
            final int minN = 2;
            // Example: with 16 candidates and a 20-book pool, sizes 2 to 7 are tried; with 3
            // candidates, only 2 and 3.
            final int maxN = Math.min(MAX_BOOKS_PER_MERGE_CLUSTER, Math.min(candidates.size(), pool.size()));
            // Sizes go upward so the first hit uses the fewest books; within one size the first
            // combination in candidate order wins.
            for (int k = minN; k <= maxN; k++) {
                int[] combo = new int[k];
                int[] found = combineAndTest(target, pool, candidates, k, 0, combo, 0);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Strict mode keeps indices whose book has the target enchantment above level 0; relaxed mode
     * keeps every index.
     */
    private static List<Integer> candidateIndicesForMerge(
        List<ItemStack> pool,
        Holder<Enchantment> targetEnch,
        boolean relaxed) {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < pool.size(); i++) {
            if (relaxed
                || enchantLevelOnItem(EnchantmentHelper.getEnchantmentsForCrafting(pool.get(i)), targetEnch) > 0) {
                out.add(i);
            }
        }
        return out;
    }

    /**
     * Beyond 16 candidates, keeps the 16 with the highest target level; List.sort is stable, so
     * ties keep pool order, and in relaxed mode books without the enchantment fill only leftover
     * places.
     */
    private static List<Integer> trimMergeCandidates(List<ItemStack> pool, List<Integer> candidates, Holder<Enchantment> targetEnch) {
        if (candidates.size() <= MAX_MERGE_CANDIDATE_POOL_INDEXES) {
            return candidates;
        }
        List<Integer> copy = new ArrayList<>(candidates);
        copy.sort(
            Comparator.comparingInt(
                (Integer i) -> -enchantLevelOnItem(
                    EnchantmentHelper.getEnchantmentsForCrafting(pool.get(i)),
                    targetEnch)));
        return new ArrayList<>(copy.subList(0, MAX_MERGE_CANDIDATE_POOL_INDEXES));
    }

    /**
     * Fills combo[depth] with candidates at increasing positions, so each set of k candidates is
     * tested once, in lexicographic order; 16 candidates and k = 2 give 120 sets. Trimming can
     * reorder candidates, so combo need not be ascending, and the sorted copy lets the caller
     * remove from the end.
     */
    @Nullable
    private static int[] combineAndTest(
            Target target,
            List<ItemStack> pool,
            List<Integer> candidates,
            int k,
            int depth,
            int[] combo,
            int startCandPos) {
        if (depth == k) {
            List<ItemStack> stacks = new ArrayList<>(k);
            for (int i = 0; i < k; i++) {
                stacks.add(pool.get(combo[i]));
            }
            if (mergeClusterCanReachRequirement(stacks, target.holder(), target.level())) {
                int[] sorted = combo.clone();
                Arrays.sort(sorted);
                return sorted;
            }
            return null;
        }
        for (int ci = startCandPos; ci < candidates.size(); ci++) {
            combo[depth] = candidates.get(ci);
            int[] r = combineAndTest(target, pool, candidates, k, depth + 1, combo, ci + 1);
            if (r != null) {
                return r;
            }
        }
        return null;
    }

    /**
     * True if some merge order of these books (via {@link AnvilMergeSimulator}) yields a single book with
     * {@code targetEnch} at exactly {@code needLevel}.
     */
    private static boolean mergeClusterCanReachRequirement(
        List<ItemStack> stacks,
        Holder<Enchantment> targetEnch,
        int needLevel) {
        // Base case: only the target's level must match exactly; other enchantments on the merged
        // book are ignored.
        if (stacks.size() == 1) {
            return enchantLevelOnItem(
                EnchantmentHelper.getEnchantmentsForCrafting(stacks.get(0)), targetEnch) == needLevel;
        }
        // Tries every unordered pair in both argument orders, replaces the pair with its merge
        // result and recurses, exploring every merge tree; true only once all books have become
        // one book.
        for (int i = 0; i < stacks.size(); i++) {
            for (int j = i + 1; j < stacks.size(); j++) {
                ItemStack a = stacks.get(i);
                ItemStack b = stacks.get(j);
                for (Optional<AnvilMergeSimulator.MergeResult> res : List.of(
                    AnvilMergeSimulator.simulate(a, b, true),
                    AnvilMergeSimulator.simulate(b, a, true))) {
                    // An empty result means the simulator refused that pairing, which prunes that
                    // branch.
                    if (res.isEmpty()) {
                        continue;
                    }
                    // The result copy is forced to a count of one so it stands for a single book
                    // in the next round.
                    ItemStack out = res.get().result().copy();
                    out.setCount(1);
                    List<ItemStack> next = new ArrayList<>(stacks.size() - 1);
                    for (int k = 0; k < stacks.size(); k++) {
                        if (k != i && k != j) {
                            next.add(stacks.get(k));
                        }
                    }
                    next.add(out);
                    if (mergeClusterCanReachRequirement(next, targetEnch, needLevel)) {
                        return true;
                    }
                }
            }
        }
        // Also reached when every pairing was refused by the simulator.
        return false;
    }

    /**
     * True if any one of the books on its own matches the need exactly.
     */
    private static boolean bookCoversAny(List<ItemStack> books, ItemStack need) {
        for (ItemStack b : books) {
            if (bookCoversRequirement(b, need)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Number of still-open requirements this single book matches exactly on its own.
     */
    private static int countRequirementsCovered(ItemStack cand, List<ItemStack> requirements) {
        int n = 0;
        for (ItemStack r : requirements) {
            if (bookCoversRequirement(cand, r)) {
                n++;
            }
        }
        return n;
    }

    /** True if {@code inventoryUnit} has every enchantment of {@code needHypothetical} at exactly the needed level. */
    private static boolean bookCoversRequirement(ItemStack inventoryUnit, ItemStack needHypothetical) {
        // A need with no enchantments is never covered, so an unenchanted hypothetical can't be
        // satisfied.
        ItemEnchantments need = EnchantmentHelper.getEnchantmentsForCrafting(needHypothetical);
        if (need.isEmpty()) {
            return false;
        }
        ItemEnchantments have = EnchantmentHelper.getEnchantmentsForCrafting(inventoryUnit);
        // Extra enchantments on the inventory book are allowed, but each needed one must match
        // level for level. Example: needing level 3 while having level 4 fails.
        for (Object2IntMap.Entry<Holder<Enchantment>> e : need.entrySet()) {
            if (enchantLevelOnItem(have, e.getKey()) != e.getIntValue()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Looks the enchantment up by holder, then by equal resource key, then by the same Enchantment
     * instance. A holder without a key skips the last two and yields 0 unless the direct lookup
     * hit, and 0 also means no match.
     */
    private static int enchantLevelOnItem(ItemEnchantments onBook, Holder<Enchantment> candidate) {
        int direct = onBook.getLevel(candidate);
        if (direct > 0) {
            return direct;
        }
        Optional<ResourceKey<Enchantment>> target = candidate.unwrapKey();
        if (target.isEmpty()) {
            return 0;
        }
        for (Object2IntMap.Entry<Holder<Enchantment>> e : onBook.entrySet()) {
            Optional<ResourceKey<Enchantment>> k = e.getKey().unwrapKey();
            if (k.isPresent() && k.get().equals(target.get())) {
                return e.getIntValue();
            }
        }
        for (Object2IntMap.Entry<Holder<Enchantment>> e : onBook.entrySet()) {
            if (e.getKey().value() == candidate.value()) {
                return e.getIntValue();
            }
        }
        return 0;
    }
}
