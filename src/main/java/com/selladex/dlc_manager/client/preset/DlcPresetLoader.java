/*
 * Scans each DLC root's "preset" folder for JSON-like files and turns each file into a
 * DlcPresetEntry with localized names and tips, enable and conflict lists, an alarm flag and a
 * path-based id. loadAll drives the flow: it removes duplicate roots, makes sure each preset
 * folder exists, walks it, lets Json5Util migrate legacy files, then parses each file through
 * readEntry. Files that fail to read or parse are left out without an error. The result is sorted
 * by file name, and every entry starts in the OFF state.
 */
package com.selladex.dlc_manager.client.preset;

import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.Json5Util;
import com.selladex.dlc_manager.core.JsonCaseUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

public final class DlcPresetLoader {
    /**
     * Used only for parsing; the pretty-printing instance is the one handed to Json5Util for
     * rewriting migrated files.
     */
    private static final Gson GSON = new GsonBuilder().create();
    private static final Gson PRETTY_GSON = new GsonBuilder().setPrettyPrinting().create();

    private DlcPresetLoader() {}

    public static List<DlcPresetEntry> loadAll() {
        return loadAll(DlcPathConfig.getDlcRoots());
    }

    /**
     * Returns an empty mutable list for a null or empty root list; null roots and repeats are
     * skipped.
     */
    public static List<DlcPresetEntry> loadAll(List<Path> roots) {
        List<DlcPresetEntry> entries = new ArrayList<>();
        if (roots == null || roots.isEmpty()) {
            return entries;
        }
        // Roots are compared by Path equality, so the same folder written two different ways is
        // not treated as a duplicate.
        Set<Path> seen = new HashSet<>();
        for (Path root : roots) {
            if (root == null || seen.contains(root)) {
                continue;
            }
            seen.add(root);
            // This call may create the folder; the isDirectory check below still skips a root when
            // creation failed or the path is a file.
            Path presetRoot = ensurePresetRoot(root);
            if (!Files.isDirectory(presetRoot)) {
                continue;
            }
            // An I/O error while walking one root stops that root only; entries already added from
            // it are kept and the next root is still scanned.
            try (Stream<Path> stream = Files.walk(presetRoot)) {
                stream.filter(path -> Json5Util.isJsonLikeName(path.getFileName().toString()))
                        .filter(path -> !Json5Util.shouldSkipLegacy(path))
                        .forEach(path -> {
                            // Parsing uses the path returned here, which may be a migrated file
                            // rather than the one the walk found.
                            Path migrated = Json5Util.migrateLegacy(path, PRETTY_GSON);
                            DlcPresetEntry entry = readEntry(migrated, presetRoot);
                            if (entry != null) {
                                entries.add(entry);
                            }
                        });
            } catch (IOException | UncheckedIOException ignored) {
            }
        }
        // Ordering ignores case, so "alpha" sorts before "Beta"; entries from different roots are
        // mixed in this one order.
        entries.sort((a, b) -> a.getFileName().compareToIgnoreCase(b.getFileName()));
        return entries;
    }

    /**
     * Returns dlcRoot/preset whether or not creating it worked; a failed creation is silent and
     * only null input gives null.
     */
    public static Path ensurePresetRoot(Path dlcRoot) {
        if (dlcRoot == null) {
            return null;
        }
        Path presetRoot = dlcRoot.resolve("preset");
        if (!Files.exists(presetRoot)) {
            try {
                Files.createDirectories(presetRoot);
            } catch (IOException ignored) {
            }
        }
        return presetRoot;
    }

