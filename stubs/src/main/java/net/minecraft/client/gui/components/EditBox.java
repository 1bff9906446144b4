// Stand-in for Minecraft's EditBox: a one-line text field that takes typing and backspace while focused.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void m_94199_(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            change(value.substring(0, maxLength));
        }
    }

    public void m_94144_(String value) {
        change(value.length() > maxLength ? value.substring(0, maxLength) : value);
    }

    public String getValue() {
        return value;
    }

    // Told of every change of the value, typed or set.
    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    private void change(String next) {
        if (next.equals(value)) {
            return;
        }
        value = next;
        if (responder != null) {
            responder.accept(next);
        }
    }

    /**
     * There is no cursor here: typing appends, backspace cuts the end and other keys do nothing,
     * whereas Minecraft's box edits at a movable cursor and handles delete, arrows and shortcuts.
     */
    @Override
    public boolean charTyped(char c) {
        if (!isFocused() || !f_93623_ || Character.isISOControl(c) || value.length() >= maxLength) {
            return false;
        }
        change(value + c);
        return true;
    }

    // 259 is backspace.
    @Override
    public boolean keyPressed(int keyCode) {
        if (keyCode != 259 || !isFocused() || !f_93623_ || value.isEmpty()) {
            return false;
        }
        change(value.substring(0, value.length() - 1));
        return true;
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        guiGraphics.m_280509_(getX() - 1, getY() - 1, getX() + getWidth() + 1, getY() + getHeight() + 1,
                isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        guiGraphics.m_280509_(getX(), getY(), getX() + getWidth(), getY() + getHeight(), 0xFF000000);
        guiGraphics.m_280614_(font, Component.m_237113_(value), getX() + 4, getY() + (getHeight() - 8) / 2,
                f_93623_ ? 0xE0E0E0 : 0x707070, true);
    }
}
