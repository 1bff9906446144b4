package com.selladex.dlc_manager.client.server;

import com.selladex.dlc_manager.TestGame;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DlcServerListTest {
    @TempDir
    Path game;

    @Test
    void entriesAndLastSelectionSavedAndReadBack() throws Exception {
        TestGame.start(game);
        Path file = game.resolve("config/dlc_manager/servers.json5");
        Files.createDirectories(file.getParent());
        Files.writeString(file, """
                {"servers": [{"name": "Home", "host": "127.0.0.1", "port": 29690, "password": "pw"},
                             {"name": "Lan", "host": "localhost", "port": 29691, "password": ""}],
                 "lastSelected": "127.0.0.1:29690"}""");
        DlcServerList.load();
        assertEquals(2, DlcServerList.getEntries().size());
        assertEquals("127.0.0.1:29690", DlcServerList.getLastSelectedKey());

        // Removal is by the "host:port" key, not by name.
        DlcServerList.removeEntry("127.0.0.1:29690");
        DlcServerList.setLastSelectedKey("localhost:29691");
        DlcServerList.save();
        // Clearing the in-memory list makes the following load read the saved file.
        DlcServerList.setEntries(null);
        DlcServerList.load();

        assertEquals(1, DlcServerList.getEntries().size());
        DlcServerEntry lan = DlcServerList.getEntries().get(0);
        assertEquals("localhost", lan.getHost());
        assertEquals(29691, lan.getPort());
        assertEquals("localhost:29691", DlcServerList.getLastSelectedKey());
        // The saved file is expected to be pretty-printed with a space after each colon.
        assertTrue(Files.readString(file).contains("\"name\": \"Lan\""));
    }
}
