package kold.enchantmenthelper.config;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/** Stable enum names in JSON ({@code name()}); maps legacy values and falls back silently on unknown ones. */
public final class BookOrderStrategyTypeAdapter extends TypeAdapter<BookOrderStrategy> {
    @Override
    public void write(JsonWriter out, BookOrderStrategy value) throws IOException {
        if (value == null) {
            out.nullValue();
            return;
        }
        out.value(value.name());
    }

    @Override
    public BookOrderStrategy read(JsonReader in) throws IOException {
        // Null, empty, non-text and unrecognized values all become LEAST_MIN_XP, so a bad stored
        // value never aborts the config load.
        if (in.peek() != JsonToken.STRING && in.peek() != JsonToken.NUMBER) {
            in.skipValue();
            return BookOrderStrategy.LEAST_MIN_XP;
        }
        String raw = in.nextString();
        if (raw == null || raw.isEmpty()) {
            return BookOrderStrategy.LEAST_MIN_XP;
        }
        try {
            // Current names are tried first. valueOf is case-sensitive, so a lower-case name falls
            // through to the default.
            return BookOrderStrategy.valueOf(raw);
        } catch (IllegalArgumentException ignored) {
        }
        // Older names: only LEAST_MAX_XP maps to LEAST_TOTAL_LEVELS, and all others, like unknown
        // values, map to LEAST_MIN_XP.
        return switch (raw) {
            case "LEAST_EXPERIENCE", "EXHAUSTIVE_W1_MIN_XP" -> BookOrderStrategy.LEAST_MIN_XP;
            case "LEAST_MAX_XP" -> BookOrderStrategy.LEAST_TOTAL_LEVELS;
            case "MOST_ANVIL_HEADROOM", "LEAST_ANVIL_USE_ON_ITEM" -> BookOrderStrategy.LEAST_MIN_XP;
            default -> BookOrderStrategy.LEAST_MIN_XP;
        };
    }
}
