package kold.enchantmenthelper.config;

/**
 * Makes a hand-edited JSON5 config readable by Gson: drops a leading BOM, line and block comments,
 * and trailing commas (a comma whose next token is a closing brace or bracket). String literals in
 * double or single quotes, with backslash escapes, are copied untouched, so templates may contain
 * "//" or ",}". Valid JSON comes back unchanged. Never throws.
 */
public final class JsonLenient {
    private JsonLenient() {
    }

    public static String stripForGson(String raw) {
        if (raw == null) {
            return null;
        }
        String s = raw.startsWith("\uFEFF") ? raw.substring(1) : raw;
        StringBuilder out = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int next = skipComment(s, i);
            if (next > i) {
                // A block comment may sit between two tokens, so it leaves a space behind.
                out.append(' ');
                i = next;
            } else if (c == '"' || c == '\'') {
                int end = skipString(s, i);
                out.append(s, i, end);
                i = end;
            } else if (c == ',' && closesAfter(s, i + 1)) {
                i++;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    /** Index after the comment starting at i, or i when no comment starts there. */
    private static int skipComment(String s, int i) {
        if (s.startsWith("//", i)) {
            int nl = s.indexOf('\n', i);
            return nl < 0 ? s.length() : nl;
        }
        if (s.startsWith("/*", i)) {
            int end = s.indexOf("*/", i + 2);
            return end < 0 ? s.length() : end + 2;
        }
        return i;
    }

    /** Index after the string literal opened at i; an unterminated one runs to the end. */
    private static int skipString(String s, int i) {
        char quote = s.charAt(i);
        int j = i + 1;
        while (j < s.length()) {
            char c = s.charAt(j);
            if (c == '\\') {
                j += 2;
            } else if (c == quote) {
                return j + 1;
            } else {
                j++;
            }
        }
        return s.length();
    }

    /** Whether the next token from i, past whitespace and comments, is '}' or ']'. */
    private static boolean closesAfter(String s, int i) {
        while (i < s.length()) {
            int next = skipComment(s, i);
            if (next > i) {
                i = next;
            } else if (Character.isWhitespace(s.charAt(i))) {
                i++;
            } else {
                return s.charAt(i) == '}' || s.charAt(i) == ']';
            }
        }
        return false;
    }
}
