// Stand-in for Minecraft's Style: colour, format flags, click event and insertion of a piece of text; unset parts inherit.
package net.minecraft.network.chat;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;

/**
 * equals and hashCode are not overridden, so two styles with the same parts are unequal here,
 * while Minecraft's Style compares them part by part; there is no hover event or font part either.
 */
public final class Style implements Cloneable {
    public static final Style f_131099_ = new Style();

    // A ChatFormatting colour or an Integer rgb; null inherits.
    private Object color;
    private Boolean bold;
    private Boolean italic;
    private Boolean underlined;
    private Boolean strikethrough;
    private Boolean obfuscated;
    private ClickEvent clickEvent;
    private String insertion;

    private Style() {
    }

    private Style with(Consumer<Style> change) {
        try {
            Style copy = (Style) clone();
            change.accept(copy);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public Style m_131136_(Boolean bold) {
        return with(s -> s.bold = bold);
    }

    public Style m_131155_(Boolean italic) {
        return with(s -> s.italic = italic);
    }

    public Style m_131162_(Boolean underlined) {
        return with(s -> s.underlined = underlined);
    }

    public Style m_178522_(Boolean strikethrough) {
        return with(s -> s.strikethrough = strikethrough);
    }

    public Style m_178524_(Boolean obfuscated) {
        return with(s -> s.obfuscated = obfuscated);
    }

    public Style m_131140_(ChatFormatting color) {
        return with(s -> s.color = color != null && color.m_126664_() ? color : null);
    }

    public Style m_178520_(int rgb) {
        return with(s -> s.color = rgb);
    }

    public Style m_131142_(ClickEvent clickEvent) {
        return with(s -> s.clickEvent = clickEvent);
    }

    public Style m_131138_(String insertion) {
        return with(s -> s.insertion = insertion);
    }

    public String m_131189_() {
        return insertion;
    }

    public boolean isBold() {
        return Boolean.TRUE.equals(bold);
    }

    public ClickEvent getClickEvent() {
        return clickEvent;
    }

    Style withFormatting(ChatFormatting formatting) {
        return switch (formatting) {
            case RESET -> f_131099_;
            case BOLD -> m_131136_(true);
            case ITALIC -> m_131155_(true);
            case UNDERLINE -> m_131162_(true);
            case STRIKETHROUGH -> m_178522_(true);
            case OBFUSCATED -> m_178524_(true);
            default -> m_131140_(formatting);
        };
    }

    // This style with every unset part taken from the parent.
    Style inherit(Style parent) {
        return with(s -> {
            s.color = color != null ? color : parent.color;
            s.bold = bold != null ? bold : parent.bold;
            s.italic = italic != null ? italic : parent.italic;
            s.underlined = underlined != null ? underlined : parent.underlined;
            s.strikethrough = strikethrough != null ? strikethrough : parent.strikethrough;
            s.obfuscated = obfuscated != null ? obfuscated : parent.obfuscated;
            s.clickEvent = clickEvent != null ? clickEvent : parent.clickEvent;
            s.insertion = insertion != null ? insertion : parent.insertion;
        });
    }
}
