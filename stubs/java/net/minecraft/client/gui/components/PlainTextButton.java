// Stand-in for Minecraft 1.20.1's PlainTextButton: a clickable line of text, underlined when hovered.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class PlainTextButton extends Button {
    private final Font font;

    public PlainTextButton(int x, int y, int width, int height, Component message, OnPress onPress, Font font) {
        super(x, y, width, height, message, onPress, f_252438_);
        this.font = font;
    }

    @Override public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        String text = m_6035_().getString();
        graphics.m_280056_(font, text, m_252754_(), m_252907_(), 0xFFFFFF | (f_93623_ ? 0xFF000000 : 0x80000000), false);
        // The underline is a one-unit-high fill below the text, where Minecraft draws an
        // underlined copy of the message instead.
        if (m_198029_()) graphics.m_280509_(m_252754_(), m_252907_() + 9, m_252754_() + font.m_92895_(text), m_252907_() + 10, 0xFFFFFFFF);
    }
}
