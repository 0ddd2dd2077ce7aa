// Stand-in for Fabric API's KeyMappingHelper (the real Fabric API is not available here): adds a mod's key mapping to the game's.
package net.fabricmc.fabric.api.client.keymapping.v1;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private KeyMappingHelper() {
    }

    public static KeyMapping registerKeyMapping(KeyMapping keyMapping) {
        KeyMapping.addToGame(keyMapping);
        return keyMapping;
    }
}
