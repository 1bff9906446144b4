// Stands in for malilib's IConfigDouble: a decimal option kept within its range.
package fi.dy.masa.malilib.config;

public interface IConfigDouble extends IConfigValue {
    double getDoubleValue();

    void setDoubleValue(double value);

    double getMinDoubleValue();

    double getMaxDoubleValue();
}
