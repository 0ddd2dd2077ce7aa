// Stand-in for Minecraft's Language (the real game is not available here): en_us translations from the class path.
package net.minecraft.locale;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Merges every en_us.json on the class path, for minecraft and for each fabric.mod.json mod id,
 * into one immutable map on first use; a later file overwrites earlier keys.
 */
public final class Language {
    private final Map<String, String> table;

    private Language(Map<String, String> table) {
        this.table = table;
    }

    /** Loaded once, on first use (holder idiom: safe from any thread). */
    public static Language getInstance() {
        return Holder.INSTANCE;
    }

    public String getOrDefault(String key) {
        return table.getOrDefault(key, key);
    }

    public boolean has(String key) {
        return table.containsKey(key);
    }

    private static final class Holder {
        static final Language INSTANCE = load();
    }

    /** assets/<ns>/lang/en_us.json for "minecraft" and every mod id named by a fabric.mod.json on the class path. */
    private static Language load() {
        ClassLoader cl = Language.class.getClassLoader();
        Set<String> namespaces = new LinkedHashSet<>();
        namespaces.add("minecraft");
        for (URL url : resources(cl, "fabric.mod.json")) {
            JsonObject mod = readObject(url);
            if (mod != null && mod.get("id") instanceof JsonElement id && id.isJsonPrimitive()) {
                namespaces.add(id.getAsString());
            }
        }
        // Only en_us is read, whereas the game switches to the player's chosen language.
        Map<String, String> table = new HashMap<>();
        for (String ns : namespaces) {
            for (URL url : resources(cl, "assets/" + ns + "/lang/en_us.json")) {
                JsonObject lang = readObject(url);
                if (lang == null) {
                    continue;
                }
                for (Map.Entry<String, JsonElement> e : lang.entrySet()) {
                    if (e.getValue().isJsonPrimitive()) {
                        table.put(e.getKey(), e.getValue().getAsString());
                    }
                }
            }
        }
        return new Language(Map.copyOf(table));
    }

    private static Iterable<URL> resources(ClassLoader cl, String name) {
        try {
            return Collections.list(cl.getResources(name));
        } catch (IOException e) {
            return List.of();
        }
    }

    private static JsonObject readObject(URL url) {
        try (InputStream in = url.openStream(); Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonElement el = JsonParser.parseReader(r);
            return el.isJsonObject() ? el.getAsJsonObject() : null;
        } catch (IOException | RuntimeException e) {
            System.err.println("[Language] could not read " + url + ": " + e);
            return null;
        }
    }
}
