/*
 * Builds multi-line info-level log reports about anvil enchanting state, and only when the
 * logAnvilCombines config flag is on. Each of the two public entry points fills one StringBuilder.
 * One runs when the left anvil slot changes. The other runs on Go and adds the planned enchants,
 * the hypothetical single-enchant starter books and, in inventory-book mode, the books picked from
 * the inventory. Both reports end with the same two shared sections, an enchanted-book listing per
 * slot and per-enchant max levels, then go out as a single logger call.
 */
package kold.enchantmenthelper.client;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kold.enchantmenthelper.EnchantmentHelperMod;
import kold.enchantmenthelper.config.BookPlanningMode;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.ItemEnchantments;

import org.jetbrains.annotations.Nullable;

/** Info-level dumps of inventory books, selectable rows, plan, and hypothetical vs picked starters (Go). */
public final class BookOrderPlanningDebugLog {

	private BookOrderPlanningDebugLog() {}

	/**
	 * Snapshot whenever the anvil left slot stack changes (applicable list refresh), including planning
	 * mode and how this player's inventory compares to each row before Go.
	 */
	public static void logInputSlotApplicableRefresh(
		Player player,
		ItemStack tool,
		List<AnvilApplicableEnchantments.SelectableRow> applicableRows,
		Map<ResourceKey<Enchantment>, Integer> selectedRomanLevels
	) {
		// The flag is checked before any string building, so a disabled log costs only a config
		// read.
		if (!EnchantmentHelperMod.config().logAnvilCombines) {
			return;
		}
		// 4096 chars is just a starting capacity; the builder grows when there are many rows or
		// books.
		StringBuilder sb = new StringBuilder(4096);
		sb.append("\n=== enchantmenthelper: anvil left slot - applicable + inventory books ===\n");
		sb.append("tool: ").append(stackSummary(tool));
		// This report reads the planning mode from the live config, while the Go report takes it
		// from the planning context snapshot.
		sb.append(" bookPlanningMode=").append(EnchantmentHelperMod.config().bookPlanningMode);
		sb.append(" creative=").append(player.hasInfiniteMaterials()).append('\n');
		sb.append("--- applicable rows: vanillaMax, invBookMax (incl. book+book merges when possible), maxPick, Roman pick, cost, selectable ---\n");
		// An empty row list still gets a placeholder line, so the section header is never left
		// bare.
		if (applicableRows.isEmpty()) {
			sb.append("  <no rows - item cannot take book enchants or no candidates>\n");
		} else {
			appendApplicableRowsInputSnapshot(sb, applicableRows, selectedRomanLevels);
		}
		// Appending the shared inventory sections last gives both reports the same ending.
		appendInventoryEnchantedBooksSection(sb, player);
		appendInvMaxLevelsSection(sb, player);
		sb.append("========================================\n");
		// The whole report is one string, so it becomes a single log entry rather than many
		// interleavable lines.
		EnchantmentHelperMod.LOGGER.info(sb.toString());
	}

