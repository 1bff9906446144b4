// Stands in for malilib's WidgetSlider: a bar whose click position sets the value through its callback.
package fi.dy.masa.malilib.gui.widgets;

import fi.dy.masa.malilib.gui.interfaces.ISliderCallback;

import net.minecraft.client.gui.GuiGraphics;

public class WidgetSlider extends WidgetBase {
    private static final int KNOB = 6;
    private final ISliderCallback callback;

    public WidgetSlider(int x, int y, int width, int height, ISliderCallback callback) {
        super(x, y, width, height);
        this.callback = callback;
    }

    /**
     * Only a click sets the value in this stub; malilib's slider also follows the pointer while
     * the button is held.
     */
    @Override
    public boolean onMouseClicked(int mouseX, int mouseY, int mouseButton) {
        if (!this.isMouseOver(mouseX, mouseY)) {
            return false;
        }
        double relative = (mouseX - this.x - KNOB / 2.0) / (this.width - KNOB);
        this.callback.setValueRelative(Math.max(0.0, Math.min(1.0, relative)));
        return true;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280509_(this.x, this.y, this.x + this.width, this.y + this.height, 0xFF202020);
        int knobX = this.x + (int) Math.round(this.callback.getValueRelative() * (this.width - KNOB));
        graphics.m_280509_(knobX, this.y, knobX + KNOB, this.y + this.height, 0xFFA0A0A0);
        graphics.m_280137_(FONT, this.callback.getFormattedDisplayValue(), this.x + this.width / 2,
                this.y + (this.height - 8) / 2, 0xFFFFFF);
    }
}
