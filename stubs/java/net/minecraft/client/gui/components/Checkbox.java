// Stand-in for Minecraft 1.20.1's Checkbox: a button that toggles a selected flag.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class Checkbox extends AbstractButton {
    private boolean selected;

    public Checkbox(int x, int y, int width, int height, Component message, boolean selected) {
        super(x, y, width, height, message);
        this.selected = selected;
    }

    @Override public void m_5691_() { selected = !selected; }

    /** selected */
    public boolean m_93840_() { return selected; }

    /** renderWidget: a square box, a tick when selected, and the label to its right. */
    @Override protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = m_252754_(), y = m_252907_();
        graphics.m_280509_(x, y, x + 20, y + height, m_198029_() ? 0xFFFFFFFF : 0xFF000000);
        graphics.m_280509_(x + 1, y + 1, x + 19, y + height - 1, 0xFF6F6F6F);
        if (selected) graphics.m_280509_(x + 6, y + height / 2 - 3, x + 14, y + height / 2 + 3, 0xFFFFFFFF);
        var font = Minecraft.m_91087_().f_91062_;
        graphics.m_280056_(font, m_6035_().getString(), x + 24, y + (height - 8) / 2, 0xE0E0E0, true);
    }
}
