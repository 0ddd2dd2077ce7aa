/*
 * Plans an anvil order for applying a selection of enchantments to a base item and turns the
 * chosen plan into panel rows. buildPanelLines derives one single-enchant hypothetical book for
 * each enchant the item still lacks. listPlannerCandidates then runs several orderings over those
 * books, every step simulated by AnvilMergeSimulator and gated by
 * EnchantOrderCostModel.isMergeAllowed: a memoized exhaustive search, grouped pairing, an
 * apply-only permutation search and two greedy passes. The configured strategy picks one
 * candidate, preferring complete plans. The winner's steps are split into a book-merge section and
 * an on-item section beneath optional summary lines. Each call builds its own lists and memo, so
 * calls share no mutable state apart from reading the mod config.
 */
package kold.enchantmenthelper.client;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import kold.enchantmenthelper.EnchantmentHelperMod;
import kold.enchantmenthelper.config.BookOrderStrategy;
import kold.enchantmenthelper.config.BookPlanningMode;
import kold.enchantmenthelper.config.EnchantmentHelperConfig;

import net.minecraft.ChatFormatting;
import net.minecraft.SharedConstants;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.ItemEnchantments;

import org.jetbrains.annotations.Nullable;

/**
 * Suggests low-cost anvil merge orders for missing enchants, using a solo-enchanted book to prime the tool (when needed)
 * and an order that often combines enchants in dedicated books first to reduce penalty/XP vs. chaining everything on the tool.
 *
 * <p>Two modes: {@link BookOrderStrategy#LEAST_MIN_XP} (cheapest min-side tooltip XP for the totals) or
 * {@link BookOrderStrategy#LEAST_TOTAL_LEVELS} (smallest sum of per-step anvil level costs). Both share the same candidate shortlist; see {@link #listPlannerCandidates}. Step <em>costs</em> use
 * {@link AnvilMergeSimulator#simulate}; DP bookkeeping respects {@link
 * EnchantOrderCostModel#isMergeAllowed}. Tracked {@code l}/{@code w} on candidate stacks use
 * the lightweight model for ordering heuristics. Summary <em>XP</em> lines use {@link EnchantOrderStepXp} (polynomial per-step
 * XP and order-optimal min/max totals), not {@link AnvilSequentialXpCost} (vanilla cumulative level XP).
 */
public final class AnvilEnchantOrderPlanner {

    /**
     * Starting value for the best cost in the greedy and permutation searches, so that any allowed
     * step cost or total replaces it. It is only compared against and never added to.
     */
    private static final int INF = 0x1fff_ffff;

    /** Use exhaustive order search of books + steps when at most this many books remain at once. */
    private static final int OPTIMAL_MERGE_CAP = 7;
    /**
     * The permutation search evaluates up to n! apply orders, so it only runs for at most 8 books
     * (40,320 orders); the memoized search has its own lower cap.
     */
    private static final int PERMUTE_CAP = 8;

    private AnvilEnchantOrderPlanner() {
    }

    /**
     * Shown when there is no base item or no selection; the translation key depends on whether
     * book planning reads inventory books.
     */
    private static Component pickOnLeftHint() {
        return Component.translatable(
                EnchantmentHelperMod.config().bookPlanningMode == BookPlanningMode.INVENTORY_BOOKS
                        ? "enchantmenthelper.anvil_path.pick_on_left_inventory"
                        : "enchantmenthelper.anvil_path.pick_on_left"
        ).withStyle(ChatFormatting.DARK_GRAY);
    }

    /**
     * Stack snapshot with l from EnchantOrderCostModel.totalEnchantValue and w from workPenaltyW.
     * The grouped strategy picks books by l; from() builds the snapshot on a copy of the given
     * stack.
     */
    private record Tracked(ItemStack stack, int l, int w) {

        static Tracked from(ItemStack s) {
            ItemStack c = s.copy();
            return new Tracked(c, EnchantOrderCostModel.totalEnchantValue(c), EnchantOrderCostModel.workPenaltyW(c));
        }
    }

    /**
     * Result of merging two books: cost is the simulator's level cost, out is the merged book, and
     * mergeLeft/mergeRight record which orientation produced it so the step label shows that
     * order.
     */
    private record CostMerge(int cost, Tracked out, Tracked mergeLeft, Tracked mergeRight) {
    }

    private enum PathStepKind {
        BOOK_MERGE,
        ITEM_APPLY
    }

    /**
     * One planned anvil operation in execution order; cost is the simulated level cost, and kind
     * decides whether the step is listed under book merges or under on-item applies.
     */
    private record Step(
            Component label,
            int cost,
            PathStepKind kind,
            /** Book stacks highlighted in the hover overlay for this line. */
            List<ItemStack> hoverHighlightBooks
    ) {

        /**
         * The highlight copies are set to count 1, so the hover overlay matches single books
         * whatever count the source stacks carry.
         */
        static Step bookMerge(Tracked a, Tracked b, int mergeCost) {
            ItemStack ca = a.stack.copy();
            ItemStack cb = b.stack.copy();
            ca.setCount(1);
            cb.setCount(1);
            return new Step(
                    EnchantedBookLabels.describeMerge(a.stack, b.stack),
                    mergeCost,
                    PathStepKind.BOOK_MERGE,
                    List.of(ca, cb)
            );
        }

        /**
         * An on-item step names only the book being applied; the tool itself is not part of the
         * label or the highlights.
         */
        static Step itemApply(Tracked book, int applyCost) {
            ItemStack c = book.stack.copy();
            c.setCount(1);
            return new Step(
                    EnchantedBookLabels.describeBook(book.stack),
                    applyCost,
                    PathStepKind.ITEM_APPLY,
                    List.of(c)
            );
        }
    }

    /**
     * Score of the remaining work from a search state: summed polynomial XP, summed level costs
     * and the number of paid steps. Which field decides first depends on minXpPrimary.
     */
    private record DpScore(long minXpSum, int levelSum, int stepCount) {

        /**
         * Score of a state with no books left, the base case of the recursion.
         */
        private static final DpScore ZERO = new DpScore(0L, 0, 0);
        /**
         * Sentinel for a state with no allowed path; its fields exceed both thresholds in
         * impossible(), so best() always prefers any real score over it.
         */
        private static final DpScore IMPOSSIBLE =
                new DpScore(0xfff_ffff_ffff_ffffL, 0x1fff_ffff, 0x1fff_ffff);

        /**
         * Prepends one step to a sub-score. A non-positive cost returns the score unchanged, so
         * free steps add no XP, levels or step count. Example: a sub-score of levelSum 5 and
         * stepCount 1 plus a cost of 3 gives levelSum 8 and stepCount 2, with minXpSum raised by
         * the XP for a 3-level step.
         */
        DpScore addStep(int levelCost) {
            if (levelCost <= 0) {
                return this;
            }
            return new DpScore(
                    minXpSum + EnchantOrderStepXp.experienceForMergeLevelCost(levelCost),
                    levelSum + levelCost,
                    stepCount + 1
            );
        }

        /**
         * The thresholds sit below the IMPOSSIBLE field values, so the sentinel is caught even if
         * it were grown by a step.
         */
        boolean impossible() {
            return levelSum >= 0x0fff_ffff || minXpSum >= 0x7ff_ffff_ffff_ffffL;
        }

        /**
         * An impossible side loses outright. Otherwise the primary measure decides (XP when
         * minXpPrimary, else levels), then the other measure, then fewer steps, and a full tie
         * keeps a. Example: with minXpPrimary false, levelSum 12 against 10 picks the second score
         * regardless of XP.
         */
        static DpScore best(DpScore a, DpScore b, boolean minXpPrimary) {
            if (a.impossible()) {
                return b;
            }
            if (b.impossible()) {
                return a;
            }
            if (minXpPrimary) {
                int c = Long.compare(a.minXpSum, b.minXpSum);
                if (c != 0) {
                    return c < 0 ? a : b;
                }
                c = Integer.compare(a.levelSum, b.levelSum);
                if (c != 0) {
                    return c < 0 ? a : b;
                }
                return a.stepCount <= b.stepCount ? a : b;
            }
            int c = Integer.compare(a.levelSum, b.levelSum);
            if (c != 0) {
                return c < 0 ? a : b;
            }
            c = Long.compare(a.minXpSum, b.minXpSum);
            if (c != 0) {
                return c < 0 ? a : b;
            }
            return a.stepCount <= b.stepCount ? a : b;
        }
    }

    /**
     * totalCost is the sum of step costs. unusedBooks counts books left over when a greedy pass
     * found no allowed step. finalTool is the simulated stack after the last step.
     */
    private record OrderResult(List<Step> steps, int totalCost, int unusedBooks, ItemStack finalTool) {
    }

    /** Per-candidate summary for head-to-head comparison (simulator-backed level totals). */
    private record PlanMetrics(long minXpBound, long maxXpBound, int totalLevels, int finalAnvilPenalty, int stepCount) {

