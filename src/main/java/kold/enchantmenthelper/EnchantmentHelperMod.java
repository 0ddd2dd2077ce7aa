/*
 * Common-side initializer that owns the single shared config instance and its file path.
 * onInitialize fills that instance from disk; other code reads it through config() and persists
 * changes with saveConfig. Because CONFIG is final and loaded in place, references handed out
 * earlier keep seeing reloaded values.
 */
package kold.enchantmenthelper;

import java.nio.file.Path;

import kold.enchantmenthelper.config.EnchantmentHelperConfig;
import kold.enchantmenthelper.config.EnchantmentHelperConfigIo;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnchantmentHelperMod implements ModInitializer {

	public static final String MOD_ID = "enchantmenthelper";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	/**
	 * Resolved once at class load: MOD_ID plus ".json5" inside the loader's config directory.
	 */
	private static final Path CONFIG_PATH = FabricLoader.getInstance().getConfigDir().resolve(MOD_ID + ".json5");

	private static final EnchantmentHelperConfig CONFIG = new EnchantmentHelperConfig();

	public static EnchantmentHelperConfig config() {
		return CONFIG;
	}

	public static void saveConfig() {
		EnchantmentHelperConfigIo.saveFrom(CONFIG, CONFIG_PATH);
	}

	public static void loadConfig() {
		EnchantmentHelperConfigIo.loadInto(CONFIG, CONFIG_PATH);
	}

	public static boolean isDevelopmentEnvironment() {
		return FabricLoader.getInstance().isDevelopmentEnvironment();
	}

	@Override
	public void onInitialize() {
		loadConfig();
	}
}
