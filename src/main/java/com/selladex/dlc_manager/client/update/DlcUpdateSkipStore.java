/*
 * Stores skip state for update prompts as one JSON object per named section in a shared
 * update_skip.json5 under the dlc_manager folder of the platform config directory. Each read and
 * write re-reads the whole file while holding a single static lock. writeSection then rewrites the
 * file with just one section replaced or removed, so concurrent callers in this process keep each
 * other's sections. Sections are deep-copied both in and out, so callers never hold JSON objects
 * shared with the store.
 */
package com.selladex.dlc_manager.client.update;

import com.selladex.dlc_manager.core.Json5Util;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Persists skip state for update prompts, stored per section.
 */
public final class DlcUpdateSkipStore {
    public static final String SECTION_SELF_UPDATE = "self_update";
    public static final String SECTION_HOT_UPDATE = "hot_update";
    public static final String SECTION_PACK_UPDATE = "pack_update";

    private static final String STORE_BASENAME = "update_skip";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Serializes the read-modify-write in writeSection against readSection and other writers
     * within this class.
     */
    private static final Object LOCK = new Object();

    private DlcUpdateSkipStore() {
    }

    public static JsonObject readSection(String sectionKey) {
        synchronized (LOCK) {
            JsonObject root = readStoreLocked();
            // A missing section and a section stored as a non-object value both read as null.
            if (!root.has(sectionKey) || !root.get(sectionKey).isJsonObject()) {
                return null;
            }
            return root.getAsJsonObject(sectionKey).deepCopy();
        }
    }

    public static void writeSection(String sectionKey, JsonObject section) {
        synchronized (LOCK) {
            JsonObject root = readStoreLocked();
            // A null or empty section deletes the key rather than storing {}, which is why
            // removeSection can simply write null.
            if (section == null || section.entrySet().isEmpty()) {
                root.remove(sectionKey);
            } else {
                root.add(sectionKey, section.deepCopy());
            }
            writeStoreLocked(root);
        }
    }

    public static void removeSection(String sectionKey) {
        writeSection(sectionKey, null);
    }

    private static JsonObject readStoreLocked() {
        Path storePath = resolveJson5Path(STORE_BASENAME);
        JsonObject root = null;
        if (storePath != null && Files.exists(storePath)) {
            root = Json5Util.readObject(storePath);
        }
        // When there is no config directory, no file, or readObject returns null, an empty root is
        // used, so the next write starts from an empty store.
        if (root == null) {
            root = new JsonObject();
        }
        return root;
    }

    private static void writeStoreLocked(JsonObject root) {
        Path storePath = resolveJson5Path(STORE_BASENAME);
        if (storePath == null) {
            return;
        }
        try {
            Files.createDirectories(storePath.getParent());
            try (Writer writer = Files.newBufferedWriter(storePath)) {
                GSON.toJson(root == null ? new JsonObject() : root, writer);
            }
        } catch (Exception ignored) {
        }
    }

    private static Path resolveJson5Path(String baseName) {
        Path configDir = CrossPlatformRuntime.configDir();
        if (configDir == null) {
            return null;
        }
        Path dir = configDir.resolve("dlc_manager");
        // Runs on every path resolution, so Json5Util.migrateLegacy sees any update_skip.json
        // before each read or write of the .json5 file.
        Json5Util.migrateLegacy(dir.resolve(baseName + ".json"), GSON);
        return dir.resolve(baseName + ".json5");
    }
}
