/*
 * Reads enchanted books from the player's inventory and, when a menu is given, from the anvil's
 * two input slots and the cursor. maxLevelsByKey folds their stored enchantments into a per-key
 * maximum, inventoryBooksSignature folds their hash codes into one int, and
 * allEnchantedBookSingles expands them into single-count copies. achievableMaxLevelFromMergedBooks
 * combines that maximum and those copies in a memoized depth-first search through
 * AnvilMergeSimulator. The search finds the highest level of one enchantment that merging could
 * reach. No state is kept between calls; the memo lives for one search.
 */
package kold.enchantmenthelper.client;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.ItemEnchantments;

import org.jetbrains.annotations.Nullable;

/**
 * Enchanted books in the player's main inventory and optionally the open
 * {@link net.minecraft.world.inventory.AnvilMenu} (its slots and the cursor).
 */
public final class InventoryEnchantedBooks {

    /** Cap for exhaustive merge search; larger pools are trimmed to this size. */
    private static final int MAX_POOL_FOR_MERGE_SEARCH = 10;

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private InventoryEnchantedBooks() {
    }

    /** Maximum of each enchantment’s level on any single enchanted book in inventory (and on the anvil, if given). */
    public static Map<ResourceKey<Enchantment>, Integer> maxLevelsByKey(@Nullable Player player) {
        // Inventory only; books in the anvil or on the cursor are not seen.
        return maxLevelsByKey(player, null);
    }

