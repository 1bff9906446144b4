// Stands in for malilib's WidgetConfigOption: one row of the config list, an option's name and editors.
package fi.dy.masa.malilib.gui.widgets;

import fi.dy.masa.malilib.config.IConfigBase;
import fi.dy.masa.malilib.config.IConfigDouble;
import fi.dy.masa.malilib.config.IConfigInteger;
import fi.dy.masa.malilib.config.IConfigResettable;
import fi.dy.masa.malilib.config.IConfigSlider;
import fi.dy.masa.malilib.config.IConfigValue;
import fi.dy.masa.malilib.config.gui.ConfigOptionChangeListenerButton;
import fi.dy.masa.malilib.config.gui.ConfigOptionChangeListenerTextField;
import fi.dy.masa.malilib.config.gui.ConfigOptionListenerResetConfig;
import fi.dy.masa.malilib.config.gui.SliderCallbackDouble;
import fi.dy.masa.malilib.config.gui.SliderCallbackInteger;
import fi.dy.masa.malilib.config.options.ConfigBoolean;
import fi.dy.masa.malilib.gui.GuiConfigsBase;
import fi.dy.masa.malilib.gui.GuiConfigsBase.ConfigOptionWrapper;
import fi.dy.masa.malilib.gui.GuiTextFieldGeneric;
import fi.dy.masa.malilib.gui.button.ButtonBase;
import fi.dy.masa.malilib.gui.button.ButtonGeneric;
import fi.dy.masa.malilib.gui.button.IButtonActionListener;
import fi.dy.masa.malilib.gui.interfaces.ISliderCallback;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class WidgetConfigOption extends WidgetBase {
    protected final int maxTextfieldTextLength = 1024;
    private final IConfigBase config;
    private final Map<ButtonBase, IButtonActionListener> buttons = new LinkedHashMap<>();
    private final List<WidgetBase> widgets = new ArrayList<>();
    private GuiTextFieldGeneric textField;
    private String lastValue;
    private String lastText;

    public WidgetConfigOption(int x, int y, int width, int height, int maxLabelWidth, int configWidth,
            ConfigOptionWrapper wrapper, int listIndex, GuiConfigsBase parent, WidgetListConfigOptionsBase<?, ?> list) {
        super(x, y, width, height);
        this.config = wrapper.getConfig();
        int configX = x + maxLabelWidth + 10;
        int resetX = configX + configWidth + 4;
        int h = Math.min(20, height);
        // Only booleans, sliders and IConfigValue options get an editor here, and any other option
        // shows just its name; malilib's row also builds editors for other option types, such as
        // hotkey buttons.
        if (this.config instanceof ConfigBoolean bool) {
            this.addConfigButtonEntry(resetX, y, bool, new ToggleButton(configX, y, configWidth, h, bool));
        } else if (this.config instanceof IConfigSlider slider && slider.shouldUseSlider()) {
            this.addConfigSliderEntry(configX, y, resetX, configWidth, h, slider);
        } else if (this.config instanceof IConfigValue value) {
            this.addConfigTextFieldEntry(configX, y, resetX, configWidth, h, value);
        }
        this.clearModified();
    }

    protected void addConfigButtonEntry(int x, int y, IConfigResettable config, ButtonBase configButton) {
        ButtonGeneric resetButton = this.createResetButton(x, y, config);
        this.addButton(configButton, new ConfigOptionChangeListenerButton(config, resetButton, null));
        this.addButton(resetButton, new ConfigOptionListenerResetConfig(config,
                new ConfigOptionListenerResetConfig.ConfigResetterButton(configButton), resetButton, null));
    }

    protected void addConfigTextFieldEntry(int x, int y, int resetButtonX, int width, int height, IConfigValue config) {
        GuiTextFieldGeneric field = this.createTextField(x, y + 1, width - 4, height - 3);
        field.m_94199_(this.maxTextfieldTextLength);
        field.m_94144_(config.getStringValue());
        ButtonGeneric resetButton = this.createResetButton(resetButtonX, y, config);
        this.addTextField(field, new ConfigOptionChangeListenerTextField(config, field, resetButton));
        this.addButton(resetButton, new ConfigOptionListenerResetConfig(config,
                new ConfigOptionListenerResetConfig.ConfigResetterTextField(config, field), resetButton, null));
    }

    protected void addConfigSliderEntry(int x, int y, int resetButtonX, int width, int height, IConfigSlider config) {
        ButtonGeneric resetButton = this.createResetButton(resetButtonX, y, config);
        ISliderCallback callback = config instanceof IConfigInteger integer ? new SliderCallbackInteger(integer, resetButton)
                : config instanceof IConfigDouble decimal ? new SliderCallbackDouble(decimal, resetButton) : null;
        if (callback != null) {
            this.addWidget(new WidgetSlider(x, y, width, height, callback));
            this.addButton(resetButton, new ConfigOptionListenerResetConfig(config, null, resetButton, null));
        }
    }

    protected ButtonGeneric createResetButton(int x, int y, IConfigResettable config) {
        // The label is a fixed English word in this stub, while malilib translates its own key for
        // the reset button.
        String label = "Reset";
        ButtonGeneric button = new ButtonGeneric(x, y, FONT.m_92895_(label) + 10, 20, label);
        button.setEnabled(config.isModified());
        return button;
    }

    protected GuiTextFieldGeneric createTextField(int x, int y, int width, int height) {
        return new GuiTextFieldGeneric(x, y, width, height, FONT);
    }

    protected void addButton(ButtonBase button, IButtonActionListener listener) {
        this.buttons.put(button, listener);
    }

    protected void addWidget(WidgetBase widget) {
        this.widgets.add(widget);
    }

    protected void addTextField(GuiTextFieldGeneric field, ConfigOptionChangeListenerTextField listener) {
        this.textField = field;
        field.setResponder(text -> listener.onTextChange());
    }

    /** Edited since the list was built or last saved: typed text, or a value changed by a button or slider. */
    boolean wasModified() {
        return this.config instanceof IConfigValue value && !Objects.equals(value.getStringValue(), this.lastValue)
                || this.textField != null && !this.textField.getValue().equals(this.lastText);
    }

    void applyTypedText() {
        if (this.textField != null && this.config instanceof IConfigValue value
                && !this.textField.getValue().equals(value.getStringValue())) {
            value.setValueFromString(this.textField.getValue());
        }
    }

    void clearModified() {
        this.lastValue = this.config instanceof IConfigValue value ? value.getStringValue() : null;
        this.lastText = this.textField != null ? this.textField.getValue() : null;
    }

    void moveBy(int dy) {
        this.y += dy;
        this.buttons.keySet().forEach(b -> b.y += dy);
        this.widgets.forEach(w -> w.y += dy);
        if (this.textField != null) {
            this.textField.setY(this.textField.getY() + dy);
        }
    }

    @Override
    public boolean onMouseClicked(int mouseX, int mouseY, int mouseButton) {
        boolean taken = false;
        if (this.textField != null) {
            taken = this.textField.isMouseOver(mouseX, mouseY);
            this.textField.setFocused(taken);
        }
        for (Map.Entry<ButtonBase, IButtonActionListener> entry : this.buttons.entrySet()) {
            if (entry.getKey().onMouseClicked(mouseX, mouseY, mouseButton)) {
                if (entry.getValue() != null) {
                    entry.getValue().actionPerformedWithButton(entry.getKey(), mouseButton);
                }
                return true;
            }
        }
        for (WidgetBase widget : this.widgets) {
            if (widget.onMouseClicked(mouseX, mouseY, mouseButton)) {
                return true;
            }
        }
        return taken;
    }

    boolean onCharTyped(char c) {
        return this.textField != null && this.textField.charTyped(c);
    }

    boolean onKeyTyped(int keyCode) {
        return this.textField != null && this.textField.keyPressed(keyCode);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280614_(FONT, Component.m_237113_(this.config.getConfigGuiDisplayName()),
                this.x + 2, this.y + 6, 0xFFFFFF, false);
        this.buttons.keySet().forEach(b -> b.render(graphics, mouseX, mouseY));
        this.widgets.forEach(w -> w.render(graphics, mouseX, mouseY));
        if (this.textField != null) {
            this.textField.render(graphics, mouseX, mouseY, 0f);
        }
    }

    /** A boolean option's button: each press flips the option, and the label shows its value. */
    private static class ToggleButton extends ButtonGeneric {
        private final ConfigBoolean config;

        private ToggleButton(int x, int y, int width, int height, ConfigBoolean config) {
            super(x, y, width, height, String.valueOf(config.getBooleanValue()));
            this.config = config;
        }

        @Override
        public boolean onMouseClicked(int mouseX, int mouseY, int mouseButton) {
            if (!super.onMouseClicked(mouseX, mouseY, mouseButton)) {
                return false;
            }
            this.config.setBooleanValue(!this.config.getBooleanValue());
            this.updateDisplayString();
            return true;
        }

        @Override
        public void updateDisplayString() {
            this.setDisplayString(String.valueOf(this.config.getBooleanValue()));
        }
    }
}
