/*
 * Checks the two config enum adapters directly through fromJson on JSON snippets, then through
 * whole file loads. The strategy adapter keeps exact names, maps one legacy name and sends
 * everything else to LEAST_MIN_XP. The colour adapter matches trimmed names in any case. It maps
 * hex strings, channel objects and packed ints to the nearest preset and any other form to MAUVE.
 * The file tests show the JSON reader stays in step after a bad value.
 */
package kold.enchantmenthelper.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/** Both config enums absorb legacy and bad stored values instead of failing the load. */
class ConfigTypeAdaptersTest {
    /**
     * The pipe delimiter lets JSON values hold commas. Each left column is raw JSON text: double
     * quotes are kept as part of the input, and a bare null is a JSON null. JUnit converts the
     * right column to the enum by name.
     */
    @ParameterizedTest(name = "{0} -> {1}")
    @CsvSource(delimiter = '|', value = {
        "\"LEAST_TOTAL_LEVELS\" | LEAST_TOTAL_LEVELS",
        "\"LEAST_MAX_XP\"       | LEAST_TOTAL_LEVELS", // the one legacy name for the levels strategy
        "\"LEAST_EXPERIENCE\"   | LEAST_MIN_XP",
        "\"MOST_ANVIL_HEADROOM\"| LEAST_MIN_XP",
        "\"least_total_levels\" | LEAST_MIN_XP", // names are case-sensitive
        "\"NO_SUCH_STRATEGY\"   | LEAST_MIN_XP",
        "\"\"                   | LEAST_MIN_XP",
        "null                   | LEAST_MIN_XP",
    })
    void bookOrderStrategyValues(String json, BookOrderStrategy expected) throws IOException {
        // TypeAdapter.fromJson(String) reads exactly one JSON value from the text.
        assertEquals(expected, new BookOrderStrategyTypeAdapter().fromJson(json));
    }

    /**
     * Worked packed values: 16733525 is 255*65536 + 85*256 + 85, which is 0xFF5555. -16711936 is
     * 0xFF00FF00 as a signed int, whose alpha byte is dropped and leaves green 0x00FF00.
     */
    @ParameterizedTest(name = "{0} -> {1}")
    @CsvSource(delimiter = '|', value = {
        "\"GOLD\"                     | GOLD",
        "\" soft_blue \"              | SOFT_BLUE", // trimmed, any case
        "\"#ff0000\"                  | RED", // nearest preset
        "\"55ffff\"                   | CYAN",
        "\"#fff\"                     | MAUVE", // short hex is not read
        "\"#gggggg\"                  | MAUVE",
        "\"\"                         | MAUVE",
        "null                         | MAUVE",
        "{\"r\": 300}                 | RED", // channels clamped, missing ones 0
        "{\"red\": 0, \"green\": 250, \"blue\": 90, \"alpha\": 1} | GREEN",
        "16733525                     | RED", // packed 0xFF5555
        "-16711936                    | GREEN", // packed ARGB 0xFF00FF00
        "[255, 0, 0]                  | MAUVE",
        "true                         | MAUVE",
    })
    void colorPresetValues(String json, ConfigColorPreset expected) throws IOException {
        assertEquals(expected, new ConfigColorPresetTypeAdapter().fromJson(json));
    }

    /** A bad value consumes exactly itself: the fields after it still load. */
    @Test
    void badValuesDoNotDisturbTheFieldsAfterThem(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("enchantmenthelper.json5");
        // Both colours nest arrays and objects inside the bad value, so the adapter must skip the
        // whole value, not just its first token.
        Files.writeString(file, """
            {
              "anvilPathBookMergeColor": {"r": 300, "extra": [1, {"g": 2}]},
              "anvilPathItemApplyColor": [0, [1], {"b": 255}],
              "bookOrderStrategy": "LEAST_MAX_XP",
              "showBookOrderXpUsage": false
            }
            """);
        EnchantmentHelperConfig cfg = new EnchantmentHelperConfig();
        EnchantmentHelperConfigIo.loadInto(cfg, file);
        assertEquals(ConfigColorPreset.RED, cfg.anvilPathBookMergeColor);
        // The array form is not read even though it contains {"b": 255}, so the fallback MAUVE
        // applies.
        assertEquals(ConfigColorPreset.MAUVE, cfg.anvilPathItemApplyColor);
        assertEquals(BookOrderStrategy.LEAST_TOTAL_LEVELS, cfg.bookOrderStrategy);
        // The last field is read only if the reader stopped at the end of each bad value above.
        assertEquals(false, cfg.showBookOrderXpUsage);
    }

    /** The adapter's rule: "a bad stored value never aborts the config load". */
    @ParameterizedTest
    @ValueSource(strings = {"true", "[\"LEAST_TOTAL_LEVELS\"]", "{}"})
    void aNonStringStrategyDoesNotAbortTheLoad(String value, @TempDir Path dir) throws IOException {
        Path file = dir.resolve("enchantmenthelper.json5");
        // showAnvilSidePanels comes before the bad strategy value, and the file holds no other
        // field.
        Files.writeString(file, "{\"showAnvilSidePanels\": false, \"bookOrderStrategy\": " + value + "}");
        EnchantmentHelperConfig cfg = new EnchantmentHelperConfig();
        EnchantmentHelperConfigIo.loadInto(cfg, file);
        // The earlier field still comes through, which shows the adapter's failure on a non-string
        // value did not abort the load.
        assertEquals(false, cfg.showAnvilSidePanels);
        assertEquals(BookOrderStrategy.LEAST_MIN_XP, cfg.bookOrderStrategy);
    }
}
