/*
 * Opens the config screen the way the mods list does, through the config screen factory registered
 * with ModLoadingContext, and checks its tabs, save, reset, cancel and update-check actions
 * against config/dlc_manager/config.json5. Each test starts a game in a temporary folder and
 * constructs DlcManagerMod so that the factory exists. Assertions read the shown texts, the
 * current screen, the file itself and DlcPathConfig's live values.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.DlcManagerMod;
import com.selladex.dlc_manager.TestGame;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.Json5Util;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.fml.ModLoadingContext;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DlcConfigScreenTest {
    @TempDir
    Path dir;
    private final Screen parent = new Screen(Component.m_237113_("Mods")) {
    };
    private Path file;

    @BeforeEach
    void startTheMod() {
        TestGame.start(dir);
        // Constructing the mod is what registers the factory openFromModsList() looks up; without
        // it orElseThrow fails.
        new DlcManagerMod();
        file = dir.resolve("config/dlc_manager/config.json5");
    }

    @Test
    void typingEnablesSaveWhichWritesTheFileAndResetAsksFirst() {
        openFromModsList();
        assertShown("Paths", "UI", "Downloads", "DLC folders", "Data pack folders");
        // Clicking the field showing "DLC" and typing '2' appends to it, giving "DLC2".
        TestGame.click("DLC");
        TestGame.current().charTyped('2');
        TestGame.click("Save");
        // Save follows the edits on the tick after them; the click above ticked.
        assertInstanceOf(DlcConfigScreen.class, TestGame.current());
        // The second Save writes the file and returns to the parent.
        TestGame.click("Save");
        assertSame(parent, TestGame.current());
        assertEquals("DLC2", dlcRootInFile());

        openFromModsList();
        // Reset asks for confirmation first; confirming puts "DLC" back in the field but leaves
        // the file at "DLC2" until Save.
        TestGame.click("Reset");
        assertInstanceOf(ConfirmScreen.class, TestGame.current());
        assertShown("Reset this option?");
        TestGame.click("Reset");
        assertShown("DLC");
        assertEquals("DLC2", dlcRootInFile());
        TestGame.click("Save");
        assertEquals("DLC", dlcRootInFile());
    }

    @Test
    void tabsAnchorCycleCancelAndCheckUpdate() throws Exception {
        openFromModsList();
        TestGame.click("Downloads");
        assertShown("Parallel downloads", "Attempts");
        TestGame.click("UI");
        assertShown("Show Enable all", "Title button anchor", "Auto");
        TestGame.click("Auto");
        TestGame.click("Top left");
        assertShown("Top");
        // Unsaved edits go along to another tab and back, and stay out of the stored config.
        TestGame.click("Paths");
        TestGame.click("UI");
        assertShown("Top");
        // The "Top" choice lives only in the screen, so the stored anchor stays "auto".
        assertEquals("auto", DlcPathConfig.getTitleAnchor());
        // The file bytes are captured, then the live config is changed behind the screen. After
        // Discard the bytes must be identical and the raw root back to "DLC", so cancelling
        // restores the live values from when the screen opened.
        byte[] before = Files.readAllBytes(file);
        DlcPathConfig.setDlcRoot("Unsaved");

        TestGame.click("Cancel");
        assertShown("Discard changes?");
        TestGame.click("Discard");
        assertSame(parent, TestGame.current());
        assertArrayEquals(before, Files.readAllBytes(file));
        assertEquals("DLC", DlcPathConfig.getDlcRootRaw());
        assertEquals("auto", DlcPathConfig.getTitleAnchor());

        openFromModsList();
        TestGame.click("Check update");
        assertInstanceOf(DlcSelfUpdateScreen.class, TestGame.current());
        // The check runs in the background in this game directory: let it end before the directory goes.
        String checking = Component.m_237115_("dlc_manager.update.checking").getString();
        // Waits up to 200 × 25 ms = 5 s, ticking so the background result can land and the
        // checking text disappear.
        for (int i = 0; i < 200 && TestGame.texts().contains(checking); i++) {
            Thread.sleep(25);
            TestGame.tick();
        }
    }

    private void openFromModsList() {
        ConfigScreenHandler.ConfigScreenFactory factory = ModLoadingContext.get()
                .getExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class).orElseThrow();
        TestGame.open(factory.screenFunction().apply(Minecraft.m_91087_(), parent));
    }

    private String dlcRootInFile() {
        // Reads paths.dlcRoot straight from the file, so it reflects only what Save has written.
        return Json5Util.readObject(file).getAsJsonObject("paths").get("dlcRoot").getAsString();
    }

    private static void assertShown(String... texts) {
        for (String text : texts) {
            assertTrue(TestGame.texts().contains(text), text + " not in " + TestGame.texts());
        }
    }
}
