/*
 * Captures standard error while one session turns on combine logging in the settings, merges a
 * Sharpness IV book onto a sword in the anvil, and runs Generate. It then checks that the combine
 * was logged exactly once, with its simulated result, and that the planning dump was written.
 */
package kold.enchantmenthelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** "Log anvil combines": AnvilLiveCombineLogger and BookOrderPlanningDebugLog, to the log on standard error. */
class CombineLogTest {
    @Test
    void aPairIsLoggedOnceAndGenerateLogsItsDump() {
        // Standard error is restored in finally, so a failing session never leaves later tests
        // writing into this buffer.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            GameSession.run("mods", "click 240 74", "click 130 133", "click 240 253", "click 240 253",
                    "give diamond_sword 1 damage=33", "give enchanted_book 1 sharpness=4", "xp 30", "anvil",
                    "click 168 202", "click 187 107", "click 186 202", "click 236 107", "frame", "frame",
                    "click 125 116", "click 120 201", "wait 500", "close");
        } finally {
            System.setErr(err);
            // The same settings clicks run again to undo the toggle, because every session shares
            // one config directory.
            GameSession.run("mods", "click 240 74", "click 130 133", "click 240 253", "click 240 253");
        }
        String text = log.toString(StandardCharsets.UTF_8);
        // A limit of -1 keeps trailing empty pieces, so the count of pieces minus one is the
        // number of markers, even when one sits at the very end.
        assertEquals(1, text.split("anvil combine \\(client sim\\)", -1).length - 1, text);
        assertTrue(text.contains("RESULT (simulated): minecraft:diamond_sword#x1#priorWorkNbt=1#ench={minecraft:sharpness=4}"), text);
        assertTrue(text.contains("=== enchantmenthelper: Go - inventory vs applicable ==="), text);
        assertTrue(text.contains("  minecraft:sharpness@5"), text);
    }
}
