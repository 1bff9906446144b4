/*
 * Loads and saves the version record in the info folder of a dlc root: base and dlc version
 * strings plus optional rollback_from and changelog_shown markers. load always returns an instance
 * and fills missing or blank versions with 1.0.0. When no current file exists, load moves an older
 * version file from the dlc root into the info folder, and on first run it writes a default file.
 * save writes snake_case keys and omits blank optional markers, so a load followed by save
 * rewrites camelCase keys as snake_case.
 */
package com.selladex.dlc_manager.client.update;

import com.selladex.dlc_manager.core.Json5Util;
import com.selladex.dlc_manager.core.JsonCaseUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * 版本记录：base + dlc。
 * Version record: base + dlc.
 */
public class DlcUpdateVersion {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Applied both when reading finds no value and when saving a null or blank one, so the file
     * never holds an empty base or dlc.
     */
    private static final String DEFAULT_VERSION = "1.0.0";

    private String base;
    private String dlc;
    private String rollbackFrom;
    private String changelogShown;

    public static DlcUpdateVersion load(Path dlcRoot) {
        DlcUpdateVersion version = new DlcUpdateVersion();
        version.base = DEFAULT_VERSION;
        version.dlc = DEFAULT_VERSION;
        if (dlcRoot == null) {
            return version;
        }
        Path path = resolveVersionPath(dlcRoot);
        // Migration runs only when the target is absent, so an existing info-folder file is never
        // overwritten.
        if (!Files.exists(path)) {
            migrateLegacyVersionFile(dlcRoot, path);
        }
        if (!Files.exists(path)) {
            // 首次运行自动创建版本文件
            version.save(dlcRoot);
            return version;
        }
        try {
            JsonObject obj = Json5Util.readObject(path);
            if (obj == null) {
                // With no parsed object, the defaults set above are returned and both markers stay
                // null.
                return version;
            }
            version.base = JsonCaseUtil.getStringIgnoreCase(obj, "base");
            version.dlc = JsonCaseUtil.getStringIgnoreCase(obj, "dlc");
            String rollback = JsonCaseUtil.getStringIgnoreCase(obj, "rollback_from");
            if (rollback == null || rollback.isBlank()) {
                // The snake_case key wins, and the camelCase key is read only when it is missing
                // or blank.
                rollback = JsonCaseUtil.getStringIgnoreCase(obj, "rollbackFrom");
            }
            version.rollbackFrom = rollback;
            String shown = JsonCaseUtil.getStringIgnoreCase(obj, "changelog_shown");
            if (shown == null || shown.isBlank()) {
                shown = JsonCaseUtil.getStringIgnoreCase(obj, "changelogShown");
            }
            version.changelogShown = shown;
        } catch (Exception ignored) {
            // 读取失败时使用默认值
        }
        // These checks also cover the exception path, since a partial read may have set base or
        // dlc to null.
        if (version.base == null || version.base.isBlank()) {
            version.base = DEFAULT_VERSION;
        }
        if (version.dlc == null || version.dlc.isBlank()) {
            version.dlc = DEFAULT_VERSION;
        }
        return version;
    }

    public void save(Path dlcRoot) {
        if (dlcRoot == null) {
            return;
        }
        Path path = resolveVersionPath(dlcRoot);
        try {
            Files.createDirectories(path.getParent());
            JsonObject obj = new JsonObject();
            obj.addProperty("base", base == null || base.isBlank() ? DEFAULT_VERSION : base);
            obj.addProperty("dlc", dlc == null || dlc.isBlank() ? DEFAULT_VERSION : dlc);
            if (rollbackFrom != null && !rollbackFrom.isBlank()) {
                obj.addProperty("rollback_from", rollbackFrom);
            }
            if (changelogShown != null && !changelogShown.isBlank()) {
                obj.addProperty("changelog_shown", changelogShown);
            }
            try (Writer writer = Files.newBufferedWriter(path)) {
                GSON.toJson(obj, writer);
            }
        } catch (IOException ignored) {
            // 忽略写入失败
        }
    }

    private static Path resolveVersionPath(Path dlcRoot) {
        Path infoDir = dlcRoot.resolve("info");
        // migrateLegacy runs on info/version.json on each resolution, so both load and save handle
        // an older info/version.json first.
        Json5Util.migrateLegacy(infoDir.resolve("version.json"), GSON);
        return Json5Util.resolveConfigPath(infoDir, "version");
    }

    private static void migrateLegacyVersionFile(Path dlcRoot, Path targetPath) {
        if (dlcRoot == null || targetPath == null) {
            return;
        }
        try {
            Files.createDirectories(targetPath.getParent());
        } catch (IOException ignored) {
            return;
        }
        // 兼容旧版根目录版本文件
        Path legacyJson5 = dlcRoot.resolve("version.json5");
        // A root version.json5 is preferred over a root version.json. Once the .json5 is found,
        // version.json is left alone even if it exists.
        if (Files.exists(legacyJson5)) {
            try {
                // Files.move without REPLACE_EXISTING is enough here because this is called only
                // when the target does not exist.
                Files.move(legacyJson5, targetPath);
            } catch (IOException ignored) {
                // 无法移动时保留新文件不存在状态
            }
            return;
        }
        Path legacy = dlcRoot.resolve("version.json");
        if (!Files.exists(legacy)) {
            return;
        }
        try {
            Files.move(legacy, targetPath);
            // The moved .json file sits at the .json5 path, and is then passed to
            // Json5Util.migrateLegacy.
            Json5Util.migrateLegacy(targetPath, GSON);
        } catch (IOException ignored) {
            // 无法移动时保留新文件不存在状态
        }
    }

    public String getBase() {
        return base;
    }

    public void setBase(String base) {
        this.base = base;
    }

    public String getDlc() {
        return dlc;
    }

    public void setDlc(String dlc) {
        this.dlc = dlc;
    }

    public String getRollbackFrom() {
        return rollbackFrom;
    }

    public void setRollbackFrom(String rollbackFrom) {
        this.rollbackFrom = rollbackFrom;
    }

    public String getChangelogShown() {
        return changelogShown;
    }

    public void setChangelogShown(String changelogShown) {
        this.changelogShown = changelogShown;
    }
}