        /** Sentinel penalty for a final tool stack that is empty. */
        private static final int EMPTY_FINAL_TOOL_PENALTY = 0x0fff_ffff;

        /**
         * XP bounds come from the step costs taken in execution order. An empty final stack gets
         * the sentinel penalty, so it never looks cheaper in penalty than a real tool.
         */
        static PlanMetrics from(OrderResult r) {
            List<Integer> costs = new ArrayList<>(r.steps().size());
            for (Step s : r.steps()) {
                costs.add(s.cost());
            }
            long minXp = EnchantOrderStepXp.bookOrderMinXpSum(costs);
            long maxXp = EnchantOrderStepXp.bookOrderMaxXpForTotalLevels(costs);
            ItemStack ft = r.finalTool();
            int penalty = ft.isEmpty()
                    ? EMPTY_FINAL_TOOL_PENALTY
                    : EnchantOrderCostModel.workPenaltyW(ft);
            return new PlanMetrics(minXp, maxXp, r.totalCost(), penalty, r.steps().size());
        }
    }

    /**
     * One planner shortlist entry: a complete stitched {@link OrderResult} plus the sub-strategy that produced it
     * (DP / grouped / greedy / …) and {@link PlanMetrics}.
     */
    private record ScoredCandidate(OrderResult result, String baseStrategyId, PlanMetrics metrics) {

        /**
         * Metrics are computed once here, so the pairwise comparisons in the planners do not
         * recompute them.
         */
        static ScoredCandidate of(OrderResult result, String baseStrategyId) {
            return new ScoredCandidate(result, baseStrategyId, PlanMetrics.from(result));
        }
    }

    /**
     * result is null when no candidate survived. strategy is "NONE" in that case, otherwise the
     * mode name, '#', and the sub-strategy id, and it is used only for logging.
     */
    private record PlanOutcome(@Nullable OrderResult result, String strategy) {
    }

    /**
     * Flattens the panel into a single component list and uses the configured book-order strategy.
     */
    public static List<Component> buildLines(ItemStack baseItem, Player player, List<PlannedEnchant> plannedFromSelection) {
        return mergeBookOrderPanelLines(buildPanelLines(baseItem, BookOrderPlayerContext.from(player), plannedFromSelection));
    }

    /**
     * Same as the Player overload but takes a ready context; summary lines come first, then the
     * scroll body.
     */
    public static List<Component> buildLines(ItemStack baseItem, BookOrderPlayerContext ctx, List<PlannedEnchant> plannedFromSelection) {
        return mergeBookOrderPanelLines(buildPanelLines(baseItem, ctx, plannedFromSelection, EnchantmentHelperMod.config().bookOrderStrategy));
    }

    public static List<Component> buildLines(
            ItemStack baseItem,
            BookOrderPlayerContext ctx,
            List<PlannedEnchant> plannedFromSelection,
            BookOrderStrategy bookOrderStrategy
    ) {
        return mergeBookOrderPanelLines(buildPanelLines(baseItem, ctx, plannedFromSelection, bookOrderStrategy));
    }

    /**
     * Wraps the player into a context and uses the configured strategy.
     */
    public static BookOrderPanelLines buildPanelLines(ItemStack baseItem, Player player, List<PlannedEnchant> plannedFromSelection) {
        return buildPanelLines(baseItem, BookOrderPlayerContext.from(player), plannedFromSelection,
                EnchantmentHelperMod.config().bookOrderStrategy);
    }

    public static BookOrderPanelLines buildPanelLines(ItemStack baseItem, BookOrderPlayerContext ctx, List<PlannedEnchant> plannedFromSelection) {
        return buildPanelLines(baseItem, ctx, plannedFromSelection, EnchantmentHelperMod.config().bookOrderStrategy);
    }

    public static BookOrderPanelLines buildPanelLines(
            ItemStack baseItem,
            BookOrderPlayerContext ctx,
            List<PlannedEnchant> plannedFromSelection,
            BookOrderStrategy bookOrderStrategy
    ) {
        // Passing null makes the planner derive books from the selection instead of using an
        // explicit starter list.
        return buildPanelLines(baseItem, ctx, plannedFromSelection, bookOrderStrategy, null);
    }

