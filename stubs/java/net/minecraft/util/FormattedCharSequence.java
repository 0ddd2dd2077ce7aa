// Stand-in for Minecraft's FormattedCharSequence (the real game is not available here): styled code points fed to a sink.
package net.minecraft.util;

import java.util.List;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = sink -> true;

    /** Feeds every code point to the sink; false when the sink stopped early. */
    boolean accept(FormattedCharSink sink);

    static FormattedCharSequence forward(String text, Style style) {
        if (text.isEmpty()) {
            return EMPTY;
        }
        return sink -> {
            for (int i = 0; i < text.length(); ) {
                int cp = text.codePointAt(i);
                if (!sink.accept(i, style, cp)) {
                    return false;
                }
                i += Character.charCount(cp);
            }
            return true;
        };
    }

    static FormattedCharSequence composite(List<FormattedCharSequence> parts) {
        List<FormattedCharSequence> copy = List.copyOf(parts);
        return switch (copy.size()) {
            case 0 -> EMPTY;
            case 1 -> copy.get(0);
            default -> sink -> {
                for (FormattedCharSequence p : copy) {
                    if (!p.accept(sink)) {
                        return false;
                    }
                }
                return true;
            };
        };
    }
}
