// Stand-in for Minecraft's Checkbox: a box ("[x]" or "[ ]") with a label that toggles when clicked while active.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class Checkbox extends AbstractWidget {
    private boolean selected;

    public Checkbox(int x, int y, int width, int height, Component message, boolean selected) {
        super(x, y, width, height, message);
        this.selected = selected;
    }

    public boolean m_93840_() {
        return selected;
    }

    /**
     * Only a left click toggles it here; Minecraft's checkbox also toggles on Enter or space while
     * focused.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!f_93623_ || button != 0 || !isMouseOver(mouseX, mouseY)) {
            return false;
        }
        selected = !selected;
        return true;
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        int box = getHeight();
        int textY = getY() + (box - 8) / 2;
        guiGraphics.m_280509_(getX(), getY(), getX() + box, getY() + box, 0xFF3F3F3F);
        guiGraphics.m_280614_(FONT, Component.m_237113_(selected ? "[x]" : "[ ]"), getX() + 1, textY, 0xFFFFFF, false);
        guiGraphics.m_280614_(FONT, getMessage(), getX() + box + 4, textY, 0xE0E0E0, true);
    }
}
