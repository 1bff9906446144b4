/*
 * Tests the mod's startup: they point the game paths at a temporary folder, pick the side through
 * the static FMLEnvironment.dist, construct DlcManagerMod, and then check the config files it
 * leaves and the values DlcPathConfig reports. The paths and the side must be set before the
 * constructor runs. The side is shared static state, so the server test puts it back to CLIENT in
 * a finally block for the tests that follow.
 */
package com.selladex.dlc_manager;

import com.google.gson.JsonObject;
import com.selladex.dlc_manager.client.screen.DlcConfigScreen;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.Json5Util;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class DlcManagerModTest {
    @Test
    void clientStartWritesDefaultsAndRegistersTheConfigScreen(@TempDir Path dir) {
        FMLPaths.loadAbsolutePaths(dir);
        FMLEnvironment.dist = Dist.CLIENT;
        // The instance is never used; the constructor's effects are checked through the config
        // file and the registered extension point.
        new DlcManagerMod();

        JsonObject root = Json5Util.readObject(dir.resolve("config/dlc_manager/config.json5"));
        assertEquals("DLC", root.getAsJsonObject("paths").get("dlcRoot").getAsString());
        assertEquals("auto", root.getAsJsonObject("ui").get("titleAnchor").getAsString());
        assertEquals(5, root.getAsJsonObject("downloads").get("maxRetryCount").getAsInt());

        // orElseThrow fails the test when no config screen factory was registered during
        // construction.
        ConfigScreenHandler.ConfigScreenFactory factory = ModLoadingContext.get()
                .getExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class).orElseThrow();
        Screen parent = new Screen(Component.m_237113_("Mods")) {
        };
        // TestGame.open sets the screen and returns the game's current one, so the assertion sees
        // what the game actually shows.
        Screen screen = TestGame.open(factory.screenFunction().apply(Minecraft.m_91087_(), parent));
        assertInstanceOf(DlcConfigScreen.class, screen);
        // The message lists every drawn text, so a failure shows what was on screen instead.
        assertTrue(TestGame.texts().contains("DLC folders"), TestGame.texts().toString());
    }

    @Test
    void clientStartMigratesTheLegacyJsonFirst(@TempDir Path dir) throws Exception {
        Path configDir = Files.createDirectories(dir.resolve("config/dlc_manager"));
        // The legacy file is strict JSON and sets only two keys, so the asserted values must come
        // from it and not from defaults.
        Files.writeString(configDir.resolve("config.json"), "{\"paths\": {\"dlcRoot\": \"Extra\"}, \"ui\": {\"titleAnchor\": \"top\"}}");
        FMLPaths.loadAbsolutePaths(dir);
        FMLEnvironment.dist = Dist.CLIENT;
        new DlcManagerMod();

        // Migration replaces config.json with config.json5 rather than keeping both.
        assertFalse(Files.exists(configDir.resolve("config.json")));
        assertEquals("Extra", Json5Util.readObject(configDir.resolve("config.json5"))
                .getAsJsonObject("paths").get("dlcRoot").getAsString());
        // Checks that the migrated values are also loaded into DlcPathConfig, not only written.
        assertEquals("Extra", DlcPathConfig.getDlcRootRaw());
        assertEquals("top", DlcPathConfig.getTitleAnchor());
    }

    @Test
    void dedicatedServerStartWritesAndReadsTheServerConfig(@TempDir Path dir) throws Exception {
        FMLPaths.loadAbsolutePaths(dir);
        FMLEnvironment.dist = Dist.DEDICATED_SERVER;
        try {
            new DlcManagerMod();
            Path file = dir.resolve("config/dlc_manager/config-server.json5");
            JsonObject server = Json5Util.readObject(file).getAsJsonObject("server");
            assertEquals(29690, server.get("serverPort").getAsInt());
            // The server file is written without an rconHost key.
            assertFalse(server.has("rconHost"));
            // A dedicated server writes only config-server.json5, never the client's config.json5.
            assertFalse(Files.exists(dir.resolve("config/dlc_manager/config.json5")));

            // JSON5 that only a lenient reader accepts: unquoted keys, single quotes, a trailing
            // comma and a line comment.
            Files.writeString(file, "{ server: { serverPort: 30000, serverPassword: 'pw', }, // edited by hand\n"
                    + " paths: { dlcRoot: 'ServerDLC' } }");
            // A second construction reloads the hand-edited file.
            new DlcManagerMod();
            assertEquals(30000, DlcPathConfig.getServerPort());
            assertEquals("pw", DlcPathConfig.getServerPassword());
            // A relative dlcRoot resolves against the game folder, so "ServerDLC" becomes
            // dir/ServerDLC.
            assertEquals(dir.resolve("ServerDLC"), DlcPathConfig.getDlcRoot());
        } finally {
            FMLEnvironment.dist = Dist.CLIENT;
        }
    }
}
