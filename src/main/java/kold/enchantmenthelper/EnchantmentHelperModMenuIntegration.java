/*
 * Registers the mod's root settings screen with ModMenu, on the client only.
 */
package kold.enchantmenthelper;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import kold.enchantmenthelper.client.EnchantmentHelperRootScreen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Exposes the config screen to ModMenu.
 */
@Environment(EnvType.CLIENT)
public class EnchantmentHelperModMenuIntegration implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // Each call builds a new root screen from the parent screen ModMenu passes, so that class
        // needs a matching one-argument constructor.
        return EnchantmentHelperRootScreen::new;
    }
}
