// Stand-in for Minecraft's MutableComponent (the real game is not available here): literal or translated text, a style and siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;
import net.minecraft.util.FormattedCharSequence;

/**
 * Holds literal or translated text with a colour-only style and child parts; getString and
 * getVisualOrderText walk the parts depth-first, and a sibling without a colour takes its
 * parent's.
 */
public class MutableComponent implements Component {
    static final Object[] NO_ARGS = new Object[0];

    // Exactly one of text (literal) and key (translatable) is set.
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    /**
     * Only a colour is kept here: a format that has no colour, such as bold, leaves the style
     * unchanged, unlike Minecraft, which also sets that format's flag.
     */
    public MutableComponent withStyle(ChatFormatting format) {
        style = style.withColor(format);
        return this;
    }

    public MutableComponent withStyle(Style newStyle) {
        style = newStyle.applyTo(style);
        return this;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    @Override
    public MutableComponent copy() {
        MutableComponent c = new MutableComponent(text, key, args);
        c.style = style;
        c.siblings.addAll(siblings);
        return c;
    }

    /** This part's own text, without siblings (translations resolved now). */
    private String contentString() {
        return key == null ? text : format(Language.getInstance().getOrDefault(key), args);
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(contentString());
        for (Component s : siblings) {
            sb.append(s.getString());
        }
        return sb.toString();
    }

    @Override
    public FormattedCharSequence getVisualOrderText() {
        List<FormattedCharSequence> parts = new ArrayList<>();
        collect(this, Style.EMPTY, parts);
        return FormattedCharSequence.composite(parts);
    }

    private static void collect(Component c, Style parent, List<FormattedCharSequence> out) {
        Style eff = c.getStyle().applyTo(parent);
        if (c instanceof MutableComponent m) {
            out.add(FormattedCharSequence.forward(m.contentString(), eff));
            for (Component s : m.siblings) {
                collect(s, eff, out);
            }
        } else {
            out.add(FormattedCharSequence.forward(c.getString(), eff));
        }
    }

    /** Replaces %s (in order), %N$s (by position) and %% in a translated template. */
    private static String format(String template, Object[] args) {
        if (template.indexOf('%') < 0) {
            return template;
        }
        StringBuilder sb = new StringBuilder();
        int next = 0;
        for (int i = 0; i < template.length(); i++) {
            char ch = template.charAt(i);
            if (ch != '%' || i + 1 >= template.length()) {
                sb.append(ch);
                continue;
            }
            char n = template.charAt(i + 1);
            if (n == '%') {
                sb.append('%');
                i++;
                continue;
            }
            int j = i + 1;
            while (j < template.length() && Character.isDigit(template.charAt(j))) {
                j++;
            }
            int index;
            int end;
            if (n == 's') {
                index = next++;
                end = i + 2;
            } else if (j > i + 1 && j + 1 < template.length() && template.charAt(j) == '$' && template.charAt(j + 1) == 's') {
                index = Integer.parseInt(template.substring(i + 1, j)) - 1;
                end = j + 2;
            } else {
                sb.append(ch);
                continue;
            }
            if (index >= 0 && index < args.length) {
                Object a = args[index];
                sb.append(a instanceof Component comp ? comp.getString() : String.valueOf(a));
            } else {
                sb.append(template, i, end);
            }
            i = end - 1;
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent m
                && Objects.equals(text, m.text)
                && Objects.equals(key, m.key)
                && Arrays.equals(args, m.args)
                && style.equals(m.style)
                && siblings.equals(m.siblings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, key, Arrays.hashCode(args), style, siblings);
    }

    @Override
    public String toString() {
        String content = key == null ? "literal{" + text + "}" : "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
        return content + "[style=" + style + ", siblings=" + siblings + "]";
    }
}
