package kold.enchantmenthelper.client;

import static kold.enchantmenthelper.client.TestStacks.book;
import static kold.enchantmenthelper.client.TestStacks.level;
import static kold.enchantmenthelper.client.TestStacks.repairCost;
import static kold.enchantmenthelper.client.TestStacks.stack;
import static kold.enchantmenthelper.client.TestStacks.sword;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;

import kold.enchantmenthelper.client.AnvilMergeSimulator.MergeResult;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The vanilla anvil combine (no rename) the rows, the planner and the inventory search price with. */
class AnvilMergeSimulatorTest {
    private static MergeResult merge(ItemStack left, ItemStack right) {
        return AnvilMergeSimulator.simulate(left, right, false).orElseThrow();
    }

    /** Sharpness costs 1 a level from a book, so the cost shows the level charged. */
    @ParameterizedTest(name = "sword {0} + book {1} -> {2}")
    @CsvSource({
        "3, 3, 4", // equal levels go up by one
        "2, 4, 4", // else the higher level wins...
        "4, 2, 4", // ...also when it is the left one, and it is still charged
        "5, 5, 5", // equal levels at the max stay at the max
        "0, 7, 5", // a level above the max is cut to it
    })
    void levelsCombineAndAreCappedAtTheMaxLevel(int onSword, int onBook, int expected) {
        ItemStack left = onSword == 0 ? sword() : sword("sharpness", onSword);
        MergeResult r = merge(left, book("sharpness", onBook));
        assertEquals(expected, level(r.result(), "sharpness"));
        assertEquals(expected, r.cost());
    }

    @Test
    void conflictingEnchantmentsAreDroppedAndCostOneEach() {
        // Smite and Bane each clash with Sharpness: dropped, +1 each; Unbreaking III: 3 levels.
        MergeResult r = merge(sword("sharpness", 5), book("smite", 5, "bane_of_arthropods", 5, "unbreaking", 3));
        assertEquals(5, r.cost());
        assertEquals(5, level(r.result(), "sharpness"));
        assertEquals(3, level(r.result(), "unbreaking"));
        assertEquals(0, level(r.result(), "smite"));
        assertEquals(0, level(r.result(), "bane_of_arthropods"));

        // The result grows: Bane clashes with the Smite just taken from the same book (5 + 1).
        MergeResult grown = merge(sword(), book("smite", 5, "bane_of_arthropods", 5));
        assertEquals(6, grown.cost());
        assertEquals(5, level(grown.result(), "smite"));
        assertEquals(0, level(grown.result(), "bane_of_arthropods"));

        // Nothing accepted: the anvil refuses.
        assertTrue(AnvilMergeSimulator.simulate(sword("sharpness", 5), book("smite", 5), true).isEmpty());
    }

    /** Books carry enchantments at half the anvil cost, never below 1 a level; the same enchantment on an item pays full. */
    @ParameterizedTest(name = "{0} {1}: book {2}, sword {3}")
    @CsvSource({
        "looting, 3, 6, 12",
        "knockback, 2, 2, 4",
        "vanishing_curse, 1, 4, 8",
        "sharpness, 5, 5, 5",
    })
    void booksHalveTheAnvilCost(String id, int lvl, int fromBook, int fromSword) {
        assertEquals(fromBook, merge(sword(), book(id, lvl)).cost());
        assertEquals(fromSword, merge(sword(), sword(id, lvl)).cost());
    }

    @Test
    void fortyLevelsAreRefusedInSurvivalAndAllowedWithInfiniteMaterials() {
        ItemStack left = repairCost(sword(), 31);
        // 31 + 3 + 5 = 39: still allowed.
        assertEquals(39, merge(left, repairCost(book("sharpness", 5), 3)).cost());
        // 31 + 3 + 6 = 40: "Too Expensive!" unless the player has infinite materials.
        ItemStack looting = repairCost(book("looting", 3), 3);
        assertTrue(AnvilMergeSimulator.simulate(left, looting, false).isEmpty());
        assertEquals(40, AnvilMergeSimulator.simulate(left, looting, true).orElseThrow().cost());

        LocalPlayer player = new LocalPlayer();
        assertTrue(AnvilMergeSimulator.simulate(left, looting, player).isEmpty());
        player.setInfiniteMaterials(true);
        assertEquals(40, AnvilMergeSimulator.simulate(left, looting, player).orElseThrow().cost());
    }

    /** Both penalties are added to the cost; the result's repair cost is 2 * max + 1. */
    @ParameterizedTest(name = "left {0}, right {1}")
    @CsvSource({
        "0, 0, 1, 1",
        "3, 0, 7, 4",
        "0, 7, 15, 8",
        "3, 7, 15, 11",
        "7, 3, 15, 11",
    })
    void repairCostGrowsFromTheHigherPenalty(int leftRc, int rightRc, int resultRc, int cost) {
        MergeResult r = merge(repairCost(sword(), leftRc), repairCost(book("unbreaking", 1), rightRc));
        assertEquals(cost, r.cost());
        assertEquals(resultRc, r.result().get(DataComponents.REPAIR_COST));
    }

    @Test
    void inputsAreLeftUnchangedAndTheResultKeepsTheLeftStack() {
        ItemStack left = repairCost(sword("sharpness", 3), 3);
        left.set(DataComponents.CUSTOM_NAME, Component.literal("Blade"));
        left.set(DataComponents.DAMAGE, 10);
        ItemStack right = repairCost(book("sharpness", 3), 1);

        MergeResult first = merge(left, right);
        MergeResult again = merge(left, right);

        assertEquals(3, level(left, "sharpness"));
        assertEquals(3, left.get(DataComponents.REPAIR_COST));
        assertEquals(3, level(right, "sharpness"));
        assertEquals(1, right.get(DataComponents.REPAIR_COST));
        assertEquals(1, right.getCount());
        assertNotSame(left, first.result());
        assertEquals(4, level(first.result(), "sharpness"));
        assertEquals("Blade", first.result().getHoverName().getString());
        assertEquals(10, first.result().getDamageValue());
        assertEquals(first.cost(), again.cost());
        assertEquals(8, first.cost());
    }

    @Test
    void refusesWhatTheAnvilRefuses() {
        // Neither a book nor the same damageable item.
        assertEquals(Optional.empty(), AnvilMergeSimulator.simulate(sword(), new ItemStack(Items.DIAMOND), true));
        assertEquals(Optional.empty(), AnvilMergeSimulator.simulate(sword(), stack(Items.IRON_SWORD, "sharpness", 1), true));
        // Nothing to do: two undamaged plain swords.
        assertEquals(Optional.empty(), AnvilMergeSimulator.simulate(sword(), sword(), true));
        // An enchantment the item can't take: refused in survival, taken with infinite materials or onto a book.
        ItemStack efficiency = book("efficiency", 5);
        assertTrue(AnvilMergeSimulator.simulate(sword(), efficiency, false).isEmpty());
        assertEquals(5, level(AnvilMergeSimulator.simulate(sword(), efficiency, true).orElseThrow().result(), "efficiency"));
        assertEquals(5, level(merge(book("sharpness", 1), efficiency).result(), "efficiency"));
        // Combining two swords costs 2 only when it repairs something.
        ItemStack worn = sword();
        worn.set(DataComponents.DAMAGE, 500);
        MergeResult repaired = merge(worn, sword());
        assertEquals(2, repaired.cost());
        assertEquals(0, repaired.result().getDamageValue());
    }
}
