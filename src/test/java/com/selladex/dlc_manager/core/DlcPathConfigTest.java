/*
 * Checks how DlcPathConfig turns raw settings into paths, button positions and config JSON, and
 * how it falls back on bad values. Each test starts a test game in its own temporary folder, so
 * the relative paths it expects resolve under that folder. The tests cover comma lists of roots,
 * the placement of the title button for each anchor, building and applying the server config JSON,
 * and saving and reloading settings.
 */
package com.selladex.dlc_manager.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selladex.dlc_manager.TestGame;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class DlcPathConfigTest {
    @Test
    void commaListsOfRootsAndTaczFoldersUnderEachDlcRoot(@TempDir Path dir) throws Exception {
        TestGame.start(dir);
        Path absolute = dir.resolve("elsewhere").toAbsolutePath();
        // Entries are expected to be trimmed and empty ones dropped. A relative entry is resolved
        // against the game folder and normalised, so "extra/../more" becomes dir/more, while an
        // absolute entry stays as given.
        DlcPathConfig.setDlcRoot(" DLC , extra/../more,," + absolute);
        assertEquals(List.of(dir.resolve("DLC"), dir.resolve("more"), absolute), DlcPathConfig.getDlcRoots());

        // A folder found under no root is placed under the first one.
        DlcPathConfig.setTaczRoot("tacz");
        assertEquals(List.of(dir.resolve("DLC/tacz")), DlcPathConfig.getTaczDlcRoots());
        Files.createDirectories(dir.resolve("more/tacz"));
        // Once a root holds the folder, only existing folders are listed, so DLC/tacz disappears
        // from the list.
        assertEquals(List.of(dir.resolve("more/tacz")), DlcPathConfig.getTaczDlcRoots());
        Files.createDirectories(dir.resolve("DLC/tacz"));
        // With both folders present, both are listed in the order of their roots.
        assertEquals(List.of(dir.resolve("DLC/tacz"), dir.resolve("more/tacz")), DlcPathConfig.getTaczDlcRoots());

        // A list with no usable entry falls back to the default "DLC", yet the raw text is still
        // saved exactly as typed.
        DlcPathConfig.setDlcRoot(" , ");
        assertEquals(List.of(dir.resolve("DLC")), DlcPathConfig.getDlcRoots());
        assertEquals(" , ", Json5Util.readObject(saveAndReturnFile(dir)).getAsJsonObject("paths").get("dlcRoot").getAsString());
    }

    @Test
    void titleButtonAnchorsAndOffsets(@TempDir Path dir) {
        TestGame.start(dir);
        DlcPathConfig.setTitleOffsetX(3);
        DlcPathConfig.setTitleOffsetY(-2);
        // The first four arguments are screen 854x480 and button 100x20. Here the default position
        // 10,20 plus the offset 3,-2 gives 13,18.
        assertArrayEquals(new int[] {13, 18}, DlcPathConfig.computeTitleButtonPosition(854, 480, 100, 20, 10, 20));
        DlcPathConfig.setTitleAnchor("Top Right");
        // Anchor names are matched loosely ("Top Right", "bottom-left"). For top right, x = 854 -
        // 100 + 3 = 757 and y = 0 - 2.
        assertArrayEquals(new int[] {757, -2}, DlcPathConfig.computeTitleButtonPosition(854, 480, 100, 20, 10, 20));
        DlcPathConfig.setTitleAnchor("center");
        // Centre: x = (854 - 100) / 2 + 3 = 380 and y = (480 - 20) / 2 - 2 = 228.
        assertArrayEquals(new int[] {380, 228}, DlcPathConfig.computeTitleButtonPosition(854, 480, 100, 20, 10, 20));
        DlcPathConfig.setTitleAnchor("bottom-left");
        // Bottom left: y = 480 - 20 - 2 = 458.
        assertArrayEquals(new int[] {3, 458}, DlcPathConfig.computeTitleButtonPosition(854, 480, 100, 20, 10, 20));
        DlcPathConfig.setTitleAnchor("nowhere");
        // An unknown anchor falls back to the default position from the last two arguments.
        assertArrayEquals(new int[] {13, 18}, DlcPathConfig.computeTitleButtonPosition(854, 480, 100, 20, 10, 20));
    }

    @Test
    void serverConfigJsonIsBuiltAndApplied(@TempDir Path dir) {
        TestGame.start(dir);
        JsonObject built = DlcPathConfig.buildServerConfigJson();
        // The defaults: port 29690, no rconPort and no titleAnchor in the built JSON.
        assertEquals(29690, built.getAsJsonObject("server").get("serverPort").getAsInt());
        assertFalse(built.getAsJsonObject("server").has("rconPort"));
        assertFalse(built.getAsJsonObject("ui").has("titleAnchor"));
        assertEquals("DLC", built.getAsJsonObject("paths").get("dlcRoot").getAsString());

        DlcPathConfig.setDatapackRoot("kept");
        // The section name "Server" is matched regardless of case, since serverPassword inside it
        // is applied. ServerPort 70000 leaves the port at 29690, a retry count of 0 becomes 1, and
        // the non-numeric segment count keeps its default. datapackRoot is absent here, so it
        // keeps its value, and the rconPort read in becomes part of later builds.
        DlcPathConfig.applyServerConfigJson(JsonParser.parseString(
                "{\"Server\": {\"ServerPort\": 70000, \"serverPassword\": \"pw\", \"rconPort\": 25580},"
                + " \"downloads\": {\"maxRetryCount\": 0, \"maxSegmentsPerFile\": \"x\"}, \"paths\": {\"dlcRoot\": \"Srv\"}}")
                .getAsJsonObject());
        assertEquals(29690, DlcPathConfig.getServerPort());
        assertEquals("pw", DlcPathConfig.getServerPassword());
        assertEquals(1, DlcPathConfig.getMaxRetryCount());
        assertEquals(DlcPathConfig.DEFAULT_MAX_SEGMENTS_PER_FILE, DlcPathConfig.getMaxSegmentsPerFile());
        assertEquals("Srv", DlcPathConfig.getDlcRootRaw());
        assertEquals("kept", DlcPathConfig.getDatapackRootRaw());
        assertEquals(25580, DlcPathConfig.buildServerConfigJson().getAsJsonObject("server").get("rconPort").getAsInt());
    }

    @Test
    void savedSettingsLoadBackAndBadValuesFallBack(@TempDir Path dir) throws Exception {
        TestGame.start(dir);
        DlcPathConfig.setModpackUrl("https://example.invalid/pack");
        DlcPathConfig.setMinSegmentBytes(20L * 1024 * 1024 + 1);
        DlcPathConfig.setConnectTimeoutMs(1500);
        Path file = saveAndReturnFile(dir);
        DlcPathConfig.setModpackUrl("changed");
        DlcPathConfig.load();
        assertEquals("https://example.invalid/pack", DlcPathConfig.getModpackUrl());
        // 20 MiB + 1 byte is rounded up to whole megabytes, giving 21 MiB, and a timeout of 1500
        // ms comes back as 2000.
        assertEquals(21L * 1024 * 1024, DlcPathConfig.getMinSegmentBytes());
        assertEquals(2000, DlcPathConfig.getConnectTimeoutMs());

        // With the file rewritten, width -5 is raised to 0 and 'no' reads as false. 'abc' gives
        // the 20 MiB default, and the now-missing modpackUrl becomes "" rather than keeping the
        // earlier value.
        Files.writeString(file, "{ ui: { titleWidth: -5, isPresetFuncOn: 'no' }, downloads: { minSegmentMB: 'abc' } }");
        DlcPathConfig.load();
        assertEquals(0, DlcPathConfig.getTitleWidth());
        assertFalse(DlcPathConfig.isPresetFuncOn());
        assertEquals(20L * 1024 * 1024, DlcPathConfig.getMinSegmentBytes());
        assertEquals("", DlcPathConfig.getModpackUrl());
    }

    /**
     * Saves the current settings and gives the path save writes to under the game folder.
     */
    private static Path saveAndReturnFile(Path dir) {
        DlcPathConfig.save();
        return dir.resolve("config/dlc_manager/config.json5");
    }
}
