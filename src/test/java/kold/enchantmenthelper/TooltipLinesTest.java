/*
 * Builds one command list for a session that gives a worn sword, a pickaxe and a book, and reads
 * their tooltips by slot outside and inside the anvil. It then switches book tooltips off while
 * swapping the repair cost template, reads again, and restores both settings. Each assertion
 * matches an exact transcript fragment that starts at the echoed command, so any extra or missing
 * tooltip line fails it.
 */
package kold.enchantmenthelper;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The mod's ItemTooltipCallback lines, read through the game's `tooltip` command. */
class TooltipLinesTest {
    /** Opens the tooltip settings over the open screen, flips "tooltips on books", retypes the repair cost template, saves twice. */
    private static List<String> booksSwitchAndRepairTemplate(int erase, String template) {
        List<String> c = new ArrayList<>(List.of("mods", "click 240 50", "click 350 69", "click 350 133"));
        // One key 259 press per character; callers pass the length of the text now in the field so
        // it is empty before typing.
        c.addAll(Collections.nCopies(erase, "key 259"));
        c.addAll(List.of("type " + template, "click 240 253", "click 240 253"));
        return c;
    }

    @Test
    void repairCostLinesOnlyInTheAnvilAndBooksFollowTheirSwitch() {
        List<String> c = new ArrayList<>(List.of(
                "give diamond_sword 1 repair_cost=3 damage=110",
                "give iron_pickaxe 1 damage=111",
                "give enchanted_book 1 sharpness=2 repair_cost=1",
                "tooltip 0",
                "anvil",
                "tooltip 30",
                "tooltip 31",
                "tooltip 32"));
        c.addAll(booksSwitchAndRepairTemplate("Repair cost: {RepairCost}".length(), "Costly"));
        c.addAll(List.of("tooltip 30", "tooltip 32"));
        // Passes the length of Costly to erase it, then retypes the default and flips the books
        // switch back, leaving both settings as they were.
        c.addAll(booksSwitchAndRepairTemplate("Costly".length(), "Repair cost: {RepairCost}"));
        c.add("close");
        String out = GameSession.run(c.toArray(String[]::new));

        assertFalse(out.contains("exception:"), out);
        assertTrue(out.contains("> tooltip 0\ntooltip slot 0:\n  Diamond Sword\n> anvil"), out);
        // Repair cost 3 reads as work penalty 2, following the run 0, 1, 3, 7.
        assertTrue(out.contains("> tooltip 30\ntooltip slot 30:\n  Diamond Sword\n  Anvil work penalty: 2\n  Repair cost: 3\n>"), out);
        // The pickaxe is given no repair cost, so no repair lines show.
        assertTrue(out.contains("> tooltip 31\ntooltip slot 31:\n  Iron Pickaxe\n>"), out);
        assertTrue(out.contains("> tooltip 32\ntooltip slot 32:\n  Enchanted Book\n  Sharpness II\n  Anvil work penalty: 1\n  Repair cost: 1\n>"), out);
        // Books switched off; the template without its placeholder is shown as typed.
        assertTrue(out.contains("> tooltip 30\ntooltip slot 30:\n  Diamond Sword\n  Anvil work penalty: 2\n  Costly\n>"), out);
        assertTrue(out.contains("> tooltip 32\ntooltip slot 32:\n  Enchanted Book\n  Sharpness II\n>"), out);
    }
}
