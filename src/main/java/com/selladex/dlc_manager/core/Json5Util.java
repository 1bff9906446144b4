/*
 * Reads config files written as JSON5 or plain JSON into Gson element trees, and moves legacy
 * ".json" files to ".json5" names. readElement tries a JSON5 parse (converted by toGson), then a
 * lenient Gson parse, then repeats both after escaping raw line breaks inside quoted strings;
 * every failure ends in null rather than an exception. toJson5Path pairs a ".json" file with its
 * ".json5" sibling for migrateLegacy and shouldSkipLegacy, and resolveConfigPath prefers the
 * ".json5" file when both exist.
 */
package com.selladex.dlc_manager.core;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;

import de.marhali.json5.Json5;
import de.marhali.json5.Json5Array;
import de.marhali.json5.Json5Element;
import de.marhali.json5.Json5Null;
import de.marhali.json5.Json5Object;
import de.marhali.json5.Json5Primitive;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

public final class Json5Util {
    public static final String JSON5_EXTENSION = ".json5";
    public static final String JSON_EXTENSION = ".json";
    
    private static final Json5 JSON5 = new Json5();
    /**
     * Plain Gson instance; the leniency comes from the JsonReader configured in
     * readElementLenient.
     */
    private static final Gson LENIENT_GSON = new Gson();

    private Json5Util() {}

    public static boolean isJsonLikeName(String name) {
        if (name == null) return false;
        // The match ignores case, so "Config.JSON5" counts as JSON-like.
        String lowerName = name.toLowerCase();
        return lowerName.endsWith(JSON5_EXTENSION) || lowerName.endsWith(JSON_EXTENSION);
    }

    public static String stripJsonExtension(String name) {
        if (name == null) return "";
        String lower = name.toLowerCase();
        // The stem keeps its original casing because the substring is taken from name, e.g.
        // "Foo.JSON" gives "Foo".
        if (lower.endsWith(JSON5_EXTENSION)) return name.substring(0, name.length() - JSON5_EXTENSION.length());
        if (lower.endsWith(JSON_EXTENSION)) return name.substring(0, name.length() - JSON_EXTENSION.length());
        return name;
    }

    public static Path toJson5Path(Path path) {
        if (path == null) return null;
        // getFileName is null for a root path, so the whole path string is tested instead.
        String fileName = path.getFileName() == null ? path.toString() : path.getFileName().toString();
        
        if (fileName.toLowerCase().endsWith(JSON5_EXTENSION)) return path;
        if (fileName.toLowerCase().endsWith(JSON_EXTENSION)) {
            String base = fileName.substring(0, fileName.length() - JSON_EXTENSION.length());
            // E.g. "cfg/Mods.JSON" becomes "cfg/Mods.json5"; a path with no parent becomes a bare
            // relative name.
            return path.getParent() == null ? Path.of(base + JSON5_EXTENSION) : path.getParent().resolve(base + JSON5_EXTENSION);
        }
        return path;
    }

    public static Path resolveConfigPath(Path dir, String baseName) {
        if (dir == null || baseName == null || baseName.isBlank()) return null;
        
        // The ".json5" file is checked first, so it wins when both files exist.
        Path json5 = dir.resolve(baseName + JSON5_EXTENSION);
        if (Files.exists(json5)) return json5;
        
        Path json = dir.resolve(baseName + JSON_EXTENSION);
        if (Files.exists(json)) return json;
        
        return json5; // Neither file exists: fall back to the JSON5 path
    }

    // --- Readers & Writers ---
    
    public static JsonElement readElement(Path path) {
        // A missing or unreadable file gives null, the same as unparseable content.
        if (path == null || !Files.exists(path)) return null;
        
        String content;
        try {
            content = Files.readString(path);
        } catch (IOException ignored) {
            return null;
        }

        // Each parse attempt returns null on failure, so the next strategy runs only when the
        // previous one rejected the text.
        JsonElement strictElement = readElementJson5(content);
        if (strictElement != null) return strictElement;

        JsonElement lenientElement = readElementLenient(content);
        if (lenientElement != null) return lenientElement;

        String repaired = normalizeBareMultilineStrings(content);
        // If no raw line break sat inside a string, the repaired text is identical and retrying
        // would fail the same way.
        if (repaired.equals(content)) return null;

        strictElement = readElementJson5(repaired);
        if (strictElement != null) return strictElement;

        return readElementLenient(repaired);
    }

