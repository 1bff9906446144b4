// Stands in for malilib's ConfigOptionChangeListenerButton: after a button changed an option, Reset follows it.
package fi.dy.masa.malilib.config.gui;

import fi.dy.masa.malilib.config.IConfigResettable;
import fi.dy.masa.malilib.gui.button.ButtonBase;
import fi.dy.masa.malilib.gui.button.IButtonActionListener;

/** The reset button is enabled while the option differs from its default. */
public class ConfigOptionChangeListenerButton implements IButtonActionListener {
    private final IConfigResettable config;
    private final ButtonBase resetButton;
    private final IButtonActionListener then;

    /** {@code then}, when not null, is told of the change afterwards. */
    public ConfigOptionChangeListenerButton(IConfigResettable config, ButtonBase resetButton, IButtonActionListener then) {
        this.config = config;
        this.resetButton = resetButton;
        this.then = then;
    }

    @Override
    public void actionPerformedWithButton(ButtonBase button, int mouseButton) {
        this.resetButton.setEnabled(this.config.isModified());
        if (this.then != null) {
            this.then.actionPerformedWithButton(button, mouseButton);
        }
    }
}
