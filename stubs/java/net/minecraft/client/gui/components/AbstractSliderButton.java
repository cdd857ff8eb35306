// Stand-in for Minecraft 1.20.1's AbstractSliderButton: a widget holding a value from 0 to 1 set by clicking.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    /** value, 0..1 */
    protected double f_93577_;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.f_93577_ = value;
    }

    /** updateMessage */
    protected abstract void m_5695_();
    /** applyValue */
    protected abstract void m_5697_();

    @Override public void m_5716_(double mouseX, double mouseY) {
        double value = Math.max(0.0, Math.min(1.0, (mouseX - (m_252754_() + 4)) / (width - 8)));
        if (value != f_93577_) { f_93577_ = value; m_5697_(); }
        m_5695_();
    }

    /** renderWidget: the track, the handle at the value and the message. */
    @Override protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        drawBox(graphics, false);
        int handle = m_252754_() + (int) (f_93577_ * (width - 8));
        graphics.m_280509_(handle, m_252907_(), handle + 8, m_252907_() + height, m_198029_() ? 0xFFFFFFFF : 0xFFC0C0C0);
        drawCentredMessage(graphics);
    }
}
