// Stands in for malilib's IConfigValue: an option whose value can be shown and set as text.
package fi.dy.masa.malilib.config;

public interface IConfigValue extends IConfigBase, IConfigResettable {
    String getStringValue();

    void setValueFromString(String value);

    /** True when the value the text stands for differs from the default. */
    boolean isModified(String newValue);
}
