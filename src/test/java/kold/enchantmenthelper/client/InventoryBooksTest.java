/*
 * Checks two helpers over the enchanted books a player can reach. InventoryEnchantedBooks reports
 * the highest level the books can reach by merging, and InventoryBooksForPlan picks books to cover
 * single-enchantment needs, returning null when they can't all be covered. The menu forms also
 * read the anvil's input slots and the cursor, and a stack's count counts as that many books.
 * Picks are compared by content through describe, and the tests check that picking leaves the
 * inventory and cursor untouched.
 */
package kold.enchantmenthelper.client;

import static kold.enchantmenthelper.client.TestStacks.book;
import static kold.enchantmenthelper.client.TestStacks.ench;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** What the enchanted books a player carries can make (InventoryEnchantedBooks) and which of them a plan uses (InventoryBooksForPlan). */
class InventoryBooksTest {
    /**
     * A fresh player whose inventory holds the stacks in argument order, which the later check of
     * inventory slots 0 and 1 relies on.
     */
    private static LocalPlayer carrying(ItemStack... books) {
        LocalPlayer player = new LocalPlayer();
        for (ItemStack b : books) {
            player.getInventory().add(b);
        }
        return player;
    }

    private static ItemStack[] sharpnessBooks(String levels) {
        // Blank parts are dropped so the empty CSV case, whose split gives one empty string,
        // yields no books.
        return Arrays.stream(levels.split(" ")).filter(s -> !s.isEmpty())
            .map(s -> book("sharpness", Integer.parseInt(s))).toArray(ItemStack[]::new);
    }

    /** Each book as "id=level,..." so picks compare by content. */
    private static List<String> describe(List<ItemStack> books) {
        List<String> out = new ArrayList<>();
        for (ItemStack b : books) {
            // Keys are sorted within a book so its text doesn't depend on enchantment order; the
            // list keeps book order.
            out.add(EnchantmentHelper.getEnchantmentsForCrafting(b).entrySet().stream()
                .map(e -> e.getKey().unwrapKey().orElseThrow().identifier().getPath() + "=" + e.getIntValue())
                .sorted().collect(Collectors.joining(",")));
        }
        return out;
    }

    @ParameterizedTest(name = "Sharpness books [{0}] -> {1}")
    @CsvSource({
        "'', 0",
        "3 2, 3", // III + II stays III
        "3 3, 4", // two equal books make the next level
        "3 3 3, 4",
        "3 3 3 3, 5", // (III+III) + (III+III)
        "2 2 1 1, 3", // III and II can't make IV
        "5 5, 5", // never above the max level
    })
    void mergedBooksReachTheNextLevelOnlyFromEqualPairs(String levels, int expected) {
        // Only equal pairs merge upward. In 2 2 1 1 the Is make II, two IIs make III, and that III
        // with the lone II stays III.
        assertEquals(expected, InventoryEnchantedBooks.achievableMaxLevelFromMergedBooks(carrying(sharpnessBooks(levels)), ench("sharpness")));
    }

    @Test
    void stacksAnvilSlotsAndCursorHoldBooksToo() {
        // A stack of two counts as two books; other enchantments on a book don't stop the merge.
        assertEquals(4, InventoryEnchantedBooks.achievableMaxLevelFromMergedBooks(
            carrying(twoOf(book("sharpness", 3))), ench("sharpness")));
        // The Smite book adds nothing to Sharpness, and Unbreaking on the first book doesn't block
        // its merge.
        assertEquals(4, InventoryEnchantedBooks.achievableMaxLevelFromMergedBooks(
            carrying(book("sharpness", 3, "unbreaking", 1), book("sharpness", 3), book("smite", 3)), ench("sharpness")));

        LocalPlayer player = carrying(book("sharpness", 3));
        AnvilMenu menu = new AnvilMenu(1, player.getInventory());
        menu.getSlot(1).set(book("sharpness", 3));
        menu.setCarried(book("looting", 2));
        player.getInventory().add(book("looting", 2));
        // These views include slot 1 and the cursor. Sharpness III in the inventory plus III in
        // slot 1 gives IV, and Looting II on the cursor plus II in the inventory gives III. The
        // player-only form sees one Sharpness III and stays at 3.
        var maxByKey = InventoryEnchantedBooks.maxLevelsByKey(player, menu);
        var singles = InventoryEnchantedBooks.allEnchantedBookSingles(player, menu);
        assertEquals(4, InventoryEnchantedBooks.achievableMaxLevelFromMergedBooks(
            ench("sharpness"), maxByKey.get(ench("sharpness").unwrapKey().orElseThrow()), singles));
        assertEquals(3, InventoryEnchantedBooks.achievableMaxLevelFromMergedBooks(
            ench("looting"), maxByKey.get(ench("looting").unwrapKey().orElseThrow()), singles));
        // The player-only form reads the inventory alone.
        assertEquals(3, InventoryEnchantedBooks.achievableMaxLevelFromMergedBooks(player, ench("sharpness")));
    }

