/*
 * Reads and writes the per-DLC metadata files kept in an "info" folder, turning each JSON or JSON5
 * object into a TooltipData keyed by its dlc_name. loadTooltips lists the folder, passes each file
 * through Json5Util.migrateLegacy, parses the returned path with readEntry, and copies the
 * TooltipEntry fields into TooltipData. ensureTooltipFile either rewrites an existing file for a
 * DLC or creates a default "<name>.json5". Both paths go through buildOrderedTooltipObject, so the
 * standard keys are always written in one fixed order. Keys are looked up case-insensitively
 * through JsonCaseUtil, and type strings convert to and from DlcType via TYPE_MAP and
 * toTypeString.
 */
package com.selladex.dlc_manager.core;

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
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

public class DlcTooltipLoader {
    private static final Gson GSON = new GsonBuilder().create();
    /**
     * Used for every write and handed to migrateLegacy, so rewritten files come out indented.
     */
    private static final Gson PRETTY_GSON = new GsonBuilder()
        .setPrettyPrinting()
        .create();
    /**
     * Keys are lowercase because parseTypeString lowercases before the lookup. Both "config" and
     * "others" map to UNKNOWN, so the mapping does not round-trip: toTypeString(UNKNOWN) writes
     * "others", and readEntry keeps a separate configType flag to remember "config".
     */
    private static final Map<String, DlcType> TYPE_MAP = Map.of(
        "mod", DlcType.MOD,
        "resourcepack", DlcType.RESOURCE_PACK,
        "datapack", DlcType.DATA_PACK,
        "gunpack", DlcType.TACZ_PACK,
        "config", DlcType.UNKNOWN,
        "others", DlcType.UNKNOWN
    );

    /**
     * Returns an empty map when dlcRoot has no "info" directory, or when opening the listing
     * throws IOException. Files that cannot be read or lack dlc_name are skipped. If two files
     * share a dlc_name, the one listed later replaces the earlier, and Files.list gives no fixed
     * order.
     */
    public Map<String, TooltipData> loadTooltips(Path dlcRoot) {
        Map<String, TooltipData> result = new HashMap<>();
        Path infoDir = dlcRoot.resolve("info");
        if(!Files.isDirectory(infoDir)) {
            return result;
        }
        try(Stream<Path> stream = Files.list(infoDir)) {
            // A null file name, as for a root path, is dropped before its string is taken.
            stream.filter(path -> path.getFileName() != null && Json5Util.isJsonLikeName(path.getFileName().toString()))
                .filter(path -> !Json5Util.shouldSkipLegacy(path))
                .forEach(path -> {
                    // The entry is read from the path migrateLegacy returns, not the listed path,
                    // so a migrated file is read at its new location.
                    Path migrated = Json5Util.migrateLegacy(path, PRETTY_GSON);
                    TooltipEntry entry = readEntry(migrated);
                    // A file without dlc_name has no key to store it under.
                    if(entry == null || entry.dlcName == null) {
                        return;
                    }
                    TooltipData data = new TooltipData(
                        entry.dlcIdentifier,
                        entry.tip,
                        entry.displayName,
                        entry.type,
                        entry.typeValid,
                        entry.hasTypeField,
                        entry.configType,
                        entry.inList,
                        entry.hidden,
                        entry.allowEnableByAll,
                        entry.dependencies,
                        entry.conflicts,
                        entry.appliedTargetRaw,
                        entry.fileNames,
                        entry.alarm
                    );
                    result.put(entry.dlcName, data);
                });
        } catch(IOException ignored) {
        }
        return result;
    }

