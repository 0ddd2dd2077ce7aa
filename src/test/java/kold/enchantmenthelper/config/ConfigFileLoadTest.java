/*
 * Tests reading the config from disk into a fresh EnchantmentHelperConfig. A missing file is
 * written out with the defaults. A hand-edited JSON5 file with comments, trailing commas, a legacy
 * strategy name and off-form colours loads field by field. An unparsable file leaves both the
 * defaults and the file untouched, while a warning goes to standard error.
 */
package kold.enchantmenthelper.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** EnchantmentHelperConfigIo.loadInto, as EnchantmentHelperMod.loadConfig calls it at start. */
class ConfigFileLoadTest {
    /**
     * JUnit injects a fresh temporary directory for each test and deletes it afterwards.
     */
    @TempDir
    Path dir;

    @Test
    void missingFileGetsDefaultsAndHandEditedJson5LoadsWithLegacyValues() throws Exception {
        // The config folder under dir does not exist yet; reading the file back below only
        // succeeds if loadInto created both the folder and the file.
        Path missing = dir.resolve("config/enchantmenthelper.json5");
        EnchantmentHelperConfig fresh = new EnchantmentHelperConfig();
        EnchantmentHelperConfigIo.loadInto(fresh, missing);
        String written = Files.readString(missing);
        // The defaults are checked as written text, so the default strategy is LEAST_MIN_XP and
        // the template keeps its placeholder.
        assertTrue(written.contains("\"bookOrderStrategy\": \"LEAST_MIN_XP\""), written);
        assertTrue(written.contains("\"anvilUsesLineText\": \"Anvil work penalty: {WorkPenalty}\""), written);

        // The string value holds // and ,} to show that stripping leaves string contents alone,
        // and the last colour is an object with a clamped channel and its own trailing comma.
        Path edited = Files.writeString(dir.resolve("edited.json5"), """
                {
                  // hand-edited
                  "onlyInAnvilScreen": false, // everywhere
                  /* a template may hold // and ,} */
                  "repairCostLineText": "Cost // {RepairCost} ,}",
                  "bookOrderStrategy": "LEAST_MAX_XP",
                  "anvilPathBookMergeColor": "#ff0000",
                  "anvilPathItemApplyColor": {"r": 300,},
                }
                """);
        EnchantmentHelperConfig c = new EnchantmentHelperConfig();
        EnchantmentHelperConfigIo.loadInto(c, edited);
        assertFalse(c.onlyInAnvilScreen);
        assertEquals("Cost // {RepairCost} ,}", c.repairCostLineText);
        // LEAST_MAX_XP is the legacy name mapped onto LEAST_TOTAL_LEVELS, not a strategy of its
        // own.
        assertEquals(BookOrderStrategy.LEAST_TOTAL_LEVELS, c.bookOrderStrategy);
        // "#ff0000" and {"r": 300} (clamped to 255, green and blue 0) both map to the nearest
        // preset, RED.
        assertEquals(ConfigColorPreset.RED, c.anvilPathBookMergeColor);
        assertEquals(ConfigColorPreset.RED, c.anvilPathItemApplyColor);
        assertTrue(c.showTooltipsOnBooks, "a missing key keeps its default");
    }

    @Test
    void aBrokenFileLeavesTheDefaultsAndLogsAWarning() throws Exception {
        // The last key has no value, so the parse fails before any field is applied.
        String broken = "{ \"onlyInAnvilScreen\": false, \"showTooltipsOnBooks\": }";
        Path file = Files.writeString(dir.resolve("broken.json5"), broken);
        EnchantmentHelperConfig c = new EnchantmentHelperConfig();
        // System.err is swapped for a buffer to catch the warning and restored in finally, so a
        // failing load cannot leave later tests writing into the buffer.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            EnchantmentHelperConfigIo.loadInto(c, file);
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString(StandardCharsets.UTF_8).contains("WARN enchantmenthelper - Config parse failed"), log.toString());
        // The file says false, so true here shows nothing from the broken file was applied.
        assertTrue(c.onlyInAnvilScreen);
        // Unlike the missing-file case, loadInto does not rewrite an unreadable file with
        // defaults.
        assertEquals(broken, Files.readString(file), "the broken file is left as it is");
    }
}
