// Stand-in for Minecraft's FormattedCharSequence: one line of styled characters, handed out one at a time.
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence f_13691_ = sink -> true;

    // False when the sink stopped early.
    boolean m_13731_(FormattedCharSink sink);
}
