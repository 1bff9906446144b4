/*
 * Tests loading remote DLC entries from JSON5 files under the first DLC root, and the runtime that
 * writes info files, records downloaded file names and collects missing entries. Each test calls
 * start() to launch a test game in a fresh temporary folder and take its first DLC root. It then
 * creates files with write(), runs the loader or runtime, and checks both the returned entries and
 * the files on disk. The helpers share the dlc field, so start() must come before write().
 */
package com.selladex.dlc_manager.client.remote;

import com.selladex.dlc_manager.TestGame;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DlcRemoteTest {
    @TempDir
    Path game;

    /**
     * Set by start() and null before it, so calling write() first would throw a
     * NullPointerException.
     */
    private Path dlc;

    private Path start() {
        TestGame.start(game);
        // get(0) throws if the test game sets up no DLC root, so every test here depends on at
        // least one.
        dlc = DlcPathConfig.getDlcRoots().get(0);
        return dlc;
    }

    @Test
    void nestedDependenciesLinkedThenInfoFileAndFileNameWritten() throws Exception {
        start();
        // main names one dependency by identifier ("base", defined in a subfolder file) and
        // declares one inline ("lib"). Its URL mixes %20, '+', a query and a fragment to exercise
        // how the target file name is derived.
        write("remote/main.json5", """
                {"directUrl": "https://files.example/x/Main%20Mod+1.jar?dl=1#top", "dlc_identifier": "main",
                 "DisplayName": {"zh_cn": "主"}, "dependencies": ["base",
                 {"directUrl": "https://files.example/lib.jar", "dlc_identifier": "lib"}]}""");
        write("remote/packs/base.json5", "{\"modrinth_projectid\": \"abc\", \"dlc_identifier\": \"base\"}");

        List<DlcRemoteEntry> entries = DlcRemoteLoader.load(dlc);
        assertEquals(2, entries.size());
        DlcRemoteEntry main = entries.stream().filter(e -> "main".equals(e.getDlcIdentifier())).findFirst().orElseThrow();
        // The two orders differ: remote dependencies list the inline lib before the named base,
        // while resolved names keep the file's order, base then lib.
        assertEquals(List.of("lib", "base"), ids(main.getRemoteDependencies()));
        assertEquals(List.of("base", "lib"), main.getResolvedDependencyNames());
        // The name comes from the URL path: %20 decodes to a space, '+' stays as it is, and
        // "?dl=1#top" is dropped, giving "Main Mod+1.jar".
        assertEquals(dlc.resolve("Main Mod+1.jar"), main.getTargetPath());
        assertEquals(dlc.resolve("lib.jar"), main.getRemoteDependencies().get(0).getTargetPath());

        DlcRemoteRuntime.writeInfoFile(dlc, main, "Main Mod+1.jar");
        JsonObject info = read(dlc.resolve("info/Main Mod+1.jar.json5"));
        // Dependencies are stored joined by commas, and DisplayName gains an en_us value taken
        // from the file name alongside the given zh_cn.
        assertEquals("base,lib", info.get("dependencies").getAsString());
        assertEquals("main", info.get("dlc_identifier").getAsString());
        assertEquals("{\"en_us\":\"Main Mod+1.jar\",\"zh_cn\":\"主\"}", info.get("DisplayName").toString());

        // "?dl=1" is stripped before the name is saved as file_name in main's own remote JSON5 and
        // used as its new target path.
        DlcRemoteRuntime.updateFileNameKey(main, "main-1.2.jar?dl=1");
        assertEquals("main-1.2.jar", read(dlc.resolve("remote/main.json5")).get("file_name").getAsString());
        assertEquals(dlc.resolve("main-1.2.jar"), main.getTargetPath());
    }

    @Test
    void legacyRemoteMovedAndRedirectsKeptApart() throws Exception {
        start();
        // A legacy .json under info/remote is expected to be moved to remote/ as .json5, with the
        // identifier "old" falling back to the file name.
        write("info/remote/packs/old.json", "{\"directUrl\": \"https://files.example/old.jar\"}");
        write("remote/redirect/mirror.json5", "{\"RedirectUrl\": \"https://mirror.example\", \"DisplayName\": {\"en_us\": \"Mirror\"}}");

        List<DlcRemoteEntry> entries = DlcRemoteLoader.load(dlc);
        assertEquals(List.of("old"), entries.stream().map(DlcRemoteEntry::getDlcIdentifier).toList());
        assertFalse(Files.exists(dlc.resolve("info/remote")));
        assertTrue(Files.exists(dlc.resolve("remote/packs/old.json5")));
        // The subfolder carries over, so remote/packs/old.json5 downloads to packs/old.jar under
        // the DLC root.
        assertEquals(dlc.resolve("packs/old.jar"), entries.get(0).getTargetPath());

        // Files under remote/redirect are read by this loader and are left out of the remote
        // entries above.
        List<DlcRedirectEntry> redirects = DlcRedirectLoader.load(dlc);
        assertEquals(1, redirects.size());
        assertEquals(Map.of("en_us", "Mirror"), redirects.get(0).getDisplayNames());
    }

    @Test
    void relativeRootKeepsRedirectsApartAndUnreadableFoldersAreSkipped() throws Exception {
        start();
        write("remote/a.json5", "{\"directUrl\": \"https://files.example/a.jar\"}");
        write("remote/redirect/mirror.json5", "{\"RedirectUrl\": \"https://mirror.example\"}");
        // A game folder given as "." makes the DLC root relative, with a "." segment.
        Path relative = Path.of(".").resolve(Path.of("").toAbsolutePath().relativize(dlc));
        // The loader must still recognise remote/redirect when the root path is relative and
        // contains ".", so only "a" is returned.
        assertEquals(List.of("a"), ids(DlcRemoteLoader.load(relative)));

        // Neither loader may throw when a folder cannot be read; the remote tree, the unreadable
        // folder included, is removed in finally.
        TestGame.addUnreadableFolder(dlc.resolve("remote/redirect"));
        try {
            assertDoesNotThrow(() -> DlcRemoteLoader.load(dlc));
            assertDoesNotThrow(() -> DlcRedirectLoader.load(dlc));
        } finally {
            TestGame.removeTree(dlc.resolve("remote"));
        }
    }

    @Test
    void missingCollectedOncePerSessionAndNotWhilePartMarkerIsThere() throws Exception {
        start();
        write("remote/a.json5", "{\"directUrl\": \"https://files.example/a.jar\"}");
        // b opts out with isInList false, c already has its jar on disk, and the .part marker
        // holds back the manager prompt.
        write("remote/b.json5", "{\"directUrl\": \"https://files.example/b.jar\", \"isInList\": false}");
        write("remote/c.json5", "{\"directUrl\": \"https://files.example/c.jar\"}");
        write("c.jar", "present");
        write("remote/.part", "");

        // Only a is missing: b is excluded by its list flag and c by its existing file.
        assertEquals(List.of("a"), ids(DlcRemoteRuntime.collectMissing()));
        // While remote/.part exists the poll returns empty, and the missing list is still handed
        // over once the marker is gone.
        assertTrue(DlcRemoteRuntime.pollMissingForManagerPrompt().isEmpty());
        Files.delete(dlc.resolve("remote/.part"));
        assertEquals(List.of("a"), ids(DlcRemoteRuntime.pollMissingForManagerPrompt()));
        // A second poll is empty, so the missing list reaches the prompt only once per session.
        assertTrue(DlcRemoteRuntime.pollMissingForManagerPrompt().isEmpty());
    }

    @Test
    void legacyListFlagSurvivesRecordingTheFileName() throws Exception {
        start();
        // isShownInList is the older key; the loader is expected to read it as the list flag.
        write("remote/old.json5", "{\"directUrl\": \"https://files.example/old.jar\", \"isShownInList\": false}");
        DlcRemoteEntry entry = DlcRemoteLoader.load(dlc).get(0);
        assertFalse(entry.isInList());
        // Writing file_name rewrites the JSON5 file, and reloading it checks that the false flag
        // survived the rewrite.
        DlcRemoteRuntime.updateFileNameKey(entry, "old.jar");
        assertFalse(DlcRemoteLoader.load(dlc).get(0).isInList());
    }

    private void write(String relative, String text) throws Exception {
        Path path = dlc.resolve(relative);
        // Parent folders such as remote/packs are created first, so nested paths can be written
        // directly.
        Files.createDirectories(path.getParent());
        Files.writeString(path, text);
    }

    private static List<String> ids(List<DlcRemoteEntry> entries) {
        return entries.stream().map(DlcRemoteEntry::getDlcIdentifier).toList();
    }

    private static JsonObject read(Path path) throws Exception {
        return JsonParser.parseString(Files.readString(path)).getAsJsonObject();
    }
}
