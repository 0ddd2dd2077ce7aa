package kold.enchantmenthelper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import net.fabricmc.loader.impl.launch.Launcher;

/**
 * Starts the mod as users do: the loader stand-in boots Mixin once per JVM, applies the mod's mixins
 * and calls its entrypoints; each run then plays commands through a new game stand-in session.
 */
public final class GameSession {
    public static final Path CONFIG_DIR = Path.of(System.getProperty("loader.configDir"));

    private static final ClassLoader GAME;

    static {
        try {
            GAME = boot();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private GameSession() {
    }

    /** The game starts on an empty config dir, so files left by an earlier run can't change what a test sees. */
    private static ClassLoader boot() throws IOException {
        if (Files.isDirectory(CONFIG_DIR)) {
            try (Stream<Path> files = Files.walk(CONFIG_DIR)) {
                for (Path p : files.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(p);
                }
            }
        }
        return Launcher.boot();
    }

    public static String run(String... commands) {
        try {
            ClassLoader game = GAME;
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
