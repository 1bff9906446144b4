/*
 * Finds remote DLC entries whose download target is missing and prompts for them at most once per
 * session, and writes the files that describe installed remote DLCs. All lookups use only the
 * first configured DLC root. collectMissing feeds both hasMissing and pollMissingForManagerPrompt,
 * and the static promptedThisSession flag stops a second prompt. After a download, writeInfoFile
 * records the DLC under info/, and updateFileNameKey rewrites the entry's remote config in a fixed
 * key order with the new file name.
 */
package com.selladex.dlc_manager.client.remote;

import com.selladex.dlc_manager.client.download.DlcDownloadUtil;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.DlcTooltipLoader;
import com.selladex.dlc_manager.core.DlcType;
import com.selladex.dlc_manager.core.Json5Util;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class DlcRemoteRuntime {
    private static final Gson PRETTY_GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Shared by every caller for the life of the process; only pollMissingForManagerPrompt and
     * markPrompted set it, and nothing here clears it.
     */
    private static boolean promptedThisSession = false;

    private DlcRemoteRuntime() {}

    public static boolean hasMissing() {
        return !collectMissing().isEmpty();
    }

    /**
     * Returns the missing list once and then empty lists; the flag is set only when something was
     * missing, so empty polls do not use up the prompt.
     */
    public static List<DlcRemoteEntry> pollMissingForManagerPrompt() {
        if (promptedThisSession) {
            return List.of();
        }
        Path dlcRoot = DlcPathConfig.getDlcRoots().isEmpty() ? null : DlcPathConfig.getDlcRoots().get(0);
        // A part marker on the first root suppresses the prompt without setting the flag, so a
        // later poll can still prompt once the marker is gone.
        if (dlcRoot != null && DlcRemoteMarker.hasPartMarker(dlcRoot)) {
            return List.of();
        }
        List<DlcRemoteEntry> missing = collectMissing();
        if (!missing.isEmpty()) {
            promptedThisSession = true;
        }
        return missing;
    }

    public static void markPrompted() {
        promptedThisSession = true;
    }

    public static List<DlcRemoteEntry> collectMissing() {
        List<DlcRemoteEntry> missing = new ArrayList<>();
        Path dlcRoot = DlcPathConfig.getDlcRoots().isEmpty() ? null : DlcPathConfig.getDlcRoots().get(0);
        if (dlcRoot == null) {
            return missing;
        }
        List<DlcRemoteEntry> entries = DlcRemoteLoader.load(dlcRoot);
        for (DlcRemoteEntry entry : entries) {
            // Entries that are neither listed nor hidden are ignored; any other entry counts as
            // missing when it has no target path or the target does not exist.
            if (!entry.isInList() && !entry.isHidden()) {
                continue;
            }
            Path target = entry.getTargetPath();
            if (target == null || !Files.exists(target)) {
                missing.add(entry);
            }
        }
        return missing;
    }

    /**
     * Writes info/<fileName>.json5 under the first configured root; a null entry, a blank name or
     * no configured root writes nothing.
     */
    public static void writeInfoFile(Path dlcRoot, DlcRemoteEntry entry, String fileName) {
        if (entry == null || fileName == null || fileName.isBlank()) {
            return;
        }
        Path root = DlcPathConfig.getDlcRoots().isEmpty() ? null : DlcPathConfig.getDlcRoots().get(0);
        if (root == null) {
            return;
        }
        Path infoDir = root.resolve("info");
        try {
            Files.createDirectories(infoDir);
        } catch (IOException ignored) {
            return;
        }
        JsonObject obj = new JsonObject();
        obj.addProperty("dlc_name", fileName);
        String identifier = entry.getDlcIdentifier();
        if (identifier == null || identifier.isBlank()) {
            // A blank identifier falls back to the file name, so the info file always has a
            // non-empty dlc_identifier.
            identifier = fileName;
        }
        obj.addProperty("dlc_identifier", identifier);
        JsonObject displayObj = new JsonObject();
        // en_us is seeded with the file name first, and an en_us value in the entry's display
        // names then replaces it.
        displayObj.addProperty("en_us", fileName);
        for (Map.Entry<String, String> e : entry.getDisplayNames().entrySet()) {
            displayObj.addProperty(e.getKey(), e.getValue());
        }
        obj.add("DisplayName", displayObj);
        DlcType type = entry.getType() == null ? DlcType.UNKNOWN : entry.getType();
        obj.addProperty("type", DlcTooltipLoader.toTypeString(type));
        // appliedTarget is recorded only for UNKNOWN types, and only when it is non-blank.
        if (type == DlcType.UNKNOWN) {
            String appliedTarget = entry.getAppliedTargetRaw();
            if (appliedTarget != null && !appliedTarget.isBlank()) {
                obj.addProperty("appliedTarget", appliedTarget);
            }
        }
        obj.addProperty("isInList", entry.isInList());
        obj.addProperty("isHidden", entry.isHidden());
        obj.addProperty("AllowEnableByAll", entry.isAllowEnableByAll());
        // Lists are stored as one comma-joined string, e.g. ["a","b"] becomes "a,b", and an empty
        // list becomes "".
        obj.addProperty("dependencies", String.join(",", entry.getResolvedDependencyNames()));
        obj.addProperty("conflicts", String.join(",", entry.getConflictNames()));
        obj.addProperty("alarm", entry.isAlarm());
        JsonObject tipObj = new JsonObject();
        for (Map.Entry<String, String> e : entry.getTips().entrySet()) {
            tipObj.addProperty(e.getKey(), e.getValue());
        }
        obj.add("tip", tipObj);
        Path legacy = infoDir.resolve(fileName + ".json");
        // The legacy .json sibling goes through migration before the .json5 file is written, so
        // this write comes last.
        Json5Util.migrateLegacy(legacy, PRETTY_GSON);
        Path out = infoDir.resolve(fileName + ".json5");
        try (Writer writer = Files.newBufferedWriter(out)) {
            PRETTY_GSON.toJson(obj, writer);
        } catch (IOException ignored) {
        }
    }

    /**
     * The name is normalized, and the entry's config is rewritten only when the name is valid and
     * the config file exists.
     */
    public static void updateFileNameKey(DlcRemoteEntry entry, String fileName) {
        if (entry == null) {
            return;
        }
        String normalized = normalizeFileName(fileName);
        if (normalized == null) {
            return;
        }
        Path config = entry.getConfigPath();
        if (config == null || !Files.exists(config)) {
            return;
        }
        try {
            JsonObject obj = Json5Util.readObject(config);
            if (obj == null) {
                return;
            }
            JsonObject reordered = reorderRemoteJson(obj, normalized);
            try (Writer writer = Files.newBufferedWriter(config)) {
                PRETTY_GSON.toJson(reordered, writer);
            }
            // The hint is updated only after the rewrite succeeds; an I/O error leaves both the
            // file and the hint as they were.
            entry.setFileNameHint(normalized);
        } catch (IOException ignored) {
        }
    }

    /**
     * Known keys come first in a fixed order. Missing strings become "", and the defaults are
     * priority "modrinth", type "mod", isInList from isShownInList else true, isHidden false and
     * AllowEnableByAll true. Lookups here are case-sensitive.
     */
    private static JsonObject reorderRemoteJson(JsonObject obj, String fileNameOverride) {
        JsonObject ordered = new JsonObject();
        ordered.addProperty("modrinth_projectid", getString(obj, "modrinth_projectid"));
        ordered.addProperty("modrinth_versionid", getString(obj, "modrinth_versionid"));
        // directUrl is copied as any JSON type, not only as a string, and only absence or null
        // becomes "".
        JsonElement directUrl = obj.get("directUrl");
        if (directUrl == null || directUrl.isJsonNull()) {
            ordered.addProperty("directUrl", "");
        } else {
            ordered.add("directUrl", directUrl);
        }
        String priority = getString(obj, "priority");
        if (priority == null || priority.isBlank()) {
            priority = "modrinth";
        }
        ordered.addProperty("priority", priority);
        ordered.addProperty("dlc_identifier", getString(obj, "dlc_identifier"));
        String type = getString(obj, "type");
        if (type == null || type.isBlank()) {
            type = "mod";
        }
        ordered.addProperty("type", type);
        String appliedTarget = getString(obj, "appliedTarget");
        if (appliedTarget != null && !appliedTarget.isBlank()) {
            ordered.addProperty("appliedTarget", appliedTarget);
        }
        String fileName = fileNameOverride;
        if (fileName == null || fileName.isBlank()) {
            fileName = getString(obj, "file_name");
        }
        if (fileName != null && !fileName.isBlank()) {
            ordered.addProperty("file_name", fileName);
        }
        // The legacy isShownInList key is used when isInList is absent; this loop later copies
        // isShownInList through as an extra key.
        ordered.addProperty("isInList", getBoolean(obj, "isInList", getBoolean(obj, "isShownInList", true)));
        ordered.addProperty("isHidden", getBoolean(obj, "isHidden", false));
        ordered.addProperty("AllowEnableByAll", getBoolean(obj, "AllowEnableByAll", true));
        JsonElement deps = obj.get("dependencies");
        ordered.add("dependencies", deps == null ? new JsonPrimitive("") : deps);
        JsonElement conflicts = obj.get("conflicts");
        ordered.add("conflicts", conflicts == null ? new JsonPrimitive("") : conflicts);
        JsonObject display = obj.has("DisplayName") && obj.get("DisplayName").isJsonObject()
                ? obj.getAsJsonObject("DisplayName")
                : new JsonObject();
        if (display.entrySet().isEmpty()) {
            display.addProperty("en_us", "");
        }
        ordered.add("DisplayName", display);
        ordered.addProperty("alarm", getBoolean(obj, "alarm", false));
        JsonObject tip = obj.has("tip") && obj.get("tip").isJsonObject()
                ? obj.getAsJsonObject("tip")
                : new JsonObject();
        ordered.add("tip", tip);
        // Keep any remaining keys after the known ones
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            String key = entry.getKey();
            if (key == null || ordered.has(key)) {
                continue;
            }
            ordered.add(key, entry.getValue());
        }
        return ordered;
    }

    /**
     * Returns "" rather than null for an absent or non-primitive value, so the blank checks in
     * reorderRemoteJson are what apply the defaults.
     */
    private static String getString(JsonObject obj, String key) {
        if (obj != null && key != null && obj.has(key) && obj.get(key).isJsonPrimitive()) {
            return obj.get(key).getAsString();
        }
        return "";
    }

    /**
     * Absent, non-primitive or unreadable values give the fallback.
     */
    private static boolean getBoolean(JsonObject obj, String key, boolean fallback) {
        if (obj == null || key == null || !obj.has(key) || !obj.get(key).isJsonPrimitive()) {
            return fallback;
        }
        try {
            return obj.get(key).getAsBoolean();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Returns null for null, blank or JSON-like names, so updateFileNameKey never writes a config
     * file's own kind of name as the file name.
     */
    private static String normalizeFileName(String fileName) {
        if (fileName == null) {
            return null;
        }
        String trimmed = DlcDownloadUtil.stripQuery(fileName);
        if (trimmed == null) {
            return null;
        }
        trimmed = trimmed.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        if (Json5Util.isJsonLikeName(trimmed)) {
            return null;
        }
        // Replace characters not allowed in file names
        return trimmed.replaceAll("[\\\\/:*?\"<>|]", "_");
    }
}
