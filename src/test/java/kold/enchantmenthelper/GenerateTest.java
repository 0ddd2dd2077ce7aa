/*
 * Presses Generate once with no pick and once after picking Sharpness V and clicking the strategy
 * button. It checks the hint, then the plan's title, total levels and first step, and finally the
 * strategy written to the config file.
 */
package kold.enchantmenthelper;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** The strategy button and Generate on the left footer, and the plan on the right panel. */
class GenerateTest {
    @Test
    void generateShowsTheHintThenAPlanTitledWithTheCycledStrategy() throws Exception {
        String out = GameSession.run("give diamond_sword 1 damage=26", "xp 30", "anvil", "click 168 202",
                "click 187 107", "click 120 201", "frame",
                "click 125 116", "click 113 172", "click 40 200", "click 120 201", "wait 500", "frame", "close");
        // Piece 0 is the output before the first frame, so piece 1 is the frame without picks and
        // piece 2 is the frame with the plan.
        String[] frames = out.split("> frame");
        assertTrue(frames[1].contains("\"Pick enchantments\""), frames[1]);
        assertTrue(frames[2].contains("\"Book order\" #FFFFAA00 + \" - \" #FF555555 + \"Fewes…\""), frames[2]);
        assertTrue(frames[2].contains("\"Total levels: 9\""), frames[2]);
        assertTrue(frames[2].contains("\"1. Sharpness V\""), frames[2]);
        String config = Files.readString(GameSession.CONFIG_DIR.resolve("enchantmenthelper.json5"));
        assertTrue(config.contains("\"bookOrderStrategy\": \"LEAST_TOTAL_LEVELS\""), config);
        // The config directory is cleared only once per JVM, so a second session clicks the
        // strategy button again before other tests read the file.
        GameSession.run("anvil", "click 40 200", "close");
    }
}
