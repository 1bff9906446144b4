// Stands in for malilib's ButtonGeneric: a plain button with a text label.
package fi.dy.masa.malilib.gui.button;

public class ButtonGeneric extends ButtonBase {
    public ButtonGeneric(int x, int y, int width, int height, String text) {
        super(x, y, width, height, text);
    }
}
