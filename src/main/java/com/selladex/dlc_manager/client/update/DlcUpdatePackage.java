/*
 * Wraps an update zip. fromZip finds and parses the manifest inside the archive without extracting
 * anything, and records the zip folder holding the manifest as the content root. extractTo later
 * unpacks the whole archive into a new timestamped folder under update_tmp/_staging in the dlc
 * root and returns the content-root subfolder inside it. That result is cached so repeated calls
 * do not extract again. cleanupStaging deletes the extracted folder and clears the cache, so the
 * call order is fromZip, extractTo, work in the staging root, then cleanupStaging; stagingRoot and
 * extractRoot are unsynchronized mutable state shared by these calls.
 */
package com.selladex.dlc_manager.client.update;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 以 zip 文件形式存在的补丁包。
 * Represents an update package backed by a zip archive.
 */
public class DlcUpdatePackage {
    /**
     * Used only to parse the manifest; leniency is set on the JsonReader, not here.
     */
    private static final Gson GSON = new GsonBuilder().create();

    private final Path archivePath;
    private final String name;
    private final DlcUpdateManifest manifest;
    /**
     * Zip-relative folder that contains the manifest, empty when the manifest sits at the archive
     * root; extractTo resolves the staging root against it.
     */
    private final String contentRoot;
    /**
     * Either extractRoot itself or the content-root folder inside it. It is null until an
     * extraction succeeds and again after cleanupStaging.
     */
    private Path stagingRoot;
    /**
     * The top timestamped folder. cleanupStaging deletes this rather than stagingRoot, so
     * extracted files outside the content root are removed too.
     */
    private Path extractRoot;

    private DlcUpdatePackage(Path archivePath, String name, DlcUpdateManifest manifest, String contentRoot) {
        this.archivePath = archivePath;
        this.name = name;
        this.manifest = manifest;
        this.contentRoot = contentRoot == null ? "" : contentRoot;
    }

    /**
     * 从 zip 中读取补丁（不会解压到 dlc）。
     * Load update package from zip without extracting to dlc.
     */
    public static DlcUpdatePackage fromZip(Path zipPath) {
        // Returns null for a missing file, an unreadable zip, or a zip with no manifest entry or a
        // manifest that is not a JSON object.
        if (zipPath == null || !Files.exists(zipPath)) {
            return null;
        }
        ManifestInfo info = readManifest(zipPath);
        if (info == null || info.manifest == null) {
            return null;
        }
        // getFileName is null for a root path, hence the "update" fallback. Only a lowercase .zip
        // suffix is stripped, so Patch.ZIP keeps its full name.
        String fileName = zipPath.getFileName() == null ? "update" : zipPath.getFileName().toString();
        String baseName = fileName.endsWith(".zip") ? fileName.substring(0, fileName.length() - 4) : fileName;
        return new DlcUpdatePackage(zipPath, baseName, info.manifest, info.contentRoot);
    }

