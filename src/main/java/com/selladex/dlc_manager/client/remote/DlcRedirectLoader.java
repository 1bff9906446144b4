/*
 * Collects redirect definitions from the DLC root's remote/redirect folder, one DlcRedirectEntry
 * per JSON-like file. load walks the folder, lets Json5Util migrate legacy files, then readEntry
 * parses each one and keeps only files that carry a non-blank RedirectUrl. Localized display
 * names, notices and tips are gathered into maps with normalized language keys. Entries come back
 * in walk order, not sorted.
 */
package com.selladex.dlc_manager.client.remote;

import com.selladex.dlc_manager.core.Json5Util;
import com.selladex.dlc_manager.core.JsonCaseUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public final class DlcRedirectLoader {
    private static final Gson PRETTY_GSON = new GsonBuilder().setPrettyPrinting().create();

    private DlcRedirectLoader() {}

    /**
     * Returns an immutable empty list for a null root or a missing folder, but a mutable list once
     * the folder exists.
     */
    public static List<DlcRedirectEntry> load(Path dlcRoot) {
        if (dlcRoot == null) {
            return List.of();
        }
        Path redirectRoot = dlcRoot.resolve("remote").resolve("redirect");
        if (!Files.isDirectory(redirectRoot)) {
            return List.of();
        }
        List<DlcRedirectEntry> entries = new ArrayList<>();
        // An I/O error during the walk ends the scan while keeping entries already read.
        try (Stream<Path> stream = Files.walk(redirectRoot)) {
            stream.filter(path -> Json5Util.isJsonLikeName(path.getFileName().toString()))
                    .filter(path -> !Json5Util.shouldSkipLegacy(path))
                    .forEach(path -> {
                        Path migrated = Json5Util.migrateLegacy(path, PRETTY_GSON);
                        DlcRedirectEntry entry = readEntry(migrated);
                        if (entry != null) {
                            entries.add(entry);
                        }
                    });
        } catch (IOException | UncheckedIOException ignored) {
        }
        return entries;
    }

    private static DlcRedirectEntry readEntry(Path path) {
        JsonObject obj = Json5Util.readObject(path);
        if (obj == null) {
            return null;
        }
        String redirectUrl = JsonCaseUtil.getStringIgnoreCase(obj, "RedirectUrl");
        // The URL is the one required field; without it the file yields no entry at all.
        if (redirectUrl == null || redirectUrl.isBlank()) {
            return null;
        }
        DlcRedirectEntry entry = new DlcRedirectEntry();
        entry.setConfigPath(path);
        entry.setRedirectUrl(redirectUrl);
        entry.setAvailable(JsonCaseUtil.getStringIgnoreCase(obj, "available"));
        // The fallback name comes from the file name without its extension and is "" when the path
        // has no file name.
        String fileName = path.getFileName() == null ? "" : path.getFileName().toString();
        entry.setFallbackName(Json5Util.stripJsonExtension(fileName));
        entry.getDisplayNames().putAll(readLocalized(JsonCaseUtil.getObjectIgnoreCase(obj, "DisplayName")));
        entry.getNotices().putAll(readLocalized(JsonCaseUtil.getObjectIgnoreCase(obj, "notice")));
        entry.getTips().putAll(readLocalized(JsonCaseUtil.getObjectIgnoreCase(obj, "tip")));
        return entry;
    }

    /**
     * Only primitive values are taken, so nested objects, arrays and JSON null are dropped; keys
     * that normalize to null are skipped.
     */
    private static Map<String, String> readLocalized(JsonObject obj) {
        Map<String, String> values = new HashMap<>();
        if (obj == null) {
            return values;
        }
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            if (entry.getValue().isJsonPrimitive()) {
                String key = JsonCaseUtil.normalizeLangKey(entry.getKey());
                if (key == null) {
                    continue;
                }
                values.put(key, entry.getValue().getAsString());
            }
        }
        return values;
    }
}
