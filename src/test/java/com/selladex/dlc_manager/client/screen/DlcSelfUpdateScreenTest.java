/*
 * Runs the self-update screen against a local release stub. Two chained release packages are
 * served, and the system property points API calls at the stub. The test opens the screen from the
 * config screen, waits for the check, then downloads both steps and checks the DLC files and
 * recorded version. Back returns to the config screen, and a second check reports the version as
 * up to date. A second test shows how an invalid repository URL is reported. waitFor() bridges the
 * background work by ticking the game until the expected text appears.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.TestGame;
import com.selladex.dlc_manager.client.update.DlcUpdateVersion;
import com.selladex.dlc_manager.client.update.UpdateTestFiles;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.gui.screens.Screen;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.ReleasesStub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

class DlcSelfUpdateScreenTest {
    @TempDir
    Path dir;
    private HttpServer releases;

    /**
     * releases stays null in the test that starts no stub, hence the check; stop(0) closes it
     * without delay.
     */
    @AfterEach
    void stopReleases() {
        if (releases != null) {
            releases.stop(0);
        }
    }

    @Test
    void checkUpdateDownloadsAndImportsBothSteps() throws Exception {
        TestGame.start(dir);
        Path folder = dir.resolve("releases");
        UpdateTestFiles.step(folder, "1.0.0", "1.1.0");
        UpdateTestFiles.step(folder, "2.0.0", "1.0.0");
        // Tags read "from/to" as base+dlc, newest first, so the chain runs 1.0.0+1.0.0 →
        // 1.0.0+1.1.0 → 2.0.0+1.0.0.
        Files.writeString(folder.resolve("releases.json"), "["
                + "{tag_name: '1.0.0+1.1.0/2.0.0+1.0.0', body: 'Second notes', assets: ['Universal_2.0.0+1.0.0.zip']},"
                + "{tag_name: '1.0.0+1.0.0/1.0.0+1.1.0', body: 'First notes', assets: ['Universal_1.0.0+1.1.0.zip']}]");
        releases = ReleasesStub.start(0, folder);
        System.setProperty("dlc_manager.githubApiUrl", "http://127.0.0.1:" + releases.getAddress().getPort());
        DlcPathConfig.setUpdateGithubRepoUrl("https://github.com/example/pack");

        Screen config = TestGame.open(new DlcConfigScreen(null));
        TestGame.click("Check update");
        assertInstanceOf(DlcSelfUpdateScreen.class, TestGame.current());
        // The header shows the chain's start and end, and both releases' notes appear together.
        waitFor("1.0.0+1.0.0 -> 2.0.0+1.0.0");
        assertTrue(shown().contains("First notes") && shown().contains("Second notes"), shown());
        TestGame.click("Download");
        waitFor("now stands at 2.0.0+1.0.0");

        Path dlc = DlcPathConfig.getDlcRoot();
        // level.txt must hold the last step's value while the first step's file remains, so both
        // packages were imported in order.
        assertEquals("2.0.0+1.0.0", Files.readString(dlc.resolve("maps/level.txt")));
        assertTrue(Files.exists(dlc.resolve("maps/1.0.0+1.1.0.txt")));
        assertTrue(Files.exists(dlc.resolve("info/version.json5")));
        DlcUpdateVersion version = DlcUpdateVersion.load(dlc);
        assertEquals("2.0.0+1.0.0", version.getBase() + "+" + version.getDlc());

        TestGame.click("Back");
        assertSame(config, TestGame.current());
        TestGame.click("Check update");
        // After import the recorded version equals the target, so the same check finds nothing
        // newer.
        waitFor("up to date: 2.0.0+1.0.0");
    }

    @Test
    void invalidRepositoryUrlIsShownAsTheError() throws Exception {
        TestGame.start(dir);
        DlcPathConfig.setUpdateGithubRepoUrl("https://example.org/not-a-repository");
        // The check fails on the URL itself and shows the error code; no stub is started.
        TestGame.open(new DlcSelfUpdateScreen(null, null));
        waitFor("Update check failed: invalid_repo_url");
    }

    private static String shown() {
        return String.join("\n", TestGame.texts());
    }

    // Check and download run in the background and hand back through Minecraft.execute.
    private static void waitFor(String expected) throws InterruptedException {
        // Up to 300 × 50 ms = 15 s; ticking first lets queued results change the screen before
        // each read.
        for (int i = 0; i < 300; i++) {
            TestGame.tick();
            if (shown().contains(expected)) {
                return;
            }
            Thread.sleep(50);
        }
        fail("'" + expected + "' never shown in " + TestGame.texts());
    }
}
