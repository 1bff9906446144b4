// Stand-in for Minecraft's Screen: holds its widgets, renders them and hands them clicks, keys and typed characters.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

public abstract class Screen {
    private static final Font FONT = new Font();

    protected final Component title;
    public Minecraft f_96541_;
    public int f_96543_;
    public int f_96544_;
    public Font f_96547_ = FONT;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private AbstractWidget focused;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    // Called each time the screen is shown or the window resized: the widgets are built again.
    public void init(Minecraft minecraft, int width, int height) {
        f_96541_ = minecraft;
        f_96543_ = width;
        f_96544_ = height;
        f_96547_ = FONT;
        widgets.clear();
        focused = null;
        m_7856_();
    }

    protected void m_7856_() {
    }

    public List<AbstractWidget> widgets() {
        return Collections.unmodifiableList(widgets);
    }

    public <T> T m_142416_(T widget) {
        widgets.add((AbstractWidget) widget);
        return widget;
    }

    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget widget : List.copyOf(widgets)) {
            widget.render(guiGraphics, mouseX, mouseY, partialTick);
        }
    }

    public void m_280273_(GuiGraphics guiGraphics) {
        guiGraphics.m_280509_(0, 0, f_96543_, f_96544_, 0xC0101010);
    }

    public void m_86600_() {
    }

    public void m_7379_() {
        f_96541_.m_91152_(null);
    }

    // The topmost widget under the pointer takes the focus and the click.
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Minecraft's screen instead offers the click to each child in order and focuses the first
        // that accepts it; here focus goes to the widget even when it refuses.
        for (int i = widgets.size() - 1; i >= 0; i--) {
            AbstractWidget widget = widgets.get(i);
            if (widget.isMouseOver(mouseX, mouseY)) {
                setFocused(widget);
                return widget.mouseClicked(mouseX, mouseY, button);
            }
        }
        setFocused(null);
        return false;
    }

    private void setFocused(AbstractWidget widget) {
        if (focused != null && focused != widget) {
            focused.setFocused(false);
        }
        focused = widget;
        if (widget != null) {
            widget.setFocused(true);
        }
    }

    public boolean m_6348_(double mouseX, double mouseY, int button) {
        return false;
    }

    public boolean m_7979_(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return false;
    }

    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        return false;
    }

    // GLFW codes: 256 escape closes the screen; the rest go to the focused widget.
    public boolean keyPressed(int keyCode) {
        // Tab and arrow keys move no focus here; Minecraft's screen uses them to navigate.
        if (keyCode == 256) {
            m_7379_();
            return true;
        }
        return focused != null && focused.keyPressed(keyCode);
    }

    public boolean charTyped(char c) {
        return focused != null && focused.charTyped(c);
    }

    public boolean m_5561_(Style style) {
        // Only OPEN_URL is handled, opening at once; Minecraft's screen handles other click
        // actions too.
        ClickEvent event = style == null ? null : style.getClickEvent();
        if (event != null && event.action() == ClickEvent.Action.OPEN_URL) {
            Minecraft.m_91087_().openLink(event.value());
            return true;
        }
        return false;
    }
}
