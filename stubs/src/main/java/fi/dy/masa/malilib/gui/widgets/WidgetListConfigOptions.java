// Stands in for malilib's WidgetListConfigOptions: the config list of a config GUI, one row per option.
package fi.dy.masa.malilib.gui.widgets;

import fi.dy.masa.malilib.gui.GuiConfigsBase;
import fi.dy.masa.malilib.gui.GuiConfigsBase.ConfigOptionWrapper;

import java.util.List;

public class WidgetListConfigOptions extends WidgetListConfigOptionsBase<ConfigOptionWrapper, WidgetConfigOption> {
    protected final GuiConfigsBase parent;

    /** zLevel and useKeybindSearch change nothing here: there is no depth and no search bar. */
    public WidgetListConfigOptions(int x, int y, int width, int height, int configWidth, float zLevel,
            boolean useKeybindSearch, GuiConfigsBase parent) {
        super(x, y, width, height, configWidth);
        this.parent = parent;
    }

    /** The widest display name of the options: the width of the label column. */
    public int getMaxNameLengthWrapped(List<ConfigOptionWrapper> list) {
        int max = 0;
        for (ConfigOptionWrapper wrapper : list) {
            max = Math.max(max, FONT.m_92895_(wrapper.getConfig().getConfigGuiDisplayName()));
        }
        return max;
    }

    /** Builds one row per option of the GUI. */
    public void refreshEntries() {
        this.maxLabelWidth = this.getMaxNameLengthWrapped(this.parent.getConfigs());
        this.buildEntries(this.parent.getConfigs());
    }

    @Override
    protected WidgetConfigOption createListEntryWidget(int x, int y, int listIndex, boolean isOdd, ConfigOptionWrapper wrapper) {
        return new WidgetConfigOption(x, y, this.browserEntryWidth, this.browserEntryHeight, this.maxLabelWidth,
                this.configWidth, wrapper, listIndex, this.parent, this);
    }
}
