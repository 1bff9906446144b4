/*
 * Loads remote DLC descriptors, which are JSON or JSON5 files under a DLC root's remote folder,
 * into DlcRemoteEntry objects. Before any read, a legacy info/remote folder is merged into remote.
 * Each file then goes through Json5Util's legacy migration, is parsed leniently into a JsonObject,
 * and is normalized so that missing fields get defaults and dependency and conflict declarations
 * of several shapes become flat name lists. A dependency can be embedded as a full descriptor
 * object, which becomes a nested entry, or named by identifier. load links named dependencies to
 * sibling entries across all loaded files once everything is read, while loadSingle reads one file
 * without that cross-file linking.
 */
package com.selladex.dlc_manager.client.remote;

import com.selladex.dlc_manager.client.download.DlcDownloadUtil;
import com.selladex.dlc_manager.core.DlcTooltipLoader;
import com.selladex.dlc_manager.core.DlcType;
import com.selladex.dlc_manager.core.Json5Util;
import com.selladex.dlc_manager.core.JsonCaseUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Holds only static methods and two shared Gson instances; the private constructor below keeps it
 * from being instantiated.
 */
public final class DlcRemoteLoader {
    /**
     * Parser used by readEntry, always through a lenient JsonReader rather than directly.
     */
    private static final Gson GSON = new GsonBuilder().create();
    /**
     * Pretty-printing instance handed to Json5Util.migrateLegacy whenever a file is prepared for
     * reading.
     */
    private static final Gson PRETTY_GSON = new GsonBuilder().setPrettyPrinting().create();

    private DlcRemoteLoader() {
    }

    /**
     * Returns every readable descriptor under dlcRoot/remote, or an empty list for a null root or
     * a missing folder. Files are kept by JSON-like name and dropped if they sit under
     * remote/redirect or are flagged by Json5Util.shouldSkipLegacy. The rest are migrated and then
     * parsed, and files that fail to parse are dropped silently. The returned list is mutable and
     * in walk order, and its entries have their identifier dependencies linked.
     */
    public static List<DlcRemoteEntry> load(Path dlcRoot) {
        if (dlcRoot == null) {
            return List.of();
        }
        // ensureRemoteRoot runs first so legacy files are moved in before the walk; the directory
        // check comes after it because the move may be what creates remote.
        Path remoteRoot = ensureRemoteRoot(dlcRoot);
        Path redirectRoot = remoteRoot.resolve("redirect").normalize();
        if (!Files.isDirectory(remoteRoot)) {
            return List.of();
        }
        List<DlcRemoteEntry> entries = new ArrayList<>();
        try (Stream<Path> stream = Files.walk(remoteRoot)) {
            // Files under remote/redirect are never loaded as entries. Both paths are normalized so
            // a relative walk path still matches the prefix.
            stream.filter(p -> Json5Util.isJsonLikeName(p.getFileName().toString()))
                    .filter(p -> !p.normalize().startsWith(redirectRoot))
                    .filter(p -> !Json5Util.shouldSkipLegacy(p))
                    .forEach(p -> {
                        Path migrated = Json5Util.migrateLegacy(p, PRETTY_GSON);
                        DlcRemoteEntry entry = readEntry(migrated, dlcRoot, remoteRoot);
                        if (entry != null) {
                            entries.add(entry);
                        }
                    });
        } catch (IOException | UncheckedIOException ignored) {
        }
        // A walk error ends the walk through the catch above but keeps the entries already
        // gathered, and linking still runs over that partial list.
        linkIdentifierDependencies(entries);
        return entries;
    }

