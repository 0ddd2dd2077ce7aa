/*
 * Registers a config key binding with no default key. At the end of each client tick, every queued
 * press opens the root settings screen over whatever screen is current, and that screen becomes
 * the one to return to.
 */
package kold.enchantmenthelper.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

public final class EnchantmentHelperKeybinds {
	private static final KeyMapping.Category KEY_CATEGORY = new KeyMapping.Category(Identifier.fromNamespaceAndPath("enchantmenthelper", "settings"));

	public static final KeyMapping OPEN_CONFIG = KeyMappingHelper.registerKeyMapping(new KeyMapping(
		"key.enchantmenthelper.open_config",
		InputConstants.Type.KEYSYM,
		InputConstants.UNKNOWN.getValue(),
		KEY_CATEGORY));

	private EnchantmentHelperKeybinds() {}

	public static void register() {
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			// Looping drains all clicks counted since the last tick.
			while (OPEN_CONFIG.consumeClick()) {
				Minecraft mc = Minecraft.getInstance();
				mc.setScreenAndShow(new EnchantmentHelperRootScreen(mc.gui.screen()));
			}
		});
	}
}
