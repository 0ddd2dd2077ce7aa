/*
 * Checks that closing the anvil and opening it again empties both side panels while the picks stay
 * saved per item. One session builds a plan, draws a frame, closes, reopens and draws again.
 */
package kold.enchantmenthelper;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Closing the anvil (ScreenMixin -> AnvilEnchantmentDrawer.onAnvilScreenClosed). */
class AnvilCloseTest {
    @Test
    void closingClearsThePanelsAndKeepsThePicks() throws Exception {
        // The name click drops a Sharpness pick stored by an earlier run, then V picks it.
        String out = GameSession.run("give diamond_sword 1 damage=121", "xp 30", "anvil", "click 168 202", "click 187 107",
                "click 30 116", "click 125 116", "click 120 201", "wait 500", "frame", "close", "anvil", "frame", "close");
        // The last "> frame" marks the reopened screen, so everything before it belongs to the
        // first opening and everything after it to the second.
        int reopened = out.lastIndexOf("> frame");
        assertTrue(out.substring(0, reopened).contains("\"1. Sharpness V\""), out);
        String after = out.substring(reopened);
        assertFalse(after.contains("Sharpness"), after);
        assertTrue(after.contains("\"Put an item in the\""), after);
        assertTrue(after.contains("\"Pick enchantments\""), after);
        String prefs = Files.readString(GameSession.CONFIG_DIR.resolve("enchantmenthelper/anvil_preferred_enchants.json"));
        // The key is the item id followed by "#" and a number, and the only value stored under it
        // is Sharpness at level 5.
        assertTrue(prefs.matches("(?s).*\"minecraft:diamond_sword#\\d+\": \\[\\s*\"minecraft:sharpness@5\"\\s*].*"), prefs);
    }
}