    /**
     * Looks in this order: the legacy "<name>.json" is passed to migrateLegacy first, then the
     * path Json5Util resolves for the name, then any file whose dlc_name matches. Only when all
     * three miss is "<name>.json5" created. With updateExistingType false, an existing file keeps
     * its own type and the given type fills in only a missing one. A null or blank name does
     * nothing.
     */
    public void ensureTooltipFile(Path infoDir, String dlcName, DlcType type, boolean updateExistingType) {
        if(dlcName == null || dlcName.isBlank()) {
            return;
        }
        try {
            // If the folder cannot be created, nothing is written.
            Files.createDirectories(infoDir);
        } catch(IOException ignored) {
            return;
        }
        Path legacy = infoDir.resolve(dlcName + ".json");
        Json5Util.migrateLegacy(legacy, PRETTY_GSON);
        Path path = Json5Util.resolveConfigPath(infoDir, dlcName);
        if(path != null && Files.exists(path)) {
            updateTooltipFile(path, dlcName, type, updateExistingType);
            return;
        }
        // Finds a file whose name differs from dlcName but whose dlc_name matches, so it is
        // updated rather than duplicated.
        Path existingByDlcName = findExistingTooltipByDlcName(infoDir, dlcName);
        if(existingByDlcName != null) {
            updateTooltipFile(existingByDlcName, dlcName, type, updateExistingType);
            return;
        }
        path = infoDir.resolve(dlcName + ".json5");
        // Defaults for a new file: identifier and en_us display name both equal dlcName, no
        // appliedTarget, listed, not hidden, enable-by-all allowed, empty-string dependencies and
        // conflicts, no alarm, empty tip.
        JsonObject obj = buildOrderedTooltipObject(
            null,
            dlcName,
            dlcName,
            buildDefaultDisplayName(dlcName),
            toTypeString(type),
            null,
            true,
            false,
            true,
            new JsonPrimitive(""),
            new JsonPrimitive(""),
            false,
            new JsonObject()
        );
        try(Writer writer = Files.newBufferedWriter(path)) {
            PRETTY_GSON.toJson(obj, writer);
        } catch(IOException ignored) {
        }
    }

    /**
     * Returns the first file in listing order whose dlc_name equals dlcName, or null. The stream
     * is lazy and findFirst stops at the first match, so migrateLegacy runs only on files up to
     * and including the match.
     */
    private Path findExistingTooltipByDlcName(Path infoDir, String dlcName) {
        if(infoDir == null || dlcName == null || dlcName.isBlank() || !Files.isDirectory(infoDir)) {
            return null;
        }
        try(Stream<Path> stream = Files.list(infoDir)) {
            return stream
                .filter(path -> path.getFileName() != null && Json5Util.isJsonLikeName(path.getFileName().toString()))
                .filter(path -> !Json5Util.shouldSkipLegacy(path))
                .map(path -> Json5Util.migrateLegacy(path, PRETTY_GSON))
                .filter(path -> {
                    TooltipEntry entry = readEntry(path);
                    return entry != null && dlcName.equals(entry.dlcName);
                })
                .findFirst()
                .orElse(null);
        } catch(IOException ignored) {
            return null;
        }
    }

