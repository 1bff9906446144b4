// Stands in for malilib's ConfigBoolean: an on/off option with a default, shown as a toggle button.
package fi.dy.masa.malilib.config.options;

public class ConfigBoolean extends ConfigBase {
    private final boolean defaultValue;
    private boolean value;

    public ConfigBoolean(String name, boolean defaultValue, String comment, String prettyName) {
        super(name, comment, prettyName);
        this.defaultValue = defaultValue;
        this.value = defaultValue;
    }

    public boolean getBooleanValue() {
        return this.value;
    }

    /**
     * Only stores the value; malilib's ConfigBoolean also runs the value-changed callback when the
     * value changes.
     */
    public void setBooleanValue(boolean value) {
        this.value = value;
    }

    @Override
    public String getStringValue() {
        return String.valueOf(this.value);
    }

    @Override
    public void setValueFromString(String value) {
        this.value = Boolean.parseBoolean(value);
    }

    @Override
    public boolean isModified(String newValue) {
        return Boolean.parseBoolean(newValue) != this.defaultValue;
    }

    @Override
    public void resetToDefault() {
        this.value = this.defaultValue;
    }
}
