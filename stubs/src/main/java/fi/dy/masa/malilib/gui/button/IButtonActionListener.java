// Stands in for malilib's IButtonActionListener: what a button runs when it is pressed.
package fi.dy.masa.malilib.gui.button;

public interface IButtonActionListener {
    void actionPerformedWithButton(ButtonBase button, int mouseButton);
}