    /**
     * An unreadable file is left untouched. Otherwise each standard field is read, repaired or
     * defaulted, and the whole file is rewritten.
     */
    private void updateTooltipFile(Path path, String dlcName, DlcType type, boolean updateExistingType) {
        JsonObject obj = Json5Util.readObject(path);
        if(obj == null) {
            return;
        }
        // The legacy flag is read before removal and becomes the default for isInList. Removing it
        // stops buildOrderedTooltipObject from copying it back as an extra key.
        boolean legacyShown = getBoolean(obj, "isShownInList", true);
        JsonCaseUtil.removeIgnoreCase(obj, "isShownInList");
        // Only primitive values with keys that normalize are kept. If nothing survives, the
        // display name falls back to {"en_us": dlcName}.
        JsonObject displayName = sanitizeLocalized(JsonCaseUtil.getObjectIgnoreCase(obj, "DisplayName"));
        if(displayName.entrySet().isEmpty()) {
            displayName = buildDefaultDisplayName(dlcName);
        }
        String identifier = getString(obj, "dlc_identifier");
        if(identifier == null || identifier.isBlank()) {
            identifier = dlcName;
        }
        // A null here means the file had no type key, so the given type is written even when
        // updateExistingType is false.
        String typeValue = updateExistingType ? toTypeString(type) : getString(obj, "type");
        if(typeValue == null) {
            typeValue = toTypeString(type);
        }
        // Example: a file with "isShownInList": false and no isInList is rewritten with
        // "isInList": false.
        boolean inList = getBoolean(obj, "isInList", legacyShown);
        boolean hidden = getBoolean(obj, "isHidden", false);
        boolean allowEnableByAll = getBoolean(obj, "AllowEnableByAll", true);
        // A primitive, array or object is written back unchanged. A missing key or JSON null
        // becomes "".
        JsonElement dependencies = isValidDependencyElement(JsonCaseUtil.getIgnoreCase(obj, "dependencies"))
            ? JsonCaseUtil.getIgnoreCase(obj, "dependencies")
            : new JsonPrimitive("");
        JsonElement conflicts = isValidDependencyElement(JsonCaseUtil.getIgnoreCase(obj, "conflicts"))
            ? JsonCaseUtil.getIgnoreCase(obj, "conflicts")
            : new JsonPrimitive("");
        boolean alarm = getBoolean(obj, "alarm", false);
        // The tip object is kept as it is. Unlike DisplayName, its keys are not normalized here.
        JsonObject tip = JsonCaseUtil.getObjectIgnoreCase(obj, "tip");
        if(tip == null) {
            tip = new JsonObject();
        }
        String appliedTarget = getString(obj, "appliedTarget");
        // Passing obj as the source keeps any keys the file has beyond the standard ones. They
        // follow the standard keys in their original order, and a key already written, in any
        // case, is not copied again.
        obj = buildOrderedTooltipObject(
            obj,
            dlcName,
            identifier,
            displayName,
            typeValue,
            appliedTarget,
            inList,
            hidden,
            allowEnableByAll,
            dependencies,
            conflicts,
            alarm,
            tip
        );
        try(Writer writer = Files.newBufferedWriter(path)) {
            PRETTY_GSON.toJson(obj, writer);
        } catch(IOException ignored) {
        }
    }

    /**
     * Returns null only when the file cannot be read as an object. The entry may still have a null
     * dlcName, which callers check.
     */
    private TooltipEntry readEntry(Path path) {
        JsonObject obj = Json5Util.readObject(path);
        if(obj == null) {
            return null;
        }
        TooltipEntry entry = new TooltipEntry();
        entry.dlcName = getString(obj, "dlc_name");
        entry.dlcIdentifier = getString(obj, "dlc_identifier");
        // A blank or missing identifier falls back to dlc_name, which may itself be null.
        if(entry.dlcIdentifier == null || entry.dlcIdentifier.isBlank()) {
            entry.dlcIdentifier = entry.dlcName;
        }
        // Records whether the key exists at all, even when its value is not a recognized type.
        entry.hasTypeField = JsonCaseUtil.hasIgnoreCase(obj, "type");
        boolean legacyShown = getBoolean(obj, "isShownInList", true);
        entry.inList = getBoolean(obj, "isInList", legacyShown);
        entry.hidden = getBoolean(obj, "isHidden", false);
        entry.allowEnableByAll = getBoolean(obj, "AllowEnableByAll", true);
        entry.dependencies = parseDependencyNames(JsonCaseUtil.getIgnoreCase(obj, "dependencies"));
        entry.conflicts = parseDependencyNames(JsonCaseUtil.getIgnoreCase(obj, "conflicts"));
        entry.alarm = getBoolean(obj, "alarm", false);
        // The first of fileNames, fileName and files that yields at least one name wins. Later
        // keys are consulted only when the earlier ones are absent or empty.
        entry.fileNames = parseFileNames(JsonCaseUtil.getIgnoreCase(obj, "fileNames"));
        if(entry.fileNames.isEmpty()) {
            entry.fileNames = parseFileNames(JsonCaseUtil.getIgnoreCase(obj, "fileName"));
        }
        if(entry.fileNames.isEmpty()) {
            entry.fileNames = parseFileNames(JsonCaseUtil.getIgnoreCase(obj, "files"));
        }
        entry.displayName = readLocalized(JsonCaseUtil.getObjectIgnoreCase(obj, "DisplayName"));
        if(entry.displayName.isEmpty() && entry.dlcName != null) {
            entry.displayName = readLocalized(buildDefaultDisplayName(entry.dlcName));
        }
        entry.appliedTargetRaw = getString(obj, "appliedTarget");
        // An unrecognized string leaves type null and typeValid false. Example: "Config"
        // lowercases to "config", giving UNKNOWN with configType true, while "others" gives
        // UNKNOWN with configType false.
        String type = getString(obj, "type");
        if(type != null) {
            DlcType parsed = parseTypeString(type);
            if(parsed != null) {
                entry.type = parsed;
                entry.typeValid = true;
                entry.configType = "config".equalsIgnoreCase(type.trim());
            }
        }
        // Tip stays null when the key is absent. TooltipData then substitutes an empty map.
        JsonObject tipObj = JsonCaseUtil.getObjectIgnoreCase(obj, "tip");
        if(tipObj != null) {
            Map<String, String> tips = new HashMap<>();
            for(Map.Entry<String, JsonElement> e : tipObj.entrySet()) {
                if(e.getValue().isJsonPrimitive()) {
                    String key = JsonCaseUtil.normalizeLangKey(e.getKey());
                    if(key != null) {
                        tips.put(key, e.getValue().getAsString());
                    }
                }
            }
            entry.tip = tips;
        }
        return entry;
    }

