// Stand-in for Minecraft's KeyMapping (the real game is not available here): a named, rebindable key that counts its presses.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.resources.Identifier;

public class KeyMapping {
    public record Category(Identifier id) {
    }

    /** The game's key mappings by name (what the controls menu would list). */
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final String name;
    private final InputConstants.Type type;
    private final int defaultKey;
    private final Category category;
    private int key;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        this.type = type;
        this.defaultKey = keyCode;
        this.key = keyCode;
        this.category = category;
    }

    public String getName() {
        return name;
    }

    public int getKey() {
        return key;
    }

    public void setKey(int keyCode) {
        this.key = keyCode;
    }

    /** True once per press since the last call. */
    public synchronized boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    /** Back to the default key with no pending presses. */
    public synchronized void reset() {
        key = defaultKey;
        clickCount = 0;
    }

    /** Adds a mapping to the game's list; names are unique. */
    public static synchronized void addToGame(KeyMapping mapping) {
        if (ALL.putIfAbsent(mapping.name, mapping) != null) {
            throw new IllegalArgumentException("key mapping already registered: " + mapping.name);
        }
    }

    public static synchronized Collection<KeyMapping> all() {
        return List.copyOf(ALL.values());
    }

    /** A press of the key: every mapping bound to it counts one click. */
    public static void click(int keyCode) {
        if (keyCode == InputConstants.UNKNOWN.getValue()) {
            return;
        }
        for (KeyMapping mapping : new ArrayList<>(all())) {
            synchronized (mapping) {
                if (mapping.key == keyCode) {
                    mapping.clickCount++;
                }
            }
        }
    }

    @Override
    public String toString() {
        return name + " (" + type + " " + key + ", " + category.id() + ")";
    }
}