    /**
     * @param starterBooksOverride {@code null} = rely on {@link #hypotheticalBooksForSelection}; else use copy of this list
     *                             as the first hypothetical tomes.
     */
    public static BookOrderPanelLines buildPanelLines(
            ItemStack baseItem,
            BookOrderPlayerContext ctx,
            List<PlannedEnchant> plannedFromSelection,
            BookOrderStrategy bookOrderStrategy,
            @Nullable List<ItemStack> starterBooksOverride
    ) {
        // With no base item or nothing selected, no planning is attempted and only the hint line
        // is returned.
        if (baseItem.isEmpty()) {
            return bodyOnlyBookOrderLines(pickOnLeftHint());
        }
        if (plannedFromSelection.isEmpty()) {
            return bodyOnlyBookOrderLines(pickOnLeftHint());
        }
        // A null map skips this check. Otherwise each selected enchant not yet on the tool at its
        // target level must be available at least at that level. The first shortfall aborts
        // planning with a red message. Example: target Sharpness V, tool has III, inventory best
        // is IV, so the message names Sharpness V and shows 4.
        Map<ResourceKey<Enchantment>, Integer> inv = ctx.inventoryEnchantMaxLevels();
        if (inv != null) {
            ItemEnchantments onToolForInv = EnchantmentHelper.getEnchantmentsForCrafting(baseItem);
            for (PlannedEnchant p : plannedFromSelection) {
                Optional<ResourceKey<Enchantment>> rk = p.holder().unwrapKey();
                if (rk.isEmpty()) {
                    continue;
                }
                // The target is clamped to 1..max level, the same rule
                // hypotheticalBooksForSelection uses, so both agree on what counts as still
                // needed.
                int target = Math.clamp(p.level(), 1, p.holder().value().getMaxLevel());
                if (enchantLevelOnItem(onToolForInv, p.holder()) >= target) {
                    continue;
                }
                int have = inv.getOrDefault(rk.get(), 0);
                if (have < target) {
                    Component needName = Enchantment.getFullname(p.holder(), target);
                    return bodyOnlyBookOrderLines(
                            Component.translatable("enchantmenthelper.anvil_path.inventory_missing_level", needName, have)
                                    .withStyle(ChatFormatting.RED)
                    );
                }
            }
        }
        // An override list is copied, so later changes to the caller's list do not affect the
        // plan.
        List<ItemStack> books = starterBooksOverride != null
                ? List.copyOf(starterBooksOverride)
                : hypotheticalBooksForSelection(baseItem, plannedFromSelection);
        // No book means every selected enchant is already present at its target level, or the
        // override list was empty.
        if (books.isEmpty()) {
            return bodyOnlyBookOrderLines(
                    Component.translatable("enchantmenthelper.anvil_path.selection_fully_applied").withStyle(ChatFormatting.DARK_GRAY)
            );
        }

        List<Tracked> trackedBooks = new ArrayList<>(books.size());
        for (ItemStack b : books) {
            trackedBooks.add(Tracked.from(b));
        }

        ItemEnchantments onTool = EnchantmentHelper.getEnchantmentsForCrafting(baseItem);
        // Only the first selection row is checked. When it is already satisfied, the grouped
        // strategy must not spend its first book on a solo apply, because books[0] then belongs to
        // a later row.
        PlannedEnchant firstSelected = plannedFromSelection.get(0);
        int firstTarget = Math.min(Math.max(1, firstSelected.level()), firstSelected.holder().value().getMaxLevel());
        boolean skipInitialSoloApply = enchantLevelOnItem(onTool, firstSelected.holder()) >= firstTarget;

        EnchantmentHelperConfig cfg = EnchantmentHelperMod.config();

        // skipInitialSoloApply affects only the grouped strategy; every other candidate ignores
        // it.
        PlanOutcome planned = plan(Tracked.from(baseItem), trackedBooks, ctx, skipInitialSoloApply, bookOrderStrategy);
        OrderResult result = planned.result();
        String strategy = planned.strategy();

        // Planning failures are logged with a null result before the fallback line, so the dev log
        // shows the inputs that led to no order.
        if (result == null || result.steps().isEmpty()) {
            logBookOrderPlan(baseItem, plannedFromSelection, books, null, strategy, ctx, skipInitialSoloApply);
            return bodyOnlyBookOrderLines(
                    Component.translatable("enchantmenthelper.anvil_path.no_valid_order").withStyle(ChatFormatting.DARK_GRAY)
            );
        }

        logBookOrderPlan(baseItem, plannedFromSelection, books, result, strategy, ctx, skipInitialSoloApply);

        TextColor mergeColor = AnvilPathTextColors.fromPreset(cfg.anvilPathBookMergeColor, AnvilPathTextColors.DEFAULT_BOOK_MERGE_RGB);
        TextColor itemColor = AnvilPathTextColors.fromPreset(cfg.anvilPathItemApplyColor, AnvilPathTextColors.DEFAULT_ITEM_APPLY_RGB);

        // These lists only tell whether each section exists; the rows below are emitted by
        // rescanning result.steps, so each section keeps execution order.
        List<Step> mergeSteps = new ArrayList<>();
        List<Step> applySteps = new ArrayList<>();
        for (Step s : result.steps()) {
            if (s.kind() == PathStepKind.BOOK_MERGE) {
                mergeSteps.add(s);
            } else {
                applySteps.add(s);
            }
        }

        // The XP bounds are computed from costs in execution order, the same input
        // PlanMetrics.from uses.
        List<Integer> costsInOrder = new ArrayList<>(result.steps().size());
        for (Step s : result.steps()) {
            costsInOrder.add(s.cost());
        }
        long xpMin = EnchantOrderStepXp.bookOrderMinXpSum(costsInOrder);
        long xpMax = EnchantOrderStepXp.bookOrderMaxXpForTotalLevels(costsInOrder);

        // Each summary line is switched on by its own config flag; the summary stays above the
        // scrollable body.
        List<Component> summary = new ArrayList<>();
        if (cfg.showBookOrderTotalLevels) {
            summary.add(Component.translatable(
                            "enchantmenthelper.anvil_path.total_levels",
                            result.totalCost()
                    )
                    .withStyle(ChatFormatting.GRAY));
        }
        if (cfg.showBookOrderXpUsage) {
            summary.add(Component.translatable(
                            "enchantmenthelper.anvil_path.xp_usage",
                            formatXp(xpMin),
                            formatXp(xpMax)
                    )
                    .withStyle(ChatFormatting.GRAY));
        }
        if (cfg.showBookOrderFinalWorkPenalty) {
            // Reuses PlanMetrics, so an empty final stack shows the sentinel penalty rather than a
            // computed one.
            int penalty = PlanMetrics.from(result).finalAnvilPenalty();
            summary.add(Component.translatable(
                            "enchantmenthelper.anvil_path.final_work_penalty",
                            penalty
                    )
                    .withStyle(ChatFormatting.GRAY));
        }

        boolean willHaveMerge = !mergeSteps.isEmpty();
        boolean willHaveApply = !applySteps.isEmpty();
        List<BookOrderScrollLine> body = new ArrayList<>();
        // A gap row is added only when there are summary lines and at least one section follows
        // them.
        if (!summary.isEmpty() && (willHaveMerge || willHaveApply)) {
            body.add(BookOrderScrollLine.line(bookOrderVGapLine()));
        }

        if (willHaveMerge) {
            body.add(BookOrderScrollLine.line(
                    Component.translatable("enchantmenthelper.anvil_path.section_book_merges").withStyle(ChatFormatting.GOLD)
            ));
            body.add(BookOrderScrollLine.line(bookOrderVGapLine()));
            // Numbering restarts at 1 for this section. Each step produces a main row carrying its
            // hover books, then a cost subline.
            int n = 1;
            for (int gi = 0; gi < result.steps().size(); gi++) {
                Step s = result.steps().get(gi);
                if (s.kind() == PathStepKind.BOOK_MERGE) {
                    // Per-step XP uses the same polynomial formula as DpScore.addStep, not
                    // cumulative level XP.
                    long stepXp = EnchantOrderStepXp.experienceForMergeLevelCost(s.cost());
                    body.add(BookOrderScrollLine.stepMain(formatPathStepMain(n++, s, mergeColor), s.hoverHighlightBooks()));
                    body.add(BookOrderScrollLine.subline(formatPathStepCostSubline(s.cost(), stepXp)));
                }
            }
        }

        if (willHaveApply) {
            body.add(BookOrderScrollLine.line(
                    Component.translatable("enchantmenthelper.anvil_path.section_on_item").withStyle(ChatFormatting.GOLD)
            ));
            body.add(BookOrderScrollLine.line(bookOrderVGapLine()));
            // The on-item section numbers its own steps from 1, independently of the merge
            // section.
            int n = 1;
            for (int gi = 0; gi < result.steps().size(); gi++) {
                Step s = result.steps().get(gi);
                if (s.kind() == PathStepKind.ITEM_APPLY) {
                    long stepXp = EnchantOrderStepXp.experienceForMergeLevelCost(s.cost());
                    body.add(BookOrderScrollLine.stepMain(formatPathStepMain(n++, s, itemColor), s.hoverHighlightBooks()));
                    body.add(BookOrderScrollLine.subline(formatPathStepCostSubline(s.cost(), stepXp)));
                }
            }
        }

        // This count is non-zero only for a partial greedy plan, which is chosen only when no
        // candidate in the pool used every book.
        if (result.unusedBooks() > 0) {
            body.add(BookOrderScrollLine.line(
                    Component.translatable("enchantmenthelper.anvil_path.unused_books", result.unusedBooks())
                            .withStyle(ChatFormatting.DARK_GRAY)
            ));
        }

        // Both parts are copied into unmodifiable lists before being returned.
        return new BookOrderPanelLines(List.copyOf(summary), List.copyOf(body));
    }

    /**
     * Single-row result with an empty summary, used for hints and error messages.
     */
    private static BookOrderPanelLines bodyOnlyBookOrderLines(Component line) {
        return new BookOrderPanelLines(List.of(), List.of(BookOrderScrollLine.line(line)));
    }

    /**
     * Concatenates summary and body rows, dropping the subline flag and hover data. The two early
     * branches are shortcuts that give the same order as the general case.
     */
    private static List<Component> mergeBookOrderPanelLines(BookOrderPanelLines panel) {
        if (panel.summary().isEmpty()) {
            List<Component> body = new ArrayList<>(panel.scrollBody().size());
            for (BookOrderScrollLine sl : panel.scrollBody()) {
                body.add(sl.line());
            }
            return List.copyOf(body);
        }
        if (panel.scrollBody().isEmpty()) {
            return List.copyOf(panel.summary());
        }
        List<Component> all = new ArrayList<>(panel.summary().size() + panel.scrollBody().size());
        all.addAll(panel.summary());
        for (BookOrderScrollLine sl : panel.scrollBody()) {
            all.add(sl.line());
        }
        return List.copyOf(all);
    }

    /**
     * Groups digits according to the default locale, for example 12345 becomes "12,345" in an
     * English locale.
     */
    private static String formatXp(long points) {
        return NumberFormat.getIntegerInstance().format(points);
    }