    private static JsonElement readElementJson5(String content) {
        if (content == null) {
            return null;
        }
        try (Reader reader = new StringReader(content)) {
            Json5Element element = JSON5.parse(reader);
            return toGson(element);
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    private static JsonElement readElementLenient(String content) {
        if (content == null) {
            return null;
        }
        try (Reader reader = new StringReader(content)) {
            JsonReader jsonReader = new JsonReader(reader);
            jsonReader.setLenient(true);
            return LENIENT_GSON.fromJson(jsonReader, JsonElement.class);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Scans character by character, tracking whether it is inside a string, which quote opened it,
     * and whether the previous character was a backslash; text outside strings is copied
     * unchanged.
     */
    private static String normalizeBareMultilineStrings(String content) {
        if (content == null || content.isEmpty()) {
            // Returns "" for empty input, which equals the content, so readElement stops after the
            // first two attempts.
            return "";
        }

        StringBuilder out = new StringBuilder(content.length() + 32);
        boolean inString = false;
        char quote = 0;
        boolean escaping = false;

        for (int i = 0; i < content.length(); i++) {
            char c = content.charAt(i);
            if (!inString) {
                if (c == '"' || c == '\'') {
                    inString = true;
                    quote = c;
                    escaping = false;
                }
                out.append(c);
                continue;
            }

            // The character after a backslash is copied as is, so an escaped quote does not close
            // the string and an escaped line break is left alone.
            if (escaping) {
                out.append(c);
                escaping = false;
                continue;
            }

            if (c == '\\') {
                out.append(c);
                escaping = true;
                continue;
            }

            // Only the quote that opened the string closes it, so an apostrophe inside a
            // double-quoted string stays content.
            if (c == quote) {
                out.append(c);
                inString = false;
                quote = 0;
                continue;
            }

            // A CR LF pair collapses to one two-character escape, e.g. a, CR, LF, b inside quotes
            // becomes a\nb.
            if (c == '\r') {
                out.append("\\n");
                if (i + 1 < content.length() && content.charAt(i + 1) == '\n') {
                    i++;
                }
                continue;
            }

            if (c == '\n') {
                out.append("\\n");
                continue;
            }

            out.append(c);
        }

        return out.toString();
    }

    public static JsonObject readObject(Path path) {
        JsonElement element = readElement(path);
        // Valid arrays or primitives also yield null here.
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    public static Path migrateLegacy(Path legacyPath, Gson gson) {
        if (legacyPath == null) return null;
        String fileName = legacyPath.getFileName() == null ? legacyPath.toString() : legacyPath.getFileName().toString();
        // Only ".json" names migrate; other paths come back unchanged.
        if (!fileName.toLowerCase().endsWith(JSON_EXTENSION)) return legacyPath;

        Path json5Path = toJson5Path(legacyPath);
        // An existing ".json5" file wins and the legacy file is left untouched.
        if (json5Path != null && Files.exists(json5Path)) return json5Path;

        JsonElement element = readElement(legacyPath);
        // Content that no parse strategy accepts stays in the legacy file.
        if (element == null || json5Path == null) return legacyPath;

        try {
            // toAbsolutePath guarantees a parent directory even for a bare file name.
            Files.createDirectories(json5Path.toAbsolutePath().getParent());
            try (Writer writer = Files.newBufferedWriter(json5Path)) {
                // The output is whatever the given Gson writes, i.e. plain JSON text, which JSON5
                // readers also accept.
                gson.toJson(element, writer);
            }
            // The legacy file is deleted only after the writer closed; an IOException at any step
            // returns legacyPath, though a ".json5" file may already have been created.
            Files.deleteIfExists(legacyPath);
            return json5Path;
        } catch (IOException ignored) {
            return legacyPath;
        }
    }

    public static boolean shouldSkipLegacy(Path path) {
        if (path == null || path.getFileName() == null) return false;
        String fileName = path.getFileName().toString().toLowerCase();
        if (!fileName.endsWith(JSON_EXTENSION)) return false;
        Path migrated = toJson5Path(path);
        // True means a ".json5" counterpart already exists, so callers can ignore the legacy copy.
        return migrated != null && Files.exists(migrated);
    }

    // --- Core Conversion ---

    private static JsonElement toGson(Json5Element element) {
        // Recursively rebuilds the tree: null and Json5Null become JsonNull, object keys are added
        // in keySet order, and primitives that are neither boolean nor number become strings.
        if (element == null || element instanceof Json5Null) return JsonNull.INSTANCE;
        if (element instanceof Json5Object object) {
            JsonObject result = new JsonObject();
            for (String key : object.keySet()) {
                result.add(key, toGson(object.get(key)));
            }
            return result;
        }
        if (element instanceof Json5Array array) {
            JsonArray result = new JsonArray();
            for (Json5Element item : array) {
                result.add(toGson(item));
            }
            return result;
        }
        if (element instanceof Json5Primitive primitive) {
            if (primitive.isBoolean()) return new JsonPrimitive(primitive.getAsBoolean());
            if (primitive.isNumber()) return new JsonPrimitive(primitive.getAsNumber());
            return new JsonPrimitive(primitive.getAsString());
        }
        return JsonNull.INSTANCE;
    }
}
