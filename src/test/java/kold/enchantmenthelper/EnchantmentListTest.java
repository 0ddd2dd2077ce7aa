package kold.enchantmenthelper;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The left panel (AnvilEnchantmentDrawer through AbstractContainerScreenMixin). */
class EnchantmentListTest {
    @Test
    void picksRefusalsScrollAndInstructions() {
        String out = GameSession.run("give diamond_sword 1 damage=14", "give diamond_sword 1 sharpness=2 damage=15",
                "anvil", "click 168 202", "click 187 107",
                "click 125 116", "click 125 130", "frame",
                "click 30 116", "scroll 60 120 -1", "move 85 57", "frame",
                "click 187 107", "click 168 202", "click 186 202", "click 187 107", "click 77 102", "frame", "close");
        String[] frames = out.split("> frame");
        // Sharpness V is picked; Smite V, which conflicts with it, is not.
        assertTrue(frames[1].contains("text 125,116 \"V\" #FF55FF55"), frames[1]);
        assertTrue(frames[1].contains("text 125,130 \"V\" #FF555555"), frames[1]);
        // The name drops the pick; one notch scrolls the rows up by 12; the (i) shows the instructions.
        assertTrue(frames[2].contains("text 11,104 \"Sharpness\" #FFE0E0E0"), frames[2]);
        assertTrue(frames[2].contains("\"Click a Roman numeral to choose that level for the enchantment.\""), frames[2]);
        // Sharpness II is already on the second sword, so it can't be picked.
        assertFalse(frames[3].contains("\"Sharpness\" #FF55FF55"), frames[3]);
    }
}
