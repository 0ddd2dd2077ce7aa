// Stand-in for Minecraft's Font (the real game is not available here): a fixed-advance font that measures and word-wraps text.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    /** Every character advances this many pixels. */
    private static final int ADVANCE = 6;

    public final int lineHeight = 9;

    public Font() {
    }

    public int width(String text) {
        return text.codePointCount(0, text.length()) * ADVANCE;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        int[] n = {0};
        text.accept((i, style, cp) -> {
            n[0]++;
            return true;
        });
        return n[0] * ADVANCE;
    }

    /**
     * Lines of at most maxWidth pixels: breaks on '\n', else at the last space that fits (the
     * spaces at a break are dropped); a word longer than a line is cut. Styles are kept per part.
     */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        FormattedCharSequence seq = text instanceof Component c ? c.getVisualOrderText() : FormattedCharSequence.forward(text.getString(), Style.EMPTY);
        List<Integer> cps = new ArrayList<>();
        List<Style> styles = new ArrayList<>();
        seq.accept((i, style, cp) -> {
            cps.add(cp);
            styles.add(style);
            return true;
        });
        int maxChars = Math.max(1, maxWidth / ADVANCE);
        List<FormattedCharSequence> lines = new ArrayList<>();
        int start = 0;
        for (int i = 0; i <= cps.size(); i++) {
            if (i < cps.size() && cps.get(i) != '\n') {
                continue;
            }
            int end = i > start && cps.get(i - 1) == '\r' ? i - 1 : i;
            wrapSegment(cps, styles, start, end, maxChars, lines);
            start = i + 1;
        }
        return lines;
    }

    private static void wrapSegment(List<Integer> cps, List<Style> styles, int pos, int end, int maxChars, List<FormattedCharSequence> out) {
        while (end - pos > maxChars) {
            // Break at the last space that leaves a non-empty line; else cut the word.
            int lineEnd = -1;
            for (int k = pos + maxChars; k > pos && lineEnd < 0; k--) {
                if (cps.get(k) == ' ' && cps.get(k - 1) != ' ') {
                    lineEnd = k;
                }
            }
            if (lineEnd < 0) {
                out.add(slice(cps, styles, pos, pos + maxChars));
                pos += maxChars;
                continue;
            }
            out.add(slice(cps, styles, pos, lineEnd));
            pos = lineEnd;
            while (pos < end && cps.get(pos) == ' ') {
                pos++;
            }
            if (pos == end) {
                return;
            }
        }
        out.add(slice(cps, styles, pos, end));
    }

    /** Code points [from, to) as runs of equal style. */
    private static FormattedCharSequence slice(List<Integer> cps, List<Style> styles, int from, int to) {
        List<FormattedCharSequence> runs = new ArrayList<>();
        StringBuilder run = new StringBuilder();
        Style runStyle = null;
        for (int i = from; i < to; i++) {
            if (runStyle != null && !styles.get(i).equals(runStyle)) {
                runs.add(FormattedCharSequence.forward(run.toString(), runStyle));
                run.setLength(0);
            }
            runStyle = styles.get(i);
            run.appendCodePoint(cps.get(i));
        }
        if (runStyle != null) {
            runs.add(FormattedCharSequence.forward(run.toString(), runStyle));
        }
        return FormattedCharSequence.composite(runs);
    }
}
