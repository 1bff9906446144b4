// Stands in for malilib's ConfigString: a text option with a default.
package fi.dy.masa.malilib.config.options;

import java.util.Objects;

public class ConfigString extends ConfigBase {
    private final String defaultValue;
    private String value;

    public ConfigString(String name, String defaultValue, String comment) {
        super(name, comment, name);
        this.defaultValue = defaultValue;
        this.value = defaultValue;
    }

    @Override
    public String getStringValue() {
        return this.value;
    }

    /**
     * Only stores; malilib's ConfigString also runs the value-changed callback on a change.
     */
    @Override
    public void setValueFromString(String value) {
        this.value = value;
    }

    @Override
    public boolean isModified(String newValue) {
        return !Objects.equals(newValue, this.defaultValue);
    }

    @Override
    public void resetToDefault() {
        this.value = this.defaultValue;
    }
}
