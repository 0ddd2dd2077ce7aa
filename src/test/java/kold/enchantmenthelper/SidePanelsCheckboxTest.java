/*
 * Runs two game sessions in a row to check the side-panel checkbox. The first clicks it and
 * expects the saved config to read false and the next frame dump to lack both panel titles. The
 * second clicks it again and expects true and both titles back, so it depends on the first run
 * having saved false.
 */
package kold.enchantmenthelper;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The X checkbox at the anvil's top right (leftPos + imageWidth - 13, topPos + 4, 9 x 9). */
class SidePanelsCheckboxTest {
    private static final Path FILE = GameSession.CONFIG_DIR.resolve("enchantmenthelper.json5");

    @Test
    void checkboxHidesAndShowsBothPanelsAndIsSaved() throws Exception {
        String out = GameSession.run("give diamond_sword 1 damage=120", "anvil", "click 168 202", "click 187 107",
                "click 319 60", "frame", "close");
        assertTrue(Files.readString(FILE).contains("\"showAnvilSidePanels\": false"));
        // Cuts the transcript at the echoed frame command so only the dump taken after the click
        // is checked.
        String hidden = out.substring(out.indexOf("> frame"));
        assertFalse(hidden.contains("\"Enchantments\""), hidden);
        assertFalse(hidden.contains("\"Book order\""), hidden);

        out = GameSession.run("anvil", "click 319 60", "frame", "close");
        assertTrue(Files.readString(FILE).contains("\"showAnvilSidePanels\": true"));
        String shown = out.substring(out.indexOf("> frame"));
        assertTrue(shown.contains("\"Enchantments\""), shown);
        assertTrue(shown.contains("\"Book order\""), shown);
    }
}
