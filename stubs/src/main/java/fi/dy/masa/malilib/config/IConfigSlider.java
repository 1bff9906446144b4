// Stands in for malilib's IConfigSlider: an option that may be edited with a slider.
package fi.dy.masa.malilib.config;

public interface IConfigSlider extends IConfigResettable {
    /** An option asks for a slider instead of a text field by returning true. */
    boolean shouldUseSlider();
}
