// Stands in for malilib's ConfigInteger: a whole-number option with a default, kept within min..max.
package fi.dy.masa.malilib.config.options;

import fi.dy.masa.malilib.config.IConfigInteger;
import fi.dy.masa.malilib.config.IConfigSlider;

public class ConfigInteger extends ConfigBase implements IConfigInteger, IConfigSlider {
    private final int defaultValue;
    private final int minValue;
    private final int maxValue;
    private int value;

    public ConfigInteger(String name, int defaultValue, int minValue, int maxValue, String comment) {
        super(name, comment, name);
        this.defaultValue = defaultValue;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.value = defaultValue;
    }

    @Override
    public int getIntegerValue() {
        return this.value;
    }

    /**
     * Only clamps and stores; malilib's ConfigInteger also runs the value-changed callback when
     * the value changes.
     */
    @Override
    public void setIntegerValue(int value) {
        this.value = this.clamp(value);
    }

    @Override
    public int getMinIntegerValue() {
        return this.minValue;
    }

    @Override
    public int getMaxIntegerValue() {
        return this.maxValue;
    }

    /**
     * Fixed at false here; malilib's ConfigInteger returns a flag that its GUI can toggle.
     */
    @Override
    public boolean shouldUseSlider() {
        return false;
    }

    @Override
    public String getStringValue() {
        return String.valueOf(this.value);
    }

    /** Text that is no whole number leaves the value as it was. */
    @Override
    public void setValueFromString(String value) {
        Long parsed = parse(value);
        if (parsed != null) {
            this.value = this.clamp(parsed);
        }
    }

    @Override
    public boolean isModified(String newValue) {
        Long parsed = parse(newValue);
        return parsed == null || this.clamp(parsed) != this.defaultValue;
    }

    @Override
    public void resetToDefault() {
        this.value = this.defaultValue;
    }

    private int clamp(long value) {
        return (int) Math.max(this.minValue, Math.min(this.maxValue, value));
    }

    private static Long parse(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return null;
        }
    }
}
