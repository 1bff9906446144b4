// Stand-in for Minecraft's GuiGraphics: draws no pixels but records each text and filled rectangle with its screen position.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    // kind is "text" or "fill"; text is null for fills. Coordinates are on screen (pose scale applied).
    public record Drawn(String kind, String text, int x, int y, int x2, int y2, int color) {
    }

    public final List<Drawn> drawn = new ArrayList<>();
    private final PoseStack pose = new PoseStack();
    private int[] scissor;

    public PoseStack m_280168_() {
        return pose;
    }

    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
        drawn.add(new Drawn("fill", null, sx(x1), sy(y1), sx(x2), sy(y2), color));
    }

    /**
     * Keeps one rectangle, replaced on each call; Minecraft pushes it onto a stack intersected
     * with the outer one, and disabling restores that. Fills are never clipped here.
     */
    public void m_280588_(int x1, int y1, int x2, int y2) {
        scissor = new int[]{x1, y1, x2, y2};
    }

    public void m_280618_() {
        scissor = null;
    }

    public void m_280137_(Font font, String text, int x, int y, int color) {
        int width = font.m_92895_(text);
        text(font, text, x - width / 2, y, width, color);
    }

    public void m_280653_(Font font, Component text, int x, int y, int color) {
        int width = font.m_92852_(text);
        text(font, text.getString(), x - width / 2, y, width, color);
    }

    public void m_280364_(Font font, FormattedCharSequence text, int x, int y, int color) {
        int width = font.m_92724_(text);
        text(font, string(text), x - width / 2, y, width, color);
    }

    /**
     * Here and in the next method the shadow flag is ignored; Minecraft draws a darker offset copy
     * beneath the text when it is set.
     */
    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        int width = font.m_92724_(text);
        text(font, string(text), x, y, width, color);
        return x + width;
    }

    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        int width = font.m_92852_(text);
        text(font, text.getString(), x, y, width, color);
        return x + width;
    }

    public List<String> texts() {
        return drawn.stream().filter(d -> "text".equals(d.kind())).map(Drawn::text).toList();
    }

    public String dump() {
        return drawn.stream().filter(d -> "text".equals(d.kind()))
                .map(d -> "(" + d.x() + "," + d.y() + ") " + d.text()).collect(Collectors.joining("\n"));
    }

    private void text(Font font, String text, int x, int y, int width, int color) {
        if (text.isEmpty()) {
            return;
        }
        int x1 = sx(x);
        int y1 = sy(y);
        int x2 = sx(x + width);
        int y2 = sy(y + font.f_92710_);
        // Only text wholly outside the scissor is left out.
        if (scissor != null && (y2 <= scissor[1] || y1 >= scissor[3] || x2 <= scissor[0] || x1 >= scissor[2])) {
            return;
        }
        drawn.add(new Drawn("text", text, x1, y1, x2, y2, color));
    }

    private int sx(int x) {
        return Math.round(x * pose.scaleX());
    }

    private int sy(int y) {
        return Math.round(y * pose.scaleY());
    }

    private static String string(FormattedCharSequence text) {
        StringBuilder out = new StringBuilder();
        text.m_13731_((index, style, codePoint) -> {
            out.appendCodePoint(codePoint);
            return true;
        });
        return out.toString();
    }
}
