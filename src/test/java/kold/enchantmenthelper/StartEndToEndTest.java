/*
 * Drives one full session: it gives a sword and 30 levels, opens the anvil, clicks through the
 * screen, waits 500 and dumps a frame, then checks that the printed plan lists both steps with
 * their costs and that no exception was logged.
 */
package kold.enchantmenthelper;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StartEndToEndTest {
    @Test
    void swordTwoPicksAndGeneratePrintsThePlan() {
        String out = GameSession.run(
                "give diamond_sword",
                "xp 30",
                "anvil",
                "frame",
                "click 168 202",
                "click 187 107",
                "click 127 117",
                "click 115 173",
                "click 120 201",
                "wait 500",
                "frame",
                "close");
        assertFalse(out.contains("exception:"), out);
        assertTrue(out.contains("\"Enchantment Helper\""), out);
        // 9 is Sharpness V at 5 plus Unbreaking III at 3 and the 1 work penalty the first step
        // leaves. Points from level 0 are L^2+6L, so 5 levels is 55 and 4 is 40.
        assertTrue(out.contains("\"Total levels: 9\""), out);
        assertTrue(out.contains("\"1. Sharpness V\""), out);
        assertTrue(out.contains("\"5 levels (55 XP)\""), out);
        assertTrue(out.contains("\"2. Unbreaking III\""), out);
        assertTrue(out.contains("\"4 levels (40 XP)\""), out);
    }
}
