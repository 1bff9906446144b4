// Stand-in for Minecraft's Options: only the chosen language code.
package net.minecraft.client;

public class Options {
    public String f_92075_ = "en_us";

    Options() {
    }
}
