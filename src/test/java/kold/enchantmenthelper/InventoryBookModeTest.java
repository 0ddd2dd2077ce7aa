package kold.enchantmenthelper;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Inventory-book mode (the switch at the anvil's top right): rows and plans come from the books held. */
class InventoryBookModeTest {
    @Test
    void rowsAndPlanUseTheHeldBooks() {
        // Two Sharpness IV books make V; no book makes Sharpness III, so that pick can't be covered.
        String out = GameSession.run("give diamond_sword 1 damage=201", "give enchanted_book 1 sharpness=4",
                "give enchanted_book 1 sharpness=4", "give enchanted_book 1 unbreaking=3", "xp 30", "anvil",
                "click 300 60", "click 168 202", "click 187 107", "frame",
                "click 125 116", "click 113 172", "click 120 201", "wait 500", "frame",
                "click 91 116", "click 120 201", "wait 500", "frame", "click 300 60", "close");
        String[] frames = out.split("> frame");
        assertTrue(frames[1].contains("text 125,116 \"V\" #FFAAAAAA"), frames[1]);
        assertTrue(frames[1].contains("text 125,130 \"V\" #FF404040"), frames[1]);
        assertTrue(frames[2].contains("\"Sharpness IV +\""), frames[2]);
        assertTrue(frames[2].contains("\"2. Sharpness V\""), frames[2]);
        assertTrue(frames[3].contains("\"The books in your\" #FFFF5555"), frames[3]);
    }
}
