// Stand-in for Minecraft's FormattedCharSink (the real game is not available here): receives styled code points.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {
    /** Returns false to stop the walk. */
    boolean accept(int positionInCurrentSequence, Style style, int codePoint);
}