    private String getString(JsonObject obj, String key) {
        return JsonCaseUtil.getStringIgnoreCase(obj, key);
    }

    private boolean getBoolean(JsonObject obj, String key, boolean fallback) {
        return JsonCaseUtil.getBooleanIgnoreCase(obj, key, fallback);
    }

    /**
     * Accepts any non-null JSON value, since collectDependencyNames handles primitives, arrays and
     * objects.
     */
    private boolean isValidDependencyElement(JsonElement element) {
        if(element == null || element.isJsonNull()) {
            return false;
        }
        return element.isJsonPrimitive() || element.isJsonArray() || element.isJsonObject();
    }

    /**
     * Gson's JsonObject keeps insertion order, so the add calls below set the key order of every
     * written file.
     */
    private JsonObject buildOrderedTooltipObject(
        JsonObject source,
        String dlcName,
        String dlcIdentifier,
        JsonObject displayName,
        String type,
        String appliedTarget,
        boolean inList,
        boolean hidden,
        boolean allowEnableByAll,
        JsonElement dependencies,
        JsonElement conflicts,
        boolean alarm,
        JsonObject tip
    ) {
        JsonObject ordered = new JsonObject();
        ordered.addProperty("dlc_name", dlcName);
        // Covers the create path, where no identifier has been read, and any null identifier.
        ordered.addProperty("dlc_identifier", dlcIdentifier == null ? dlcName : dlcIdentifier);
        ordered.add("DisplayName", displayName == null ? buildDefaultDisplayName(dlcName) : displayName);
        ordered.addProperty("type", type);
        // A blank or missing appliedTarget is left out rather than written empty.
        if(appliedTarget != null && !appliedTarget.isBlank()) {
            ordered.addProperty("appliedTarget", appliedTarget);
        }
        ordered.addProperty("isInList", inList);
        ordered.addProperty("isHidden", hidden);
        ordered.addProperty("AllowEnableByAll", allowEnableByAll);
        ordered.add("dependencies", dependencies == null ? new JsonPrimitive("") : dependencies);
        ordered.add("conflicts", conflicts == null ? new JsonPrimitive("") : conflicts);
        ordered.addProperty("alarm", alarm);
        ordered.add("tip", tip == null ? new JsonObject() : tip);
        if(source != null) {
            for(Map.Entry<String, JsonElement> entry : source.entrySet()) {
                String key = entry.getKey();
                if(key == null || JsonCaseUtil.hasIgnoreCase(ordered, key)) {
                    continue;
                }
                ordered.add(key, entry.getValue());
            }
        }
        return ordered;
    }

    /**
     * Returns an empty object for a null name. readEntry then sees an empty display name.
     */
    private JsonObject buildDefaultDisplayName(String dlcName) {
        JsonObject obj = new JsonObject();
        if(dlcName != null) {
            obj.addProperty("en_us", dlcName);
        }
        return obj;
    }