	public static void logGenerateClick(
		Player player,
		ItemStack tool,
		BookOrderPlayerContext ctx,
		List<PlannedEnchant> planned,
		List<AnvilApplicableEnchantments.SelectableRow> applicableRows,
		Map<ResourceKey<Enchantment>, Integer> selectedRomanLevels,
		List<ItemStack> hypotheticalStarters,
		@Nullable List<ItemStack> inventoryPickedStarters
	) {
		if (!EnchantmentHelperMod.config().logAnvilCombines) {
			return;
		}
		StringBuilder sb = new StringBuilder(4096);
		sb.append("\n=== enchantmenthelper: Go - inventory vs applicable ===\n");
		sb.append("tool: ").append(stackSummary(tool));
		// Mode and creative flag come from the context the planner used, not from the current
		// config.
		sb.append(" bookPlanningMode=").append(ctx.planningMode());
		sb.append(" creative=").append(ctx.infiniteMaterials()).append('\n');
		sb.append("--- applicable rows: vanillaMax = enchant cap; invBookMax = max tier from books incl. book+book merges (0 = none); maxPick = min cap & invBookMax; picked = Roman choice ---\n");
		for (AnvilApplicableEnchantments.SelectableRow r : applicableRows) {
			Optional<ResourceKey<Enchantment>> key = r.holder().unwrapKey();
			// A holder without a resource key falls back to enchantId, which prints its quoted
			// description instead of a registry id.
			String id = key.map(k -> k.identifier().toString()).orElse(enchantId(r.holder()));
			int invCap = r.inventoryBookMax();
			// NO_INVENTORY_LIMIT is shown as "-" rather than as its numeric value.
			String invCapStr = invCap == AnvilApplicableEnchantments.NO_INVENTORY_LIMIT ? "-" : Integer.toString(invCap);
			// A row with no key, or with no entry in selectedRomanLevels, prints picked=- .
			Integer picked = key.map(selectedRomanLevels::get).orElse(null);
			String pickedStr = picked == null ? "-" : Integer.toString(picked);
			// inPlan is true only when some planned entry carries the same resource key, so
			// keyless rows always show false.
			boolean contributesToPlan = false;
			if (key.isPresent()) {
				ResourceKey<Enchantment> rk = key.get();
				contributesToPlan = planned.stream().anyMatch(
					plannedEnchant -> plannedEnchant.holder().unwrapKey().map(k -> k.equals(rk)).orElse(false)
				);
			}
			sb.append("  ").append(id);
			sb.append(" | vanillaMax=").append(r.displayLevel());
			sb.append(" invBookMax=").append(invCapStr);
			sb.append(" maxPick=").append(r.maxPickLevel());
			sb.append(" picked=").append(pickedStr);
			sb.append(" inPlan=").append(contributesToPlan);
			sb.append(" cost=").append(r.cost());
			sb.append(" selectable=").append(r.selectable());
			sb.append('\n');
		}
		sb.append("--- planned for book-order (after clamp to maxPick) ---\n");
		if (planned.isEmpty()) {
			sb.append("  <empty>\n");
		} else {
			// Each planned entry prints as id@level, for example an id followed by @3 for a
			// level-3 plan.
			for (PlannedEnchant p : planned) {
				sb.append("  ").append(enchantId(p.holder())).append('@').append(p.level()).append('\n');
			}
		}
		sb.append("--- hypothetical single-enchant starters (before inventory substitution) ---\n");
		if (hypotheticalStarters.isEmpty()) {
			sb.append("  <none - selection already satisfied on tool or no picks>\n");
		} else {
			for (int i = 0; i < hypotheticalStarters.size(); i++) {
				ItemStack b = hypotheticalStarters.get(i);
				sb.append("  [").append(i).append("] ").append(stackSummary(b));
				// getEnchantmentsForCrafting yields the book's stored enchants, so the summary
				// shows what the book would apply.
				sb.append(" ").append(enchantListSummary(EnchantmentHelper.getEnchantmentsForCrafting(b))).append('\n');
			}
		}
		// The picked-books section exists only in inventory-book mode; other modes skip it
		// entirely.
		if (ctx.planningMode() == BookPlanningMode.INVENTORY_BOOKS) {
			sb.append("--- inventory mode: books chosen for planner input ---\n");
			// Null picks with non-empty hypotheticals means the inventory could not cover the
			// plan. Non-empty picks are listed. Every other case, empty picks or null picks with
			// no hypotheticals, prints the placeholder.
			if (inventoryPickedStarters == null && !hypotheticalStarters.isEmpty()) {
				sb.append("  <could not cover: see UI error or earlier log>\n");
			} else if (inventoryPickedStarters != null && !inventoryPickedStarters.isEmpty()) {
				for (int i = 0; i < inventoryPickedStarters.size(); i++) {
					ItemStack b = inventoryPickedStarters.get(i);
					sb.append("  [").append(i).append("] ").append(stackSummary(b));
					sb.append(" ").append(enchantListSummary(EnchantmentHelper.getEnchantmentsForCrafting(b))).append('\n');
				}
			} else {
				sb.append("  <none - vanilla substitution not used>\n");
			}
		}
		appendInventoryEnchantedBooksSection(sb, player);
		appendInvMaxLevelsSection(sb, player);
		sb.append("========================================\n");
		EnchantmentHelperMod.LOGGER.info(sb.toString());
	}

