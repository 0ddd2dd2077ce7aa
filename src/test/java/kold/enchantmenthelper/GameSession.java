package kold.enchantmenthelper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.fabricmc.loader.impl.launch.Launcher;

/**
 * Starts the mod as users do: the loader stand-in boots Mixin once per JVM, applies the mod's mixins
 * and calls its entrypoints; each run then plays commands through a new game stand-in session.
 */
public final class GameSession {
    public static final Path CONFIG_DIR = Path.of(System.getProperty("loader.configDir"));

    private GameSession() {
    }

    public static String run(String... commands) {
        try {
            ClassLoader game = Launcher.boot();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            PrintStream out = new PrintStream(bytes, true, StandardCharsets.UTF_8);
            game.loadClass("net.minecraft.client.main.Main")
                    .getMethod("run", BufferedReader.class, PrintStream.class)
                    .invoke(null, new BufferedReader(new StringReader(String.join("\n", commands))), out);
            return bytes.toString(StandardCharsets.UTF_8);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
