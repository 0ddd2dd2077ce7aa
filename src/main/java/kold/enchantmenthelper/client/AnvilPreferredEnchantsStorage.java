/*
 * Persists an ordered list of enchant ids per item key in a JSON file, held in memory as one
 * static FileDto. load replaces it from disk, the getters read from it, and every setter rewrites
 * the whole file at once through save. Keys are either composite "id#fingerprint" strings or plain
 * item ids: resolved lookups prefer the composite and fall back to the plain id, while resolved
 * writes create only composite keys. Until load runs, an empty default is used.
 */
package kold.enchantmenthelper.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kold.enchantmenthelper.EnchantmentHelperMod;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Sparse per-item enchant preference order: {@code item -> [first, second...]}.
 * <p>
 * File: {@code config/enchantmenthelper/anvil_preferred_enchants.json}
 */
public final class AnvilPreferredEnchantsStorage {
    /**
     * Pretty printing with HTML escaping off keeps the file readable and editable by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final int VERSION = 2;
    private static final Path PATH =
        FabricLoader.getInstance()
            .getConfigDir()
            .resolve(EnchantmentHelperMod.MOD_ID)
            .resolve("anvil_preferred_enchants.json");

    /**
     * Gson builds this through its no-arg constructor, so fields missing from the file keep these
     * defaults; an explicit "items": null still comes through as null.
     */
    private static final class FileDto {
        int version = VERSION;
        /**
         * Either {@code minecraft:id#fingerprint} (e.g. {@code minecraft:diamond_pickaxe#3968}) or legacy
         * plain {@code minecraft:id} for old saves
         */
        Map<String, List<String>> items = new LinkedHashMap<>();
    }

    private static FileDto data = new FileDto();

    private AnvilPreferredEnchantsStorage() {
    }

    /**
     * A missing file, JSON that parses to null, or any read or parse exception leaves an empty
     * default instead of failing. A null items map is replaced, and a version below 1 is raised to
     * VERSION.
     */
    public static void load() {
        try {
            if (!Files.isRegularFile(PATH)) {
                data = new FileDto();
                return;
            }
            String json = Files.readString(PATH);
            FileDto parsed = GSON.fromJson(json, FileDto.class);
            if (parsed == null) {
                data = new FileDto();
                return;
            }
            if (parsed.items == null) {
                parsed.items = new LinkedHashMap<>();
            }
            if (parsed.version < 1) {
                parsed.version = VERSION;
            }
            data = parsed;
        } catch (Exception e) {
            EnchantmentHelperMod.LOGGER.warn("Could not load {}", PATH, e);
            data = new FileDto();
        }
    }

    public static void save() {
        try {
            // The parent directory is created first because it may not exist yet. The version is
            // stamped on every write, and an IO failure is only logged, leaving the in-memory data
            // unchanged.
            Files.createDirectories(PATH.getParent());
            data.version = VERSION;
            Files.writeString(PATH, GSON.toJson(data));
        } catch (IOException e) {
            EnchantmentHelperMod.LOGGER.error("Could not save {}", PATH, e);
        }
    }

    public static List<String> getEnchantOrder(String itemRegistryId) {
        List<String> list = data.items.get(itemRegistryId);
        // Returns an unmodifiable copy so callers cannot alter the stored lists; an unknown key
        // gives an empty list.
        return list == null ? List.of() : List.copyOf(list);
    }

    /**
     * Looks up the composite key first, then falls back to the plain item id.
     *
     * @param itemRegistryId {@code null} → empty
     * @param fingerprint 32-bit fingerprint of the tool
     */
    public static List<String> getEnchantOrderResolved(String itemRegistryId, int fingerprint) {
        if (itemRegistryId == null) {
            return List.of();
        }
        // The fingerprint is printed unsigned, so -1 becomes "4294967295" and keys never contain a
        // minus sign.
        String composite = itemRegistryId + "#" + Integer.toUnsignedString(fingerprint);
        if (data.items.containsKey(composite)) {
            return getEnchantOrder(composite);
        }
        return getEnchantOrder(itemRegistryId);
    }

    /**
     * Writes one composite key ({@code minecraft:id#fingerprint}), never the legacy plain key.
     */
    public static void setEnchantOrderResolved(
        String itemRegistryId,
        int fingerprint,
        List<String> enchantIdsInOrder) {
        if (itemRegistryId == null) {
            return;
        }
        String composite = itemRegistryId + "#" + Integer.toUnsignedString(fingerprint);
        setEnchantOrder(composite, enchantIdsInOrder);
    }

    /**
     * An empty list removes the key instead of storing [], which also lets resolved lookups fall
     * back to the plain id again. Otherwise a copy of the list is stored, and the file is saved
     * immediately in both cases.
     */
    public static void setEnchantOrder(String itemRegistryId, List<String> enchantIdsInOrder) {
        if (enchantIdsInOrder.isEmpty()) {
            data.items.remove(itemRegistryId);
        } else {
            data.items.put(itemRegistryId, new ArrayList<>(enchantIdsInOrder));
        }
        save();
    }

}
