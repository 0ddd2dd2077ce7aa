/*
 * Exercises the per-item pick storage against its real config file. Each test saves whatever file
 * exists, reloads, writes through setEnchantOrder or setEnchantOrderResolved, and checks both the
 * JSON on disk and what getEnchantOrderResolved returns. A lookup with a number first tries the
 * item id joined to that number by '#', then falls back to the plain id's list. The composite key
 * is written with the number read as unsigned.
 */
package kold.enchantmenthelper.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Picks remembered per item. The file is shared with the other tests of this JVM, so these use an item id
 * nobody else uses and put the file back as it was.
 */
class AnvilPreferredEnchantsStorageTest {
    private static final Path FILE = FabricLoader.getInstance().getConfigDir()
        .resolve("enchantmenthelper").resolve("anvil_preferred_enchants.json");
    private static final String ID = "test:storage_item";
    private static final List<String> PLAIN = List.of("minecraft:unbreaking@3");
    private static final List<String> PICKS = List.of("minecraft:sharpness@5", "minecraft:looting@3");

    /**
     * Bytes of the file before the test, or null when there was none, so restoreFile knows whether
     * to delete or rewrite it.
     */
    private byte[] before;

    @BeforeEach
    void keepFile() throws IOException {
        before = Files.isRegularFile(FILE) ? Files.readAllBytes(FILE) : null;
        // Reloads so the in-memory picks match the file before the test writes.
        AnvilPreferredEnchantsStorage.load();
    }

    @AfterEach
    void restoreFile() throws IOException {
        if (before == null) {
            Files.deleteIfExists(FILE);
        } else {
            Files.write(FILE, before);
        }
        // Reloads after restoring so later tests in the same JVM don't see this test's picks.
        AnvilPreferredEnchantsStorage.load();
    }

    private static JsonObject itemsOnDisk() throws IOException {
        return JsonParser.parseString(Files.readString(FILE)).getAsJsonObject().getAsJsonObject("items");
    }

    @Test
    void compositeKeyIsUnsignedAndWinsOverThePlainIdAfterARestart() throws IOException {
        AnvilPreferredEnchantsStorage.setEnchantOrder(ID, PLAIN);
        AnvilPreferredEnchantsStorage.setEnchantOrderResolved(ID, -2, PICKS);

        // -2 read as an unsigned 32-bit number is 2^32 - 2 = 4294967294.
        assertTrue(itemsOnDisk().has(ID + "#4294967294"), itemsOnDisk().toString());
        // Reloading from disk shows the composite entry survived the round trip and still wins.
        AnvilPreferredEnchantsStorage.load();
        assertEquals(PICKS, AnvilPreferredEnchantsStorage.getEnchantOrderResolved(ID, -2));
        // There is no composite entry for 5, so the plain id's list comes back; a null id gives an
        // empty list.
        assertEquals(PLAIN, AnvilPreferredEnchantsStorage.getEnchantOrderResolved(ID, 5));
        assertEquals(List.of(), AnvilPreferredEnchantsStorage.getEnchantOrderResolved(null, -2));
    }

    @Test
    void anEmptyListDeletesTheEntry() throws IOException {
        AnvilPreferredEnchantsStorage.setEnchantOrder(ID, PLAIN);
        AnvilPreferredEnchantsStorage.setEnchantOrderResolved(ID, 7, PICKS);
        // Saving an empty list removes the composite key, so the lookup falls back to PLAIN.
        AnvilPreferredEnchantsStorage.setEnchantOrderResolved(ID, 7, List.of());

        assertFalse(itemsOnDisk().has(ID + "#7"), itemsOnDisk().toString());
        assertEquals(PLAIN, AnvilPreferredEnchantsStorage.getEnchantOrderResolved(ID, 7));
    }

    @ParameterizedTest
    @ValueSource(strings = {"{\"version\": 2, \"items\": null}", "{\"version\": 0, \"items\": {}}", ""})
    void loadingAFileWithoutItemsGivesNoPicksAndSavingWorks(String content) throws IOException {
        // The cases are items set to null, an older version with no entries, and an empty file;
        // each must load to no picks.
        Files.writeString(FILE, content);
        AnvilPreferredEnchantsStorage.load();
        assertEquals(List.of(), AnvilPreferredEnchantsStorage.getEnchantOrderResolved(ID, 1));

        AnvilPreferredEnchantsStorage.setEnchantOrderResolved(ID, 1, PICKS);
        // The next save writes version 2 whatever version was read.
        assertEquals(2, JsonParser.parseString(Files.readString(FILE)).getAsJsonObject().get("version").getAsInt());
        assertTrue(itemsOnDisk().has(ID + "#1"));
    }

    @Test
    void aStoredCompositeKeyWinsEvenWhenEmpty() throws IOException {
        Files.writeString(FILE, "{\"version\": 2, \"items\": {\"" + ID + "#9\": [], \"" + ID + "\": [\"minecraft:unbreaking@3\"]}}");
        AnvilPreferredEnchantsStorage.load();
        // An empty composite list read from disk still wins over the plain id. One saved through
        // setEnchantOrderResolved deletes the key instead.
        assertEquals(List.of(), AnvilPreferredEnchantsStorage.getEnchantOrderResolved(ID, 9));
        assertEquals(PLAIN, AnvilPreferredEnchantsStorage.getEnchantOrderResolved(ID, 10));
    }
}
