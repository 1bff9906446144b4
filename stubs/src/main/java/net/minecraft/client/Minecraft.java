// Stand-in for Minecraft's client: the screen shown, the window size, the game thread's task queue and the link opener.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

public class Minecraft {
    private static Minecraft instance;

    public Screen f_91080_;
    public Options f_91066_ = new Options();
    public final List<String> openedLinks = new ArrayList<>();
    private final Thread gameThread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private int width = 854;
    private int height = 480;

    private Minecraft() {
    }

    // The thread that first asks for the game becomes its game thread.
    public static synchronized Minecraft m_91087_() {
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    public void setWindowSize(int width, int height) {
        this.width = width;
        this.height = height;
        if (f_91080_ != null) {
            f_91080_.init(this, width, height);
        }
    }

    /**
     * Unlike the game's setScreen, this neither calls removed() on the screen it replaces nor puts
     * another screen in place of null; it stores the screen and inits it at the stored size.
     */
    public void m_91152_(Screen screen) {
        f_91080_ = screen;
        if (screen != null) {
            screen.init(this, width, height);
        }
    }

    public void execute(Runnable task) {
        if (Thread.currentThread() == gameThread) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    public void runTick() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
        if (f_91080_ != null) {
            f_91080_.m_86600_();
        }
    }

    public GuiGraphics renderScreen(int mouseX, int mouseY) {
        GuiGraphics graphics = new GuiGraphics();
        if (f_91080_ != null) {
            f_91080_.m_88315_(graphics, mouseX, mouseY, 0.0F);
        }
        return graphics;
    }

    // No browser here: the link is printed and remembered.
    public void openLink(String url) {
        System.out.println("[link] " + url);
        openedLinks.add(url);
    }
}
