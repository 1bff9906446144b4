// Stands in for malilib's WidgetBase: a rectangle on a screen that draws itself and takes the mouse.
package fi.dy.masa.malilib.gui.widgets;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

public abstract class WidgetBase {
    protected static final Font FONT = new Font();

    protected int x;
    protected int y;
    protected final int width;
    protected final int height;

    public WidgetBase(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public boolean isMouseOver(int mouseX, int mouseY) {
        return mouseX >= this.x && mouseX < this.x + this.width && mouseY >= this.y && mouseY < this.y + this.height;
    }

    /** True when the click was taken. */
    public boolean onMouseClicked(int mouseX, int mouseY, int mouseButton) {
        return false;
    }

    public abstract void render(GuiGraphics graphics, int mouseX, int mouseY);
}
