/*
 * Checks that the update records kept under the DLC root and in the game's config folder survive a
 * write and a read, and that files under older .json names are moved to .json5. It starts a test
 * game in a temporary folder and then works through three records in turn: the pack version file,
 * the meta file of one update step and the skip store. Each record is written through its own
 * class and read back through that class.
 */
package com.selladex.dlc_manager.client.update;

import com.selladex.dlc_manager.TestGame;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DlcUpdateRecordsTest {
    @TempDir
    Path dir;

    @Test
    void recordsAreWrittenReadBackAndLegacyNamesMigrated() throws Exception {
        // Must run first: the DLC root and the config folder used below are resolved inside the
        // temporary folder this sets up.
        TestGame.start(dir);
        Path dlc = DlcPathConfig.getDlcRoot();
        Files.createDirectories(dlc);
        // The legacy name at the root with camelCase keys; loading it is expected to yield
        // info/version.json5 in its place.
        Files.writeString(dlc.resolve("version.json"), "{\"base\": \"2.0.0\", \"dlc\": \"3.1.0\", \"rollbackFrom\": \"3.0.0\"}");
        DlcUpdateVersion version = DlcUpdateVersion.load(dlc);
        assertEquals("2.0.0 3.1.0 3.0.0", version.getBase() + " " + version.getDlc() + " " + version.getRollbackFrom());
        assertTrue(Files.exists(dlc.resolve("info/version.json5")));
        version.setChangelogShown("3.1.0");
        version.save(dlc);
        assertEquals("3.1.0", DlcUpdateVersion.load(dlc).getChangelogShown());

        Path metaPath = dlc.resolve("update/meta/step.json5");
        DlcUpdateMeta meta = new DlcUpdateMeta();
        meta.setDlcNew("3.1.0");
        // The two keys use different styles on purpose. Lookup is expected to match "zh_cn" to
        // "zh-CN" regardless of case and hyphen, and an unknown locale such as "fr_fr" is expected
        // to fall back to the en_us text.
        meta.setChangelog(Map.of("zh-CN", "zh text", "en_us", "en text"));
        meta.getCreatedPaths().add("maps/new.txt");
        meta.save(metaPath);
        DlcUpdateMeta read = DlcUpdateMeta.load(metaPath);
        assertEquals("3.1.0", read.getDlcNew());
        assertEquals("zh text", read.resolveChangelog("zh_cn"));
        assertEquals("en text", read.resolveChangelog("fr_fr"));
        assertEquals(List.of("maps/new.txt"), read.getCreatedPaths());

        Path storeDir = dir.resolve("config/dlc_manager");
        Files.createDirectories(storeDir);
        // A legacy store holding only the self_update section. Writing the pack section must keep
        // that section and leave the store under the .json5 name.
        Files.writeString(storeDir.resolve("update_skip.json"), "{\"self_update\": {\"version\": \"1\"}}");
        JsonObject pack = new JsonObject();
        pack.addProperty("toDlc", "3.2.0");
        DlcUpdateSkipStore.writeSection(DlcUpdateSkipStore.SECTION_PACK_UPDATE, pack);
        assertEquals("1", DlcUpdateSkipStore.readSection(DlcUpdateSkipStore.SECTION_SELF_UPDATE).get("version").getAsString());
        assertEquals("3.2.0", DlcUpdateSkipStore.readSection(DlcUpdateSkipStore.SECTION_PACK_UPDATE).get("toDlc").getAsString());
        assertTrue(Files.exists(storeDir.resolve("update_skip.json5")));
    }
}
