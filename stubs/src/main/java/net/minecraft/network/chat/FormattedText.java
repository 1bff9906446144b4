// Stand-in for Minecraft's FormattedText: text whose characters each carry a Style.
package net.minecraft.network.chat;

import net.minecraft.util.FormattedCharSink;

public interface FormattedText {
    // Hands every character with its full Style to the sink, in order; false when the sink stopped.
    boolean visit(FormattedCharSink sink);
}
