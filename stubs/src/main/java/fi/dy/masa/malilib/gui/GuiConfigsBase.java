// Stands in for malilib's GuiConfigsBase: a GUI showing its config options in a scrolling list widget.
package fi.dy.masa.malilib.gui;

import fi.dy.masa.malilib.config.IConfigBase;
import fi.dy.masa.malilib.gui.widgets.WidgetListConfigOptions;
import fi.dy.masa.malilib.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Nothing in this stub applies typed text or saves the options when the GUI closes; malilib's
 * config GUI does that on close, through its list widget's modified check, pending modifications
 * and flag clearing.
 */
public abstract class GuiConfigsBase extends GuiBase {
    private final List<ConfigOptionWrapper> configs;
    private final boolean useKeybindSearch;
    private int listX = 10;
    private int listY = 50;
    private int configWidth = 204;
    private WidgetListConfigOptions listWidget;

    protected GuiConfigsBase(List<ConfigOptionWrapper> configs, boolean useKeybindSearch, String titleKey) {
        this.configs = configs;
        this.useKeybindSearch = useKeybindSearch;
        this.setTitle(StringUtils.translate(titleKey));
    }

    public List<ConfigOptionWrapper> getConfigs() {
        return this.configs;
    }

    public boolean useKeybindSearch() {
        return this.useKeybindSearch;
    }

    public void setListPosition(int x, int y) {
        this.listX = x;
        this.listY = y;
    }

    public void setConfigWidth(int configWidth) {
        this.configWidth = configWidth;
    }

    public int getConfigWidth() {
        return this.configWidth;
    }

    protected int getBrowserWidth() {
        return this.f_96543_ - this.listX - 10;
    }

    protected int getBrowserHeight() {
        return this.f_96544_ - this.listY - 10;
    }

    protected WidgetListConfigOptions createListWidget(int x, int y) {
        return new WidgetListConfigOptions(x, y, this.getBrowserWidth(), this.getBrowserHeight(), this.configWidth, 0f,
                this.useKeybindSearch, this);
    }

    /**
     * The list is built once, at the first init: coming back from a confirmation screen keeps the edits
     * made in it.
     */
    @Override
    public void initGui() {
        super.initGui();
        if (this.listWidget == null) {
            this.listWidget = this.createListWidget(this.listX, this.listY);
            this.listWidget.refreshEntries();
        }
    }

    @Override
    protected void drawContents(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        this.listWidget.render(graphics, mouseX, mouseY);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int mouseButton) {
        boolean taken = this.listWidget.onMouseClicked((int) mouseX, (int) mouseY, mouseButton);
        return taken || super.m_6375_(mouseX, mouseY, mouseButton);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        return this.listWidget.onMouseScrolled((int) mouseX, (int) mouseY, delta);
    }

    @Override
    public boolean charTyped(char c) {
        return this.listWidget.onCharTyped(c);
    }

    /** Escape closes the GUI; other keys go to the focused text field. */
    @Override
    public boolean keyPressed(int keyCode) {
        return keyCode != 256 && this.listWidget.onKeyTyped(keyCode) || super.keyPressed(keyCode);
    }

    /** One option as the list shows it. */
    public static class ConfigOptionWrapper {
        private final IConfigBase config;

        /**
         * Only option rows exist in this stub; malilib's wrapper can also hold a plain text label
         * shown as its own row.
         */
        private ConfigOptionWrapper(IConfigBase config) {
            this.config = config;
        }

        public IConfigBase getConfig() {
            return this.config;
        }

        public static List<ConfigOptionWrapper> createFor(Collection<? extends IConfigBase> configs) {
            List<ConfigOptionWrapper> wrappers = new ArrayList<>();
            for (IConfigBase config : configs) {
                wrappers.add(new ConfigOptionWrapper(config));
            }
            return wrappers;
        }
    }
}
