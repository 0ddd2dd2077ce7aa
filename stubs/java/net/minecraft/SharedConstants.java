// Stand-in for Minecraft's SharedConstants (the real game is not available here): the current game version.
package net.minecraft;

public final class SharedConstants {
    private static final WorldVersion CURRENT = () -> "26.1 (stand-in)";

    private SharedConstants() {
    }

    public static WorldVersion getCurrentVersion() {
        return CURRENT;
    }
}
