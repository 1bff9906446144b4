// Stands in for malilib's ISliderCallback: ties a slider's position (0..1) to an option's value.
package fi.dy.masa.malilib.gui.interfaces;

public interface ISliderCallback {
    double getValueRelative();

    void setValueRelative(double relative);

    String getFormattedDisplayValue();
}
