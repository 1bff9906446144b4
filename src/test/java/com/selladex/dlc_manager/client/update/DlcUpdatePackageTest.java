/*
 * Tests importing a DLC update zip. Files are staged under update_tmp and copied over the DLC
 * root, and the version is recorded from the update manifest. A zip whose manifest cannot be read
 * leaves existing files untouched. A manifest in a nested folder makes that folder the content
 * root. Extraction skips macOS metadata and entries that would leave the staging folder, including
 * when the DLC root path is relative.
 */
package com.selladex.dlc_manager.client.update;

import com.selladex.dlc_manager.TestGame;
import com.selladex.dlc_manager.core.DlcPathConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DlcUpdatePackageTest {
    @TempDir
    Path dir;

    @Test
    void importPutsStagedFilesIntoTheDlcAndRecordsTheNewVersion() throws Exception {
        TestGame.start(dir);
        Path dlc = DlcPathConfig.getDlcRoot();
        Files.createDirectories(dlc.resolve("maps"));
        Files.writeString(dlc.resolve("maps/level.txt"), "old");
        Path zip = UpdateTestFiles.zip(dir.resolve("pack.zip"),
                "update.json5", "{ Base_New: '1.1.0', DLC_NEW: '2.0.0' }",
                "maps/level.txt", "new",
                "tacz/guns/a.json", "{}");

        assertTrue(DlcUpdateService.importUpdatePackage(zip));
        assertEquals("new", Files.readString(dlc.resolve("maps/level.txt")));
        assertTrue(Files.exists(dlc.resolve("tacz/guns/a.json")));
        // The manifest is read but not copied into the DLC root.
        assertFalse(Files.exists(dlc.resolve("update.json5")));
        DlcUpdateVersion version = DlcUpdateVersion.load(dlc);
        assertEquals("1.1.0+2.0.0", version.getBase() + "+" + version.getDlc());
        // update_tmp may remain, but no regular file is left staged in it.
        try (Stream<Path> staged = Files.walk(dlc.resolve("update_tmp"))) {
            assertTrue(staged.noneMatch(Files::isRegularFile));
        }

        Path broken = UpdateTestFiles.zip(dir.resolve("broken.zip"),
                "update.json5", "{ dlc_new: ",
                "maps/level.txt", "broken");
        assertFalse(DlcUpdateService.importUpdatePackage(broken));
        assertEquals("new", Files.readString(dlc.resolve("maps/level.txt")));
    }

    @Test
    void manifestInNestedFolderMakesThatFolderTheContent() throws Exception {
        TestGame.start(dir);
        // The manifest is named update.json, and one entry uses backslashes, which must count as
        // folder separators.
        Path zip = UpdateTestFiles.zip(dir.resolve("nested.zip"),
                "Pack v2/update.json", "{\"dlc_new\": \"3.0.0\"}",
                "Pack v2/maps/a.txt", "a",
                "Pack v2\\maps\\b.txt", "b");

        assertTrue(DlcUpdateService.importUpdatePackage(zip));
        Path dlc = DlcPathConfig.getDlcRoot();
        assertTrue(Files.exists(dlc.resolve("maps/a.txt")));
        assertEquals("b", Files.readString(dlc.resolve("maps/b.txt")));
        // The "Pack v2" prefix is removed, so its contents land directly under the DLC root.
        assertFalse(Files.exists(dlc.resolve("Pack v2")));
        DlcUpdateVersion version = DlcUpdateVersion.load(dlc);
        // Only dlc_new is given; the base is expected to read 1.0.0.
        assertEquals("1.0.0+3.0.0", version.getBase() + "+" + version.getDlc());
    }

    @Test
    void extractLeavesOutArchiveMetadataAndPathsLeavingStaging() throws Exception {
        TestGame.start(dir);
        // Covers __MACOSX entries, "._" files, .DS_Store at the root and in subfolders, and a
        // "../" entry; only update.json5 and maps/a.txt may be staged.
        Path zip = UpdateTestFiles.zip(dir.resolve("odd.zip"),
                "update.json5", "{}",
                "__MACOSX/maps/._a.txt", "m",
                "._b.txt", "m",
                ".DS_Store", "m",
                "maps/.DS_Store", "m",
                "../escaped.txt", "x",
                "maps/a.txt", "a");
        DlcUpdatePackage pkg = DlcUpdatePackage.fromZip(zip);
        Path staging = pkg.extractTo(DlcPathConfig.getDlcRoot());

        try (Stream<Path> files = Files.walk(staging)) {
            List<String> names = files.filter(Files::isRegularFile)
                    .map(file -> staging.relativize(file).toString().replace('\\', '/')).sorted().toList();
            assertEquals(List.of("maps/a.txt", "update.json5"), names);
        }
        // The "../" entry must not be written next to the staging folder.
        assertFalse(Files.exists(staging.getParent().resolve("escaped.txt")));
        pkg.cleanupStaging();
        // cleanupStaging removes the whole staging folder, not just its files.
        assertFalse(Files.exists(staging));

        // A relative DLC root with a "." segment stages the same files.
        Path relative = Path.of(".").resolve(Path.of("").toAbsolutePath().relativize(DlcPathConfig.getDlcRoot()));
        DlcUpdatePackage again = DlcUpdatePackage.fromZip(zip);
        assertTrue(Files.exists(again.extractTo(relative).resolve("maps/a.txt")));
        again.cleanupStaging();
    }
}
