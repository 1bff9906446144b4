/*
 * Holds the record of one applied update: old and new dlc and base version strings, a timestamp, a
 * hidden flag, per-language changelog text, and two path lists named restore and created. It
 * converts this record to and from a pretty-printed JSON object on disk. load builds an instance
 * from a file read through Json5Util, matching keys case-insensitively, and save writes the same
 * keys back in lowercase snake case. Changelog keys pass through JsonCaseUtil.normalizeLangKey
 * both when loaded and when set, so resolveChangelog can look them up by a normalized language
 * key. The changelog and path-list getters return the live collections, so callers fill them in
 * place before calling save.
 */
package com.selladex.dlc_manager.client.update;

import com.selladex.dlc_manager.core.Json5Util;
import com.selladex.dlc_manager.core.JsonCaseUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 单个补丁包的变更记录，记录用于回滚的恢复/创建清单。
 * Records restore/create manifests for rollback.
 */
public class DlcUpdateMeta {
    /**
     * A single shared instance is used only by save; Gson serialization is thread-safe.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private String dlcOld;
    private String dlcNew;
    private String baseOld;
    private String baseNew;
    private String timestamp;
    private boolean hidden;
    /**
     * Insertion order matters because resolveChangelog falls back to the first entry added, and
     * save writes entries in this order.
     */
    private final Map<String, String> changelog = new LinkedHashMap<>();
    /**
     * Path strings are kept exactly as read or added, with no checks, and save writes them back
     * unchanged.
     */
    private final List<String> restorePaths = new ArrayList<>();
    private final List<String> createdPaths = new ArrayList<>();

    /**
     * Returns null when the path is null or missing, or when Json5Util yields no object.
     * Otherwise, absent string fields stay null and hidden defaults to false.
     */
    public static DlcUpdateMeta load(Path metaPath) {
        if (metaPath == null || !Files.exists(metaPath)) {
            return null;
        }
        JsonObject obj = Json5Util.readObject(metaPath);
        if (obj == null) {
            return null;
        }
        DlcUpdateMeta meta = new DlcUpdateMeta();
        meta.dlcOld = JsonCaseUtil.getStringIgnoreCase(obj, "dlc_old");
        meta.dlcNew = JsonCaseUtil.getStringIgnoreCase(obj, "dlc_new");
        meta.baseOld = JsonCaseUtil.getStringIgnoreCase(obj, "base_old");
        meta.baseNew = JsonCaseUtil.getStringIgnoreCase(obj, "base_new");
        meta.timestamp = JsonCaseUtil.getStringIgnoreCase(obj, "timestamp");
        meta.hidden = JsonCaseUtil.getBooleanIgnoreCase(obj, "hidden", false);

        JsonObject logObj = JsonCaseUtil.getObjectIgnoreCase(obj, "changelog");
        if (logObj != null) {
            for (Map.Entry<String, JsonElement> entry : logObj.entrySet()) {
                // Only primitive values are kept, so nested objects or arrays under a language key
                // are dropped, and number or boolean values are kept in their string form.
                if (entry.getValue() != null && entry.getValue().isJsonPrimitive()) {
                    String raw = entry.getValue().getAsString();
                    if (raw != null && !raw.isBlank()) {
                        // If two source keys normalize to the same key, the one later in the
                        // object replaces the earlier one.
                        meta.changelog.put(JsonCaseUtil.normalizeLangKey(entry.getKey()), raw);
                    }
                }
            }
        }

        JsonArray restoreArray = JsonCaseUtil.getArrayIgnoreCase(obj, "restore");
        if (restoreArray != null) {
            restoreArray.forEach(el -> {
                // A JSON null element arrives as JsonNull, which is not primitive, so it is
                // skipped along with nested arrays and objects.
                if (el != null && el.isJsonPrimitive()) {
                    meta.restorePaths.add(el.getAsString());
                }
            });
        }

        // The created array gets the same element filtering as restore.
        JsonArray createdArray = JsonCaseUtil.getArrayIgnoreCase(obj, "created");
        if (createdArray != null) {
            createdArray.forEach(el -> {
                if (el != null && el.isJsonPrimitive()) {
                    meta.createdPaths.add(el.getAsString());
                }
            });
        }
        return meta;
    }

