// Stands in for malilib's GuiBase: a screen with a title, a parent to go back to and buttons with listeners.
package fi.dy.masa.malilib.gui;

import fi.dy.masa.malilib.gui.button.ButtonBase;
import fi.dy.masa.malilib.gui.button.IButtonActionListener;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public abstract class GuiBase extends Screen {
    protected Minecraft mc = Minecraft.m_91087_();
    private final Map<ButtonBase, IButtonActionListener> buttons = new LinkedHashMap<>();
    private Screen parent;
    private String titleString = "";

    protected GuiBase() {
        super(Component.m_237119_());
    }

    public void setParent(Screen parent) {
        this.parent = parent;
    }

    public Screen getParent() {
        return this.parent;
    }

    public void setTitle(String title) {
        this.titleString = title;
    }

    @Override
    protected void m_7856_() {
        this.mc = this.f_96541_;
        this.initGui();
    }

    /** Builds the screen's widgets; the buttons of an earlier build are dropped first. */
    public void initGui() {
        this.buttons.clear();
    }

    public <T extends ButtonBase> T addButton(T button, IButtonActionListener listener) {
        this.buttons.put(button, listener);
        return button;
    }

    public int getStringWidth(String text) {
        return this.f_96547_.m_92895_(text);
    }

    public void drawString(GuiGraphics graphics, String text, int x, int y, int color) {
        graphics.m_280614_(this.f_96547_, Component.m_237113_(text), x, y, color, false);
    }

    protected void drawTitle(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        this.drawString(graphics, this.titleString, 10, 10, 0xFFFFFF);
    }

    /** What a subclass draws between the title and the buttons. */
    protected void drawContents(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
    }

    /**
     * Draws only the background, title, contents and buttons; malilib's GuiBase also draws its
     * text fields and widgets.
     */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        this.m_280273_(graphics);
        this.drawTitle(graphics, mouseX, mouseY, partialTicks);
        this.drawContents(graphics, mouseX, mouseY, partialTicks);
        List.copyOf(this.buttons.keySet()).forEach(b -> b.render(graphics, mouseX, mouseY));
    }

    /**
     * Only the buttons take clicks here; malilib's GuiBase also passes clicks to its text fields
     * and widgets.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int mouseButton) {
        for (Map.Entry<ButtonBase, IButtonActionListener> entry : List.copyOf(this.buttons.entrySet())) {
            if (entry.getKey().onMouseClicked((int) mouseX, (int) mouseY, mouseButton)) {
                if (entry.getValue() != null) {
                    entry.getValue().actionPerformedWithButton(entry.getKey(), mouseButton);
                }
                return true;
            }
        }
        return false;
    }

    /** Closing goes back to the parent screen. */
    @Override
    public void m_7379_() {
        this.mc.m_91152_(this.parent);
    }
}
