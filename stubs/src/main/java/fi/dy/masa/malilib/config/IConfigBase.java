// Stands in for malilib's IConfigBase: what every config option tells about itself.
package fi.dy.masa.malilib.config;

public interface IConfigBase {
    String getName();

    String getComment();

    String getConfigGuiDisplayName();
}
