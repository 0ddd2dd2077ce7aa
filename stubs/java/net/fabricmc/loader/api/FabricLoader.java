// Stand-in for Fabric Loader's FabricLoader API (the real loader is not available here): config dir, dev flag, and the entrypoint
// instances the launcher stand-in created (handed in by reflection through setEntrypoints).
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FabricLoader {
	private static final FabricLoader INSTANCE = new FabricLoader();
	private static final Map<String, List<Object>> ENTRYPOINTS = new ConcurrentHashMap<>();

	private FabricLoader() {
	}

	public static FabricLoader getInstance() {
		return INSTANCE;
	}

	/** Called by the launcher (by reflection, through the game class loader) with the instances it created for one key. */
	public static void setEntrypoints(String key, List<Object> instances) {
		ENTRYPOINTS.put(key, List.copyOf(instances));
	}

	/** System property {@code loader.configDir} if set, else {@code config} under the working directory; created when missing. */
	public Path getConfigDir() {
		String prop = System.getProperty("loader.configDir");
		Path dir = (prop != null && !prop.isBlank() ? Path.of(prop) : Path.of(System.getProperty("user.dir"), "config"))
				.toAbsolutePath().normalize();
		try {
			Files.createDirectories(dir);
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot create the config directory " + dir, e);
		}
		return dir;
	}

	public boolean isDevelopmentEnvironment() {
		return Boolean.getBoolean("fabric.development");
	}

	/** The instances created for {@code key}, in the order the launcher found them; a wrong type fails loudly. */
	public <T> List<T> getEntrypoints(String key, Class<T> type) {
		List<T> out = new ArrayList<>();
		for (Object o : ENTRYPOINTS.getOrDefault(key, List.of())) {
			out.add(type.cast(o));
		}
		return out;
	}
}
