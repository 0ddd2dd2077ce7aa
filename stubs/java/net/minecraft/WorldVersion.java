// Stand-in for Minecraft's WorldVersion (the real game is not available here): a game version's name.
package net.minecraft;

public interface WorldVersion {
    String name();
}
