/*
 * Shows a warning dialog whose confirm button stays disabled until the user ticks a checkbox drawn
 * by hand. m_7856_ wraps the tip text and computes the button and checkbox positions, which
 * m_88315_ and isInsideCheckbox then read. A left click on the checkbox flips acknowledged and
 * copies it into the confirm button's f_93623_ flag. Confirm returns to the parent screen and then
 * hands onConfirm to minecraft.execute, while cancel and m_7379_ return to the parent without
 * running it.
 */
package com.selladex.dlc_manager.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class DlcAlarmConfirmScreen extends Screen {
    private final Screen parent;
    private final String tip;
    private final Runnable onConfirm;
    private Button confirmButton;
    /**
     * Stays empty until m_7856_ wraps the tip, so drawing before layout renders no text.
     */
    private List<FormattedCharSequence> tipLines = List.of();
    private int checkboxX;
    private int checkboxY;
    private int checkboxSize = 12;
    private int checkboxTextWidth;
    /**
     * Kept across layout passes because m_7856_ copies it into the newly built confirm button
     * instead of resetting it.
     */
    private boolean acknowledged;

    public DlcAlarmConfirmScreen(Screen parent, String tip, Runnable onConfirm) {
        super(Component.m_237115_("dlc_manager.alarm.title"));
        this.parent = parent;
        // A null tip becomes empty, so wrapTip can call isBlank without a null check.
        this.tip = tip == null ? "" : tip;
        this.onConfirm = onConfirm;
    }

    protected void m_7856_() {
        // The wrap width is f_96543_ minus 80, clamped to 180..420: 400 gives 320, 600 caps at
        // 420, 200 floors at 180.
        int maxWidth = Math.min(420, Math.max(180, this.f_96543_ - 80));
        this.tipLines = this.wrapTip(maxWidth);
        int buttonWidth = 120;
        int buttonHeight = 20;
        int buttonGap = 10;
        int totalWidth = buttonWidth * 2 + buttonGap;
        // Both buttons plus the gap span 250, so f_96543_ = 400 puts confirm at 75 and cancel at
        // 205.
        int leftX = (this.f_96543_ - totalWidth) / 2;
        int buttonY = this.f_96544_ - 36;
        this.confirmButton = Button.m_253074_(Component.m_237115_("dlc_manager.alarm.confirm"), button -> this.handleConfirm()).m_252987_(leftX, buttonY, buttonWidth, buttonHeight).m_253136_();
        this.confirmButton.f_93623_ = this.acknowledged;
        this.m_142416_(this.confirmButton);
        this.m_142416_(Button.m_253074_(Component.m_237115_("dlc_manager.alarm.cancel"), button -> Minecraft.m_91087_().m_91152_(this.parent)).m_252987_(leftX + buttonWidth + buttonGap, buttonY, buttonWidth, buttonHeight).m_253136_());
        Component checkboxText = Component.m_237115_("dlc_manager.alarm.read_ack");
        this.checkboxTextWidth = this.f_96547_.m_92852_(checkboxText);
        // The 6 is the gap between box and label; the same sum is used for hit-testing and
        // drawing, so these must stay in step.
        int totalCheckboxWidth = this.checkboxSize + 6 + this.checkboxTextWidth;
        this.checkboxX = (this.f_96543_ - totalCheckboxWidth) / 2;
        this.checkboxY = buttonY - 24;
    }

    private void handleConfirm() {
        // The button is already disabled while unticked; this guard also stops confirmation by any
        // other path.
        if (!this.acknowledged) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.m_91152_(this.parent);
        if (this.onConfirm != null) {
            // Runs only after the parent screen is shown again, and is skipped when no callback
            // was given.
            minecraft.execute(this.onConfirm);
        }
    }

    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only button 0 toggles; other buttons and clicks outside fall through to the parent
        // handling.
        if (button == 0 && this.isInsideCheckbox(mouseX, mouseY)) {
            this.acknowledged = !this.acknowledged;
            if (this.confirmButton != null) {
                this.confirmButton.f_93623_ = this.acknowledged;
            }
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    // The clickable area covers both the box and its label.
    private boolean isInsideCheckbox(double mouseX, double mouseY) {
        int totalWidth = this.checkboxSize + 6 + this.checkboxTextWidth;
        // The row is at least as tall as the box, or as one text line plus 2 when that is taller;
        // the bounds are half-open.
        int height = Math.max(this.checkboxSize, this.f_96547_.f_92710_ + 2);
        return mouseX >= this.checkboxX && mouseX < this.checkboxX + totalWidth && mouseY >= this.checkboxY && mouseY < this.checkboxY + height;
    }

    private List<FormattedCharSequence> wrapTip(int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        if (this.tip.isBlank()) {
            return lines;
        }
        // The -1 limit keeps trailing empty strings, so blank lines, including those at the end,
        // survive as spacing.
        String[] rawLines = this.tip.split("\\R", -1);
        for (String raw : rawLines) {
            if (raw.isEmpty()) {
                lines.add(FormattedCharSequence.f_13691_);
                continue;
            }
            lines.addAll(this.f_96547_.m_92923_(Component.m_237113_(raw), maxWidth));
        }
        return lines;
    }

    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        guiGraphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xC0101010);
        int centerX = this.f_96543_ / 2;
        int titleY = 36;
        Component title = Component.m_237115_("dlc_manager.alarm.title").m_130938_(style -> style.m_131136_(true).m_178520_(0xFF5555));
        float titleScale = 1.25f;
        guiGraphics.m_280168_().m_85836_();
        guiGraphics.m_280168_().m_85841_(titleScale, titleScale, 1.0f);
        // Coordinates are divided by the scale because the pose is scaled: centerX 200 becomes
        // 160, which the 1.25 scale maps back to 200.
        guiGraphics.m_280653_(this.f_96547_, title, Math.round(centerX / titleScale), Math.round(titleY / titleScale), 0xFF5555);
        guiGraphics.m_280168_().m_85849_();
        int lineHeight = this.f_96547_.f_92710_ + 2;
        // Subtracting 2 drops the gap after the last line: with a line height of 9, three lines
        // give 3 × 11 − 2 = 31.
        int tipTotalHeight = this.tipLines.isEmpty() ? 0 : this.tipLines.size() * lineHeight - 2;
        int tipAreaTop = 72;
        int tipAreaBottom = this.checkboxY - 12;
        int tipAreaCenter = (tipAreaTop + tipAreaBottom) / 2;
        // Centers the tip between 72 and 12 above the checkbox, but never starts above 72.
        int tipY = Math.max(tipAreaTop, tipAreaCenter - tipTotalHeight / 2);
        for (FormattedCharSequence line : this.tipLines) {
            // Lines that would cross the bottom limit are cut off rather than overlapping the
            // checkbox.
            if (tipY + this.f_96547_.f_92710_ > tipAreaBottom) break;
            guiGraphics.m_280364_(this.f_96547_, line, centerX, tipY, 0xE6E6E6);
            tipY += lineHeight;
        }
        int boxColor = this.acknowledged ? 0xFF66FF66 : 0xFFB0B0B0;
        // Dark fill first, then four one-pixel edges in the state colour form the outline.
        guiGraphics.m_280509_(this.checkboxX, this.checkboxY, this.checkboxX + this.checkboxSize, this.checkboxY + this.checkboxSize, 0xFF111111);
        guiGraphics.m_280509_(this.checkboxX, this.checkboxY, this.checkboxX + this.checkboxSize, this.checkboxY + 1, boxColor);
        guiGraphics.m_280509_(this.checkboxX, this.checkboxY + this.checkboxSize - 1, this.checkboxX + this.checkboxSize, this.checkboxY + this.checkboxSize, boxColor);
        guiGraphics.m_280509_(this.checkboxX, this.checkboxY, this.checkboxX + 1, this.checkboxY + this.checkboxSize, boxColor);
        guiGraphics.m_280509_(this.checkboxX + this.checkboxSize - 1, this.checkboxY, this.checkboxX + this.checkboxSize, this.checkboxY + this.checkboxSize, boxColor);
        if (this.acknowledged) {
            int inset = 3;
            // The 3-pixel inset leaves a 6×6 green square inside the 12-pixel box.
            guiGraphics.m_280509_(this.checkboxX + inset, this.checkboxY + inset, this.checkboxX + this.checkboxSize - inset, this.checkboxY + this.checkboxSize - inset, 0xFF66FF66);
        }
        guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("dlc_manager.alarm.read_ack"), this.checkboxX + this.checkboxSize + 6, this.checkboxY + (this.checkboxSize - this.f_96547_.f_92710_) / 2, 0xE6E6E6, false);
        // Called last so the buttons draw over the overlay and text.
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    public void m_7379_() {
        // Leaves without running onConfirm, just like cancel.
        Minecraft.m_91087_().m_91152_(this.parent);
    }
}
