// Stand-in for Minecraft's Font: a fixed-width font (6 px a character, 7 when bold, lines 9 px high) that measures and wraps styled text.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public final int f_92710_ = 9;

    private record Ch(Style style, int codePoint, int width) {
    }

    private static int width(int codePoint, boolean bold) {
        return codePoint == '\n' ? 0 : bold ? 7 : 6;
    }

    /**
     * Every code point counts here, '§' and the code after it too, while the game's Font skips
     * formatting codes when it measures a String.
     */
    public int m_92895_(String text) {
        return text.codePoints().map(c -> width(c, false)).sum();
    }

    public int m_92852_(FormattedText text) {
        int[] total = {0};
        text.visit((index, style, codePoint) -> {
            total[0] += width(codePoint, style.isBold());
            return true;
        });
        return total[0];
    }

    public int m_92724_(FormattedCharSequence text) {
        int[] total = {0};
        text.m_13731_((index, style, codePoint) -> {
            total[0] += width(codePoint, style.isBold());
            return true;
        });
        return total[0];
    }

    // Breaks at every \n, then wraps each piece at its last space that fits (the space is dropped),
    // or mid-word when a word alone is too wide. Every character keeps its Style.
    public List<FormattedCharSequence> m_92923_(FormattedText text, int maxWidth) {
        List<Ch> chars = new ArrayList<>();
        text.visit((index, style, codePoint) -> chars.add(new Ch(style, codePoint, width(codePoint, style.isBold()))));
        List<FormattedCharSequence> lines = new ArrayList<>();
        int start = 0;
        for (int end = 0; end <= chars.size(); end++) {
            if (end == chars.size() || chars.get(end).codePoint() == '\n') {
                wrap(chars.subList(start, end), maxWidth, lines);
                start = end + 1;
            }
        }
        return lines;
    }

    private static void wrap(List<Ch> line, int maxWidth, List<FormattedCharSequence> out) {
        int before = out.size();
        int start = 0;
        int width = 0;
        int space = -1;
        for (int i = 0; i < line.size(); i++) {
            Ch c = line.get(i);
            while (width + c.width() > maxWidth && i > start) {
                int cut = c.codePoint() == ' ' ? i : space > start ? space : i;
                out.add(sequence(line.subList(start, cut)));
                start = line.get(cut).codePoint() == ' ' ? cut + 1 : cut;
                space = -1;
                width = 0;
                for (int j = start; j < i; j++) {
                    width += line.get(j).width();
                }
            }
            if (start > i) {
                continue;
            }
            if (c.codePoint() == ' ') {
                space = i;
            }
            width += c.width();
        }
        if (start < line.size() || out.size() == before) {
            out.add(sequence(line.subList(start, line.size())));
        }
    }

    private static FormattedCharSequence sequence(List<Ch> chars) {
        List<Ch> copy = List.copyOf(chars);
        return sink -> {
            for (int i = 0; i < copy.size(); i++) {
                if (!sink.accept(i, copy.get(i).style(), copy.get(i).codePoint())) {
                    return false;
                }
            }
            return true;
        };
    }
}
