/*
 * Opens the settings screens through the mods list, a bound key and the anvil's settings button.
 * The first test checks that Escape leaves the config file unchanged. It then flips every option
 * and edits both line texts through the anvil's settings button, and checks each saved value.
 * Last, it steps everything back and expects the file exactly as at the start. The second test
 * shrinks the window and checks that rows reaching over the header or the footer are not drawn.
 */
package kold.enchantmenthelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The settings screens through ModMenu, the key binding and the anvil's settings button. */
class SettingsScreensTest {
    private static final Path FILE = GameSession.CONFIG_DIR.resolve("enchantmenthelper.json5");
    /** Anvil options: six toggles, the planning-mode cycle, both colour cycles (from the root screen). */
    private static final List<String> ANVIL_ROWS = List.of("click 240 74", "click 130 69", "click 350 69", "click 240 109",
            "click 130 133", "click 350 133", "click 130 157", "click 350 157", "click 130 220", "click 350 220");
    /** Tooltip options: four toggles (from the root screen). */
    private static final List<String> TOOLTIP_ROWS = List.of("click 240 50", "click 130 69", "click 350 69", "click 130 93", "click 350 93");

    @Test
    void everyPathOpensTheSettingsSaveWritesAndEscapeDropsEdits() throws Exception {
        String out = GameSession.run("mods", "key 256", "close");
        assertTrue(out.contains("> mods\nscreen: EnchantmentHelperRootScreen"), out);
        // The file as first written is the baseline for both the Escape check and the final
        // restore.
        String before = Files.readString(FILE);

        // Key 79 is bound to the open-config action and then pressed, so the root screen has to
        // open through the key binding.
        List<String> c = new ArrayList<>(List.of("bind key.enchantmenthelper.open_config 79", "key 79"));
        c.addAll(ANVIL_ROWS);
        // The row clicks are made, one scroll notch is drawn, and then Escape leaves the options
        // screen; reopening it shows whether the edits were dropped.
        c.addAll(List.of("frame", "scroll 240 150 -1", "frame", "key 256", "click 240 74", "frame", "key 256", "key 256", "close"));
        out = GameSession.run(c.toArray(String[]::new));
        assertTrue(out.contains("> key 79\nscreen: EnchantmentHelperRootScreen"), out);
        assertTrue(out.contains("text 81,65 \"Side panels: OFF\""), out);
        // The same row drawn two pixels higher is the frame after the scroll notch.
        assertTrue(out.contains("text 81,63 \"Side panels: OFF\""), out);
        assertTrue(out.contains("\"Scroll for more options\" #FFA0A0A0"), out);
        // After Escape and reopening, the row shows ON again, so the toggle was not kept.
        assertTrue(out.contains("text 84,65 \"Side panels: ON\""), out);
        assertEquals(before, Files.readString(FILE), "Escape keeps the file");

        c = new ArrayList<>(List.of("anvil", "click 430 14"));
        c.addAll(ANVIL_ROWS);
        c.add("click 240 253");
        c.addAll(TOOLTIP_ROWS);
        // Each text field gets a "!" appended; the first Save leaves the tooltip screen, and the
        // second leaves the root and returns to the anvil screen.
        c.addAll(List.of("click 130 133", "type !", "click 350 133", "type !", "click 240 253", "click 240 253", "close"));
        out = GameSession.run(c.toArray(String[]::new));
        assertFalse(out.contains("exception:"), out);
        assertTrue(out.contains("> click 240 253\nscreen: AnvilScreen"), out);
        String saved = Files.readString(FILE);
        // Each expected line is the value left by the clicks above, and both texts end in the
        // typed "!".
        for (String line : new String[] {"\"onlyInAnvilScreen\": false", "\"showTooltipsOnBooks\": false",
                "\"showAnvilUsesLine\": false", "\"anvilUsesLineText\": \"Anvil work penalty: {WorkPenalty}!\"",
                "\"showRepairCostLine\": false", "\"repairCostLineText\": \"Repair cost: {RepairCost}!\"",
                "\"showAnvilSidePanels\": false", "\"showBookOrderTotalLevels\": false", "\"showBookOrderXpUsage\": false",
                "\"showBookOrderFinalWorkPenalty\": false", "\"anvilPathBookMergeColor\": \"WHITE\"",
                "\"anvilPathItemApplyColor\": \"RED\"", "\"bookPlanningMode\": \"INVENTORY_BOOKS\"",
                "\"logAnvilCombines\": true", "\"highlightBookOrderInventoryBooks\": false"}) {
            assertTrue(saved.contains(line), line + "\n" + saved);
        }

        // Back to the values before: every row again, each colour round its 16 presets.
        c = new ArrayList<>(List.of("mods"));
        c.addAll(ANVIL_ROWS);
        // Each colour row gets one click from ANVIL_ROWS in the earlier session, one here and
        // fourteen more: 1 + 1 + 14 = 16 steps, a full round of the presets.
        c.addAll(Collections.nCopies(14, "click 130 220"));
        c.addAll(Collections.nCopies(14, "click 350 220"));
        c.add("click 240 253");
        c.addAll(TOOLTIP_ROWS);
        // Key 259 removes the "!" typed in the earlier session, so both texts match the baseline
        // again.
        c.addAll(List.of("click 130 133", "key 259", "click 350 133", "key 259", "click 240 253", "click 240 253", "close"));
        GameSession.run(c.toArray(String[]::new));
        assertEquals(before, Files.readString(FILE));
    }

    @Test
    void inASmallWindowRowsOverTheHeaderOrTheFooterAreHidden() {
        // A window 400 pixels tall cannot show every row; five notches then scroll the list up
        // under the title.
        String[] frames = GameSession.run("mods", "click 240 74", "window 960 400", "frame",
                "scroll 240 100 -5", "frame", "close").split("> frame");
        assertTrue(frames[1].contains("\"Highlight step books: ON\""), frames[1]);
        assertFalse(frames[1].contains("Click-to-fill"), frames[1]); // its row reaches over Save
        assertFalse(frames[2].contains("Book planning"), frames[2]); // scrolled into the title
        assertTrue(frames[2].contains("\"Book merges: Mauve\""), frames[2]);
    }
}
