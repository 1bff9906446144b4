/*
 * Tests the server-side package path. ReleasesStub serves an asset file over HTTP, and
 * DlcServerStub accepts uploads guarded by the password "secret" and saves them to game/server.
 * Both stubs take a free port in startServers() and stop after each test. entry() builds a server
 * entry pointing at the DLC stub with a chosen password.
 */
package com.selladex.dlc_manager.client.server;

import com.selladex.dlc_manager.TestGame;
import com.selladex.dlc_manager.client.update.DlcPackReleaseUpdateService;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.DlcServerStub;
import stubs.ReleasesStub;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DlcServerConnectionTest {
    private static final String ASSET = "Server_1.0.0+1.1.0.zip";

    @TempDir
    Path game;
    private HttpServer assets;
    private HttpServer dlcServer;
    private String assetUrl;
    private byte[] asset;

    @BeforeEach
    void startServers() throws IOException {
        TestGame.start(game);
        // The package is plain bytes, compared byte for byte after the transfer.
        asset = "a release package".getBytes();
        Files.createDirectories(game.resolve("assets"));
        Files.write(game.resolve("assets").resolve(ASSET), asset);
        assets = ReleasesStub.start(0, game.resolve("assets"));
        // %2B is the encoded '+' in the asset name.
        assetUrl = "http://127.0.0.1:" + assets.getAddress().getPort() + "/files/Server_1.0.0%2B1.1.0.zip";
        dlcServer = DlcServerStub.start(0, "secret", game.resolve("server"));
    }

    @AfterEach
    void stopServers() {
        assets.stop(0);
        dlcServer.stop(0);
    }

    /** An entry as servers.json5 gives it. */
    private DlcServerEntry entry(String password) {
        // Parsed from JSON text, as the entries file would be, rather than built through a
        // constructor.
        return new Gson().fromJson("{name: 'test', host: '127.0.0.1', port: " + dlcServer.getAddress().getPort()
                + ", password: '" + password + "'}", DlcServerEntry.class);
    }

    @Test
    void serverDownloadLeavesThePackageInTheServerFolder() throws IOException {
        DlcPackReleaseUpdateService.ReleaseStep step = new DlcPackReleaseUpdateService.ReleaseStep();
        step.assetName = ASSET;
        step.assetUrl = assetUrl;
        DlcPackReleaseUpdateService.CheckResult result = new DlcPackReleaseUpdateService.CheckResult();
        result.steps = List.of(step);

        DlcPackReleaseUpdateService.DownloadResult out =
                DlcPackReleaseUpdateService.downloadServerPackages(result, entry("secret"), 5000, null, null);

        // out.message is printed if the download reports failure.
        assertTrue(out.success, out.message);
        assertArrayEquals(asset, Files.readAllBytes(game.resolve("server").resolve(ASSET)));
    }

    @Test
    void refusedPasswordGivesFalse() throws IOException {
        // A wrong password must give false and leave no package in the server folder.
        assertFalse(DlcServerConnection.importUpdatePackageFromUrl(entry("wrong"), 5000, assetUrl, ASSET));
        assertFalse(Files.exists(game.resolve("server").resolve(ASSET)));
    }
}
