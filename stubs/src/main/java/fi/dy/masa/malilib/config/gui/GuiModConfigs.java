// Stands in for malilib's GuiModConfigs: the config GUI of one mod, titled by a translation key.
package fi.dy.masa.malilib.config.gui;

import fi.dy.masa.malilib.gui.GuiConfigsBase;

import java.util.List;

public class GuiModConfigs extends GuiConfigsBase {
    /** The mod id only names whose options these are. */
    public GuiModConfigs(String modId, List<ConfigOptionWrapper> configs, boolean useKeybindSearch, String titleKey) {
        super(configs, useKeybindSearch, titleKey);
    }
}