    /**
     * Reads one descriptor. It returns null for null arguments, a missing remote folder, a file
     * that cannot be found under any fallback path, or a file that fails to parse. The fallback
     * search runs only when configPath does not exist. The entry is not linked against other
     * files, so only dependencies embedded as objects are attached to it.
     */
    public static DlcRemoteEntry loadSingle(Path configPath, Path dlcRoot) {
        if (configPath == null || dlcRoot == null) {
            return null;
        }
        // Runs the legacy merge, which may move the very file configPath points at; the legacy
        // mapping below follows such a move.
        Path remoteRoot = ensureRemoteRoot(dlcRoot);
        Path legacyRoot = dlcRoot.resolve("info").resolve("remote");
        if (!Files.isDirectory(remoteRoot)) {
            return null;
        }
        Path resolved = configPath;
        // 1. 检查原路径是否存在，不存在再检查等效的 Json5 路径
        if (!Files.exists(resolved)) {
            // A name without a JSON-like extension is passed with its folder to
            // Json5Util.resolveConfigPath; an existing .json name instead tries
            // Json5Util.toJson5Path. Either result replaces the path only if that file exists.
            if (!Json5Util.isJsonLikeName(resolved.getFileName().toString())) {
                Path alt = Json5Util.resolveConfigPath(resolved.getParent(), resolved.getFileName().toString());
                if (alt != null && Files.exists(alt)) {
                    resolved = alt;
                }
            } else if (resolved.getFileName().toString().toLowerCase().endsWith(".json")) {
                Path alt = Json5Util.toJson5Path(resolved);
                if (alt != null && Files.exists(alt)) {
                    resolved = alt;
                }
            }
            // 2. 最终检查，处理旧版数据路径映射（如 info/remote -> remote）
            try {
                // Example: dlcRoot/info/remote/pack/a.json starts with the legacy root,
                // relativizes to pack/a.json and maps to dlcRoot/remote/pack/a.json. Any exception
                // here, such as relativize refusing to mix relative and absolute paths, leaves
                // resolved unchanged.
                Path normalized = resolved.normalize();
                if (normalized.startsWith(legacyRoot.normalize())) {
                    Path relative = legacyRoot.relativize(normalized);
                    resolved = remoteRoot.resolve(relative);
                }
            } catch (Exception ignored) {
            }
            // 3. 确保最终路径存在才返回
            if (!Files.exists(resolved)) {
                return null;
            }
        }
        // Migrated the same way load does, and readEntry reads whatever path migration returns.
        Path migrated = Json5Util.migrateLegacy(resolved, PRETTY_GSON);
        return readEntry(migrated, dlcRoot, remoteRoot);
    }

    // 将依赖项链接到实际的 DlcRemoteEntry对象
    private static void linkIdentifierDependencies(List<DlcRemoteEntry> entries) {
        if (entries == null || entries.isEmpty()) return;
        
        // Identifier index; putIfAbsent means that when two entries share an identifier, the one
        // earlier in the list wins every lookup.
        Map<String, DlcRemoteEntry> index = new HashMap<>();
        // 首先建立索引
        for (DlcRemoteEntry entry : entries) {
            if (entry == null) continue;
            String id = entry.getDlcIdentifier();
            if (id != null && !id.isBlank()) {
                index.putIfAbsent(id, entry);
            }
        }
        
        // 链接依赖
        for (DlcRemoteEntry entry : entries) {
            if (entry == null) continue;
            // 获取当前已有的 remoteDependencies（如通过 JSON 对象定义的）
            List<DlcRemoteEntry> linked = new ArrayList<>(entry.getRemoteDependencies());
            Set<String> seen = new HashSet<>();
            
            for (DlcRemoteEntry existing : linked) {
                if (existing != null && existing.getDlcIdentifier() != null) {
                    seen.add(existing.getDlcIdentifier());
                }
            }
            
            for (String dep : entry.getDependencyNames()) {
                if (dep == null || dep.isBlank() || seen.contains(dep)) {
                    continue;
                }
                // A name with no matching entry stays only in the dependency names, and an entry
                // naming itself is skipped. Example: entry A with names [B, A, Z], where only A
                // and B are loaded, ends with its embedded dependencies plus B.
                DlcRemoteEntry resolved = index.get(dep);
                if (resolved != null && resolved != entry) {
                    linked.add(resolved);
                    seen.add(dep);
                }
            }
            // The list is replaced rather than appended to, and the seen set covers links from an
            // earlier run, so linking the same entries again adds no duplicates.
            entry.setRemoteDependencies(linked);
        }
    }

    /**
     * Parses one file and returns null on a read or syntax failure or a null parse result. The
     * file's folder, taken relative to remoteRoot, is mirrored under dlcRoot as the entry's base
     * directory: remote/packs/x.json5 gives dlcRoot/packs, and a file directly in remote gives
     * dlcRoot itself.
     */
    private static DlcRemoteEntry readEntry(Path path, Path dlcRoot, Path remoteRoot) {
        JsonObject obj;
        try (Reader reader = Files.newBufferedReader(path)) {
            JsonReader jsonReader = new JsonReader(reader);
            jsonReader.setLenient(true); // 允许宽松模式，兼容 JSON5 注释
            obj = GSON.fromJson(jsonReader, JsonObject.class);
        } catch (IOException | JsonSyntaxException ignored) {
            return null;
        }
        if (obj == null) {
            return null;
        }
        // The file name without its JSON extension is the fallback for the identifier, display
        // name and file-name hint.
        String fileName = Json5Util.stripJsonExtension(path.getFileName().toString());
        Path relative = remoteRoot.relativize(path);
        Path baseDir = dlcRoot.resolve(relative.getParent() == null ? "" : relative.getParent().toString());
        NormalizedRemote normalized = normalizeRemoteObject(obj, fileName, dlcRoot, baseDir);
        if (normalized == null) {
            return null;
        }
        DlcRemoteEntry entry = normalized.entry;
        entry.setConfigPath(path);
        // The hint is refilled from the file name only if normalization left it blank or null.
        if (entry.getFileNameHint() == null || entry.getFileNameHint().isBlank()) {
            entry.setFileNameHint(fileName);
        }
        return entry;
    }