    /**
     * Dev-environment only: prints the planner's inputs, chosen candidate, and stepwise result to the game log.
     */
    private static void logBookOrderPlan(
            ItemStack baseItem,
            List<PlannedEnchant> selectionRowOrder,
            List<ItemStack> hypotheticalBooks,
            @Nullable OrderResult result,
            String strategy,
            BookOrderPlayerContext ctx,
            boolean skipInitialSoloApply
    ) {
        // Outside the development environment this returns before building anything, so normal
        // play pays no string-building cost.
        if (!EnchantmentHelperMod.isDevelopmentEnvironment()) {
            return;
        }
        StringBuilder sb = new StringBuilder(1024);
        sb.append("\n=== enchantmenthelper book-order plan ===\n");
        sb.append("mcVersion=").append(SharedConstants.getCurrentVersion().name());
        sb.append(" strategy=").append(strategy);
        sb.append(" creative=").append(ctx.infiniteMaterials());
        sb.append(" skipInitialSoloApply=").append(skipInitialSoloApply).append('\n');
        sb.append("baseItem: ");
        sb.append(stackSummary(baseItem));
        // A missing repair-cost component is shown as 0.
        sb.append(" repairCostNbt=").append(baseItem.getOrDefault(DataComponents.REPAIR_COST, 0));
        sb.append(" workPenaltyW=").append(EnchantOrderCostModel.workPenaltyW(baseItem));
        sb.append(" totalEnchantValue=").append(EnchantOrderCostModel.totalEnchantValue(baseItem));
        sb.append('\n');
        sb.append("baseEnchants: ").append(enchantListSummary(EnchantmentHelper.getEnchantmentsForCrafting(baseItem))).append('\n');
        sb.append("selectionRowOrder (left panel): ");
        for (int i = 0; i < selectionRowOrder.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            PlannedEnchant p = selectionRowOrder.get(i);
            sb.append(enchantId(p.holder())).append('@').append(p.level());
        }
        sb.append('\n');
        sb.append("hypotheticalBooks (chosen level, one per still-needed enchant): count=")
                .append(hypotheticalBooks.size())
                .append('\n');
        sb.append("plannerAssumption: each hypothetical book has exactly ONE enchant at target level. ")
                .append("Real enchanted books often bundle several enchants; merging them in the anvil costs more levels than ")
                .append("pairwise merges of those same enchants on separate books. Enable logAnvilCombines in anvil settings and ")
                .append("watch the log while you combine - those lines are the ground truth for your real stacks.\n");
        for (int i = 0; i < hypotheticalBooks.size(); i++) {
            ItemStack b = hypotheticalBooks.get(i);
            sb.append("  [").append(i).append("] ");
            sb.append(stackSummary(b));
            sb.append(" repairCostNbt=").append(b.getOrDefault(DataComponents.REPAIR_COST, 0));
            sb.append(" workPenaltyW=").append(EnchantOrderCostModel.workPenaltyW(b));
            sb.append(" totalEnchantValue=").append(EnchantOrderCostModel.totalEnchantValue(b));
            sb.append(" | ").append(enchantListSummary(EnchantmentHelper.getEnchantmentsForCrafting(b)));
            sb.append('\n');
        }
        sb.append("constants: OPTIMAL_MERGE_CAP=").append(OPTIMAL_MERGE_CAP);
        sb.append(" PERMUTE_CAP=").append(PERMUTE_CAP);
        sb.append(" MAX_MERGE_LEVELS=").append(EnchantOrderCostModel.MAXIMUM_MERGE_LEVELS).append('\n');
        sb.append("plannerNote: LEAST_MIN_XP / LEAST_TOTAL_LEVELS share one candidate set (OPTIMAL_DP_* = exhaustive merge+apply search when book count <= OPTIMAL_MERGE_CAP; then GROUPED_PAIR, PERMUTE_APPLY_ONLY when <= PERMUTE_CAP, MERGE_GREEDY, APPLY_ONLY_GREEDY).\n");
        sb.append("costModel: step costs and totals use AnvilMergeSimulator.cost (vanilla level cost); ");
        sb.append("Tracked.l/w come from the simulated result stacks for DP/heuristics.\n");
        sb.append("xpBounds: planMetrics + on-screen XP range use EnchantOrderStepXp (polynomial per-step XP), ");
        sb.append("not vanilla cumulative level XP (AnvilSequentialXpCost).\n");

        // Without a result, only the inputs are written, closed by the footer line.
        if (result == null) {
            sb.append("result: <null>\n");
            sb.append("========================================\n");
            EnchantmentHelperMod.LOGGER.info(sb.toString());
            return;
        }

        sb.append("result.totalCost(sum of step costs)=").append(result.totalCost());
        sb.append(" unusedBooks=").append(result.unusedBooks());
        sb.append(" stepCount=").append(result.steps().size()).append('\n');
        PlanMetrics pm = PlanMetrics.from(result);
        sb.append("planMetrics: minXpBound=").append(pm.minXpBound());
        sb.append(" maxXpBound=").append(pm.maxXpBound());
        sb.append(" totalLevels=").append(pm.totalLevels());
        sb.append(" finalAnvilPenalty=").append(pm.finalAnvilPenalty()).append('\n');
        int si = 1;
        for (Step s : result.steps()) {
            sb.append("  step ").append(si++).append(" [").append(s.kind()).append("] cost=").append(s.cost());
            // Double quotes in labels are replaced with single quotes, so the quoted label field
            // stays unambiguous in the log.
            sb.append(" label=\"").append(s.label().getString().replace("\"", "'")).append("\"\n");
        }
        sb.append("--- merge vs apply sections (same as on-screen) ---\n");
        for (Step s : result.steps()) {
            if (s.kind() == PathStepKind.BOOK_MERGE) {
                sb.append("  MERGE ").append(s.label().getString().replace("\"", "'")).append(" (+").append(s.cost()).append(")\n");
            }
        }
        for (Step s : result.steps()) {
            if (s.kind() == PathStepKind.ITEM_APPLY) {
                sb.append("  APPLY ").append(s.label().getString().replace("\"", "'")).append(" (+").append(s.cost()).append(")\n");
            }
        }
        sb.append("========================================\n");
        EnchantmentHelperMod.LOGGER.info(sb.toString());
    }

    /**
     * Registry id plus count, or "<empty>" for an empty stack.
     */
    private static String stackSummary(ItemStack stack) {
        if (stack.isEmpty()) {
            return "<empty>";
        }
        return BuiltInRegistries.ITEM.getKey(stack.getItem()) + " x" + stack.getCount();
    }

    /**
     * Uses the registry id when the holder has a key; otherwise falls back to the description text
     * in quotes.
     */
    private static String enchantId(Holder<Enchantment> h) {
        Optional<ResourceKey<Enchantment>> k = h.unwrapKey();
        if (k.isPresent()) {
            return k.get().identifier().toString();
        }
        return "\"" + h.value().description().getString().replace("\"", "'") + "\"";
    }

    /**
     * Renders "{id=level, ...}" in the map's iteration order; "{}" when there are no enchants.
     */
    private static String enchantListSummary(ItemEnchantments enchants) {
        if (enchants.isEmpty()) {
            return "{}";
        }
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        boolean first = true;
        for (var e : enchants.entrySet()) {
            if (!first) {
                sb.append(", ");
            }
            first = false;
            sb.append(enchantId(e.getKey())).append('=').append(e.getIntValue());
        }
        sb.append('}');
        return sb.toString();
    }

    /**
     * Prefixes the colored label with "n. ", where n is the step's position within its own
     * section.
     */
    private static Component formatPathStepMain(int index, Step s, TextColor stepColor) {
        Component body = AnvilPathTextColors.withStepTextColor(s.label(), stepColor);
        return Component.literal(index + ". ").append(body);
    }

    /** Second line: anvil level cost and polynomial XP for that single step ({@link EnchantOrderStepXp}). */
    private static Component formatPathStepCostSubline(int levelCost, long stepXpPoints) {
        return Component.translatable(
                        "enchantmenthelper.anvil_path.step_levels_xp",
                        levelCost,
                        formatXp(stepXpPoints)
                )
                .withStyle(ChatFormatting.DARK_GRAY);
    }

    /**
     * Hypothetical stub books implied by {@code plannedFromSelection} on {@code baseItem} (same rules as the book-order
     * planner). One stamped enchant per book.
     */
    public static List<ItemStack> startingHypotheticalBooksForPlan(ItemStack baseItem, List<PlannedEnchant> plannedFromSelection) {
        // Public entry for the same derivation the planner uses, returned as an unmodifiable list.
        return List.copyOf(hypotheticalBooksForSelection(baseItem, plannedFromSelection));
    }

    /**
     * Each selection row is handled on its own: the target is clamped to 1..max, rows already met
     * on the tool are skipped, and the rest yield one single-enchant book. Example: Unbreaking
     * (max 3) requested at 5 gives target 3, and a tool with Unbreaking II gets a book of
     * Unbreaking III. Two rows for the same enchant can each produce a book.
     */
    private static List<ItemStack> hypotheticalBooksForSelection(ItemStack baseItem, List<PlannedEnchant> plannedFromSelection) {
        ItemEnchantments onTool = EnchantmentHelper.getEnchantmentsForCrafting(baseItem);
        List<ItemStack> books = new ArrayList<>(plannedFromSelection.size());
        for (PlannedEnchant p : plannedFromSelection) {
            Holder<Enchantment> h = p.holder();
            int max = h.value().getMaxLevel();
            int target = Math.min(Math.max(1, p.level()), max);
            int cur = enchantLevelOnItem(onTool, h);
            if (cur >= target) {
                continue;
            }
            books.add(HypotheticalEnchantedBook.singleEnchant(h, target));
        }
        return books;
    }

    /** Compares enchant entries by resource key (then by value identity), not only by holder instance identity. */
    private static int enchantLevelOnItem(ItemEnchantments onTool, Holder<Enchantment> candidate) {
        int direct = onTool.getLevel(candidate);
        if (direct > 0) {
            return direct;
        }
        Optional<ResourceKey<Enchantment>> target = candidate.unwrapKey();
        if (target.isEmpty()) {
            return 0;
        }
        for (var e : onTool.entrySet()) {
            Optional<ResourceKey<Enchantment>> k = e.getKey().unwrapKey();
            if (k.isPresent() && k.get().equals(target.get())) {
                return e.getIntValue();
            }
        }
        for (var e : onTool.entrySet()) {
            if (e.getKey().value() == candidate.value()) {
                return e.getIntValue();
            }
        }
        return 0;
    }

    /**
     * Both modes build the same candidate pool and differ only in how they compare candidates.
     */
    private static PlanOutcome plan(Tracked tool, List<Tracked> books, BookOrderPlayerContext ctx, boolean skipInitialSoloApply, BookOrderStrategy mode) {
        return switch (mode) {
            case LEAST_MIN_XP -> planLeastMinXp(tool, books, ctx, skipInitialSoloApply);
            case LEAST_TOTAL_LEVELS -> planLeastTotalLevels(tool, books, ctx, skipInitialSoloApply);
        };
    }

