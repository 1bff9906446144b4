// Stands in for malilib's ConfigOptionListenerResetConfig: resets an option and the widget that shows it.
package fi.dy.masa.malilib.config.gui;

import fi.dy.masa.malilib.config.IConfigResettable;
import fi.dy.masa.malilib.config.IConfigValue;
import fi.dy.masa.malilib.gui.GuiTextFieldGeneric;
import fi.dy.masa.malilib.gui.button.ButtonBase;
import fi.dy.masa.malilib.gui.button.IButtonActionListener;

public class ConfigOptionListenerResetConfig implements IButtonActionListener {
    private final IConfigResettable config;
    private final ConfigResetter resetter;
    private final ButtonBase resetButton;
    private final IButtonActionListener then;

    /** {@code resetter} and {@code then} may be null; {@code then} is told of the reset afterwards. */
    public ConfigOptionListenerResetConfig(IConfigResettable config, ConfigResetter resetter, ButtonBase resetButton,
            IButtonActionListener then) {
        this.config = config;
        this.resetter = resetter;
        this.resetButton = resetButton;
        this.then = then;
    }

    @Override
    public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
        this.config.resetToDefault();
        if (this.resetter != null) {
            this.resetter.resetConfigOption();
        }
        this.resetButton.setEnabled(this.config.isModified());
        if (this.then != null) {
            this.then.actionPerformedWithButton(button, mouseButton);
        }
    }

    /** Brings an option's widget in line with the option after a reset. */
    public interface ConfigResetter {
        void resetConfigOption();
    }

    public static class ConfigResetterButton implements ConfigResetter {
        private final ButtonBase button;

        public ConfigResetterButton(ButtonBase button) {
            this.button = button;
        }

        @Override
        public void resetConfigOption() {
            this.button.updateDisplayString();
        }
    }

    public static class ConfigResetterTextField implements ConfigResetter {
        private final IConfigValue config;
        private final GuiTextFieldGeneric textField;

        public ConfigResetterTextField(IConfigValue config, GuiTextFieldGeneric textField) {
            this.config = config;
            this.textField = textField;
        }

        @Override
        public void resetConfigOption() {
            this.textField.m_94144_(this.config.getStringValue());
        }
    }
}
