// Stand-in for Minecraft's NarratableEntry (the real game is not available here): marker for elements the narrator could read.
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
}