    /**
     * Accumulates every <em>successful</em> merge-order heuristic into a shortlist. Each entry carries a
     * <em>sub-strategy id</em> for the logs and pairs it with {@link PlanMetrics} so
     * {@code LEAST_MIN_XP} and {@code LEAST_TOTAL_LEVELS} pick among the <em>same</em> pool with a different tie-break rule.
     */
    private static List<ScoredCandidate> listPlannerCandidates(
            Tracked tool,
            List<Tracked> books,
            BookOrderPlayerContext ctx,
            boolean skipInitialSoloApply
    ) {
        // Candidates are added in a fixed order, and both pickers keep the earlier entry on a full
        // tie, so this order breaks ties: memoized search (levels first, then XP first), grouped,
        // permutation, greedy merge, greedy apply.
        ArrayList<Tracked> bookList = new ArrayList<>(books);
        List<ScoredCandidate> out = new ArrayList<>();
        if (bookList.size() <= OPTIMAL_MERGE_CAP) {
            tryAddScored(out, findOptimalMergesAndApplies(tool, bookList, ctx, false), "OPTIMAL_DP_MIN_LEVELS");
            tryAddScored(out, findOptimalMergesAndApplies(tool, bookList, ctx, true), "OPTIMAL_DP_MIN_MIN_XP");
        }
        // The greedy passes remove from the list they receive, so each gets a fresh copy. bookList
        // itself is only read by the other strategies.
        tryAddScored(out, groupedPairApplyBookOrder(copyTracked(tool), new ArrayList<>(bookList), ctx, skipInitialSoloApply), "GROUPED_PAIR_THEN_APPLY");
        if (bookList.size() <= PERMUTE_CAP) {
            tryAddScored(out, findBestPermutation(tool, bookList, ctx), "PERMUTE_APPLY_ONLY");
        }
        tryAddScored(out, greedyMergeBooksThenApply(tool, new ArrayList<>(bookList), ctx), "MERGE_GREEDY_THEN_APPLY");
        tryAddScored(out, greedyApplyOnly(tool, new ArrayList<>(bookList), ctx), "APPLY_ONLY_GREEDY");
        return out;
    }

    /**
     * Null and step-less results are dropped, so every pool entry has at least one step.
     */
    private static void tryAddScored(List<ScoredCandidate> out, @Nullable OrderResult r, String baseStrategyId) {
        if (r == null || r.steps().isEmpty()) {
            return;
        }
        out.add(ScoredCandidate.of(r, baseStrategyId));
    }

    /**
     * When any full merge order exists (empty tome pile), only those are valid. If everything is partial, we
     * still return partials so the user sees <em>something</em>.
     */
    private static List<ScoredCandidate> preferCompletePlans(List<ScoredCandidate> cands) {
        // Only the two greedy passes can report unused books; every other strategy returns either
        // a complete plan or null.
        List<ScoredCandidate> complete = cands.stream()
                .filter(c -> c.result().unusedBooks() == 0)
                .toList();
        return complete.isEmpty() ? cands : complete;
    }

    /** Debug-level trace of the shortlist considered before a row-specific tie-break picks one (see {@link #listPlannerCandidates}). */
    private static void logPlannerCandidatePoolDebug(String pickingForStrategy, List<ScoredCandidate> pool) {
        // Returns early unless debug logging is on, so the per-candidate formatting is skipped in
        // normal runs.
        if (!EnchantmentHelperMod.LOGGER.isDebugEnabled()) {
            return;
        }
        EnchantmentHelperMod.LOGGER.debug(
                "[enchantmenthelper] book-order candidate pool before {} ({} candidate(s))",
                pickingForStrategy,
                pool.size()
        );
        for (ScoredCandidate c : pool) {
            PlanMetrics m = c.metrics();
            EnchantmentHelperMod.LOGGER.debug(
                    "[enchantmenthelper]   {} | minXp={} maxXp={} totalLevels={} finalAnvilPenalty={} steps={}",
                    c.baseStrategyId(),
                    m.minXpBound(),
                    m.maxXpBound(),
                    m.totalLevels(),
                    m.finalAnvilPenalty(),
                    m.stepCount()
            );
        }
    }

    /**
     * LEAST_MIN_XP: among the same candidate pool as {@link #planLeastTotalLevels}, minimize the lower XP bound, then
     * total levels, then steps; the strategy id gets a {@code #suffix} for the dev log.
     */
    private static PlanOutcome planLeastMinXp(Tracked tool, List<Tracked> books, BookOrderPlayerContext ctx, boolean skipInitialSoloApply) {
        List<ScoredCandidate> pool = preferCompletePlans(listPlannerCandidates(tool, books, ctx, skipInitialSoloApply));
        logPlannerCandidatePoolDebug("LEAST_MIN_XP", pool);
        if (pool.isEmpty()) {
            return new PlanOutcome(null, "NONE");
        }
        // Left fold over the pool; a later candidate replaces the current best only when strictly
        // better.
        ScoredCandidate best = pool.get(0);
        for (int i = 1; i < pool.size(); i++) {
            best = betterByMinTooltipLowerXp(best, pool.get(i));
        }
        return new PlanOutcome(best.result(), "LEAST_MIN_XP#" + best.baseStrategyId());
    }

    /**
     * LEAST_TOTAL_LEVELS: among the <em>same</em> candidate pool, minimize summed level costs, then the min and max
     * XP bounds, then fewer steps.
     */
    private static PlanOutcome planLeastTotalLevels(Tracked tool, List<Tracked> books, BookOrderPlayerContext ctx, boolean skipInitialSoloApply) {
        List<ScoredCandidate> pool = preferCompletePlans(listPlannerCandidates(tool, books, ctx, skipInitialSoloApply));
        logPlannerCandidatePoolDebug("LEAST_TOTAL_LEVELS", pool);
        if (pool.isEmpty()) {
            return new PlanOutcome(null, "NONE");
        }
        // Same fold as the XP mode but with the level-first comparison.
        ScoredCandidate best = pool.get(0);
        for (int i = 1; i < pool.size(); i++) {
            best = betterByMinTotalLevels(best, pool.get(i));
        }
        return new PlanOutcome(best.result(), "LEAST_TOTAL_LEVELS#" + best.baseStrategyId());
    }

    /**
     * b wins only when strictly better on min XP, then total levels, then step count; the max XP
     * bound is not consulted. Example: equal min XP 500, levels 20 against 18, so b wins.
     */
    private static ScoredCandidate betterByMinTooltipLowerXp(ScoredCandidate a, ScoredCandidate b) {
        PlanMetrics ma = a.metrics();
        PlanMetrics mb = b.metrics();
        if (mb.minXpBound() < ma.minXpBound()) {
            return b;
        }
        if (mb.minXpBound() > ma.minXpBound()) {
            return a;
        }
        if (mb.totalLevels() < ma.totalLevels()) {
            return b;
        }
        if (mb.totalLevels() > ma.totalLevels()) {
            return a;
        }
        return mb.stepCount() < ma.stepCount() ? b : a;
    }

    /**
     * Compares total levels, then min XP, then max XP, then step count; on a full tie a is kept.
     */
    private static ScoredCandidate betterByMinTotalLevels(ScoredCandidate a, ScoredCandidate b) {
        PlanMetrics ma = a.metrics();
        PlanMetrics mb = b.metrics();
        if (mb.totalLevels() < ma.totalLevels()) {
            return b;
        }
        if (mb.totalLevels() > ma.totalLevels()) {
            return a;
        }
        if (mb.minXpBound() < ma.minXpBound()) {
            return b;
        }
        if (mb.minXpBound() > ma.minXpBound()) {
            return a;
        }
        if (mb.maxXpBound() < ma.maxXpBound()) {
            return b;
        }
        if (mb.maxXpBound() > ma.maxXpBound()) {
            return a;
        }
        return mb.stepCount() < ma.stepCount() ? b : a;
    }

    /**
     * Anvil-relevant state of a stack: item id, repair cost and sorted enchants only, so stacks differing only in
     * other components share one state.
     */
    private static String stackPlannerStateKey(ItemStack stack) {
        // Produces "<item id>|r<repair cost>|e[<sorted enchants>]". Stack count is left out, so
        // stacks that differ only in count share a key.
        if (stack.isEmpty()) {
            return "empty";
        }
        Identifier itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        int repair = stack.getOrDefault(DataComponents.REPAIR_COST, 0);
        return itemId + "|r" + repair + "|e[" + craftingEnchantKeySorted(stack) + "]";
    }

    /**
     * Entries are sorted, so two stacks with the same enchants in a different map order give the
     * same key.
     */
    private static String craftingEnchantKeySorted(ItemStack stack) {
        ItemEnchantments ench = EnchantmentHelper.getEnchantmentsForCrafting(stack);
        if (ench.isEmpty()) {
            return "";
        }
        List<String> parts = new ArrayList<>();
        for (var e : ench.entrySet()) {
            parts.add(enchantId(e.getKey()) + "=" + e.getIntValue());
        }
        Collections.sort(parts);
        return String.join(",", parts);
    }

