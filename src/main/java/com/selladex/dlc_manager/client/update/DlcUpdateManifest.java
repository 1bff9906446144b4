package com.selladex.dlc_manager.client.update;

import com.selladex.dlc_manager.core.JsonCaseUtil;
import com.google.gson.JsonObject;

/**
 * 补丁包 update.json5 中导入所需的内容。
 * What the import reads from a package's update.json5: the versions it brings the pack to.
 */
public class DlcUpdateManifest {
    private String baseNew;
    private String dlcNew;

    /**
     * Returns null for null. Keys are matched ignoring case; an absent key stays null.
     */
    public static DlcUpdateManifest fromJsonObject(JsonObject obj) {
        if (obj == null) {
            return null;
        }
        DlcUpdateManifest manifest = new DlcUpdateManifest();
        manifest.baseNew = JsonCaseUtil.getStringIgnoreCase(obj, "base_new");
        manifest.dlcNew = JsonCaseUtil.getStringIgnoreCase(obj, "dlc_new");
        return manifest;
    }

    public String getBaseNew() {
        return baseNew;
    }

    public String getDlcNew() {
        return dlcNew;
    }
}
