/*
 * Shows a scrollable notice built from DlcNoticeConfig. The title, subhead and Markdown body are
 * resolved with the lang string held in Minecraft.m_91087_().f_91066_.f_92075_. commonmark parses
 * the body into nodes, and these become styled Components that are wrapped into rows and drawn
 * inside a clipped panel, with scaled headings, rule rows, clickable links and a draggable
 * scrollbar. layoutText recomputes every geometry field and all wrapped rows, both in m_7856_ and
 * on every m_88315_ frame, so scroll limits follow size and config changes. Heading and rule rows
 * carry style markers, so the renderer and click handler can still recognise them after wrapping.
 * The read button calls m_7379_, which copies the checkbox state into the config and hands the
 * parent screen to f_96541_.m_91152_.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.core.DlcNoticeConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

import org.commonmark.ext.gfm.strikethrough.Strikethrough;
import org.commonmark.ext.gfm.strikethrough.StrikethroughExtension;
import org.commonmark.node.BlockQuote;
import org.commonmark.node.BulletList;
import org.commonmark.node.Code;
import org.commonmark.node.Emphasis;
import org.commonmark.node.HardLineBreak;
import org.commonmark.node.Heading;
import org.commonmark.node.Link;
import org.commonmark.node.ListItem;
import org.commonmark.node.Node;
import org.commonmark.node.OrderedList;
import org.commonmark.node.Paragraph;
import org.commonmark.node.SoftLineBreak;
import org.commonmark.node.StrongEmphasis;
import org.commonmark.node.Text;
import org.commonmark.node.ThematicBreak;
import org.commonmark.parser.Parser;

public class DlcNoticeScreen extends Screen {
    // Style insertion values that tag heading and rule lines so they can be found again after wrapping
    private static final String HEADING_MARKER = "__dlc_heading__:";
    /**
     * isHrLine matches this marker by exact equality, while HEADING_MARKER is matched as a prefix
     * followed by the heading level.
     */
    private static final String HR_MARKER = "__dlc_hr__";
    /**
     * Handed back to f_96541_.m_91152_ in m_7379_.
     */
    private final Screen parent;
    private final DlcNoticeConfig config;
    /**
     * Stays null when the show frequency is ONCE, so m_7379_ must check for null before reading
     * it.
     */
    private Checkbox neverShowBox;
    private Button readButton;

    /**
     * One entry per visual row of the wrapped Markdown body, rebuilt on each layoutText call;
     * drawing, clicking and height counting all walk it in the same order.
     */
    private List<FormattedCharSequence> bodyLines = List.of();
    private List<FormattedCharSequence> subheadLines = List.of();
    private FormattedCharSequence subheadLine;
    private String titleText = "";
    private String subheadText = "";
    private boolean subheadEnabled = false;
    private int panelLeft;
    private int panelTop;
    private int panelWidth;
    private int panelHeight;
    /**
     * Pixels scrolled from the top of the body, kept between 0 and maxScroll by layoutText, the
     * wheel handler and both drag paths.
     */
    private int scrollOffset;
    private int maxScroll;
    private int contentTop;
    private int contentBottom;
    private int visibleHeight;
    private int totalContentHeight;
    /**
     * Base row height in pixels; heading rows add a scaled extra on top of it.
     */
    private int lineStep;
    /**
     * The wrap width from the last wrapMarkdown call, used by getHeadingScale as the upper bound
     * for a scaled heading's width.
     */
    private int markdownWidth;
    private int scrollbarX;
    private int scrollbarTop;
    private int scrollbarBottom;
    /**
     * Set only in drawScrollBar, so drag math in m_7979_ uses the thumb height from the last drawn
     * frame.
     */
    private int scrollbarHeight;
    private boolean draggingScrollbar;
    /**
     * The cursor y and scroll offset captured when a drag starts; each drag event is measured from
     * these anchors, so rounding error does not build up.
     */
    private int dragStartY;
    private int dragStartScroll;
    /**
     * Built once and shared; the strikethrough extension makes "~~text~~" produce Strikethrough
     * nodes, which renderInline handles.
     */
    private static final Parser MARKDOWN_PARSER = Parser.builder()
            .extensions(List.of(StrikethroughExtension.create()))
            .build();

    public DlcNoticeScreen(Screen parent, DlcNoticeConfig config) {
        super(Component.m_237115_("dlc_manager.notice_title"));
        this.parent = parent;
        this.config = config;
    }

    @Override
    protected void m_7856_() {
        // Layout must run first so that panelTop, panelWidth and panelHeight exist before the
        // widgets are placed.
        layoutText();

        // With ONCE there is nothing to suppress later, so no checkbox is added.
        boolean showNeverBox = config.getShowFrequency() != DlcNoticeConfig.ShowFrequency.ONCE;
        // The widget row sits 34 px above the panel bottom, the same y that layoutText uses as
        // contentBottom, so the body never overlaps the widgets.
        int checkboxY = panelTop + panelHeight - 34;
        int checkboxX = panelLeft + 14;
        if (showNeverBox) {
            neverShowBox = new Checkbox(checkboxX, checkboxY, 56, 20,
                    Component.m_237115_("dlc_manager.notice.never_show"), config.isNeverShow());
            m_142416_(neverShowBox);
        } else {
            neverShowBox = null;
        }

        int buttonWidth = 80;
        // Right-aligned with the same 14 px inset that the body text uses on the left.
        int buttonX = panelLeft + panelWidth - buttonWidth - 14;
        readButton = Button.m_253074_(Component.m_237115_("dlc_manager.notice.read"), btn -> m_7379_())
                .m_252987_(buttonX, checkboxY, buttonWidth, 18)
                .m_253136_();
        m_142416_(readButton);
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(guiGraphics);
        // Laying out again every frame keeps wrapping and scroll limits correct after a resize or
        // a config change, at the cost of reparsing the Markdown each frame.
        layoutText();
        int panelRight = panelLeft + panelWidth;
        int panelBottom = panelTop + panelHeight;

        // A translucent body fill, then border strips that are two pixels thick on the top and
        // left and one pixel on the bottom and right.
        guiGraphics.m_280509_(panelLeft, panelTop, panelRight, panelBottom, 0xCC101215);
        guiGraphics.m_280509_(panelLeft, panelTop, panelRight, panelTop + 2, 0xFF2A2F36);
        guiGraphics.m_280509_(panelLeft, panelBottom - 1, panelRight, panelBottom, 0xFF2A2F36);
        guiGraphics.m_280509_(panelLeft, panelTop, panelLeft + 2, panelBottom, 0xFF2A2F36);
        guiGraphics.m_280509_(panelRight - 1, panelTop, panelRight, panelBottom, 0xFF2A2F36);

        int titleY = panelTop + 10;
        // Centred on the full screen width rather than on the panel, which lines up only while the
        // panel is centred.
        guiGraphics.m_280137_(f_96547_, titleText, f_96543_ / 2, titleY, 0xFFFFFF);

        if (subheadEnabled && !subheadLines.isEmpty()) {
            int subheadY = titleY + 12;
            // This local shadows the field but is computed the same way.
            int lineStep = f_96547_.f_92710_ + 2;
            for (FormattedCharSequence line : subheadLines) {
                int subheadWidth = f_96547_.m_92724_(line);
                // Each subhead row is right-aligned inside the panel; a row wider than the inner
                // area is pinned to the left inset.
                int subheadX = panelLeft + panelWidth - 14 - subheadWidth;
                int minX = panelLeft + 14;
                if (subheadX < minX) {
                    subheadX = minX;
                }
                guiGraphics.m_280649_(f_96547_, line, subheadX, subheadY, 0xBFC7D5, false);
                subheadY += lineStep;
            }
        }

        int textX = panelLeft + 14;
        // Rows start at contentTop shifted up by the scroll offset; rows above or below the
        // visible band are skipped, but they still advance textY.
        int textY = contentTop - scrollOffset;
        // The region passed to m_280588_ spans the panel interior between contentTop and
        // contentBottom; the finally block makes m_280618_ run even if drawing a row throws.
        guiGraphics.m_280588_(panelLeft + 2, contentTop, panelLeft + panelWidth - 2, contentBottom);
        try {
            for (FormattedCharSequence line : bodyLines) {
                // A rule row draws a one-pixel bar at half the row height instead of text and
                // always advances by lineStep.
                if (isHrLine(line)) {
                    int y = textY + lineStep / 2;
                    if (y >= contentTop && y <= contentBottom - 1) {
                        int x2 = panelLeft + panelWidth - 14;
                        guiGraphics.m_280509_(textX, y, x2, y + 1, 0xFF5A5A5A);
                    }
                    textY += lineStep;
                    continue;
                }
                float scale = getHeadingScale(line);
                int drawHeight = getLineHeight(line, scale);
                // A row is drawn only when its whole height fits in the band, so a partly
                // scrolled-in row is hidden rather than cut.
                if (textY >= contentTop && textY <= contentBottom - drawHeight + 1) {
                    if (scale > 1.0F) {
                        guiGraphics.m_280168_().m_85836_();
                        guiGraphics.m_280168_().m_85841_(scale, scale, 1.0F);
                        // Coordinates are divided by scale so that, once the scale passed to
                        // m_85841_ applies, the row lands near textX and textY; for example, textX
                        // 26 at scale 1.25 is passed as 20.
                        guiGraphics.m_280649_(f_96547_, line, (int) (textX / scale), (int) (textY / scale), 0xFFFFFF, false);
                        guiGraphics.m_280168_().m_85849_();
                    } else {
                        guiGraphics.m_280649_(f_96547_, line, textX, textY, 0xE6E6E6, false);
                    }
                }
                textY += drawHeight;
            }
        } finally {
            guiGraphics.m_280618_();
        }

        drawScrollBar(guiGraphics);

        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    /**
     * Derives all panel, content and scrollbar geometry and rebuilds the wrapped rows;
     * getHeadingScale and countHeadingExtra depend on markdownWidth and lineStep being set earlier
     * in this method.
     */
    private void layoutText() {
        int minDim = Math.min(f_96543_, f_96544_);
        // The margin is 3% of the smaller screen side, clamped to 12..20; a 427×240 screen gives
        // 7.2, then 7, clamped to 12.
        int margin = Math.max(12, Math.min(20, (int) (minDim * 0.03F)));

        // The panel is at least 260 wide, so on a screen narrower than 260 panelLeft becomes
        // negative; with width 427 and margin 12 it is 403 wide at x 12.
        panelWidth = Math.max(260, f_96543_ - margin * 2);
        panelLeft = (f_96543_ - panelWidth) / 2;
        panelTop = margin;
        // 14 px of inset on each side.
        int contentWidth = panelWidth - 28;
        int footerHeight = 36;

        String lang = Minecraft.m_91087_().f_91066_.f_92075_;
        titleText = config.getTitle().resolve(lang);
        subheadText = config.getSubhead().text.resolve(lang);
        subheadEnabled = config.getSubhead().enabled;
        String contents = config.getContents().resolve(lang);

        // The subhead wraps to at least 40 px, even on a very narrow panel.
        subheadLines = (subheadEnabled && !subheadText.isBlank())
                ? wrapMultiline(subheadText, Math.max(40, contentWidth))
                : List.of();
        subheadLine = subheadLines.isEmpty() ? null : subheadLines.get(0);
        bodyLines = wrapMarkdown(contents, contentWidth);
        lineStep = f_96547_.f_92710_ + 2;
        // Every row first counts as lineStep; countHeadingExtra then adds the extra height of the
        // scaled heading rows, so the total matches what m_88315_ advances.
        int bodyHeight = bodyLines.size() * lineStep;
        int headingExtra = countHeadingExtra();
        panelHeight = Math.max(160, f_96544_ - margin * 2);

        int titleY = panelTop + 10;
        int subheadHeight = 0;
        if (subheadEnabled && !subheadLines.isEmpty()) {
            subheadHeight = subheadLines.size() * lineStep;
        }
        // The title sits 10 px below the panel top, the body starts 18 px below the title, and
        // each subhead row plus a 4 px gap push it further down.
        contentTop = titleY + 18 + subheadHeight + 4;
        int checkboxY = panelTop + panelHeight - 26;
        // Equal to panelTop + panelHeight - 34.
        contentBottom = checkboxY - 8;
        scrollbarTop = contentTop;
        scrollbarBottom = contentBottom;
        scrollbarX = panelLeft + panelWidth - 10;
        visibleHeight = Math.max(10, contentBottom - contentTop);
        totalContentHeight = bodyHeight + headingExtra;
        maxScroll = Math.max(0, totalContentHeight - visibleHeight);
        // Clamps the offset after the window shrinks or the content gets shorter, so the body
        // never scrolls past its end.
        if (scrollOffset > maxScroll) {
            scrollOffset = maxScroll;
        }
    }

    /**
     * Splits on any line break sequence; the -1 limit keeps trailing empty pieces, and each empty
     * piece becomes an empty row, so blank lines keep their space; a null or blank text gives no
     * rows.
     */
    private List<FormattedCharSequence> wrapMultiline(String text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        if (text == null || text.isBlank()) {
            return lines;
        }
        for (String line : text.split("\\R", -1)) {
            if (line.isEmpty()) {
                lines.add(FormattedCharSequence.f_13691_);
                continue;
            }
            lines.addAll(f_96547_.m_92923_(Component.m_237113_(line), maxWidth));
        }
        return lines;
    }

    private List<FormattedCharSequence> wrapMarkdown(String text, int maxWidth) {
        if (text == null || text.isBlank()) {
            return List.of();
        }
        // Side effect: getHeadingScale later reads this width to cap heading growth.
        markdownWidth = maxWidth;
        Component markdown = renderMarkdown(text);
        return f_96547_.m_92923_(markdown, maxWidth);
    }

    /**
     * Top-level blocks are joined by a single "\n", so the blank line between two paragraphs adds
     * no empty row; the paragraphs just start on consecutive rows.
     */
    private Component renderMarkdown(String text) {
        Node document = MARKDOWN_PARSER.parse(text);
        MutableComponent out = Component.m_237113_("");
        boolean first = true;
        Node node = document.getFirstChild();
        while (node != null) {
            if (!first) {
                out.m_7220_(Component.m_237113_("\n"));
            }
            appendBlock(out, node);
            first = false;
            node = node.getNext();
        }
        return out;
    }

    private void appendBlock(MutableComponent out, Node node) {
        if (node instanceof Paragraph) {
            out.m_7220_(renderInlineChildren(node, Style.f_131099_));
            return;
        }
        if (node instanceof Heading heading) {
            // Headings get the bold flag plus an insertion of the marker and level; "## Intro"
            // carries HEADING_MARKER + "2", which extractHeadingLevel reads back per row.
            Style headingStyle = Style.f_131099_.m_131136_(true).m_131138_(HEADING_MARKER + heading.getLevel());
            out.m_7220_(renderInlineChildren(heading, headingStyle));
            return;
        }
        if (node instanceof BlockQuote) {
            // The "> " prefix is added once per quote; the quote's blocks follow it as a list
            // item's do, each on its own line.
            out.m_7220_(Component.m_237113_("> ").m_130940_(ChatFormatting.GRAY));
            appendListItem(out, node);
            return;
        }
        if (node instanceof ThematicBreak) {
            // A rule becomes one space carrying HR_MARKER; newlines around it from the enclosing
            // join put it on its own row, which isHrLine then detects.
            out.m_7220_(Component.m_237113_(" ").m_130948_(Style.f_131099_.m_131138_(HR_MARKER).m_131140_(ChatFormatting.DARK_GRAY)));
            return;
        }
        if (node instanceof BulletList) {
            boolean first = true;
            Node item = node.getFirstChild();
            while (item != null) {
                if (item instanceof ListItem) {
                    if (!first) {
                        out.m_7220_(Component.m_237113_("\n"));
                    }
                    out.m_7220_(Component.m_237113_("• "));
                    appendListItem(out, item);
                    first = false;
                }
                item = item.getNext();
            }
            return;
        }
        if (node instanceof OrderedList ordered) {
            // Numbering follows the list's own start, so a list written from "3." shows 3., 4.,
            // 5.; non-ListItem children are skipped without using a number.
            int index = ordered.getStartNumber();
            boolean first = true;
            Node item = node.getFirstChild();
            while (item != null) {
                if (item instanceof ListItem) {
                    if (!first) {
                        out.m_7220_(Component.m_237113_("\n"));
                    }
                    out.m_7220_(Component.m_237113_(index + ". "));
                    appendListItem(out, item);
                    index++;
                    first = false;
                }
                item = item.getNext();
            }
            return;
        }
        // Any other block is rendered through its inline children with the default style.
        out.m_7220_(renderInlineChildren(node, Style.f_131099_));
    }

    /**
     * The children of an item are separated by newlines; nested lists recurse through appendBlock
     * and get their own marker but no extra indent.
     */
    private void appendListItem(MutableComponent out, Node item) {
        boolean first = true;
        Node child = item.getFirstChild();
        while (child != null) {
            if (!first) {
                out.m_7220_(Component.m_237113_("\n"));
            }
            if (child instanceof Paragraph) {
                out.m_7220_(renderInlineChildren(child, Style.f_131099_));
            } else {
                appendBlock(out, child);
            }
            first = false;
            child = child.getNext();
        }
    }

    /**
     * The style is handed down to every child, so nested spans build on each other; "**_x_**" ends
     * up with both flags set.
     */
    private MutableComponent renderInlineChildren(Node parent, Style style) {
        MutableComponent result = Component.m_237113_("");
        Node child = parent.getFirstChild();
        while (child != null) {
            result.m_7220_(renderInline(child, style));
            child = child.getNext();
        }
        return result;
    }

    private Component renderInline(Node node, Style style) {
        if (node instanceof Text text) {
            return renderTextWithFormatting(text.getLiteral(), style);
        }
        // Emphasis, StrongEmphasis and Strikethrough each set one flag on the inherited style
        // before rendering their children.
        if (node instanceof Emphasis) {
            return renderInlineChildren(node, style.m_131155_(true));
        }
        if (node instanceof StrongEmphasis) {
            return renderInlineChildren(node, style.m_131136_(true));
        }
        if (node instanceof Strikethrough) {
            return renderInlineChildren(node, style.m_178522_(true));
        }
        if (node instanceof Link link) {
            // The link's children keep the inherited style plus the flag, the color 0x4EA1FF and
            // an OPEN_URL ClickEvent; m_6375_ finds this style under the cursor and passes it to
            // m_5561_.
            Style linkStyle = style.m_131162_(true)
                    .m_178520_(0x4EA1FF)
                    .m_131142_(new ClickEvent(ClickEvent.Action.OPEN_URL, link.getDestination()));
            return renderInlineChildren(link, linkStyle);
        }
        // Inline code is emitted as its raw literal, so "++" and "&" codes inside it are not
        // interpreted; m_131155_ is set to false on top of the inherited style.
        if (node instanceof Code code) {
            Style codeStyle = style.m_131140_(ChatFormatting.GRAY).m_131155_(false);
            return Component.m_237113_(code.getLiteral()).m_130948_(codeStyle);
        }
        // Both soft and hard breaks become "\n", so a line break inside a source paragraph also
        // starts a new row.
        if (node instanceof SoftLineBreak || node instanceof HardLineBreak) {
            return Component.m_237113_("\n").m_130948_(style);
        }
        return renderInlineChildren(node, style);
    }

    /**
     * Scans code points until one carries a heading marker and returns the level after the prefix;
     * 0 means no marker, and a suffix that does not parse counts as 1. The array lets the lambda
     * write the result, and returning false stops the scan.
     */
    private int extractHeadingLevel(FormattedCharSequence line) {
        final int[] level = new int[]{0};
        line.m_13731_((index, style, codePoint) -> {
            if (style == null) {
                return true;
            }
            String marker = style.m_131189_();
            if (marker != null && marker.startsWith(HEADING_MARKER)) {
                String raw = marker.substring(HEADING_MARKER.length());
                try {
                    level[0] = Integer.parseInt(raw);
                } catch (NumberFormatException ignored) {
                    level[0] = 1;
                }
                return false;
            }
            return true;
        });
        return level[0];
    }

    private float headingScaleForLevel(int level) {
        return switch (level) {
            case 1 -> 1.25F;
            case 2 -> 1.15F;
            case 3 -> 1.08F;
            // Levels 4 and deeper are not scaled, so they keep body height and differ only by the
            // bold flag.
            default -> 1.0F;
        };
    }

    private float getHeadingScale(FormattedCharSequence line) {
        int level = extractHeadingLevel(line);
        if (level <= 0) {
            return 1.0F;
        }
        float desired = headingScaleForLevel(level);
        int width = f_96547_.m_92724_(line);
        if (width <= 0 || markdownWidth <= 0) {
            return desired;
        }
        // Shrink the heading so it never grows past the wrap width
        float maxScale = markdownWidth / (float) width;
        // For example, a level-2 row 300 px wide with markdownWidth 320 gives min(1.15, 1.067),
        // which is 1.067.
        return Math.min(desired, maxScale);
    }

    private int getLineHeight(FormattedCharSequence line, float scale) {
        // Adds the rounded extra; with lineStep 11 and scale 1.25, round(2.75) is 3, giving 14; at
        // scale 1 it is just lineStep.
        return lineStep + Math.round(lineStep * (scale - 1.0F));
    }

    /**
     * Uses the same rounding as getLineHeight, so the body height used for maxScroll equals the
     * sum of the row heights advanced while drawing.
     */
    private int countHeadingExtra() {
        int extra = 0;
        for (FormattedCharSequence line : bodyLines) {
            float scale = getHeadingScale(line);
            if (scale > 1.0F) {
                extra += Math.round(lineStep * (scale - 1.0F));
            }
        }
        return extra;
    }

    // "++" toggles underlining; each chunk is then parsed for legacy formatting codes
    private Component renderTextWithFormatting(String text, Style style) {
        if (text == null || text.isEmpty()) {
            // Empty input gives an empty component, so a blank Text node adds nothing.
            return Component.m_237119_();
        }
        String marker = "++";
        int index = text.indexOf(marker);
        if (index < 0) {
            return renderLegacyCodes(text, style, false);
        }
        MutableComponent result = Component.m_237113_("");
        int pos = 0;
        boolean underline = false;
        // Text between "++" pairs alternates: "a++b++c" renders a plain, b underlined and c plain;
        // an unpaired "++" underlines everything after it.
        while (index >= 0) {
            String chunk = text.substring(pos, index);
            if (!chunk.isEmpty()) {
                result.m_7220_(renderLegacyCodes(chunk, style, underline));
            }
            underline = !underline;
            pos = index + marker.length();
            index = text.indexOf(marker, pos);
        }
        String tail = text.substring(pos);
        if (!tail.isEmpty()) {
            result.m_7220_(renderLegacyCodes(tail, style, underline));
        }
        return result;
    }

    /**
     * A "§" or "&" followed by a character that ChatFormatting.m_126645_ recognises (in either
     * case) ends the current run and changes the running state; any other pair, or a prefix at the
     * very end, stays as literal text.
     */
    private Component renderLegacyCodes(String text, Style baseStyle, boolean underlineFlag) {
        MutableComponent result = Component.m_237113_("");
        StringBuilder current = new StringBuilder();
        ChatFormatting currentColor = null;
        boolean extraBold = false;
        boolean extraItalic = false;
        boolean extraUnderline = false;
        boolean extraStrikethrough = false;
        boolean extraObfuscated = false;

        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if ((ch == '§' || ch == '&') && i + 1 < text.length()) {
                char code = Character.toLowerCase(text.charAt(i + 1));
                ChatFormatting formatting = ChatFormatting.m_126645_(code);
                if (formatting != null) {
                    if (current.length() > 0) {
                        result.m_7220_(Component.m_237113_(current.toString()).m_130948_(buildStyle(baseStyle, underlineFlag,
                                currentColor, extraBold, extraItalic, extraUnderline, extraStrikethrough, extraObfuscated)));
                        current.setLength(0);
                    }
                    if (formatting == ChatFormatting.RESET) {
                        currentColor = null;
                        extraBold = false;
                        extraItalic = false;
                        extraUnderline = false;
                        extraStrikethrough = false;
                        extraObfuscated = false;
                    } else if (formatting.m_126664_()) {
                        currentColor = formatting;
                        extraBold = false;
                        extraItalic = false;
                        extraUnderline = false;
                        extraStrikethrough = false;
                        extraObfuscated = false;
                    } else if (formatting == ChatFormatting.BOLD) {
                        extraBold = true;
                    } else if (formatting == ChatFormatting.ITALIC) {
                        extraItalic = true;
                    } else if (formatting == ChatFormatting.UNDERLINE) {
                        extraUnderline = true;
                    } else if (formatting == ChatFormatting.STRIKETHROUGH) {
                        extraStrikethrough = true;
                    } else if (formatting == ChatFormatting.OBFUSCATED) {
                        extraObfuscated = true;
                    }
                    // Skips the code character so that it is not appended as text.
                    i++;
                    continue;
                }
            }
            current.append(ch);
        }
        if (current.length() > 0) {
            result.m_7220_(Component.m_237113_(current.toString()).m_130948_(buildStyle(baseStyle, underlineFlag, currentColor,
                    extraBold, extraItalic, extraUnderline, extraStrikethrough, extraObfuscated)));
        }
        return result;
    }

    /**
     * Builds on baseStyle and only ever sets flags, never clears them, so heading bold or link
     * styling survives inside runs with codes; the "++" underline and an underline code give the
     * same result.
     */
    private Style buildStyle(Style baseStyle, boolean underlineFlag, ChatFormatting currentColor, boolean extraBold,
                             boolean extraItalic, boolean extraUnderline, boolean extraStrikethrough, boolean extraObfuscated) {
        Style style = baseStyle;
        if (underlineFlag) {
            style = style.m_131162_(true);
        }
        if (currentColor != null) {
            style = style.m_131140_(currentColor);
        }
        if (extraBold) {
            style = style.m_131136_(true);
        }
        if (extraItalic) {
            style = style.m_131155_(true);
        }
        if (extraUnderline) {
            style = style.m_131162_(true);
        }
        if (extraStrikethrough) {
            style = style.m_178522_(true);
        }
        if (extraObfuscated) {
            style = style.m_178524_(true);
        }
        return style;
    }

    /**
     * Uses the same early-stop visit as extractHeadingLevel, but only an exact HR_MARKER insertion
     * counts.
     */
    private boolean isHrLine(FormattedCharSequence line) {
        final boolean[] match = new boolean[]{false};
        line.m_13731_((index, style, codePoint) -> {
            if (style != null && HR_MARKER.equals(style.m_131189_())) {
                match[0] = true;
                return false;
            }
            return true;
        });
        return match[0];
    }

    @Override
    public void m_7379_() {
        // Without a checkbox (frequency ONCE) the stored never-show value is left unchanged.
        if (neverShowBox != null) {
            config.setNeverShow(neverShowBox.m_93840_());
        }
        f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // With nothing to scroll, the event goes to the superclass unhandled.
        if (maxScroll <= 0) {
            return super.m_6050_(mouseX, mouseY, delta);
        }
        // Each wheel unit moves one base row; delta 1.0 with lineStep 11 moves the offset 11 px
        // toward the top.
        scrollOffset -= (int) (delta * lineStep);
        if (scrollOffset < 0) {
            scrollOffset = 0;
        } else if (scrollOffset > maxScroll) {
            scrollOffset = maxScroll;
        }
        return true;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Walks the rows with the same heights as drawing to find the row under the cursor, then
        // maps the x position back to unscaled text coordinates for heading rows.
        if (button == 0 && isOverContent(mouseX, mouseY)) {
            int textX = panelLeft + 14;
            int textY = contentTop - scrollOffset;
            for (FormattedCharSequence line : bodyLines) {
                float scale = getHeadingScale(line);
                int lineHeight = getLineHeight(line, scale);
                if (mouseY >= textY && mouseY < textY + lineHeight) {
                    int relX = (int) mouseX - textX;
                    int maxWidth = Math.round(f_96547_.m_92724_(line) * scale);
                    // A click past the end of the row's text, or left of it, is dropped without
                    // searching further.
                    if (relX < 0 || relX > maxWidth) {
                        break;
                    }
                    int styleX = scale > 1.0F ? (int) (relX / scale) : relX;
                    Style style = findStyleAt(line, styleX);
                    // Only a style that m_5561_ accepts (for instance, one carrying the link
                    // ClickEvent) consumes the click; otherwise the scrollbar and superclass
                    // checks still run.
                    if (style != null && m_5561_(style)) {
                        return true;
                    }
                    break;
                }
                textY += lineHeight;
            }
        }
        // Clicking anywhere on the track first centres the thumb on the cursor, then records the
        // anchors for the following drag.
        if (button == 0 && isOverScrollbar(mouseX, mouseY)) {
            updateScrollFromDrag(mouseY);
            draggingScrollbar = true;
            dragStartY = (int) mouseY;
            dragStartScroll = scrollOffset;
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (draggingScrollbar && button == 0) {
            int trackHeight = Math.max(1, scrollbarBottom - scrollbarTop - scrollbarHeight);
            int delta = (int) mouseY - dragStartY;
            // Cursor movement scales by maxScroll over the free track; with maxScroll 300 and 120
            // px of free track, a 12 px drag scrolls 30 px.
            int next = dragStartScroll + (int) Math.round(delta * (maxScroll / (double) trackHeight));
            scrollOffset = Math.max(0, Math.min(maxScroll, next));
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (draggingScrollbar && button == 0) {
            draggingScrollbar = false;
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    private boolean isOverContent(double mouseX, double mouseY) {
        // The bounds match the clip band and the text inset, so a click in the margins never
        // reaches the row walk.
        return mouseX >= panelLeft + 14 && mouseX <= panelLeft + panelWidth - 14 && mouseY >= contentTop && mouseY <= contentBottom;
    }

    /**
     * Adds up the font width of each code point on its own and returns the style of the first one
     * whose right edge passes x; with 6 px glyphs, x 13 falls in the third. Null means x lies
     * beyond the text.
     */
    private Style findStyleAt(FormattedCharSequence sequence, int x) {
        int[] width = new int[]{0};
        Style[] result = new Style[]{null};
        sequence.m_13731_((index, style, codePoint) -> {
            if (result[0] != null) {
                return false;
            }
            String text = new String(Character.toChars(codePoint));
            int w = f_96547_.m_92895_(text);
            if (width[0] + w > x) {
                result[0] = style;
                return false;
            }
            width[0] += w;
            return true;
        });
        return result[0];
    }

    private void drawScrollBar(GuiGraphics guiGraphics) {
        if (maxScroll <= 0 || totalContentHeight <= 0) {
            return;
        }
        int trackHeight = contentBottom - contentTop;
        if (trackHeight <= 0) {
            return;
        }
        scrollbarX = panelLeft + panelWidth - 10;
        scrollbarTop = contentTop;
        scrollbarBottom = contentBottom;
        int barWidth = 4;
        // The thumb shows the visible fraction but is never shorter than 12; with a 200 px track,
        // 200 visible and 500 total, it is 80 px.
        scrollbarHeight = Math.max(12, trackHeight * visibleHeight / Math.max(1, totalContentHeight));
        int maxTrack = Math.max(1, trackHeight - scrollbarHeight);
        // The offset fraction places the thumb over the free track; an offset of 150 of 300 with
        // 120 free puts it 60 px below the top.
        int barY = scrollbarTop + (int) ((float) scrollOffset / maxScroll * maxTrack);
        guiGraphics.m_280509_(scrollbarX, scrollbarTop, scrollbarX + barWidth, scrollbarBottom, 0xFF2B2B2B);
        guiGraphics.m_280509_(scrollbarX, barY, scrollbarX + barWidth, barY + scrollbarHeight, 0xFF6B6B6B);
    }

    private boolean isOverScrollbar(double mouseX, double mouseY) {
        if (maxScroll <= 0) {
            return false;
        }
        int barWidth = 4;
        int barX = panelLeft + panelWidth - 10;
        // The hit area extends 2 px beyond each side of the 4 px bar, so it is easier to grab.
        return mouseX >= barX - 2 && mouseX <= barX + barWidth + 2 && mouseY >= scrollbarTop && mouseY <= scrollbarBottom;
    }

    private void updateScrollFromDrag(double mouseY) {
        int trackHeight = contentBottom - contentTop;
        if (trackHeight <= 0 || totalContentHeight <= 0) {
            return;
        }
        // Recomputes the thumb height the way drawScrollBar does, so a first click works before
        // any thumb height has been stored.
        int barHeight = Math.max(12, trackHeight * visibleHeight / Math.max(1, totalContentHeight));
        int maxTrack = Math.max(1, trackHeight - barHeight);
        // Center the thumb on the cursor
        int barCenter = (int) mouseY - contentTop - barHeight / 2;
        // With the cursor 100 px into a 200 px track and an 80 px thumb, barCenter is 60, and
        // 60/120 × 300 gives an offset of 150.
        int next = (int) Math.round(barCenter / (double) maxTrack * maxScroll);
        scrollOffset = Math.max(0, Math.min(maxScroll, next));
    }
}
