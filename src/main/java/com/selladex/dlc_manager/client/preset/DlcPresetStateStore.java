/*
 * Stores the ON/OFF style status of each preset, keyed by preset id, under a "presets" object in
 * the dlc_manager config folder's state.json5. Both load and save go through getStatePath, which
 * first lets Json5Util migrate a legacy state.json. Saving reads the existing file first, so other
 * top-level keys are kept and only the presets block is replaced. Read and write failures are
 * ignored: load returns what it could read, and save gives up without an error.
 */
package com.selladex.dlc_manager.client.preset;

import com.selladex.dlc_manager.core.Json5Util;
import com.selladex.dlc_manager.core.JsonCaseUtil;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

public final class DlcPresetStateStore {
    /**
     * HTML escaping is off so characters such as '<' and '=' in preset ids are written as they
     * are.
     */
    private static final Gson PRETTY_GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final String STATE_FILE_NAME = "state.json5";

    private DlcPresetStateStore() {}

    /**
     * Runs the legacy migration on every call, so each load and each save first checks for an old
     * state.json.
     */
    public static Path getStatePath() {
        Path configDir = CrossPlatformRuntime.configDir().resolve("dlc_manager");
        Json5Util.migrateLegacy(configDir.resolve("state.json"), PRETTY_GSON);
        return configDir.resolve(STATE_FILE_NAME);
    }

    /**
     * Returns statuses in file order; a missing file, unreadable JSON or a missing "presets"
     * object gives an empty map.
     */
    public static Map<String, DlcPresetStatus> loadPresetStatus() {
        Map<String, DlcPresetStatus> result = new LinkedHashMap<>();
        Path path = getStatePath();
        if (path == null || !Files.exists(path)) {
            return result;
        }
        JsonObject root = Json5Util.readObject(path);
        if (root == null) {
            return result;
        }
        JsonObject presets = JsonCaseUtil.getObjectIgnoreCase(root, "presets");
        if (presets == null) {
            return result;
        }
        for (Map.Entry<String, JsonElement> entry : presets.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null || entry.getValue().isJsonNull()) {
                continue;
            }
            // fromString decides how unknown text maps to a status; a value that cannot be read as
            // a string is skipped.
            try {
                String raw = entry.getValue().getAsString();
                DlcPresetStatus status = DlcPresetStatus.fromString(raw);
                result.put(entry.getKey(), status);
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    public static void savePresetStatus(Map<String, DlcPresetStatus> statuses) {
        if (statuses == null) {
            statuses = Map.of();
        }
        Path path = getStatePath();
        if (path == null) {
            return;
        }
        try {
            Files.createDirectories(path.getParent());
        } catch (IOException ignored) {
            return;
        }
        // Reads the current file so keys other than "presets" survive the rewrite; an unreadable
        // file starts from an empty object.
        JsonObject root = Json5Util.readObject(path);
        if (root == null) {
            root = new JsonObject();
        }
        JsonObject presets = new JsonObject();
        for (Map.Entry<String, DlcPresetStatus> entry : statuses.entrySet()) {
            if (entry.getKey() == null || entry.getKey().isBlank()) {
                continue;
            }
            if (entry.getValue() == null) {
                continue;
            }
            presets.addProperty(entry.getKey(), entry.getValue().toConfigValue());
        }
        // Any casing of "presets" is removed first so the file never holds both "Presets" and
        // "presets".
        JsonCaseUtil.removeIgnoreCase(root, "presets");
        root.add("presets", presets);
        try {
            Files.writeString(path, PRETTY_GSON.toJson(root));
        } catch (IOException ignored) {
        }
    }
}
