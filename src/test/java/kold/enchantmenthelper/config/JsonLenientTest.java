/*
 * Tests JsonLenient.stripForGson, which turns JSON5-style text into JSON that Gson can read. Each
 * result goes through a strict Gson reader, so any leftover comment or trailing comma fails the
 * parse. The tests cover removal, string contents with escapes and single quotes, valid JSON
 * passed through unchanged, and cut-off input that must not throw.
 */
package kold.enchantmenthelper.config;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** JSON5 comments and trailing commas go; string contents stay; valid JSON passes through as is. */
class JsonLenientTest {
    /** Parses as strict JSON, so a comment or trailing comma left behind fails. */
    private static JsonElement strict(String json) throws IOException {
        JsonReader reader = new JsonReader(new StringReader(json));
        // STRICT rejects comments, trailing commas and single-quoted strings, all of which Gson's
        // default parsing accepts.
        reader.setStrictness(Strictness.STRICT);
        return new Gson().getAdapter(JsonElement.class).read(reader);
    }

    @Test
    void commentsAndTrailingCommasAreRemoved() throws IOException {
        // The text begins with a byte order mark, as an editor may save it; the strict parse must
        // still succeed on the stripped result.
        String json5 = """
            \uFEFF{
              // line comment, with "quotes" and a comma,
              "a": 1, /* block */ "b": [1, 2, /* last */ ],
              "c": {"d": true,},
            }
            """;
        // The expected tree comes from compact JSON; JsonElement equality is structural, so
        // whitespace left by stripping does not matter.
        assertEquals(JsonParser.parseString("{\"a\":1,\"b\":[1,2],\"c\":{\"d\":true}}"), strict(JsonLenient.stripForGson(json5)));
        // A block comment between two tokens leaves them apart.
        assertEquals(JsonParser.parseString("[1,2]"), strict(JsonLenient.stripForGson("[1/**/,2]")));
    }

    @Test
    void stringContentsAreKept() throws IOException {
        // Text-block escapes halve the backslashes. The JSON sees \"q\" as escaped quotes that do
        // not close the string. In "C:\\dir\\" the final \\ is an escaped backslash, so the quote
        // after it does close the string.
        String json5 = """
            {
              "t": "a // b /* c */ ,} ,] \\"q\\", // x", // comment
              "p": "C:\\\\dir\\\\", /* a backslash ends the string */
            }
            """;
        JsonElement parsed = strict(JsonLenient.stripForGson(json5));
        assertEquals("a // b /* c */ ,} ,] \"q\", // x", parsed.getAsJsonObject().get("t").getAsString());
        assertEquals("C:\\dir\\", parsed.getAsJsonObject().get("p").getAsString());

        // Single-quoted strings, including the escaped \', are kept as they are, so the result is
        // read with Gson's lenient JsonParser rather than strict().
        String single = JsonLenient.stripForGson("{'t': 'it\\'s // here ,}', // c\n}");
        assertEquals("it's // here ,}", JsonParser.parseString(single).getAsJsonObject().get("t").getAsString());
    }

    @Test
    void validJsonIsUnchanged() {
        // Comment markers, a URL and closing brackets appear only inside strings. The text block
        // ends at the brace with no newline, and the output must match it character for character.
        String json = """
            {
              "anvilUsesLineText": "Penalty: {WorkPenalty} // see http://example.com/*x*/",
              "repairCostLineText": "{RepairCost},}",
              "list": [ "a,", "]" ],
              "n": -1.5e3,
              "empty": {}
            }""";
        assertEquals(json, JsonLenient.stripForGson(json));
    }

    @ParameterizedTest
    @ValueSource(strings = {"", ",", "{\"a\": \"abc\\", "{\"a\": 1 /* open", "{\"a\": 'x", "[1, //", "\\"})
    void brokenInputNeverThrows(String raw) {
        assertDoesNotThrow(() -> JsonLenient.stripForGson(raw));
    }
}
