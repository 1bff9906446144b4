/*
 * Tests the release update service. One test builds release zips and a releases.json for
 * ReleasesStub, points the API property at it, and checks how tags chain into steps and which
 * asset each step picks. The other checks that skipping an update prompt is kept per side and per
 * current version.
 */
package com.selladex.dlc_manager.client.update;

import com.selladex.dlc_manager.TestGame;
import com.selladex.dlc_manager.client.update.DlcPackReleaseUpdateService.CheckResult;
import com.selladex.dlc_manager.client.update.DlcPackReleaseUpdateService.ReleaseStep;
import com.selladex.dlc_manager.client.update.DlcPackReleaseUpdateService.Side;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.ReleasesStub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DlcPackReleaseUpdateServiceTest {
    @TempDir
    Path dir;

    @Test
    void checkChainsTagsSkipsUnparsableOnesAndPrefersUniversalAssets() throws Exception {
        TestGame.start(dir);
        Path folder = dir.resolve("releases");
        // Each asset is a zip holding only an empty update.json5, which is enough for the check to
        // accept it.
        for (String asset : List.of("Client_1.0.0+1.1.0.zip", "Universal_1.0.0+1.1.0.zip",
                "Client_1.0.0+1.2.0.zip", "Universal_9.0.0+1.0.0.zip")) {
            UpdateTestFiles.zip(folder.resolve(asset), "update.json5", "{}");
        }
        // The middle tag lacks the new dlc version; read loosely it would jump straight to 9.0.0.
        Files.writeString(folder.resolve("releases.json"), "["
                + "{tag_name: '1.0.0+1.1.0/1.0.0+1.2.0', assets: ['Client_1.0.0+1.2.0.zip']},"
                + "{tag_name: '1.0.0+1.0.0/9.0.0', assets: ['Universal_9.0.0+1.0.0.zip']},"
                + "{tag_name: '1.0.0+1.0.0/1.0.0+1.1.0', assets: ['Client_1.0.0+1.1.0.zip', 'Universal_1.0.0+1.1.0.zip']}]");
        HttpServer server = ReleasesStub.start(0, folder);
        try {
            System.setProperty("dlc_manager.githubApiUrl", "http://127.0.0.1:" + server.getAddress().getPort());
            // The repository URL ends in ".git", and the current version is 1.0.0+1.0.0 on the
            // client side.
            CheckResult result = DlcPackReleaseUpdateService.checkForUpdates("", "https://github.com/example/pack.git",
                    "1.0.0", "1.0.0", Side.CLIENT);
            assertNull(result.error);
            // The first step picks Universal over Client when both exist; the second has only a
            // Client asset. The tag "1.0.0+1.0.0/9.0.0" is skipped, so the chain ends at
            // 1.0.0+1.2.0.
            assertEquals(List.of("Universal_1.0.0+1.1.0.zip", "Client_1.0.0+1.2.0.zip"),
                    result.steps.stream().map(step -> step.assetName).toList());
            assertEquals("1.0.0+1.2.0", result.targetBase + "+" + result.targetDlc);
            assertTrue(result.canDownload());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void skippedUpdateStaysSkippedUntilTheVersionMoves() {
        TestGame.start(dir);
        CheckResult result = result("1.0.0");
        // The skip is recorded for the client side only, and a result starting from dlc 1.1.0 is
        // not covered by it.
        DlcPackReleaseUpdateService.skipPromptForUpdate(result, Side.CLIENT);
        assertTrue(DlcPackReleaseUpdateService.isPromptSkippedForUpdate(result, Side.CLIENT));
        assertFalse(DlcPackReleaseUpdateService.isPromptSkippedForUpdate(result, Side.SERVER));
        assertFalse(DlcPackReleaseUpdateService.isPromptSkippedForUpdate(result("1.1.0"), Side.CLIENT));
    }

    private static CheckResult result(String currentDlc) {
        CheckResult result = new CheckResult();
        result.repoUrl = "https://github.com/example/pack";
        result.currentBase = "1.0.0";
        result.currentDlc = currentDlc;
        result.targetBase = "1.0.0";
        result.targetDlc = "1.2.0";
        // One empty step is enough to make the result an available update.
        result.steps = List.of(new ReleaseStep());
        return result;
    }
}
