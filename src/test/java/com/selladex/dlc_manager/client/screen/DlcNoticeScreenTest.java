/*
 * Checks the notice screen and its config. Loading creates info/notice.json5 with the notice
 * disabled. A rewritten file then enables it with a title, a subhead flag and Markdown contents.
 * The test checks the drawn lines, clicking a link, scrolling, and the "Don't show again" path
 * that sets neverShow and closes the screen.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.TestGame;
import com.selladex.dlc_manager.core.DlcNoticeConfig;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DlcNoticeScreenTest {
    @TempDir
    Path game;

    @Test
    void noticeTemplateThenMarkdownDrawnLinkScrollAndNeverShow() throws Exception {
        TestGame.start(game);
        Path info = Files.createDirectories(game.resolve("DLC/info"));
        // With no file present, load writes the template and reports the notice as disabled.
        assertFalse(DlcNoticeConfig.load().isNoticeEnabled());
        assertTrue(Files.exists(info.resolve("notice.json5")));

        // Covers a heading, a list item, a quote containing a blank quoted line, a rule, a link,
        // ++ markers and an "&c" pair. The expected lines show the markers stripped, the bullet
        // turned into "•", and "&c" removed before "red".
        StringBuilder md = new StringBuilder("# Big\n- item one\n> Quote part one\n>\n> quote part two\n\n---\n\n"
                + "See [site](https://example.com/news) and ++under++ &cred");
        // Forty extra paragraphs make the contents taller than the screen, so "row 40" starts out
        // of view.
        for (int i = 1; i <= 40; i++) {
            md.append("\n\nrow ").append(i);
        }
        JsonObject obj = new JsonObject();
        obj.addProperty("isNoticeEnabled", true);
        obj.add("Title", lang("News"));
        JsonObject subhead = new JsonObject();
        // Only the flag: the subhead text falls back to the placeholder.
        subhead.addProperty("enabled", true);
        obj.add("Subhead", subhead);
        obj.add("Contents", lang(md.toString()));
        Files.writeString(info.resolve("notice.json5"), obj.toString());

        DlcNoticeConfig config = DlcNoticeConfig.load();
        assertTrue(config.isNoticeEnabled());
        TestGame.open(new DlcNoticeScreen(null, config));
        List<String> texts = TestGame.texts();
        assertTrue(texts.containsAll(List.of("News", "Subhead", "Big", "• item one", "> Quote part one",
                "quote part two",
                "See site and under red", "row 1")), texts.toString());
        // The subhead's boolean must not be drawn as text.
        assertFalse(texts.contains("true"));
        assertFalse(texts.contains("row 40"));

        // renderScreen(0, 0) records what was drawn with positions, which gives the link line's
        // coordinates.
        GuiGraphics.Drawn line = Minecraft.m_91087_().renderScreen(0, 0).drawn.stream()
                .filter(d -> "See site and under red".equals(d.text())).findFirst().orElseThrow();
        // "See " is four 6 px characters, so this lands on the link text.
        List<String> links = Minecraft.m_91087_().openedLinks;
        int before = links.size();
        // x is line.x() + 25, one pixel into "site", and the call is expected to add exactly that
        // URL to openedLinks.
        TestGame.current().m_6375_(line.x() + 4 * 6 + 1, line.y() + 1, 0);
        assertEquals(List.of("https://example.com/news"), links.subList(before, links.size()));

        // A large negative amount moves the contents to the end: "row 40" becomes visible and the
        // heading "Big" leaves view.
        TestGame.current().m_6050_(0, 0, -1000);
        texts = TestGame.texts();
        assertTrue(texts.contains("row 40"), texts.toString());
        assertFalse(texts.contains("Big"));

        TestGame.click("Don't show again");
        TestGame.click("I have read it");
        assertTrue(config.isNeverShow());
        // The screen was opened with a null parent, so closing leaves no current screen.
        assertNull(TestGame.current());
    }

    private static JsonObject lang(String en) {
        JsonObject obj = new JsonObject();
        obj.addProperty("en_us", en);
        return obj;
    }
}