    /**
     * Null dlc_old, dlc_new and timestamp are written as "". Blank base values and an empty
     * changelog are left out entirely. restore and created are always written, even when empty.
     * Returns false when the file was not written.
     */
    public boolean save(Path metaPath) {
        if (metaPath == null) {
            return false;
        }
        try {
            Files.createDirectories(metaPath.getParent());
            JsonObject obj = new JsonObject();
            // A null dlc_old, dlc_new or timestamp is written as an empty string, so load reads it
            // back as "" rather than null.
            obj.addProperty("dlc_old", dlcOld == null ? "" : dlcOld);
            obj.addProperty("dlc_new", dlcNew == null ? "" : dlcNew);
            if (baseOld != null && !baseOld.isBlank()) {
                obj.addProperty("base_old", baseOld);
            }
            if (baseNew != null && !baseNew.isBlank()) {
                obj.addProperty("base_new", baseNew);
            }
            obj.addProperty("timestamp", timestamp == null ? "" : timestamp);
            obj.addProperty("hidden", hidden);
            if (!changelog.isEmpty()) {
                JsonObject logObj = new JsonObject();
                for (Map.Entry<String, String> entry : changelog.entrySet()) {
                    logObj.addProperty(entry.getKey(), entry.getValue());
                }
                obj.add("changelog", logObj);
            }
            JsonArray restore = new JsonArray();
            for (String restorePath : restorePaths) {
                restore.add(restorePath);
            }
            JsonArray created = new JsonArray();
            for (String createdPath : createdPaths) {
                created.add(createdPath);
            }
            obj.add("restore", restore);
            obj.add("created", created);
            // newBufferedWriter writes UTF-8 and truncates any existing file at this path.
            try (Writer writer = Files.newBufferedWriter(metaPath)) {
                GSON.toJson(obj, writer);
            }
            return true;
        } catch (IOException ignored) {
            // 写入失败
            return false;
        }
    }

    public String getDlcOld() {
        return dlcOld;
    }

    public void setDlcOld(String dlcOld) {
        this.dlcOld = dlcOld;
    }

    public String getDlcNew() {
        return dlcNew;
    }

    public void setDlcNew(String dlcNew) {
        this.dlcNew = dlcNew;
    }

    public String getBaseOld() {
        return baseOld;
    }

    public void setBaseOld(String baseOld) {
        this.baseOld = baseOld;
    }

    public String getBaseNew() {
        return baseNew;
    }

    public void setBaseNew(String baseNew) {
        this.baseNew = baseNew;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public Map<String, String> getChangelog() {
        return changelog;
    }

    /**
     * Replaces the whole map, so null or an empty map leaves the changelog empty. Null keys, null
     * values and blank values are skipped, and keys are normalized as in load.
     */
    public void setChangelog(Map<String, String> values) {
        changelog.clear();
        if (values == null) {
            return;
        }
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            if (entry.getValue().isBlank()) {
                continue;
            }
            changelog.put(JsonCaseUtil.normalizeLangKey(entry.getKey()), entry.getValue());
        }
    }

    /**
     * Lookup order is the normalized requested language, then the literal key en_us, then the
     * first entry added. "" is returned only when there are no entries. For example, with two
     * entries and no en_us key, a language that is not present gets the text of the entry added
     * first.
     */
    public String resolveChangelog(String lang) {
        if (changelog.isEmpty()) {
            return "";
        }
        String key = JsonCaseUtil.normalizeLangKey(lang);
        // The null check allows normalizeLangKey to return null for a null or unusable language,
        // which then falls through to the fallbacks.
        if (key != null && changelog.containsKey(key)) {
            return changelog.get(key);
        }
        if (changelog.containsKey("en_us")) {
            return changelog.get("en_us");
        }
        return changelog.values().stream().findFirst().orElse("");
    }

    /**
     * This is the live list, so caller additions are exactly what the next save writes.
     */
    public List<String> getRestorePaths() {
        return restorePaths;
    }

    public List<String> getCreatedPaths() {
        return createdPaths;
    }
}
