// Stands in for malilib's WidgetListConfigOptionsBase: a scrolling list of config rows and their edits.
package fi.dy.masa.malilib.gui.widgets;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

public abstract class WidgetListConfigOptionsBase<TYPE, WIDGET extends WidgetConfigOption> extends WidgetBase {
    protected int browserEntryWidth;
    protected int browserEntryHeight = 22;
    protected int maxLabelWidth;
    protected int configWidth;
    private final List<WIDGET> listWidgets = new ArrayList<>();
    private int scrollY;

    public WidgetListConfigOptionsBase(int x, int y, int width, int height, int configWidth) {
        super(x, y, width, height);
        this.browserEntryWidth = width - 14;
        this.configWidth = configWidth;
    }

    protected abstract WIDGET createListEntryWidget(int x, int y, int listIndex, boolean isOdd, TYPE entry);

    /**
     * One row is made for every entry here, seen or not, so scrolling only moves rows and their
     * edits stay; malilib's list makes rows only for the entries in view and makes them again when
     * it scrolls.
     */
    protected void buildEntries(List<TYPE> entries) {
        this.listWidgets.clear();
        this.scrollY = 0;
        for (int i = 0; i < entries.size(); i++) {
            int entryY = this.y + i * this.browserEntryHeight;
            this.listWidgets.add(this.createListEntryWidget(this.x + 2, entryY, i, i % 2 == 1, entries.get(i)));
        }
    }

    public boolean wereConfigsModified() {
        return this.listWidgets.stream().anyMatch(WidgetConfigOption::wasModified);
    }

    public void applyPendingModifications() {
        this.listWidgets.forEach(WidgetConfigOption::applyTypedText);
    }

    public void clearConfigsModifiedFlag() {
        this.listWidgets.forEach(WidgetConfigOption::clearModified);
    }

    public boolean onMouseScrolled(int mouseX, int mouseY, double amount) {
        if (!this.isMouseOver(mouseX, mouseY)) {
            return false;
        }
        int max = Math.max(0, this.listWidgets.size() * this.browserEntryHeight - this.height);
        int next = Math.max(0, Math.min(max, this.scrollY - (int) Math.round(amount * this.browserEntryHeight)));
        this.listWidgets.forEach(w -> w.moveBy(this.scrollY - next));
        this.scrollY = next;
        return true;
    }

    @Override
    public boolean onMouseClicked(int mouseX, int mouseY, int mouseButton) {
        // Rows the click does not reach get it far away, which takes the focus from their text fields.
        boolean inside = this.isMouseOver(mouseX, mouseY);
        boolean taken = false;
        for (WIDGET widget : List.copyOf(this.listWidgets)) {
            boolean reached = inside && !taken;
            taken |= widget.onMouseClicked(reached ? mouseX : Integer.MIN_VALUE, reached ? mouseY : Integer.MIN_VALUE, mouseButton);
        }
        return taken;
    }

    public boolean onCharTyped(char c) {
        boolean taken = false;
        for (WIDGET widget : this.listWidgets) {
            taken |= widget.onCharTyped(c);
        }
        return taken;
    }

    public boolean onKeyTyped(int keyCode) {
        boolean taken = false;
        for (WIDGET widget : this.listWidgets) {
            taken |= widget.onKeyTyped(keyCode);
        }
        return taken;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280588_(this.x, this.y, this.x + this.width, this.y + this.height);
        for (WIDGET widget : this.listWidgets) {
            if (widget.y + widget.height > this.y && widget.y < this.y + this.height) {
                widget.render(graphics, mouseX, mouseY);
            }
        }
        graphics.m_280618_();
        int total = this.listWidgets.size() * this.browserEntryHeight;
        if (total > this.height) {
            int barX = this.x + this.width - 8;
            int thumbY = this.y + this.scrollY * this.height / total;
            graphics.m_280509_(barX, this.y, barX + 8, this.y + this.height, 0xFF000000);
            graphics.m_280509_(barX, thumbY, barX + 8, thumbY + this.height * this.height / total, 0xFF808080);
        }
    }
}
