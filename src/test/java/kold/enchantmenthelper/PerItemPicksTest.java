package kold.enchantmenthelper;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Picks are kept per item (AnvilEnchantmentDrawer -> AnvilPreferredEnchantsStorage). */
class PerItemPicksTest {
    private static final String SHARPNESS_V_PICKED = "text 125,116 \"V\" #FF55FF55";

    @Test
    void picksComeBackForTheSameSwordOnly() {
        // Sword A (slot 30) gets Sharpness V, is taken out and put back; then sword B (slot 31) is
        // placed; then the anvil is closed and sword A placed again.
        String out = GameSession.run("give diamond_sword 1 damage=301", "give diamond_sword 1 damage=302", "anvil",
                "click 168 202", "click 187 107", "click 125 116", "click 187 107", "click 168 202",
                "click 168 202", "click 187 107", "frame",
                "click 187 107", "click 168 202", "click 186 202", "click 187 107", "frame",
                "close", "anvil", "click 168 202", "click 187 107", "frame", "close");
        String[] frames = out.split("> frame");
        assertTrue(frames[1].contains(SHARPNESS_V_PICKED), frames[1]);
        assertFalse(frames[2].contains(SHARPNESS_V_PICKED), frames[2]);
        assertTrue(frames[3].contains(SHARPNESS_V_PICKED), frames[3]);
    }
}
