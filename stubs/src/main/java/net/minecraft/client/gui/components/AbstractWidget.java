// Stand-in for Minecraft's AbstractWidget: a rectangle with a message that can be active, focused, clicked and drawn.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    static final Font FONT = new Font();

    public boolean f_93623_ = true;
    private int x;
    private int y;
    private final int width;
    private final int height;
    private Component message;
    private boolean focused;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    /**
     * Ignores the active flag, so Screen still focuses an inactive widget; Minecraft's check also
     * needs it active and visible.
     */
    public boolean isMouseOver(double mouseX, double mouseY) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /**
     * Any mouse button counts here; Minecraft's widget accepts only the left by default.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return f_93623_ && isMouseOver(mouseX, mouseY);
    }

    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        guiGraphics.m_280614_(FONT, message, x, y + (height - 8) / 2, f_93623_ ? 0xFFFFFF : 0xA0A0A0, true);
    }

    public boolean charTyped(char c) {
        return false;
    }

    public boolean keyPressed(int keyCode) {
        return false;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    public boolean isFocused() {
        return focused;
    }
}
