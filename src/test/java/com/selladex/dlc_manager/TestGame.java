package com.selladex.dlc_manager;

import com.selladex.dlc_manager.core.DlcPathConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Plays the host's part in tests: a game directory, the client side, and a person at the screen.
 */
public final class TestGame {
    private TestGame() {
    }

    public static Path start(Path gameDir) {
        FMLPaths.loadAbsolutePaths(gameDir);
        FMLEnvironment.dist = Dist.CLIENT;
        Minecraft.m_91087_().m_91152_(null);
        DlcPathConfig.loadClient();
        return gameDir;
    }

    public static Screen open(Screen screen) {
        Minecraft.m_91087_().m_91152_(screen);
        return current();
    }

    public static Screen current() {
        return Minecraft.m_91087_().f_91080_;
    }

    public static void tick() {
        Minecraft.m_91087_().runTick();
    }

    public static List<String> texts() {
        return Minecraft.m_91087_().renderScreen(0, 0).texts();
    }

    /** Clicks the first drawn text equal to the given one, else the first that contains it. */
    public static void click(String text) {
        Screen screen = current();
        List<GuiGraphics.Drawn> drawn = Minecraft.m_91087_().renderScreen(0, 0).drawn.stream()
                .filter(d -> "text".equals(d.kind()) && d.text().contains(text)).toList();
        GuiGraphics.Drawn target = drawn.stream().filter(d -> d.text().equals(text)).findFirst()
                .orElse(drawn.isEmpty() ? null : drawn.get(0));
        if (target == null) {
            fail("no drawn text contains '" + text + "' in " + texts());
        }
        screen.m_6375_(target.x() + 1, target.y() + 1, 0);
        screen.m_6348_(target.x() + 1, target.y() + 1, 0);
        tick();
    }

    public static void type(String text) {
        for (char c : text.toCharArray()) {
            current().charTyped(c);
        }
        tick();
    }

    /**
     * Puts into the folder a subfolder nested past the longest path the system opens, so a walk
     * cannot read all of it. removeTree deletes it; the test's temporary folder cannot.
     */
    public static void addUnreadableFolder(Path folder) throws IOException {
        Path inner = Files.createDirectories(folder.resolve("0"));
        for (int i = 1; i <= 18; i++) {
            Path outer = Files.createDirectory(folder.resolve("d".repeat(250) + i));
            Files.move(inner, outer.resolve(inner.getFileName()));
            inner = outer;
        }
    }

    public static void removeTree(Path folder) throws Exception {
        new ProcessBuilder("rm", "-rf", folder.toString()).start().waitFor();
    }
}
