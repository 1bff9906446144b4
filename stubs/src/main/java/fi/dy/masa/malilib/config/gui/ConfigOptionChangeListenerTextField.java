// Stands in for malilib's ConfigOptionChangeListenerTextField: while text is typed, Reset follows it.
package fi.dy.masa.malilib.config.gui;

import fi.dy.masa.malilib.config.IConfigValue;
import fi.dy.masa.malilib.gui.GuiTextFieldGeneric;
import fi.dy.masa.malilib.gui.button.ButtonBase;

/** The reset button is enabled while the typed value differs from the option's default. */
public class ConfigOptionChangeListenerTextField {
    private final IConfigValue config;
    private final GuiTextFieldGeneric textField;
    private final ButtonBase resetButton;

    public ConfigOptionChangeListenerTextField(IConfigValue config, GuiTextFieldGeneric textField, ButtonBase resetButton) {
        this.config = config;
        this.textField = textField;
        this.resetButton = resetButton;
    }

    public void onTextChange() {
        this.resetButton.setEnabled(this.config.isModified(this.textField.getValue()));
    }
}
