// Stand-in for Fabric Loader's launcher (the real loader is not available here): boots Mixin, reads every fabric.mod.json, runs the
// entrypoints through the game class loader, then starts the game's main class. It never names a game or mod class.
package net.fabricmc.loader.impl.launch;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.service.MixinService;

public final class Launcher {
	private static final String GAME_MAIN = "net.minecraft.client.main.Main";
	private static final String LOADER_API = "net.fabricmc.loader.api.FabricLoader";
	/** Entrypoint keys in the order they run: key, expected type, method called on each instance (null: only created). */
	private static final String[][] ENTRYPOINT_KINDS = {
		{"main", "net.fabricmc.api.ModInitializer", "onInitialize"},
		{"client", "net.fabricmc.api.ClientModInitializer", "onInitializeClient"},
		{"modmenu", "com.terraformersmc.modmenu.api.ModMenuApi", null},
	};

	private static GameClassLoader gameLoader;
	private static boolean booted;
	private static Throwable bootFailure;

	private Launcher() {
	}

	public static void main(String[] args) {
		ClassLoader loader = boot();
		try {
			Method main = Class.forName(GAME_MAIN, true, loader).getMethod("main", String[].class);
			main.invoke(null, (Object) args);
		} catch (InvocationTargetException e) {
			throw rethrow(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot start the game main class " + GAME_MAIN, e);
		}
	}

	/** Straight to System.err: under `mvn -q exec:java` slf4j is Maven's own logger, which hides INFO. */
	static void log(String message) {
		System.err.println("[Launcher] " + message);
	}

	static GameClassLoader gameLoader() {
		if (gameLoader == null) {
			throw new IllegalStateException("The game class loader does not exist yet: call Launcher.boot() first");
		}
		return gameLoader;
	}

	/** Boots once per JVM (Mixin's state is global) and returns the game class loader; later calls return the same loader. */
	public static synchronized ClassLoader boot() {
		if (bootFailure != null) {
			throw new IllegalStateException("An earlier boot failed; Mixin cannot be booted twice in one JVM", bootFailure);
		}
		if (!booted) {
			try {
				doBoot();
				booted = true;
			} catch (Throwable t) {
				bootFailure = t;
				throw rethrow(t);
			}
		}
		Thread.currentThread().setContextClassLoader(gameLoader);
		return gameLoader;
	}

	private static void doBoot() throws Exception {
		gameLoader = new GameClassLoader(Launcher.class.getClassLoader());

		MixinBootstrap.init();
		if (!(MixinService.getService() instanceof LaunchMixinService)) {
			throw new IllegalStateException("Mixin picked the service " + MixinService.getService().getClass().getName()
					+ ", not the launcher's: META-INF/services/org.spongepowered.asm.service.IMixinService is missing from the class path");
		}
		MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);

		List<JsonObject> mods = readModMetadata();
		for (JsonObject mod : mods) {
			for (String config : mixinConfigs(mod)) {
				if (gameLoader.getResource(config) == null) {
					throw new IllegalStateException("Mod " + modId(mod) + " lists the mixin config " + config + ", which is not on the class path");
				}
				Mixins.addConfiguration(config);
				log("Mixin config " + config + " added for mod " + modId(mod));
			}
		}

		// gotoPhase is package-private; without it no mixin is applied and nothing is logged.
		Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
		gotoPhase.setAccessible(true);
		gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
		gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
		MixinEnvironment env = MixinEnvironment.getCurrentEnvironment();
		if (env.getPhase() != MixinEnvironment.Phase.DEFAULT || env.getSide() != MixinEnvironment.Side.CLIENT) {
			throw new IllegalStateException("Mixin is in phase " + env.getPhase() + ", side " + env.getSide() + "; DEFAULT/CLIENT needed");
		}
		log("Mixin ready: phase " + env.getPhase() + ", side " + env.getSide() + ", " + Mixins.getConfigs().size() + " config(s)");

		Thread.currentThread().setContextClassLoader(gameLoader);
		Method setEntrypoints = Class.forName(LOADER_API, true, gameLoader).getMethod("setEntrypoints", String.class, List.class);
		for (String[] kind : ENTRYPOINT_KINDS) {
			Class<?> type = Class.forName(kind[1], false, gameLoader);
			List<Object> instances = new ArrayList<>();
			for (JsonObject mod : mods) {
				for (String className : entrypoints(mod, kind[0])) {
					Object instance = Class.forName(className, true, gameLoader).getDeclaredConstructor().newInstance();
					if (!type.isInstance(instance)) {
						throw new IllegalStateException("Entrypoint " + className + " of mod " + modId(mod) + " is not a " + kind[1]);
					}
					instances.add(instance);
					log("Entrypoint '" + kind[0] + "' of mod " + modId(mod) + " created: " + className);
				}
			}
			setEntrypoints.invoke(null, kind[0], instances);
			if (kind[2] != null) {
				Method method = type.getMethod(kind[2]);
				for (Object instance : instances) {
					log("Calling " + instance.getClass().getName() + "." + kind[2] + "()");
					try {
						method.invoke(instance);
					} catch (InvocationTargetException e) {
						throw rethrow(e.getCause());
					}
				}
			}
		}
	}