    /** Multiset of book stacks: same enchant state and repair cost collapse to one representative for DP / memo keys. */
    private static String booksMultisetPlannerKey(List<Tracked> books) {
        // Sorting makes the key order-independent: books [X, Y] and [Y, X] share one memo entry,
        // and duplicate books collapse the search.
        List<String> keys = new ArrayList<>(books.size());
        for (Tracked b : books) {
            keys.add(stackPlannerStateKey(b.stack));
        }
        Collections.sort(keys);
        return String.join(";", keys);
    }

    private static String stateKey(Tracked tool, List<Tracked> books) {
        // The memo is keyed by tool state plus the book multiset, so different step sequences that
        // reach the same stacks reuse one result.
        return stackPlannerStateKey(tool.stack) + "||" + booksMultisetPlannerKey(books);
    }

    private static Optional<CostMerge> tryMerge(Tracked left, Tracked right, BookOrderPlayerContext ctx) {
        // Simulates putting right into the second slot over left. An empty simulation result or a
        // cost that isMergeAllowed rejects for this context means this orientation is unusable.
        Optional<AnvilMergeSimulator.MergeResult> van = AnvilMergeSimulator.simulate(left.stack, right.stack, ctx.infiniteMaterials());
        if (van.isEmpty()) {
            return Optional.empty();
        }
        int cost = van.get().cost();
        if (!EnchantOrderCostModel.isMergeAllowed(cost, ctx.infiniteMaterials())) {
            return Optional.empty();
        }
        // The merged stack is re-wrapped so l and w reflect the simulated output rather than the
        // inputs.
        ItemStack out = van.get().result().copy();
        return Optional.of(new CostMerge(cost, trackedFromVanilla(out), left, right));
    }

    /** Cheaper of {@code a+b} vs {@code b+a}; {@code null} when neither merge is allowed. */
    private static CostMerge cheaperMergeBooks(Tracked a, Tracked b, BookOrderPlayerContext ctx) {
        // Both orientations are simulated because the level cost can depend on which book sits on
        // the left. On equal cost the a+b order is kept.
        Optional<CostMerge> m1 = tryMerge(a, b, ctx);
        Optional<CostMerge> m2 = tryMerge(b, a, ctx);
        if (m1.isEmpty() && m2.isEmpty()) {
            return null;
        }
        if (m1.isEmpty()) {
            return m2.get();
        }
        if (m2.isEmpty()) {
            return m1.get();
        }
        return m1.get().cost <= m2.get().cost ? m1.get() : m2.get();
    }

    /**
     * Requires a non-empty list. Ties keep the lowest index, because only a strictly larger l
     * moves the choice.
     */
    private static int indexOfMaxEnchantValue(ArrayList<Tracked> list) {
        int idx = 0;
        int maxL = list.get(0).l;
        for (int i = 1; i < list.size(); i++) {
            if (list.get(i).l > maxL) {
                maxL = list.get(i).l;
                idx = i;
            }
        }
        return idx;
    }

    /**
     * Mirror of indexOfMaxEnchantValue: requires a non-empty list, and ties keep the lowest index.
     */
    private static int indexOfMinEnchantValue(ArrayList<Tracked> list) {
        int idx = 0;
        int minL = list.get(0).l;
        for (int i = 1; i < list.size(); i++) {
            if (list.get(i).l < minL) {
                minL = list.get(i).l;
                idx = i;
            }
        }
        return idx;
    }

    /**
     * Unless {@code skipInitialSoloApply} is true, first applies the first book on its own. The remaining books (minus
     * the last one when their count is odd) are split into two halves; the highest-L book of the first half is merged
     * with the lowest-L book of the second half in the cheaper of the two orders, and each merged tome is applied to the
     * tool once. The set-aside odd book is applied at the very end.
     */
    private static OrderResult groupedPairApplyBookOrder(Tracked tool, ArrayList<Tracked> books, BookOrderPlayerContext ctx, boolean skipInitialSoloApply) {
        // No books means nothing to plan, so this strategy contributes no candidate.
        if (books.isEmpty()) {
            return null;
        }
        ArrayList<Tracked> ordered = new ArrayList<>(books);
        List<Step> steps = new ArrayList<>();
        int total = 0;

        ArrayList<Tracked> pool;
        if (skipInitialSoloApply) {
            pool = ordered;
        } else {
            // The first book is applied alone before any pairing. Any rejection here drops the
            // whole strategy rather than producing a partial plan.
            Tracked topBook = ordered.remove(0);
            if (!canApplyBookToTool(tool, topBook, ctx)) {
                return null;
            }
            int topApply = applyBookToToolStep(tool, topBook, ctx, steps);
            if (topApply < 0) {
                return null;
            }
            total += topApply;
            tool = afterApplyBookToTool(tool, topBook, ctx);
            pool = ordered;
        }

        Tracked setAside = null;
        // Example: 6 books without skip. Book 0 is applied alone, leaving 5. The last of those is
        // set aside, and the remaining 4 split into halves [1,2] and [3,4]. Two merges, each
        // followed by an apply, come next, and the set-aside book is applied last: 6 steps in all.
        if (pool.size() % 2 == 1) {
            setAside = pool.remove(pool.size() - 1);
        }

        int m = pool.size();
        int half = m / 2;
        ArrayList<Tracked> groupA = new ArrayList<>(pool.subList(0, half));
        ArrayList<Tracked> groupB = new ArrayList<>(pool.subList(half, m));
        // Each round pairs the highest-l book left in the first half with the lowest-l book left
        // in the second half, merges them, and applies the merged book to the tool at once.
        while (!groupA.isEmpty() && !groupB.isEmpty()) {
            Tracked a = groupA.remove(indexOfMaxEnchantValue(groupA));
            Tracked b = groupB.remove(indexOfMinEnchantValue(groupB));
            CostMerge cm = cheaperMergeBooks(a, b, ctx);
            if (cm == null) {
                return null;
            }
            total += cm.cost;
            steps.add(Step.bookMerge(cm.mergeLeft(), cm.mergeRight(), cm.cost));
            Tracked merged = cm.out();
            if (!canApplyBookToTool(tool, merged, ctx)) {
                return null;
            }
            int applyCost = applyBookToToolStep(tool, merged, ctx, steps);
            if (applyCost < 0) {
                return null;
            }
            total += applyCost;
            tool = afterApplyBookToTool(tool, merged, ctx);
        }
        if (!groupA.isEmpty() || !groupB.isEmpty()) {
            return null;
        }
        // The odd book left out of the pairing is applied last, on the tool with the highest work
        // penalty reached.
        if (setAside != null) {
            if (!canApplyBookToTool(tool, setAside, ctx)) {
                return null;
            }
            int lastApply = applyBookToToolStep(tool, setAside, ctx, steps);
            if (lastApply < 0) {
                return null;
            }
            total += lastApply;
            tool = afterApplyBookToTool(tool, setAside, ctx);
        }
        // This strategy either uses every book or returns null, so unusedBooks is 0.
        return new OrderResult(steps, total, 0, tool.stack.copy());
    }

    private static boolean canApplyBookToTool(Tracked tool, Tracked book, BookOrderPlayerContext ctx) {
        // True only when the simulation yields a result whose cost is allowed for this context.
        Optional<AnvilMergeSimulator.MergeResult> van = AnvilMergeSimulator.simulate(tool.stack, book.stack, ctx.infiniteMaterials());
        if (van.isEmpty()) {
            return false;
        }
        return EnchantOrderCostModel.isMergeAllowed(van.get().cost(), ctx.infiniteMaterials());
    }

    /**
     * Returns -1 and appends nothing when the apply is not possible or not allowed. Otherwise it
     * appends an ITEM_APPLY step and returns its cost.
     */
    private static int applyBookToToolStep(Tracked tool, Tracked book, BookOrderPlayerContext ctx, List<Step> steps) {
        Optional<AnvilMergeSimulator.MergeResult> van = AnvilMergeSimulator.simulate(tool.stack, book.stack, ctx.infiniteMaterials());
        if (van.isEmpty()) {
            return -1;
        }
        int c = van.get().cost();
        if (!EnchantOrderCostModel.isMergeAllowed(c, ctx.infiniteMaterials())) {
            return -1;
        }
        steps.add(Step.itemApply(book, c));
        return c;
    }

    private static Tracked afterApplyBookToTool(Tracked tool, Tracked book, BookOrderPlayerContext ctx) {
        // Calls get() unchecked; callers must already have confirmed the simulation is non-empty,
        // which canApplyBookToTool and applyBookToToolStep do.
        Optional<AnvilMergeSimulator.MergeResult> van = AnvilMergeSimulator.simulate(tool.stack, book.stack, ctx.infiniteMaterials());
        return trackedFromVanilla(van.get().result().copy());
    }