    /**
     * Keeps only primitive values, stringified, under normalized keys. Keys that normalize to null
     * are dropped. If two keys normalize alike, the later one in the object wins.
     */
    private Map<String, String> readLocalized(JsonObject obj) {
        Map<String, String> values = new HashMap<>();
        if(obj == null) {
            return values;
        }
        for(Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            if(entry.getValue().isJsonPrimitive()) {
                String key = JsonCaseUtil.normalizeLangKey(entry.getKey());
                if(key != null) {
                    values.put(key, entry.getValue().getAsString());
                }
            }
        }
        return values;
    }

    /**
     * Same filtering as readLocalized, but it builds a JsonObject for writing back to the file.
     */
    private JsonObject sanitizeLocalized(JsonObject obj) {
        JsonObject result = new JsonObject();
        if(obj == null) {
            return result;
        }
        for(Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            if(entry.getValue().isJsonPrimitive()) {
                String key = JsonCaseUtil.normalizeLangKey(entry.getKey());
                if(key != null) {
                    result.addProperty(key, entry.getValue().getAsString());
                }
            }
        }
        return result;
    }

    /**
     * The LinkedHashSet drops duplicates and keeps first-seen order before the result is turned
     * into a list.
     */
    private List<String> parseDependencyNames(JsonElement element) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        collectDependencyNames(element, result);
        return new ArrayList<>(result);
    }

    private List<String> parseFileNames(JsonElement element) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        collectFileNames(element, result);
        return new ArrayList<>(result);
    }

    /**
     * Strings split on runs of newlines, carriage returns and commas, and each piece is trimmed.
     * Arrays and object values are searched recursively, and object keys are ignored. Example:
     * "a\\b.jar, c.jar\n" gives "a/b.jar" and "c.jar", because backslashes become forward slashes.
     */
    private void collectFileNames(JsonElement element, Set<String> result) {
        if(element == null || element.isJsonNull()) {
            return;
        }
        if(element.isJsonPrimitive()) {
            String raw = element.getAsString();
            for(String part : raw.split("[\\n\\r,]+")) {
                String trimmed = part.trim();
                if(!trimmed.isEmpty()) {
                    result.add(trimmed.replace('\\', '/'));
                }
            }
            return;
        }
        if(element.isJsonArray()) {
            for(JsonElement child : element.getAsJsonArray()) {
                collectFileNames(child, result);
            }
            return;
        }
        if(element.isJsonObject()) {
            JsonObject obj = element.getAsJsonObject();
            for(Map.Entry<String, JsonElement> entry : obj.entrySet()) {
                collectFileNames(entry.getValue(), result);
            }
        }
    }

    /**
     * Strings split the same way as file names but keep backslashes. An object names a dependency
     * through dlc_identifier, else dlc_name, else name. If a name is found, only its nested
     * dependencies are followed. Example: {"name":" b ","dependencies":["c","d,e"]} yields b, c,
     * d, e. An object without a name is searched through all of its values.
     */
    private void collectDependencyNames(JsonElement element, Set<String> result) {
        if(element == null || element.isJsonNull()) {
            return;
        }
        if(element.isJsonPrimitive()) {
            String raw = element.getAsString();
            for(String part : raw.split("[\\n\\r,]+")) {
                String trimmed = part.trim();
                if(!trimmed.isEmpty()) {
                    result.add(trimmed);
                }
            }
            return;
        }
        if(element.isJsonArray()) {
            for(JsonElement child : element.getAsJsonArray()) {
                collectDependencyNames(child, result);
            }
            return;
        }
        if(element.isJsonObject()) {
            JsonObject obj = element.getAsJsonObject();
            String name = getString(obj, "dlc_identifier");
            if(name == null || name.isBlank()) {
                name = getString(obj, "dlc_name");
            }
            if(name == null || name.isBlank()) {
                name = getString(obj, "name");
            }
            if(name != null && !name.isBlank()) {
                result.add(name.trim());
                collectDependencyNames(JsonCaseUtil.getIgnoreCase(obj, "dependencies"), result);
                return;
            }
            for(Map.Entry<String, JsonElement> entry : obj.entrySet()) {
                collectDependencyNames(entry.getValue(), result);
            }
        }
    }

    /**
     * Null maps and lists become empty ones, so those getters never return null. Identifier, type
     * and appliedTargetRaw can be null. The collections passed in are stored by reference.
     */
    public static class TooltipData {
        private final String identifier;
        private final Map<String, String> tips;
        private final Map<String, String> displayName;
        private final DlcType type;
        private final boolean typeValid;
        private final boolean hasTypeField;
        private final boolean configType;
        private final boolean inList;
        private final boolean hidden;
        private final boolean allowEnableByAll;
        private final List<String> dependencies;
        private final List<String> conflicts;
        private final String appliedTargetRaw;
        private final List<String> fileNames;
        private final boolean alarm;

        public TooltipData(
            String identifier,
            Map<String, String> tips,
            Map<String, String> displayName,
            DlcType type,
            boolean typeValid,
            boolean hasTypeField,
            boolean configType,
            boolean inList,
            boolean hidden,
            boolean allowEnableByAll,
            List<String> dependencies,
            List<String> conflicts,
            String appliedTargetRaw,
            List<String> fileNames,
            boolean alarm
        ) {
            this.identifier = identifier;
            this.tips = tips == null ? Map.of() : tips;
            this.displayName = displayName == null ? Map.of() : displayName;
            this.type = type;
            this.typeValid = typeValid;
            this.hasTypeField = hasTypeField;
            this.configType = configType;
            this.inList = inList;
            this.hidden = hidden;
            this.allowEnableByAll = allowEnableByAll;
            this.dependencies = dependencies == null ? List.of() : dependencies;
            this.conflicts = conflicts == null ? List.of() : conflicts;
            this.appliedTargetRaw = appliedTargetRaw;
            this.fileNames = fileNames == null ? List.of() : fileNames;
            this.alarm = alarm;
        }

        public Map<String, String> getTips() {
            return tips;
        }

        public String getIdentifier() {
            return identifier;
        }

        public Map<String, String> getDisplayName() {
            return displayName;
        }

        public DlcType getType() {
            return type;
        }

        public boolean isTypeValid() {
            return typeValid;
        }

        public boolean hasTypeField() {
            return hasTypeField;
        }

        public boolean isConfigType() {
            return configType;
        }

        public boolean isInList() {
            return inList;
        }

        public boolean isHidden() {
            return hidden;
        }

        /**
         * True unless the file sets AllowEnableByAll to false.
         */
        public boolean AllowEnableByAll() {
            return allowEnableByAll;
        }

        public List<String> getDependencies() {
            return dependencies;
        }

        public List<String> getConflicts() {
            return conflicts;
        }

        public String getAppliedTargetRaw() {
            return appliedTargetRaw;
        }

        public List<String> getFileNames() {
            return fileNames;
        }

        public boolean isAlarm() {
            return alarm;
        }
    }

    /**
     * Mutable holder filled by readEntry. Its initial values match readEntry's fallbacks, while
     * tip and type stay null unless the file supplies them.
     */
    private static class TooltipEntry {
        String dlcName;
        String dlcIdentifier;
        Map<String, String> displayName = Map.of();
        Map<String, String> tip;
        List<String> dependencies = List.of();
        List<String> conflicts = List.of();
        DlcType type;
        boolean typeValid;
        boolean hasTypeField;
        boolean configType;
        boolean inList = true;
        boolean hidden = false;
        boolean allowEnableByAll = true;
        String appliedTargetRaw;
        List<String> fileNames = List.of();
        boolean alarm;
    }

    /**
     * Returns null for a null or unrecognized string. The string is lowercased with the default
     * locale but not trimmed before the lookup.
     */
    public static DlcType parseTypeString(String raw) {
        if(raw == null) {
            return null;
        }
        return TYPE_MAP.get(raw.toLowerCase());
    }

    /**
     * A null type is written as "others", the same string UNKNOWN gets.
     */
    public static String toTypeString(DlcType type) {
        if(type == null) {
            return "others";
        }
        return switch(type) {
            case MOD -> "mod";
            case RESOURCE_PACK -> "resourcepack";
            case DATA_PACK -> "datapack";
            case TACZ_PACK -> "gunpack";
            case UNKNOWN -> "others";
        };
    }

    /**
     * Same result as parseTypeString.
     */
    public static DlcType parseType(String raw) {
        return parseTypeString(raw);
    }
}