    private static DlcPresetEntry readEntry(Path path, Path presetRoot) {
        JsonObject obj;
        try (Reader reader = Files.newBufferedReader(path)) {
            JsonReader jsonReader = new JsonReader(reader);
            // Lenient mode lets relaxed JSON syntax parse, which is what allows .json5 files
            // through Gson.
            jsonReader.setLenient(true);
            obj = GSON.fromJson(jsonReader, JsonObject.class);
        } catch (IOException | JsonSyntaxException ignored) {
            return null;
        }
        // A parse that yields no object returns null, which loadAll treats as a file to skip.
        if (obj == null) {
            return null;
        }
        Map<String, String> displayName = readLangMap(JsonCaseUtil.getObjectIgnoreCase(obj, "DisplayName"));
        Map<String, String> tip = readLangMap(JsonCaseUtil.getObjectIgnoreCase(obj, "tip"));
        List<String> enable = readStringArray(JsonCaseUtil.getArrayIgnoreCase(obj, "enable"));
        List<String> conflicts = readStringArray(JsonCaseUtil.getArrayIgnoreCase(obj, "conflicts"));
        boolean alarm = JsonCaseUtil.getBooleanIgnoreCase(obj, "alarm", false);
        String fileName = stripExtension(path.getFileName().toString());
        // The id keeps subfolders while fileName is only the bare name, so "sub/a" and "a" can
        // both have fileName "a".
        String id = buildId(path, presetRoot);
        return new DlcPresetEntry(id, fileName, path, displayName, tip, enable, conflicts, alarm, DlcPresetStatus.OFF);
    }

    /**
     * Values that are objects or arrays make getAsString throw and are skipped; when two keys
     * normalize to the same language key, the later one in iteration order wins.
     */
    private static Map<String, String> readLangMap(JsonObject obj) {
        if (obj == null || obj.isJsonNull()) {
            return Map.of();
        }
        Map<String, String> map = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            if (entry.getValue() == null || entry.getValue().isJsonNull()) {
                continue;
            }
            try {
                String value = entry.getValue().getAsString();
                if (value != null) {
                    String key = JsonCaseUtil.normalizeLangKey(entry.getKey());
                    if (key != null) {
                        map.put(key, value);
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return map;
    }

    /**
     * Each value is trimmed and blanks are dropped, so [" a ", "", null] gives ["a"].
     */
    private static List<String> readStringArray(JsonArray array) {
        if (array == null || array.isJsonNull()) {
            return List.of();
        }
        List<String> result = new ArrayList<>();
        for (JsonElement element : array) {
            if (element == null || element.isJsonNull()) {
                continue;
            }
            try {
                String value = element.getAsString();
                if (value != null) {
                    value = value.trim();
                    if (!value.isEmpty()) {
                        result.add(value);
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    /**
     * Builds the id from the path relative to the preset root; if there is no root or relativize
     * throws, it falls back to the bare file name.
     */
    private static String buildId(Path path, Path presetRoot) {
        if (presetRoot == null) {
            return stripExtension(path.getFileName().toString());
        }
        try {
            // Backslashes become forward slashes so Windows ids match other systems, e.g. "sub\a"
            // becomes "sub/a" before the extension is removed.
            String relative = presetRoot.relativize(path).toString().replace('\\', '/');
            return stripExtension(relative);
        } catch (Exception ignored) {
            return stripExtension(path.getFileName().toString());
        }
    }

    private static String stripExtension(String name) {
        return Json5Util.stripJsonExtension(name);
    }

    /**
     * Rewrites a .json5 file (extension checked ignoring case) in pretty form, using the
     * already-parsed object, only when the file is a single line.
     */
    private static void ensurePrettyJson5(Path path, JsonObject obj) {
        if (path == null || obj == null || path.getFileName() == null) {
            return;
        }
        String name = path.getFileName().toString().toLowerCase();
        if (!name.endsWith(".json5")) {
            return;
        }
        try {
            String raw = Files.readString(path);
            // Only single-line files are rewritten in pretty form
            if (raw.indexOf('\n') >= 0 || raw.indexOf('\r') >= 0) {
                return;
            }
            String pretty = PRETTY_GSON.toJson(obj);
            // The write is skipped when the pretty text already matches, so the file is not
            // touched without a change.
            if (!pretty.equals(raw)) {
                Files.writeString(path, pretty);
            }
        } catch (IOException ignored) {
        }
    }
}
