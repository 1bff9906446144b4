/*
 * Checks that Json5Util.readObject accepts JSON5, lenient JSON and strings with raw line breaks,
 * and returns null for a broken or missing file. It also checks how a legacy .json file is moved
 * to .json5, and that nothing is moved once a .json5 file already exists.
 */
package com.selladex.dlc_manager.core;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class Json5UtilTest {
    @Test
    void readsJson5LenientJsonAndRawLineBreaks(@TempDir Path dir) throws Exception {
        Path json5 = dir.resolve("a.json5");
        // A line comment, unquoted keys, single-quoted strings and trailing commas.
        Files.writeString(json5, "// comment\n{ name: 'x', list: [1, 2,], nested: { on: true, }, }");
        JsonObject obj = Json5Util.readObject(json5);
        assertEquals("x", obj.get("name").getAsString());
        assertEquals(2, obj.getAsJsonArray("list").size());
        assertTrue(obj.getAsJsonObject("nested").get("on").getAsBoolean());

        Path lenient = dir.resolve("b.json");
        // "=" and "=>" as separators and ";" between entries.
        Files.writeString(lenient, "{\"a\" = 1; \"b\" => 2}");
        obj = Json5Util.readObject(lenient);
        assertEquals(1, obj.get("a").getAsInt());
        assertEquals(2, obj.get("b").getAsInt());

        Path multiline = dir.resolve("c.json5");
        // A raw line break inside a double-quoted string is kept as a newline, and the apostrophe
        // needs no escaping.
        Files.writeString(multiline, "{\"text\": \"line one\nline two\", \"q\": \"it's\"}");
        obj = Json5Util.readObject(multiline);
        assertEquals("line one\nline two", obj.get("text").getAsString());
        assertEquals("it's", obj.get("q").getAsString());

        Files.writeString(multiline, "{ broken");
        // A parse failure or a missing file gives null rather than an exception.
        assertNull(Json5Util.readObject(multiline));
        assertNull(Json5Util.readObject(dir.resolve("missing.json5")));
    }

    @Test
    void legacyJsonIsMigratedUnlessTheJson5Exists(@TempDir Path dir) throws Exception {
        Path legacy = dir.resolve("config.json");
        Files.writeString(legacy, "{\"a\": 1}");
        // While only the legacy file exists, resolveConfigPath points at it.
        assertEquals(legacy, Json5Util.resolveConfigPath(dir, "config"));
        // The content moves to config.json5 and the legacy file is deleted.
        Path migrated = Json5Util.migrateLegacy(legacy, new Gson());
        assertEquals(dir.resolve("config.json5"), migrated);
        assertFalse(Files.exists(legacy));
        assertEquals(1, Json5Util.readObject(migrated).get("a").getAsInt());

        // With config.json5 present, the new legacy file is expected to be left in place and its
        // content not copied over.
        Files.writeString(legacy, "{\"a\": 2}");
        assertTrue(Json5Util.shouldSkipLegacy(legacy));
        assertEquals(migrated, Json5Util.migrateLegacy(legacy, new Gson()));
        assertTrue(Files.exists(legacy));
        assertEquals(1, Json5Util.readObject(migrated).get("a").getAsInt());

        // A bare file name lies in the working folder.
        Path bare = Path.of("dlc_manager-migrate-" + System.nanoTime() + ".json");
        // Path.of on a bare name has no parent folder, so this checks that migrateLegacy writes
        // next to it as name + "5".
        Files.writeString(bare, "{\"a\": 3}");
        try {
            assertEquals(Path.of(bare + "5"), Json5Util.migrateLegacy(bare, new Gson()));
        } finally {
            // Both files lie in the working folder, outside the temporary folder, so they are
            // removed here.
            Files.deleteIfExists(bare);
            Files.deleteIfExists(Path.of(bare + "5"));
        }
    }
}
