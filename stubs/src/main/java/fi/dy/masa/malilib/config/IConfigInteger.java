// Stands in for malilib's IConfigInteger: an integer option kept within its range.
package fi.dy.masa.malilib.config;

public interface IConfigInteger extends IConfigValue {
    int getIntegerValue();

    void setIntegerValue(int value);

    int getMinIntegerValue();

    int getMaxIntegerValue();
}