    /**
     * Returns dlcRoot/remote whether or not it exists; a legacy info/remote folder is merged into
     * it on every call that still finds one.
     */
    private static Path ensureRemoteRoot(Path dlcRoot) {
        Path remoteRoot = dlcRoot.resolve("remote");
        Path legacyRoot = dlcRoot.resolve("info").resolve("remote");
        if (Files.isDirectory(legacyRoot)) {
            moveLegacyRemote(legacyRoot, remoteRoot);
        }
        return remoteRoot;
    }

    /**
     * Moves each file under legacyRoot to the same relative place under remoteRoot. A file already
     * present in remote wins, and its legacy copy is deleted. Subfolders are removed as the walk
     * leaves them, then legacyRoot itself is removed. Any I/O failure stops the move silently and
     * leaves the rest in place for the next call.
     */
    private static void moveLegacyRemote(Path legacyRoot, Path remoteRoot) {
        try {
            Files.createDirectories(remoteRoot);
        } catch (IOException ignored) {
            return;
        }
        try {
            Files.walkFileTree(legacyRoot, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Path relative = legacyRoot.relativize(file);
                    Path target = remoteRoot.resolve(relative);
                    if (!Files.exists(target)) {
                        Files.createDirectories(target.getParent());
                        // REPLACE_EXISTING only matters if the target appears between the
                        // existence check and the move.
                        Files.move(file, target, StandardCopyOption.REPLACE_EXISTING);
                    } else {
                        Files.deleteIfExists(file);
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                    // legacyRoot is skipped here and deleted after the walk. deleteIfExists throws
                    // on a folder that is not empty, which ends the walk through the catch below.
                    if (!dir.equals(legacyRoot)) {
                        Files.deleteIfExists(dir);
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
            Files.deleteIfExists(legacyRoot);
        } catch (IOException ignored) {
        }
    }

    /**
     * Builds an entry and a canonical JSON object from one descriptor. fallbackName is the file
     * name for top-level files, the map key for dependencies declared in a keyed object, and null
     * for a dependency given as a bare object or array element. Returns null only for a null
     * object.
     */
    private static NormalizedRemote normalizeRemoteObject(JsonObject obj, String fallbackName, Path dlcRoot, Path baseDir) {
        if (obj == null) {
            return null;
        }
        // The single directUrl used for naming is the first collected URL, or the plain string
        // read for directUrl when none was collected.
        List<String> directUrls = getDirectUrls(obj);
        String directUrl = directUrls.isEmpty() ? getString(obj, "directUrl") : directUrls.get(0);
        String modrinthProjectId = getString(obj, "modrinth_projectid");
        String modrinthVersionId = getString(obj, "modrinth_versionid");
        String curseProjectId = getString(obj, "curseforge_projectid");
        String curseFileId = getString(obj, "curseforge_fileid");
        String priority = getString(obj, "priority");
        String dlcIdentifier = getString(obj, "dlc_identifier");
        String fileName = getString(obj, "file_name");
        String appliedTarget = getString(obj, "appliedTarget");
        if (appliedTarget != null) {
            appliedTarget = appliedTarget.trim();
        }
        // Recorded before fileName gets defaults, so the entry can tell an explicit file_name from
        // a derived one.
        boolean fileNameFromConfig = fileName != null && !fileName.isBlank();

        // Name order is fallbackName, then the last segment of directUrl, then the Modrinth
        // project id, then the CurseForge project id. resolvedName stays as given, possibly null
        // or blank, when all of these are blank.
        String resolvedName = fallbackName;
        if (resolvedName == null || resolvedName.isBlank()) {
            if (directUrl != null && !directUrl.isBlank()) {
                resolvedName = extractFileName(directUrl);
            } else if (modrinthProjectId != null && !modrinthProjectId.isBlank()) {
                resolvedName = modrinthProjectId;
            } else if (curseProjectId != null && !curseProjectId.isBlank()) {
                resolvedName = curseProjectId;
            }
        }
        // Example: a top-level foo.json5 with no file_name and a directUrl ending in /bar.jar
        // keeps resolvedName foo but takes its file name from the URL's last segment.
        if (fileName == null || fileName.isBlank()) {
            if (directUrl != null && !directUrl.isBlank()) {
                fileName = extractFileName(directUrl);
            }
            if (fileName == null || fileName.isBlank()) {
                fileName = resolvedName;
            }
        }

        // Only primitive values survive. With no usable language entry, the display name defaults
        // to en_us mapped to resolvedName, or to an empty string.
        JsonObject displayName = sanitizeLocalized(JsonCaseUtil.getObjectIgnoreCase(obj, "DisplayName"));
        if (displayName.entrySet().isEmpty()) {
            displayName = new JsonObject();
            displayName.addProperty("en_us", resolvedName == null ? "" : resolvedName);
        }
        // dlc_identifier defaults to resolvedName, so when identifiers are omitted, linking by
        // name matches file names.
        if (dlcIdentifier == null || dlcIdentifier.isBlank()) {
            dlcIdentifier = resolvedName == null ? "" : resolvedName;
        }
        JsonObject tip = JsonCaseUtil.getObjectIgnoreCase(obj, "tip");
        if (tip == null) {
            tip = new JsonObject();
        }

        // A type string that does not parse falls back to MOD.
        String typeValue = getString(obj, "type");
        DlcType type = DlcTooltipLoader.parseTypeString(typeValue);
        if (type == null) {
            type = DlcType.MOD;
        }
        // isInList defaults to the legacy isShownInList value, which itself defaults to true; the
        // legacy key is dropped from the output below.
        boolean legacyShownInList = getBoolean(obj, "isShownInList", true);
        boolean isInList = getBoolean(obj, "isInList", legacyShownInList);
        boolean isHidden = getBoolean(obj, "isHidden", false);
        boolean allowEnableByAll = getBoolean(obj, "AllowEnableByAll", true);
        boolean alarm = getBoolean(obj, "alarm", false);
        // An UNKNOWN type with no applied target is forced out of the list whatever the flags say.
        if (type == DlcType.UNKNOWN && (appliedTarget == null || appliedTarget.isBlank())) {
            isInList = false;
        }

        // Dependencies receive dlcRoot and baseDir so nested descriptors share the parent's base
        // folder; conflicts produce names only.
        DependencyResult deps = normalizeDependencies(JsonCaseUtil.getIgnoreCase(obj, "dependencies"), dlcRoot, baseDir);
        DependencyResult conflicts = normalizeConflicts(JsonCaseUtil.getIgnoreCase(obj, "conflicts"));

        // Canonical key order. Absent ids are written as empty strings and priority defaults to
        // curseforge, while appliedTarget and file_name are written only when non-blank.
        JsonObject ordered = new JsonObject();
        ordered.addProperty("curseforge_projectid", curseProjectId == null ? "" : curseProjectId);
        ordered.addProperty("curseforge_fileid", curseFileId == null ? "" : curseFileId);
        ordered.addProperty("modrinth_projectid", modrinthProjectId == null ? "" : modrinthProjectId);
        ordered.addProperty("modrinth_versionid", modrinthVersionId == null ? "" : modrinthVersionId);
        // More than one URL is written as an array; otherwise directUrl is a single string, empty
        // if none was given.
        if (directUrls.size() > 1) {
            JsonArray arr = new JsonArray();
            for (String url : directUrls) {
                arr.add(url);
            }
            ordered.add("directUrl", arr);
        } else {
            ordered.addProperty("directUrl", directUrl == null ? "" : directUrl);
        }
        ordered.addProperty("priority", priority == null || priority.isBlank() ? "curseforge" : priority);
        ordered.addProperty("dlc_identifier", dlcIdentifier);
        ordered.addProperty("type", DlcTooltipLoader.toTypeString(type));
        if (appliedTarget != null && !appliedTarget.isBlank()) {
            ordered.addProperty("appliedTarget", appliedTarget);
        }
        if (fileName != null && !fileName.isBlank()) {
            ordered.addProperty("file_name", fileName);
        }
        ordered.addProperty("isInList", isInList);
        ordered.addProperty("isHidden", isHidden);
        ordered.addProperty("AllowEnableByAll", allowEnableByAll);
        ordered.add("dependencies", deps.element);
        ordered.add("conflicts", conflicts.element);
        ordered.add("DisplayName", displayName);
        ordered.addProperty("alarm", alarm);
        // tip is written as given, while the entry's tips below pass through readLocalized.
        ordered.add("tip", tip);

        // Keep any remaining keys, dropping legacy ones.
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            String key = entry.getKey();
            // Keys already written above keep their canonical value.
            if (key == null || ordered.has(key)) {
                continue;
            }
            // The equalsIgnoreCase checks drop legacy keys in any casing, including a differently
            // cased dlc_identifier that the case-sensitive has check above would let through.
            if ("platform".equalsIgnoreCase(key)
                    || "projectid".equalsIgnoreCase(key)
                    || "version".equalsIgnoreCase(key)
                    || "modid".equalsIgnoreCase(key)
                    || "dlc_name".equalsIgnoreCase(key)
                    || "dlc_identifier".equalsIgnoreCase(key)
                    || "isShownInList".equalsIgnoreCase(key)) {
                continue;
            }
            ordered.add(key, entry.getValue());
        }

        // Entry fields are read back from ordered, so the entry matches the canonical JSON with
        // blanks already replaced by defaults.
        DlcRemoteEntry entry = new DlcRemoteEntry(null, dlcRoot, baseDir, resolvedName);
        // In array form only non-blank primitive strings are kept; otherwise directUrl is a string
        // primitive, possibly empty.
        if (ordered.get("directUrl") != null && ordered.get("directUrl").isJsonArray()) {
            List<String> urls = new ArrayList<>();
            ordered.getAsJsonArray("directUrl").forEach(el -> {
                if (el != null && el.isJsonPrimitive()) {
                    String url = el.getAsString();
                    if (url != null && !url.isBlank()) {
                        urls.add(url);
                    }
                }
            });
            entry.setDirectUrls(urls);
        } else {
            entry.setDirectUrl(ordered.get("directUrl").getAsString());
        }
        entry.setModrinthProjectId(ordered.get("modrinth_projectid").getAsString());
        entry.setModrinthVersionId(ordered.get("modrinth_versionid").getAsString());
        entry.setCurseforgeProjectId(ordered.get("curseforge_projectid").getAsString());
        entry.setCurseforgeFileId(ordered.get("curseforge_fileid").getAsString());
        entry.setDownloadPriority(ordered.get("priority").getAsString());
        entry.setDlcIdentifier(ordered.get("dlc_identifier").getAsString());
        // The hint may still be blank or null when every name source was blank.
        String resolvedFileName = fileName;
        if (resolvedFileName == null || resolvedFileName.isBlank()) {
            resolvedFileName = resolvedName;
        }
        entry.setFileNameHint(resolvedFileName);
        entry.setFileNameExplicit(fileNameFromConfig);
        entry.setType(type);
        entry.setAppliedTargetRaw(appliedTarget);
        entry.setInList(isInList);
        entry.setHidden(isHidden);
        entry.setAllowEnableByAll(allowEnableByAll);
        // Names hold every identifier, including those of embedded descriptors, while
        // remoteDependencies holds only the embedded entries until linkIdentifierDependencies adds
        // the rest.
        entry.setDependencyNames(deps.names);
        entry.setConflictNames(conflicts.names);
        entry.setRemoteDependencies(deps.entries);
        entry.setDisplayNames(readLocalized(displayName));
        entry.setTips(readLocalized(tip));
        entry.setAlarm(alarm);

        // readEntry keeps only the entry; the ordered object is what a parent embeds when this
        // descriptor is nested as a dependency.
        return new NormalizedRemote(entry, ordered);
    }

    /**
     * Accepts several dependency shapes and returns a rewritten JSON element, every dependency
     * name, and the entries built from embedded descriptors. null or JSON null becomes an empty
     * string.
     */
    private static DependencyResult normalizeDependencies(JsonElement element, Path dlcRoot, Path baseDir) {
        DependencyResult result = new DependencyResult();
        if (element == null || element.isJsonNull()) {
            result.element = new JsonPrimitive("");
            return result;
        }
        // A string is kept verbatim and split into names: "a, b\n\nc," gives [a, b, c].
        if (element.isJsonPrimitive()) {
            String raw = element.getAsString();
            result.element = new JsonPrimitive(raw);
            result.names.addAll(splitNames(raw));
            return result;
        }
        if (element.isJsonArray()) {
            JsonArray array = new JsonArray();
            // JSON null elements are dropped from the array, primitive children are split into
            // names, and other children recurse.
            for (JsonElement child : element.getAsJsonArray()) {
                if (child == null || child.isJsonNull()) {
                    continue;
                }
                if (child.isJsonPrimitive()) {
                    String raw = child.getAsString();
                    array.add(new JsonPrimitive(raw));
                    result.names.addAll(splitNames(raw));
                } else {
                    DependencyResult nested = normalizeDependencies(child, dlcRoot, baseDir);
                    array.add(nested.element);
                    result.names.addAll(nested.names);
                    result.entries.addAll(nested.entries);
                }
            }
            result.element = array;
            return result;
        }
        if (element.isJsonObject()) {
            JsonObject obj = element.getAsJsonObject();
            // Checked before the remote-config test because dlc_identifier is also a remote-config
            // key, so {"dlc_identifier": "x"} is a reference by name, not a nested descriptor.
            if (isIdentifierOnlyObject(obj)) {
                String identifier = resolveIdentifier(obj, null);
                JsonObject ordered = new JsonObject();
                ordered.addProperty("dlc_identifier", identifier == null ? "" : identifier);
                result.element = ordered;
                if (identifier != null && !identifier.isBlank()) {
                    result.names.add(identifier);
                }
                return result;
            }
            if (isRemoteConfigObject(obj)) {
                NormalizedRemote normalized = normalizeRemoteObject(obj, null, dlcRoot, baseDir);
                if (normalized != null) {
                    result.element = normalized.ordered;
                    result.entries.add(normalized.entry);
                    String identifier = normalized.entry.getDlcIdentifier();
                    if (identifier != null && !identifier.isBlank()) {
                        result.names.add(identifier);
                    }
                } else {
                    result.element = new JsonPrimitive("");
                }
                return result;
            }
            // Any other object is treated as a map from key to dependency. Example: {"lib":
            // "core_lib", "extra": {"name": "x"}} becomes {"lib": {"dlc_identifier": "core_lib"},
            // "extra": {"dlc_identifier": "x"}} with names [core_lib, x].
            JsonObject ordered = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
                String key = entry.getKey();
                JsonElement value = entry.getValue();
                if (value == null || value.isJsonNull()) {
                    continue;
                }
                if (value.isJsonPrimitive()) {
                    // Unlike a top-level string, a string value here is added as one name without
                    // splitting on commas or newlines. Blank strings are dropped, and numbers and
                    // booleans are copied but add no name.
                    if (value.getAsJsonPrimitive().isString()) {
                        String raw = value.getAsString();
                        if (raw.isBlank()) {
                            continue;
                        }
                        JsonObject childOrdered = new JsonObject();
                        childOrdered.addProperty("dlc_identifier", raw);
                        ordered.add(key, childOrdered);
                        result.names.add(raw);
                    } else {
                        ordered.add(key, value);
                    }
                    continue;
                }
                if (value.isJsonObject()) {
                    JsonObject childObj = value.getAsJsonObject();
                    if (isIdentifierOnlyObject(childObj)) {
                        // The map key serves as identifier when the object's own name fields are
                        // blank.
                        String identifier = resolveIdentifier(childObj, key);
                        JsonObject childOrdered = new JsonObject();
                        childOrdered.addProperty("dlc_identifier", identifier == null ? "" : identifier);
                        ordered.add(key, childOrdered);
                        if (identifier != null && !identifier.isBlank()) {
                            result.names.add(identifier);
                        }
                        continue;
                    }
                    // Any other object becomes a nested descriptor with the key as its fallback
                    // name, even if it has no remote-config keys.
                    NormalizedRemote normalized = normalizeRemoteObject(childObj, key, dlcRoot, baseDir);
                    if (normalized != null) {
                        ordered.add(key, normalized.ordered);
                        result.entries.add(normalized.entry);
                        String identifier = normalized.entry.getDlcIdentifier();
                        if (identifier != null && !identifier.isBlank()) {
                            result.names.add(identifier);
                        }
                    } else {
                        ordered.add(key, value);
                    }
                    continue;
                }
                if (value.isJsonArray()) {
                    DependencyResult nested = normalizeDependencies(value, dlcRoot, baseDir);
                    ordered.add(key, nested.element);
                    result.names.addAll(nested.names);
                    result.entries.addAll(nested.entries);
                } else {
                    ordered.add(key, value);
                }
            }
            result.element = ordered;
            return result;
        }
        result.element = new JsonPrimitive("");
        return result;
    }

    /**
     * Takes the same shapes as dependencies but produces names only. An object collapses to a
     * string taken from dlc_identifier, dlc_name or name in that order, and no nested descriptors
     * are built.
     */
    private static DependencyResult normalizeConflicts(JsonElement element) {
        DependencyResult result = new DependencyResult();
        if (element == null || element.isJsonNull()) {
            result.element = new JsonPrimitive("");
            return result;
        }
        if (element.isJsonPrimitive()) {
            String raw = element.getAsString();
            result.element = new JsonPrimitive(raw);
            result.names.addAll(splitNames(raw));
            return result;
        }
        if (element.isJsonArray()) {
            JsonArray array = new JsonArray();
            for (JsonElement child : element.getAsJsonArray()) {
                // Every child recurses, so JSON null elements stay in the array as empty strings
                // instead of being dropped.
                DependencyResult nested = normalizeConflicts(child);
                array.add(nested.element);
                result.names.addAll(nested.names);
            }
            result.element = array;
            return result;
        }
        if (element.isJsonObject()) {
            String name = getString(element.getAsJsonObject(), "dlc_identifier");
            if (name == null || name.isBlank()) {
                name = getString(element.getAsJsonObject(), "dlc_name");
            }
            if (name == null || name.isBlank()) {
                name = getString(element.getAsJsonObject(), "name");
            }
            result.element = new JsonPrimitive(name == null ? "" : name);
            // An object's name is split too, so {"name": "a,b"} yields [a, b] while its element
            // stays the single string "a,b".
            result.names.addAll(splitNames(name));
            return result;
        }
        result.element = new JsonPrimitive("");
        return result;
    }

    /**
     * Splits on runs of commas, CR and LF, trims each part and drops empty ones; " x ,\r\n y"
     * gives [x, y]. Blank or null input gives an empty immutable list.
     */
    private static List<String> splitNames(String raw) {
        if (raw == null || raw.isBlank()) {
            return List.of();
        }
        List<String> names = new ArrayList<>();
        for (String part : raw.split("[\\n\\r,]+")) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) {
                names.add(trimmed);
            }
        }
        return names;
    }

    /**
     * Collects directUrl values as trimmed non-blank strings from either a string or an array.
     * Array items that are not primitives are skipped, and any other shape gives an empty list.
     */
    private static List<String> getDirectUrls(JsonObject obj) {
        if (obj == null) {
            return List.of();
        }
        JsonElement element = JsonCaseUtil.getIgnoreCase(obj, "directUrl");
        if (element == null) {
            return List.of();
        }
        List<String> urls = new ArrayList<>();
        if (element.isJsonPrimitive()) {
            String value = element.getAsString();
            if (value != null && !value.isBlank()) {
                urls.add(value.trim());
            }
        } else if (element.isJsonArray()) {
            element.getAsJsonArray().forEach(el -> {
                if (el != null && el.isJsonPrimitive()) {
                    String value = el.getAsString();
                    if (value != null && !value.isBlank()) {
                        urls.add(value.trim());
                    }
                }
            });
        }
        return urls;
    }

    /**
     * After DlcDownloadUtil.stripQuery, the text after the last slash is decoded as a path
     * segment. A blank strip result falls back to the raw URL. With no slash, or a trailing one,
     * the cleaned string is returned whole, so "abc/" stays "abc/".
     */
    private static String extractFileName(String url) {
        if (url == null) {
            return null;
        }
        String cleaned = DlcDownloadUtil.stripQuery(url);
        if (cleaned == null || cleaned.isBlank()) {
            cleaned = url;
        }
        int idx = cleaned.lastIndexOf('/');
        if (idx >= 0 && idx + 1 < cleaned.length()) {
            return DlcDownloadUtil.decodeUrlPathSegment(cleaned.substring(idx + 1));
        }
        return cleaned;
    }

    /**
     * True only when the object has at least one of dlc_identifier, dlc_name or name and no other
     * key. An empty object fails, and {"name": "x", "type": "mod"} fails and is then treated as a
     * remote descriptor.
     */
    private static boolean isIdentifierOnlyObject(JsonObject obj) {
        if (obj == null) {
            return false;
        }
        boolean hasIdentifier = JsonCaseUtil.hasIgnoreCase(obj, "dlc_identifier")
                || JsonCaseUtil.hasIgnoreCase(obj, "dlc_name")
                || JsonCaseUtil.hasIgnoreCase(obj, "name");
        if (!hasIdentifier) {
            return false;
        }
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            String key = entry.getKey();
            if (!"dlc_identifier".equalsIgnoreCase(key)
                    && !"dlc_name".equalsIgnoreCase(key)
                    && !"name".equalsIgnoreCase(key)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tries dlc_identifier, dlc_name and name in turn, skipping blank values, then falls back to
     * the given value, which may be null.
     */
    private static String resolveIdentifier(JsonObject obj, String fallback) {
        if (obj == null) {
            return fallback;
        }
        String identifier = getString(obj, "dlc_identifier");
        if (identifier == null || identifier.isBlank()) {
            identifier = getString(obj, "dlc_name");
        }
        if (identifier == null || identifier.isBlank()) {
            identifier = getString(obj, "name");
        }
        if (identifier == null || identifier.isBlank()) {
            identifier = fallback;
        }
        return identifier;
    }

    /**
     * A single matching key is enough, so an object holding only alarm counts as a nested
     * descriptor.
     */
    private static boolean isRemoteConfigObject(JsonObject obj) {
        if (obj == null) {
            return false;
        }
        return JsonCaseUtil.hasIgnoreCase(obj, "directUrl")
                || JsonCaseUtil.hasIgnoreCase(obj, "modrinth_projectid")
                || JsonCaseUtil.hasIgnoreCase(obj, "modrinth_versionid")
                || JsonCaseUtil.hasIgnoreCase(obj, "curseforge_projectid")
                || JsonCaseUtil.hasIgnoreCase(obj, "curseforge_fileid")
                || JsonCaseUtil.hasIgnoreCase(obj, "dlc_identifier")
                || JsonCaseUtil.hasIgnoreCase(obj, "file_name")
                || JsonCaseUtil.hasIgnoreCase(obj, "type")
                || JsonCaseUtil.hasIgnoreCase(obj, "appliedTarget")
                || JsonCaseUtil.hasIgnoreCase(obj, "DisplayName")
                || JsonCaseUtil.hasIgnoreCase(obj, "tip")
                || JsonCaseUtil.hasIgnoreCase(obj, "isInList")
                || JsonCaseUtil.hasIgnoreCase(obj, "isHidden")
                || JsonCaseUtil.hasIgnoreCase(obj, "AllowEnableByAll")
                || JsonCaseUtil.hasIgnoreCase(obj, "dependencies")
                || JsonCaseUtil.hasIgnoreCase(obj, "conflicts")
                || JsonCaseUtil.hasIgnoreCase(obj, "alarm");
    }

    /**
     * Field reads all go through JsonCaseUtil so every lookup follows one key-matching rule.
     */
    private static String getString(JsonObject obj, String key) {
        return JsonCaseUtil.getStringIgnoreCase(obj, key);
    }

    private static boolean getBoolean(JsonObject obj, String key, boolean fallback) {
        return JsonCaseUtil.getBooleanIgnoreCase(obj, key, fallback);
    }

    /**
     * Keeps primitive values under keys normalized by JsonCaseUtil.normalizeLangKey. Keys it maps
     * to null are dropped, as are objects, arrays and JSON null, and when two keys normalize alike
     * the later value wins.
     */
    private static JsonObject sanitizeLocalized(JsonObject obj) {
        JsonObject out = new JsonObject();
        if (obj == null) {
            return out;
        }
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            if (entry.getValue().isJsonPrimitive()) {
                String key = JsonCaseUtil.normalizeLangKey(entry.getKey());
                if (key == null) {
                    continue;
                }
                out.addProperty(key, entry.getValue().getAsString());
            }
        }
        return out;
    }

    /**
     * Same filtering as sanitizeLocalized, but into a mutable Map for the entry; null input gives
     * an empty map.
     */
    private static Map<String, String> readLocalized(JsonObject obj) {
        Map<String, String> out = new HashMap<>();
        if (obj == null) {
            return out;
        }
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            if (entry.getValue().isJsonPrimitive()) {
                String key = JsonCaseUtil.normalizeLangKey(entry.getKey());
                if (key == null) {
                    continue;
                }
                out.put(key, entry.getValue().getAsString());
            }
        }
        return out;
    }

    /**
     * Accumulator shared by recursive dependency and conflict normalization. element is the
     * rewritten JSON, names is every identifier found, and entries holds the embedded descriptors,
     * which is always empty for conflicts.
     */
    private static final class DependencyResult {
        JsonElement element = new JsonPrimitive("");
        List<String> names = new ArrayList<>();
        List<DlcRemoteEntry> entries = new ArrayList<>();
    }

    /**
     * Pairs a built entry with its canonical JSON so a nested dependency can put the JSON in its
     * parent's output.
     */
    private static final class NormalizedRemote {
        private final DlcRemoteEntry entry;
        private final JsonObject ordered;

        private NormalizedRemote(DlcRemoteEntry entry, JsonObject ordered) {
            this.entry = entry;
            this.ordered = ordered;
        }
    }
}
