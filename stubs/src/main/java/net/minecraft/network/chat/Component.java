// Stand-in for Minecraft's Component: a node of the styled-text tree (own text, Style, siblings).
package net.minecraft.network.chat;

import java.util.List;

public interface Component extends FormattedText {
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text, false);
    }

    // The key is looked up in the en_us.json files each time the text is read.
    static MutableComponent m_237115_(String key) {
        return new MutableComponent(key, true);
    }

    static MutableComponent m_237119_() {
        return new MutableComponent("", false);
    }

    // This node's text followed by its siblings' texts.
    String getString();

    Style getStyle();

    List<Component> getSiblings();
}
