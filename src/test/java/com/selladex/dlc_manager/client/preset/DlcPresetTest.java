package com.selladex.dlc_manager.client.preset;

import com.selladex.dlc_manager.TestGame;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DlcPresetTest {
    @TempDir
    Path game;

    @Test
    void presetsFromEveryRootSortedByNameWithSubfolderIds() throws Exception {
        TestGame.start(game);
        Path first = game.resolve("DLC");
        Path second = game.resolve("More");
        write(first.resolve("preset/pvp/hard.json5"), "{\"enable\": [\"a\", \" b \"]}");
        write(first.resolve("preset/zeta.json5"), "{}");
        write(second.resolve("preset/Alpha.json5"), "{alarm: true // lenient\n}");
        // Cut off mid-array, so this file cannot be parsed and must not appear in the result.
        write(second.resolve("preset/broken.json5"), "{\"enable\": [");

        List<DlcPresetEntry> entries = DlcPresetLoader.loadAll(List.of(first, second));
        // Names come without extension and are merged across both roots into a single sorted list.
        assertEquals(List.of("Alpha", "hard", "zeta"), entries.stream().map(DlcPresetEntry::getFileName).toList());
        // The id is private, so it is read by reflection; it keeps the subfolder, as in
        // "pvp/hard".
        Field id = DlcPresetEntry.class.getDeclaredField("id");
        id.setAccessible(true);
        assertEquals("pvp/hard", id.get(entries.get(1)));

        Path third = game.resolve("Empty");
        Files.createDirectories(third);
        assertTrue(DlcPresetLoader.loadAll(List.of(third)).isEmpty());
        // Loading a root that has no preset folder creates that folder.
        assertTrue(Files.isDirectory(third.resolve("preset")));
    }

    @Test
    void unreadableFolderDropsOnlyTheRestOfItsRoot() throws Exception {
        TestGame.start(game);
        Path first = game.resolve("DLC");
        Path second = game.resolve("More");
        write(second.resolve("preset/kept.json5"), "{}");
        TestGame.addUnreadableFolder(first.resolve("preset"));
        try {
            List<DlcPresetEntry> entries = DlcPresetLoader.loadAll(List.of(first, second));
            // The unreadable folder in the first root does not stop the second root from loading.
            assertEquals(List.of("kept"), entries.stream().map(DlcPresetEntry::getFileName).toList());
        } finally {
            TestGame.removeTree(first.resolve("preset"));
        }
    }

    @Test
    void statusesSavedWithoutLosingOtherKeys() throws Exception {
        TestGame.start(game);
        Path state = game.resolve("config/dlc_manager/state.json5");
        // " On " is trimmed and read regardless of case as ON; the unrecognized "maybe" is
        // dropped.
        write(state, "{\"window\": {\"w\": 3}, \"presets\": {\"old\": \" On \", \"junk\": \"maybe\"}}");
        assertEquals(Map.of("old", DlcPresetStatus.ON), DlcPresetStateStore.loadPresetStatus());

        Map<String, DlcPresetStatus> statuses = new LinkedHashMap<>();
        statuses.put("pvp/hard", DlcPresetStatus.ON);
        statuses.put("zeta", DlcPresetStatus.OFF);
        DlcPresetStateStore.savePresetStatus(statuses);

        JsonObject saved = JsonParser.parseString(Files.readString(state)).getAsJsonObject();
        assertEquals(3, saved.getAsJsonObject("window").get("w").getAsInt());
        // Statuses are written in lower case and in map order, and the old "presets" entries are
        // replaced.
        assertEquals("{\"pvp/hard\":\"on\",\"zeta\":\"off\"}", saved.get("presets").toString());
        assertEquals(statuses, DlcPresetStateStore.loadPresetStatus());
    }

    private static void write(Path path, String text) throws Exception {
        Files.createDirectories(path.getParent());
        Files.writeString(path, text);
    }
}
