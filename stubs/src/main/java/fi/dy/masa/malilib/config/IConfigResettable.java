// Stands in for malilib's IConfigResettable: an option that knows its default and can go back to it.
package fi.dy.masa.malilib.config;

public interface IConfigResettable {
    /** True while the value differs from the default. */
    boolean isModified();

    void resetToDefault();
}