    /**
     * Sets the count on the given stack itself and returns it, so one stack stands for two books.
     */
    private static ItemStack twoOf(ItemStack book) {
        book.setCount(2);
        return book;
    }

    @ParameterizedTest(name = "need Sharpness IV from [{0}] -> {1}")
    @CsvSource({
        "4 5, 'sharpness=4'", // an exact book first
        "5, ", // a higher book is not the level planned
        "3 3, 'sharpness=3 sharpness=3'", // two equal books merge to it
        "5 3 2, ", // III + II stays III
    })
    void aNeedIsCoveredByAnExactBookOrAMerge(String levels, String expected) {
        // Each case needs one Sharpness IV. A book above IV can't stand in for it, and a III with
        // a II can't make it.
        List<ItemStack> picked = InventoryBooksForPlan.pickBooksCoveringHypotheticals(
            carrying(sharpnessBooks(levels)), List.of(HypotheticalEnchantedBook.singleEnchant(ench("sharpness"), 4)));
        // An empty CSV cell arrives as null and stands for no possible pick.
        if (expected == null) {
            assertNull(picked);
        } else {
            assertEquals(List.of(expected.split(" ")), describe(picked));
        }
    }

    @Test
    void severalNeedsUseEachBookOnceAndLeaveTheInventoryAlone() {
        List<ItemStack> needs = List.of(
            HypotheticalEnchantedBook.singleEnchant(ench("sharpness"), 4),
            HypotheticalEnchantedBook.singleEnchant(ench("unbreaking"), 3));
        // One book holding both levels covers both needs.
        assertEquals(List.of("sharpness=4,unbreaking=3"), describe(InventoryBooksForPlan.pickBooksCoveringHypotheticals(
            carrying(book("sharpness", 4, "unbreaking", 3)), needs)));
        // One uncovered need makes the whole pick null, even though Sharpness IV alone was found.
        assertNull(InventoryBooksForPlan.pickBooksCoveringHypotheticals(carrying(book("sharpness", 4)), needs));

        LocalPlayer player = carrying(book("unbreaking", 3), book("sharpness", 3));
        AnvilMenu menu = new AnvilMenu(1, player.getInventory());
        // Sharpness IV needs the cursor III merged with the inventory III, so the pick holds three
        // books.
        menu.setCarried(book("sharpness", 3));
        List<ItemStack> picked = InventoryBooksForPlan.pickBooksCoveringHypotheticals(player, menu, needs);
        assertEquals(List.of("sharpness=3", "sharpness=3", "unbreaking=3"), describe(picked).stream().sorted().toList());
        // Picking returns books without taking them: the inventory keeps its order and the cursor
        // still holds one book.
        assertEquals(List.of("unbreaking=3", "sharpness=3"), describe(List.of(player.getInventory().getItem(0), player.getInventory().getItem(1))));
        assertEquals(1, menu.getCarried().getCount());
        // No needs gives an empty list, not null.
        assertEquals(List.of(), InventoryBooksForPlan.pickBooksCoveringHypotheticals(player, menu, List.of()));
    }

    @Test
    void twoEqualNeedsFromMergesTakeAClusterEach() {
        List<ItemStack> needs = List.of(
            HypotheticalEnchantedBook.singleEnchant(ench("sharpness"), 4),
            HypotheticalEnchantedBook.singleEnchant(ench("sharpness"), 4));
        // Four IIIs make two pairs, one IV each; three leave one need without a pair.
        assertEquals(4, InventoryBooksForPlan.pickBooksCoveringHypotheticals(carrying(sharpnessBooks("3 3 3 3")), needs).size());
        assertNull(InventoryBooksForPlan.pickBooksCoveringHypotheticals(carrying(sharpnessBooks("3 3 3")), needs));
    }

    @Test
    void theResultSlotPreviewIsNoBookOfItsOwn() {
        // Two Sharpness III books in the anvil's inputs show their Sharpness IV in the result slot.
        LocalPlayer player = carrying();
        AnvilMenu menu = new AnvilMenu(1, player.getInventory());
        menu.getSlot(0).set(book("sharpness", 3));
        menu.getSlot(1).set(book("sharpness", 3));
        // Slot 2 is the result slot. If its IV counted, it and one input III would cover both
        // needs, so null shows it is skipped and the IV need uses up both input IIIs.
        menu.getSlot(2).set(book("sharpness", 4));
        assertNull(InventoryBooksForPlan.pickBooksCoveringHypotheticals(player, menu, List.of(
            HypotheticalEnchantedBook.singleEnchant(ench("sharpness"), 4),
            HypotheticalEnchantedBook.singleEnchant(ench("sharpness"), 3))));
        // The merged maximum is 4, from the two input books.
        assertEquals(4, InventoryEnchantedBooks.achievableMaxLevelFromMergedBooks(ench("sharpness"),
            InventoryEnchantedBooks.maxLevelsByKey(player, menu).get(ench("sharpness").unwrapKey().orElseThrow()),
            InventoryEnchantedBooks.allEnchantedBookSingles(player, menu)));
    }
}