    private static Tracked trackedFromVanilla(ItemStack vanillaResult) {
        // l and w are recomputed from the simulated stack, so later heuristics see the added
        // enchants and the raised work penalty.
        ItemStack c = vanillaResult.copy();
        return new Tracked(c, EnchantOrderCostModel.totalEnchantValue(c), EnchantOrderCostModel.workPenaltyW(c));
    }

    /**
     * Two passes. solveDpScore fills the memo with the best score per state, then reconstructSteps
     * walks from the root state following transitions whose score matches the memo. totalCost is
     * the DP level sum, which equals the sum of the positive step costs.
     */
    private static OrderResult findOptimalMergesAndApplies(Tracked tool, ArrayList<Tracked> books, BookOrderPlayerContext ctx, boolean minXpPrimary) {
        Map<String, DpScore> memo = new HashMap<>();
        DpScore score = solveDpScore(copyTracked(tool), new ArrayList<>(books), ctx, memo, minXpPrimary);
        if (score.impossible()) {
            return null;
        }
        List<Step> steps = new ArrayList<>();
        // Holds the tool stack reached at the end of the reconstructed path, set by the
        // recursion's base case.
        AtomicReference<Tracked> finalTool = new AtomicReference<>();
        if (!reconstructSteps(copyTracked(tool), new ArrayList<>(books), ctx, memo, steps, finalTool)) {
            return null;
        }
        Tracked ft = finalTool.get();
        if (ft == null) {
            return null;
        }
        return new OrderResult(steps, score.levelSum(), 0, ft.stack.copy());
    }

    private static Tracked copyTracked(Tracked t) {
        return new Tracked(t.stack.copy(), t.l, t.w);
    }

    /**
     * From a state, either any book is applied to the tool (tool changes, book removed), or any
     * pair of books is merged into one in its cheaper orientation (tool unchanged). The best
     * sub.addStep(cost) over all options wins. Every move removes one book, so recursion depth is
     * at most the book count. Dead states are memoized as IMPOSSIBLE too.
     */
    private static DpScore solveDpScore(Tracked tool, ArrayList<Tracked> books, BookOrderPlayerContext ctx, Map<String, DpScore> memo, boolean minXpPrimary) {
        if (books.isEmpty()) {
            return DpScore.ZERO;
        }
        String key = stateKey(tool, books);
        if (memo.containsKey(key)) {
            return memo.get(key);
        }
        DpScore best = DpScore.IMPOSSIBLE;
        for (int i = 0; i < books.size(); i++) {
            Tracked b = books.get(i);
            Optional<AnvilMergeSimulator.MergeResult> van = AnvilMergeSimulator.simulate(tool.stack, b.stack, ctx.infiniteMaterials());
            if (van.isEmpty()) {
                continue;
            }
            int applyCost = van.get().cost();
            if (!EnchantOrderCostModel.isMergeAllowed(applyCost, ctx.infiniteMaterials())) {
                continue;
            }
            ItemStack merged = van.get().result().copy();
            // The new tool state comes from the simulated output, so the sub-state key includes
            // the raised repair cost.
            Tracked newTool = trackedFromVanilla(merged);
            ArrayList<Tracked> rest = new ArrayList<>(books);
            rest.remove(i);
            DpScore sub = solveDpScore(newTool, rest, ctx, memo, minXpPrimary);
            if (sub.impossible()) {
                continue;
            }
            DpScore cand = sub.addStep(applyCost);
            best = DpScore.best(best, cand, minXpPrimary);
        }
        for (int i = 0; i < books.size(); i++) {
            for (int j = i + 1; j < books.size(); j++) {
                CostMerge pick = cheaperMergeBooks(books.get(i), books.get(j), ctx);
                if (pick == null) {
                    continue;
                }
                // The merged book replaces the pair, so the book count drops by one, just as with
                // an apply.
                ArrayList<Tracked> next = withoutTrackedPair(books, i, j);
                next.add(pick.out());
                // The tool is unchanged by a book merge; a copy keeps its stack separate from the
                // sub-state.
                DpScore sub = solveDpScore(copyTracked(tool), next, ctx, memo, minXpPrimary);
                if (sub.impossible()) {
                    continue;
                }
                DpScore cand = sub.addStep(pick.cost());
                best = DpScore.best(best, cand, minXpPrimary);
            }
        }
        memo.put(key, best);
        return best;
    }

    /**
     * Tries apply moves first, then merges in index order, and takes the first whose recomputed
     * score equals the memoized one; record equality compares all three fields. This relies on the
     * memo coming from the same solve with the same minXpPrimary, and on simulate giving the same
     * costs as during the solve. It returns false when no move matches.
     */
    private static boolean reconstructSteps(
            Tracked tool,
            ArrayList<Tracked> books,
            BookOrderPlayerContext ctx,
            Map<String, DpScore> memo,
            List<Step> steps,
            AtomicReference<Tracked> finalToolOut
    ) {
        if (books.isEmpty()) {
            finalToolOut.set(tool);
            return true;
        }
        DpScore expected = memo.get(stateKey(tool, books));
        if (expected == null || expected.impossible()) {
            return false;
        }
        for (int i = 0; i < books.size(); i++) {
            Tracked b = books.get(i);
            Optional<AnvilMergeSimulator.MergeResult> van = AnvilMergeSimulator.simulate(tool.stack, b.stack, ctx.infiniteMaterials());
            if (van.isEmpty()) {
                continue;
            }
            int applyCost = van.get().cost();
            if (!EnchantOrderCostModel.isMergeAllowed(applyCost, ctx.infiniteMaterials())) {
                continue;
            }
            ItemStack merged = van.get().result().copy();
            Tracked newTool = trackedFromVanilla(merged);
            ArrayList<Tracked> rest = new ArrayList<>(books);
            rest.remove(i);
            // The empty state is never memoized, because the solve returns ZERO before storing it,
            // so it is substituted here.
            DpScore restScore = rest.isEmpty()
                    ? DpScore.ZERO
                    : memo.get(stateKey(newTool, rest));
            if (restScore == null || restScore.impossible()) {
                continue;
            }
            DpScore cand = restScore.addStep(applyCost);
            if (!cand.equals(expected)) {
                continue;
            }
            steps.add(Step.itemApply(b, applyCost));
            return reconstructSteps(newTool, rest, ctx, memo, steps, finalToolOut);
        }
        for (int i = 0; i < books.size(); i++) {
            for (int j = i + 1; j < books.size(); j++) {
                Tracked a = books.get(i);
                Tracked bb = books.get(j);
                CostMerge pick = cheaperMergeBooks(a, bb, ctx);
                if (pick == null) {
                    continue;
                }
                ArrayList<Tracked> next = withoutTrackedPair(books, i, j);
                next.add(pick.out());
                // The copied tool builds the state key and continues the walk, matching the copy
                // the solve used for merge moves.
                Tracked toolSnap = copyTracked(tool);
                DpScore restScore = memo.get(stateKey(toolSnap, next));
                if (restScore == null || restScore.impossible()) {
                    continue;
                }
                DpScore cand = restScore.addStep(pick.cost());
                if (!cand.equals(expected)) {
                    continue;
                }
                steps.add(Step.bookMerge(pick.mergeLeft(), pick.mergeRight(), pick.cost()));
                return reconstructSteps(toolSnap, next, ctx, memo, steps, finalToolOut);
            }
        }
        return false;
    }

    private static ArrayList<Tracked> withoutTrackedPair(ArrayList<Tracked> books, int i, int j) {
        // Copy of the list without positions i and j; the order of the remaining books is kept.
        ArrayList<Tracked> n = new ArrayList<>(Math.max(4, books.size() - 2));
        for (int k = 0; k < books.size(); k++) {
            if (k != i && k != j) {
                n.add(books.get(k));
            }
        }
        return n;
    }

