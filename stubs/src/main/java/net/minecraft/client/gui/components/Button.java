// Stand-in for Minecraft's Button: a labelled box that runs its action when clicked while active.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Enter and space do nothing here, unlike Minecraft's button, which presses on them when focused.
 */
public class Button extends AbstractWidget {
    private final OnPress onPress;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public static Builder m_253074_(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!f_93623_ || button != 0 || !isMouseOver(mouseX, mouseY)) {
            return false;
        }
        onPress.onPress(this);
        return true;
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        guiGraphics.m_280509_(getX(), getY(), getX() + getWidth(), getY() + getHeight(), f_93623_ ? 0xFF6F6F6F : 0xFF2F2F2F);
        int color = f_93623_ ? 0xFFFFFF : 0xA0A0A0;
        int textY = getY() + (getHeight() - 8) / 2;
        // A label wider than the button starts at its left edge instead of centred.
        if (FONT.m_92852_(getMessage()) > getWidth() - 4) {
            guiGraphics.m_280614_(FONT, getMessage(), getX() + 2, textY, color, true);
        } else {
            guiGraphics.m_280653_(FONT, getMessage(), getX() + getWidth() / 2, textY, color);
        }
    }

    @FunctionalInterface
    public interface OnPress {
        void onPress(Button button);
    }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;

        private Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder m_252987_(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public Button m_253136_() {
            return new Button(x, y, width, height, message, onPress);
        }
    }
}
