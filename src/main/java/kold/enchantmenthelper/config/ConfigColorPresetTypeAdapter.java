/*
 * Converts color presets to and from JSON, always writing the constant name but reading several
 * older shapes. Strings are tried as preset names, then as hex. Objects, hex strings and numbers
 * are snapped to a preset through closestTo. Null, empty, unparseable and other token types become
 * MAUVE.
 */
package kold.enchantmenthelper.config;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.awt.Color;
import java.io.IOException;
import java.util.Locale;

/**
 * Loads {@link ConfigColorPreset} from: preset name strings, older color styles
 * such as {@code r}/{@code g}/{@code b} ints or {@code red}/{@code green}/{@code blue} ints, a packed color number, or a {@code #rrggbb} string (mapped to nearest preset).
 */
public final class ConfigColorPresetTypeAdapter extends TypeAdapter<ConfigColorPreset> {
    @Override
    public void write(JsonWriter out, ConfigColorPreset value) throws IOException {
        if (value == null) {
            out.nullValue();
            return;
        }
        out.value(value.name());
    }

    @Override
    public ConfigColorPreset read(JsonReader in) throws IOException {
        JsonToken t = in.peek();
        if (t == JsonToken.NULL) {
            in.nextNull();
            return ConfigColorPreset.MAUVE;
        }
        if (t == JsonToken.STRING) {
            String s = in.nextString();
            if (s == null || s.isEmpty()) {
                return ConfigColorPreset.MAUVE;
            }
            try {
                // Trimming and uppercasing lets " gold " load as GOLD before any hex parsing is
                // tried.
                return ConfigColorPreset.valueOf(s.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                Color c = parseLegacyColorString(s);
                if (c != null) {
                    // getRGB carries an opaque alpha byte, which the mask strips before matching.
                    return ConfigColorPreset.closestTo(c.getRGB() & 0xFFFFFF);
                }
                return ConfigColorPreset.MAUVE;
            }
        }
        if (t == JsonToken.BEGIN_OBJECT) {
            Color c = readLegacyObject(in);
            return ConfigColorPreset.closestTo(c.getRGB() & 0xFFFFFF);
        }
        if (t == JsonToken.NUMBER) {
            // Reading as a double accepts numbers written with a fraction or exponent. The alpha
            // byte kept by new Color(packed, true) is masked off, so 16733525 (0xFF5555) maps to
            // RED.
            int packed = (int) in.nextDouble();
            return ConfigColorPreset.closestTo(new Color(packed, true).getRGB() & 0xFFFFFF);
        }
        // skipValue consumes an array or boolean whole, so the reader is left at the next field.
        in.skipValue();
        return ConfigColorPreset.MAUVE;
    }

    /**
     * Missing channels stay 0, unknown keys are skipped and values are clamped to 0..255, so
     * {"red":300,"g":85} gives (255, 85, 0).
     */
    private static Color readLegacyObject(JsonReader in) throws IOException {
        in.beginObject();
        int r = 0;
        int g = 0;
        int b = 0;
        while (in.hasNext()) {
            String name = in.nextName();
            switch (name) {
                case "r", "red" -> r = clamp255(in.nextInt());
                case "g", "green" -> g = clamp255(in.nextInt());
                case "b", "blue" -> b = clamp255(in.nextInt());
                default -> in.skipValue();
            }
        }
        in.endObject();
        return new Color(r, g, b);
    }

    private static int clamp255(int v) {
        return Math.clamp(v, 0, 255);
    }

    /** Accepts {@code #rrggbb} or {@code rrggbb}. */
    private static Color parseLegacyColorString(String raw) {
        // Only exactly six hex digits are accepted, after trimming and dropping an optional #, so
        // "#f55" returns null and the caller falls back to MAUVE.
        String s = raw.trim();
        if (s.startsWith("#")) {
            s = s.substring(1);
        }
        if (s.length() != 6) {
            return null;
        }
        try {
            int rgb = Integer.parseInt(s, 16);
            return new Color((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
