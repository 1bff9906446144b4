/*
 * Loads the localized notice texts for required DLC from a notice config file in the "required"
 * folder of the first configured DLC root. load() hands the legacy notice.json path to
 * Json5Util.migrateLegacy, resolves the config path, and writes a default file if none exists. It
 * then copies the download_desc and manage_desc objects into maps keyed by normalized language
 * code. The resolve methods pick the entry for the current game language, falling back to en_us
 * and then to any entry.
 */
package com.selladex.dlc_manager.client.required;

import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.Json5Util;
import com.selladex.dlc_manager.core.JsonCaseUtil;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * 读取游戏目录 dlc/required/notice 通告文件
 */
public final class DlcRequiredNotice {
    /**
     * HTML escaping is disabled so characters such as < and > are written literally into the
     * generated file.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private final Map<String, String> downloadDesc;
    private final Map<String, String> manageDesc;

    private DlcRequiredNotice(Map<String, String> downloadDesc, Map<String, String> manageDesc) {
        this.downloadDesc = downloadDesc;
        this.manageDesc = manageDesc;
    }

    /**
     * 加载通告文件
     */
    public static DlcRequiredNotice load() {
        Map<String, String> download = new HashMap<>();
        Map<String, String> manage = new HashMap<>();
        // Only the first root is consulted; with no roots both maps stay empty and every resolve
        // call returns "".
        Path dlcRoot = DlcPathConfig.getDlcRoots().isEmpty() ? null : DlcPathConfig.getDlcRoots().get(0);
        if (dlcRoot == null) {
            return new DlcRequiredNotice(download, manage);
        }
        Path requiredDir = dlcRoot.resolve("required");
        Json5Util.migrateLegacy(requiredDir.resolve("notice.json"), GSON);
        Path noticePath = Json5Util.resolveConfigPath(requiredDir, "notice");
        ensureNoticeFile(noticePath);
        // Checked again because ensureNoticeFile swallows write failures, so the file may still be
        // missing.
        if (!Files.exists(noticePath)) {
            return new DlcRequiredNotice(download, manage);
        }
        JsonObject obj = Json5Util.readObject(noticePath);
        if (obj == null) {
            return new DlcRequiredNotice(download, manage);
        }
        readLocalized(JsonCaseUtil.getObjectIgnoreCase(obj, "download_desc"), download);
        readLocalized(JsonCaseUtil.getObjectIgnoreCase(obj, "manage_desc"), manage);
        return new DlcRequiredNotice(download, manage);
    }

    public String resolveDownloadDesc() {
        return resolveLocalized(downloadDesc);
    }

    public String resolveManageDesc() {
        return resolveLocalized(manageDesc);
    }

    private static void readLocalized(JsonObject data, Map<String, String> out) {
        if (data == null) {
            return;
        }
        for (Map.Entry<String, JsonElement> entry : data.entrySet()) {
            // Objects, arrays and JSON null are skipped, while numbers and booleans are stored as
            // their string form. Keys that normalize to the same code keep whichever value is
            // iterated last.
            if (entry.getValue() != null && entry.getValue().isJsonPrimitive()) {
                out.put(JsonCaseUtil.normalizeLangKey(entry.getKey()), entry.getValue().getAsString());
            }
        }
    }

    private static String resolveLocalized(Map<String, String> values) {
        if (values == null || values.isEmpty()) {
            return "";
        }
        String lang = JsonCaseUtil.normalizeLangKey(CrossPlatformRuntime.languageCode());
        // For example, with language de_de absent but en_us present, the en_us text is returned.
        if (lang != null && values.containsKey(lang)) {
            return values.get(lang);
        }
        if (values.containsKey("en_us")) {
            return values.get("en_us");
        }
        // HashMap order is unspecified, so this returns an arbitrary remaining entry.
        return values.values().stream().findFirst().orElse("");
    }

    private static void ensureNoticeFile(Path noticePath) {
        if (noticePath == null) {
            return;
        }
        if (Files.exists(noticePath)) {
            return;
        }
        // The default holds empty en_us strings, so both descriptions resolve to "" until the file
        // is edited.
        JsonObject obj = new JsonObject();
        JsonObject download = new JsonObject();
        download.addProperty("en_us", "");
        obj.add("download_desc", download);
        JsonObject manage = new JsonObject();
        manage.addProperty("en_us", "");
        obj.add("manage_desc", manage);
        try {
            Files.createDirectories(noticePath.getParent());
            try (Writer writer = Files.newBufferedWriter(noticePath)) {
                GSON.toJson(obj, writer);
            }
        } catch (Exception ignored) {
        }
    }
}