    /**
     * A null player contributes nothing, so a null player and a null menu give an empty map.
     */
    public static Map<ResourceKey<Enchantment>, Integer> maxLevelsByKey(
            @Nullable Player player,
            @Nullable AnvilMenu anvilMenu) {
        Map<ResourceKey<Enchantment>, Integer> out = new HashMap<>();
        if (player != null) {
            for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                ItemStack stack = player.getInventory().getItem(i);
                accumulateBook(stack, out);
            }
        }
        if (anvilMenu != null) {
            for (ItemStack s : anvilInputAndCursorStacks(anvilMenu)) {
                accumulateBook(s, out);
            }
        }
        return out;
    }

    private static List<ItemStack> anvilInputAndCursorStacks(AnvilMenu menu) {
        // Always three stacks, some possibly empty or not books; callers filter them.
        List<ItemStack> stacks = new ArrayList<>(4);
        // The result slot is left out: it holds a preview made from the inputs, not a book of its own.
        for (int slot : new int[] { 0, 1 }) {
            stacks.add(menu.getSlot(slot).getItem());
        }
        stacks.add(menu.getCarried());
        return stacks;
    }

    private static void accumulateBook(ItemStack stack, Map<ResourceKey<Enchantment>, Integer> out) {
        if (!stack.is(Items.ENCHANTED_BOOK)) {
            return;
        }
        // Reads the stored-enchantments component directly, so a book without one counts as empty
        // and adds nothing.
        ItemEnchantments stored = stack.getOrDefault(DataComponents.STORED_ENCHANTMENTS, ItemEnchantments.EMPTY);
        if (stored.isEmpty()) {
            return;
        }
        for (Object2IntMap.Entry<Holder<Enchantment>> e : stored.entrySet()) {
            Optional<ResourceKey<Enchantment>> key = e.getKey().unwrapKey();
            // Enchantments whose holder has no resource key can't be keyed and are left out.
            if (key.isEmpty()) {
                continue;
            }
            int lv = e.getIntValue();
            // Keeps the higher of the existing and new level. Example: a level-3 book then a
            // level-5 book of the same enchantment leave 5.
            out.merge(key.get(), lv, Math::max);
        }
    }

    /** Hash over the enchanted book stacks in inventory (and on the anvil, if given). */
    public static int inventoryBooksSignature(@Nullable Player player) {
        return inventoryBooksSignature(player, null);
    }

    public static int inventoryBooksSignature(@Nullable Player player, @Nullable AnvilMenu anvilMenu) {
        // Order-dependent hash with multiplier 31 over each book stack's hashCode, in slot order
        // and then anvil inputs and cursor. Non-book stacks don't change it, and with no books it
        // stays 1.
        int h = 1;
        if (player != null) {
            for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                ItemStack s = player.getInventory().getItem(i);
                if (s.is(Items.ENCHANTED_BOOK)) {
                    h = 31 * h + s.hashCode();
                }
            }
        }
        if (anvilMenu != null) {
            for (ItemStack s : anvilInputAndCursorStacks(anvilMenu)) {
                if (s.is(Items.ENCHANTED_BOOK)) {
                    h = 31 * h + s.hashCode();
                }
            }
        }
        return h;
    }

    /**
     * Every enchanted book (each stack expanded to one single-count copy per item) from inventory and, if given,
     * the anvil, for the merge-based part of {@link #achievableMaxLevelFromMergedBooks}.
     */
    public static List<ItemStack> allEnchantedBookSingles(@Nullable Player player) {
        return allEnchantedBookSingles(player, null);
    }

    /**
     * Each stack of count n becomes n single-count copies, so every book can be used once in a
     * merge search.
     */
    public static List<ItemStack> allEnchantedBookSingles(@Nullable Player player, @Nullable AnvilMenu anvilMenu) {
        List<ItemStack> out = new ArrayList<>();
        if (player != null) {
            for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                ItemStack s = player.getInventory().getItem(i);
                if (s.isEmpty() || !s.is(Items.ENCHANTED_BOOK)) {
                    continue;
                }
                for (int j = 0; j < s.getCount(); j++) {
                    ItemStack one = s.copy();
                    one.setCount(1);
                    out.add(one);
                }
            }
        }
        if (anvilMenu != null) {
            for (ItemStack s : anvilInputAndCursorStacks(anvilMenu)) {
                if (s.isEmpty() || !s.is(Items.ENCHANTED_BOOK)) {
                    continue;
                }
                for (int j = 0; j < s.getCount(); j++) {
                    ItemStack one = s.copy();
                    one.setCount(1);
                    out.add(one);
                }
            }
        }
        return out;
    }

    /**
     * Uses the inventory-only overloads, so anvil and cursor books are not counted; a null player
     * yields 0, and a holder without a resource key starts from a direct level of 0.
     */
    public static int achievableMaxLevelFromMergedBooks(@Nullable Player player, Holder<Enchantment> holder) {
        if (player == null) {
            return 0;
        }
        Map<ResourceKey<Enchantment>, Integer> maxOnBook = maxLevelsByKey(player);
        Optional<ResourceKey<Enchantment>> rk = holder.unwrapKey();
        int direct = rk.map(k -> maxOnBook.getOrDefault(k, 0)).orElse(0);
        return achievableMaxLevelFromMergedBooks(holder, direct, allEnchantedBookSingles(player));
    }

    /**
     * Uses {@link AnvilMergeSimulator} to merge same-enchant books; result capped at the enchantment's max level.
     */
    public static int achievableMaxLevelFromMergedBooks(Holder<Enchantment> holder, int directMaxOnAnyBook,
            List<ItemStack> allBookSingles) {
        // The enchantment's maximum level bounds every result.
        int cap = holder.value().getMaxLevel();
        // A single book already at the cap makes a merge search pointless.
        if (directMaxOnAnyBook >= cap) {
            return cap;
        }
        List<ItemStack> pool = new ArrayList<>();
        for (ItemStack one : allBookSingles) {
            // Only books that carry the enchantment at some level are merge candidates.
            if (enchantLevelOnBook(one, holder) > 0) {
                pool.add(one);
            }
        }
        // With fewer than two candidates no merge is possible, so the direct maximum stands.
        if (pool.size() < 2) {
            return directMaxOnAnyBook;
        }
        if (pool.size() > MAX_POOL_FOR_MERGE_SEARCH) {
            // Keep the strongest books for the target enchant.
            pool.sort(Comparator.comparingInt(s -> -enchantLevelOnBook(s, holder)));
            // Above 10 books, keeps the 10 with the highest target level, which keeps the pairwise
            // search small.
            pool = new ArrayList<>(pool.subList(0, MAX_POOL_FOR_MERGE_SEARCH));
        }
        int fromMerge = dfsMaxEnchantAfterBookMerges(pool, holder, cap, new HashMap<>());
        // Example: cap 5, direct 3 and a merge tree reaching 4 give 4; a search result above 5
        // would still give 5.
        return Math.min(cap, Math.max(directMaxOnAnyBook, fromMerge));
    }

    /**
     * Starts from the best capped target level on any single book. It then merges every pair in
     * both argument orders through AnvilMergeSimulator and recurses with one book fewer, skipping
     * refused merges and returning as soon as cap is reached. Results are memoized by the multiset
     * of book contents, so the same books reached through a different merge order are searched
     * once.
     */
    private static int dfsMaxEnchantAfterBookMerges(
            List<ItemStack> stacks, Holder<Enchantment> target, int cap, Map<String, Integer> memo) {
        // The key ignores list order, so permutations of the same books share a memo entry.
        String key = multisetEnchantKey(stacks);
        Integer cached = memo.get(key);
        if (cached != null) {
            return cached;
        }
        int best = 0;
        for (ItemStack s : stacks) {
            best = Math.max(best, Math.min(enchantLevelOnBook(s, target), cap));
        }
        if (best >= cap) {
            memo.put(key, cap);
            return cap;
        }
        for (int i = 0; i < stacks.size(); i++) {
            for (int j = i + 1; j < stacks.size(); j++) {
                ItemStack a = stacks.get(i);
                ItemStack b = stacks.get(j);
                for (Optional<AnvilMergeSimulator.MergeResult> res : List.of(
                        AnvilMergeSimulator.simulate(a, b, true),
                        AnvilMergeSimulator.simulate(b, a, true))) {
                    if (res.isEmpty()) {
                        continue;
                    }
                    ItemStack out = res.get().result().copy();
                    // Count forced to one so the merged result stands for a single book.
                    out.setCount(1);
                    List<ItemStack> next = new ArrayList<>(stacks.size() - 1);
                    for (int k = 0; k < stacks.size(); k++) {
                        if (k != i && k != j) {
                            next.add(stacks.get(k));
                        }
                    }
                    next.add(out);
                    best = Math.max(best, dfsMaxEnchantAfterBookMerges(next, target, cap, memo));
                    if (best >= cap) {
                        memo.put(key, cap);
                        return cap;
                    }
                }
            }
        }
        memo.put(key, best);
        return best;
    }

    /**
     * Per-book signatures are sorted before joining with "|", so books X then Y give the same key
     * as Y then X.
     */
    private static String multisetEnchantKey(List<ItemStack> stacks) {
        List<String> parts = new ArrayList<>(stacks.size());
        for (ItemStack s : stacks) {
            parts.add(bookStoredEnchantSignature(s));
        }
        Collections.sort(parts);
        return String.join("|", parts);
    }

    /**
     * Builds "identifier=level" for each keyed enchantment, sorted and joined with ","; sorting
     * makes the result independent of enchantment order.
     */
    private static String bookStoredEnchantSignature(ItemStack book) {
        ItemEnchantments ench = EnchantmentHelper.getEnchantmentsForCrafting(book);
        List<String> parts = new ArrayList<>();
        for (Object2IntMap.Entry<Holder<Enchantment>> e : ench.entrySet()) {
            Optional<ResourceKey<Enchantment>> k = e.getKey().unwrapKey();
            if (k.isPresent()) {
                parts.add(k.get().identifier() + "=" + e.getIntValue());
            }
        }
        Collections.sort(parts);
        return String.join(",", parts);
    }

    private static int enchantLevelOnBook(ItemStack book, Holder<Enchantment> candidate) {
        return enchantLevelOnItem(EnchantmentHelper.getEnchantmentsForCrafting(book), candidate);
    }

    /**
     * Level of {@code candidate} on {@code onBook}: matched by holder, then by same key, then by same value.
     */
    private static int enchantLevelOnItem(ItemEnchantments onBook, Holder<Enchantment> candidate) {
        int direct = onBook.getLevel(candidate);
        if (direct > 0) {
            return direct;
        }
        Optional<ResourceKey<Enchantment>> tgt = candidate.unwrapKey();
        if (tgt.isEmpty()) {
            return 0;
        }
        for (Object2IntMap.Entry<Holder<Enchantment>> e : onBook.entrySet()) {
            Optional<ResourceKey<Enchantment>> k = e.getKey().unwrapKey();
            if (k.isPresent() && k.get().equals(tgt.get())) {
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