    /**
     * Phase one repeatedly merges the cheapest allowed pair (the first such pair wins on equal
     * cost) until one book is left or no pair can merge. Phase two then applies, at each turn, the
     * cheapest allowed book to the tool.
     */
    private static OrderResult greedyMergeBooksThenApply(Tracked tool, ArrayList<Tracked> pool, BookOrderPlayerContext ctx) {
        List<Step> steps = new ArrayList<>();
        int total = 0;
        while (pool.size() > 1) {
            int bestCost = INF;
            int bi = -1;
            int bj = -1;
            CostMerge bestPick = null;
            for (int i = 0; i < pool.size(); i++) {
                for (int j = i + 1; j < pool.size(); j++) {
                    CostMerge pick = cheaperMergeBooks(pool.get(i), pool.get(j), ctx);
                    if (pick == null) {
                        continue;
                    }
                    if (pick.cost < bestCost) {
                        bestCost = pick.cost;
                        bi = i;
                        bj = j;
                        bestPick = pick;
                    }
                }
            }
            if (bi < 0 || bestPick == null) {
                break;
            }
            // The higher index is removed first, so the lower index still points at the intended
            // book.
            pool.remove(Math.max(bi, bj));
            pool.remove(Math.min(bi, bj));
            pool.add(bestPick.out());
            total += bestPick.cost;
            steps.add(Step.bookMerge(bestPick.mergeLeft(), bestPick.mergeRight(), bestPick.cost));
        }
        Tracked cur = copyTracked(tool);
        while (!pool.isEmpty()) {
            int bestIdx = -1;
            int bestCost = INF;
            Tracked bestNext = null;
            for (int i = 0; i < pool.size(); i++) {
                Tracked b = pool.get(i);
                Optional<AnvilMergeSimulator.MergeResult> van = AnvilMergeSimulator.simulate(cur.stack, b.stack, ctx.infiniteMaterials());
                if (van.isEmpty()) {
                    continue;
                }
                int c = van.get().cost();
                if (!EnchantOrderCostModel.isMergeAllowed(c, ctx.infiniteMaterials())) {
                    continue;
                }
                if (c < bestCost) {
                    bestCost = c;
                    bestIdx = i;
                    ItemStack out = van.get().result().copy();
                    bestNext = trackedFromVanilla(out);
                }
            }
            if (bestIdx < 0) {
                // Stuck with books left: a plan that has steps becomes a partial result with the
                // leftover count, and one without steps becomes null.
                return steps.isEmpty() ? null : new OrderResult(steps, total, pool.size(), cur.stack.copy());
            }
            Tracked book = pool.remove(bestIdx);
            steps.add(Step.itemApply(book, bestCost));
            total += bestCost;
            cur = bestNext;
        }
        return new OrderResult(steps, total, 0, cur.stack.copy());
    }

    /**
     * Apply-only greedy: at each turn it applies the cheapest allowed book, stops when none is
     * allowed, and reports how many books remain.
     */
    private static OrderResult greedyApplyOnly(Tracked tool, ArrayList<Tracked> remaining, BookOrderPlayerContext ctx) {
        List<Step> steps = new ArrayList<>();
        Tracked cur = copyTracked(tool);
        int total = 0;
        while (!remaining.isEmpty()) {
            int bestIdx = -1;
            int bestCost = INF;
            Tracked bestNext = null;
            for (int i = 0; i < remaining.size(); i++) {
                Tracked b = remaining.get(i);
                Optional<AnvilMergeSimulator.MergeResult> van = AnvilMergeSimulator.simulate(cur.stack, b.stack, ctx.infiniteMaterials());
                if (van.isEmpty()) {
                    continue;
                }
                int c = van.get().cost();
                if (!EnchantOrderCostModel.isMergeAllowed(c, ctx.infiniteMaterials())) {
                    continue;
                }
                if (c < bestCost) {
                    bestCost = c;
                    bestIdx = i;
                    ItemStack out = van.get().result().copy();
                    bestNext = trackedFromVanilla(out);
                }
            }
            if (bestIdx < 0) {
                break;
            }
            Tracked book = remaining.remove(bestIdx);
            steps.add(Step.itemApply(book, bestCost));
            total += bestCost;
            cur = bestNext;
        }
        // Not a single book could be applied, so no candidate.
        if (steps.isEmpty()) {
            return null;
        }
        return new OrderResult(steps, total, remaining.size(), cur.stack.copy());
    }

    /**
     * Exhaustive apply-only search by total level cost. The callback records the best index order,
     * which is then replayed once to build steps and the final tool.
     */
    private static OrderResult findBestPermutation(Tracked base, ArrayList<Tracked> books, BookOrderPlayerContext ctx) {
        int n = books.size();
        int[] order = new int[n];
        boolean[] used = new boolean[n];
        int[] bestTotal = {INF};
        AtomicReference<List<Integer>> bestPerm = new AtomicReference<>();
        // The callback stores a copy, because the order array keeps changing during backtracking.
        permute(books, base, ctx, order, used, 0, bestTotal, list -> bestPerm.set(new ArrayList<>(list)));
        List<Integer> perm = bestPerm.get();
        if (perm == null) {
            return null;
        }
        List<Step> steps = new ArrayList<>();
        Tracked cur = copyTracked(base);
        int total = 0;
        for (int idx : perm) {
            Tracked book = books.get(idx);
            Optional<AnvilMergeSimulator.MergeResult> van = AnvilMergeSimulator.simulate(cur.stack, book.stack, ctx.infiniteMaterials());
            if (van.isEmpty()) {
                return null;
            }
            int c = van.get().cost();
            if (!EnchantOrderCostModel.isMergeAllowed(c, ctx.infiniteMaterials())) {
                return null;
            }
            ItemStack out = van.get().result().copy();
            steps.add(Step.itemApply(book, c));
            total += c;
            cur = trackedFromVanilla(out);
        }
        return new OrderResult(steps, total, 0, cur.stack.copy());
    }

    private static void permute(
            ArrayList<Tracked> books,
            Tracked base,
            BookOrderPlayerContext ctx,
            int[] order,
            boolean[] used,
            int depth,
            int[] bestTotal,
            Consumer<List<Integer>> onBetter
    ) {
        // Backtracking fills order[depth] with each unused index in turn; at full depth the whole
        // permutation is scored.
        int n = books.size();
        if (depth == n) {
            evalPermutation(books, base, ctx, order, bestTotal, onBetter);
            return;
        }
        for (int i = 0; i < n; i++) {
            if (used[i]) {
                continue;
            }
            used[i] = true;
            order[depth] = i;
            permute(books, base, ctx, order, used, depth + 1, bestTotal, onBetter);
            used[i] = false;
        }
    }

    private static void evalPermutation(
            ArrayList<Tracked> books,
            Tracked base,
            BookOrderPlayerContext ctx,
            int[] order,
            int[] bestTotal,
            Consumer<List<Integer>> onBetter
    ) {
        // Each order is replayed from a fresh copy of the base, so evaluations do not affect each
        // other.
        Tracked cur = copyTracked(base);
        int total = 0;
        int n = order.length;
        for (int step = 0; step < n; step++) {
            int idx = order[step];
            Tracked book = books.get(idx);
            Optional<AnvilMergeSimulator.MergeResult> van = AnvilMergeSimulator.simulate(cur.stack, book.stack, ctx.infiniteMaterials());
            if (van.isEmpty()) {
                return;
            }
            int c = van.get().cost();
            if (!EnchantOrderCostModel.isMergeAllowed(c, ctx.infiniteMaterials())) {
                return;
            }
            total += c;
            // Pruning: a partial total that already reaches the best is abandoned before the last
            // step. Example: best 30, and 31 after two of four steps, so the order stops. The last
            // step is left to the strict check below.
            if (step < n - 1 && total >= bestTotal[0]) {
                return;
            }
            ItemStack out = van.get().result().copy();
            cur = trackedFromVanilla(out);
        }
        // Strict less-than means the first permutation found at a given total is kept.
        if (total < bestTotal[0]) {
            bestTotal[0] = total;
            onBetter.accept(Arrays.stream(order).boxed().toList());
        }
    }

    /**
     * One scrollable book-order plan row in the anvil info panel; {@code hoverHighlightBooks} are the books
     * highlighted while this row is hovered.
     */
    public record BookOrderScrollLine(Component line, boolean subline, List<ItemStack> hoverHighlightBooks) {

        /**
         * The highlight list is copied into an unmodifiable list, so the row does not change if
         * the caller's list does.
         */
        public BookOrderScrollLine {
            hoverHighlightBooks = List.copyOf(hoverHighlightBooks);
        }

        /**
         * Plain row with no hover highlights.
         */
        public static BookOrderScrollLine line(Component c) {
            return new BookOrderScrollLine(c, false, List.of());
        }

        /**
         * Secondary row, flagged as a subline and with no highlights; used for a step's cost line.
         */
        public static BookOrderScrollLine subline(Component c) {
            return new BookOrderScrollLine(c, true, List.of());
        }

        /**
         * Step row whose books are highlighted while it is hovered.
         */
        public static BookOrderScrollLine stepMain(Component c, List<ItemStack> hoverBooks) {
            return new BookOrderScrollLine(c, false, hoverBooks);
        }
    }

    /** Summary lines stay at the top of the best-book-order panel; {@code scrollBody} holds the scrollable rows. */
    public record BookOrderPanelLines(List<Component> summary, List<BookOrderScrollLine> scrollBody) {
    }

    /** Marker text for a small vertical gap line in the best-book-order list. */
    public static final String BOOK_ORDER_VGAP_MARKER = "__EH_GAP3__";

    /**
     * A row whose text is the marker constant; it is placed after the summary and after each
     * section heading.
     */
    private static Component bookOrderVGapLine() {
        return Component.literal(BOOK_ORDER_VGAP_MARKER);
    }
}
