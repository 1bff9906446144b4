// Stand-in for Minecraft's MutableComponent: a literal or translatable text with a Style and appended siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;
import net.minecraft.util.FormattedCharSink;

public class MutableComponent implements Component {
    private final String text;
    private final boolean translatable;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.f_131099_;

    MutableComponent(String text, boolean translatable) {
        this.text = text;
        this.translatable = translatable;
    }

    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent m_130940_(ChatFormatting formatting) {
        style = style.withFormatting(formatting);
        return this;
    }

    public MutableComponent m_130948_(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent m_130938_(UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }

    private String ownText() {
        return translatable ? Language.translate(text) : text;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(ownText());
        for (Component sibling : siblings) {
            out.append(sibling.getString());
        }
        return out.toString();
    }

    @Override
    public Style getStyle() {
        return style;
    }

    /**
     * A read-only view here, unlike Minecraft's MutableComponent, which hands out its own list
     * that callers can change.
     */
    @Override
    public List<Component> getSiblings() {
        return Collections.unmodifiableList(siblings);
    }

    // Siblings inherit every part of this style they leave unset.
    @Override
    public boolean visit(FormattedCharSink sink) {
        int[] index = {0};
        String own = ownText();
        for (int i = 0; i < own.length(); i += Character.charCount(own.codePointAt(i))) {
            if (!sink.accept(index[0]++, style, own.codePointAt(i))) {
                return false;
            }
        }
        for (Component sibling : siblings) {
            if (!sibling.visit((i, childStyle, codePoint) -> sink.accept(index[0]++, childStyle.inherit(style), codePoint))) {
                return false;
            }
        }
        return true;
    }
}
