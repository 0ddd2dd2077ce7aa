/*
 * Loads and saves the config as pretty-printed JSON through one Gson instance with the two custom
 * adapters registered. loadInto writes the current values out when no file exists. Otherwise it
 * parses strictly, retries on a syntax error after JsonLenient.stripForGson, and copies the result
 * into the caller's object instead of replacing it. Read or parse failures are logged or ignored
 * and leave the target unchanged.
 */
package kold.enchantmenthelper.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import kold.enchantmenthelper.EnchantmentHelperMod;

public final class EnchantmentHelperConfigIo {
    /**
     * With HTML escaping off, characters such as < > = in the line templates are written literally
     * instead of as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .registerTypeAdapter(BookOrderStrategy.class, new BookOrderStrategyTypeAdapter())
            .registerTypeAdapter(ConfigColorPreset.class, new ConfigColorPresetTypeAdapter())
            .create();

    private EnchantmentHelperConfigIo() {
    }

    public static void loadInto(EnchantmentHelperConfig target, Path path) {
        // When no regular file is there, the target's current values are saved instead of read, so
        // the first run writes a file of defaults.
        if (!Files.isRegularFile(path)) {
            saveFrom(target, path);
            return;
        }
        try {
            String raw = Files.readString(path, StandardCharsets.UTF_8);
            EnchantmentHelperConfig loaded = tryParse(raw);
            // Null means both parses failed, or the file was empty, since Gson returns null for
            // empty input; the target then keeps its values.
            if (loaded != null) {
                copyInto(loaded, target);
            }
        } catch (IOException e) {
            EnchantmentHelperMod.LOGGER.warn("Could not read config {}, using defaults", path, e);
        }
    }

    public static void saveFrom(EnchantmentHelperConfig config, Path path) {
        try {
            Files.createDirectories(path.getParent());
            String json = GSON.toJson(config);
            Files.writeString(path, json, StandardCharsets.UTF_8);
        } catch (IOException e) {
            EnchantmentHelperMod.LOGGER.error("Could not save config {}", path, e);
        }
    }

    /**
     * Returns null only when the retry also throws. The first exception is dropped, and only the
     * second message is logged.
     */
    private static EnchantmentHelperConfig tryParse(String raw) {
        try {
            return GSON.fromJson(raw, EnchantmentHelperConfig.class);
        } catch (JsonSyntaxException e1) {
            try {
                return GSON.fromJson(JsonLenient.stripForGson(raw), EnchantmentHelperConfig.class);
            } catch (JsonSyntaxException e2) {
                EnchantmentHelperMod.LOGGER.warn("Config parse failed: {}", e2.getMessage());
                return null;
            }
        }
    }

    /**
     * Copies field by field, so code holding dst sees the loaded values. Strings and enums are
     * taken only when non-null, so a JSON null keeps dst's value. A new config field must be added
     * here, or its loaded value is lost.
     */
    private static void copyInto(EnchantmentHelperConfig src, EnchantmentHelperConfig dst) {
        dst.onlyInAnvilScreen = src.onlyInAnvilScreen;
        dst.showTooltipsOnBooks = src.showTooltipsOnBooks;
        dst.showAnvilUsesLine = src.showAnvilUsesLine;
        if (src.anvilUsesLineText != null) {
            dst.anvilUsesLineText = src.anvilUsesLineText;
        }
        dst.showRepairCostLine = src.showRepairCostLine;
        if (src.repairCostLineText != null) {
            dst.repairCostLineText = src.repairCostLineText;
        }
        dst.showAnvilSidePanels = src.showAnvilSidePanels;
        dst.showBookOrderTotalLevels = src.showBookOrderTotalLevels;
        dst.showBookOrderXpUsage = src.showBookOrderXpUsage;
        dst.showBookOrderFinalWorkPenalty = src.showBookOrderFinalWorkPenalty;
        if (src.anvilPathBookMergeColor != null) {
            dst.anvilPathBookMergeColor = src.anvilPathBookMergeColor;
        }
        if (src.anvilPathItemApplyColor != null) {
            dst.anvilPathItemApplyColor = src.anvilPathItemApplyColor;
        }
        if (src.bookOrderStrategy != null) {
            dst.bookOrderStrategy = src.bookOrderStrategy;
        }
        if (src.bookPlanningMode != null) {
            dst.bookPlanningMode = src.bookPlanningMode;
        }
        dst.logAnvilCombines = src.logAnvilCombines;
        dst.highlightBookOrderInventoryBooks = src.highlightBookOrderInventoryBooks;
        dst.bookOrderClickFillAnvilSlots = src.bookOrderClickFillAnvilSlots;
    }
}
