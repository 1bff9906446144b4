// Stands in for malilib's SliderCallbackDouble: a slider over a decimal option's range.
package fi.dy.masa.malilib.config.gui;

import fi.dy.masa.malilib.config.IConfigDouble;
import fi.dy.masa.malilib.gui.button.ButtonBase;
import fi.dy.masa.malilib.gui.interfaces.ISliderCallback;

public class SliderCallbackDouble implements ISliderCallback {
    private final IConfigDouble config;
    private final ButtonBase resetButton;

    public SliderCallbackDouble(IConfigDouble config, ButtonBase resetButton) {
        this.config = config;
        this.resetButton = resetButton;
    }

    @Override
    public double getValueRelative() {
        double range = this.config.getMaxDoubleValue() - this.config.getMinDoubleValue();
        return range <= 0 ? 0 : (this.config.getDoubleValue() - this.config.getMinDoubleValue()) / range;
    }

    @Override
    public void setValueRelative(double relative) {
        double range = this.config.getMaxDoubleValue() - this.config.getMinDoubleValue();
        this.config.setDoubleValue(this.config.getMinDoubleValue() + relative * range);
        this.resetButton.setEnabled(this.config.isModified());
    }

    @Override
    public String getFormattedDisplayValue() {
        return String.format("%.2f", this.config.getDoubleValue());
    }
}
