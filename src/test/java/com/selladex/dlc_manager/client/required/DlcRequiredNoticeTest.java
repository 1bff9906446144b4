/*
 * Checks that loading the required-DLC notice first creates a template at
 * DLC/required/notice.json5 with an empty download text. After the file is replaced, texts are
 * picked by a client field set to "zh_cn", with en_us used for a key that lacks that language.
 */
package com.selladex.dlc_manager.client.required;

import com.selladex.dlc_manager.TestGame;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DlcRequiredNoticeTest {
    @TempDir
    Path game;

    @Test
    void templateCreatedThenGameLanguageElseEnglish() throws Exception {
        TestGame.start(game);
        // The first load writes the template, which is why the file exists afterwards.
        assertEquals("", DlcRequiredNotice.load().resolveDownloadDesc());
        Path file = game.resolve("DLC/required/notice.json5");
        assertTrue(Files.exists(file));

        Files.writeString(file, """
                {"download_desc": {"en_us": "Get it", "ZH-cn": "下载"}, "manage_desc": {"en_us": "Manage"}}""");
        Minecraft.m_91087_().f_91066_.f_92075_ = "zh_cn";
        try {
            DlcRequiredNotice notice = DlcRequiredNotice.load();
            assertEquals("下载", notice.resolveDownloadDesc());
            assertEquals("Manage", notice.resolveManageDesc());
        } finally {
            // Restored in finally so later tests in the same JVM see "en_us" even if an assertion
            // fails.
            Minecraft.m_91087_().f_91066_.f_92075_ = "en_us";
        }
    }
}
