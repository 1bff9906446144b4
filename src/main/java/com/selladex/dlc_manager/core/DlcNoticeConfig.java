/*
 * Loads, fills in and saves the settings for a notice: an enable flag, a never-show flag, a show
 * frequency, and localized title, subhead and contents texts. These live in a file under the
 * "info" directory of the first DLC root. load() finds that file, writes a disabled template if
 * none is there, reads each key without regard to case and fills empty texts with English
 * placeholders. save() writes the same shape back, but only if load found a file. LocalizedText
 * maps language keys to strings and picks the best match for a language.
 */
package com.selladex.dlc_manager.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class DlcNoticeConfig {
    public enum ShowFrequency {
        PER_LAUNCH_GAME("perlaunchgame"),
        PER_GAME_SESSION("pergamesession"),
        PER_LAUNCH_MANAGER("perlaunchmanager"),
        ONCE("once");

        private final String key;

        ShowFrequency(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        /**
         * Keys match without regard to case, so "PerGameSession" gives PER_GAME_SESSION, while
         * null or an unknown value such as "daily" falls back to PER_LAUNCH_MANAGER.
         */
        public static ShowFrequency fromString(String raw) {
            if (raw == null) {
                return PER_LAUNCH_MANAGER;
            }
            for (ShowFrequency value : values()) {
                if (value.key.equalsIgnoreCase(raw)) {
                    return value;
                }
            }
            return PER_LAUNCH_MANAGER;
        }
    }

    /**
     * Maps a language key to its text; put drops a null key or value, and getValues returns the
     * live map, so edits made through it are what save writes.
     */
    public static class LocalizedText {
        private final Map<String, String> values = new HashMap<>();

        public void put(String key, String value) {
            if (key == null || value == null) {
                return;
            }
            values.put(key, value);
        }

        public Map<String, String> getValues() {
            return values;
        }

        /**
         * Lookup order is the normalized requested language, then "en_us", then whatever entry the
         * HashMap yields first, and "" only when there are no entries. For example, with {en_us:
         * "Hi", de_de: "Hallo"}, a request for fr_fr returns "Hi".
         */
        public String resolve(String lang) {
            if (values.isEmpty()) {
                return "";
            }
            String key = JsonCaseUtil.normalizeLangKey(lang);
            if (key != null && values.containsKey(key)) {
                return values.get(key);
            }
            if (values.containsKey("en_us")) {
                return values.get("en_us");
            }
            return values.values().iterator().next();
        }
    }

    public static class Subhead {
        public boolean enabled = true;
        public final LocalizedText text = new LocalizedText();
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private Path path;
    /**
     * Set only when load found the file, and save checks it so nothing is written to a path that
     * was never confirmed.
     */
    private boolean exists;
    private boolean noticeEnabled = true;
    private boolean neverShow = false;
    private ShowFrequency showFrequency = ShowFrequency.PER_LAUNCH_MANAGER;
    private final LocalizedText title = new LocalizedText();
    private final Subhead subhead = new Subhead();
    private final LocalizedText contents = new LocalizedText();

    public static DlcNoticeConfig load() {
        DlcNoticeConfig config = new DlcNoticeConfig();
        config.path = resolveNoticePath();
        // When the file is absent, a template is written and the path is resolved again so that
        // the new file is picked up.
        if (config.path == null || !Files.exists(config.path)) {
            ensureNoticeFiles();
            config.path = resolveNoticePath();
        }
        // Still absent, because there is no DLC root or the template write failed, so the notice
        // stays off and save will do nothing.
        if (config.path == null || !Files.exists(config.path)) {
            config.noticeEnabled = false;
            config.exists = false;
            return config;
        }
        config.exists = true;
        JsonObject obj = Json5Util.readObject(config.path);
        // When the file cannot be read as an object, exists stays true but ensureDefaults is
        // skipped. The texts stay empty, and a later save writes empty text objects with the
        // notice disabled.
        if (obj == null) {
            config.noticeEnabled = false;
            return config;
        }
        config.noticeEnabled = getBoolean(obj, "isNoticeEnabled", true);
        config.neverShow = getBoolean(obj, "neverShow", false);
        config.showFrequency = ShowFrequency.fromString(getString(obj, "ShowFrequency"));
        // A missing key keeps the field default; a missing object reaches readLocalized as null
        // and adds nothing.
        config.title.values.putAll(readLocalized(JsonCaseUtil.getObjectIgnoreCase(obj, "Title")));

        JsonObject subheadObj = JsonCaseUtil.getObjectIgnoreCase(obj, "Subhead");
        if (subheadObj != null) {
            config.subhead.enabled = getBoolean(subheadObj, "enabled", true);
            // The Subhead object holds its enabled flag next to the language strings, and
            // readLocalized copies every primitive. The entry stored under "enabled" is therefore
            // removed so it is not treated as a language.
            config.subhead.text.values.putAll(readLocalized(subheadObj));
            config.subhead.text.values.remove("enabled");
        }

        config.contents.values.putAll(readLocalized(JsonCaseUtil.getObjectIgnoreCase(obj, "Contents")));
        config.ensureDefaults();
        return config;
    }

    public void save() {
        if (path == null || !exists) {
            return;
        }
        JsonObject obj = new JsonObject();
        obj.addProperty("isNoticeEnabled", noticeEnabled);
        obj.addProperty("neverShow", neverShow);
        obj.addProperty("ShowFrequency", showFrequency.getKey());
        obj.add("Title", writeLocalized(title));

        // The flag and the language entries go into one object, matching the shape that load
        // reads.
        JsonObject subheadObj = new JsonObject();
        subheadObj.addProperty("enabled", subhead.enabled);
        JsonObject subheadText = writeLocalized(subhead.text);
        for (Map.Entry<String, JsonElement> entry : subheadText.entrySet()) {
            subheadObj.add(entry.getKey(), entry.getValue());
        }
        obj.add("Subhead", subheadObj);
        obj.add("Contents", writeLocalized(contents));

        // The file is replaced with pretty-printed JSON built from the current fields, and write
        // errors are silently dropped.
        try (Writer writer = Files.newBufferedWriter(path)) {
            GSON.toJson(obj, writer);
        } catch (IOException ignored) {
        }
    }

    public boolean isNoticeEnabled() {
        return noticeEnabled;
    }

    public boolean isNeverShow() {
        return neverShow;
    }

    public void setNeverShow(boolean neverShow) {
        this.neverShow = neverShow;
    }

    public ShowFrequency getShowFrequency() {
        return showFrequency;
    }

    public LocalizedText getTitle() {
        return title;
    }

    public Subhead getSubhead() {
        return subhead;
    }

    public LocalizedText getContents() {
        return contents;
    }

    private static Path resolveNoticePath() {
        // Only the first configured DLC root is used; an empty root list yields null.
        Path root = DlcPathConfig.getDlcRoots().isEmpty() ? null : DlcPathConfig.getDlcRoots().get(0);
        if (root == null) {
            return null;
        }
        Path infoDir = root.resolve("info");
        Json5Util.migrateLegacy(infoDir.resolve("notice.json"), GSON);
        return Json5Util.resolveConfigPath(infoDir, "notice");
    }

    private static void ensureNoticeFiles() {
        Path root = DlcPathConfig.getDlcRoots().isEmpty() ? null : DlcPathConfig.getDlcRoots().get(0);
        // The root itself must already exist. The template turns both the notice and the subhead
        // off, so a newly created file shows nothing until someone edits it.
        if (root == null || !Files.exists(root)) {
            return;
        }
        Path infoDir = root.resolve("info");
        Json5Util.migrateLegacy(infoDir.resolve("notice.json"), GSON);
        Path noticePath = Json5Util.resolveConfigPath(infoDir, "notice");
        if (Files.exists(noticePath)) {
            return;
        }
        JsonObject obj = new JsonObject();
        obj.addProperty("isNoticeEnabled", false);
        obj.addProperty("neverShow", false);
        obj.addProperty("ShowFrequency", ShowFrequency.PER_LAUNCH_MANAGER.getKey());
        JsonObject title = new JsonObject();
        title.addProperty("en_us", "Title");
        obj.add("Title", title);
        JsonObject subhead = new JsonObject();
        subhead.addProperty("enabled", false);
        subhead.addProperty("en_us", "Subhead");
        obj.add("Subhead", subhead);
        JsonObject contents = new JsonObject();
        contents.addProperty("en_us", "Contents");
        obj.add("Contents", contents);
        try {
            Files.createDirectories(noticePath.getParent());
            try (Writer writer = Files.newBufferedWriter(noticePath)) {
                GSON.toJson(obj, writer);
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Keeps only primitive values, under normalized language keys, so nested objects and arrays
     * are skipped. If two keys normalize to the same language, the one iterated last wins.
     */
    private static Map<String, String> readLocalized(JsonObject obj) {
        Map<String, String> values = new HashMap<>();
        if (obj == null) {
            return values;
        }
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            if (entry.getValue().isJsonPrimitive()) {
                values.put(JsonCaseUtil.normalizeLangKey(entry.getKey()), entry.getValue().getAsString());
            }
        }
        return values;
    }

    private static JsonObject writeLocalized(LocalizedText text) {
        JsonObject obj = new JsonObject();
        for (Map.Entry<String, String> entry : text.getValues().entrySet()) {
            obj.addProperty(entry.getKey(), entry.getValue());
        }
        return obj;
    }

    private static boolean getBoolean(JsonObject obj, String key, boolean fallback) {
        return JsonCaseUtil.getBooleanIgnoreCase(obj, key, fallback);
    }

    private static String getString(JsonObject obj, String key) {
        return JsonCaseUtil.getStringIgnoreCase(obj, key);
    }

    /**
     * Adds a placeholder only to a text with no entries at all, so after a successful load resolve
     * never returns "".
     */
    private void ensureDefaults() {
        if (title.values.isEmpty()) {
            title.put("en_us", "Title");
        }
        if (subhead.text.values.isEmpty()) {
            subhead.text.put("en_us", "Subhead");
        }
        if (contents.values.isEmpty()) {
            contents.put("en_us", "Contents");
        }
    }
}
