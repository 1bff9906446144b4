// Stand-in for Minecraft's ConfirmScreen: a title, a wrapped message and two buttons; calls back with the choice.
package net.minecraft.client.gui.screens;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class ConfirmScreen extends Screen {
    private final Consumer<Boolean> callback;
    private final Component message;
    private final Component yes;
    private final Component no;
    private List<FormattedCharSequence> lines = List.of();

    public ConfirmScreen(Consumer<Boolean> callback, Component title, Component message, Component yes, Component no) {
        super(title);
        this.callback = callback;
        this.message = message;
        this.yes = yes;
        this.no = no;
    }

    @Override
    protected void m_7856_() {
        lines = f_96547_.m_92923_(message, f_96543_ - 50);
        int y = Math.min(102 + lines.size() * f_96547_.f_92710_, f_96544_ - 30);
        m_142416_(Button.m_253074_(yes, b -> callback.accept(true)).m_252987_(f_96543_ / 2 - 155, y, 150, 20).m_253136_());
        m_142416_(Button.m_253074_(no, b -> callback.accept(false)).m_252987_(f_96543_ / 2 + 5, y, 150, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(guiGraphics);
        guiGraphics.m_280653_(f_96547_, title, f_96543_ / 2, 70, 0xFFFFFF);
        int y = 90;
        for (FormattedCharSequence line : lines) {
            guiGraphics.m_280364_(f_96547_, line, f_96543_ / 2, y, 0xFFFFFF);
            y += f_96547_.f_92710_;
        }
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    // Escape answers no.
    @Override
    public void m_7379_() {
        callback.accept(false);
    }
}
