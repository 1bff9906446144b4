/*
 * Checks that ensureTooltipFile creates a missing info file and rewrites an existing one with its
 * keys in a fixed order, and that loadTooltips then reads both files into TooltipData.
 */
package com.selladex.dlc_manager.core;

import com.selladex.dlc_manager.TestGame;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class DlcTooltipLoaderTest {
    @TempDir
    Path game;

    @Test
    void infoFilesCreatedRewrittenInKeyOrderAndRead() throws Exception {
        TestGame.start(game);
        Path dlcRoot = DlcPathConfig.getDlcRoots().get(0);
        Path info = Files.createDirectories(dlcRoot.resolve("info"));
        // Holds an unknown key, the legacy isShownInList flag, dependencies as one comma string
        // and a type that differs from the one passed below.
        Files.writeString(info.resolve("beta.json5"), """
                {"custom": 1, "tip": {"en_us": "hi"}, "dlc_name": "beta", "isShownInList": false,
                 "dependencies": "alpha, gamma", "type": "resourcepack"}""");
        DlcTooltipLoader loader = new DlcTooltipLoader();
        // No alpha file exists yet, so this creates one holding every fixed key in order.
        loader.ensureTooltipFile(info, "alpha", DlcType.MOD, false);
        // The existing file keeps its own "resourcepack" type despite the MOD argument.
        loader.ensureTooltipFile(info, "beta", DlcType.MOD, false);

        List<String> order = List.of("dlc_name", "dlc_identifier", "DisplayName", "type", "isInList", "isHidden",
                "AllowEnableByAll", "dependencies", "conflicts", "alarm", "tip");
        // Gson's JsonObject keeps keys in the order they were read, so keySet shows the key order
        // of the file.
        assertEquals(order, List.copyOf(read(info.resolve("alpha.json5")).keySet()));
        JsonObject beta = read(info.resolve("beta.json5"));
        // The unknown key is kept after the fixed ones; the legacy flag is folded into isInList.
        assertEquals(order, List.copyOf(beta.keySet()).subList(0, order.size()));
        assertEquals(1, beta.get("custom").getAsInt());
        assertFalse(beta.has("isShownInList"));
        assertEquals("resourcepack", beta.get("type").getAsString());

        Map<String, DlcTooltipLoader.TooltipData> data = loader.loadTooltips(dlcRoot);
        assertEquals(DlcType.MOD, data.get("alpha").getType());
        DlcTooltipLoader.TooltipData b = data.get("beta");
        assertEquals(DlcType.RESOURCE_PACK, b.getType());
        assertFalse(b.isInList());
        // The comma string is expected to be split and trimmed.
        assertEquals(List.of("alpha", "gamma"), b.getDependencies());
        assertEquals(Map.of("en_us", "hi"), b.getTips());
    }

    private static JsonObject read(Path path) throws Exception {
        return JsonParser.parseString(Files.readString(path)).getAsJsonObject();
    }
}