	/**
	 * Same columns as the Go report minus inPlan, because this path receives no planned list.
	 */
	private static void appendApplicableRowsInputSnapshot(
		StringBuilder sb,
		List<AnvilApplicableEnchantments.SelectableRow> applicableRows,
		Map<ResourceKey<Enchantment>, Integer> selectedRomanLevels
	) {
		for (AnvilApplicableEnchantments.SelectableRow r : applicableRows) {
			Optional<ResourceKey<Enchantment>> key = r.holder().unwrapKey();
			String id = key.map(k -> k.identifier().toString()).orElse(enchantId(r.holder()));
			int invCap = r.inventoryBookMax();
			String invCapStr = invCap == AnvilApplicableEnchantments.NO_INVENTORY_LIMIT ? "-" : Integer.toString(invCap);
			Integer picked = key.map(selectedRomanLevels::get).orElse(null);
			String pickedStr = picked == null ? "-" : Integer.toString(picked);
			sb.append("  ").append(id);
			sb.append(" | vanillaMax=").append(r.displayLevel());
			sb.append(" invBookMax=").append(invCapStr);
			sb.append(" maxPick=").append(r.maxPickLevel());
			sb.append(" picked=").append(pickedStr);
			sb.append(" cost=").append(r.cost());
			sb.append(" selectable=").append(r.selectable());
			sb.append('\n');
		}
	}

	private static void appendInventoryEnchantedBooksSection(StringBuilder sb, Player player) {
		sb.append("--- player inventory: enchanted books (slot, count, stored enchants) ---\n");
		int nBooks = 0;
		// Walks every container index the inventory exposes, so the printed slot is that raw
		// index.
		for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
			ItemStack s = player.getInventory().getItem(slot);
			// Only non-empty stacks of enchanted books are listed; other items are ignored.
			if (!s.isEmpty() && s.is(Items.ENCHANTED_BOOK)) {
				nBooks++;
				sb.append("  slot ").append(slot).append(": x").append(s.getCount()).append(' ');
				sb.append(enchantListSummary(EnchantmentHelper.getEnchantmentsForCrafting(s))).append('\n');
			}
		}
		// nBooks only decides whether the placeholder line is needed.
		if (nBooks == 0) {
			sb.append("  <no enchanted books>\n");
		}
	}

	private static void appendInvMaxLevelsSection(StringBuilder sb, Player player) {
		sb.append("--- max level per enchant on any single inventory book (invBookMax in UI also counts book merges; see applicable rows) ---\n");
		// Uses the single-argument overload with no anvil menu, unlike the planning context.
		Map<ResourceKey<Enchantment>, Integer> invMax = InventoryEnchantedBooks.maxLevelsByKey(player);
		if (invMax.isEmpty()) {
			sb.append("  <empty>\n");
		} else {
			// Entries are sorted by identifier string, so the output order does not depend on map
			// iteration order.
			invMax.entrySet().stream()
				.sorted(Comparator.comparing(e -> e.getKey().identifier().toString()))
				.forEach(e -> sb.append("  ").append(e.getKey().identifier()).append('=').append(e.getValue()).append('\n'));
		}
	}

	private static String stackSummary(ItemStack stack) {
		// Empty stacks print "<empty>" instead of an item id and count.
		if (stack.isEmpty()) {
			return "<empty>";
		}
		return BuiltInRegistries.ITEM.getKey(stack.getItem()) + " x" + stack.getCount();
	}

	private static String enchantId(Holder<Enchantment> h) {
		// A keyless holder prints its description in double quotes, with inner double quotes
		// swapped for single quotes so the quoting stays unambiguous.
		return h.unwrapKey().map(k -> k.identifier().toString()).orElseGet(() -> "\"" + h.value().description().getString().replace("\"", "'") + "\"");
	}

	private static String enchantListSummary(ItemEnchantments enchants) {
		// Empty prints {}; otherwise the form is {id=level, id=level} in the map's iteration
		// order, and the first flag keeps the separator off the first entry.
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
}