	private static List<JsonObject> readModMetadata() throws IOException {
		Map<String, JsonObject> mods = new LinkedHashMap<>();
		Enumeration<URL> urls = gameLoader.getResources("fabric.mod.json");
		while (urls.hasMoreElements()) {
			URL url = urls.nextElement();
			try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
				JsonObject mod = JsonParser.parseReader(reader).getAsJsonObject();
				if (mods.putIfAbsent(url.toString(), mod) == null) {
					log("Found mod " + modId(mod) + " (" + url + ")");
				}
			} catch (RuntimeException e) {
				throw new IllegalStateException("Bad fabric.mod.json at " + url, e);
			}
		}
		if (mods.isEmpty()) {
			log("WARNING: no fabric.mod.json on the class path: no mod will be loaded");
		}
		return new ArrayList<>(mods.values());
	}

	private static String modId(JsonObject mod) {
		return mod.has("id") ? mod.get("id").getAsString() : "<no id>";
	}

	/** "mixins": entries are config names or {"config": name, "environment": "client"|"server"|"*"}; server-only ones are skipped. */
	private static List<String> mixinConfigs(JsonObject mod) {
		List<String> out = new ArrayList<>();
		if (mod.has("mixins")) {
			for (JsonElement e : mod.getAsJsonArray("mixins")) {
				if (e.isJsonObject()) {
					JsonObject o = e.getAsJsonObject();
					if (o.has("environment") && o.get("environment").getAsString().equals("server")) {
						continue;
					}
					out.add(o.get("config").getAsString());
				} else {
					out.add(e.getAsString());
				}
			}
		}
		return out;
	}

	/** "entrypoints": {key: [class name or {"value": class name}]}. */
	private static List<String> entrypoints(JsonObject mod, String key) {
		List<String> out = new ArrayList<>();
		if (mod.has("entrypoints") && mod.getAsJsonObject("entrypoints").has(key)) {
			JsonArray list = mod.getAsJsonObject("entrypoints").getAsJsonArray(key);
			for (JsonElement e : list) {
				// The "adapter" key of an object entry is ignored, so every entrypoint here is
				// built through its no-argument constructor. Fabric Loader instead chooses the
				// language adapter by that key.
				String value = e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString();
				// Fabric Loader's default adapter also accepts Class::member references to a
				// static method or field. Here such references are rejected.
				if (value.contains("::")) {
					throw new IllegalStateException("Entrypoint " + value + ": only class names are supported by this launcher");
				}
				out.add(value);
			}
		}
		return out;
	}

	private static RuntimeException rethrow(Throwable t) {
		if (t instanceof RuntimeException r) {
			throw r;
		}
		if (t instanceof Error err) {
			throw err;
		}
		throw new IllegalStateException(t);
	}
}
