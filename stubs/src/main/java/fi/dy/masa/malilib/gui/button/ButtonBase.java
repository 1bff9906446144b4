// Stands in for malilib's ButtonBase: a labelled button that can be enabled or disabled.
package fi.dy.masa.malilib.gui.button;

import fi.dy.masa.malilib.gui.widgets.WidgetBase;

import net.minecraft.client.gui.GuiGraphics;

public abstract class ButtonBase extends WidgetBase {
    protected String displayString;
    protected boolean enabled = true;

    public ButtonBase(int x, int y, int width, int height, String text) {
        super(x, y, width, height);
        this.displayString = text;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setDisplayString(String text) {
        this.displayString = text;
    }

    /** Buttons that show a value read it again here; a plain button keeps its label. */
    public void updateDisplayString() {
    }

    /** A press is taken by an enabled button under the pointer; its owner then runs the listener. */
    @Override
    public boolean onMouseClicked(int mouseX, int mouseY, int mouseButton) {
        return this.enabled && this.isMouseOver(mouseX, mouseY);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280509_(this.x, this.y, this.x + this.width, this.y + this.height, this.enabled ? 0xFF606060 : 0xFF303030);
        graphics.m_280137_(FONT, this.displayString, this.x + this.width / 2, this.y + (this.height - 8) / 2,
                this.enabled ? 0xFFFFFF : 0xA0A0A0);
    }
}
