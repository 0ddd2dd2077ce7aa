/*
 * Builds one row for each registered enchantment that can go on a given stack. Each row pairs the
 * enchantment with the anvil level cost of a max-level single-enchant book and, in inventory-books
 * planning mode, a level cap taken from books the player actually holds. Cost comes from
 * AnvilMergeSimulator when a player is present, otherwise from EnchantOrderCostModel formulas
 * alone. Rows are then sorted with usable rows first, most expensive first, then by display name.
 * A loaded client level is required, because the enchantment registry is read from it.
 */
package kold.enchantmenthelper.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kold.enchantmenthelper.EnchantmentHelperMod;
import kold.enchantmenthelper.config.BookPlanningMode;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

import org.jetbrains.annotations.Nullable;

/**
 * Anvil planner: build rows for the Enchantment Helper panel and keep them sorted.
 */
public final class AnvilApplicableEnchantments {
    /** Use for {@link SelectableRow#cost()} when no anvil path exists. */
    public static final int NO_COST = -1;
    /** {@link SelectableRow#inventoryBookMax()} — planning mode is anything but “inventory books”. */
    public static final int NO_INVENTORY_LIMIT = -1;

    /**
     * @param cost {@link #NO_COST} = no anvil path, so pick is disabled.
     * @param inventoryBookMax max {@code i} in (id,{@code i}) the player can still pick; {@link #NO_INVENTORY_LIMIT} = no inventory limit.
     */
    public record SelectableRow(Holder<Enchantment> holder, int displayLevel, int cost, int inventoryBookMax) {
        /**
         * This constructor leaves inventoryBookMax at NO_INVENTORY_LIMIT, which is what rows get
         * outside inventory-books mode.
         */
        public SelectableRow(Holder<Enchantment> holder, int displayLevel, int cost) {
            this(holder, displayLevel, cost, NO_INVENTORY_LIMIT);
        }

        /**
         * Returns displayLevel, clamped by inventoryBookMax when a limit applies; e.g.
         * displayLevel 4 with held books reaching 3 yields 3.
         */
        public int maxPickLevel() {
            if (inventoryBookMax == NO_INVENTORY_LIMIT) {
                return displayLevel;
            }
            return Math.min(displayLevel, inventoryBookMax);
        }

        /**
         * A row is pickable only when an anvil path exists. Under an inventory limit, at least
         * level 1 must also be reachable from held books.
         */
        public boolean selectable() {
            if (cost == NO_COST) {
                return false;
            }
            if (inventoryBookMax == NO_INVENTORY_LIMIT) {
                return true;
            }
            return inventoryBookMax > 0;
        }
    }

    private AnvilApplicableEnchantments() {
    }

    public static List<SelectableRow> buildSelectableRows(ItemStack stack, @Nullable Player player) {
        return buildSelectableRows(stack, player, null);
    }

    /**
     * @param anvilMenu if non-null, its slots are also part of inventory-book merge planning
     */
    public static List<SelectableRow> buildSelectableRows(
        ItemStack stack,
        @Nullable Player player,
        @Nullable AnvilMenu anvilMenu) {
        // Empty stacks and items that cannot hold enchantments get no rows, and so does the case
        // with no client level.
        if (stack.isEmpty() || !EnchantmentHelper.canStoreEnchantments(stack)) {
            return List.of();
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return List.of();
        }

        Registry<Enchantment> registry = mc.level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        BookPlanningMode mode = EnchantmentHelperMod.config().bookPlanningMode;
        // Both inventory lookups run only in INVENTORY_BOOKS mode with a non-null player.
        // Otherwise invMaxByKey stays null, which later marks every row as unlimited.
        Map<ResourceKey<Enchantment>, Integer> invMaxByKey = mode == BookPlanningMode.INVENTORY_BOOKS && player != null
            ? InventoryEnchantedBooks.maxLevelsByKey(player, anvilMenu)
            : null;
        List<ItemStack> invBookSingles =
            invMaxByKey != null
                ? InventoryEnchantedBooks.allEnchantedBookSingles(player, anvilMenu)
                : List.of();

        List<SelectableRow> rows = new ArrayList<>();
        for (Holder<Enchantment> holder : registry.listElements().toList()) {
            if (!holder.value().canEnchant(stack)) {
                continue;
            }
            int displayMax = holder.value().getMaxLevel();
            int invBookMax = NO_INVENTORY_LIMIT;
            if (invMaxByKey != null) {
                Optional<ResourceKey<Enchantment>> key = holder.unwrapKey();
                // In inventory mode, holders without a registry key are skipped because the
                // per-key level map cannot be consulted for them.
                if (key.isEmpty()) {
                    continue;
                }
                // The cap from merging held books is seeded with the best level held for this key,
                // or 0 when none is held.
                invBookMax = InventoryEnchantedBooks.achievableMaxLevelFromMergedBooks(
                    holder,
                    invMaxByKey.getOrDefault(key.get(), 0),
                    invBookSingles);
            }
            // Cost is priced for a book at the enchantment's max level, even when the inventory
            // cap is lower.
            ItemStack book = HypotheticalEnchantedBook.singleEnchant(holder, displayMax);
            int cost = anvilLevelsForBookOnTool(stack, book, player);
            if (invBookMax == NO_INVENTORY_LIMIT) {
                rows.add(new SelectableRow(holder, displayMax, cost));
            } else {
                rows.add(new SelectableRow(holder, displayMax, cost, invBookMax));
            }
        }

        // Rows with NO_COST sort last, then cost descending, then the full localized name; e.g.
        // costs 5, NO_COST, 12 end up ordered 12, 5, NO_COST.
        rows.sort(Comparator
            .comparingInt((SelectableRow r) -> r.cost == NO_COST ? 1 : 0)
            .thenComparing(SelectableRow::cost, Comparator.reverseOrder())
            .thenComparing(r -> net.minecraft.world.item.enchantment.Enchantment
                .getFullname(r.holder, r.displayLevel)
                .getString()));
        return rows;
    }

    /**
     * With no player there is nothing to simulate against, so the cost comes from the formula path
     * without the allowed-cost check. With a player, either a failed simulation or a cost the cost
     * model rejects (given creative status) becomes NO_COST.
     */
    private static int anvilLevelsForBookOnTool(ItemStack tool, ItemStack book, @Nullable Player player) {
        if (player == null) {
            return mergeCostIgnoringSimulate(tool, book);
        }
        Optional<AnvilMergeSimulator.MergeResult> merge = AnvilMergeSimulator.simulate(tool, book, player);
        if (merge.isEmpty()) {
            return NO_COST;
        }
        int cost = merge.get().cost();
        boolean creative = player.hasInfiniteMaterials();
        if (!EnchantOrderCostModel.isMergeAllowed(cost, creative)) {
            return NO_COST;
        }
        return cost;
    }

    /**
     * Feeds the tool's work penalty, the book's enchant value and the book's work penalty into
     * mergeLevelCost. It does not check whether the merge is permitted.
     */
    private static int mergeCostIgnoringSimulate(ItemStack tool, ItemStack book) {
        int toolW = EnchantOrderCostModel.workPenaltyW(tool);
        int bookL = EnchantOrderCostModel.totalEnchantValue(book);
        int bookW = EnchantOrderCostModel.workPenaltyW(book);
        return EnchantOrderCostModel.mergeLevelCost(toolW, bookL, bookW);
    }
}