    private static ManifestInfo readManifest(Path zipPath) {
        try (ZipFile zipFile = new ZipFile(zipPath.toFile())) {
            // Lookup order is update.json5, then update.json at the archive root, each also tried
            // with a ./ prefix. After that comes the first entry, in zip order, whose lowercased
            // name ends with either name.
            ZipEntry entry = zipFile.getEntry("update.json5");
            if (entry == null) {
                entry = zipFile.getEntry("./update.json5");
            }
            if (entry == null) {
                entry = zipFile.getEntry("update.json");
                if (entry == null) {
                    entry = zipFile.getEntry("./update.json");
                }
            }
            if (entry == null) {
                // 允许根目录前缀或套娃文件夹
                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry e = entries.nextElement();
                    if (e == null) {
                        continue;
                    }
                    // Lowercasing makes this scan case-insensitive, unlike the exact getEntry
                    // lookups above.
                    String name = e.getName().toLowerCase(Locale.ROOT);
                    if (name.endsWith("update.json5") || name.endsWith("update.json")) {
                        entry = e;
                        break;
                    }
                }
            }
            if (entry == null) {
                return null;
            }
            String entryName = entry.getName() == null ? "" : entry.getName().replace('\\', '/');
            if (entryName.startsWith("./")) {
                entryName = entryName.substring(2);
            }
            String root = "";
            int slash = entryName.lastIndexOf('/');
            // slash > 0 leaves the root empty for a top-level entry, and also for a name like
            // /update.json whose only slash is at index 0.
            if (slash > 0) {
                root = entryName.substring(0, slash);
            }
            try (InputStreamReader reader = new InputStreamReader(zipFile.getInputStream(entry), StandardCharsets.UTF_8)) {
                JsonReader jsonReader = new JsonReader(reader);
                // Lenient mode accepts JSON5-style input such as comments, single quotes and
                // unquoted names.
                jsonReader.setLenient(true);
                // A top-level value that is not an object throws a JsonParseException subtype,
                // which is caught below and turns into null.
                JsonObject obj = GSON.fromJson(jsonReader, JsonObject.class);
                DlcUpdateManifest manifest = DlcUpdateManifest.fromJsonObject(obj);
                return new ManifestInfo(manifest, root);
            }
        } catch (IOException | JsonParseException ignored) {
            // zip 或清单读取失败
            return null;
        }
    }

    /**
     * 将 zip 解压到 dlc 根目录下的 update_tmp/_staging。
     * Extract zip into update_tmp/_staging under the dlc root.
     */
    public Path extractTo(Path dlcRoot) {
        // Once extracted, later calls return the cached folder whatever dlcRoot they pass.
        if (stagingRoot != null) {
            return stagingRoot;
        }
        if (dlcRoot == null) {
            return null;
        }
        Path stagingBase = dlcRoot.resolve("update_tmp").resolve("_staging");
        // Characters other than letters, digits, dot, underscore and hyphen become underscores, so
        // "my pack" becomes my_pack. The millisecond suffix separates repeated extractions of the
        // same package.
        String safeName = name == null ? "update" : name.replaceAll("[^a-zA-Z0-9._-]", "_");
        Path target = stagingBase.resolve(safeName + "-" + System.currentTimeMillis()).normalize();
        try {
            Files.createDirectories(target);
        } catch (IOException ignored) {
            return null;
        }
        // Entry names are decoded as UTF-8.
        try (ZipFile zipFile = new ZipFile(archivePath.toFile(), StandardCharsets.UTF_8)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry == null) {
                    continue;
                }
                String rawName = entry.getName();
                if (rawName == null || rawName.isBlank()) {
                    continue;
                }
                String normalizedName = rawName.replace('\\', '/');
                // macOS archive metadata is skipped: the __MACOSX folder, top-level ._ files, and
                // .DS_Store files at any depth.
                if (normalizedName.startsWith("__MACOSX/")
                        || normalizedName.startsWith("._")
                        || normalizedName.endsWith("/.DS_Store")
                        || normalizedName.equals(".DS_Store")) {
                    continue;
                }
                // After normalizing, an entry such as ../x or an absolute name resolves outside
                // target and is skipped, so every written file lands under target.
                Path outPath = target.resolve(normalizedName).normalize();
                if (!outPath.startsWith(target)) {
                    continue;
                }
                // A failing entry is skipped and extraction continues. If the zip cannot be opened
                // at all, the extracted folder is removed and null returned.
                try {
                    if (entry.isDirectory()) {
                        Files.createDirectories(outPath);
                    } else {
                        Files.createDirectories(outPath.getParent());
                        try (InputStream in = zipFile.getInputStream(entry)) {
                            // REPLACE_EXISTING lets a later entry with the same name overwrite an
                            // earlier one instead of failing.
                            Files.copy(in, outPath, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                } catch (IOException ignored) {
                    // 单文件提取失败
                    continue;
                }
            }
        } catch (IOException ignored) {
            // zip 解压失败
            DlcUpdateService.deleteRecursive(target);
            return null;
        }
        extractRoot = target;
        // A content root that normalizes to a path outside target falls back to target itself.
        if (contentRoot != null && !contentRoot.isBlank()) {
            Path rootPath = target.resolve(contentRoot).normalize();
            if (rootPath.startsWith(target)) {
                stagingRoot = rootPath;
            } else {
                stagingRoot = target;
            }
        } else {
            stagingRoot = target;
        }
        return stagingRoot;
    }

    /**
     * Deletes the timestamped folder that holds stagingRoot and clears the cache, so the next
     * extractTo creates a new one.
     */
    public void cleanupStaging() {
        if (stagingRoot == null) {
            return;
        }
        // extractRoot is deleted rather than stagingRoot because the content root may be only a
        // subfolder of it.
        DlcUpdateService.deleteRecursive(extractRoot);
        stagingRoot = null;
    }

    public Path getArchivePath() {
        return archivePath;
    }

    public String getName() {
        return name;
    }

    public DlcUpdateManifest getManifest() {
        return manifest;
    }

    public Path getStagingRoot() {
        return stagingRoot;
    }

    /**
     * Pairs the parsed manifest with its folder so readManifest can return both from a single open
     * of the zip.
     */
    private static final class ManifestInfo {
        private final DlcUpdateManifest manifest;
        private final String contentRoot;

        private ManifestInfo(DlcUpdateManifest manifest, String contentRoot) {
            this.manifest = manifest;
            this.contentRoot = contentRoot == null ? "" : contentRoot;
        }
    }
}
